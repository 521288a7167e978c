package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.libs.EasyProgrammerLib;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * In diesem Dialog kann eine Hex-Datei ausgewählt werden, deren Inhalt in den Controller programmiert werden kann.
 * Ist die Programmbibliothek verfügbar, wird deren Dialog verwendet, sonst ein {@code JFileChooser}.
 */
public class DialogSelectProgramFile {

    private boolean pressedOK;
    private String fileName;
    private String folderName;

    private JFrame parentFrame;
    private JFileChooser fileChooser;

    /**
     * Erzeugt eine Instanz dieser Klasse.
     * @param parentframe Übergeordneter Frame für diesen Dialog
     */
    public DialogSelectProgramFile(JFrame parentframe) {
        parentFrame = parentframe;
    }

    /**
     * Setzt den Dateinamen (ohne Pfad) für die zu programmierende Hex-Datei.
     * @param name Dateiname, z.B. test.hex
     */
    public void setFileName(String name) {
        fileName = name;
    }

    /**
     * Setzt den Namen des Verzeichnisses, in der sich die zu programmierende Hex-Datei befindet.
     * @param name Pfad ohne Dateiname, z.B. c:\\temp\\ (Windows) bzw. /home/temp/ (Linux)
     */
    public void setFolderName(String name) {
        folderName = name;
    }

    /**
     * Gibt den Dateinamen (ohne Pfad) für die zu programmierende Hex-Datei zurück.
     * @return den Dateinamen, z.B. test.hex.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gibt den Namen des Verzeichnisses zurück, in der sich die zu programmierende Hex-Datei befindet.
     * @return den Pfad ohne Dateiname, z.B. c:\\temp\\ (Windows) bzw. /home/temp/ (Linux)
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Gibt zurück, ob der Button OK betätigt wurde.
     * @return wahr, wenn OK betätigt wurde
     */
    public boolean isPressedOK() {
        return pressedOK;
    }

    /**
     * Zeigt den Dialog an wenn {@code visible == wahr} ist, sonst geschieht nichts. Wenn der Dialog angezeigt
     * wird, kann mit dessen Hilfe eine Programmdatei (Hexfile) ausgewählt
     * werden. Wurde eine Datei ausgewählt und mit OK bestätigt, ist das über die Methode {@code isPressedOK()} erkennbar
     * und auch der Dateiname und der Pfad zur Datei kann über {@code getFileName()} bzw. {@code getFolderName()} abgefragt werden.
     * @param visible Wenn wahr, wird der Dialog angezeigt
     */
    public void setVisible(boolean visible) {
        final String [] filterPattern = {"hex", "*"};
        final String [] filterName = {"Hex-Datei", "Alle Dateien"};
        String fname = null;
        String folder = null;

        if (!visible) return;

        if (EasyProgrammerLib.isLibAvailable()) {

            // Der Dialog wird von der Programmbibliothek angezeigt
            EasyProgrammerLib.showOpenHexFileDialog(folderName, fileName);
            File file = EasyProgrammerLib.getSelectedFile();
            if (file != null) {
                fname = file.getName();
                folder = file.getAbsolutePath();
                char dir[] = folder.toCharArray();

                if (folder.lastIndexOf("\\") >= 0) {
                    // Windows
                    folder = String.valueOf(dir, 0, folder.lastIndexOf("\\") + 1);
                }
                else {
                    if (folder.lastIndexOf("/") >= 0) {
                        folder = String.valueOf(dir, 0, folder.lastIndexOf("/") + 1);
                    }
                    else {
                        folder = "";
                    }
                }
            }
        }

        else {

            // Der Dialog entspricht dem von Java zur Verfügung gestellten Dialog
            if (fileChooser == null) {

                // Dieser Block muss nur einmal bei der Ausgabe des Dialogs ausgeführt werden
                fileChooser = new JFileChooser();
                fileChooser.setDialogTitle("Programmdatei (Hex-File) f\u00fcr ATmega328P ausw\u00e4hlen...");
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setMultiSelectionEnabled(false);

                // Die Regel zum Filtern der Datei eingeben (einheitlich für alle Hexfile-Endungen)
                FileNameExtensionFilter fileFilter = new FileNameExtensionFilter("Hex-Datei (*.hex)", "hex");
                fileChooser.addChoosableFileFilter(fileFilter);
                fileChooser.setFileFilter(fileFilter);

                if (fileName != null) fileChooser.setSelectedFile(new File(fileName));
                if (folderName == null) {
                    // Mit dem aktuellen Benutzerverzeichnis initialisieren
                    String dir = System.getProperty("user.dir");
                    if (dir != null) fileChooser.setCurrentDirectory(new File(dir));
                }
                else fileChooser.setCurrentDirectory(new File(folderName));
            }

            // Mit dem gespeicherten Pfad initialisieren
            if (folderName != null) fileChooser.setCurrentDirectory(new File(folderName));

            int result = fileChooser.showOpenDialog(parentFrame);
            File file = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
            if (file != null) {
                fname = file.getName();
                folder = fileChooser.getCurrentDirectory().getAbsolutePath();
            }
        }

        fileName = null;
        folderName = null;
        pressedOK = false;
        if (fname != null && folder != null) {

            // Überprüfen, ob der Pfad mit einem Pfadtrenner endet. Unter Windows
            // wird dabei vorausgesetzt, dass der Pfad Backslashes statt Slashes
            // enthält
            if (System.getProperty("os.name").toLowerCase().contains("win")) {

                // Für Windows
                if (!folder.endsWith("\\")) folder += '\\';
            }
            else {

                // Für UNIX Systeme (inkl. Linux und BSD)
                if (!folder.endsWith("/")) folder += '/';
            }

            pressedOK = true;
            fileName = fname;
            folderName = folder;
        }
    }
}
