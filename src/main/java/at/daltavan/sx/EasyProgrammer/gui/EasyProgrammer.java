/*
 * Loads an Intel-hex program file and sends it over a serial interface to a target, either from a
 * Swing window or in a batch mode without GUI. main turns the short and long options into a list
 * of long option names, each followed by its arguments. The constructor then picks batch or GUI
 * initialisation, and both run parseArguments to fill the target, reset, wait, interface and
 * program-file state. In GUI mode, refresh, connect, load, download and reset run through one
 * GUISwingWorker. The update*Buttons methods recompute which controls are enabled from worker
 * progress, connection state and the loaded file.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.data.CpuTyp;
import at.daltavan.sx.EasyProgrammer.data.ProgramFile;
import at.daltavan.sx.EasyProgrammer.libs.EasyProgrammerLib;
import at.daltavan.sx.EasyProgrammer.logging.LogWriterHandler;
import at.daltavan.sx.EasyProgrammer.logging.Logger;
import at.daltavan.sx.EasyProgrammer.serial.DownloadFile;
import at.daltavan.sx.EasyProgrammer.serial.DownloadProtocol;
import at.daltavan.sx.EasyProgrammer.serial.ResetProtocol;
import at.daltavan.sx.EasyProgrammer.serial.SerialInterface;
import at.daltavan.sx.EasyProgrammer.serial.SerialPortInfo;
import at.daltavan.sx.EasyProgrammer.serial.SerialPortInfoFactory;
import at.daltavan.sx.EasyProgrammer.serial.TerminalProtocol;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import jssc.SerialNativeInterface;

/**
 * Main window, which also holds all run state for batch mode. In batch mode the whole download
 * happens inside the constructor, and executeInBatchMode only reports the exit code.
 */
public final class EasyProgrammer extends JFrame {
   
   /**
    * Shared class logger; main makes it the parent logger and sets its level and handler, so GUI
    * and library messages go through the configuration done there.
    */
   private static final Logger LOG = Logger.getLogger(EasyProgrammer.class.getName());
   
   // =====================================================
   // ======                                         ======
   // ======      Constants, Enums und global vars   ======
   // ======                                         ======
   // =====================================================
   
   public final String SERIAL_DEFAULT_CONFIG = "57600/8N1";
   /**
    * Options as normalised by main: each long option name followed directly by its arguments, for
    * example [--batch, --interface, COM3]. parseArguments looks options up with indexOf, so only
    * the first occurrence of an option is used, and it reads the value at pos + 1 without a bounds
    * check because main only accepts an option when its arguments are present.
    */
   private ArrayList<String> arglist;
   /**
    * Result of initialisation. Batch mode uses 0 for success, -101 for bad options or a missing
    * interface, -102 for a load failure, -103 for a download failure and -104 when the port cannot
    * be opened; GUI mode uses -150 and -151 for its init failures.
    */
   private int exitCode;
   /**
    * CPU type from --target, or Atmega328P by default. parseArguments also stores on it the reset
    * command and the bootloader size that batch mode reads.
    */
   private CpuTyp target;
   /**
    * True unless --noreset was given. In GUI mode it only sets the start state of the reset
    * checkbox; later downloads read the checkbox.
    */
   private boolean resetBeforeDownload;
   private String fileName;
   /**
    * How long batch mode waits for the bootloader, in milliseconds: 10000 by default, and never
    * below 100 because parseArguments rejects smaller values.
    */
   private int waitTimeMillis;
   /**
    * The single background worker of the GUI, created late in initInGUIMode. It stays null in
    * batch mode and during early initialisation, hence the null checks in the update methods.
    */
   private GUISwingWorker swingWorker;
   private JScrollPane textarea;
   /**
    * Wraps terminalArea with both scrollbars always shown; it is added to the terminal panel in
    * initInGUIMode.
    */
   private JScrollPane scrollpane;
   
   /**
    * Kinds of background jobs the worker runs. Of these, only REFRESH, CONNECT and LOADPROGRAMFILE
    * are handled by execSwingWorkerProcess and execSwingWorkerDone; the other two make those
    * methods throw.
    */
   public static enum SwingWorkerTyp {
      REFRESH, CONNECT, LOADPROGRAMFILE, DOWNLOAD, RESET
   }
   
   /**
    * Message category passed to execSwingWorkerProcess; that method does not look at it.
    */
   public static enum MessageTyp {
      DEFAULT, USER, STATUS, USERANDSTATUS
   }
   /**
    * Interfaces requested on the command line: --interface-names entries first, then --interface
    * entries, whatever their order in the arguments. Entry 0 is the desired interface: batch mode
    * downloads through it, and the GUI preselects the port that matches it.
    */
   private final List<SerialPortInfo> argSerialConfigs = new LinkedList<>();
   
   /**
    * Terminal view shown in the centre panel. It is null until initInGUIMode reaches the terminal
    * setup, so the button update methods test it before blocking or releasing its focus.
    */
   protected TerminalArea terminalArea;
   /**
    * Links terminalArea to serialInterface; created in initInGUIMode, where a failure ends GUI
    * initialisation.
    */
   protected TerminalProtocol terminalProtocol;
   /**
    * Reset to null by parseArguments together with resetProtocol.
    */
   protected DownloadProtocol downloadProtocol;
   protected ResetProtocol resetProtocol;
   /**
    * Holds the CPU type after parseArguments hands it target; getCpuTyp and the program file read
    * it from here, so a CPU changed in the dialog wins over the target field.
    */
   private DialogProperties dlgProperties;
   private DialogSerialConfig dialogSerialConfig;
   /**
    * Keeps the folder and file name of the program file. Folder names stored by parseArguments end
    * with a separator, so folder + file name gives the full path used in tooltips.
    */
   private DialogSelectProgramFile dialogSelectProgramFile;
   
   /**
    * Loaded hex data, built in parseArguments from the file dialog and the CPU type; its memory
    * length and error list drive the size field and the download buttons.
    */
   protected ProgramFile programFile;
   protected SerialInterface serialInterface;
   /**
    * Port the user is working with: set by buttonConnect from the combo box or by the serial
    * settings dialog. The CONNECT success message reads its name, so it must be set before the
    * worker starts.
    */
   private SerialPortInfo serialPortInfo;
   private SerialPortInfo[] availableSerialPorts;
   private String[] processArgs;          // zuletzt an startProcess übergebene Argumente
   /**
    * Server port from --port, or -1 when the option is absent or invalid.
    */
   private int serverPort;
   
   // =====================================================
   // ======                                         ======
   // ======      Initialisierung                    ======
   // ======                                         ======
   // =====================================================
   private void initInGUIMode() throws Exception {
      
      // The icon has to be loaded before initComponents, which passes appIcon to setIconImage.
      String iconPath = "/at/daltavan/sx/EasyProgrammer/icons/EasyProgrammer.png";
      URL url = this.getClass().getResource(iconPath);
      
      appIcon = Toolkit.getDefaultToolkit().createImage(url);
      
      // Catching Throwable rather than Exception also covers Errors such as linkage errors.
      // Without the serial library the program cannot work, so it shows a dialog and ends the JVM
      // with status 1.
      try {
         String version = SerialNativeInterface.getLibraryVersion();
         String nativeVersion = SerialNativeInterface.getNativeLibraryVersion();
         String msg = String.format("Using JSSC Version %s / Native %s", version, nativeVersion);
         // With INFO logging off, the message goes to standard output instead, so the library
         // version is printed either way.
         if (LOG.isInfoLogged()) {
            LOG.info(msg);
         } else {
            System.out.println(msg);
         }
      } catch (Throwable th) {
         LOG.warning("No serial library (JSSC) available");
         javax.swing.JOptionPane.showMessageDialog(null, "Kein Zugriff auf Bibkliotheken für die serielle Schnittstelle",
            "Fehler aufgetreten...", JOptionPane.ERROR_MESSAGE);
         System.exit(1);
      }
      
      // Unlike the serial library, a failure here is only logged as a warning and start-up goes
      // on.
      try {
         String version = EasyProgrammerLib.getLibraryVersion();
         String nativeVersion = EasyProgrammerLib.getNativeLibraryVersion();
         String msg = String.format("Using EasyprogrammerLib Version %s / Native %s", version, nativeVersion);
         if (LOG.isInfoLogged()) {
            LOG.info(msg);
         } else {
            System.out.println(msg);
         }
      } catch (Throwable th) {
         LOG.warning(th);
      }
      
      // Creates every widget; all widget access below, including setLookAndFeel and the
      // SlidingWidthLayout on panSerialInterface2, depends on this having run.
      initComponents();

      // Mindestbreite 120 für das Statusfeld
      textStatus.setPreferredSize(new Dimension(
         Math.max(textStatus.getPreferredSize().width, 120),
         textStatus.getPreferredSize().height));

      // OS-spezifischen Look and Feel Modus setzen
      setLookAndFeel();

      {
         // Slider-Layout für serielle Schnittstelle
         panSerialInterface2.setLayout(new SlidingWidthLayout());
      }
      
      // parseArguments runs after initComponents here, so it can set jmiMonitor visibility. On
      // failure the exception text is shown, or the exception class name when the text is null or
      // empty. exitCode becomes -150, and the wrapped exception makes the constructor dispose the
      // window and throw.
      try {
         parseArguments();
      } catch (Exception ex) {
         String msg = ex.getMessage();
         if (msg == null || msg.isEmpty()) {
            msg = ex.getClass().getName();
         }
         javax.swing.JOptionPane.showMessageDialog(this, msg, "Fehler", JOptionPane.ERROR_MESSAGE);
         
         exitCode = -150;
         throw new Exception("Initialization in GUI mode failed", ex);
      }
      
      // Refreshes the serial interface before updateComboInterface reads its interface list.
      serialInterface.checkInterfaces();
      
      {
         // ComboInterface
         updateComboInterface();
         // Applies command-line configs to the detected ports. For each port, the first requested
         // entry whose name is a prefix of the port name supplies the configuration, and a match
         // on entry 0 also selects the port. Example: --interface "COM3:9600/8N1;COM1" and ports
         // COM1, COM3, COM4: COM1 gets the default config, COM3 gets 9600/8N1 and is selected, and
         // COM4 matches nothing and gets entry 0's config.
         ComboBoxModel m = comboInterface.getModel();
         if (!argSerialConfigs.isEmpty()) {
            String desiredName = argSerialConfigs.get(0).getName();
            String desiredConfig = argSerialConfigs.get(0).getConfigString();
            for (int i = 0; i < m.getSize(); i++) {
               Object item = m.getElementAt(i);
               if (item instanceof SerialPortInfo) {
                  SerialPortInfo pi = (SerialPortInfo) item;
                  for (int j = 0; j < argSerialConfigs.size(); j++) {
                     SerialPortInfo argpi = argSerialConfigs.get(j);
                     // A prefix test, so the requested name COM1 also matches a port named COM10.
                     if (pi.getName().startsWith(argpi.getName())) {
                        pi.setConfiguration(argpi.getConfigString());
                        if (j == 0) {
                           m.setSelectedItem(item);
                        }
                        break;
                     }
                     
                     // keine passende Schnittstelle angegeben
                     if (j == argSerialConfigs.size() - 1) {
                        pi.setConfiguration(desiredConfig);
                     }
                  }
               }
            }
         }
         
         // Shows the configuration of whatever ended up selected: the command-line match, or the
         // first port that updateComboInterface chose.
         if (m.getSelectedItem() != null && m.getSelectedItem() instanceof SerialPortInfo) {
            textSerialConfig.setText(((SerialPortInfo) m.getSelectedItem()).getConfigString());
         }
      }
      
      {
         // Einstellungsdialog für serielle Schnittstelle vorbereiten
         dialogSerialConfig = new DialogSerialConfig(this, "Serielle Schnittstelle", true);
      }
      
      {
         // Download vorbereiten
         chkResetBeforeDownload.setSelected(resetBeforeDownload);
         // A file given with --hexfile is shown right away; the tooltip carries folder + name as
         // the full path.
         if (dialogSelectProgramFile.getFileName() != null) {
            tfProgramFileName.setText(dialogSelectProgramFile.getFileName());
            tfProgramFileName.setToolTipText(dialogSelectProgramFile.getFolderName()
               + dialogSelectProgramFile.getFileName());
         }
         // The worker must exist before buttonRefresh and the program-file load below, because
         // startSwingWorker and startSwingWorkerLater call it without a null check.
         swingWorker = new GUISwingWorker(this);
      }
      
      {
         // Terminal konfigurieren
         terminalArea = new TerminalArea();
         // Both scrollbars stay visible, and the preferred height is raised by 60 pixels over the
         // scroll pane's own preferred size.
         scrollpane = new JScrollPane(terminalArea,
            javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
         
         Dimension size = new Dimension(scrollpane.getPreferredSize());
         size.height += 60;
         scrollpane.setPreferredSize(size);
         
         // Gives the terminal the viewport it sits in.
         terminalArea.setViewport(scrollpane.getViewport());
         textTerminal.add(scrollpane);
         terminalArea.requestFocus();
         
         // Without a terminal protocol the window cannot work. serialInterface is dropped,
         // exitCode becomes -151 and the exception reaches the constructor, which disposes the
         // window.
         try {
            terminalProtocol = new TerminalProtocol(terminalArea, serialInterface);
            terminalArea.setTerminalProtocol(terminalProtocol);
         } catch (Exception ex) {
            serialInterface = null;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Fehler",
               JOptionPane.ERROR_MESSAGE);
            exitCode = -151;
            throw new Exception("Initialization in GUI mode failed");
         }
      }
      
      // Clears the placeholder texts "User Message" and "Status" that initComponents put into the
      // status bar.
      processArgs = null;
      setUserMessage(null);
      setStatus(null);
      
      // Programmdatei laden und Interface aktualisieren
      buttonRefresh(null);
      // The load goes through startSwingWorkerLater rather than startSwingWorker. startSwingWorker
      // throws while the worker is in use, which it may still be after the refresh just started.
      if (tfProgramFileName.getText() != null && tfProgramFileName.getText().length() > 0) {
         try {
            startSwingWorkerLater(SwingWorkerTyp.LOADPROGRAMFILE);
         } catch (Exception ex) {
            System.err.println("Cannot execute 'select program file' (" + ex.getMessage() + ")");
         }
      }
      
      // The size field gets at least 200 pixels of width, so messages such as "1234 Bytes, Datei
      // fehlerhaft" fit.
      Dimension size = textHexSize.getPreferredSize();
      size.width = Math.max(size.width, 200);
      textHexSize.setPreferredSize(size);
      
      // pack applies the layout after the terminal was added. The following setSize then replaces
      // the packed size with 750x600, and the window cannot shrink below 650x500.
      pack();
      setMinimumSize(new Dimension(650, 500));
      setSize(new Dimension(750, 600));
   }
   
