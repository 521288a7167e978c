/*
 * Shows bytes arriving on a serial interface in a terminal area, one character per byte, and keeps
 * a connected flag set by the pause, continue, connect and disconnect callbacks. The interface is
 * opened during construction.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.gui.TerminalArea;

import java.io.IOException;

public class TerminalProtocol extends Protocol {
	
	private TerminalArea terminalArea;
	private long totalBytesRead;
	private long tempBytesRead;
	private boolean connected;

	public TerminalProtocol(TerminalArea terminalArea, SerialInterface serialInterface) {
		super(serialInterface);
		this.terminalArea = terminalArea;
		open(serialInterface);
	}
	
	public void execCommand(String command) {
		System.out.println(command);
	}

	@Override
	public void paused() {
		connected = false;
	}

	@Override
	public void continued() {
		// Drains input that arrived during the pause before marking the link connected.
		dataAvailable();
		connected = true;
	}

	@Override
	public void dataAvailable() {

		try {

			int b;
			
			// Reads until read gives a negative value or one above 255; each byte becomes the char
			// with the same code.
			while( (b = read()) >= 0 && b <= 255 ){
				terminalArea.append((char)b);
				totalBytesRead++;
				// Prints progress only after more than 400 new bytes and while over 500 are still
				// waiting; for example at 401 bytes with 600 pending it prints and moves the mark
				// to 401.
				if (( totalBytesRead - tempBytesRead > 400) && (availableOnInput() > 500)) {
					System.err.println("Serial: "+totalBytesRead+" Bytes empfangen "+" avail="+availableOnInput());
					tempBytesRead = totalBytesRead;
				}
			}
		}
		catch (IOException ex) {
			System.out.println("TerminalProtocol: Fehler beim Lesen empfangener Daten");
			ex.printStackTrace(System.err);
		}
		catch (Exception ex) {
			System.out.println("TerminalProtocol: Fehler beim Lesen empfangener Daten");
			ex.printStackTrace(System.err);
		}
	}

	@Override
	public void wasDisconnected() {
		connected = false;
	}

	@Override
	public void wasConnected() {
		connected = true;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
}
