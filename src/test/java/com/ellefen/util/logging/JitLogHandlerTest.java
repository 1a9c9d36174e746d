/*
 * Checks that JitLogHandler.logBytes reaches the handlers of the handler's own logger as an
 * ordinary LogRecord. A collecting Handler is attached, two calls are logged at INFO and FINEST,
 * and the collector is detached before the one INFO record is checked.
 */
package com.ellefen.util.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.ellefen.jdbcsnoop.SnoopHistory;

class JitLogHandlerTest
{
	@Test
	void aHandlerReceivesTheRecordThatLogBytesPublishes()
	{
		List<LogRecord> records = new ArrayList<LogRecord>();
		JitLogHandler jit = new JitLogHandler(16, 4096);
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				records.add(record);
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		jit.getLogger().addHandler(handler);
		byte[] bytes = { 1, 2, 3, 4 };
		LinkedList<SnoopHistory.Entry> history = new LinkedList<SnoopHistory.Entry>();
		jit.logBytes(Level.INFO, 7, bytes, 1, 2, history);
		jit.logBytes(Level.FINEST, 8, bytes, 0, 4, history);
		// Detaching here keeps records logged later through the same logger out of this list.
		jit.getLogger().removeHandler(handler);

		// The logger's level still decides: FINEST is below the default INFO.
		assertEquals(1, records.size());
		assertEquals(Level.INFO, records.get(0).getLevel());
		// The level becomes the record's level, and the other five arguments become its parameters
		// in call order.
		assertArrayEquals(new Object[] { 7, bytes, 1, 2, history }, records.get(0).getParameters());
	}
}
