/*
 * Stand-in for the hardware: plays an AVR target (default ATmega328P: 128-byte pages, 256 pages) running its
 * application and a serial bootloader, on standard input and output, for runs and tests without a device.
 * Every answer is computed from what it receives; each programmed page is logged on standard error.
 *
 * Start it on a pseudo-terminal, which EasyProgrammer opens like a serial port:
 *   socat pty,link=PATH,raw,echo=0 EXEC:"java stubs/TargetDevice.java [pageSize pages]"
 */

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TargetDevice {

    enum State { APPLICATION, BOOTLOADER, COMMAND, PAGES }

    static final String RESET_CMD = "@R";
    static final Object LOCK = new Object();
    static final OutputStream OUT = new FileOutputStream(FileDescriptor.out);
    static State state = State.APPLICATION;

    static void send(String s) throws IOException {
        OUT.write(s.getBytes(StandardCharsets.ISO_8859_1));
        OUT.flush();
    }

    static void startApplication() throws IOException {
        state = State.APPLICATION;
        send("\r\n>");
    }

    public static void main(String[] args) throws IOException {
        int pageSize = args.length > 0 ? Integer.parseInt(args[0]) : 128;
        int pages = args.length > 1 ? Integer.parseInt(args[1]) : 256;
        int headerLength = pages > 256 ? 4 : 3;
        InputStream in = System.in;
        StringBuilder received = new StringBuilder();

        // the waiting bootloader sends a dot every 45 ms
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            synchronized (LOCK) {
                try {
                    if (state == State.BOOTLOADER) {
                        send(".");
                    }
                } catch (IOException ex) {
                    System.exit(0);
                }
            }
        }, 45, 45, TimeUnit.MILLISECONDS);

        System.err.printf("TargetDevice: %d pages of %d bytes%n", pages, pageSize);
        send(">");
        int c;
        while ((c = in.read()) >= 0) {
            synchronized (LOCK) {
                switch (state) {
                    case APPLICATION:
                        if (c == '\r') {
                            send("\r\n>");
                        } else if (c != '\n') {
                            send(String.valueOf((char) c));
                        }
                        received.append((char) c);
                        if (received.toString().endsWith(RESET_CMD)) {
                            received.setLength(0);
                            send(String.format("\r\nBootloader Version 1.0 (Stand-in) [%dx%d]\r\n", pages, pageSize));
                            state = State.BOOTLOADER;
                        } else if (received.length() > 64) {
                            received.delete(0, received.length() - RESET_CMD.length());
                        }
                        break;
                    case BOOTLOADER:
                        if (c == '@') {
                            send("@");
                            received.setLength(0);
                            state = State.COMMAND;
                        }
                        break;
                    case COMMAND:
                        if (c != '\n') {
                            send(String.valueOf((char) c));
                            received.append((char) c);
                        } else if (received.toString().equals("g")) {
                            startApplication();
                        } else {
                            send("\r\nf>");
                            state = State.PAGES;
                        }
                        break;
                    case PAGES:
                        String header = (char) c + new String(in.readNBytes(headerLength - 1), StandardCharsets.ISO_8859_1);
                        if (header.equals("F".repeat(headerLength))) {
                            send("X");
                            startApplication();
                            break;
                        }
                        int sum = 0;
                        for (byte b : in.readNBytes(pageSize)) {
                            sum = (sum + (b & 0xff)) % 256;
                        }
                        send(String.format("=%s %02X 00 00\r\nf>", header.substring(1), sum));
                        System.err.printf("page %d checksum %02X%n", Integer.parseInt(header, 16), sum);
                        break;
                }
            }
        }
    }
}
