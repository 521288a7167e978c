/*
 * Keeps a scrolling text screen of at most numberOfLines lines in a ring of StringBuilders, fed
 * one character at a time. Each slot has two buffers: text holds what is shown, where carriage
 * return and backspace move the cursor so later characters overwrite, and data keeps every
 * received character including control codes. Lines carry growing absolute numbers from firstLine
 * to lastLine, and getIndex turns such a number into a slot. When a newline goes past capacity,
 * the oldest line is dropped and its slot is reused.
 */
package at.daltavan.sx.EasyProgrammer.data;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

public class LineTerminal extends Terminal {

    private static final int DEFAULT_STRING_SIZE = 128;

    public static final int MODE_NL_IS_CR = 0;

    /**
     * x is the column and y the absolute line; y stays equal to lastLine because each newline
     * advances both.
     */
    private Point cursorPos;

    private int mode;
    private int numberOfLines;

    private int firstLine;
    private int lastLine;
    /**
     * Ring slot that holds firstLine.
     */
    private int start;

    /**
     * columns is the widest text line held and maxColumnsIndex its slot.
     */
    private int maxColumnsIndex;
    private int columns;

    private StringBuilder[] data;
    private StringBuilder[] text;

    public LineTerminal(int numberOfLines) {
        this.numberOfLines = numberOfLines;

        cursorPos = new Point(0, 0);
        data = new StringBuilder[this.numberOfLines];
        text = new StringBuilder[this.numberOfLines];

        for (int i = 0; i < this.numberOfLines; ++i) {
            data[i] = new StringBuilder(DEFAULT_STRING_SIZE);
            text[i] = new StringBuilder(DEFAULT_STRING_SIZE);
        }
    }

    @Override
    public boolean isTextAvailable(int line, int pos) {
        int i = getIndex(line);

        if (i < 0 || pos >= text[i].length()) {
            return false;
        }
        return true;
    }

    public boolean isLineAvailable(int line, int pos) {
        int i = getIndex(line);

        if (i < 0) {
            return false;
        }
        return true;
    }

    @Override
    public char getText(int line, int pos) throws IndexOutOfBoundsException {

        int i = getIndex(line);

        if (i < 0 || pos < 0 || pos >= text[i].length()) {
            throw new IndexOutOfBoundsException();
        }
        return text[i].charAt(pos);
    }

    @Override
    public String getText(int line) throws IndexOutOfBoundsException {
        int i = getIndex(line);

        if (i < 0) {
            throw new IndexOutOfBoundsException();
        }
        return text[i].toString();
    }

    /**
     * @param c
     */
    @Override
    public void append(char c) {

        switch (c) {
            case '\n':
                ctrl_nl();
                break;
            case '\r':
                ctrl_cr();
                break;
            case '\b':
                ctrl_bs();
                break;
            default:
                // At or past the line end the character extends text, otherwise it overwrites the
                // character under the cursor; data records it either way.
                int i = getIndex(cursorPos.y);

                if (cursorPos.x >= text[i].length()) {
                    text[i].append(c);
                    data[i].append(c);
                } else {
                    text[i].setCharAt(cursorPos.x, c);
                    data[i].append(c);
                }
                // For example, writing a 7th character while columns is 6 sets columns to 7 and
                // remembers this slot.
                if (text[i].length() > columns) {
                    columns = text[i].length();
                    maxColumnsIndex = i;
                }
                cursorPos.x++;
                break;
        }
    }

    @Override
    public void append(String s) {
        for (int i = 0; i < s.length(); ++i) {
            append(s.charAt(i));
        }
    }

    @Override
    public void append(byte b) {
        // Masking keeps bytes above 127 positive: (byte) 0xE9, which is -23, becomes char 233.
        append((char) (b & 0xff));
    }

    @Override
    public void append(byte[] b, int numberOfbytes) {
        // Stops at the smaller of the array length and numberOfbytes.
        for (int i = 0; i < b.length && i < numberOfbytes; ++i) {
            append(b[i]);
        }
    }

    @Override
    public void append(byte[] b) {
        for (int i = 0; i < b.length; ++i) {
            append(b[i]);
        }
    }

    @Override
    public int getLines() {
        // After construction or deleteContent both are 0, which counts as one empty line.
        return lastLine - firstLine + 1;
    }

    @Override
    public int getFirstLine() {
        return firstLine;
    }

    @Override
    public int getLastLine() {
        return lastLine;
    }

    @Override
    public int getCursorLine() {
        return cursorPos.y;
    }

