package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.data.ByteFifo;
import at.daltavan.sx.EasyProgrammer.logging.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Verwaltung aller COM-Device-Schnittstellen.
 */
public final class SerialInterface {
	/** Instanz des Loggers */
	private static final Logger LOG=Logger.getLogger (SerialInterface.class.getName ());

	/** Referenz auf eben angesprochenen (ausgewählten) COM-Port */
	private SerialPort port;

	/** Baudrate, z.B. 115200 */
	private int baudRate;

	/** Datenbits */
	private int dataBits;

	/** Stopbits */
	private int stopBits;

	/** Paritäts-Einstellung */
	private int parity;

	/** Eingangsstrom des seriellen Ports */
	private SerialInputStream inputStream;

	/** Instanz des derzeitigen SerialPortEvent-Listeners */
	private SerialPortEventListener serialPortEventListener;

	/** Liste aller derzeit verfügbaren COM-Ports */
	private ArrayList<SerialPortInfo> interfaceNameList;

	/** Liste mit allen unterstützten COM-Ports */
	private ArrayList<SerialPortInfo> availInterfaceList;

	/** Liste mit allen derzeit verwendeten Protokollen */
	private ArrayList<Protocol> protocolList;

	/** Gesamtzahl der von serielle Port empfangenen Byte-Zeichen. */
	private int totalBytesRead;

	/** Bootloader-Detection: Anzahl der Punkte-Zeichen seit dem Start einer Zählsequenz */
	private int dotCounter;

	/**
	 * Bootloader-Detection: Zeitpunkt des zuletzt empfangenen Punkte-Zeichens, mittels {@link System#nanoTime()}. Die Punkte müssen im
	 * Abstand von 35 bis 55ms eintreffen, damit der Bootloader als aktiv erkannt wird.
	 */
	private long lastDotTime;

	private ArrayList<Character> history;

	/** Thread der auf neue ankommende Byte reagiert */
	private Thread receiveThread;

	/**
	 * Ermittelt alle relevanten Port-Properties unter Linux...
	 * <p>
	 * Ausgehend von /sys/bus/usb-serial/devices/&lt;Gerät&gt; werden die übergeordneten Verzeichnisse nach den Attributen idProduct, idVendor,
	 * manufacturer, product und serial durchsucht.
	 * 
	 * @param portName Name des Ports, z.B. "/dev/ttyUSB0"
	 * @return gefundene Attribute, leer wenn keine gefunden oder kein Linux
	 */
	public static Map<String, String> getLinuxPortProperties ( String portName ) {
		String os=System.getProperty ("os.name").toLowerCase ();
		Map<String, String> props=new HashMap<> ();
		if (os.contains ("linux")==false)
			return props; // nur unter Linux verfügbar
		try {
			// "/dev/ttyUSB0" splits into "", "dev", "ttyUSB0", so index 2 is the device name.
			// Names of another shape throw here and give an empty map.
			String dev=portName.split ("/")[2];
			File sysfsNode=new File ("/sys/bus/usb-serial/devices/"+dev);
			String[] sysfsPath=sysfsNode.getCanonicalPath ().split ("/");
			// Starts at the parent of the resolved sysfs node and walks upward. The first level
			// holding any of the attributes wins, so values never mix two levels.
			for (int i=sysfsPath.length-2; i>0; --i) {
				String curPath="/";
				for (int j=1; j<=i; j++)
					curPath+=sysfsPath[j]+"/";
				String[] attribs= { "idProduct", "idVendor", "manufacturer", "product", "serial" };
				for (int j=0; j<attribs.length; j++)
					try (Scanner in=new Scanner (new FileReader (curPath+attribs[j]))) {
						props.put (attribs[j], in.nextLine ());
					} catch (Exception Ignore) {
					}
				if (props.size ()>0)
					break;
			}
		} catch (Exception Ignore) {
		}

		return props;
	}

	/** Empfangsstapel, der eingehende Daten (asynchron) auf dem seriellen Port puffert */
	private final ByteFifo receiveFifo=new ByteFifo (1024);