   /**
    * Runs the whole download without a window, in this order: parse options, load the hex file,
    * check that an interface was given, then open the port, start, optionally reset, wait for the
    * bootloader and download. Each failing step sets exitCode and throws, and the constructor
    * swallows the exception in batch mode.
    */
   private void initInBatchMode() throws Exception {
      try {
         parseArguments();
      } catch (Exception ex) {
         ex.printStackTrace(System.err);
         System.out.println("Error: " + ex.getMessage());
         exitCode = -101;
         throw new Exception("Initialization in batch mode failed");
      }
      
      // The worker is used here only to call loadFile directly on this thread; on success
      // programFile holds the parsed data, whose length is printed.
      GUISwingWorker guiSwingWorker = new GUISwingWorker(this);
      try {
         guiSwingWorker.loadFile();
         System.out.println("Hex-File succussfully loaded (" + programFile.getMemoryLength() + " Bytes)");
      } catch (Exception ex) {
         
         // Fehlerliste ausgeben
         if (programFile != null && programFile.getErrorList() != null) {
            System.out.println("Error on loading file:");
            ArrayList<String> errList = programFile.getErrorList();
            for (String error : errList) {
               System.out.println("  " + error);
            }
         } else {
            System.out.println("Error: Keine Hex-Programmdatei angegeben");
         }
         
         exitCode = -102;
         throw new Exception("Initialization in batch mode failed");
      }
      
      // Batch mode has no combo box to fall back on, so an interface must be given with
      // --interface or --interface-names.
      if (argSerialConfigs.isEmpty()) {
         System.out.println("Error: Keine Schnittstelle angegeben (--interface)");
         exitCode = -101;
         throw new Exception("Initialization in batch mode failed");
      }
      // Label such as "COM3 (config)" made of the name and the config string of entry 0, used in
      // the connect and disconnect messages.
      String ifc = String.format("%s (%s)", argSerialConfigs.get(0).getName(),
         argSerialConfigs.get(0).getConfigString());

      // Download Datei
      DownloadFile downloadFile = new DownloadFile(argSerialConfigs.get(0), programFile);
      try {
         downloadFile.open();
         try {
            downloadFile.start();
            System.out.println(String.format("serial interface %s connected.", ifc));
            // Sends the command stored on the target by parseArguments: "@R" by default, the
            // --resetcmd value plus CR LF, or the raw --resetseq value.
            if (resetBeforeDownload) {
               downloadFile.resetTarget(target.getResetCommand());
            }
            // Waits up to waitTimeMillis for the bootloader; the second argument is passed as true
            // here.
            downloadFile.waitOnBootloader(waitTimeMillis, true);
            downloadFile.download(arglist.contains("--nocheck")); // true = don't check response
            // The port is closed on both the success and the failure path; the finally block below
            // only prints the disconnect message.
            downloadFile.close();
            exitCode = 0;
         } catch (Exception ex) {
            downloadFile.close();
            exitCode = -103;
            throw new Exception("Cannot download file");
         } finally {
            System.out.println(String.format("serial interface %s disconnected.", ifc));
         }
      } catch (Exception ex) {
         System.out.println(String.format("cannot open serial interface %s", ifc));
         if (exitCode == 0) {
            exitCode = -104;
         }
      }
   }
   
   /**
    * Reads every option into fields and dialogs in a fixed order: port, target, reset, resetcmd,
    * resetseq, bootloader size, wait, serial interface, dialogs, directory, hexfile,
    * interface-names, interface. Invalid values throw an Exception whose multi-line message the
    * GUI shows as is. It must run only once per instance, because argSerialConfigs is only
    * appended to and the target check relies on target starting as null.
    */
   private void parseArguments() throws Exception {
      int pos;
      serverPort = -1;
      pos = arglist.indexOf("--port");
      if (pos >= 0) {
         // Accepted ports are above 1000 and at most 65535: 4711 passes, 1000 is rejected. A
         // non-numeric value makes Scanner.nextInt throw, which also ends parsing.
         Scanner scanner = new Scanner(arglist.get(pos + 1));
         serverPort = scanner.nextInt();
         if (serverPort <= 1000 || serverPort > 65535) {
            String error = "Fehler bei der Option --port\nServer-Port '"
               + arglist.get(pos + 1) + "' ungültig\n"
               + "Gültig sind Portwerte zwischen 1000 und 65535";
            serverPort = -1;
            throw new Exception(error);
         }
      }
      
      // Case-insensitive comparison with the enum constant names, so "atmega328p" selects
      // Atmega328P. The error text lists the available names, taken from a temporary Atmega328P
      // instance.
      pos = arglist.indexOf("--target");
      if (pos >= 0) {
         for (CpuTyp.Typ cputyp : CpuTyp.Typ.values()) {
            if (arglist.get(pos + 1).equalsIgnoreCase(cputyp.name())) {
               target = new CpuTyp(cputyp);
               break;
            }
         }
         // target is still null only when no enum constant matched.
         if (target == null) {
            String error = "Fehler bei der Option --target\nTarget (CPU-Typ) '"
               + arglist.get(pos + 1) + "' ungültig\n"
               + "Verfügbar sind: " + String.join(", ", new CpuTyp(CpuTyp.Typ.Atmega328P).getAvailableNames());
            throw new Exception(error);
         }
      } else {
         target = new CpuTyp(CpuTyp.Typ.Atmega328P);
      }
      
      // Batch mode resets before the download unless --noreset is present.
      pos = arglist.indexOf("--noreset");
      if (pos >= 0) {
         resetBeforeDownload = false;
      } else {
         resetBeforeDownload = true;
      }
      
      // Default reset command is "@R" without line end. A --resetcmd value gets CR LF appended; a
      // value starting with '-' is ignored and "@R" stays.
      pos = arglist.indexOf("--resetcmd");
      String resetCmd = "@R";
      if (pos >= 0
         && arglist.size() > pos + 1
         && !arglist.get(pos + 1).startsWith("-")) {
         resetCmd = arglist.get(pos + 1) + "\r\n";
      }
      target.setResetCommand(resetCmd);
      
      resetCmd = null;
      // --resetseq is applied after --resetcmd, so when both are given the raw sequence, used
      // verbatim without CR LF, wins.
      pos = arglist.indexOf("--resetseq");
      if (pos >= 0
         && arglist.size() > pos + 1
         && !arglist.get(pos + 1).startsWith("-")) {
         resetCmd = arglist.get(pos + 1);
      }
      if (resetCmd != null) {
         target.setResetCommand(resetCmd);
      }
      
      // The bootloader size is fixed at 2048 for every target type.
      target.setBootloaderSize(2048);
      
      // --wait must be a whole number of at least 100: "--wait 5000" gives 5000 ms, while "--wait
      // 50" or "--wait abc" lead to the same error. The throw of an Exception with a null message
      // below only jumps to that shared catch block.
      pos = arglist.indexOf("--wait");
      int waitTime = 10000;   // default 10s
      if (pos >= 0
         && arglist.size() > pos + 1
         && !arglist.get(pos + 1).startsWith("-")) {
         try {
            waitTime = Integer.parseInt(arglist.get(pos + 1));
            if (waitTime < 100) {
               throw new Exception((String) null);
            }
         } catch (Exception ex) {
            String error = "Fehler bei der Option --wait\n"
               + "Hinter '--wait' befindet sich keine gültige Zahl\n"
               + "Die Zahl muss >= 100 (ms) sein. Beispiel: --wait 5000";
            throw new Exception(error);
         }
      }
      waitTimeMillis = waitTime;
      
      // target cannot be null here, since a failed --target lookup has already thrown.
      System.out.format("Target = %s\n", target == null ? "unknown" : target.getDescription());
      // In batch mode initComponents never runs, so jmiMonitor is null and is skipped. In GUI mode
      // the Monitor menu entry is visible only when the serial interface returns a monitor object.
      try {
         serialInterface = new SerialInterface();
         if (jmiMonitor != null) {
            jmiMonitor.setVisible(serialInterface.getMonitor() != null);
         }
         downloadProtocol = null;
         resetProtocol = null;
      } catch (Exception ex) {
         String error = "Schwerwiegender Fehler\n"
            + "Es fehlen die Programm-Bibliotheken für die serielle Schnittstelle!";
         throw new Exception(error);
      }
      
      {
         // Dialog-Properties für CPU_Typ
         dlgProperties = new DialogProperties(this, "Einstellungen", true);
         // The properties dialog gets the parsed target, and the program file is built with the
         // dialog's CPU type, so later CPU changes in the dialog reach the file through
         // runDialogProperties.
         dlgProperties.setCpuTyp(target);
         
         dialogSelectProgramFile = new DialogSelectProgramFile(this);
         programFile = new ProgramFile(dialogSelectProgramFile, dlgProperties.getCpuTyp());
         
         // An existing directory is stored with a trailing separator, so "/home/u/hex" becomes
         // "/home/u/hex/". A missing directory is only reported, not treated as an error.
         pos = arglist.indexOf("--directory");
         if (pos >= 0 && arglist.size() > pos + 1) {
            String dirname = arglist.get(pos + 1);
            File dir = new File(dirname);
            if (dir != null && dir.exists()) {
               dialogSelectProgramFile.setFolderName(dirname.endsWith(File.separator) ? dirname : dirname + File.separator);
               System.out.println("Directory '" + dirname + "' will be used");
            } else {
               System.out.println("Directory '" + dirname + "' not found");
            }
         }
         
         // The file name is resolved against the folder when one is set, and the folder is then
         // derived again from the resolved path. Example: folder "/home/u/hex/" and "-f sub/a.hex"
         // give path "/home/u/hex/sub/a.hex", name "a.hex" and folder "/home/u/hex/sub/". A
         // missing file is only reported.
         pos = arglist.indexOf("--hexfile");
         if (pos >= 0 && arglist.size() > pos + 1) {
            String fname = arglist.get(pos + 1);
            File file = null;
            if (dialogSelectProgramFile.getFolderName() != null) {
               file = new File(dialogSelectProgramFile.getFolderName() + fname);
            } else {
               file = new File(fname);
            }
            if (file != null && file.exists() && file.isFile()) {
               String fileName = file.getName();
               String dirName = file.getPath();
               dirName = dirName.substring(0, dirName.length() - fileName.length());
               dialogSelectProgramFile.setFolderName(dirName);
               dialogSelectProgramFile.setFileName(fileName);
               
               System.out.println("File '" + fname + "' will be used");
            } else {
               System.out.println("File '" + fname + "' not found");
            }
         }

         // Comma-separated port names, each with SERIAL_DEFAULT_CONFIG. They are added before any
         // --interface entries, so their first name becomes the desired interface when both
         // options are present.
         pos = arglist.indexOf("--interface-names");
         if (pos >= 0) {
            try {
               System.out.println("Interface names = " + arglist.get(pos + 1));
               String[] portNames = arglist.get(pos + 1).split(",");
               for (String n : portNames) {
                  argSerialConfigs.add(SerialPortInfoFactory.getSerialPortInfo(n, SERIAL_DEFAULT_CONFIG));
               }
            } catch (Exception ex) {
               String error = "Fehler bei der Option --interface-names\n'"
                  + arglist.get(pos + 1) + "' ist fehlerhaft";
               throw new IllegalArgumentException(error, ex);
            }
         }
         
         // indexOf compares whole strings, so this does not match "--interface-names". The value
         // holds semicolon-separated entries, each a name or name:config. "COM3:9600/8N1;COM4"
         // gives two entries, COM4 with the default config; an entry with two or more colons is
         // rejected.
         pos = arglist.indexOf("--interface");
         if (pos >= 0) {
            try {
               String config = arglist.get(pos + 1);
               String[] interfaces = config.split(";");
               for (String ifc : interfaces) {
                  String[] f = ifc.split(":");
                  String serialName;
                  String serialConfig;
                  switch (f.length) {
                     case 1:
                        serialName = f[0];
                        serialConfig = SERIAL_DEFAULT_CONFIG;
                        break;
                     case 2:
                        serialName = f[0];
                        serialConfig = f[1];
                        break;
                     default:
                        throw new Exception(String.format("unvalid serial configuration '%s'", config));
                  }
                  argSerialConfigs.add(SerialPortInfoFactory.getSerialPortInfo(serialName, serialConfig));
               }
            } catch (Exception ex) {
               String error = "Fehler bei der Option --interface\n'"
                  + arglist.get(pos + 1) + "' ist fehlerhaft";
               throw new IllegalArgumentException(error, ex);
            }
         }
         
         // Reports which interface counts as the desired one, namely entry 0.
         if (!argSerialConfigs.isEmpty()) {
            System.out.println(String.format("Desired Interface = %s (%s)",
               argSerialConfigs.get(0).getName(),
               argSerialConfigs.get(0).getConfigString()));
         }
      }
   }

