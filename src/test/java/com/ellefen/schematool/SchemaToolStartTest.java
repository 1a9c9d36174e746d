/*
 * Starts the schema tool through its main method and checks that its opening window shows with
 * both buttons and that the recent-connections file is created under the home directory.
 */
package com.ellefen.schematool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.ellefen.schematool.ui.OpenSchemaDefinitionFrame;

class SchemaToolStartTest
{
	@Test
	void mainOpensTheOpenSchemaDefinitionWindow() throws Exception
	{
		// A fresh user.home keeps the file checked below apart from the real home directory.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		OpenSchemaDefinitionFrame.main(new String[0]);
		// An empty task waits until the event queue has run everything queued before it.
		EventQueue.invokeAndWait(() -> { });
		Frame frame = SwingLookup.showingFrame("Open Schema Definition");
		assertNotNull(frame);
		assertNotNull(SwingLookup.button(frame, "Open Schema Definition"));
		assertNotNull(SwingLookup.button(frame, "Create..."));
		assertTrue(Files.exists(java.nio.file.Paths.get(System.getProperty("user.home"), ".SchemaTool", "recentconnections.stc")));
		frame.dispose();
	}
}
