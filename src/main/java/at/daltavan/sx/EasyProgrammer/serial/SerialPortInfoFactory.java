/*
 * Keeps one shared lookup of serial port descriptors keyed by port name, created on first use of
 * any static entry point. Each descriptor holds baud rate, data bits, parity and stop bits as JSSC
 * integer codes, turned to and from short text such as "57600/8N1" through four ordered tables
 * filled once when the class loads. When the OS name contains "linux", USB identity attributes are
 * read from sysfs by walking up the device's canonical path. A refresh lists the current ports,
 * reuses or creates descriptors and re-reads their attributes, then either drops vanished ports or
 * empties their attributes.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.logging.Logger;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialPortInfoFactory {
	private static final Logger LOG = Logger.getLogger(SerialPortInfoFactory.class.getName());
	/**
	 * Sysfs attribute file names; each name is also the key under which the value is stored in a
	 * descriptor's properties map and read back by its getters.
	 */
	private static final String[] ATTRIBUTES = {"idProduct", "idVendor", "manufacturer", "product", "serial"};
	
	/**
	 * Returns the stored descriptor for the name, or creates and stores one with the defaults
	 * 57600 baud, 8 data bits, no parity, 1 stop bit.
	 */
	public static SerialPortInfo getSerialPortInfo(String name) {
		if (instance == null) 		instance = new SerialPortInfoFactory();
		return instance.findSerialPortInfo(name);
	}
	
	/**
	 * config is either a bare baud rate or "baud/DPS"; an existing descriptor is reconfigured in
	 * place, so every holder of that object sees the change.
	 */
	public static SerialPortInfo getSerialPortInfo(String name, String config) {
		if (instance == null) 		instance = new SerialPortInfoFactory();
		return instance.findSerialPortInfo(name, config);
	}

	/**
	 * Each argument must be a table key such as "9600", "8", "N" or "1"; an unknown key raises
	 * IllegalArgumentException.
	 */
	public static SerialPortInfo getSerialPortInfo(String name, String baudRate, String dataBits, String parityMode, String stopBits) {
		if (instance == null) 		instance = new SerialPortInfoFactory();
		return instance.findSerialPortInfo(name, baudRate, dataBits, parityMode, stopBits);
	}
	
	/**
	 * The flag decides whether descriptors of ports no longer listed are dropped from the map or
	 * kept with their attributes emptied.
	 */
	public static void refresh(boolean allowObjectRemovement) {
		if (instance == null) 		instance = new SerialPortInfoFactory();
		instance.refreshPortInfoMap(allowObjectRemovement);
	}
	
	/**
	 * properties is filled in place; on other systems it is emptied. Any exception, for example
	 * from an unreadable path, is swallowed and leaves the map as far as it had been filled.
	 */
	public static void updateSerialPortProperties(String portName, Map<String, String> properties) {
		String os = System.getProperty("os.name").toLowerCase();
		if (!os.contains("linux")) {
			properties.clear();
			return;
		}
		try {
		  // For "/dev/ttyUSB0" the split gives ["", "dev", "ttyUSB0"], so index 2 is "ttyUSB0"; a
		  // name with fewer slashes throws here and the map stays unchanged.
		  String dev = portName.split("/")[2];
		  File sysfsNode = new File("/sys/bus/usb-serial/devices/" + dev);
		  // The canonical path resolves the device link to the real device directory, whose
		  // parents hold the USB attributes.
		  String[] sysfsPath = sysfsNode.getCanonicalPath().split("/");

		  // Starts at the parent of the device node and drops one trailing component per pass: for
		  // "/sys/a/b/c" the array has 5 entries, so i runs 3, 2, 1 and tries "/sys/a/b/",
		  // "/sys/a/", "/sys/".
		  for (int i = sysfsPath.length - 2; i > 0; --i) {
		      String curPath = "/";
		      // First array element is empty string - start at 1
		      for (int j = 1; j <= i; ++j)  curPath += sysfsPath[j] + "/";
		      for (String att : ATTRIBUTES) {
		      	File f = new File(curPath + att);
		        // Unreadable attributes are removed so values from an earlier level or an earlier
		        // read do not survive.
		        if (!f.canRead()) {
		        	properties.remove(att);
		        }
		        else {
		        	try (Scanner in = new Scanner(new FileReader(f))) {
		        		// Only the first line of the file is used; a read failure leaves the
		        		// previous value.
		        		String value = in.nextLine();
		        		if (!value.equals(properties.get(att)))
		        			properties.put(att, value);
		        	} catch (Exception ex) {
		        	}
		        }
		      }
		      // Stops at the first level that yields any attribute; attributes missing at that
		      // level stay absent.
		      if (!properties.isEmpty()) {
		      	break;
		      }
		  }
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Descriptor for one port. The name and the properties map object are fixed; the map's
	 * contents and the four codes change.
	 */
	public class JSSCSerialPortInfo extends SerialPortInfo {
		private final String name;
		private final Map<String, String> properties; 
		private int baudRate;
		private int	dataBits;
		private int	parity;
		private int	stopBits;
		/**
		 * Memoised result of getConfigString; reset to null whenever the codes change or the
		 * attributes are refreshed or removed.
		 */
		private String cachedConfigString;

		private JSSCSerialPortInfo(String name) {
			this.name = name;
			this.baudRate = 57600;
			this.dataBits = 8;
			this.parity = 0;
			this.stopBits = 1;
			this.properties = new HashMap<String, String>();
			updateSerialPortProperties(name, properties);
		}
		
		private JSSCSerialPortInfo(String name, String config) {
			this(name);
			setConfiguration(config);
		}
		
		public void updateProperties() {
			updateSerialPortProperties(name, properties);
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public String getPID() {
			return properties.get("idProduct");
		}
		
		@Override
		public String getVID() {
			return properties.get("idVendor");
		}
		
		@Override
		public String getManufacturer() {
			return properties.get("manufacturer");
		}
		
		@Override
		public String getSerialNumber() {
			return properties.get("serial");
		}
		
		@Override
		public String getProductName() {
			return properties.get("product");
		 }
		
		/**
		 * Reverse lookup in table order; the Integer is unboxed before comparing, and a value not
		 * in the table throws.
		 */
		private String findKey(Map<String, Integer> m, int value) throws IllegalArgumentException {
			for (String k : m.keySet()) {
				if (m.get(k) == value) {
					return k;
				}
			}
			throw new IllegalArgumentException(String.format("Key not found for value %d", value));
		}
		
		@Override
		public String getConfigString() {
			// With the defaults the lookups give "57600", "8", "N", "1", formatted as "57600/8N1".
			// A failed lookup is logged and "?/???" is cached instead.
			if (cachedConfigString == null) {
				try {
					String b = findKey(jsscBaudrates, baudRate);
					String d = findKey(jsscDatabits, dataBits);
					String p = findKey(jsscParityModes, parity);
					String s = findKey(jsscStopBits, stopBits);
					cachedConfigString = String.format("%s/%s%s%s", b, d, p, s);
				} catch (Exception ex) {
					LOG.warning(ex);
					cachedConfigString = "?/???";
				}
			}
			return cachedConfigString;
		}

		@Override
		public void setConfiguration(String shortConfig) throws IllegalArgumentException {
			try {
				int b, d, p, s;
				// A bare rate also resets data, parity and stop bits to 8, none, 1. For
				// "115200/7E2" the second part yields "7", then "E" (code 2), then the rest "2";
				// the rest may be longer, as in "9600/8N1.5". A missing key unboxes null and
				// throws, which becomes IllegalArgumentException.
				if (!shortConfig.contains("/")) {
					b = jsscBaudrates.get(shortConfig);
					d = 8;
					p = 0;
					s = 1;
				}
				else {
					String[] parts = shortConfig.split("/");
					b = jsscBaudrates.get(parts[0]);
					d = jsscDatabits.get(parts[1].substring(0, 1));
					p = jsscParityModes.get(parts[1].substring(1, 2));
					s = jsscStopBits.get(parts[1].substring(2));
				}
				// The four codes are written together under the lock, and the cache is cleared
				// only when at least one differs.
				synchronized (this) {
					if (b == baudRate && d == dataBits &&
							p == parity && s == stopBits) {
					}
					else {
						cachedConfigString = null;
						baudRate = b;
						dataBits = d;
						parity = p;
						stopBits = s;
					}
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException(String.format("Unvalid serial configuration '%s'", shortConfig), ex);
			}	
		}
		
		@Override
		public void setConfiguration(String baudRate, String dataBits, String parityMode, String stopBits)	throws IllegalArgumentException {
			try {
				int b = jsscBaudrates.get(baudRate);
				int d = jsscDatabits.get(dataBits);
				int p = jsscParityModes.get(parityMode);
				int s = jsscStopBits.get(stopBits);
				synchronized (this) {
					// Unlike the short form, the cache is cleared even when nothing changed.
					cachedConfigString = null;
					this.baudRate = b;
					this.dataBits = d;
					this.parity = p;
					this.stopBits = s;
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException("Unvalid serial configuration", ex);
			}
		}
		
		@Override
		public String[] getSupportedBaudrates() {
			return jsscSupportedBaudrates;
		}
		@Override
		public String[] getSupportedStopBits() {
			return jsscSupportedStopBits;
		}
		@Override
		public String[] getSupportedDatabits() {
			return jsscSupportedDatabits;
		}
		@Override
		public String[] getSupportedParityModes() {
			return jsscSupportedParityModes;
		}
		
		@Override
		public boolean setJSSCSerialPortParams(SerialPort port) throws SerialPortException {
			// JSSC expects baud, data bits, stop bits, parity in this order.
			return port.setParams(baudRate, dataBits, stopBits, parity);
		}
		
		@Override
		public int getBaudrateIndex() {
			// The index follows table insertion order, matching the supported array; -1 means no
			// entry matches the current code.
			for (int i = 0; i < jsscSupportedBaudrates.length; i++) {
				if (jsscBaudrates.get(jsscSupportedBaudrates[i]) == baudRate) return i;
			}
			return -1;
		}

		@Override
		public int getStopBitIndex() {
			for (int i = 0; i < jsscSupportedStopBits.length; i++) {
				if (jsscStopBits.get(jsscSupportedStopBits[i]) == stopBits) return i;
			}
			return -1;
		}

		@Override
		public int getDatabitIndex() {
			for (int i = 0; i < jsscSupportedDatabits.length; i++) {
				if (jsscDatabits.get(jsscSupportedDatabits[i]) == dataBits) return i;
			}
			return -1;
		}

		@Override
		public int getParityModeIndex() {
			for (int i = 0; i < jsscSupportedParityModes.length; i++) {
				if (jsscParityModes.get(jsscSupportedParityModes[i]) == parity) return i;
			}
			return -1;
		}
		
		@Override
		public String toString() {
			// Falls back to the bare port name when no product attribute is known.
			String n = getProductName();
			if (n == null || n.isEmpty()) {
				return name;
			}
			else {
				return String.format("%s (%s)", name, n);
			}
		}
		
		@Override
		public int compareTo(Object o) {
			   if (o == null) {
				      throw new NullPointerException();
				    }
			   if (!(o instanceof SerialPortInfo)) {
				      throw new IllegalArgumentException("wrong class or interface");
				    }
			   SerialPortInfo sp = (SerialPortInfo) o;
			return getName().compareTo(sp.getName());
		}
		
    	private void refreshProperties() {
    		// Clearing first removes attributes of a device that no longer reports them.
    		properties.clear();
    		updateSerialPortProperties(name, properties);
    		cachedConfigString = null;
    	}
    	
    	private void removeProperties() {
    		// Keeps the configuration but drops the identity of a port that is gone but still
    		// held.
    		properties.clear();
    		cachedConfigString = null;
    	}
	}
	
	/**
	 * Text keys to JSSC codes; insertion order fixes the order of the supported arrays and of the
	 * index methods.
	 */
	private static final LinkedHashMap<String, Integer> jsscBaudrates = new LinkedHashMap<String, Integer>();
	private static final LinkedHashMap<String, Integer> jsscDatabits = new LinkedHashMap<String, Integer>();
	private static final LinkedHashMap<String, Integer> jsscStopBits = new LinkedHashMap<String, Integer>();
	private static final LinkedHashMap<String, Integer> jsscParityModes = new LinkedHashMap<String, Integer>();
	private static final String[] jsscSupportedBaudrates;
	private static final String[] jsscSupportedDatabits;
	private static final String[] jsscSupportedStopBits;
	private static final String[] jsscSupportedParityModes;
	
	static {
		jsscBaudrates.put("110", 110);
		jsscBaudrates.put("300", 300);
		jsscBaudrates.put("600", 600);
		jsscBaudrates.put("1200", 1200);
		jsscBaudrates.put("4800", 4800);
		jsscBaudrates.put("9600", 9600);
		jsscBaudrates.put("14400", 14400);
		jsscBaudrates.put("19200", 19200);
		jsscBaudrates.put("38400", 38400);
		jsscBaudrates.put("57600", 57600);
		jsscBaudrates.put("115200", 115200);
		jsscBaudrates.put("128000", 128000);
		jsscBaudrates.put("256000", 256000);
		
		jsscDatabits.put("5", 5);
		jsscDatabits.put("6", 6);
		jsscDatabits.put("7", 7);
		jsscDatabits.put("8", 8);
		
		jsscStopBits.put("1", 1);
		// Stop bits "1.5" map to code 3 and parity letters to codes 0 to 4 out of letter order, so
		// text is always translated through these tables.
		jsscStopBits.put("1.5", 3);
		jsscStopBits.put("2", 2);
		
		jsscParityModes.put("N", 0);
		jsscParityModes.put("E", 2);
		jsscParityModes.put("O", 1);
		jsscParityModes.put("S", 4);
		jsscParityModes.put("M", 3);
		
		// Built after all entries are added, in insertion order.
		jsscSupportedBaudrates = jsscBaudrates.keySet().toArray(new String[0]);
		jsscSupportedDatabits = jsscDatabits.keySet().toArray(new String[0]);
		jsscSupportedStopBits = jsscStopBits.keySet().toArray(new String[0]);
		jsscSupportedParityModes = jsscParityModes.keySet().toArray(new String[0]);
	}
	
	/** die JSSC-Parameter einer Schnittstelle: Baudrate, Datenbits, Stopbits, Parität */
	static int[] getJSSCSerialPortParams(SerialPortInfo info) {
		// Throws ClassCastException for any other SerialPortInfo type; the array order matches
		// setParams.
		JSSCSerialPortInfo pi = (JSSCSerialPortInfo) info;
		return new int[] {pi.baudRate, pi.dataBits, pi.stopBits, pi.parity};
	}

	private static SerialPortInfoFactory instance;
	
	private SerialPortInfoFactory() {
		map = new HashMap<String, SerialPortInfo>();
	}
	
	/**
	 * Port name to descriptor; entries persist across refreshes unless removal is allowed.
	 */
	private final HashMap<String, SerialPortInfo> map;
	
	public void refreshPortInfoMap(boolean allowObjectRemovement) {
		List<SerialPortInfo> avail = new LinkedList<SerialPortInfo>();
		// The port list is fetched before the lock; the map is changed in this method only while
		// holding it.
		String[] ports = SerialPortList.getPortNames();
		synchronized(this) {
			for (String port : ports) {
				SerialPortInfo pi;
				if (map.containsKey(port)) {
					pi = map.get(port);
				}
				else {
					pi = new SerialPortInfoFactory.JSSCSerialPortInfo(port);
					map.put(port, pi);
				}
				if (pi instanceof JSSCSerialPortInfo) {
					((JSSCSerialPortInfo) pi).refreshProperties();
				}
				avail.add(pi);
			}
			// Entries whose descriptor was not seen in this listing; removal goes through the
			// iterator so the loop over the key set stays valid.
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
				String n = it.next();
				SerialPortInfo pi = map.get(n);
				if (!avail.contains(pi)) {
					if (allowObjectRemovement) {
						it.remove();
					}
					else {
						// notify unavailable instance about disconnect ...
						if (pi instanceof JSSCSerialPortInfo) {
							((JSSCSerialPortInfo) pi).removeProperties();
						}
					}
				}
			}
		}
	}
	
	private SerialPortInfo findSerialPortInfo(String name) {
		SerialPortInfo rv;
		if (map.containsKey(name)) {
			rv = map.get(name);
		}
		else {
			rv = new SerialPortInfoFactory.JSSCSerialPortInfo(name);
			map.put(name, rv);
		}
		return rv;
	}
	
	/**
	 * For a new port the constructor applies config before the put, so an invalid config throws
	 * and nothing is stored.
	 */
	private SerialPortInfo findSerialPortInfo(String name, String config) {
		SerialPortInfo rv;
		if (map.containsKey(name)) {
			rv = map.get(name);
			rv.setConfiguration(config);
		}
		else {
			rv = new SerialPortInfoFactory.JSSCSerialPortInfo(name, config);
			map.put(name, rv);
		}
		return rv;
	}
	
	private SerialPortInfo findSerialPortInfo(String name, String baudRate, String dataBits, String parityMode, String stopBits) {
		SerialPortInfo rv;
		if (map.containsKey(name)) {
			rv = map.get(name);
			rv.setConfiguration(baudRate, dataBits, parityMode, stopBits);
		}
		else {
			// The descriptor is stored only after the configuration succeeds.
			rv = new SerialPortInfoFactory.JSSCSerialPortInfo(name);
			rv.setConfiguration(baudRate, dataBits, parityMode, stopBits);
			map.put(name, rv);
		}
		return rv;
	}
}