	/**
	 * Standard-Konstruktor
	 * 
	 * @throws Exception kritischer Fehler
	 */
	public SerialInterface () throws Exception {
		this.interfaceNameList=new ArrayList<> ();
		this.availInterfaceList=new ArrayList<> ();
		this.protocolList=new ArrayList<> ();
		this.serialPortEventListener=new SerialPortEventListener ();
		this.history=new ArrayList<> ();
		this.updateInterfaces ();
	}

	/**
	 * While null, printMonitor and all byte logging are skipped.
	 */
	private Monitor monitor=null;

	/** Ausgabe des Monitor-Puffers */
	public void printMonitor () {
		if (monitor!=null)
			monitor.print (System.out);
	}

	/**
	 * Fügt ein neues Bus-Protokoll hinzu.
	 * 
	 * @param protocol Das neue Bus-Prtokoll
	 */
	public synchronized void addProtocol ( Protocol protocol ) {
		// Re-adding moves the protocol to the front instead of listing it twice.
		if (protocolList.contains (protocol))
			protocolList.remove (protocol);
		LOG.fine ("Adding protocol "+protocol.getClass ().getSimpleName ());
		// Protokoll an erster Stelle in der Liste einfügen.
		if (protocolList.size ()>0)
			protocolList.get (0).paused (); // derzeitiges Protokoll pausieren
		protocolList.add (0, protocol);
		// connect notifies only protocols already listed, so one added later is told here.
		if (isConnected ())
			protocol.wasConnected (); // Protokoll jetzt schon informieren!
	}

	/**
	 * Entfernt ein Bus-Protokoll.
	 * 
	 * @param protocol Das zu entfernende Bus-Prtokoll
	 */
	public synchronized void removeProtocol ( Protocol protocol ) {
		protocolList.remove (protocol);
		LOG.fine ("removing protocol "+protocol.getClass ().getSimpleName ());
		// Entleere Ringpuffer
		try {
			// Leftover bytes are drained so the resumed protocol does not read data meant for the
			// removed one. The monitor records them with a null source.
			if (inputStream!=null)
				while (inputStream.available ()>0)
					inputStream.read ((Object)null);
		} catch (IOException ex) {
			ex.printStackTrace (System.err);
		}
		// Aktuelles Protokoll wieder fortsetzen (nach dem interrupt...)
		if (protocolList.size ()>0) {
			protocolList.get (0).continued ();
			LOG.fine ("switch back to protocol "+protocolList.get (0).getClass ().getSimpleName ());
		}
	}

	/**
	 * Anzahl der derzeit empfangenen, jedoch nicht abgeholten Zeichen abrufen.
	 * 
	 * @return Anzahl der abrufbaren Zeichen
	 * @throws Exception Nullpointer
	 * @throws IOException Fehler beim Lesen
	 */
	public int availableOnInput () throws Exception, IOException {
		if (inputStream==null)
			throw new Exception ("SerialInterface: inputStream==null");
		return inputStream.available ();
	}

	/**
	 * Liefert die Liste aller verbundenen, seriellen Schnittstellen zurück.
	 * 
	 * @return ArrayList mit den Infos der Schnittstellen
	 */
	public ArrayList<SerialPortInfo> getInterfaceNameList () {
		return interfaceNameList;
	}

	/**
	 * Prüft, ob eine Schnittstelle verfügbar (belegt) ist.
	 * 
	 * @param name Name der zu prüfenden Schnittstelle
	 * @return true = verfügbar, false = nicht verfügbar/kein Zugriff möglich
	 */
	public boolean isInterfaceAvailable ( SerialPortInfo name ) {
		return (availInterfaceList.contains (name));
	}

	/**
	 * Liefert den aktuellen Verbindungs-Status zurück.
	 * 
	 * @return true = verbunden, false = nicht verbunden
	 */
	public boolean isConnected () {
		// All three conditions are needed; after disconnect or a failed connect, both fields are
		// null.
		if (inputStream!=null&&port!=null&&port.isOpened ())
			return (true);
		else
			return (false);
	}

