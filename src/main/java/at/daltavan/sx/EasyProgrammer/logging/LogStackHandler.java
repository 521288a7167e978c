/*
 * Keeps log records in an in-memory list behind one shared handler instance and turns them into a
 * single text report. Records arrive through publish, which applies the handler's level filter.
 * clear, close, publish, the report method, isEmpty and size all synchronize on that one instance,
 * so the list is never read while it is being changed.
 */
package at.daltavan.sx.EasyProgrammer.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Collects log records in memory
 */
public class LogStackHandler extends Handler {
	/** Singleton */
	private static LogStackHandler instance = null;
	/** Singleton */
	public static synchronized LogStackHandler getInstance() {
		// The instance is created on the first call, and the synchronized static method stops two
		// threads from each building one.
		if (instance == null) {
			instance = new LogStackHandler();
		}
		return instance;
	}
	/** Singleton */
	private LogStackHandler() {
	}
	/** Message Records */
	private final LinkedList<LogRecord> recordList = new LinkedList<>();
	
	public synchronized void clear() {
		recordList.clear();
	}
	
	/** implements Handler */
	@Override
	public synchronized void publish(LogRecord record) {
		// Records below the handler's level are dropped. Handler's default level is ALL, so until
		// setLevel is called every record is kept.
		if (record.getLevel().intValue() >= getLevel().intValue()) {
			recordList.add(record);
		}
	}
	
	/** implements Handler */
	@Override
	public synchronized void close() throws SecurityException {
		// Closing only empties the list, so the shared instance keeps accepting records
		// afterwards.
		recordList.clear();
	}
	
	/** implements Handler */
	@Override
	public void flush() {
	}
	
	/** list all Log Entries in a formated String */
	public synchronized String getLogRecordsAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append("2.26 (25.8.2016)").append("\n\n");
		sb.append(String.format("Logging: %d records available:\n\n", recordList.size()));
		String f = String.format("%%d: ", Math.max(1.0, Math.log(recordList.size() + 1)));
		for (int i = 0; i < recordList.size(); i++) {
			LogRecord record = recordList.get(i);
			
			// record number (the format has no placeholder for the error marker)
			sb.append(String.format(f, i + 1, record.getLevel().intValue() <= Level.INFO.intValue() ? " " : "--- ERROR ---"));
			
			// The prefix is the level name padded to 7 characters, then '*' for a LogDebugRecord
			// or a space, then the record time as hours:minutes:seconds.milliseconds and ': '.
			// That makes it at least 22 characters, the starting value of len.
			String s = String.format("%1$-7s%2$c%3$tT.%3$tL: ", record.getLevel().getName(), (record instanceof LogDebugRecord) ? '*' : ' ', new Date(record.getMillis()));
			sb.append(s);
			
			int len = s.length();
			if (record.getMessage() != null) {
				sb.append(record.getMessage());
				len += record.getMessage().length();
			}
			Throwable th = record.getThrown();
			if (record instanceof ExtendedLogRecord) {
				ExtendedLogRecord elr = (ExtendedLogRecord) record;
				sb.append(" [");
				sb.append(elr.getLocationAsString());
				sb.append("]");
				if (!elr.isCallStackEmpty()) {
					// Each call-stack line right-aligns its index in len-3 columns. The ' -> ['
					// that follows then puts its bracket in the same column as the ' [' after the
					// message on the first line.
					String format = String.format("%%%dd -> [%%s]", len - 3);
					for (int j = 0; j < elr.getStackTraceElements().length; j++) {
						sb.append("\n");
						sb.append(String.format(format, j + 1, elr.getStackTraceElementAsString(j)));
					}
				}
			}
			
			sb.append("\n");
			if (th != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				// The throwable's printed stack trace is captured in memory and appended, then
				// closed off by a separator line.
				th.printStackTrace(ps);
				sb.append(baos.toString());
				sb.append("================================================================================\n");
			}
		}
		return sb.toString();
	}
	public synchronized boolean isEmpty() {
		return recordList.isEmpty();
	}
	public synchronized int size() {
		return recordList.size();
	}
}
