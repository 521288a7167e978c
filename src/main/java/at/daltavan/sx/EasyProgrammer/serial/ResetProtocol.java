package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.gui.TerminalArea;
import at.daltavan.sx.EasyProgrammer.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handelt das Reset des Zielgeräts sowie die Datenkommunikation mit dem Bootloader.
 */
public class ResetProtocol extends Protocol {
	/** Instanz des Loggers */
	private static final Logger LOG=Logger.getLogger (ResetProtocol.class.getName ());

	/** Versionbezeichnung des Bootloaders */
	private String bootloaderVersion;

	/** Terminal für die Ausgabe der Bootloader-Meldungen */
	protected TerminalArea terminalArea;

	/**
	 * Standard-Konstruktor
	 * 
	 * @param serialInterface Instanz des Serial Interface
	 * @param terminalArea Terminal für die Ausgabe, darf null sein
	 */
	public ResetProtocol ( SerialInterface serialInterface, TerminalArea terminalArea ) {
		super (serialInterface, 256, BufferTyp.RINGBUFFER);
		this.terminalArea = terminalArea;
		open (serialInterface);
	}

	/**
	 * Callback wenn Daten von Zielsystem empfangen werden
	 */
	@Override
	public void dataAvailable () {
		super.dataAvailable ();
	}

	/**
	 * Setzt das Zielsystem zurück und startet danach optional die Firmware wieder.
	 */
	public void reset ( ChangeListener gui, boolean stayInBootloader, String resetCmd ) throws Exception {
		setChangeListener (gui);
		// A trailing CR/LF marks a reset sequence: it is stripped, and the command is then framed
		// by CR/LF on both sides. For example, "R\r\n" sends "\r\n", "R", "\r\n". resetCmd must
		// not be null.
		boolean isResetSequence=resetCmd.endsWith ("\r\n"); // Reset Kommando ist Reset Sequence?
		if (isResetSequence)
			resetCmd=resetCmd.substring (0, resetCmd.length ()-2); // Terminierung CR/LF entfernen
		// With a bootloader already detected, no reset command is sent at all.
		if (isBootloaderDetected ()) {
			// Terminal-Start oder Kommunikationsabbruch:
			if (terminalArea!=null)
				terminalArea.append ("\n\r"); // Prompt anzeigen

		} else {
			String str=null;
			int counter=0;
			for (;;) {
				boolean error;
				counter++; // Versuche-Zähler erhöhen
				error=false;

				// Reset Kommando senden:
				gui.stateChanged (new ChangeEvent ("Sende Reset-Kommando '"+resetCmd+(isResetSequence ? "\n\r" : "")+"' ("+counter+".Versuch)"));
				if (isResetSequence)
					write ("\r\n"); // CR/LF vorher...
				Thread.sleep (25L); // Give the Slave some time to prepare
				// The pause lets the reply to the leading CR/LF arrive, so this flush drops it
				// before the command goes out.
				flush (); // Input-Buffer löschen
				write (resetCmd.getBytes ()); // und danach Reset Kommando senden
				if (isResetSequence)
					write ("\r\n"); // CR/LF nachher senden
				// Progress steps by 25 per attempt: 25, 50, 75.
				if (stayInBootloader == false)
					gui.stateChanged (new ChangeEvent (25*counter)); // Fortschrittsbalken (graphisch) aktualisieren

				// Bootloader abwarten:
				waitOnBootLoaderDetected (500L); // Warten bis Bootloader erkannt wird...
				str=readResponseString (-1, 1L); // auf Antwort des Bootloaders lesen
				// A response counts only if it contains "Bootloader". A prompt after the 'F' burst
				// still leaves the attempt failed, so the loop tries again.
				if (str==null || str.contains ("Bootloader")==false) {
					error=true; // Fehler-Flag setzen
					// keine Antwort oder falsche Antwort vom Bootloader:
					// -> ein paar mal 'F' senden um mögliche Eingabe-Blockierung abzubrechen:
					for (int i=0; i<300; i++)
						write (70);

					// danach bis "Prompt" warten:
					str=readResponseString (">", 300L);
					// Allows at most three attempts; the third failed response ends the reset with
					// an exception.
					if (counter>=3) // ok - nix geht, Reset Kommando war wohl falsch...
						throw new Exception ("no or unexpected system response");
				}
				if (error==false)
					break; // Bootloader erkannt: Diese Schleife wird nun verlassen...
			}
			String[] msg=str.split ("\r\n"); // Meldung in Zeilen zerlegen
			for (String s : msg) // alle Zeilen ausgeben
				if (terminalArea!=null&&s!=null&&s.contains ("Bootloader")) { // Zeile ausgeben?
					terminalArea.append ("\n\r");
					terminalArea.append (s);
					terminalArea.append ("\n\r");
				}
		}
		// When staying in the bootloader, the method returns here. Otherwise, if no bootloader is
		// detected below, it returns normally without sending @g.
		if (stayInBootloader)
			return; // aktuelle Funktion verlassen: Zielsystem soll im Bootloader verbleiben!

		// -> ansonsten soll das Zielgerät wieder gestartet werden...

		gui.stateChanged (new ChangeEvent (50)); // Fortschrittsbalken (graphisch) aktualisieren

		// Prüfen wir mal, ob der Bootloader auch gerade aktiv ist:
		if (isBootloaderDetected ()) { // Firmware gleich mit Kommando @g starten...
			// Starte die Firmware mit dem Kommando @g<LF>:
			gui.stateChanged (new ChangeEvent ("Bootloader aktiv, sende @g Kommando"));
			write ("@g\n"); // Start-Kommando senden
			gui.stateChanged (new ChangeEvent (75));
			String str=readResponseString ("@g", 200L); // danach auf Echo '@g' warten
			gui.stateChanged (new ChangeEvent (100)); // Fortschrittsbalken (graphisch) aktualisieren
			if (terminalArea!=null)
				terminalArea.append ("\n\r"); // neuen Prompt nach dem eben gesendeten Start-Kommando ausgeben
			// Drops anything left after the echo so the next reader does not see it.
			flush (); // Input-Buffer löschen

			if (str!=null&&str.contains ("@g")) {
				// alles ok, da Zielsystem gültige Antwort sendete - Firmware startet...
				LOG.info ("Reset sequence success.");
				return; // OK - alles ist ok verlaufen
			}

			LOG.warning ("missing proper response on reset sequence");
			throw new Exception ("reset sequence fails");
		}

	}
}