	/**
	 * Durchsucht das Betriebssystem nach COM-Ports.
	 * 
	 * @throws Exception Fehler beim Ermitteln der Ports
	 */
	public void updateInterfaces () throws Exception {
		// A new list is created, so a list obtained earlier from getInterfaceNameList keeps the
		// old entries.
		this.interfaceNameList=new ArrayList<> ();
		// Ermittle alle Namen der COM-Devices:
		// !Achtung: Nur Namen, kein Zugriff auf Schnittstellen!
		SerialPortInfoFactory.refresh (false);
		for (String name : SerialPortList.getPortNames ())
			this.interfaceNameList.add (SerialPortInfoFactory.getSerialPortInfo (name));
	}

	/**
	 * Übernimmt alle gefundenen COM-Ports in die Liste der verfügbaren Ports.
	 */
	public void checkInterfaces () throws Exception {
		this.availInterfaceList.clear ();
		// Availability is a copy of the last scan; isInterfaceAvailable relies on SerialPortInfo
		// equality.
		this.availInterfaceList.addAll (interfaceNameList);
	}

	/**
	 * COM-Schnittstelle mit gegebener Übertragungsgeschwindigkeit konfigurieren.
	 * 
	 * @param baudRate Zu setzende Geschwindigkeit, z.B. 921600, 460800, 230400, 115200 oder 19200
	 * @return neue Geschwindigkeit als Zahl, z.B. 460800
	 * @throws Exception Fehler bei der Konfiguration
	 */
	public int setPortSpeed ( int baudRate ) throws Exception {
		if (this.port==null)
			throw new Exception ("port not open");
		// Compared with the rate stored at connect. The requested rate is returned whether or not
		// the port was changed.
		if (baudRate!=this.baudRate)
			if (this.port!=null)
				this.port.setParams (baudRate, dataBits, stopBits, parity);
		return baudRate;
	}

	/**
	 * COM-Port öffnen und konfigurieren.
	 * 
	 * @param serialPortInfo Infos des zu öffnenden Ports
	 * @throws IOException Port kann nicht geöffnet oder konfiguriert werden
	 */
	public void connect ( SerialPortInfo serialPortInfo ) throws IOException {
		if (this.port!=null)
			throw new RuntimeException ("Connect ... but interface is already connected");
		totalBytesRead=0;
		try {
			// Interface durch JSSC öffnen und Parameter setzen:
			this.port=new SerialPort (serialPortInfo.getName ());

			if (this.port.openPort ()==false) // Interface öffnen
				throw new Exception ("result of openPort() is false");
		} catch (Exception ex) {
			// port is reset so a later connect is not refused as already connected.
			this.port=null;
			throw new IOException ("cannot open port "+serialPortInfo.getName ());
		}

		try {
			// The params order is baud rate, data bits, stop bits, parity; setPortSpeed reuses the
			// last three.
			serialPortInfo.setJSSCSerialPortParams (this.port);
			int[] params=SerialPortInfoFactory.getJSSCSerialPortParams (serialPortInfo);
			baudRate=params[0];
			dataBits=params[1];
			stopBits=params[2];
			parity=params[3];
			// The stream must exist before protocols hear of the connection, since isConnected
			// checks it.
			inputStream=new SerialInputStream (port);
			for (Protocol protocol : this.protocolList)
				protocol.wasConnected ();
			// Starte Empfangs-Thread und warte auf Daten (der Slave-Hardware)
			receiveThread=new Thread (new DataAvailableThread ());
			receiveThread.start ();
			this.port.addEventListener (serialPortEventListener);
		} catch (Exception ex) {
			IOException ioex=new IOException (ex);
			ioex.printStackTrace (System.err);
			try {
				if (this.port.closePort ()==false) {
					SerialPortException e=new SerialPortException (port.getPortName (), "closePort", "");
					throw e;
				}
				// Thrown only to leave the try; the finally rethrows it.
				throw ioex;
			} catch (SerialPortException e) {
				e.addSuppressed (ex);
				ioex=new IOException (e);
			} finally {
				// This finally always throws, so connect ends in an IOException either way. A
				// failed close replaces it with one wrapping the SerialPortException, with the
				// first cause attached as suppressed.
				this.port=null;
				this.inputStream=null;
				if (receiveThread!=null)
					receiveThread.interrupt ();
				receiveThread=null;
				throw ioex;
			}
		}
	}

