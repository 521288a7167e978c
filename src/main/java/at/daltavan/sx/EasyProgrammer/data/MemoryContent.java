/*
 * Holds a program image as fixed-size pages of int cells, where -1 marks an unset cell and 0..255
 * a byte to write. Bytes are set by address until setComplete freezes the image and counts its
 * valid bytes and pages. Iteration walks the pages that need downloading, comparing against an
 * optional earlier image given to setOldMemoryContent. Each page comes out as a header-prefixed
 * hex string or byte array, chosen by setModeString. hasNext positions the page cursor that next
 * reads, so the two calls must alternate.
 */
package at.daltavan.sx.EasyProgrammer.data;

import java.util.Iterator;

/**
 * contains the program to be downloaded, organized in pages
 */
public final class MemoryContent implements Iterable {

    /**
     * Indexed as [page][offset]; cells are int rather than byte so that -1 can mean unset.
     */
    private int[][] mem;
    private int size;
    private int pages;
    private int pageSize;
    private boolean complete;
    private int validBytes;
    private int validPages;
    private MemoryContent oldMemoryContent;
    private boolean modeString;
    private final String headerFormat;

    public MemoryContent(int size, int pageSize, String headerFormat) throws RuntimeException {
        this.size = size;
        // Integer division, e.g. size 8192 with pageSize 64 gives 128 pages.
        this.pages = size / pageSize;
        this.pageSize = pageSize;
        this.mem = null;
        modeString = true;
        this.headerFormat = headerFormat;
        clearMemory();
    }

    public void setModeString(boolean modeString) {
        this.modeString = modeString;
    }

    public void clearMemory() throws RuntimeException {
        if (pages <= 0 || pageSize <= 0) {
            throw new RuntimeException("pages and/or pageSize must be greater than 0");
        }

        // The arrays are allocated once and reused on later calls, and every cell is reset to -1.
        if (mem == null) {
            mem = new int[pages][];
            for (int i = 0; i < pages; ++i) {
                mem[i] = null;
            }
        }

        for (int i = 0; i < pages; ++i) {
            if (mem[i] == null) {
                mem[i] = new int[pageSize];
            }
            for (int j = 0; j < pageSize; ++j) {
                mem[i][j] = -1;
            }
        }
        // Only validBytes is reset here; complete and validPages keep their values.
        validBytes = 0;
    }

    public int getValidBytes() {
        return validBytes;
    }

