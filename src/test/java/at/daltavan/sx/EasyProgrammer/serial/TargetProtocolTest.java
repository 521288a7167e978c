/*
 * Joins SerialInterface, a TerminalArea and the reset and download protocols against a target on a
 * serial port, and tests the protocols' receive buffer without a port by overriding read() to feed
 * fixed bytes. The first test loads a program file built from generated data, resets the target,
 * then resets it again and downloads, comparing the target's page log with the expected one. The
 * other tests cover a reset command the target rejects, a ring buffer whose write index wraps to
 * zero, and a FIFO holding byte values of 0x80 and above.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.daltavan.sx.EasyProgrammer.TargetStandIn;
import at.daltavan.sx.EasyProgrammer.TestFiles;
import at.daltavan.sx.EasyProgrammer.data.CpuTyp;
import at.daltavan.sx.EasyProgrammer.data.ProgramFile;
import at.daltavan.sx.EasyProgrammer.gui.DialogSelectProgramFile;
import at.daltavan.sx.EasyProgrammer.gui.TerminalArea;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reset and download as the window joins them: SerialInterface, the terminal and the protocols. */
class TargetProtocolTest {

    @TempDir
    Path dir;

    private final List<Object> events = new ArrayList<>();
    /**
     * Keeps the source of every change event the protocols fire; the reset check looks for the
     * Integer 100 among them.
     */
    private final ChangeListener gui = e -> events.add(e.getSource());

    private static SerialInterface connect(TargetStandIn target) throws Exception {
        SerialInterface serialInterface = new SerialInterface();
        serialInterface.connect(SerialPortInfoFactory.getSerialPortInfo(target.port));
        return serialInterface;
    }

    private static TerminalArea terminalArea(SerialInterface serialInterface) {
        TerminalArea terminalArea = new TerminalArea();
        // The terminal sits in a scroll pane and gets that pane's viewport, and its
        // TerminalProtocol writes through the same SerialInterface the protocols under test use.
        terminalArea.setViewport(new JScrollPane(terminalArea).getViewport());
        terminalArea.setTerminalProtocol(new TerminalProtocol(terminalArea, serialInterface));
        return terminalArea;
    }

    @Test
    void resetAndDownloadReachTheTarget() throws Exception {
        int[] data = TestFiles.data(700, 3);
        DialogSelectProgramFile dialog = new DialogSelectProgramFile(null);
        dialog.setFileName(TestFiles.hexFile(dir.resolve("prog.hex"), data).toString());
        CpuTyp cpu = new CpuTyp(CpuTyp.Typ.Atmega328P);
        cpu.setBootloaderSize(2048);
        ProgramFile file = new ProgramFile(dialog, cpu);
        file.loadFile();

        try (TargetStandIn target = new TargetStandIn()) {
            SerialInterface serialInterface = connect(target);
            TerminalArea terminalArea = terminalArea(serialInterface);

            // connect and disconnect bracket only this first reset; the download protocol below
            // calls reset and download without a connect call.
            ResetProtocol resetProtocol = new ResetProtocol(serialInterface, terminalArea);
            resetProtocol.connect();
            resetProtocol.reset(gui, false, "@R");
            resetProtocol.disconnect();
            assertTrue(events.contains(100), events.toString());

            file.setBootloaderMode(2);
            DownloadProtocol downloadProtocol = new DownloadProtocol(serialInterface, terminalArea);
            // The true flag and the same "@R" command come before the download, and the target's
            // page log must equal the one TestFiles.pageLog builds from the same data with 128 as
            // its second argument.
            downloadProtocol.reset(gui, true, "@R");
            downloadProtocol.download(file, gui);
            assertEquals(TestFiles.pageLog(data, 128), target.pages());
            serialInterface.disconnect();
        }
    }

    @Test
    void resetCommandTheTargetDoesNotKnowFails() throws Exception {
        try (TargetStandIn target = new TargetStandIn()) {
            SerialInterface serialInterface = connect(target);
            ResetProtocol resetProtocol = new ResetProtocol(serialInterface, terminalArea(serialInterface));
            resetProtocol.connect();
            // The target gives no reset answer to "@X", so reset must throw, and its exact message
            // is part of the check.
            Exception ex = assertThrows(Exception.class, () -> resetProtocol.reset(gui, false, "@X"));
            assertEquals("no or unexpected system response", ex.getMessage());
            serialInterface.disconnect();
        }
    }

    @Test
    void waitForPatternEndsWhenRingBufferWrapsToIndexZero() throws Exception {
        // read() returns these 257 bytes and then -1, which ends the input.
        Iterator<Integer> line = Collections.nCopies(257, (int) 'F').iterator();
        ResetProtocol protocol = new ResetProtocol(new SerialInterface(), null) {
            @Override
            public int read() {
                return line.hasNext() ? line.next() : -1;
            }
        };
        // wasConnected and dataAvailable are called directly, so no port is opened and
        // dataAvailable takes its bytes from the overridden read().
        protocol.wasConnected();
        protocol.dataAvailable(); // 257 bytes in the 257-byte ring buffer: write index 0, read index 1
        // The buffer holds only 'F', so no ">" can be found and the result must be null; the
        // preemptive 5-second limit turns a wait that never ends into a failure instead of a hung
        // run.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> protocol.readResponseString(">", 100L)));
    }

    @Test
    void fifoKeepsEveryByteValueUntilTheBufferIsFull() throws Exception {
        byte[] line = new byte[300];
        for (int i = 0; i < line.length; i++) {
            // 7 shares no factor with 256, so the first 256 bytes take each value from 0 to 255
            // exactly once; for example index 201 gives 128 + 1407 = 1535, whose low byte is 0xFF.
            line[i] = (byte) (0x80 + 7 * i); // 0x80 first, 0xFF at 55
        }
        // & 0xff turns the signed bytes back into 0 to 255, the range an int-returning read()
        // delivers.
        Iterator<Integer> in = IntStream.range(0, line.length).map(i -> line[i] & 0xff).iterator();
        ResetProtocol protocol = new ResetProtocol(new SerialInterface(), null) {
            @Override
            public int read() {
                return in.hasNext() ? in.next() : -1;
            }
        };
        protocol.setTyp(Protocol.BufferTyp.FIFO);
        protocol.wasConnected();
        protocol.dataAvailable(); // the 256-byte buffer takes 256 bytes and stops
        // The first byte must come back as the positive value 0x80, not as a negative number.
        assertEquals(0x80, protocol.readResponseByte());
        // Bytes 1 to 255 must come back unchanged; bytes 256 to 299 never entered the full buffer.
        assertEquals(new String(line, 1, 255, StandardCharsets.ISO_8859_1), protocol.readResponseString(-1));
    }
}