	/**
	 * COM-Port Zugriff-Port wieder freigeben.
	 */
	public void disconnect () {
		// Calling this twice throws. Protocols are told of the disconnect before the port closes.
		if (this.port==null)
			throw new IllegalStateException ("Disconnect ... but interface is not connected");
		// Alle Protokolle trennen:
		for (Protocol protocol : this.protocolList)
			protocol.wasDisconnected ();

		// A failed close is only logged. The finally still clears all state, so connect can be
		// called again.
		try {
			if (this.port.closePort ()==false)
				throw new SerialPortException (this.port.getPortName (), "closePort", "closePort return value false");
		} catch (Exception ex) {
			ex.printStackTrace (System.err);
		} finally {
			inputStream=null;
			this.port=null;
			totalBytesRead=0;
			if (receiveThread!=null)
				receiveThread.interrupt ();
			receiveThread=null;
		}
	}

	/**
	 * Prüft, ob neu ankommendes Datenbyte das Erkennen des Bootloader unterstützt.
	 * 
	 * @param b Byte-Zeichen, 0-255
	 */
	private void detectBootloader ( int b ) {
		if (b!='.') {
			// bereits aktuelle Sequenz bei nicht zutreffenden Byte loeschen:
			dotCounter=0;
			lastDotTime=0;
			return; // das Zeichen ist KEIN Punkt, verlasse diese Funktion bzw bereits bisherige Sequenz unterbrochen
		}
		// Einen Punkten wurde empfangen...
		if (lastDotTime==0) {
			dotCounter=0;
			lastDotTime=System.nanoTime ();
		} else {
			long time=System.nanoTime ();
			// Divides nanoseconds by 2^20, so one unit is about 1.05 ms; the accepted 35..55 units
			// are about 36.7..57.7 ms.
			long dt=Math.abs ((time-lastDotTime)/1048576L);
			// Only the gaps count, and the first dot just starts timing. Reaching dotCounter 3
			// therefore takes four dots, e.g. at 0, 45, 90 and 135 units.
			if (dt>=35L&&dt<=55L)
				dotCounter++;
			else
				dotCounter=0; // letzte Zählsequenz ist abgebrochen worden, da der Zeitabstand nicht den Bedingungen entsprach!
			// The timestamp is renewed even after a bad gap, so that dot starts a new sequence.
			lastDotTime=System.nanoTime ();
		}
	}

	/**
	 * Prüft, ob der Bootloader aktiv ist.
	 * 
	 * @return true = Bootloader wird erkannt und ist somit aktiv, false = kein Bootloader erkannt
	 */
	public boolean isBootloaderDetected () {
		long dt=0;
		if (lastDotTime!=0) {
			long time=System.nanoTime ();
			dt=Math.abs ((time-lastDotTime)/1048576L);
			if (dt<=55L) {
				// Detection needs more than two good gaps and a last dot no older than 55 units;
				// it lapses once the dots stop.
				if (dotCounter>2)
					return true; // genug Punkte in Folge empfangen -> Bootloader ist aktiv!!
			}
		}
		// A stale sequence is cleared here. lastDotTime stays, so the next dot is measured against
		// it and also resets the count.
		if (dt>55L)
			dotCounter=0;
		return false;
	}

	/**
	 * Only reports a read by something other than the front protocol; the read goes ahead.
	 */
	private void checkProtocol ( Object source ) {
		if (source instanceof Protocol == false)
			System.out.println ("ERROR");
		else if (source!=protocolList.get (0))
			System.out.println ("Wrong Protocol");
	}

