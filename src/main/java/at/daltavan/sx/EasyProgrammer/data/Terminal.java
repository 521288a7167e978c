/*
 * Declares only abstract methods, so all buffering, line numbering and bounds rules come from
 * subclasses; the throws clauses on both getText overloads mark that a line or position outside
 * the held text may raise IndexOutOfBoundsException.
 */
package at.daltavan.sx.EasyProgrammer.data;

/**
 * Basis eines Terminals: nimmt empfangene Zeichen auf und liefert den Text zeilenweise.
 */
public abstract class Terminal {

    public abstract boolean isTextAvailable(int line, int pos);

    public abstract char getText(int line, int pos) throws IndexOutOfBoundsException;

    public abstract String getText(int line) throws IndexOutOfBoundsException;

    public abstract void append(char c);

    public abstract void append(String s);

    public abstract void append(byte b);

    public abstract void append(byte[] b, int numberOfbytes);

    public abstract void append(byte[] b);

    public abstract int getLines();

    public abstract int getFirstLine();

    public abstract int getLastLine();

    public abstract int getCursorLine();

    public abstract void deleteContent();

    public abstract int getColumns();

    public abstract int length(int line);
}
