package com.ellefen.schematool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.nio.file.Files;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import com.ellefen.schematool.ui.OpenSchemaDefinitionFrame;

class SchemaToolStartTest
{
	static Frame showingFrame(String title)
	{
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && title.equals(frame.getTitle()))
				return frame;
		return null;
	}

	static AbstractButton findButton(Container container, String text)
	{
		for (Component c : container.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container)
			{
				AbstractButton found = findButton((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void mainOpensTheOpenSchemaDefinitionWindow() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		OpenSchemaDefinitionFrame.main(new String[0]);
		EventQueue.invokeAndWait(() -> { });
		Frame frame = showingFrame("Open Schema Definition");
		assertNotNull(frame);
		assertNotNull(findButton(frame, "Open Schema Definition"));
		assertNotNull(findButton(frame, "Create..."));
		assertTrue(Files.exists(java.nio.file.Paths.get(System.getProperty("user.home"), ".SchemaTool", "recentconnections.stc")));
		frame.dispose();
	}
}
