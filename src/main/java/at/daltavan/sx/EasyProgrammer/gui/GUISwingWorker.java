/*
 * Runs the programmer's long tasks one at a time as Swing background workers: refreshing serial
 * interfaces and the hex file, connecting, loading the program file, downloading to the target and
 * resetting it. An optional IDE request server runs alongside them. One active worker is held in
 * sw. start() refuses to run while sw is set, startLater() queues the request in a FIFO list, and
 * each worker's done() clears sw through removeActiveSwingWorker(), which then starts the next
 * queued type. Background code reports through publish() and setProgress(), and the EDT side turns
 * these into messages and progress bar values on the EasyProgrammer instance. The IDE server
 * worker is not held in sw, so it neither blocks nor is blocked by the queue.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.logging.Logger;
import at.daltavan.sx.EasyProgrammer.serial.DownloadProtocol;
import at.daltavan.sx.EasyProgrammer.serial.ResetProtocol;
import at.daltavan.sx.EasyProgrammer.server.IDEServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GUISwingWorker {

    private static final Logger LOG = Logger.getLogger(GUISwingWorker.class.getName());

    /**
     * FIFO of requested task types waiting for the active worker to finish; startLater() fills it
     * and removeActiveSwingWorker() drains it one entry at a time.
     */
    LinkedList<EasyProgrammer.SwingWorkerTyp> list = new LinkedList<>();
    EasyProgrammer easyProgrammer;
    /**
     * The currently running task worker, or null when idle; isUsed() and both in-progress checks
     * read only this field.
     */
    SwingWorker sw;
    /**
     * Request server worker, created only when the configured port exceeds 1000; it is kept apart
     * from sw, so the task queue never waits for it.
     */
    IDEServerSwingWorker idesw;

    public GUISwingWorker(EasyProgrammer easyProgrammer) {
        this.easyProgrammer = easyProgrammer;
        // A port of 1000 or less disables the IDE server, for example 0 leaves idesw null.
        if (easyProgrammer.getServerPort() > 1000) {
            idesw = new IDEServerSwingWorker();
            idesw.execute();
        }
    }

    public boolean isUsed() {
        if (sw != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setProgress(int progress) {
    }

    public boolean isDownloadInProgress() {
        if (sw != null && sw instanceof DownloadSwingWorker) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isResetInProgress() {
        if (sw != null && sw instanceof ResetSwingWorker) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a running download is cancelled. cancel(true) interrupts the background thread, which
     * waitForBootloader and downloadFile turn into an 'abgebrochen' error, and done() still runs
     * to release the slot.
     */
    public void stopDownload() {
        if (!isDownloadInProgress()) {
            return;
        }
        sw.cancel(true);
    }

    /**
     * can paralel to a current running swing worker process be started?
     *
     * @param typ
     */
    public void startLater(EasyProgrammer.SwingWorkerTyp typ) {
        // Unlike start(), a busy manager does not throw here; the type is appended and runs after
        // every earlier queued type, so a type requested twice runs twice.
        if (easyProgrammer == null) {
            throw new RuntimeException("Internal error");
        }
        if (isUsed()) {
            list.add(typ);
        } else {
            start(typ);
        }
    }

    /**
     * unconditionally start a swing worker process, ensure that no other process is running
     *
     * @param typ
     */
    public void start(EasyProgrammer.SwingWorkerTyp typ) {
        if (isUsed() || easyProgrammer == null) {
            throw new RuntimeException("Internal error");
        } else {

            // Each case shows the process title through startProcess before creating its worker;
            // DOWNLOAD and RESET also require a connected serial interface and throw otherwise,
            // leaving sw null.
            switch (typ) {
                case REFRESH:
                    easyProgrammer.startProcess("Aktualisieren");
                    sw = new RefreshSwingWorker();
                    break;
                case CONNECT:
                    easyProgrammer.startProcess("Verbinden");
                    sw = new ConnectSwingWorker();
                    break;
                case LOADPROGRAMFILE:
                    easyProgrammer.startProcess("Hex-File laden");
                    sw = new LoadProgramFileSwingWorker();
                    break;
                case DOWNLOAD:
                    if (easyProgrammer.serialInterface.isConnected()) {
                        easyProgrammer.startProcess("Download");
                        sw = new DownloadSwingWorker(easyProgrammer.containsArgument("--nocheck"));
                        // Called after sw is set so the buttons see the download as running.
                        easyProgrammer.updateButtons();
                        // The worker listens to its own property changes, so each setProgress() in
                        // the background reaches the progress bar through its propertyChange() on
                        // the EDT.
                        sw.addPropertyChangeListener((PropertyChangeListener) sw);
                    } else {
                        throw new RuntimeException("Download not possible when interface not connected");
                    }
                    break;
                case RESET:
                    if (easyProgrammer.serialInterface.isConnected()) {
                        easyProgrammer.startProcess("Reset");
                        sw = new ResetSwingWorker();
                        easyProgrammer.updateButtons();
                        sw.addPropertyChangeListener((PropertyChangeListener) sw);
                    } else {
                        throw new RuntimeException("Reset not possible when interface not connected");
                    }                    
                    break;
            }
            sw.execute();
        }
    }

    /**
     * sw must be cleared first because start() throws while isUsed() is true, so the next queued
     * type could not start otherwise. Every task worker calls this from done(), so it runs on the
     * EDT.
     */
    private void removeActiveSwingWorker() {
        sw = null;
        if (list.size() > 0) {
            start(list.remove(0));
        }
    }

    /**
     * Shows only the newest of the batched messages; chunks [a, b, c] displays c. DOWNLOAD, RESET
     * or an empty chunk list fall through to the exception, so only the three listed types may
     * report through here.
     */
    public void execSwingWorkerProcess(EasyProgrammer.SwingWorkerTyp swt, List<String> chunks) {
        switch (swt) {
            case REFRESH:
            case CONNECT:
            case LOADPROGRAMFILE:
                if (chunks.size() > 0) {
                    easyProgrammer.setUserMessage(chunks.get(chunks.size() - 1));
                    return;
                }
                break;
        }
        throw new RuntimeException("execSwingWorkerProcess - Unknown Typ/Message");
    }

    /**
     * Refreshes the hex size display and then maps a load result code to a user message; only
     * LOADPROGRAMFILE is handled and any other type throws. For example, result 0 with no program
     * file name gives 'Initialisierung abgeschlossen', and the sentinel -1000 falls into default
     * as 'interner Fehler -1000'.
     */
    public void execSwingWorkerDone(EasyProgrammer.SwingWorkerTyp swt, int result) {
        switch (swt) {
            case LOADPROGRAMFILE:
                switch (result) {
                    case -3:
                        easyProgrammer.updateTextHexSize();
                        easyProgrammer.setUserMessage("Fehlerhafte Programmdatei (Intel-Hex Formatfehler)");
                        return;
                    case -2:
                        easyProgrammer.updateTextHexSize();
                        easyProgrammer.setUserMessage("Fehlerhafte Programmdatei (Intel-Hex Formatfehler)");
                        return;
                    case -1:
                        easyProgrammer.updateTextHexSize();
                        easyProgrammer.setUserMessage("Fehlerhafte Programmdatei (keine Intel-Hex Datei?)");
                        return;
                    case 0:
                        easyProgrammer.updateTextHexSize();
                        if (easyProgrammer.getProgramFileName() != null) {
                            easyProgrammer.setUserMessage("Programmdatei '" + easyProgrammer.getProgramFileName() + "' erfolgreich geladen");
                        } else {
                            easyProgrammer.setUserMessage("Initialisierung abgeschlossen");
                        }
                        return;
                    default:
                        easyProgrammer.updateTextHexSize();
                        easyProgrammer.setUserMessage("Laden fehlgeschlagen (interner Fehler " + result + ")");
                        return;
                }
        }
        throw new RuntimeException("execSwingWorkerDone - Unknown typ/result");
    }

    /**
     * A memory length of zero or less, or a non-null error list, counts as failure. The
     * surrounding catch also catches these two exceptions, so every failure, including those from
     * programFile.loadFile(), reaches the caller as 'Datei fehlerhaft (2)' and the earlier message
     * is dropped.
     */
    public void loadFile() throws Exception {
        try {
            easyProgrammer.programFile.loadFile();
            if (easyProgrammer.programFile.getMemoryLength() <= 0) {
                throw new Exception("Datei kann nicht geladen werden");
            }
            ArrayList errList = easyProgrammer.programFile.getErrorList();
            if (errList != null) {
                throw new Exception("Datei fehlerhaft (1)");
            }
        } catch (Exception ex) {
            throw new Exception("Datei fehlerhaft (2)");
        }
    }

    public void propertyChange(PropertyChangeEvent pcl) {
        System.out.println(pcl);
    }

    /**
     * Rescans and tests the serial interfaces, then reloads the program file only if a name is set
     * and the file reports a modification; it returns 0 or -1.
     */
    class RefreshSwingWorker extends SwingWorker<Integer, String> {

        @Override
        protected Integer doInBackground() throws Exception {
            publish("Verfügbare serielle Schnittstellen finden...");
            easyProgrammer.serialInterface.updateInterfaces();
            publish("Serielle Schnittstellen testen");
            easyProgrammer.serialInterface.checkInterfaces();

            // update programm
            if (easyProgrammer.getProgramFileName() == null) {
                // With no program file there is nothing to reload, and done() turns 0 with a null
                // name into 'Initialisierung abgeschlossen'.
                return 0;
            }
            publish("Hex-Datei aktualisieren");
            if (easyProgrammer.programFile.isModified()) {
                publish("Aktualisiere Programmdatei '" + easyProgrammer.getProgramFileName() + "'");
                try {
                    loadFile();
                    LOG.info("reloading file ");
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    // done() reports -1 as 'keine Intel-Hex Datei?', because the refresh result
                    // goes through the load-file messages.
                    return -1;
                }
            }
            return 0;
        }

        @Override
        protected void process(List<String> chunks) {
            execSwingWorkerProcess(EasyProgrammer.SwingWorkerTyp.REFRESH, chunks);
        }

        @Override
        protected void done() {
            try {
                Integer result = get();
                // The refresh result is mapped with the LOADPROGRAMFILE messages; both codes this
                // worker returns, 0 and -1, have cases there.
                execSwingWorkerDone(EasyProgrammer.SwingWorkerTyp.LOADPROGRAMFILE, result);
                easyProgrammer.setProgressBar(100);
            } catch (Exception ex) {
                LOG.warning(ex);
                easyProgrammer.setProgressBar(-1);
                if (ex instanceof ExecutionException && ex.getCause() instanceof Exception) {
                    ex = (Exception) ex.getCause();
                }
                String msg = ex.getMessage();
                if (msg == null || msg.isEmpty()) {
                    msg = ex.getClass().getSimpleName();
                }
                easyProgrammer.setUserMessage(
                        String.format("Error (%s)", msg));
            } finally {
                easyProgrammer.updateComboInterface();
                easyProgrammer.updateSerialButtons();
                easyProgrammer.updateTextHexSize();
                removeActiveSwingWorker();
                easyProgrammer.updateButtons();
                easyProgrammer.setFocusToTerminal();
                easyProgrammer.endProcess();
            }
        }
    }

    /**
     * Opens the selected serial port; success is judged only by whether the interface holds a port
     * afterwards (0) or not (-1).
     */
    class ConnectSwingWorker extends SwingWorker<Integer, String> {

        @Override
        protected Integer doInBackground() throws Exception {
            publish("Öffne Schnittstelle '" + easyProgrammer.getSerialPortInfo() + "'");
            easyProgrammer.serialInterface.connect(easyProgrammer.getSerialPortInfo());
            if (easyProgrammer.serialInterface.getPort() == null) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        protected void process(List<String> chunks) {
            execSwingWorkerProcess(EasyProgrammer.SwingWorkerTyp.CONNECT, chunks);
        }

        @Override
        protected void done() {
            // -1000 remains when get() throws, so an exception while connecting ends in the
            // default error message.
            Integer result = -1000;
            try {
                result = get();
            } catch (InterruptedException ex) {
                // Rethrown unchecked, but the finally block runs first, so the message, the
                // buttons and the queue are still updated.
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                LOG.warning(ex);
            } finally {
                switch (result) {
                    case 0:
                        easyProgrammer.setUserMessage("Verbindung zu '" + easyProgrammer.getSerialPortInfo() + "' erfolgreich geöffnet");
                        break;
                    default:
                        easyProgrammer.setUserMessage("Fehler: Schnittstelle kann nicht geöffnet werden");
                        break;
                }
                easyProgrammer.updateButtons();
                easyProgrammer.updateSerialButtons();
                easyProgrammer.updateDownloadButtons();
                removeActiveSwingWorker();
                easyProgrammer.setFocusToTerminal();
                easyProgrammer.endProcess();
            }
        }
    }

    /**
     * Loads the program file in the background and returns 0 or -1; exceptions are caught inside,
     * so get() normally yields one of these two values.
     */
    class LoadProgramFileSwingWorker extends SwingWorker<Integer, String> {

        @Override
        protected Integer doInBackground() throws Exception {
            publish("Lade Programmdatei '" + easyProgrammer.getProgramFileName() + "'");
            try {
                loadFile();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                return -1;
            }
            return 0;
        }

        @Override
        protected void process(List<String> chunks) {
            execSwingWorkerProcess(EasyProgrammer.SwingWorkerTyp.LOADPROGRAMFILE, chunks);
        }

        @Override
        protected void done() {
            Integer result = -1000;
            try {
                result = get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
            } finally {
                // An ExecutionException is ignored and leaves -1000, which execSwingWorkerDone
                // shows as an internal error.
                execSwingWorkerDone(EasyProgrammer.SwingWorkerTyp.LOADPROGRAMFILE, result);
                easyProgrammer.updateDownloadButtons();
                easyProgrammer.updateTextHexSize();
                removeActiveSwingWorker();
                easyProgrammer.endProcess();
            }
        }
    }

    /**
     * Serves IDE requests on a background thread but hands each command to the EDT. The background
     * side publishes a command and blocks on a pipe, while process() runs handleServerRequest on
     * the EDT and writes its one-line answer into that pipe.
     */
    class IDEServerSwingWorker extends SwingWorker<Integer, String> {

        private final Thread thread = Thread.currentThread();
        private BufferedReader inPipeReader;
        private BufferedWriter outPipeWriter;
        /**
         * Both ends of one pipe live in this worker: process() on the EDT writes through
         * outPipeWriter and doInBackground reads through inPipeReader.
         */
        private PipedReader inPipe = new PipedReader();
        private PipedWriter outPipe;    

        public IDEServerSwingWorker() {
            inPipeReader = new BufferedReader(inPipe);
            try {
                // Connecting the writer to inPipe is what makes the EDT's writes readable by the
                // background thread.
                outPipe = new PipedWriter(inPipe);
                outPipeWriter = new BufferedWriter(outPipe);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // The loop ends only through an exception, which stops the server with -1. One request
            // may hold several space-separated commands; each is answered in order and the answers
            // are joined into one reply.
            IDEServer server = new IDEServer(easyProgrammer.getServerPort());
            while (server != null) {
                try {
                    String[] request = server.getRequest().split(" ");
                    String cmd_answer;
                    String answer = "";
                    for (String cmd : request) {
                        // Delay tokens are handled here without the EDT. 'wait_250ms' parses 250
                        // from between the prefix and 'ms', sleeps, and appends '250ms delay
                        // done'. Values outside 1 to 999, or text Scanner cannot read as an int,
                        // such as 'wait_xms', append the error text instead.
                        if (cmd.startsWith("wait_") && cmd.endsWith("ms")) {
                            long time = -1;
                            try {
                                Scanner scanner = new Scanner(cmd.substring(5, cmd.length() - 2));
                                time = scanner.nextInt();
                            } catch (NoSuchElementException ex) {
                                time = -1;
                            }
                            if (time > 0 && time < 1000) {
                                Thread.sleep(time);
                                answer += " '" + time + "ms delay done'";
                            } else {
                                answer += "'wait_???ms error'";
                            }
                        } else {
                            // Only one command is pending at a time, since this thread blocks in
                            // readLine until process() has written the answer line.
                            publish(cmd);

                            // wait for answer from EDT flowed by handleServerRequest()
                            // call with no "join()" functionality ...
                            cmd_answer = inPipeReader.readLine();
                            // An answer starting with 'start' means a task was launched, so the
                            // thread polls sw every 50 ms, up to 20000 polls (1000 s), until it is
                            // null. For example, 'start download' with the task ending after 12
                            // polls becomes 'download done in 600ms'. The answer must contain a
                            // second word, or parts[1] throws and the catch ends the server.
                            if (cmd_answer != null && cmd_answer.startsWith("start")) {
                                int i;
                                for (i = 0; i < 20000 && sw != null; i++) {
                                    Thread.sleep(50);
                                }
                                String[] parts = cmd_answer.split(" ");
                                cmd_answer = parts[1] + " done in " + (i * 50) + "ms";
                            }
                            answer += " '" + cmd_answer + "'";
                        }
                    }                    
                    server.send(answer);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    return -1;
                }
            }
            return 0;
        }

        /**
         * Answers only the first chunk, which matches the background thread publishing one command
         * and then waiting for its answer before publishing the next.
         */
        @Override
        protected void process(List<String> chunks) {
            try {
                outPipeWriter.write(easyProgrammer.handleServerRequest(chunks.get(0)));  
                outPipeWriter.newLine();
                outPipeWriter.flush();
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }    
            chunks.remove(0);
        }

        /**
         * get() only shows how the server ended; an ExecutionException is ignored and the end is
         * just printed.
         */
        @Override
        protected void done() {
            try {
                get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
            } finally {
                System.out.println("IDEServer beendet");
            }
        }
    }

    /**
     * Downloads the loaded program in four steps: reload a modified file, optionally reset into
     * the bootloader, wait for the bootloader, then transfer. The worker is passed to the protocol
     * as its callback and receives progress and messages through stateChanged.
     */
    class DownloadSwingWorker extends SwingWorker<Integer, String> implements PropertyChangeListener, ChangeListener {

        DownloadProtocol downloadProtocol;
        /**
         * Set from the '--nocheck' argument; decides whether a 'Download ok' exception from the
         * protocol is treated as plain success.
         */
        boolean nocheck;

        public DownloadSwingWorker(boolean nocheck) {
            this.nocheck = nocheck;
        }

        private void updateFile() throws Exception {
            if (easyProgrammer.programFile.isModified()) {
                publish("Aktualisiere Programmdatei '" + easyProgrammer.getProgramFileName() + "'");
                try {
                    loadFile();
                    LOG.info("reloading file");
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    throw new Exception("Hex-File Aktualisierung gscheitert");
                } finally {
                    // 'FileUpdate' is published whether or not reloading worked, and process()
                    // uses it to refresh the hex size display.
                    publish("FileUpdate");
                }
            }
        }

        private void resetTarget() throws Exception {
            easyProgrammer.programFile.setBootloaderMode(2);
            setProgress(0);
            try {
                // A protocol object is created for every download even when no reset is selected,
                // because waitForBootloader and downloadFile both use downloadProtocol. The suffix
                // (1) or (2) in the rethrown message tells which catch was hit.
                downloadProtocol = new DownloadProtocol(easyProgrammer.serialInterface, easyProgrammer.terminalArea);            
                if (easyProgrammer.isResetBeforeDownloadSelected()) {
                    publish("Reset + Warten auf Bootloader-Antwort");
                    String resetCmd = easyProgrammer.getCpuTyp().getResetCommand();
                    downloadProtocol.reset(this, true, resetCmd);
                }
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace(System.err);
                throw new Exception("Reset kann nicht ausgeführt werden (2)");
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                throw new Exception("Reset kann nicht ausgeführt werden (1)");
            }
        }

        /**
         * Returns at once if the bootloader was seen during the reset. Otherwise it polls every
         * 100 ms; with a timeout of 3000 it checks 31 times (i = 0 to 30) and moves the progress
         * up to (30*10000)/3000 = 100. A timeout below 100 allows a single check. An interrupted
         * sleep, as caused by cancel(true), becomes 'abgebrochen'.
         */
        private void waitForBootloader() throws Exception {
            if (downloadProtocol.isBootloaderDetected()) // meldung kam während dem reset
            {
                return;
            }
            if (!downloadProtocol.isBootloaderDetected()) {
                int timeout = easyProgrammer.getWaitTimeMillis();
                if (easyProgrammer.isResetBeforeDownloadSelected()) {
                    publish("Reset gescheitert. Warte " + timeout + "ms auf Bootloader...");
                } else {
                    publish("Warte " + timeout + "ms auf Bootloader...");
                }
                for (int i = 0; i <= (timeout / 100); i++) {
                    if (downloadProtocol.isBootloaderDetected()) {
                        return; // ok
                    }
                    setProgress((i * 10000) / timeout);
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        throw new Exception("Warten auf Bootloader - abgebrochen");
                    }
                }
            }
            // Reached only after every poll failed to see the bootloader.
            throw new Exception("Bootloader nicht detektiert (Timeout)");  // exception
        }

        /**
         * The protocol may end with an exception whose message contains 'Download ok';
         * String.valueOf turns a null message into "null" so these checks cannot fail on it. An
         * interrupt becomes 'Download abgebrochen'. A 'Download ok' exception is passed on unless
         * nocheck is set, in which case the method returns as if the transfer had ended normally.
         */
        private void downloadFile() throws Exception {
            setProgress(0);

            try {
                downloadProtocol.download(easyProgrammer.programFile, this);                
            } catch (UnsupportedOperationException ex) {
                LOG.warning(ex);
                throw new Exception("Download gescheitert (1)", ex);
            } catch (Exception ex) {
                if (!String.valueOf(ex.getMessage()).contains("Download ok")) {
                    LOG.warning(ex);
                }
                if (ex instanceof InterruptedException) // abgebrochen
                {
                    throw new Exception("Download abgebrochen", ex);
                }
                if (String.valueOf(ex.getMessage()).contains("Download ok")) // ok
                {
                    if (!nocheck) {  
                        throw ex;
                    } else // ok
                    {
                        return; 
                    }
                }
                LOG.warning(ex);
                throw new Exception("Download gescheitert (2)", ex);
            }
        }

        /**
         * Exceptions from every step are caught here, so the method returns a code instead of
         * throwing: 0 for success, -2 when a 'Download ok' exception came through, -1 for any
         * other error. The protocol is disconnected and dropped in finally on each of these paths.
         */
        @Override
        protected Integer doInBackground() throws Exception {
            int ret = 0;
            try {
                updateFile();
                resetTarget();
                waitForBootloader();
                downloadFile();                
                setProgress(100);
                publish("Download erfolgreich abgeschlossen");
            } catch (Exception ex) {
                if (!String.valueOf(ex.getMessage()).contains("Download ok")) {
                    publish("Fehler: " + ex.getMessage());
                    ret = -1;
                } else {
                    publish(ex.getMessage());
                    // -2 differs from -1, so done() still marks the download as complete in this
                    // case.
                    ret = -2;
                }
            } finally {
                if (downloadProtocol != null && downloadProtocol.isConnected()) {
                    downloadProtocol.disconnect();                    
                }
                downloadProtocol = null;
            }
            return ret;
        }

        /**
         * Any 'FileUpdate' marker in the batch refreshes the hex size, but only the last chunk
         * becomes the user message.
         */
        @Override
        protected void process(List<String> chunks) {
            if (chunks.size() > 0) {
                for (String chunk : chunks) {
                    if (chunk != null && chunk.contains("FileUpdate")) {
                        easyProgrammer.updateTextHexSize();
                    }
                }
                easyProgrammer.setUserMessage(chunks.get(chunks.size() - 1));
            }
        }

        @Override
        protected void done() {
            try {
                // completeDownloadDone runs for results 0 and -2 but not for -1; after
                // cancellation get() throws and skips it.
                int ret = get();
                easyProgrammer.setProgressBar(100);
                if (ret != -1) easyProgrammer.programFile.completeDownloadDone();               
            } catch (Exception ex) {
                LOG.warning(ex);
                easyProgrammer.setProgressBar(-1);
                if (ex instanceof ExecutionException && ex.getCause() instanceof Exception) {
                    ex = (Exception) ex.getCause();
                }
                String msg = ex.getMessage();
                if (msg == null || msg.isEmpty()) {
                    msg = ex.getClass().getSimpleName();
                }
                easyProgrammer.setUserMessage(
                        String.format("Error (%s)", msg));
            } finally {
                removeActiveSwingWorker();
                easyProgrammer.updateButtons();
                easyProgrammer.setFocusToTerminal();
                easyProgrammer.endProcess();
            }
        }

        public void stopDownload() {
            System.out.println("Stop");
        }

        /**
         * Runs on the EDT for every property change of this worker. Once the worker is done,
         * events no longer touch the bar, so the value set in done() stays.
         */
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            if (!isDone()) {
                easyProgrammer.setProgressBar(getProgress());
            }
        }

        /**
         * Callback used by the protocol. An Integer source sets the progress, which setProgress
         * requires to lie in 0 to 100, and a String source is published as a message; any other
         * source is ignored.
         */
        @Override
        public void stateChanged(ChangeEvent ce) {
            Object obj = ce.getSource();
            if (obj instanceof Integer) {
                setProgress((Integer) obj);
            } else if (obj instanceof String) {
                publish((String) obj);
            }
        }
    }

    /**
     * Resets the target over the serial interface without downloading; its progress and messages
     * reach the UI the same way as the download worker's.
     */
    class ResetSwingWorker extends SwingWorker<Integer, String> implements PropertyChangeListener, ChangeListener {

        ResetProtocol resetProtocol;

        @Override
        protected Integer doInBackground() throws Exception {
            setProgress(0);
            try {
                resetProtocol = new ResetProtocol(easyProgrammer.serialInterface, easyProgrammer.terminalArea);   
                resetProtocol.connect();   
                resetProtocol.reset(this, false, easyProgrammer.getCpuTyp().getResetCommand());
            } catch (UnsupportedOperationException ex) {
                // An unsupported reset is reported as a message and returns -3, while other
                // exceptions propagate so done() shows them as 'Error (...)'. The protocol is
                // disconnected in finally either way.
                stateChanged(new ChangeEvent("Error (-997): Download gescheitert"));
                return -3;
            } catch (Exception ex) {
                throw ex;
            } finally {
                resetProtocol.disconnect();                
                resetProtocol = null;
            }
            setProgress(100);
            // stateChanged is called directly on the background thread here, which works because
            // publish and setProgress may be called from any thread.
            stateChanged(new ChangeEvent("Reset erfolgreich"));
            return 0;
        }

        @Override
        protected void process(List<String> chunks) {
            if (chunks.size() > 0) {
                easyProgrammer.setUserMessage(chunks.get(chunks.size() - 1));
            }
        }

        @Override
        protected void done() {
            try {
                get();
                // The returned code is ignored, so -3 still ends with the bar at 100 and the last
                // published message shown.
                easyProgrammer.setProgressBar(100);
            } catch (Exception ex) {
                LOG.warning(ex);
                easyProgrammer.setProgressBar(-1);
                if (ex instanceof ExecutionException && ex.getCause() instanceof Exception) {
                    ex = (Exception) ex.getCause();
                }
                String msg = ex.getMessage();
                if (msg == null || msg.isEmpty()) {
                    msg = ex.getClass().getSimpleName();
                }
                easyProgrammer.setUserMessage(
                        String.format("Error (%s)", msg));
            } finally {
                removeActiveSwingWorker();
                easyProgrammer.updateButtons();
                easyProgrammer.setFocusToTerminal();
                easyProgrammer.endProcess();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            if (!isDone()) {
                easyProgrammer.setProgressBar(getProgress());
            }
        }

        /**
         * Same mapping as in the download worker: Integer sources become progress, String sources
         * become messages, and anything else is dropped.
         */
        @Override
        public void stateChanged(ChangeEvent ce) {
            Object obj = ce.getSource();
            if (obj instanceof Integer) {
                setProgress((Integer) obj);
            } else if (obj instanceof String) {
                publish((String) obj);
            }
        }
    }
}