    /**
     * Joins every held line, oldest first, each followed by a newline; the clipboard gets no
     * ownership listener.
     */
    public void copyToClipboard(Clipboard clip) {
        StringBuilder str = new StringBuilder(DEFAULT_STRING_SIZE);

        for (int z = getFirstLine(); z <= getLastLine(); ++z) {
            str.append(getText(z)).append("\n");
        }
        StringSelection cont = new StringSelection(str.toString());
        clip.setContents(cont, null);
    }

    @Override
    public void deleteContent() {
        // New buffers are allocated rather than cleared, which releases any grown builders, and
        // the ring restarts as one empty line numbered 0.
        cursorPos = new Point(0, 0);
        data = new StringBuilder[numberOfLines];
        text = new StringBuilder[numberOfLines];

        for (int i = 0; i < numberOfLines; ++i) {
            data[i] = new StringBuilder(DEFAULT_STRING_SIZE);
            text[i] = new StringBuilder(DEFAULT_STRING_SIZE);
        }
        firstLine = 0;
        lastLine = 0;
        start = 0;
        maxColumnsIndex = 0;
        columns = 0;
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public int length(int line) {
        int i = getIndex(line);

        if (i >= 0) {
            return text[i].length();
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append(this.getClass().getCanonicalName()).
                append("[").
                append("length=").append(text.length).
                append(",lines=").append(getLines()).
                append(",columns=").append(getColumns()).
                append(",first=").append(firstLine).
                append(",last=").append(lastLine).
                append(",start=").append(start).
                append(",maxColumnsIndex=").append(maxColumnsIndex).
                append("]").
                toString();
    }

    private int getIndex(int line) {
        int index;

        if (line < firstLine || line > lastLine) {
            return -1;
        }
        index = line - firstLine + start;

        if (index >= numberOfLines) {
            index -= numberOfLines;
        }
        return index;
    }

    private void ctrl_nl() {
        if(mode !=  MODE_NL_IS_CR) {
            throw new RuntimeException("not supported yet");
        }
        int i;

        i = getIndex(cursorPos.y);
        data[i].append('\n');
        ++cursorPos.y;
        cursorPos.x = 0;

        // The new cursor line lies past lastLine, so the range grows; once it spans numberOfLines
        // + 1 lines, last and first map to the same slot, and firstLine and start advance to drop
        // the oldest line.
        if (getIndex(cursorPos.y) < 0) {
            ++lastLine;

            if (getIndex(lastLine) == getIndex(firstLine)) {
                ++start;
                if (start >= numberOfLines) {
                    start = 0;
                }
                ++firstLine;
            }
            i = getIndex(cursorPos.y);

            // The reused slot still holds the dropped line; builders longer than 1024 characters
            // are replaced to release memory, and shorter ones are emptied in place.
            if (text[i].length() > 0) {
                if (text[i].length() > 1024) {
                    text[i] = new StringBuilder(DEFAULT_STRING_SIZE);
                } else {
                    text[i].delete(0, text[i].length());
                }

                if (data[i].length() > 1024) {
                    data[i] = new StringBuilder(DEFAULT_STRING_SIZE);
                } else {
                    data[i].delete(0, data[i].length());
                }
            }
            // If the dropped line was the widest, every slot is rescanned for the new maximum.
            if (maxColumnsIndex == i) {
                columns = 0;

                for (i = 0; i < text.length; ++i) {
                    if (text[i].length() > columns) {
                        columns = text[i].length();
                        maxColumnsIndex = i;
                    }
                }
            }
        }
    }

    /**
     * Only returns to column 0, so "50%\r75%" leaves "75%" in text.
     */
    private void ctrl_cr() {

        if(mode !=  MODE_NL_IS_CR) {
            throw new RuntimeException("not supported yet");
        }

        int i;

        i = getIndex(cursorPos.y);
        data[i].append('\r');
        cursorPos.x = 0;
    }

    /**
     * Moves back one column without erasing and stops at column 0.
     */
    private void ctrl_bs() {

        if(mode !=  MODE_NL_IS_CR) {
            throw new RuntimeException("not supported yet");
        }

        int i;

        i = getIndex(cursorPos.y);
        data[i].append('\b');
        if (cursorPos.x > 0) {
            --cursorPos.x;
        }
    }

    public static void main(String[] args) {
        LineTerminal t = new LineTerminal(4);

        t.append("Line 0\n");
        t.append("Line 1\n");
        t.append("Line 2\n");
        t.append("Line 3\n");

        t.append("Line 4\n");
        t.append("Line 5\n");
        t.append("Line 6\n");

        t.append("Line 7");
        System.out.println( " Lines=" + t.getLines());
        System.out.println( t.getText(4));
        System.out.println( t.getText(5));
        System.out.println( t.getText(6));
        System.out.println( t.getText(7));
        System.out.println( t);
    }
}
