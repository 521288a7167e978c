package at.daltavan.sx.EasyProgrammer.logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Logger der Anwendung: schreibt {@link ExtendedLogRecord}s mit dem Ort des Aufrufers,
 * auf Wunsch über die Handler eines gemeinsamen Eltern-Loggers.
 */
public class Logger extends java.util.logging.Logger {
	/** Eltern-Logger aller Logger dieser Klasse, null = Root-Logger */
	private static Logger parentLogger;
	/** Location in den Log-Zeilen anzeigen (wird an Kind-Logger vererbt) */
	private boolean locationShown;

	protected Logger(String name) {
		super(name, null);
	}

	public static synchronized Logger getLogger(String name) {
		LogManager manager = LogManager.getLogManager();
		if (manager.getLogger(name) instanceof Logger logger) {
			return logger;
		}
		Logger logger = new Logger(name);
		manager.addLogger(logger);
		if (parentLogger != null) {
			logger.setParent(parentLogger);
		}
		return logger;
	}

	/**
	 * Alle Logger dieser Klasse, bestehende und künftige, schreiben über die Handler von parent.
	 */
	public static synchronized void setParentLogger(Logger parent) {
		parentLogger = parent;
		LogManager manager = LogManager.getLogManager();
		for (String name : Collections.list(manager.getLoggerNames())) {
			if (manager.getLogger(name) instanceof Logger logger && logger != parent) {
				logger.setParent(parent);
			}
		}
	}

	public void setLocationShown(boolean locationShown) {
		this.locationShown = locationShown;
	}

	public boolean isLocationShown() {
		return locationShown || (getParent() instanceof Logger parent && parent.isLocationShown());
	}

	public boolean isInfoLogged() {
		return isLoggable(Level.INFO);
	}

	public boolean isFineLogged() {
		return isLoggable(Level.FINE);
	}

	public boolean isFinerLogged() {
		return isLoggable(Level.FINER);
	}

	public boolean isFinestLogged() {
		return isLoggable(Level.FINEST);
	}

	public void warning(Throwable th) {
		log(Level.WARNING, th.toString(), th);
	}

	/** Ersetzt den Eintrag durch einen mit dem Ort des Aufrufers */
	@Override
	public void log(LogRecord record) {
		if (!(record instanceof ExtendedLogRecord) && isLoggable(record.getLevel())) {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			int caller = 0;
			while (caller < stack.length && (stack[caller].getClassName().equals(Logger.class.getName())
					|| stack[caller].getClassName().startsWith("java.util.logging."))) {
				caller++;
			}
			stack = Arrays.copyOfRange(stack, caller, stack.length);
			ExtendedLogRecord extended;
			if (record.getLevel().intValue() < Level.INFO.intValue()) {
				extended = new LogDebugRecord(record.getLevel(), record.getMessage(), stack, isLocationShown());
			} else {
				extended = new ExtendedLogRecord(record.getLevel(), record.getMessage(),
						Arrays.copyOf(stack, Math.min(1, stack.length)), isLocationShown());
			}
			extended.setLoggerName(record.getLoggerName());
			extended.setThrown(record.getThrown());
			extended.setInstant(record.getInstant());
			extended.setParameters(record.getParameters());
			record = extended;
		}
		super.log(record);
	}
}
