/*
 * Describes a target AVR microcontroller for the programmer. It holds the chosen part type, a
 * bootloader size, a reset command and, for user-specified parts, flash and page sizes. Built-in
 * parts take their sizes and bootloader choices from fixed tables, while UserSpecified uses the
 * values given through the setters. Bootloader sizes are exchanged as list positions:
 * getBootloaderSizeTypes gives the labels, getBootloaderSizeIndex maps the stored size to a
 * position, and getBootloaderBytes maps a position back to bytes, all in the same order.
 */
package at.daltavan.sx.EasyProgrammer.data;

public class CpuTyp {

    /**
     * Unknown means no part is chosen and makes the size and name getters throw; UserSpecified
     * reads its sizes from the fields below instead of the tables.
     */
    public static enum Typ {
        Unknown,
        UserSpecified,
        Atmega324P,
        Atmega328P,
        Atmega328,
        Atmega16,
        Atmega8L,
        AT90CAN128,
        Atmega1284P
    }

    private Typ typ;
    private int bootloaderSize;
    /**
     * Read only for UserSpecified; 0 means not set, and the getter then throws.
     */
    private int flashSize;
    private int pageSize;
    private String resetCommand;

    /**
     * Leaves bootloaderSize, flashSize and pageSize at 0 and resetCommand null, so a UserSpecified
     * part needs setFlashSize and setPageSize before its sizes are read.
     */
    public CpuTyp(Typ typ) {
        this.typ = typ;
    }

    public CpuTyp(Typ typ, int bootloaderSize, String resetCommand) {
        this.typ = typ;
        this.bootloaderSize = bootloaderSize;
        this.resetCommand = resetCommand;
    }

    /**
     * Returns flash bytes, e.g. Atmega328P gives 32 * 1024 = 32768; Unknown, and UserSpecified
     * without a positive flashSize, fall through to the exception.
     */
    public int getFlashSize() {
        switch (typ) {
            case Atmega8L:
                return 8 * 1024;
            case Atmega16:
                return 16 * 1024;
            case Atmega324P:
                return 32 * 1024;
            case Atmega328:
                return 32 * 1024;
            case Atmega328P:
                return 32 * 1024;
            case AT90CAN128:
                return 128 * 1024;
            case Atmega1284P:
                return  128 * 1024;
            case UserSpecified:
                if (flashSize > 0) {
                    return flashSize;
                }
                break;
        }
        throw new RuntimeException("CPU-Typ not known");
    }

    public int getPageSize() {
        switch (typ) {
            case Atmega8L:
                return 64;
            case Atmega16:
                return 128;
            case Atmega324P:
                return 128;
            case Atmega328:
                return 128;
            case Atmega328P:
                return 128;
            case AT90CAN128:
                return 256;
            case Atmega1284P:
                return 256;
            case UserSpecified:
                if (pageSize > 0) {
                    return pageSize;
                }
                break;
        }
        throw new RuntimeException("CPU-Typ not known");
    }

    /**
     * For example Atmega328P gives 32768 / 128 = 256 pages and Atmega8L gives 8192 / 64 = 128.
     */
    public int getPages() throws Exception {
        return getFlashSize() / getPageSize();
    }

    public String getName() {
        if (typ != Typ.Unknown) {
            return typ.toString();
        }
        throw new RuntimeException("CPU-Typ not known");
    }

    /**
     * Produces text such as "Atmega328P (32KiB, 128 Bytes per Page)"; integer division shows a
     * user flash size under 1024 bytes as 0KiB.
     */
    public String getDescription() {
        return String.format("%s (%dKiB, %d Bytes per Page)",
                typ.name(),
                getFlashSize() / 1024,
                getPageSize());
    }

    /**
     * The array has two fewer slots than there are enum constants and is filled in declaration
     * order.
     */
    public String[] getAvailableNames() {
        // Unknown and UserSpecified are not listed
        String[] s = new String[CpuTyp.Typ.values().length - 2];
        int i = 0;

        for (CpuTyp.Typ t : CpuTyp.Typ.values()) {
            if (t != CpuTyp.Typ.Unknown && t != CpuTyp.Typ.UserSpecified) {
                s[i++] = t.toString();
            }
        }
        return s;
    }

    public void setTyp(Typ typ) {
        this.typ = typ;
    }

