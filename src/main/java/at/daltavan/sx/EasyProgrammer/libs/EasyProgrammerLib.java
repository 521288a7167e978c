package at.daltavan.sx.EasyProgrammer.libs;

import java.io.File;

/**
 * Java-Seite der nativen Hilfsbibliothek des Programms (nativer Datei-Öffnen-Dialog).
 * <p>
 * Die native Bibliothek ist nicht Teil dieser Quellen: sie wird geladen, wenn sie im java.library.path liegt,
 * sonst ist sie nicht verfügbar ({@link #isLibAvailable()}) und die Aufrufer verwenden ihren Ersatz.
 */
public final class EasyProgrammerLib {

	private static final String LIB_NAME = "EasyProgrammerLib";
	private static final String VERSION = "2.26";

	/** geladene Bibliotheksdatei, null = nicht verfügbar */
	private static File libFile;
	/** im letzten Dialog gewählte Datei */
	private static File selectedFile;

	static {
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			File file = new File(dir, System.mapLibraryName(LIB_NAME));
			if (file.isFile()) {
				try {
					System.load(file.getAbsolutePath());
					libFile = file;
				} catch (Throwable th) {
					// bleibt nicht verfügbar
				}
				break;
			}
		}
	}

	private EasyProgrammerLib() {
	}

	public static boolean isLibAvailable() {
		return libFile != null;
	}

	public static File getLibFile() {
		return libFile;
	}

	public static String getLibraryVersion() {
		checkAvailable();
		return VERSION;
	}

	public static String getNativeLibraryVersion() {
		checkAvailable();
		return nativeGetVersion();
	}

	/**
	 * Zeigt den nativen Dialog zum Öffnen einer Hex-Datei; die Auswahl liefert danach {@link #getSelectedFile()}.
	 */
	public static void showOpenHexFileDialog(String folder, String file) {
		checkAvailable();
		String selected = nativeShowOpenHexFileDialog(folder, file);
		selectedFile = selected == null ? null : new File(selected);
	}

	public static File getSelectedFile() {
		return selectedFile;
	}

	private static void checkAvailable() {
		if (libFile == null) {
			throw new UnsupportedOperationException(LIB_NAME + " not available");
		}
	}

	private static native String nativeGetVersion();

	private static native String nativeShowOpenHexFileDialog(String folder, String file);
}
