/*
 * EXAMPLE, not part of the product: shows the logging library at work. A handler on the
 * JitLogHandler's logger receives the record that logBytes publishes, with its parameters.
 */
package stubs.logging;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.ellefen.jdbcsnoop.SnoopHistory;
import com.ellefen.util.logging.JitLogHandler;

public class LogBytesExample
{
	public static void main(String[] args)
	{
		JitLogHandler jit = new JitLogHandler(16, 4096);
		jit.getLogger().setUseParentHandlers(false);
		jit.getLogger().addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				Object[] p = record.getParameters();
				System.out.println(record.getLevel() + " entry " + p[0] + ": " + new String((byte[]) p[1], (Integer) p[2], (Integer) p[3], StandardCharsets.UTF_8)
					+ " (offset " + p[2] + ", length " + p[3] + ", history " + ((LinkedList<?>) p[4]).size() + " entries)");
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		byte[] bytes = (args.length > 0 ? String.join(" ", args) : "select * from orders").getBytes(StandardCharsets.UTF_8);
		jit.logBytes(Level.INFO, 1, bytes, 0, bytes.length, new LinkedList<SnoopHistory.Entry>(Arrays.asList(new SnoopHistory.Entry())));
	}
}