	/**
	 * Liest die aktuell empfangenen Daten des seriellen Ports in den Puffer b. Ist b null oder len&lt;=0, werden alle empfangenen Daten
	 * verworfen.
	 * 
	 * @param source lesendes Protokoll
	 * @param b Zielpuffer
	 * @param off Offset im Zielpuffer
	 * @param len maximale Anzahl zu lesender Bytes
	 * @return Anzahl der gelesenen Bytes
	 * @throws Exception kein Eingangsstrom vorhanden
	 * @throws IOException Fehler beim Lesen
	 * @throws NullPointerException
	 */
	public int read ( Object source, byte[] b, int off, int len ) throws Exception, IOException, NullPointerException {
		checkProtocol (source);
		if (inputStream==null)
			throw new Exception ("SerialInterface: inputStream==null");
		// With no buffer or len<=0, every buffered byte is discarded and 0 is returned.
		if (b==null||len<=0) {
			while (true) {
				int x=inputStream.read (source);
				if (x<0)
					return (0);
			}
		}
		int rv=0;
		for (int i=off; len>0; len--) {
			int x=inputStream.read (source);
			if (x<0)
				break;
			b[i]=(byte)x;
			rv++;
			i++;
		}
		return (rv);
	}

	public int read ( Object source ) throws Exception, IOException {
		if (inputStream==null)
			throw new Exception ("SerialInterface: inputStream==null");
		int b;
		// Never blocks: an empty FIFO gives -1 at once.
		if (inputStream.available ()>0)
			b=inputStream.read (source);
		else
			b=-1;
		if (b>=0) {
			// Only this single-byte read feeds bootloader detection and the input detector. Bytes
			// taken by the array read or drained elsewhere never reach them.
			detectBootloader (b); // Bootloader-Erkennung mit dem empfangenen Byte
			InputNotification detector=inputNotification.get ();
			if (detector!=null)
				detector.put ((char)b); // auf das Pattern wartendes Objekt benachrichtigen
		}
		return (b);
	}

	public SerialPort getPort () {
		return port;
	}

	/**
	 * Unlike the other writes, a failure here is only logged, not thrown. On a closed port, every
	 * write does nothing.
	 */
	public void write ( Object source, char c ) {
		if (port!=null&&port.isOpened ()) {
			try {
				if (port.writeByte ((byte)c)==false)
					throw new IOException ();
				if (monitor!=null)
					monitor.addWriteByte (source, (byte)c);
			} catch (Exception ex) {
				LOG.warning (ex);
			}
		}
	}

	public void write ( Object source, int b ) throws Exception, IOException {
		if (port!=null&&port.isOpened ()) {
			try {
				if (port.writeByte ((byte)b)==false)
					throw new IOException ();
				if (monitor!=null)
					monitor.addWriteByte (source, (byte)b);
			} catch (Exception ex) {
				LOG.warning (ex);
				throw ex;
			}
		}
	}

	public void write ( Object source, byte[] ba ) throws Exception, IOException {
		if (port!=null&&port.isOpened ()) {
			try {
				if (port.writeBytes (ba)==false)
					throw new IOException ();
				if (monitor!=null)
					for (byte b : ba)
						monitor.addWriteByte (source, b);
			} catch (Exception ex) {
				LOG.warning (ex);
				throw ex;
			}
		}
	}

	public void write ( Object source, byte[] ba, int off, int len ) throws Exception, IOException {
		// copyOfRange pads with zero bytes when off+len runs past the end. For example, off 2 and
		// len 4 on a 3-byte array sends one byte and three zeros.
		write (source, Arrays.copyOfRange (ba, off, off+len));
	}

	public void write ( Object source, String s ) throws Exception {
		// Encodes with the platform default charset.
		write (source, s.getBytes ());
	}

	/**
	 * Only String and byte[] are accepted. A write failure on byte[] surfaces as a
	 * RuntimeException carrying only the message.
	 */
	public void write ( Object source, Object obj ) throws Exception {
		if (obj instanceof String)
			write (source, (String)obj);
		else if (obj instanceof byte[])
			try {
				write (source, (byte[])obj);
			} catch (Exception e) {
				e.printStackTrace (System.err);
				throw new RuntimeException (e.getMessage ());
			}
		else
			throw new RuntimeException ("Not supported object type");
	}

	private class DataAvailableThread implements Runnable {

