/*
 * Checks that a child logger writes through the handler of a parent set by Logger.setParentLogger,
 * that FINE is dropped, and that the location appears once the parent shows it.
 */
package at.daltavan.sx.EasyProgrammer.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void logLineCarriesLocationOnlyWhenShown() {
        Logger child = Logger.getLogger("LoggerTest.child");
        Logger main = Logger.getLogger("LoggerTest.main");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        LogWriterHandler handler = new LogWriterHandler(ps, ps);
        handler.setLevel(Level.INFO);
        main.setUseParentHandlers(false);
        main.addHandler(handler);
        // The child already exists, so it is re-parented here to main.
        Logger.setParentLogger(main);

        // FINE lies below INFO, so no line is printed for it.
        child.fine("not logged");
        child.info("plain");
        // The child's isLocationShown follows its parent, so the next line carries the location.
        main.setLocationShown(true);
        child.info("located");

        // The number after the colon is the source position of child.info("located"), so edits
        // above that call change the expected text.
        assertEquals("INFO: plain" + System.lineSeparator()
                + "INFO: located [" + LoggerTest.class.getName() + ".logLineCarriesLocationOnlyWhenShown:28]"
                + System.lineSeparator(), out.toString());
    }
}
