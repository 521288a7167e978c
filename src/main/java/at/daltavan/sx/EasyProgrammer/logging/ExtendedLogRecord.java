package at.daltavan.sx.EasyProgrammer.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log-Eintrag mit dem Ort des Aufrufers (Klasse, Methode, Zeile) und optional dessen Aufrufkette.
 */
public class ExtendedLogRecord extends LogRecord {
	/** [0] = Aufrufer (Location), danach dessen Aufrufer */
	private final StackTraceElement[] callStack;
	/** Location in der Ausgabe anzeigen? */
	private final boolean locationShown;

	public ExtendedLogRecord(Level level, String msg, StackTraceElement[] callStack, boolean locationShown) {
		super(level, msg);
		this.callStack = callStack;
		this.locationShown = locationShown;
	}

	public String getLocationAsString() {
		// An empty call stack shows as "?" instead of a location.
		return callStack.length > 0 ? toString(callStack[0]) : "?";
	}

	public boolean isLocationShown() {
		return locationShown;
	}

	public boolean isCallStackEmpty() {
		// Element 0 is the location, so a stack holding only the location counts as empty.
		return callStack.length <= 1;
	}

	/** Aufrufkette oberhalb der Location */
	public StackTraceElement[] getStackTraceElements() {
		// Math.min keeps the start at 0 for an empty stack, where a start of 1 would make
		// copyOfRange throw; the result is then empty.
		return Arrays.copyOfRange(callStack, Math.min(1, callStack.length), callStack.length);
	}

	public String getStackTraceElementAsString(int index) {
		// index counts from the first caller above the location, so index 0 reads callStack[1];
		// valid up to length - 2.
		return toString(callStack[index + 1]);
	}

	private static String toString(StackTraceElement e) {
		return String.format("%s.%s:%d", e.getClassName(), e.getMethodName(), e.getLineNumber());
	}
}