		@Override
		public void run () {
			LOG.finer ("Start of DataAvailableThread");
			try {
				// The FIFO lock is held for the whole loop and released only inside wait(), so the
				// listener's notify waits until the current dispatch returns. The FIFO is checked
				// before every wait, so bytes pushed before the first wait are still delivered.
				synchronized (receiveFifo) {
					// Ends on the interrupt from disconnect or a failed connect, whether it
					// arrives while waiting or between waits.
					while (Thread.interrupted ()==false) {
						int n=receiveFifo.available ();
						Protocol protocol;
						synchronized (SerialInterface.this) {
							protocol=protocolList.size ()>0 ? protocolList.get (0) : null;
						}
						// Only the first protocol in the list receives data; the others stay
						// paused until it is removed.
						if (protocol!=null&&n>0) {
							LOG.finest (String.format ("%d bytes available in receive FIFO", n));
							protocol.dataAvailable (); // neue Daten sind einzulesen...
						}
						try {
							receiveFifo.wait (); // hier auf weitere neu ankommende Daten warten
						} catch (InterruptedException ex) {
							break;
						}
					}
				}
			} finally {
				LOG.finer ("End of DataAvailableThread");
			}
		}

	};

	/**
	 * Event Listener
	 */
	public class SerialPortEventListener implements jssc.SerialPortEventListener {

		/**
		 * Callback wenn ein Serial-Event auftrat.
		 */
		@Override
		public void serialEvent ( SerialPortEvent spe ) {
			if (spe.isRXCHAR ()) {
				try {
					byte[] ba=port.readBytes ();
					// Reads all pending bytes at once. push runs outside the lock; only notify
					// needs it.
					receiveFifo.push (ba);
					synchronized (receiveFifo) {
						receiveFifo.notify ();
					}
				} catch (Exception ex) {
					LOG.warning (ex);
				}
			}
		}
	}

	private class SerialInputStream extends InputStream {
		private final SerialPort port;

		public SerialInputStream ( SerialPort port ) {
			this.port=port;
		}

		@Override
		public int available () throws IOException {
			try {
				return receiveFifo.available ();
			} catch (Exception ex) {
				throw new IOException (ex);
			}
		}

		public int read ( Object source ) throws IOException {
			if (receiveFifo.available ()<=0)
				return (-1);
			int b=receiveFifo.pop ();
			if (b>=0&&monitor!=null)
				monitor.addReadByte (source, b);
			return b;
		}

		@Override
		public int read () throws IOException {
			// The stack trace only marks the call; the byte is still read, with no source for the
			// monitor.
			IOException ex=new IOException ("wrong method");
			ex.printStackTrace (System.out);
			return this.read ((Object)null);
		}
	}

	public DebugOutputStream getDebugOutputStream () {
		return null;
	}

	private class InputNotification {
		/**
		 * Das Objekt -- falls vorhanden -- auf das notify() ausgefuehrt wird, wenn der entsprechende Input angekommen ist.
		 */
		private final Object toNotifyObject;

		/**
		 * Das String, das auf dem Input-Stream auf einmal ankommen muss.
		 */
		private final String pattern;

		/**
		 * Dieser Index zaehlt mit, welches Zeichen vom String schon passte. Wenn Index>=pattern.length(), dann ist der String angekommen und
		 * das notify wird ausgefuehrt.
		 */
		private int i;

		public InputNotification ( String pattern, Object toNotifyObject ) {
			this.toNotifyObject=toNotifyObject;
			this.pattern=pattern;
		}

		/**
		 * Matching restarts at 0 on a mismatch and after each full match, so every complete
		 * occurrence notifies once.
		 */
		private void put ( char b ) {
			if (pattern.charAt (i)==b)
				i++;
			else
				i=0;

			if (i>=pattern.length ()) {
				i=0;
				if (toNotifyObject!=null)
					synchronized (toNotifyObject) {
						toNotifyObject.notify ();
					}
			}
		}

	}

	/**
	 * Holds one detector at a time; it is set by the caller and read on the receiving thread.
	 */
	private final AtomicReference<InputNotification> inputNotification=new AtomicReference<> ();

