/*
 * Runs SimpleServer on a free port with two pipes, one carrying requests from a socket client to
 * the program side and one carrying answers back. The test checks that one request line gets its
 * answer line and that the connection then ends.
 */
package at.daltavan.sx.EasyProgrammer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SimpleServerTest {

    @Test
    void requestIsAnsweredOverThePipesAndTheConnectionClosed() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; this socket is closed at once so SimpleServer
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PipedReader requests = new PipedReader();
        PipedReader answersIn = new PipedReader();
        PipedWriter answers = new PipedWriter(answersIn);
        SimpleServer server = new SimpleServer(port, new PipedWriter(requests), answersIn);
        server.start();
        // Acts as the program side: it reads one request line from the pipe and writes the answer
        // with a newline, and the flush lets the server's end of the pipe see it.
        Thread program = new Thread(() -> {
            try {
                answers.write("answer to " + new BufferedReader(requests).readLine() + "\n");
                answers.flush();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        });
        program.start();
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("connect\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("answer to connect", reader.readLine());
            // null means the stream ended, so the server closed the connection after its single
            // answer.
            assertNull(reader.readLine());
        } finally {
            server.stop();
        }
    }
}
