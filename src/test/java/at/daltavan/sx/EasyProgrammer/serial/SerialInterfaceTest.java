/*
 * Sends a carriage return through a protocol to the target on target.port and reads the reply into
 * an array from an offset. It then changes the speed and checks that the port keeps 8 data bits,
 * no parity and one stop bit.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.daltavan.sx.EasyProgrammer.TargetStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The serial port as the protocols use it, against the stand-in target. */
class SerialInterfaceTest {

    @Test
    void readFillsFromOffsetAndSpeedChangeKeepsTheFrame() throws Exception {
        try (TargetStandIn target = new TargetStandIn()) {
            SerialInterface serialInterface = new SerialInterface();
            serialInterface.connect(SerialPortInfoFactory.getSerialPortInfo(target.port, "57600/8N1"));
            Protocol protocol = new TerminalProtocol(null, serialInterface) {
                @Override
                public void dataAvailable() { // the bytes stay in the port for read()
                }
            };
            protocol.write('\r');
            // Gives the target time to answer before read is called.
            Thread.sleep(500);
            byte[] b = {'a', 'b', 0, 0, 0, 0, 0, 0};
            int n = protocol.read(b, 2, 6);
            // read stored n bytes starting at index 2, so the string is the preset "ab" followed
            // by them; the pattern lets the first ">" be absent.
            String read = new String(b, 0, 2 + n, StandardCharsets.ISO_8859_1);
            assertTrue(read.matches("ab>?\r\n>"), read); // the prompt of its start, then the answer to CR

            assertEquals(115200, protocol.setSerialPortSpeed(115200));
            String stty = new String(new ProcessBuilder("stty", "-a", "-F", target.port).start()
                    .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(stty.contains("speed 115200 baud") && stty.contains(" cs8 ") && stty.contains("-parenb") && stty.contains("-cstopb"), stty);
            serialInterface.disconnect();
        }
    }
}