	/**
	 * Es wird ein neuer InputDetector registriert, ein bisher registrierter wird ersetzt. Wenn in diesem Stream das pattern auftaucht, wird
	 * toNotify.notify() ausgefuehrt.
	 * 
	 * @param pattern das String, auf welches gewartet wird
	 * @param toNotify das Object auf welchem notify ausgeführt werden soll. Wenn null, wird nichts ausgefuehrt.
	 */
	public void addInputDetector ( String pattern, Object toNotify ) {
		inputNotification.set (new InputNotification (pattern, toNotify));
	}

	/**
	 * A fixed-size capture log. Once an array is full, further bytes are dropped and the earlier
	 * ones are kept.
	 */
	public class Monitor {
		private final long[] wTimeStamp;
		private final long[] rTimeStamp;
		private final Object[] wSource;
		private final Object[] rSource;
		private int wIndex;
		private int rIndex;
		private final byte[] w;
		private final byte[] r;

		public Monitor ( int size ) {
			wTimeStamp=new long[size];
			rTimeStamp=new long[size];
			wSource=new Object[size];
			rSource=new Object[size];
			w=new byte[size];
			r=new byte[size];
		}

		public synchronized void addWriteByte ( Object source, int b ) {
			if (wIndex<w.length) {
				wTimeStamp[wIndex]=System.currentTimeMillis ();
				wSource[wIndex]=source;
				// Maps 0..255 onto signed bytes, e.g. 200 becomes -56.
				w[wIndex++]=(byte)(b>=128 ? b-256 : b);
			}
		}

		public synchronized void addWriteByte ( Object source, byte b ) {
			if (wIndex<w.length) {
				wTimeStamp[wIndex]=System.currentTimeMillis ();
				wSource[wIndex]=source;
				w[wIndex++]=b;
			}
		}

		public synchronized void addReadByte ( Object source, int b ) {
			if (rIndex<r.length) {
				rTimeStamp[rIndex]=System.currentTimeMillis ();
				rSource[rIndex]=source;
				r[rIndex++]=(byte)(b>=128 ? b-256 : b);
			}
		}

		public synchronized void addReadByte ( Object source, byte b ) {
			if (rIndex<r.length) {
				rTimeStamp[rIndex]=System.currentTimeMillis ();
				rSource[rIndex]=source;
				r[rIndex++]=b;
			}
		}

		public void print ( PrintStream s ) {
			int ri=0, wi=0;
			long tStart=Long.MAX_VALUE;
			if (wIndex>0)
				tStart=wTimeStamp[0];
			if (rIndex>0)
				tStart=Math.min (tStart, rTimeStamp[0]);

			while (ri<rIndex||wi<wIndex) {
				long wts=wi<wIndex ? wTimeStamp[wi] : Long.MAX_VALUE;
				long rts=ri<rIndex ? rTimeStamp[ri] : Long.MAX_VALUE;
				// Merges both logs by timestamp; on equal times, the write is printed first. Times
				// are relative to the earliest entry.
				if (rts<wts) {
					long dt=rts-tStart;
					s.append (String.format ("%6dms: ", dt));
					int b=(r[ri]<0 ? r[ri]+256 : r[ri]);
					// Non-printable bytes are shown as a space; the hex column always holds the
					// value.
					char c=(b>=32&&b<127) ? (char)b : ' ';
					s.append (String.format ("%c  %02x  ", c, b));
					if (rSource[ri]!=null)
						s.append (String.format ("%35s", rSource[ri].getClass ().getSimpleName ()));
					s.println ();
					ri++;
				} else {
					long dt=wts-tStart;
					s.append (String.format ("%6dms: ", dt));
					int b=(w[wi]<0 ? w[wi]+256 : w[wi]);
					char c=(b>=32&&b<127) ? (char)b : ' ';
					s.append (String.format ("             %c  %02x        ", c, b));
					if (wSource[wi]!=null)
						s.append (String.format ("%s", wSource[wi].getClass ().getSimpleName ()));
					s.println ();
					wi++;
				}
			}
		}
	}

	public Monitor getMonitor () {
		return monitor;
	}
}
