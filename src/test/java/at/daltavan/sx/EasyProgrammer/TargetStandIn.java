/*
 * Starts socat so that a pseudo-terminal, linked at a fresh directory under target/, is joined to
 * a Java program run from stubs/TargetDevice.java, and writes all that program prints into a log
 * file. The constructor waits for the program's "TargetDevice:" line, pages() reads back the "page
 * " lines, and close() ends socat.
 */
package at.daltavan.sx.EasyProgrammer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** The stand-in target (stubs/TargetDevice.java) on a pseudo-terminal under target/, made by socat. */
public final class TargetStandIn implements AutoCloseable {

    public final String port;
    private final Path log;
    private final Process socat;

    public TargetStandIn() throws Exception {
        // Each instance gets its own directory, so the tty link and log of two instances never
        // collide.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "target");
        port = dir.resolve("tty").toString();
        log = dir.resolve("target.log");
        // Merging stderr into stdout sends both streams of socat and the program into the one log.
        socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "EXEC:java stubs/TargetDevice.java")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls at most 200 times, 50 ms apart (about 10 s); if the marker never shows, the
        // constructor returns anyway.
        for (int i = 0; i < 200 && !Files.readString(log).contains("TargetDevice:"); i++) {
            Thread.sleep(50);
        }
    }

    /** the pages the target logged, e.g. "page 3 checksum A1" */
    public List<String> pages() throws IOException {
        return Files.readAllLines(log).stream().filter(l -> l.startsWith("page ")).collect(Collectors.toList());
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
