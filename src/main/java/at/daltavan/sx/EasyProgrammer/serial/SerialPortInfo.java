/*
 * Abstract serial port description: identity data, supported baud rate, data bit, stop bit and
 * parity choices with the selected index of each, and a configuration that can be read or set as
 * strings and applied to a JSSC port.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import jssc.SerialPort;
import jssc.SerialPortException;

public abstract class SerialPortInfo implements Comparable {

	public abstract String getName ();

	public abstract String getPID ();

	public abstract String getVID ();

	public abstract String getManufacturer ();

	public abstract String getSerialNumber ();

	public abstract String getProductName ();

	public abstract String[] getSupportedBaudrates ();

	public abstract String[] getSupportedStopBits ();

	public abstract String[] getSupportedDatabits ();

	public abstract String[] getSupportedParityModes ();

	public abstract int getBaudrateIndex ();

	public abstract int getStopBitIndex ();

	public abstract int getDatabitIndex ();

	public abstract int getParityModeIndex ();

	public abstract String getConfigString ();

	public abstract void setConfiguration ( String configString ) throws IllegalArgumentException;

	public abstract void setConfiguration ( String baudrate, String dataBits, String parityMode, String stopBits ) throws IllegalArgumentException;

	/**
	 * Called by SerialInterface.connect right after the port opens; any exception here makes
	 * connect close the port again and rethrow it as an IOException.
	 */
	public abstract boolean setJSSCSerialPortParams ( SerialPort port ) throws SerialPortException;
}
