package com.ellefen.schematool.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.schematool.SwingLookup;
import com.ellefen.schematool.ui.LoginDialog;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

class AuthenticationTest
{
	@TempDir
	Path dir;
	MongoServer server;
	int port;

	@BeforeEach
	void startServer() throws Exception
	{
		// ann's account is on admin and bob's on shop; the test below expects ann to list both
		// databases and bob only shop.
		server = MongoStandIn.start(0, "stubs/sample-data.json", "ann:secret@admin", "bob:pw@shop");
		port = server.getLocalAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		server.shutdownNow();
	}

	SchemaSession session(String user, String password)
	{
		return new SchemaSession(dir.resolve("def").toString(), "127.0.0.1", port, "shop", user, password, "");
	}

	static List<String> schemaNames(SchemaSession session) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (Schema schema : session.buildSchemaTree(new JProgressBar()))
			names.add(schema.getNativeName());
		return names;
	}

	@Test
	void loggedInUserSeesTheDatabasesTheyMayRead() throws Exception
	{
		SchemaSession admin = session("ann", "secret");
		admin.connect();
		assertEquals(List.of("library", "shop"), schemaNames(admin));

		SchemaSession shopUser = session("bob", "pw");
		shopUser.connect();
		assertEquals(List.of("shop"), schemaNames(shopUser));
	}

	@Test
	void wrongPasswordAsksAgainAndCancelStops() throws Exception
	{
		List<String> prefilled = new ArrayList<String>();
		// connect runs on the test thread until the login ends, so this thread answers the dialog.
		// Every 100 ms, for at most about 10 seconds, it reads the text fields of a showing
		// LoginDialog and clicks Cancel. It stops once fields have been read.
		Thread cancel = new Thread(() -> {
			try
			{
				for (int i = 0; i < 100 && prefilled.isEmpty(); i++)
				{
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w instanceof LoginDialog && w.isShowing())
							SwingUtilities.invokeAndWait(() -> {
								for (JTextField field : SwingLookup.find((LoginDialog) w, JTextField.class))
									prefilled.add(field.getText());
								SwingLookup.button((LoginDialog) w, "Cancel").doClick();
							});
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		cancel.start();
		Exception e = assertThrows(Exception.class, () -> session("bob", "wrong").connect());
		cancel.join();
		assertEquals("canceled", e.getMessage());
		// The dialog asks again with the database and user filled in and the password empty.
		prefilled.sort(null);
		// Sorting in natural order makes the check independent of field order; the empty password
		// sorts first.
		assertEquals(List.of("", "bob", "shop"), prefilled);
	}
}
