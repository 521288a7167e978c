package at.daltavan.sx.EasyProgrammer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Intel-Hex test files and the page checksums the target reports for them. */
public final class TestFiles {

    private TestFiles() {
    }

    /** one Intel-Hex record with its checksum */
    public static String record(int address, int type, int... data) {
        StringBuilder sb = new StringBuilder(":");
        // The checksum covers length, both address bytes, type and data. Its two's complement
        // makes the low byte of all bytes zero, e.g. record(0, 1) gives ":00000001FF".
        int sum = data.length + (address >> 8) + (address & 0xff) + type;
        // Fields stay fixed-width only for addresses 0 to 0xFFFF and values 0 to 0xFF.
        sb.append(String.format("%02X%04X%02X", data.length, address, type));
        for (int b : data) {
            sb.append(String.format("%02X", b));
            sum += b;
        }
        return sb.append(String.format("%02X", -sum & 0xff)).toString();
    }

    /** writes data from address 0 in 16-byte records, then the end record */
    public static Path hexFile(Path file, int[] data) throws IOException {
        List<String> lines = new ArrayList<>();
        // 1000 bytes give 62 full records and a last one of 8 bytes.
        for (int a = 0; a < data.length; a += 16) {
            lines.add(record(a, 0, java.util.Arrays.copyOfRange(data, a, Math.min(a + 16, data.length))));
        }
        lines.add(record(0, 1));
        return Files.write(file, lines);
    }

    /** the lines the stand-in target logs for data programmed from address 0 */
    public static List<String> pageLog(int[] data, int pageSize) {
        List<String> log = new ArrayList<>();
        // The last page may be short and sums only the bytes present: 700 bytes at 128 give pages
        // 0 to 5, the last with 60 bytes.
        for (int page = 0; page * pageSize < data.length; page++) {
            int sum = 0;
            for (int i = page * pageSize; i < Math.min(data.length, (page + 1) * pageSize); i++) {
                sum += data[i];
            }
            log.add(String.format("page %d checksum %02X", page, sum & 0xff));
        }
        return log;
    }

    public static int[] data(int length, int seed) {
        int[] data = new int[length];
        for (int i = 0; i < length; i++) {
            // Values stay in 0..255; the seed shifts the pattern so tests can use different data.
            data[i] = (i * 31 + seed) & 0xff;
        }
        return data;
    }
}
