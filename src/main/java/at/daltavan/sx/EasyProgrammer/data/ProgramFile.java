package at.daltavan.sx.EasyProgrammer.data;

import at.daltavan.sx.EasyProgrammer.gui.DialogSelectProgramFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * the program file (Intel-Hex) selected in the dialog, loaded into the pages of a MemoryContent
 */
public class ProgramFile {

    private final DialogSelectProgramFile dialog;
    private CpuTyp cpu;
    private MemoryContent memoryContent;
    private MemoryContent downloadedContent;
    private ArrayList<String> errorList;
    private int memoryPages;
    private long lastModified;
    private int bootloaderMode;

    public ProgramFile(DialogSelectProgramFile dialog, CpuTyp cpu) {
        this.dialog = dialog;
        this.cpu = cpu;
    }

    private File getFile() throws FileNotFoundException {
        if (dialog.getFileName() == null) {
            throw new FileNotFoundException("no program file selected");
        }
        String folder = dialog.getFolderName();
        return new File((folder == null ? "" : folder) + dialog.getFileName());
    }

    /**
     * reads the Intel-Hex file; faulty lines are skipped and listed in the error list
     *
     * @throws Exception the file cannot be read
     */
    public void loadFile() throws Exception {
        memoryContent = null;
        errorList = null;
        memoryPages = 0;
        File file = getFile();
        long modified = file.lastModified();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);

        int pageSize = cpu.getPageSize();
        MemoryContent mem = new MemoryContent(cpu.getFlashSize() - cpu.getBootloaderSize(), pageSize,
                cpu.getFlashSize() / pageSize > 256 ? "%04X" : "%03X");
        ArrayList<String> errors = new ArrayList<>();
        int base = 0;
        int end = 0;

        lines:
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            String error = null;
            int[] b = null;

            if (line.isEmpty()) {
                continue;
            }
            if (line.charAt(0) != ':') {
                error = "Zeile beginnt nicht mit ':'";
            } else if (!line.substring(1).matches("[0-9A-Fa-f]*")) {
                error = "Zeichen sind keine Hex-Ziffern";
            } else if (line.length() < 11 || line.length() != 11 + 2 * Integer.parseInt(line.substring(1, 3), 16)) {
                error = "Länge falsch";
            } else {
                int sum = 0;
                b = new int[(line.length() - 1) / 2];
                for (int j = 0; j < b.length; j++) {
                    b[j] = Integer.parseInt(line.substring(1 + 2 * j, 3 + 2 * j), 16);
                    sum += b[j];
                }
                if (sum % 256 != 0) {
                    error = "Prüfsumme falsch";
                }
            }

            if (error == null) {
                int address = base + (b[1] << 8) + b[2];
                switch (b[3]) {
                    case 0: // data
                        if (address + b[0] > mem.getSize()) {
                            error = String.format("Adresse %05X außerhalb des Programmspeichers", address + b[0] - 1);
                            break;
                        }
                        for (int j = 0; j < b[0]; j++) {
                            mem.setMemoryByte(address + j, b[4 + j]);
                        }
                        end = Math.max(end, address + b[0]);
                        break;
                    case 1: // end of file
                        break lines;
                    case 2: // extended segment address
                    case 4: // extended linear address
                        if (b[0] != 2) {
                            error = "Länge falsch";
                            break;
                        }
                        base = ((b[4] << 8) + b[5]) << (b[3] == 2 ? 4 : 16);
                        break;
                    case 3: // start segment address
                    case 5: // start linear address
                        break;
                    default:
                        error = String.format("unbekannter Satztyp %02X", b[3]);
                        break;
                }
            }
            if (error != null) {
                errors.add(String.format("Fehler in Zeile %d: %s", i + 1, error));
            }
        }

        mem.setComplete(true);
        mem.setModeString(bootloaderMode < 2);
        if (downloadedContent != null) {
            mem.setOldMemoryContent(downloadedContent);
        }
        memoryContent = mem;
        memoryPages = (end + pageSize - 1) / pageSize;
        errorList = errors.isEmpty() ? null : errors;
        lastModified = modified;
    }

    /**
     * @return number of bytes loaded
     */
    public int getMemoryLength() {
        return memoryContent == null ? 0 : memoryContent.getValidBytes();
    }

    public ArrayList<String> getErrorList() {
        return errorList;
    }

    /**
     * @return true if the file changed on disk since it was loaded, or was not loaded yet
     */
    public boolean isModified() {
        try {
            return memoryContent == null || getFile().lastModified() != lastModified;
        } catch (FileNotFoundException ex) {
            return true;
        }
    }

    public String getLastModifiedString() {
        return String.format("Stand der Datei: %1$td.%1$tm.%1$tY %1$tH:%1$tM:%1$tS", new Date(lastModified));
    }

    /**
     * a new cpu starts afresh: the file is reloaded for its flash size and page size
     */
    public void setCpu(CpuTyp cpu) throws Exception {
        this.cpu = cpu;
        downloadedContent = null;
        if (memoryContent != null) {
            loadFile();
        }
    }

    public CpuTyp getCpu() {
        return cpu;
    }

    /**
     * @param bootloaderMode 0 and 1: pages as hex text (String), 2 and 3: pages as bytes (byte[])
     */
    public void setBootloaderMode(int bootloaderMode) {
        this.bootloaderMode = bootloaderMode;
        if (memoryContent != null) {
            memoryContent.setModeString(bootloaderMode < 2);
        }
    }

    public int getBootloaderMode() {
        return bootloaderMode;
    }

    /**
     * the bootloaders know no fast download mode: every download starts with "@"
     */
    public void setDownloadModeFast(boolean downloadModeFast) {
    }

    /**
     * @return the command that starts programming
     */
    public String getBootloaderStartCmd() {
        return "@";
    }

    /**
     * @return pages from page 0 up to the last page holding data
     */
    public int getMemoryPages() {
        return memoryPages;
    }

    /**
     * @return the pages that need a download
     */
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        return (Iterator) memoryContent.iterator();
    }

    /**
     * the content counts as downloaded: the next content loaded sends only the pages that changed
     */
    public void completeDownloadDone() {
        downloadedContent = memoryContent;
    }
}
