package com.sforce.soap.partner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

import stubs.soap.SoapStandIn;

class SoapClientTest
{
	/**
	 * Listed in the order the client invokes them, since each one is searched for after the
	 * previous match.
	 */
	static final String[] OPERATIONS = { "merge", "getUserInfo", "describeSoftphoneLayout", "update", "setPassword", "logout",
		"retrieve", "queryAll", "getUpdated", "undelete", "create", "sendEmail", "search", "query", "getDeleted",
		"describeSearchScopeOrder", "process", "describeDataCategoryGroupStructures", "resetPassword", "describeGlobal",
		"describeLayout", "sendEmailMessage", "describeTabs", "describeDataCategoryGroups", "getServerTimestamp",
		"invalidateSessions", "describeSObject", "login", "queryMore", "describeSObjects", "emptyRecycleBin", "upsert",
		"convertLead", "delete" };

	@Test
	void clientCallsEveryOperationOfTheStandIn() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Endpoint endpoint = SoapStandIn.start(port, "ann", "secret");
		try
		{
			// the client ends with System.exit, so it runs in a process of its own
			java.lang.Process client = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Soap_Soap_Client.class.getName(), SoapStandIn.address(port) + "?wsdl")
				.redirectErrorStream(true).start();
			// Reading all output before waitFor keeps the child from blocking on a full pipe.
			String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue(), output);
			int from = 0;
			for (String operation : OPERATIONS)
			{
				// Searching from the last match means an operation printed earlier than expected
				// is not found, and indexOf returns -1.
				from = output.indexOf("Invoking " + operation + "...", from);
				assertTrue(from >= 0, operation + " not invoked in order:\n" + output);
			}
			assertTrue(output.contains("describeSearchScopeOrder.result=[User]"), output);
			assertTrue(output.contains("com.sforce.soap.partner.LoginFault: MISSING_ARGUMENT: username not specified"), output);
		}
		finally
		{
			endpoint.stop();
		}
	}
}