    public int getValidPages() {
        return validPages;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPages() {
        return pages;
    }

    public int getSize() {
        return size;
    }

    public void setMemoryByte(int address, int value) throws Exception {
        int page;
        int pos;

        if (address < 0 || address >= size) {
            throw new Exception("address out of range");
        }
        // Once setComplete has run, the image is read-only.
        if (isComplete()) {
            throw new Exception("memory is set completly");
        }
        // For example, pageSize 64 and address 130 give page 2, offset 2.
        page = address / pageSize;
        pos = address % pageSize;
        mem[page][pos] = value;
    }

    public int byteAt(int address) throws Exception {

        int page;
        int offset;

        if (address < 0 || address >= size) {
            throw new Exception("address out of range");
        }
        page = address / pageSize;
        offset = address % pageSize;
        return mem[page][offset];
    }

    public int byteAt(int page, int offset) throws Exception {

        if (page < 0 || page >= pages || offset < 0 || offset >= pageSize) {
            throw new Exception("address via page/offset is out of range");
        }
        return mem[page][offset];
    }

    /**
     * A cell must be sent only if it holds 0..255 and, when an old image is set, differs from the
     * old cell, so an unset old cell (-1) counts as different. If the old image has fewer pages or
     * a smaller pageSize, its byteAt throws, the comparison is skipped, and only the validity
     * check decides.
     */
    public boolean isByteDownloadNeeded(int page, int offset) {

        if (page < 0 || page >= pages || offset < 0 || offset >= pageSize) {
            return false;
        }

        if (oldMemoryContent != null) {
            try {
                int old = oldMemoryContent.byteAt(page, offset);
                int act = byteAt(page, offset);

                if (act < 0 || act > 255) {
                    return false;
                }
                if (act == old) {
                    return false;
                }
            } catch (Exception ex) {
            }
        }
        if (page < 0 || page >= pages || offset < 0 || offset >= pageSize) {
            return false;
        }
        if (mem[page][offset] < 0 || mem[page][offset] > 255) {
            return false;
        }
        return true;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        // Completion is one-way: passing false always throws.
        if(!complete) {
            throw new RuntimeException("not allowed");
        }

        // Counting runs only on the first call; later calls leave the counts unchanged.
        if (!this.complete) {
            if (complete) {
                this.complete = true;
                validBytes = 0;
                validPages = 0;

                for (int i = 0; i < pages; ++i) {
                    boolean valid = false;
                    for (int j = 0; j < pageSize; ++j) {
                        // For example, a page holding -1, 0x12, -1, 0xFF adds 2 to validBytes and
                        // 1 to validPages.
                        if (mem[i][j] >= 0 && mem[i][j] <= 255) {
                            ++validBytes;
                            valid = true;
                        }
                    }
                    if (valid) {
                        ++validPages;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb;
        sb = new StringBuilder(128);
        sb.append(getClass().getCanonicalName());
        sb.append("[");
        sb.append("size=");
        sb.append(size);
        sb.append(", pages=");
        sb.append(pages);
        sb.append(", pageSize=");
        sb.append(pageSize);
        sb.append(", validBytes=");
        sb.append(validBytes);
        sb.append("]\n");
        sb.append("mem[");
        sb.append(mem.length);
        sb.append("][");
        sb.append(mem[0].length);
        sb.append("]=");

        // Prints one row per page, prefixed with the page's start address in hex. Unset cells
        // print as blanks so the columns stay aligned.
        for (int i = 0; i < pages; ++i) {
            sb.append(String.format("\n%04x: ", i * pageSize));
            for (int j = 0; j < pageSize; ++j) {
                if (mem[i][j] >= 0 && mem[i][j] <= 255) {
                    sb.append(String.format(" %02x", mem[i][j]));
                } else {
                    sb.append("   ");
                }
            }
        }
        return sb.toString();
    }

    public void setOldMemoryContent(MemoryContent oldMemoryContent) {
        this.oldMemoryContent = oldMemoryContent;
    }

    @Override
    public Iterator<String> iterator() {
        // The mode is read on each iterator() call, so it must be set before iterating.
        if (modeString) {
            return new StringIterator(this);
        } else {
            return new ByteIterator(this);
        }
    }

    /**
     * The page cursor is shared by hasNext, next and remove.
     */
    private class StringIterator implements Iterator {

        MemoryContent mem;
        int page;
        int pos;
        StringBuilder sb;

        public StringIterator(MemoryContent mem) {
            this.mem = mem;
            sb = new StringBuilder(256);
        }

        @Override
        public String next() {
            int j;
            // The builder is reused across calls, and each result is a new String built from it.
            sb.delete(0, sb.length());

            // Skips pages with no valid byte, then emits the first page that has one as its header
            // followed by two hex digits per cell.
            while (mem.mem[page] != null) {
                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.mem[page][j] >= 0 && mem.mem[page][j] <= 255) {
                        break;
                    }
                }
                if (j >= mem.pageSize) {
                    ++page;
                    continue;
                }
                sb.append(String.format(headerFormat, page));

                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.mem[page][j] >= 0 && mem.mem[page][j] <= 255) {
                        sb.append(String.format("%02X", mem.mem[page][j]));
                    } else {
                        // Unset cells inside an emitted page are sent as 00, so every line carries
                        // pageSize * 2 digits.
                        sb.append("00");
                    }
                }
                ++page;
                break;
            }
            if (sb.length() == 0) {
                return null;
            }
            return sb.toString();
        }

        @Override
        public boolean hasNext() {
            int j;

            // Moves the cursor past pages where no cell needs downloading and leaves it on the
            // first page that does, which next then emits.
            while (page < mem.pages && mem.mem[page] != null) {
                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.isByteDownloadNeeded(page, j)) {
                        break;
                    }
                }
                if (j < mem.pageSize) {
                    return true;
                }
                ++page;
            }
            return false;
        }

        @Override
        public void remove() {
            // Skips one page without changing memory.
            ++page;
        }
    }

    private class ByteIterator implements Iterator {

        MemoryContent mem;
        int page;
        int pos;
        byte[] b;

        public ByteIterator(MemoryContent mem) {
            String s;
            this.mem = mem;
            s = String.format(headerFormat, 0);
            // The array is sized from the header for page 0, so no page's header may be longer
            // than that one.
            b = new byte[mem.getPageSize() + s.length()];
        }

        @Override
        public byte[] next() {
            String s;
            int j;
            int k;

            // Every call returns this same array, so it is zeroed first; a caller that keeps the
            // result must copy it before calling next again.
            for (int i = 0; i < b.length; ++i) {
                b[i] = 0;
            }
            while (mem.mem[page] != null) {
                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.mem[page][j] >= 0 && mem.mem[page][j] <= 255) {
                        break;
                    }
                }
                if (j >= mem.pageSize) {
                    ++page;
                    continue;
                }
                s = String.format(headerFormat, page);

                for (k = 0; k < s.length(); ++k) {
                    // Each header character is narrowed to a single byte.
                    b[k] = (byte) s.charAt(k);
                }

                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.mem[page][j] >= 0 && mem.mem[page][j] <= 255) {
                        // Page data follows the header at offset k, and unset cells stay 0 from
                        // the clearing above.
                        b[j + k] = (byte) mem.mem[page][j];
                    }
                }
                ++page;
                break;
            }
            return b;
        }

        @Override
        public boolean hasNext() {
            int j;

            // Positions the cursor the same way as the string iterator's hasNext.
            while (page < mem.pages && mem.mem[page] != null) {
                for (j = 0; j < mem.pageSize; ++j) {
                    if (mem.isByteDownloadNeeded(page, j)) {
                        break;
                    }
                }
                if (j < mem.pageSize) {
                    return true;
                }
                ++page;
            }
            return false;
        }

        @Override
        public void remove() {
            // Skips one page without changing memory.
            ++page;
        }
    }
}
