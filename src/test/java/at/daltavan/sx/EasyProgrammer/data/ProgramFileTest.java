/*
 * Drives ProgramFile through real files in a temporary folder: each test writes Intel-Hex lines
 * built with TestFiles.record, loads them for an Atmega328P or Atmega1284P with a 2048-byte
 * bootloader, and checks byte count, error list, page count and the pages the iterator hands out.
 * The pages helper renders each page as its header text plus hex bytes, so whole pages compare as
 * strings.
 */
package at.daltavan.sx.EasyProgrammer.data;

import static at.daltavan.sx.EasyProgrammer.TestFiles.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.daltavan.sx.EasyProgrammer.gui.DialogSelectProgramFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramFileTest {

    @TempDir
    Path dir;

    /**
     * The folder ends in "/" because ProgramFile joins folder and file name without a separator.
     */
    private ProgramFile programFile(CpuTyp.Typ typ, String... lines) throws IOException {
        Files.write(dir.resolve("test.hex"), List.of(lines));
        DialogSelectProgramFile dialog = new DialogSelectProgramFile(null);
        dialog.setFolderName(dir + "/");
        dialog.setFileName("test.hex");
        CpuTyp cpu = new CpuTyp(typ);
        cpu.setBootloaderSize(2048);
        return new ProgramFile(dialog, cpu);
    }

    /** the pages the download sends, as header and bytes */
    private static List<String> pages(ProgramFile file) {
        // Mode 2 makes the iterator yield byte[] pages; the first three bytes are read as the
        // header text, which fits the 128-byte pages of the Atmega328P.
        file.setBootloaderMode(2);
        List<String> pages = new ArrayList<>();
        for (Iterator<Object> it = file.iterator(); it.hasNext(); ) {
            byte[] page = (byte[]) it.next();
            StringBuilder sb = new StringBuilder(new String(page, 0, 3));
            for (int i = 3; i < page.length; i++) {
                sb.append(String.format(" %02X", page[i] & 0xff));
            }
            pages.add(sb.toString());
        }
        return pages;
    }

    /**
     * Builds the expected page text: the header, then pageSize bytes with the given bytes from
     * offset on and zeros elsewhere; page("003", 128, 0, 0xAA, 0xBB) gives "003 AA BB" followed by
     * 126 " 00".
     */
    private static String page(String header, int pageSize, int offset, int... bytes) {
        StringBuilder sb = new StringBuilder(header);
        for (int i = 0; i < pageSize; i++) {
            int j = i - offset;
            sb.append(String.format(" %02X", j >= 0 && j < bytes.length ? bytes[j] : 0));
        }
        return sb.toString();
    }

    @Test
    void goodFileGivesItsBytesAsPages() throws Exception {
        ProgramFile file = programFile(CpuTyp.Typ.Atmega328P,
                record(0x0000, 0, 1, 2, 3),
                record(0x0180, 0, 0xAA, 0xBB),
                record(0x0000, 5, 0, 0, 0, 0),
                record(0x0000, 1));
        // Nothing is loaded yet, so isModified is true and the length is 0.
        assertTrue(file.isModified());
        assertEquals(0, file.getMemoryLength());

        file.loadFile();
        assertEquals(5, file.getMemoryLength());
        assertNull(file.getErrorList());
        assertFalse(file.isModified());
        // Data ends at 0x180 + 2 = 386, and (386 + 127) / 128 = 4 pages, though only pages 0 and 3
        // hold data and are sent.
        assertEquals(4, file.getMemoryPages());
        assertEquals("@", file.getBootloaderStartCmd());
        assertEquals(List.of(page("000", 128, 0, 1, 2, 3), page("003", 128, 0, 0xAA, 0xBB)), pages(file));

        file.setBootloaderMode(0);
        Iterator<Object> it = file.iterator();
        assertTrue(it.hasNext());
        // In mode 0 the same page is hex text without spaces: header "000", then 01 02 03 and
        // zeros.
        assertTrue(((String) it.next()).startsWith("000010203000000"));
    }

    @Test
    void faultyLinesAreListedAndSkipped() throws Exception {
        // One faulty line per check; the type 6 record and the one at 0x77FF pass the syntax
        // checks and fail only in the record switch, and the last line follows the end record, so
        // it is never read.
        ProgramFile file = programFile(CpuTyp.Typ.Atmega328P,
                record(0x0000, 0, 1, 2),
                "X" + record(0x0010, 0, 3).substring(1),
                ":0100200G04DB",
                record(0x0030, 0, 5) + "00",
                record(0x0040, 0, 6).replaceAll("..$", "00"),
                record(0x0050, 6, 7),
                record(0x77FF, 0, 8, 9),
                record(0x0060, 0, 10),
                record(0x0000, 1),
                "this line follows the end");
        file.loadFile();
        // The address error names the last byte, 0x77FF + 2 - 1 = 0x7800.
        assertEquals(List.of(
                "Fehler in Zeile 2: Zeile beginnt nicht mit ':'",
                "Fehler in Zeile 3: Zeichen sind keine Hex-Ziffern",
                "Fehler in Zeile 4: Länge falsch",
                "Fehler in Zeile 5: Prüfsumme falsch",
                "Fehler in Zeile 6: unbekannter Satztyp 06",
                "Fehler in Zeile 7: Adresse 07800 außerhalb des Programmspeichers"), file.getErrorList());
        assertEquals(3, file.getMemoryLength());
        assertEquals(1, file.getMemoryPages());
    }

    @Test
    void bootloaderAreaOfEachPartIsOutside() throws Exception {
        // Type 4 sets the base to 0x0001 << 16 = 0x10000, putting data at 0x1F7FF and 0x1F800;
        // type 2 then sets 0x1F70 << 4 = 0x1F700, putting 0x33 at 0x1F710, and all three lie
        // beyond the Atmega328P's memory.
        ProgramFile file = programFile(CpuTyp.Typ.Atmega328P,
                record(0x0000, 4, 0x00, 0x01),
                record(0xF7FF, 0, 0x11),
                record(0xF800, 0, 0x22),
                record(0x0000, 2, 0x1F, 0x70),
                record(0x0010, 0, 0x33),
                record(0x0000, 1));
        file.loadFile();
        assertEquals(3, file.getErrorList().size());

        CpuTyp cpu = new CpuTyp(CpuTyp.Typ.Atmega1284P);
        cpu.setBootloaderSize(2048);
        // Content is loaded, so setCpu reloads the file; for the Atmega1284P only 0x1F800 falls
        // into its bootloader area.
        file.setCpu(cpu);
        assertEquals(List.of("Fehler in Zeile 3: Adresse 1F800 außerhalb des Programmspeichers"), file.getErrorList());
        assertEquals(2, file.getMemoryLength());
        // Data ends at 0x1F800 with 256-byte pages, so 0x1F800 / 256 = 0x1F8 pages; only page
        // 0x1F7 holds data and is sent.
        assertEquals(0x1F8, file.getMemoryPages());
        file.setBootloaderMode(2);
        Iterator<Object> it = file.iterator();
        byte[] page = (byte[]) it.next();
        // With more than 256 pages the header has four hex digits.
        assertEquals("01F7", new String(page, 0, 4));
        // 0x1F710 - 0x1F700 = 0x10 and 0x1F7FF - 0x1F700 = 0xFF, each after the four header bytes.
        assertEquals(0x33, page[4 + 0x10]);
        assertEquals(0x11, page[4 + 0xFF]);
        assertFalse(it.hasNext());
    }

    @Test
    void changedFileSendsOnlyChangedPagesAfterDownload() throws Exception {
        ProgramFile file = programFile(CpuTyp.Typ.Atmega328P,
                record(0x0000, 0, 1), record(0x0080, 0, 2), record(0x0100, 0, 3), record(0x0000, 1));
        file.loadFile();
        assertEquals(3, pages(file).size());
        file.completeDownloadDone();

        Path hex = dir.resolve("test.hex");
        long loaded = Files.getLastModifiedTime(hex).toMillis();
        Files.write(hex, List.of(record(0x0000, 0, 1), record(0x0080, 0, 4), record(0x0100, 0, 3), record(0x0000, 1)));
        // Moving the time 2 s past the loaded one makes isModified see a change even where the
        // file system keeps times coarsely.
        hex.toFile().setLastModified(loaded + 2000);
        assertTrue(file.isModified());
        file.loadFile();
        // Only page 1 changed, from 02 to 04, so it is the only page sent.
        assertEquals(List.of(page("001", 128, 0, 4)), pages(file));
    }
}