   // Exit-Code des Batch-Modus, 0 bedeutet erfolgreich
   public int executeInBatchMode() {
      // All batch work has already run in the constructor; this only prints a final line and hands
      // back the code that main passes to System.exit.
      System.out.println("Done");
      return exitCode;
   }
   
   // =====================================================
   // ======                                         ======
   // ======      Public Methods and Constructor     ======
   // ======                                         ======
   // =====================================================
   public EasyProgrammer(ArrayList<String> arglist) {
      super();
      // Stored before either init method runs, since both read it through parseArguments.
      this.arglist = arglist;
      
      // BatchMode
      try {
         // The mode is chosen once from the parsed options; GUI initialisation also builds the
         // window contents.
         if (arglist.contains("--batch")) {
            initInBatchMode();
         } else {
            initInGUIMode();
         }
      } catch (Exception ex) {
         // In GUI mode a failure disposes the half-built window and throws IllegalStateException
         // to the caller. In batch mode the error is swallowed because initInBatchMode has already
         // set exitCode.
         ex.printStackTrace(System.err);
         if (!arglist.contains("--batch")) {
            dispose();
            throw new IllegalStateException(ex.getMessage(), ex);
         }
         return;
      }
   }
   
   /**
    * Only on Windows is the look and feel switched to the native one; a failure to load it is
    * ignored. The component tree is then updated so the already built widgets pick up the new
    * look.
    */
   private void setLookAndFeel() {
      String osname = System.getProperty("os.name").toLowerCase();
      if (osname.contains("win")) {
         try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
         } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            
         }
         SwingUtilities.updateComponentTreeUI(this);    // Look and Feel komplett sofort aktualisieren
      }
   }
   
   /**
    * A null message clears the field.
    */
   protected void setUserMessage(String msg) {
      textUserMessage.setText(msg);
   }
   
   /**
    * Reads the dialog rather than the target field, so CPU changes made in the properties dialog
    * are returned.
    */
   public CpuTyp getCpuTyp() {
      return dlgProperties.getCpuTyp();
   }
   
   public int getServerPort() {
      return serverPort;
   }
   
   public int getWaitTimeMillis() {
      return waitTimeMillis;
   }
   
   /**
    * Exact, case-sensitive match against the normalised list, so callers must pass long names such
    * as "--nocheck"; a null list gives false.
    */
   public boolean containsArgument(String arg) {
      if (arglist != null && arglist.contains(arg)) {
         return true;
      }
      return false;
   }
   
   /**
    * The startProcess variants and endProcess form a pair: start shows a status text, stores the
    * arguments and sets the wait cursor, and end clears all three.
    */
   private void startProcess(String status, String[] arg) {
      setStatus(status);
      processArgs = arg;
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }
   
   /**
    * The single argument is wrapped in a one-element array so processArgs has the same form as in
    * the array variant.
    */
   private void startProcess(String status, String arg) {
      setStatus(status);
      processArgs = new String[1];
      processArgs[0] = arg;
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }
   
   protected void startProcess(String status) {
      setStatus(status);
      processArgs = null;
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }
   
   /**
    * Counterpart to the startProcess variants; the status field is cleared and the normal cursor
    * restored.
    */
   protected void endProcess() {
      setStatus(null);
      processArgs = null;
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   
   protected void setStatus(String status) {
      textStatus.setText(status);
   }
   
   /**
    * Compares the CPU name before and after the dialog. The dialog's state is read right after
    * setVisible(true), which relies on that call returning only once the dialog is closed. The
    * program file is reloaded and the size field updated only when OK was pressed and the name
    * changed; reload errors are only logged.
    */
   private void runDialogProperties() {
      
      // CPU
      String cpu = dlgProperties.getCpuTyp().getName();
      dlgProperties.setVisible(true);
      if (!dlgProperties.isPressedOK()) {
         return;
      }

      String ncpu = dlgProperties.getCpuTyp().getName();
      if (!cpu.equals(ncpu) && programFile != null) {
         try {
            programFile.setCpu(dlgProperties.getCpuTyp());
            LOG.info(String.format("Reloading program file with new cpu %s", ncpu));
            updateTextHexSize();
         } catch (Exception ex) {
            LOG.warning(ex);
         }
      }
   }
   
   /**
    * The dialog starts from the selected combo entry. After OK, the result is looked up in the
    * combo model by identity: the same object is selected again, while a different object is
    * appended as a new entry and selected. In both cases the config text and panel are refreshed.
    */
   private void runDialogSerialProperties() {
      
      dialogSerialConfig.setSerialPortInfo((SerialPortInfo) comboInterface.getSelectedItem());
      dialogSerialConfig.setVisible(true);
      if (!dialogSerialConfig.isPressedOK()) {
         return;
      }
      
      serialPortInfo = dialogSerialConfig.getSerialPortInfo();
      
      DefaultComboBoxModel model = (DefaultComboBoxModel) comboInterface.getModel();
      for (int i = 0; i < model.getSize(); i++) {
         SerialPortInfo spi = (SerialPortInfo) model.getElementAt(i);
         if (spi == serialPortInfo) {
            comboInterface.setSelectedIndex(i);
            textSerialConfig.setText(serialPortInfo.getConfigString());
            
            panSerialInterface.validate();
            panSerialInterface.repaint();
            return;
         }
      }
      
      // Datenmodell um neue Schnittstelle ergänzen
      model.addElement(serialPortInfo);
      comboInterface.setSelectedIndex(model.getSize() - 1);
      textSerialConfig.setText(serialPortInfo.getConfigString());
      // Widens the config field to the length of the new config string.
      textSerialConfig.setColumns(textSerialConfig.getText().length());
      panSerialInterface.validate();
      panSerialInterface.repaint();
   }
   
   /**
    * Sets the shared controls first through updateSerialButtons and updateDownloadButtons, then
    * overrides some of them. During a download or reset, file selection, refresh, reset and the
    * combo box are locked. Otherwise an open connection still locks refresh and the combo box. In
    * the idle case butReset keeps the state updateDownloadButtons gave it.
    */
   protected void updateButtons() {
      menuEditProperties.setEnabled(true);
      butProperties.setEnabled(true);
      
      updateSerialButtons();
      updateDownloadButtons();
      
      iconCleanTerminal.setEnabled(true);
      
      // Download oder Reset aktiv => diverse Button-Aktionen nicht erlaubt
      if (swingWorker != null && (swingWorker.isDownloadInProgress() || swingWorker.isResetInProgress())) {
         butSelectProgramFile.setEnabled(false);
         butReset.setEnabled(false);
         
         menuFileOpen.setEnabled(false);
         iconFileOpen.setEnabled(false);
         
         butRefresh.setEnabled(false);
         iconRefresh.setEnabled(false);
         comboInterface.setEnabled(false);
         
      } else {
         // Programmdatei auswählen
         butSelectProgramFile.setEnabled(true);
         
         menuFileOpen.setEnabled(true);
         iconFileOpen.setEnabled(true);
         
         // An empty combo box stays disabled; with an open connection it is disabled again a few
         // lines below.
         if (comboInterface.getModel().getSize() > 0) {
            comboInterface.setEnabled(true);
         }

         // bestehende Verbindung verbietet Refresh
         if (serialInterface != null && serialInterface.isConnected()) {
            butRefresh.setEnabled(false);
            iconRefresh.setEnabled(false);
            comboInterface.setEnabled(false);
         } else {
            butRefresh.setEnabled(true);
            butRefresh.setEnabled(true);
            iconRefresh.setEnabled(true);
         }
      }
   }
   
   /**
    * Chooses one of five states. While a download or reset runs, everything is locked. With no
    * selection, everything is locked. If the selected port is not available and no port is open,
    * only the settings button works. If it is available and no port is open, connect and settings
    * work. Otherwise the port is connected: disconnect and reset work, and the terminal can take
    * focus.
    */
   protected void updateSerialButtons() {
      if (swingWorker != null && (swingWorker.isDownloadInProgress() || swingWorker.isResetInProgress())) {
         comboInterface.setEnabled(false);
         butConnect.setEnabled(false);
         butDisconnect.setEnabled(false);
         iconConnect.setEnabled(false);
         iconDisconnect.setEnabled(false);
         
         butReset.setEnabled(false);
         butSerialConfig.setEnabled(false);
         
         if (terminalArea != null) {
            terminalArea.setFocusBlocked(true);
         }
      } else {
         
         // Konfiguration der ausgewählten Schnittstelle anzeigen
         SerialPortInfo name = (SerialPortInfo) comboInterface.getSelectedItem();
         if (name != null) {
            textSerialConfig.setText(name.getConfigString());
         } else {
            textSerialConfig.setText(null);
         }
         
         // Wenn keine Schnittstelle verfügbar ist
         if (name == null) {
            comboInterface.setEnabled(false);
            butConnect.setEnabled(false);
            butDisconnect.setEnabled(false);
            iconConnect.setEnabled(false);
            iconDisconnect.setEnabled(false);
            
            butReset.setEnabled(false);
            butSerialConfig.setEnabled(false);
            
            if (terminalArea != null) {
               terminalArea.setFocusBlocked(true);
            }
            
            // Schnittstelle nicht verfügbar
         } else if (!serialInterface.isInterfaceAvailable(name) && serialInterface.getPort() == null) {
            comboInterface.setEnabled(false);
            butConnect.setEnabled(false);
            butDisconnect.setEnabled(false);
            iconConnect.setEnabled(false);
            iconDisconnect.setEnabled(false);
            
            butReset.setEnabled(false);
            butSerialConfig.setEnabled(true);
            
            if (terminalArea != null) {
               terminalArea.setFocusBlocked(true);
            }
            
            // Schnittstelle verfügbar und nicht verbunden
         } else if (serialInterface.isInterfaceAvailable(name) && serialInterface.getPort() == null) {
            comboInterface.setEnabled(true);
            butConnect.setEnabled(true);
            butDisconnect.setEnabled(false);
            iconConnect.setEnabled(true);
            iconDisconnect.setEnabled(false);
            
            butReset.setEnabled(false);
            butSerialConfig.setEnabled(true);
            
            if (terminalArea != null) {
               terminalArea.setFocusBlocked(true);
            }
            
            // Schnittstelle verbunden
         } else {
            comboInterface.setEnabled(false);
            butConnect.setEnabled(false);
            butDisconnect.setEnabled(true);
            iconConnect.setEnabled(false);
            iconDisconnect.setEnabled(true);
            
            butReset.setEnabled(true);
            butSerialConfig.setEnabled(false);
            
            if (terminalArea != null) {
               terminalArea.setFocusBlocked(false);
            }
         }
      }
   }
   
   /**
    * Focus moves to the terminal only when it exists and updateSerialButtons has not blocked it,
    * which is the case only while connected.
    */
   public void setFocusToTerminal() {
      if (terminalArea == null) {
         return;
      }
      
      if (terminalArea.isFocusBlocked()) {
         return;
      }
      
      terminalArea.requestFocus();
   }
   
   /**
    * Rebuilds the combo model from the current interface list but keeps the selected entry even
    * after its port has gone. In that case the list is copied, the old selection added and the
    * result sorted in SerialPortInfo's natural order. On the first call nothing is selected yet,
    * so the first port is chosen. Membership uses equals.
    */
   protected void updateComboInterface() {
      
      // verfügbare serielle Interfaces werden aktualisiert
      boolean update = false;
      
      ArrayList<SerialPortInfo> names = null;
      SerialPortInfo selected = (SerialPortInfo) comboInterface.getSelectedItem();
      ArrayList<SerialPortInfo> avail = serialInterface.getInterfaceNameList();
      // ausgewählte Schnittstelle behalten, auch wenn sie nicht mehr verfügbar ist
      if (avail.contains(selected)) {
         names = avail;
      } else {
         names = new ArrayList<>(avail);
         if (selected != null) {
            names.add(selected);
         }
         Collections.sort(names);
      }
      // A new model each time; setting the selection afterwards also fires the combo's action
      // listener, which calls updateSerialButtons.
      comboInterface.setModel(new DefaultComboBoxModel(names.toArray()));
      if (selected != null) {
         comboInterface.setSelectedItem(selected);
         comboInterface.validate();
         comboInterface.repaint();
      } else if (!names.isEmpty()) {
         // Programmstart, bzw. Erstaufruf,   Auswahl der ersten Schnittstelle aus der Liste
         comboInterface.setSelectedIndex(0);
         selected = (SerialPortInfo) comboInterface.getSelectedItem();
      }
      
      if (selected != null) {
         textSerialConfig.setText(selected.getConfigString());
         panSerialInterface.validate();
         panSerialInterface.repaint();
      }
   }
   
   /**
    * Chooses by priority. A running download allows only stop. A running reset locks everything.
    * No connection locks everything. With a connection but no program file or zero bytes, only
    * reset works. With a connection and data, reset, start and the reset checkbox work.
    */
   protected void updateDownloadButtons() {
      
      // Download oder Reset in Arbeit
      if (swingWorker != null) {
         if (swingWorker.isDownloadInProgress()) {
            butReset.setEnabled(false);
            
            butDownloadStart.setEnabled(false);
            iconDownload.setEnabled(false);
            butDownloadStop.setEnabled(true);
            iconStop.setEnabled(true);
            
            chkResetBeforeDownload.setEnabled(false);
            return;
         } else if (swingWorker.isResetInProgress()) {
            butReset.setEnabled(false);
            
            butDownloadStart.setEnabled(false);
            iconDownload.setEnabled(false);
            butDownloadStop.setEnabled(false);
            iconStop.setEnabled(false);
            
            chkResetBeforeDownload.setEnabled(false);
            return;
         }
      }
      
      // nicht verbunden
      if (!serialInterface.isConnected()) {
         butReset.setEnabled(false);
         
         butDownloadStart.setEnabled(false);
         iconDownload.setEnabled(false);
         butDownloadStop.setEnabled(false);
         iconStop.setEnabled(false);
         
         chkResetBeforeDownload.setEnabled(false);
      } else if (programFile == null || programFile.getMemoryLength() <= 0) {
         butReset.setEnabled(true);
         
         butDownloadStart.setEnabled(false);
         iconDownload.setEnabled(false);
         butDownloadStop.setEnabled(false);
         iconStop.setEnabled(false);
         
         chkResetBeforeDownload.setEnabled(false);
      } else {
         butReset.setEnabled(true);
         
         butDownloadStart.setEnabled(true);
         iconDownload.setEnabled(true);
         butDownloadStop.setEnabled(false);
         iconStop.setEnabled(false);
         
         chkResetBeforeDownload.setEnabled(true);
      }
   }
   
   /**
    * Fills the size field. With no program file name it shows nothing. A length of 0 shows "0
    * Bytes, Datei fehlerhaft". A positive length with an error list shows the length marked as
    * faulty. Otherwise it shows the size with the file's modification text as tooltip. In the
    * faulty cases the tooltip holds the first error.
    */
   protected void updateTextHexSize() {
      ArrayList<String> errList = programFile.getErrorList();
      
      // textHexSize wird aktualisiert
      if (programFile == null || dialogSelectProgramFile == null
         || dialogSelectProgramFile.getFileName() == null) {
         
         // Programmdatei nicht bekannt
         textHexSize.setText(null);
         textHexSize.setToolTipText(null);
      } else {
         // erste Fehlermeldung zusammenstellen
         String err = null;
         if (programFile.getErrorList() != null && programFile.getErrorList().size() > 0) {
            StringBuilder sb = new StringBuilder(128);
            for (int i = 0; i < errList.size(); i++) {
               if (programFile.getErrorList().get(i) instanceof String && sb.length() == 0) {
                  sb.append("Erster ");
                  sb.append(errList.get(i));
               }
            }
            err = sb.toString();
         }
         
         // 0 Bytes
         if (programFile.getMemoryLength() == 0) {
            textHexSize.setText("0 Bytes, Datei fehlerhaft");
            textHexSize.setToolTipText(err);
         } // Fehlerhaft => Länge und Erstfehler anzeigen
         else if (programFile.getErrorList() != null && programFile.getMemoryLength() > 0) {
            textHexSize.setText(programFile.getMemoryLength() + " Bytes, Datei fehlerhaft");
            textHexSize.setToolTipText(err);
         } // Alles OK => Programmgröße und kein Fehler anzeigen
         else {
            textHexSize.setText(programFile.getMemoryLength() + " Bytes, keine Fehler");
            textHexSize.setToolTipText(programFile.getLastModifiedString());
         }
      }
   }
   
   /**
    * Only the bare name; the folder is kept separately in the dialog.
    */
   public String getProgramFileName() {
      return dialogSelectProgramFile.getFileName();
   }
   
   public SerialPortInfo getSerialPortInfo() {
      return serialPortInfo;
   }
   
   // =====================================================
   // ======                                         ======
   // ======          ActionListener EasyProgrammer  ======
   // ======                                         ======
   // =====================================================
   private void comboInterface(java.awt.event.ActionEvent evt) {
      updateSerialButtons();
   }
   
   // =====================================================
   // ======                                         ======
   // ======          SwingWorker Callbacks          ======
   // ======                                         ======
   // =====================================================
   public void execSwingWorkerProcess(SwingWorkerTyp swt, MessageTyp mt, List<String> chunks) {
      switch (swt) {
         case REFRESH:
         case CONNECT:
         case LOADPROGRAMFILE:
            switch (chunks.size()) {
               case 1:
                  setUserMessage(chunks.get(0));
                  return;
               case 2:
                  setUserMessage(chunks.get(0));
                  setStatus(chunks.get(1));
                  return;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      throw new RuntimeException("execSwingWorkerProcess - Unknown Typ/Message");
   }
   
   /**
    * Maps a finished job's result code to user messages and control states. For LOADPROGRAMFILE, 0
    * means success and -1 means no Intel-hex file. -2 means format errors, shown as for example
    * "1234 Bytes, 3 Fehler" with the first error as tooltip. -3 is a format error without details,
    * and other values are internal errors. DOWNLOAD and RESET are not handled here and throw.
    */
   public void execSwingWorkerDone(SwingWorkerTyp swt, int result) {
      switch (swt) {
         case REFRESH:
            updateComboInterface();
            updateSerialButtons();
            if (result == 0) {
               setUserMessage("Aktualisierung erfolgreich beendet");
            } else {
               setUserMessage("Fehler bei der Aktualisierung");
            }
            break;
         case CONNECT:
            switch (result) {
               case 0:
                  // serialPortInfo was set by buttonConnect before the worker started, so its name
                  // is the port that was just opened.
                  setUserMessage("Verbindung zu '" + serialPortInfo.getName() + "' erfolgreich geöffnet");
                  break;
               default:
                  setUserMessage("Fehler: Schnittstelle kann nicht geöffnet werden");
                  break;
            }
            
            // Buttons an den Verbindungsstatus anpassen
            updateButtons();
            updateSerialButtons();
            break;
         case LOADPROGRAMFILE:
            switch (result) {
               case 0:
                  textHexSize.setText(programFile.getMemoryLength() + " Bytes, keine Fehler");
                  textHexSize.setToolTipText(null);
                  setUserMessage("Programmdatei '" + dialogSelectProgramFile.getFileName() + "' erfolgreich geladen");
                  break;
               case -1:
                  textHexSize.setText(programFile.getMemoryLength() + " Bytes, Datei fehlerhaft");
                  textHexSize.setToolTipText(null);
                  setUserMessage("Fehlerhafte Programmdatei (keine Intel-Hex Datei?)");
                  break;
               case -2:
                  if (programFile.getErrorList() == null) {
                     textHexSize.setText(programFile.getMemoryLength() + " Bytes, Datei fehlerhaft");
                     textHexSize.setToolTipText(null);
                  } else {
                     ArrayList<String> errList = programFile.getErrorList();
                     textHexSize.setText(programFile.getMemoryLength() + " Bytes, " + errList.size() + " Fehler");
                     StringBuilder sb = new StringBuilder(128);
                     for (int i = 0; i < errList.size(); i++) {
                        if (errList.get(i) instanceof String && sb.length() == 0) {
                           sb.append("Erster ");
                           sb.append(errList.get(i));
                        }
                     }
                     textHexSize.setToolTipText(sb.toString());
                  }
                  setUserMessage("Fehlerhafte Programmdatei (Intel-Hex Formatfehler)");
                  break;
               case -3:
                  textHexSize.setText(programFile.getMemoryLength() + " Bytes, Datei fehlerhaft");
                  textHexSize.setToolTipText(null);
                  setUserMessage("Fehlerhafte Programmdatei (Intel-Hex Formatfehler)");
                  break;
               default:
                  textHexSize.setText(programFile.getMemoryLength() + " Bytes, Datei fehlerhaft");
                  textHexSize.setToolTipText(null);
                  setUserMessage("Laden fehlgeschlagen (interner Fehler " + result + ")");
                  break;
            }
            break;
         default:
            throw new RuntimeException("execSwingWorkerDone - Unknown typ/result");
      }
   }
   
   /**
    * Delegates without the isUsed check that startSwingWorker performs; how the later start is
    * scheduled is up to the worker.
    */
   public void startSwingWorkerLater(SwingWorkerTyp typ) {
      swingWorker.startLater(typ);
   }
   
   /**
    * Only one job at a time: a worker still in use makes this throw. All callers in this class
    * catch that and print it to standard error, so the request is dropped.
    */
   public void startSwingWorker(SwingWorkerTyp typ) throws Exception {
      if (swingWorker.isUsed()) {
         throw new Exception("SwingWorker already used");
      }
      swingWorker.start(typ);
   }
   
   /**
    * Progress bar cleared, then the interface list is refreshed in the background; the combo box
    * and buttons are updated in execSwingWorkerDone.
    */
   private void buttonRefresh(java.awt.event.ActionEvent evt) {
      setProgressBar(-1);

      try {
         startSwingWorker(SwingWorkerTyp.REFRESH);
      } catch (Exception ex) {
         System.err.println("Cannot execute 'refresh' (" + ex.getMessage() + ")");
      }
   }
   
   /**
    * The selected entry is stored first, because the CONNECT result message reads serialPortInfo.
    */
   private void buttonConnect(java.awt.event.ActionEvent evt) {
      
      // ComboBox ist Schnittstelle
      serialPortInfo = (SerialPortInfo) comboInterface.getSelectedItem();

      setProgressBar(-1);
      
      try {
         startSwingWorker(SwingWorkerTyp.CONNECT);
      } catch (Exception ex) {
         System.err.println("Cannot execute 'connect' (" + ex.getMessage() + ")");
      }
   }
   
   /**
    * Disconnecting runs directly on the event thread, without the worker. All three update methods
    * run afterwards so connect, refresh and the combo box become available again.
    */
   private void buttonDisconnect(java.awt.event.ActionEvent evt) {
      serialInterface.disconnect();
      setUserMessage("Verbindung geschlossen");
      
      // 'disconnect' setzen logischerweise 'connect' frei
      updateButtons();
      updateSerialButtons();
      updateDownloadButtons();
      
      setProgressBar(-1);
   }
   
   /**
    * Cancelling the dialog leaves the current file and field untouched. After OK, the field shows
    * the name, the tooltip shows the full path, and the file is loaded in the background.
    */
   private void buttonSelectProgramFile(java.awt.event.ActionEvent evt) {
      setProgressBar(-1);
      dialogSelectProgramFile.setVisible(true);
      if (!dialogSelectProgramFile.isPressedOK()) {
         return;                 // Datei wurde nicht gewählt
      }
      tfProgramFileName.setText(dialogSelectProgramFile.getFileName());
      tfProgramFileName.setToolTipText(dialogSelectProgramFile.getFolderName()
         + dialogSelectProgramFile.getFileName());

      try {
         startSwingWorker(SwingWorkerTyp.LOADPROGRAMFILE);
      } catch (Exception ex) {
         System.err.println("Cannot execute 'select program file' (" + ex.getMessage() + ")");
      }
   }
   
   /**
    * Handles text commands with exact, case-sensitive matching. "download" and "connect" are
    * refused in the wrong connection state, otherwise they run the button handlers. "send_x"
    * writes the single character x, so "send_a" sends 'a' while "send_ab" is invalid. The "start
    * ..." replies only say the job was requested; if the worker is busy, the refusal goes to
    * standard error only.
    */
   public String handleServerRequest(String command) {
      if (command.equals("download")) {
         if (!serialInterface.isConnected()) {
            return "download fails, target not connected";
         }
         buttonDownloadStart(null);
         return "start download";
         
      } else if (command.equals("connect")) {
         if (serialInterface.isConnected()) {
            return "target is already connected";
         }
         buttonConnect(null);
         return "start connect";
      } // command="send_x"
      else if (command.startsWith("send_") && command.length() == 6) {
         // Index 5 is the character right after the five-character prefix "send_", the only one a
         // six-character command can carry.
         char c = command.charAt(5);   // 5 ist Char-Position
         serialInterface.write(this, c);
         return c + " gesendet";
      } else {
         return "error (unvalid request)";
      }
   }
   
   /**
    * Slow download mode is set before every GUI download.
    */
   private void buttonDownloadStart(java.awt.event.ActionEvent evt) {
      setProgressBar(-1);
      programFile.setDownloadModeFast(false);

      try {
         startSwingWorker(SwingWorkerTyp.DOWNLOAD);
      } catch (Exception ex) {
         System.err.println("Cannot execute 'Download' (" + ex.getMessage() + ")");
      }
   }
   
   /**
    * Only a running download can be stopped; a running reset is left alone.
    */
   private void buttonStop(java.awt.event.ActionEvent evt) {
      if (swingWorker == null) {
         return;
      }
      if (swingWorker.isDownloadInProgress()) {
         swingWorker.stopDownload();
         return;
      }
   }
   
   /**
    * Runs the reset through the worker like the other jobs, so it is refused while another job is
    * active.
    */
   private void buttonReset(java.awt.event.ActionEvent evt) {
      setProgressBar(-1);

      try {
         startSwingWorker(SwingWorkerTyp.RESET);
      } catch (Exception ex) {
         System.err.println("Cannot execute 'reset' (" + ex.getMessage() + ")");
      }
   }
   
   /**
    * A negative value clears the bar and hides its text. Values from 0 to 99 show a right-aligned
    * percent, for example 42 becomes " 42 %". 100 or more shows "Fertig".
    */
   protected void setProgressBar(int value) {
      if (value < 0) {
         progressBar.setValue(0);
         progressBar.setStringPainted(false);
         progressBar.setString(null);
      } else {
         progressBar.setValue(value);
         progressBar.setStringPainted(true);
         if (value < 100) {
            progressBar.setString(String.format("%3d %%", value));
         } else {
            progressBar.setString("Fertig");
         }
      }
   }
   
   public void copyToClipBoard() {
      terminalArea.copyToClipBoard();
   }
   
   public void cleanTerminalContent() {
      // After the terminal content is deleted, the window is invalidated and repainted so the
      // empty view appears.
      terminalArea.deleteContent();
      invalidate();
      repaint();
   }
   
   /**
    * The checkbox, not the resetBeforeDownload field, decides GUI downloads; the field only set
    * its start state.
    */
   public boolean isResetBeforeDownloadSelected() {
      return chkResetBeforeDownload.isSelected();
   }
   
   // =====================================================
   // ======                                         ======
   // ======       generated code (do not change)    ======
   // ======                                         ======
   // =====================================================
   private javax.swing.JComboBox comboInterface;

   private javax.swing.JTextField tfProgramFileName;
   private javax.swing.JTextField textUserMessage;
   /**
    * Loaded in initInGUIMode before initComponents, which installs it as the window icon.
    */
   private Image appIcon;
   private javax.swing.JButton butConnect;
   private javax.swing.JButton butDisconnect;
   private javax.swing.JButton butDownloadProperties;
   private javax.swing.JButton butDownloadStart;
   private javax.swing.JButton butDownloadStop;
   private javax.swing.JButton butProperties;
   private javax.swing.JButton butRefresh;
   private javax.swing.JButton butReset;
   private javax.swing.JButton butSelectProgramFile;
   private javax.swing.JButton butSerialConfig;
   private javax.swing.JCheckBox chkResetBeforeDownload;
   private javax.swing.Box.Filler filler1;
   private javax.swing.Box.Filler filler2;
   private javax.swing.Box.Filler filler3;
   private javax.swing.Box.Filler filler4;
   private javax.swing.Box.Filler filler5;
   private javax.swing.Box.Filler filler6;
   private javax.swing.JButton iconAbout;
   private javax.swing.JButton iconCleanTerminal;
   private javax.swing.JButton iconConnect;
   private javax.swing.JButton iconCopy;
   private javax.swing.JButton iconDisconnect;
   private javax.swing.JButton iconDownload;
   private javax.swing.JButton iconFileOpen;
   private javax.swing.JButton iconPaste;
   private javax.swing.JButton iconProperties;
   private javax.swing.JButton iconRefresh;
   private javax.swing.JButton iconStop;
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel5;
   private javax.swing.JLabel jLabel6;
   private javax.swing.JLabel jLabel7;
   private javax.swing.JLabel jLabel8;
   private javax.swing.JPanel jPanel3;
   private javax.swing.JPanel jPanel4;
   private javax.swing.JPopupMenu.Separator jSeparator1;
   private javax.swing.JPopupMenu.Separator jSeparator2;
   private javax.swing.JPopupMenu.Separator jSeparator3;
   private javax.swing.JMenuItem jmiHelp;
   private javax.swing.JMenuItem jmiMonitor;
   private javax.swing.JPanel jpanGlobalButtons;
   private javax.swing.JPanel jpanSerialConfig;
   private javax.swing.JMenuBar menuBar;
   private javax.swing.JMenuItem menuCopy;
   private javax.swing.JMenuItem menuDeleteTerminalContent;
   private javax.swing.JMenu menuEdit;
   private javax.swing.JMenuItem menuEditProperties;
   private javax.swing.JMenuItem menuExit;
   private javax.swing.JMenu menuFile;
   private javax.swing.JMenuItem menuFileOpen;
   private javax.swing.JMenu menuHelp;
   private javax.swing.JMenuItem menuPaste;
   private javax.swing.JMenuItem menuSerialProperties;
   private javax.swing.JPanel panCenter;
   private javax.swing.JPanel panCenterCenter;
   private javax.swing.JPanel panCenterNorth;
   private javax.swing.JPanel panCenterSouth;
   private javax.swing.JPanel panDownload;
   private javax.swing.JPanel panGlobal;
   private javax.swing.JPanel panProgramFile;
   private javax.swing.JPanel panSerialInterface;
   private javax.swing.JPanel panSerialInterface2;
   private javax.swing.JPanel panSerialInterfaceEast;
   private javax.swing.JPanel panSerialInterfaceButtons;
   private javax.swing.JPanel panSouth;
   private javax.swing.JPanel panSouthSouth;
   private javax.swing.JProgressBar progressBar;
   private javax.swing.JTextField textHexSize;
   private javax.swing.JTextField textSerialConfig;
   private javax.swing.JTextField textStatus;
   private javax.swing.JPanel textTerminal;
   private javax.swing.JToolBar toolBar;
   
   /**
    * Erzeugt und konfiguriert die Komponenten des Hauptfensters.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      // All widgets are created first and configured and nested below. Event listeners only
      // forward to the on* handlers near the end of the class.
      toolBar = new javax.swing.JToolBar();
      iconFileOpen = new javax.swing.JButton();
      jLabel7 = new javax.swing.JLabel();
      iconRefresh = new javax.swing.JButton();
      jLabel1 = new javax.swing.JLabel();
      iconConnect = new javax.swing.JButton();
      iconDisconnect = new javax.swing.JButton();
      jLabel5 = new javax.swing.JLabel();
      iconCopy = new javax.swing.JButton();
      iconPaste = new javax.swing.JButton();
      iconProperties = new javax.swing.JButton();
      iconCleanTerminal = new javax.swing.JButton();
      jLabel6 = new javax.swing.JLabel();
      iconDownload = new javax.swing.JButton();
      iconStop = new javax.swing.JButton();
      jLabel8 = new javax.swing.JLabel();
      iconAbout = new javax.swing.JButton();
      panCenter = new javax.swing.JPanel();
      panCenterNorth = new javax.swing.JPanel();
      panSerialInterface = new javax.swing.JPanel();
      panSerialInterface2 = new javax.swing.JPanel();
      comboInterface = new javax.swing.JComboBox<>();
      panSerialInterfaceEast = new javax.swing.JPanel();
      panSerialInterfaceButtons = new javax.swing.JPanel();
      butConnect = new javax.swing.JButton();
      butDisconnect = new javax.swing.JButton();
      jpanSerialConfig = new javax.swing.JPanel();
      filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0),
         new java.awt.Dimension(10, 32767));
      textSerialConfig = new javax.swing.JTextField();
      butSerialConfig = new javax.swing.JButton();
      panProgramFile = new javax.swing.JPanel();
      butSelectProgramFile = new javax.swing.JButton();
      jPanel3 = new javax.swing.JPanel();
      tfProgramFileName = new javax.swing.JTextField();
      jPanel4 = new javax.swing.JPanel();
      textHexSize = new javax.swing.JTextField();
      panCenterCenter = new javax.swing.JPanel();
      textTerminal = new javax.swing.JPanel();
      panCenterSouth = new javax.swing.JPanel();
      panDownload = new javax.swing.JPanel();
      butReset = new javax.swing.JButton();
      filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 0),
         new java.awt.Dimension(20, 32767));
      chkResetBeforeDownload = new javax.swing.JCheckBox();
      butDownloadStart = new javax.swing.JButton();
      filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0),
         new java.awt.Dimension(10, 32767));
      butDownloadStop = new javax.swing.JButton();
      filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 0),
         new java.awt.Dimension(20, 32767));
      butDownloadProperties = new javax.swing.JButton();
      panGlobal = new javax.swing.JPanel();
      filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 12), new java.awt.Dimension(0, 12),
         new java.awt.Dimension(32767, 10));
      jpanGlobalButtons = new javax.swing.JPanel();
      butProperties = new javax.swing.JButton();
      butRefresh = new javax.swing.JButton();
      filler6 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 4), new java.awt.Dimension(0, 4),
         new java.awt.Dimension(32767, 10));
      panSouth = new javax.swing.JPanel();
      panSouthSouth = new javax.swing.JPanel();
      progressBar = new javax.swing.JProgressBar();
      textUserMessage = new javax.swing.JTextField();
      textStatus = new javax.swing.JTextField();
      menuBar = new javax.swing.JMenuBar();
      menuFile = new javax.swing.JMenu();
      menuFileOpen = new javax.swing.JMenuItem();
      jSeparator1 = new javax.swing.JPopupMenu.Separator();
      menuExit = new javax.swing.JMenuItem();
      menuEdit = new javax.swing.JMenu();
      menuEditProperties = new javax.swing.JMenuItem();
      menuSerialProperties = new javax.swing.JMenuItem();
      jSeparator2 = new javax.swing.JPopupMenu.Separator();
      menuCopy = new javax.swing.JMenuItem();
      menuPaste = new javax.swing.JMenuItem();
      jSeparator3 = new javax.swing.JPopupMenu.Separator();
      menuDeleteTerminalContent = new javax.swing.JMenuItem();
      menuHelp = new javax.swing.JMenu();
      jmiHelp = new javax.swing.JMenuItem();
      jmiMonitor = new javax.swing.JMenuItem();

      // Closing the window ends the JVM, while the Exit menu entry only hides and disposes the
      // frame.
      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      setTitle("EasyProgrammer (JSSC)");
      // appIcon must already be loaded at this point; initInGUIMode does that before calling this
      // method.
      setIconImage(appIcon);
      setName("EasyProgrammer"); // NOI18N
      setPreferredSize(new java.awt.Dimension(700, 383));

      toolBar.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));
      toolBar.setRollover(true);

      // Each icon URL from getResource is passed straight to ImageIcon, so every listed icon file
      // must exist under this classpath path.
      iconFileOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Open24.gif"))); // NOI18N
      iconFileOpen.setToolTipText("Datei öffnen");
      iconFileOpen.setBorderPainted(false);
      iconFileOpen.setFocusable(false);
      iconFileOpen.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconFileOpen.setMargin(new java.awt.Insets(1, 5, 1, 5));
      iconFileOpen.setMaximumSize(new java.awt.Dimension(30, 24));
      iconFileOpen.setMinimumSize(new java.awt.Dimension(30, 24));
      iconFileOpen.setPreferredSize(new java.awt.Dimension(30, 24));
      iconFileOpen.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconFileOpen.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconFileOpen(evt);
         }
      });
      toolBar.add(iconFileOpen);

      // Fixed 10x10 empty labels act as spacers between toolbar groups.
      jLabel7.setMaximumSize(new java.awt.Dimension(10, 10));
      jLabel7.setMinimumSize(new java.awt.Dimension(10, 10));
      jLabel7.setPreferredSize(new java.awt.Dimension(10, 10));
      toolBar.add(jLabel7);

      iconRefresh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Refresh24.gif"))); // NOI18N
      iconRefresh.setToolTipText("Aktualisieren");
      iconRefresh.setBorderPainted(false);
      iconRefresh.setFocusable(false);
      iconRefresh.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconRefresh.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconRefresh.setMaximumSize(new java.awt.Dimension(30, 24));
      iconRefresh.setMinimumSize(new java.awt.Dimension(30, 24));
      iconRefresh.setPreferredSize(new java.awt.Dimension(30, 24));
      iconRefresh.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconRefresh.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconRefresh(evt);
         }
      });
      toolBar.add(iconRefresh);

      jLabel1.setMaximumSize(new java.awt.Dimension(10, 10));
      jLabel1.setMinimumSize(new java.awt.Dimension(10, 10));
      jLabel1.setPreferredSize(new java.awt.Dimension(10, 10));
      toolBar.add(jLabel1);

      iconConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/connect24.png"))); // NOI18N
      iconConnect.setToolTipText("Mit µC-System verbinden");
      iconConnect.setBorderPainted(false);
      iconConnect.setFocusable(false);
      iconConnect.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconConnect.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconConnect.setMaximumSize(new java.awt.Dimension(30, 24));
      iconConnect.setMinimumSize(new java.awt.Dimension(30, 24));
      iconConnect.setPreferredSize(new java.awt.Dimension(30, 24));
      iconConnect.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconConnect.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconConnect(evt);
         }
      });
      toolBar.add(iconConnect);

      iconDisconnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/disconnect24.png"))); // NOI18N
      iconDisconnect.setToolTipText("Von µC-System trennen");
      iconDisconnect.setBorderPainted(false);
      iconDisconnect.setFocusable(false);
      iconDisconnect.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconDisconnect.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconDisconnect.setMaximumSize(new java.awt.Dimension(30, 24));
      iconDisconnect.setMinimumSize(new java.awt.Dimension(30, 24));
      iconDisconnect.setPreferredSize(new java.awt.Dimension(30, 24));
      iconDisconnect.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconDisconnect.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconDisconnect(evt);
         }
      });
      toolBar.add(iconDisconnect);

      jLabel5.setMaximumSize(new java.awt.Dimension(10, 10));
      jLabel5.setMinimumSize(new java.awt.Dimension(10, 10));
      jLabel5.setPreferredSize(new java.awt.Dimension(10, 10));
      toolBar.add(jLabel5);

      iconCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Copy24.gif"))); // NOI18N
      iconCopy.setToolTipText("Terminal-Inhalt in die Zwischenablage kopieren");
      iconCopy.setBorderPainted(false);
      iconCopy.setFocusable(false);
      iconCopy.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconCopy.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconCopy.setMaximumSize(new java.awt.Dimension(30, 24));
      iconCopy.setMinimumSize(new java.awt.Dimension(30, 24));
      iconCopy.setPreferredSize(new java.awt.Dimension(30, 24));
      iconCopy.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconCopy.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconCopy(evt);
         }
      });
      toolBar.add(iconCopy);

      iconPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Paste24.gif"))); // NOI18N
      iconPaste.setToolTipText("Inhalt der Zwischenablage als Terminal-Eingabe verwenden");
      iconPaste.setBorderPainted(false);
      // Paste starts disabled, and no code in this class enables it.
      iconPaste.setEnabled(false);
      iconPaste.setFocusable(false);
      iconPaste.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconPaste.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconPaste.setMaximumSize(new java.awt.Dimension(30, 24));
      iconPaste.setMinimumSize(new java.awt.Dimension(30, 24));
      iconPaste.setPreferredSize(new java.awt.Dimension(30, 24));
      iconPaste.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconPaste.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconPaste(evt);
         }
      });
      toolBar.add(iconPaste);

      iconProperties.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Preferences24.gif"))); // NOI18N
      iconProperties.setToolTipText("Terminal Einstellungen verändern");
      iconProperties.setBorderPainted(false);
      // The terminal-properties icon starts disabled, and its handler onIconProperties is empty.
      iconProperties.setEnabled(false);
      iconProperties.setFocusable(false);
      iconProperties.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconProperties.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconProperties.setMaximumSize(new java.awt.Dimension(30, 24));
      iconProperties.setMinimumSize(new java.awt.Dimension(30, 24));
      iconProperties.setPreferredSize(new java.awt.Dimension(30, 24));
      iconProperties.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconProperties(evt);
         }
      });
      toolBar.add(iconProperties);

      iconCleanTerminal.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/CleanTerminal24.png"))); // NOI18N
      iconCleanTerminal.setToolTipText("Terminalinhalt löschen");
      iconCleanTerminal.setBorderPainted(false);
      // Enabled by updateButtons once the GUI has run its first update.
      iconCleanTerminal.setEnabled(false);
      iconCleanTerminal.setFocusable(false);
      iconCleanTerminal.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconCleanTerminal.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconCleanTerminal.setMaximumSize(new java.awt.Dimension(30, 24));
      iconCleanTerminal.setMinimumSize(new java.awt.Dimension(30, 24));
      iconCleanTerminal.setPreferredSize(new java.awt.Dimension(30, 24));
      iconCleanTerminal.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconCleanTerminal.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconCleanTerminal(evt);
         }
      });
      toolBar.add(iconCleanTerminal);

      jLabel6.setMaximumSize(new java.awt.Dimension(10, 10));
      jLabel6.setMinimumSize(new java.awt.Dimension(10, 10));
      jLabel6.setPreferredSize(new java.awt.Dimension(10, 10));
      toolBar.add(jLabel6);

      iconDownload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Download24.png"))); // NOI18N
      iconDownload.setToolTipText("Download Hex-File");
      iconDownload.setBorderPainted(false);
      // Download and stop icons start disabled; updateDownloadButtons enables them from connection
      // and worker state.
      iconDownload.setEnabled(false);
      iconDownload.setFocusable(false);
      iconDownload.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconDownload.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconDownload.setMaximumSize(new java.awt.Dimension(30, 24));
      iconDownload.setMinimumSize(new java.awt.Dimension(30, 24));
      iconDownload.setPreferredSize(new java.awt.Dimension(30, 24));
      iconDownload.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconDownload.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconDownload(evt);
         }
      });
      toolBar.add(iconDownload);

      iconStop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Stop24.png"))); // NOI18N
      iconStop.setToolTipText("Stop");
      iconStop.setBorderPainted(false);
      iconStop.setEnabled(false);
      iconStop.setFocusable(false);
      iconStop.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconStop.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconStop.setMaximumSize(new java.awt.Dimension(30, 24));
      iconStop.setMinimumSize(new java.awt.Dimension(30, 24));
      iconStop.setPreferredSize(new java.awt.Dimension(30, 24));
      iconStop.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconStop.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconStop(evt);
         }
      });
      toolBar.add(iconStop);

      jLabel8.setMaximumSize(new java.awt.Dimension(10, 10));
      jLabel8.setMinimumSize(new java.awt.Dimension(10, 10));
      jLabel8.setPreferredSize(new java.awt.Dimension(10, 10));
      toolBar.add(jLabel8);

      iconAbout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/About24.gif"))); // NOI18N
      iconAbout.setToolTipText("Über EasyProgrammer (Version...)");
      iconAbout.setBorderPainted(false);
      iconAbout.setFocusable(false);
      iconAbout.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      iconAbout.setMargin(new java.awt.Insets(1, 10, 1, 10));
      iconAbout.setMaximumSize(new java.awt.Dimension(30, 24));
      iconAbout.setMinimumSize(new java.awt.Dimension(30, 24));
      iconAbout.setPreferredSize(new java.awt.Dimension(30, 24));
      iconAbout.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      iconAbout.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onIconAbout(evt);
         }
      });
      toolBar.add(iconAbout);

      getContentPane().add(toolBar, java.awt.BorderLayout.PAGE_START);

      panCenter.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
      panCenter.setLayout(new java.awt.BorderLayout());

      panCenterNorth.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
      panCenterNorth.setLayout(new java.awt.BorderLayout());

      panSerialInterface.setBorder(javax.swing.BorderFactory.createTitledBorder("Serielle Schnittstelle"));
      panSerialInterface.setLayout(new java.awt.BorderLayout());

      // This BorderLayout is replaced by SlidingWidthLayout in initInGUIMode after this method
      // returns.
      panSerialInterface2.setLayout(new java.awt.BorderLayout());

      comboInterface.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 1, 2, 1));
      // Swing also fires this listener on programmatic selection changes. updateComboInterface
      // therefore runs updateSerialButtons even during initialisation, before terminalArea and
      // swingWorker exist, and those fields are null-checked there.
      comboInterface.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onComboInterface(evt);
         }
      });
      panSerialInterface2.add(comboInterface, java.awt.BorderLayout.NORTH);

      panSerialInterface.add(panSerialInterface2, java.awt.BorderLayout.CENTER);

      panSerialInterfaceEast.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));

      panSerialInterfaceButtons.setLayout(new java.awt.GridLayout(1, 0, 5, 0));

      butConnect.setText("Verbinden");
      butConnect.setEnabled(false);
      butConnect.setMargin(new java.awt.Insets(3, 10, 3, 10));
      butConnect.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonConnect(evt);
         }
      });
      panSerialInterfaceButtons.add(butConnect);

      butDisconnect.setText("Trennen");
      butDisconnect.setEnabled(false);
      butDisconnect.setMargin(new java.awt.Insets(3, 3, 3, 3));
      butDisconnect.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonDisconnect(evt);
         }
      });
      panSerialInterfaceButtons.add(butDisconnect);

      panSerialInterfaceEast.add(panSerialInterfaceButtons);

      jpanSerialConfig.add(filler4);

      textSerialConfig.setEditable(false);
      // Placeholder text; updateComboInterface and updateSerialButtons replace it with the
      // selected port's configuration.
      textSerialConfig.setText("115200,none,1.5");
      textSerialConfig.setFocusable(false);
      textSerialConfig.setMargin(new java.awt.Insets(0, 5, 0, 5));
      textSerialConfig.setMinimumSize(new java.awt.Dimension(120, 27));
      textSerialConfig.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            textSerialConfigActionPerformed(evt);
         }
      });
      jpanSerialConfig.add(textSerialConfig);

      panSerialInterfaceEast.add(jpanSerialConfig);

      butSerialConfig.setText("Einstellungen");
      butSerialConfig.setMargin(new java.awt.Insets(3, 3, 3, 3));
      butSerialConfig.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonSerialConfig(evt);
         }
      });
      panSerialInterfaceEast.add(butSerialConfig);

      panSerialInterface.add(panSerialInterfaceEast, java.awt.BorderLayout.EAST);

      panCenterNorth.add(panSerialInterface, java.awt.BorderLayout.PAGE_START);

      panProgramFile.setBorder(javax.swing.BorderFactory.createTitledBorder("Programmdatei (Hex-File)"));
      panProgramFile.setLayout(new java.awt.BorderLayout());

      butSelectProgramFile.setText("Datei");
      butSelectProgramFile.setMargin(new java.awt.Insets(3, 10, 3, 10));
      butSelectProgramFile.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onSelectProgramFile(evt);
         }
      });
      panProgramFile.add(butSelectProgramFile, java.awt.BorderLayout.WEST);

      jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 1, 3, 1));
      jPanel3.setLayout(new java.awt.GridLayout(1, 0));

      tfProgramFileName.setEditable(false);
      tfProgramFileName.setToolTipText("");
      tfProgramFileName.setFocusable(false);
      tfProgramFileName.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            tfProgramFileNameActionPerformed(evt);
         }
      });
      jPanel3.add(tfProgramFileName);

      panProgramFile.add(jPanel3, java.awt.BorderLayout.CENTER);

      jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 1, 3, 1));
      jPanel4.setMinimumSize(new java.awt.Dimension(40, 33));
      jPanel4.setLayout(new java.awt.GridLayout(1, 0));

      textHexSize.setEditable(false);
      textHexSize.setFocusable(false);
      jPanel4.add(textHexSize);

      panProgramFile.add(jPanel4, java.awt.BorderLayout.EAST);

      panCenterNorth.add(panProgramFile, java.awt.BorderLayout.PAGE_END);

      panCenter.add(panCenterNorth, java.awt.BorderLayout.NORTH);

      panCenterCenter.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 5, 5, 5));
      panCenterCenter.setLayout(new java.awt.GridLayout(1, 0));

      textTerminal.setBorder(javax.swing.BorderFactory.createTitledBorder("Terminal"));
      textTerminal.setLayout(new java.awt.GridLayout(1, 0));
      panCenterCenter.add(textTerminal);

      panCenter.add(panCenterCenter, java.awt.BorderLayout.CENTER);

      panCenterSouth.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
      panCenterSouth.setLayout(new java.awt.BorderLayout());

      panDownload.setBorder(javax.swing.BorderFactory.createTitledBorder("Zielsystem / Download"));
      panDownload.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

      butReset.setText("Reset");
      butReset.setEnabled(false);
      butReset.setMargin(new java.awt.Insets(5, 5, 5, 5));
      butReset.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonReset(evt);
         }
      });
      panDownload.add(butReset);
      panDownload.add(filler1);

      // Start value only; initInGUIMode sets it from resetBeforeDownload.
      chkResetBeforeDownload.setSelected(true);
      chkResetBeforeDownload.setText("Reset");
      chkResetBeforeDownload.setEnabled(false);
      panDownload.add(chkResetBeforeDownload);

      butDownloadStart.setText("Start");
      butDownloadStart.setEnabled(false);
      butDownloadStart.setMargin(new java.awt.Insets(5, 10, 5, 10));
      butDownloadStart.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onDownload(evt);
         }
      });
      panDownload.add(butDownloadStart);
      panDownload.add(filler3);

      butDownloadStop.setText("Stop");
      butDownloadStop.setEnabled(false);
      butDownloadStop.setMargin(new java.awt.Insets(5, 10, 5, 10));
      butDownloadStop.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonStop(evt);
         }
      });
      panDownload.add(butDownloadStop);
      panDownload.add(filler2);

      butDownloadProperties.setText("Einstellungen");
      // Stays disabled, and its handler onButtonDownloadProperties is empty.
      butDownloadProperties.setEnabled(false);
      butDownloadProperties.setMargin(new java.awt.Insets(5, 5, 5, 5));
      butDownloadProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonDownloadProperties(evt);
         }
      });
      panDownload.add(butDownloadProperties);

      panCenterSouth.add(panDownload, java.awt.BorderLayout.CENTER);

      panGlobal.setLayout(new java.awt.BorderLayout());

      panGlobal.add(filler5, java.awt.BorderLayout.PAGE_START);

      jpanGlobalButtons.setLayout(new java.awt.GridLayout(2, 1, 0, 5));

      butProperties.setText("Einstellungen µC");
      butProperties.setMargin(new java.awt.Insets(2, 2, 2, 2));
      // The focus-lost handler onFilePropertiesGainLost is empty.
      butProperties.addFocusListener(new java.awt.event.FocusAdapter() {
         public void focusLost(java.awt.event.FocusEvent evt) {
            onFilePropertiesGainLost(evt);
         }
      });
      butProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonProperties(evt);
         }
      });
      jpanGlobalButtons.add(butProperties);

      butRefresh.setText("Aktualisieren");
      butRefresh.setActionCommand("Refresh");
      butRefresh.setMargin(new java.awt.Insets(2, 2, 2, 2));
      butRefresh.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onRefresh(evt);
         }
      });
      jpanGlobalButtons.add(butRefresh);

      panGlobal.add(jpanGlobalButtons, java.awt.BorderLayout.CENTER);
      panGlobal.add(filler6, java.awt.BorderLayout.PAGE_END);

      panCenterSouth.add(panGlobal, java.awt.BorderLayout.EAST);

      panCenter.add(panCenterSouth, java.awt.BorderLayout.PAGE_END);

      getContentPane().add(panCenter, java.awt.BorderLayout.CENTER);

      panSouth.setLayout(new java.awt.BorderLayout());

      panSouthSouth.setBackground(new java.awt.Color(204, 204, 204));
      panSouthSouth.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 6, 5, 5));
      panSouthSouth.setLayout(new java.awt.BorderLayout());
      panSouthSouth.add(progressBar, java.awt.BorderLayout.WEST);

      textUserMessage.setEditable(false);
      // Placeholder texts in the status bar, cleared by initInGUIMode once setup is complete.
      textUserMessage.setText("User Message");
      textUserMessage.setFocusable(false);
      panSouthSouth.add(textUserMessage, java.awt.BorderLayout.CENTER);

      textStatus.setEditable(false);
      textStatus.setHorizontalAlignment(javax.swing.JTextField.CENTER);
      textStatus.setText("Status");
      panSouthSouth.add(textStatus, java.awt.BorderLayout.EAST);

      panSouth.add(panSouthSouth, java.awt.BorderLayout.SOUTH);

      getContentPane().add(panSouth, java.awt.BorderLayout.SOUTH);

      menuFile.setText("Datei");

      menuFileOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Open16.gif"))); // NOI18N
      menuFileOpen.setText("Öffnen");
      menuFileOpen.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuFileOpen(evt);
         }
      });
      menuFile.add(menuFileOpen);
      menuFile.add(jSeparator1);

      menuExit.setText("Beenden");
      menuExit.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuExit(evt);
         }
      });
      menuFile.add(menuExit);

      menuBar.add(menuFile);

      menuEdit.setText("Bearbeiten");

      menuEditProperties.setText("Einstellungen µC");
      // Starts disabled; updateButtons enables it on each update.
      menuEditProperties.setEnabled(false);
      menuEditProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuEditProperties(evt);
         }
      });
      menuEdit.add(menuEditProperties);

      menuSerialProperties.setText("Serielle Schnittstelle");
      menuSerialProperties.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuEditSerialProperties(evt);
         }
      });
      menuEdit.add(menuSerialProperties);
      menuEdit.add(jSeparator2);

      menuCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Copy16.gif"))); // NOI18N
      menuCopy.setText("Kopieren");
      menuCopy.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuCopy(evt);
         }
      });
      menuEdit.add(menuCopy);

      menuPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/Paste16.gif"))); // NOI18N
      menuPaste.setText("Einfügen");
      // Starts disabled and has no action listener.
      menuPaste.setEnabled(false);
      menuEdit.add(menuPaste);
      menuEdit.add(jSeparator3);

      menuDeleteTerminalContent.setText("Terminalinhalt löschen");
      menuDeleteTerminalContent.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuDeleteTerminalContent(evt);
         }
      });
      menuEdit.add(menuDeleteTerminalContent);

      menuBar.add(menuEdit);

      menuHelp.setText("Hilfe");

      jmiHelp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/daltavan/sx/EasyProgrammer/icons/About16.gif"))); // NOI18N
      jmiHelp.setText("Über EasyProgrammer...");
      jmiHelp.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuAbout(evt);
         }
      });
      menuHelp.add(jmiHelp);

      jmiMonitor.setText("Monitor");
      // parseArguments later hides this entry when the serial interface returns no monitor object.
      jmiMonitor.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onMenuMonitor(evt);
         }
      });
      menuHelp.add(jmiMonitor);

      menuBar.add(menuHelp);

      setJMenuBar(menuBar);

      // First pack, without the terminal; initInGUIMode packs again after adding it and then sets
      // the final size.
      pack();
   }// </editor-fold>//GEN-END:initComponents
   
   private void onMenuAbout(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuAbout
      // A new About dialog is created on each request.
      DialogAbout aboutDialog = new DialogAbout(this, true);
      aboutDialog.setVisible(true);
   }//GEN-LAST:event_onMenuAbout
   
   private void onMenuEditProperties(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuEditProperties
      runDialogProperties();
   }//GEN-LAST:event_onMenuEditProperties
   
   private void onIconFileOpen(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconFileOpen
      buttonSelectProgramFile(evt);
   }//GEN-LAST:event_onIconFileOpen
   
   private void onIconAbout(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconAbout
      onMenuAbout(evt);
   }//GEN-LAST:event_onIconAbout
   
   private void tfProgramFileNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tfProgramFileNameActionPerformed
   }//GEN-LAST:event_tfProgramFileNameActionPerformed
   
   private void onRefresh(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onRefresh
      buttonRefresh(evt);
   }//GEN-LAST:event_onRefresh
   
   private void onComboInterface(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onComboInterface
      comboInterface(evt);
   }//GEN-LAST:event_onComboInterface
   
   private void onButtonConnect(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonConnect
      buttonConnect(evt);
   }//GEN-LAST:event_onButtonConnect
   
   private void onButtonDisconnect(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonDisconnect
      buttonDisconnect(evt);
   }//GEN-LAST:event_onButtonDisconnect
   
   private void onFilePropertiesGainLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_onFilePropertiesGainLost
   }//GEN-LAST:event_onFilePropertiesGainLost
   
   private void onSelectProgramFile(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onSelectProgramFile
      buttonSelectProgramFile(evt);
   }//GEN-LAST:event_onSelectProgramFile
   
   private void onDownload(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onDownload
      buttonDownloadStart(evt);
   }//GEN-LAST:event_onDownload
   
   private void onButtonStop(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonStop
      buttonStop(evt);
   }//GEN-LAST:event_onButtonStop
   
   private void onButtonReset(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonReset
      buttonReset(evt);
   }//GEN-LAST:event_onButtonReset
   
   private void onMenuFileOpen(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuFileOpen
      buttonSelectProgramFile(evt);
   }//GEN-LAST:event_onMenuFileOpen
   
   private void onMenuExit(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuExit
      // Disposes the frame instead of calling System.exit; EXIT_ON_CLOSE applies only to closing
      // the window.
      this.setVisible(false);
      this.dispose();
   }//GEN-LAST:event_onMenuExit
   
   private void textSerialConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_textSerialConfigActionPerformed
   }//GEN-LAST:event_textSerialConfigActionPerformed
   
   private void onIconCopy(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconCopy
      copyToClipBoard();
   }//GEN-LAST:event_onIconCopy
   
   private void onIconPaste(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconPaste
   }//GEN-LAST:event_onIconPaste
   
   private void onIconProperties(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconProperties
   }//GEN-LAST:event_onIconProperties
   
   private void onIconRefresh(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconRefresh
      buttonRefresh(evt);
   }//GEN-LAST:event_onIconRefresh
   
   private void onButtonSerialConfig(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonSerialConfig
      runDialogSerialProperties();
   }//GEN-LAST:event_onButtonSerialConfig
   
   private void onIconConnect(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconConnect
      buttonConnect(evt);
   }//GEN-LAST:event_onIconConnect
   
   private void onIconDisconnect(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconDisconnect
      buttonDisconnect(evt);
   }//GEN-LAST:event_onIconDisconnect
   
   private void onButtonDownloadProperties(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonDownloadProperties
   }//GEN-LAST:event_onButtonDownloadProperties
   
   private void onMenuEditSerialProperties(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuEditSerialProperties
      runDialogSerialProperties();
   }//GEN-LAST:event_onMenuEditSerialProperties
   
   private void onMenuCopy(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuCopy
      copyToClipBoard();
   }//GEN-LAST:event_onMenuCopy
   
   private void onMenuDeleteTerminalContent(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuDeleteTerminalContent
      cleanTerminalContent();
   }//GEN-LAST:event_onMenuDeleteTerminalContent
   
   private void onIconDownload(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconDownload
      buttonDownloadStart(evt);
   }//GEN-LAST:event_onIconDownload
   
   private void onIconStop(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconStop
      buttonStop(evt);
   }//GEN-LAST:event_onIconStop
   
   private void onIconCleanTerminal(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onIconCleanTerminal
      cleanTerminalContent();
   }//GEN-LAST:event_onIconCleanTerminal
   
   private void onButtonProperties(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onButtonProperties
      runDialogProperties();
   }//GEN-LAST:event_onButtonProperties
   
   private void onMenuMonitor(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onMenuMonitor
      // Asks the serial interface to print its monitor output; the menu entry is visible only when
      // a monitor object exists.
      serialInterface.printMonitor();
   }//GEN-LAST:event_onMenuMonitor
   
   private static String[] getOptionInfo(String s) {
      String[] f = new String[4];
      f[0] = s.substring(0, 2);           // Short Option
      f[1] = s.substring(3, 4);           // Anzahl der Zusatzargumente
      f[2] = s.substring(4, 26).trim();   // Long Option
      f[3] = s.substring(26).trim();      // Erklärung
      return f;
   }
   
   // =====================================================
   // ======                                         ======
   // ======      Programmstart                      ======
   // ======                                         ======
   // =====================================================
   public static void main(String args[]) throws FileNotFoundException {
      
      // Parameter für Linux
      boolean linux = System.getProperty("os.name").contains("nux");
      // Option table read by getOptionInfo. The description tag @A marks all platforms, @L Linux
      // only and @W non-Linux, where Linux means the os.name property contains "nux". Short
      // options such as -i, -n and -d appear once per platform; parsing takes the first matching
      // line, and both lines give the same long name and count.
      String[] availOptions = {
         "-h 0 --help               @Afor help of command line options",
         "-V 0 --version            @Afor current software version",
         "-b 0 --batch              @Aexecute easyprogrammer in batch mode (without GUI)",
         "-i 1 --interface          @Wfor desired interface ( -i COM1 or -i COM1:57600/N/1",
         "-i 1 --interface          @Lfor desired interface ( -i /dev/ttyUSB0 or -i /dev/ttyUSB0:57600/N/1)",
         "-n 1 --interface-names    @Wfor available interface names ( -n COM1,COM2,COM3)",
         "-n 1 --interface-names    @Lfor available interface names ( -n /dev/ttyS0,/dev/ttyUSB0)",
         "-d 1 --directory          @Ldirectory path for program file (-d /home/user/hex-files)",
         "-d 1 --directory          @Wdirectory path for program file (-d C:\\temp)",
         "-f 1 --hexfile            @Aname of program-file (-f test.hex)",
         "-r 0 --noreset            @Asend no reset-command before download",
         "-C 1 --resetcmd           @Asend '@reset' (or given string) +CR +LF before download",
         "-R 1 --resetseq           @Asend '@reset' (or given string) (without CR or LF) before download",
         "-c 0 --nocheck            @Adon't check system response after download",
         "-t 1 --target             @A'-t atmeag328p' or '-t atmega16' or -t atmega8L'  (default atmega328p)",
         "-p 1 --port               @Astart server on specified port ( -p 4711)",
         "-w 1 --wait               @ATime in ms waiting for Bootloader repsonse",
         "-l 1 --loglevel           @ALOG-Level (SEVERE,WARNING,INFO,CONFIG,FINE,FINER,FINEST,ALL)"
      };
      
      // -h=umfangreiches Hilfemenü (Plattformspezifische Belange berücksichtigen)
      if (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"))) {
         // Help is recognised only as the first argument. It lists the lines for this platform and
         // ends the program with status 0 before any other option is checked.
         System.out.println("EasyProgrammer Version " + DialogAbout.version);
         System.out.println("(C) Alex Muster (alex.muster@mail.example)");
         System.out.println();
         System.out.println("Available argument options are:");
         for (String s : availOptions) {
            String[] f = getOptionInfo(s);
            int argcnt = Integer.parseInt(f[1]);
            if (f[3].startsWith("@A") ||
               (linux && f[3].startsWith("@L")) ||
               (!linux && f[3].startsWith("@W"))) {
               System.out.print("  " + f[0]);
               System.out.print("  " + f[2]);
               // Pads the long option to 20 columns: "--hexfile" has 9 characters and gets 11
               // spaces. Then comes one "<...>" per argument, or blanks of the same width when
               // there is none.
               for (int i = 0; i < 20 - f[2].length(); i++) {
                  System.out.print(" ");
               }
               if (argcnt == 0) {
                  System.out.print("       ");
               } else {
                  for (int i = 0; i < argcnt; i++) {
                     System.out.print("<...>  ");
                  }
               }
               System.out.println(f[3].substring(2));
            }
         }
         System.out.println();
         System.exit(0);
      }
      
      // Unbekannte Optionen führen unmittelbar zum Abbruch des Programms
      int pos = 0;
      // Normalises args into long option names followed by their values; any unknown option or
      // missing value stops the program with status -1. A short group expands letter by letter,
      // each letter taking its values from the following arguments. "-bi COM3" becomes [--batch,
      // --interface, COM3].
      ArrayList<String> arglist = new ArrayList();
      while (pos < args.length) {
         String arg = args[pos];
         if (arg.charAt(0) == '-' && arg.charAt(1) != '-') {
            // Short Arguments
            for (int i = 1; i < arg.length(); i++) {
               boolean found = false;
               for (String s : availOptions) {
                  String[] f = getOptionInfo(s);
                  int argcnt = Integer.parseInt(f[1]);   // Anzahl der Zusatzargumente
                  // pos + argcnt < args.length ensures the values exist. A short option lacking
                  // its value counts as unknown, which is why parseArguments can read pos + 1
                  // without checks.
                  if (f[0].equals("-" + arg.charAt(i)) && pos + argcnt < args.length) {
                     arglist.add(f[2]);                  // Long Option
                     for (int j = 0; j < argcnt; j++) {
                        arglist.add(args[pos + j + 1]);
                     }
                     // Skips the consumed values; the pos++ at the end of the loop then moves to
                     // the next argument.
                     pos += argcnt;
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  String msg = "Error: unknown option (-" + arg.charAt(i) + ")";
                  System.err.println(msg);
                  // The error dialog is suppressed only when --batch appeared before the bad
                  // option, since only options parsed so far are in the list.
                  if (!arglist.contains("--batch")) {
                     javax.swing.JOptionPane.showMessageDialog(null, msg, "Programmstart fehlgeschlagen",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                  }
                  System.exit(-1);
               }
            }
         } else if (arg.startsWith("--")) {
            // Long Arguments
            boolean found = false;
            for (String s : availOptions) {
               String[] f = getOptionInfo(s);
               int argcnt = Integer.parseInt(f[1]);   // Anzahl der Zusatzargumente
               if (f[2].equals(arg) && pos + argcnt < args.length) {
                  arglist.add(f[2]);                  // Long Option
                  for (int j = 0; j < argcnt; j++) {
                     arglist.add(args[pos + j + 1]);
                  }
                  pos += argcnt;
                  found = true;
                  break;
               }
            }
            if (!found) {
               String msg = "Error: unknown option (" + arg + ")";
               System.err.println(msg);
               if (!arglist.contains("--batch")) {
                  javax.swing.JOptionPane.showMessageDialog(null, msg, "Programmstart fehlgeschlagen",
                     javax.swing.JOptionPane.ERROR_MESSAGE);
               }
               System.exit(-1);
            }
         } else {
            String msg = "Error: unknown option (" + arg + ")";
            System.err.println(msg);
            if (!arglist.contains("--batch")) {
               javax.swing.JOptionPane.showMessageDialog(null, msg, "Programmstart fehlgeschlagen",
                  javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            System.exit(-1);
         }
         pos++;
      }

      // Version output does not end the program; start-up continues with the other options.
      if (arglist.contains("--version")) {
         System.out.println("EasyProgrammer Version " + DialogAbout.version);
         System.out.println("(C) Alex Muster (alex.muster@mail.example)");
         System.out.println(" ... start with -h or --help for more information");
         System.out.println();
      }
      
      // Batch mode does all its work in the constructor and exits with its code, before the
      // logging and look-and-feel setup below, which therefore apply only to the GUI.
      if (arglist.contains("--batch")) {
         int ret = new EasyProgrammer(arglist).executeInBatchMode();
         System.exit(ret);
      }
      
      // Messages go only to the handler added here, which writes both streams to standard output.
      // Logger and handler both default to WARNING and location info stays off.
      Logger.setParentLogger(LOG);
      LOG.setUseParentHandlers(false);    // nichts am Parent ausgeben
      
      LogWriterHandler logWriterHandler = new LogWriterHandler(System.out, System.out);
      LOG.setLevel(Level.WARNING);
      logWriterHandler.setLevel(Level.WARNING);
      LOG.setLocationShown(false);        // nicht die Location anzeigen
      LOG.addHandler(logWriterHandler);
      
      if (arglist.contains("--loglevel")) {
         // Location output is switched on whenever --loglevel is present, even when the level name
         // is invalid.
         LOG.setLocationShown(true);       // Location anzeigen
         // Level names must match in upper case exactly. "--loglevel FINE" sets the logger to FINE
         // here, and the second switch sets the handler to the same level; an unknown name leaves
         // both at WARNING.
         switch (arglist.get(arglist.indexOf("--loglevel") + 1)) {
            case "SEVERE":
               LOG.setLevel(Level.SEVERE);
               break;
            case "WARNING":
               LOG.setLevel(Level.WARNING);
               break;
            case "INFO":
               LOG.setLevel(Level.INFO);
               break;
            case "CONFIG":
               LOG.setLevel(Level.CONFIG);
               break;
            case "FINE":
               LOG.setLevel(Level.FINE);
               break;
            case "FINER":
               LOG.setLevel(Level.FINER);
               break;
            case "FINEST":
               LOG.setLevel(Level.FINEST);
               break;
            case "ALL":
               LOG.setLevel(Level.ALL);
               break;
            default:
               System.out.println("Unvalid Log-Level, stay on WARNING");
               break;
         }
         switch (arglist.get(arglist.indexOf("--loglevel") + 1)) {
            case "SEVERE":
               logWriterHandler.setLevel(Level.SEVERE);
               break;
            case "WARNING":
               logWriterHandler.setLevel(Level.WARNING);
               break;
            case "INFO":
               logWriterHandler.setLevel(Level.INFO);
               break;
            case "CONFIG":
               logWriterHandler.setLevel(Level.CONFIG);
               break;
            case "FINE":
               logWriterHandler.setLevel(Level.FINE);
               break;
            case "FINER":
               logWriterHandler.setLevel(Level.FINER);
               break;
            case "FINEST":
               logWriterHandler.setLevel(Level.FINEST);
               break;
            case "ALL":
               logWriterHandler.setLevel(Level.ALL);
               break;
            default:
               break;
         }
      }
      
      /* Set the Nimbus look and feel */
      //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
      /* If Nimbus is not available, stay with the default look and feel. */
      try {
         // Nimbus is used when installed, otherwise the default stays. On Windows, setLookAndFeel
         // in initInGUIMode later replaces it with the native look.
         for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
            if ("Nimbus".equals(info.getName())) {
               javax.swing.UIManager.setLookAndFeel(info.getClassName());
               break;
            }
         }
         
      } catch (ClassNotFoundException ex) {
         java.util.logging.Logger.getLogger(EasyProgrammer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (InstantiationException ex) {
         java.util.logging.Logger.getLogger(EasyProgrammer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IllegalAccessException ex) {
         java.util.logging.Logger.getLogger(EasyProgrammer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (javax.swing.UnsupportedLookAndFeelException ex) {
         java.util.logging.Logger.getLogger(EasyProgrammer.class.getName()).log(Level.SEVERE, null, ex);
      }
      
      // Scrollbar thumbs in the current look and feel stay at least 30x30 pixels.
      javax.swing.UIManager.getLookAndFeelDefaults().put("ScrollBar.minimumThumbSize",
         new Dimension(30, 30));
      
      //</editor-fold>
      
      /* Create and display the form */
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            new EasyProgrammer(arglist).setVisible(true);
         }
      });
   }
}
