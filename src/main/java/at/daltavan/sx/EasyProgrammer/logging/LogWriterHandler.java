package at.daltavan.sx.EasyProgrammer.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Schreibt jeden Log-Eintrag ab dem eingestellten Level als eine Zeile: Level, Meldung und, wenn angezeigt,
 * die Location; danach den Stack-Trace einer mitgegebenen Exception, sofern die Location angezeigt wird (--loglevel).
 */
public class LogWriterHandler extends Handler {
	/** Ausgabe bis INFO */
	private final PrintStream out;
	/** Ausgabe ab WARNING */
	private final PrintStream err;

	public LogWriterHandler(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		PrintStream ps = record.getLevel().intValue() >= Level.WARNING.intValue() ? err : out;
		StringBuilder sb = new StringBuilder(128);
		sb.append(record.getLevel().getName()).append(": ").append(record.getMessage());
		boolean locationShown = record instanceof ExtendedLogRecord elr && elr.isLocationShown();
		if (locationShown) {
			sb.append(" [").append(((ExtendedLogRecord) record).getLocationAsString()).append("]");
		}
		ps.println(sb);
		if (locationShown && record.getThrown() != null) {
			record.getThrown().printStackTrace(ps);
		}
	}

	@Override
	public void flush() {
		out.flush();
		err.flush();
	}

	@Override
	public void close() throws SecurityException {
		flush();
	}
}
