/*
 * Runs EasyProgrammer two ways: in batch mode with argument lists, checking the exit code and the
 * page lines TargetStandIn logs, and as a window started with --port, whose TCP server gets one
 * request line and must answer with one line and then close the connection.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.daltavan.sx.EasyProgrammer.TargetStandIn;
import at.daltavan.sx.EasyProgrammer.TestFiles;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyProgrammerTest {

    @TempDir
    Path dir;

    /**
     * The arguments are passed as a modifiable ArrayList copy; the result is the batch exit code.
     */
    private static int batch(String... args) {
        return new EasyProgrammer(new ArrayList<>(List.of(args))).executeInBatchMode();
    }

    @Test
    void batchDownloadsHexFileToTarget() throws Exception {
        // 1000 bytes give 8 pages of 128 bytes, the last holding 1000 - 896 = 104 bytes.
        int[] data = TestFiles.data(1000, 7);
        TestFiles.hexFile(dir.resolve("prog.hex"), data);
        try (TargetStandIn target = new TargetStandIn()) {
            assertEquals(0, batch("--batch", "--directory", dir.toString(), "--hexfile", "prog.hex",
                    "--interface", target.port));
            assertEquals(TestFiles.pageLog(data, 128), target.pages());
        }
    }

    @Test
    void batchFailuresGiveTheirExitCode() throws Exception {
        Path hex = TestFiles.hexFile(dir.resolve("prog.hex"), TestFiles.data(100, 1));
        try (TargetStandIn target = new TargetStandIn()) {
            // With --noreset and --wait 500 the run must end with -103 and no page may reach the
            // target.
            assertEquals(-103, batch("--batch", "--noreset", "--wait", "500",
                    "--hexfile", hex.toString(), "--interface", target.port));
            assertEquals(List.of(), target.pages());
        }
        // Without --interface the run ends with -101; with a port path that does not exist it ends
        // with -104.
        assertEquals(-101, batch("--batch", "--hexfile", hex.toString()));
        assertEquals(-104, batch("--batch", "--hexfile", hex.toString(), "--interface", dir.resolve("none").toString()));
    }

    @Test
    void ideServerAnswersRequestOverTcp() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the window can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        EasyProgrammer window = new EasyProgrammer(new ArrayList<>(List.of("--port", String.valueOf(port))));
        String answer = null;
        // The server may not listen yet, so connecting is retried up to 100 times, 100 ms apart.
        for (int i = 0; i < 100 && answer == null; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write("download wait_100ms wait_ms send_x\n".getBytes(StandardCharsets.UTF_8));
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                answer = reader.readLine();
                assertNull(reader.readLine()); // the server closes the connection after its answer
            } catch (ConnectException ex) {
                Thread.sleep(100);
            }
        }
        // One quoted answer per request word, all on one line.
        assertEquals(" 'download fails, target not connected' '100ms delay done''wait_???ms error' 'x gesendet'", answer);
        window.dispose();
    }
}
