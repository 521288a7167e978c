package at.daltavan.sx.EasyProgrammer.logging;

import java.util.logging.Level;

/**
 * Log-Eintrag der Debug-Stufen (FINE, FINER, FINEST) mit der ganzen Aufrufkette.
 */
public class LogDebugRecord extends ExtendedLogRecord {

	public LogDebugRecord(Level level, String msg, StackTraceElement[] callStack, boolean locationShown) {
		super(level, msg, callStack, locationShown);
	}
}