    /**
     * Compares the exact, case-sensitive constant name; UserSpecified can be picked this way but
     * Unknown cannot, and no match raises a checked Exception.
     */
    public void setTyp(String typName) throws Exception {
        for (Typ t : Typ.values()) {
            if (t != Typ.Unknown) {
                if (typName.equals(t.toString())) {
                    this.typ = t;
                    return;
                }
            }
        }
        throw new Exception("CPU-Typ not known");
    }

    public String getResetCommand() {
        return resetCommand;
    }

    public void setResetCommand(String resetCommand) {
        this.resetCommand = resetCommand;
    }

    public void setBootloaderSize(int bootloaderSize) {
        this.bootloaderSize = bootloaderSize;
    }

    public int getBootloaderSize() {
        return bootloaderSize;
    }

    /**
     * Gives the position of the stored size in the getBootloaderSizeTypes list, e.g. 1024 bytes is
     * 2 on an Atmega328P but 0 on an Atmega1284P; a size that is not listed, such as 256, throws.
     */
    public int getBootloaderSizeIndex() throws Exception {
        switch (typ) {
            case Atmega8L:
            case Atmega16:
            case Atmega324P:
            case Atmega328:
            case Atmega328P:
            case AT90CAN128:
                switch (bootloaderSize) {
                    case 0:
                        return 0;
                    case 512:
                        return 1;
                    case 1024:
                        return 2;
                    case 2048:
                        return 3;
                    default:
                        throw new Exception("Unvalid Bootloader size");
                }
            // This part has no "No Bootloader" entry, so a size of 0 is rejected.
            case Atmega1284P:
                switch (bootloaderSize) {
                    case 1024:
                        return 0;
                    case 2048:
                        return 1;
                    case 4096:
                        return 2;
                    case 8192:
                        return 3;
                    default:
                        throw new Exception("Unvalid Bootloader size");
                }
            case UserSpecified:
                return bootloaderSize == 0 ? 0 : 1;
        }
        throw new RuntimeException("CPU-Typ not known");
    }

    /**
     * Reverses getBootloaderSizeIndex for the same part: position 3 yields 2048 on the smaller
     * parts and 8192 on Atmega1284P, and for UserSpecified position 1 returns the stored
     * bootloaderSize.
     */
    public int getBootloaderBytes(int index) throws Exception {
        switch (typ) {
            case Atmega8L:
            case Atmega16:
            case Atmega324P:
            case Atmega328:
            case Atmega328P:
            case AT90CAN128:
                switch (index) {
                    case 0:
                        return 0;
                    case 1:
                        return 512;
                    case 2:
                        return 1024;
                    case 3:
                        return 2048;
                    default:
                        throw new Exception("index out of range");
                }
            case Atmega1284P:
                switch (index) {
                    case 0:
                        return 1024;
                    case 1:
                        return 2048;
                    case 2:
                        return 4096;
                    case 3:
                        return 8192;
                    default:
                        throw new Exception("index out of range");
                }
            case UserSpecified:
                switch (index) {
                    case 0:
                        return 0;
                    case 1:
                        return bootloaderSize;
                    default:
                        throw new Exception("index out of range");
                }
        }
        throw new RuntimeException("CPU-Typ not known");
    }

    public String[] getAvailableBootloaderSizes() {
        // The labels contain no commas, so this yields four entries for built-in parts and two for
        // UserSpecified.
        return getBootloaderSizeTypes().split(",");
    }

    /**
     * Label order must match the index switches above, because a selected list position is
     * translated through them.
     */
    public String getBootloaderSizeTypes() {
        switch (typ) {
            case Atmega8L:
                return "No Bootloader,512 Bytes,1024 Bytes,2048 Bytes";
            case Atmega16:
                return "No Bootloader,512 Bytes,1024 Bytes,2048 Bytes";
            case Atmega324P:
            case Atmega328:
            case Atmega328P:
            case AT90CAN128:
                return "No Bootloader,512 Bytes,1024 Bytes,2048 Bytes";
            case Atmega1284P:
                return "1024 Bytes,2048 Bytes,4096 Bytes,8192 Bytes";
            case UserSpecified:
                // With a bootloaderSize of 4096 this yields "No Bootloader,4096 Bytes".
                return String.format("No Bootloader,%d Bytes", bootloaderSize);
        }
        throw new RuntimeException("CPU-Typ not known");
    }



    public void setFlashSize(int flashSize) {
        this.flashSize = flashSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Typ getTyp() {
        return typ;
    }
}
