/*
 * Passes every byte on to the wrapped stream and also keeps a copy of each one in pages of 8192
 * ints, so toString can later show the whole traffic as a hex dump. FilterOutputStream routes its
 * array writes through write(int) one byte at a time, so all three write methods end up recording.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DebugOutputStream extends FilterOutputStream {
	ArrayList<int[]> mem = new ArrayList<>();
	int[] page = new int[8192];
	int pos = 0;
	
	public DebugOutputStream(OutputStream out) {
		super(out);
	}
	public void close() throws IOException {
		super.close();
	}
	public void flush() throws IOException {
		super.flush();
	}
	public void write(int b) throws IOException {
		super.write(b);
		// A full page is moved to mem and replaced, so mem holds only full pages and page holds
		// the tail. After 8200 bytes, mem has one page and pos is 8.
		page[pos++] = b;
		if (pos>=page.length) {
			mem.add(page);
			page = new int[8192];
			pos = 0;
		}
	}
	public void write(byte[] b) throws IOException {
		super.write(b);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
	}
	
	public int length() {
		// For the 8200-byte example this gives 8192*1+8.
		return 8192*mem.size()+pos;
	}
	
	int elementAt(int n) throws IndexOutOfBoundsException {
		// The index is split into page and offset. Index 8199 gives page 1, offset 7, which equals
		// mem.size() and so is read from the current page.
		int p = n / 8192;
		n %= 8192;
		if (p<mem.size()) {
			return mem.get(p)[n];
		} else if (p==mem.size()) {
			return page[n];
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
	public String toString() {
		StringBuilder sb = new StringBuilder(128);

		// Objektdaten
		sb.append(getClass().getCanonicalName());
		sb.append("[");
		sb.append("mem=");
		sb.append(mem);
		sb.append(", page=");
		sb.append(page);
		sb.append(", pos=");
		sb.append(pos);
		sb.append("]");

		for (int i = 0; i < length(); i++) {
			if ((i % 16) == 0) {
				sb.append(String.format("\n %04X: ", i));
			}

			int x = elementAt(i);
			// Values that fit a byte are shown as two unsigned hex digits, with negatives shifted
			// up by 256. Anything else prints as '--'.
			if (x >= -128 && x <= 255) {
				if (x < 0) {
					x += 256;
				}
				sb.append(String.format(" %02X", x));
			} else {
				sb.append(" --");
			}

			if ((i % 4) == 3) {
				sb.append(" ");
			}

			// Once a row of 16 is complete, its printable ASCII is appended. A final partial row
			// gets no ASCII column.
			if ((i % 16) == 15) {
				sb.append("   ");
				for (int j = i - 15; j <= i; j++) {
					x = elementAt(j);
					if (x >= 32 && x <= 126) {
						sb.append((char) x);

					} else {
						sb.append(".");
					}
					if ((j % 4) == 3) {
						sb.append(" ");
					}

				}
			}
		}
		sb.append("\n");

		return sb.toString();
	}
}
