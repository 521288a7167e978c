package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.data.ProgramFile;
import at.daltavan.sx.EasyProgrammer.gui.TerminalArea;
import at.daltavan.sx.EasyProgrammer.logging.Logger;

import java.io.IOException;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * {@code DownloadProtocol}
 * <p>
 * beinhaltet alle Methoden zum Download eines Programmes in den Controller.<br>
 * Der Download-Mode wird mit '<code>@</code>' und dem Start-Command des Programmes gestartet,
 * danach werden die Pages übertragen und jeweils die Antwort des Bootloaders (endet mit '<code>f></code>') geprüft.
 * <p>
 * Zum Abschluss wird die Kommunikationsgeschwindigkeit am Port gegebenenfalls wieder
 * rückgestellt und auf die Antwort <code>X</code> des Controllers gewartet.
 */
public final class DownloadProtocol extends ResetProtocol {

    private static final Logger LOG = Logger.getLogger(DownloadProtocol.class.getName());

    private ChangeListener gui;
    private int recentPortSpeed = -1;

    public DownloadProtocol(SerialInterface serialInterface, TerminalArea terminalArea) {
        super(serialInterface, terminalArea);
    }

    /**
     * Methode zum Empfang von Daten des Controllers.
     */
    @Override
    public void dataAvailable() {
        super.dataAvailable();
    }

    /**
     * Methode zum Auslesen von Daten des Controllers.
     *
     * @return das gelesene Zeichen
     * @throws Exception
     * @throws IOException
     * @throws NullPointerException
     */
    @Override
    public int read() throws Exception, IOException, NullPointerException {
        return super.read();
    }

    /**
     * Methode zum Senden von Daten an den Controller.
     *
     * @param b zu sendendes Zeichen
     * @throws Exception
     */
    @Override
    public void write(int b) throws Exception {
        super.write(b);
    }

    /**
     * Start des Downloads einer Programmes.
     *
     * @param file eine Datei (ProgramFile) mit allen Daten
     * @param gui  ein ChangeListener
     * @throws Exception
     */
    public void download(ProgramFile file, ChangeListener gui) throws Exception {
        this.gui = gui;
        int pages, pagenr;
        Object page = null;

        pages = file.getMemoryPages();

        gui.stateChanged(new ChangeEvent("Bootloader detektiert, " + pages + " Pages werden geladen"));
        LOG.info(String.format("flashing %d pages", pages));

        try {
            // lesen des Start-Commands für den Download
            String cmd = file.getBootloaderStartCmd();
            // startet den Download-Mode im Controller
            startBootloader(cmd);

            int attempt = 1;
            // iteriert über alle Pages der Programmdaten
            Iterator<Object> it = file.iterator();
            // The loop keeps going while attempt > 1, so a failed last page is sent again even
            // after the iterator is used up. Each page is sent at most six times (attempt 1 to 6)
            // before the exception escapes.
            while (it.hasNext() || attempt > 1) {
                // bei einer Wiederholung wird dieselbe Page nochmals gesendet
                if (attempt == 1) page = it.next();

                try {
                    // Modes 0 and 1 expect String pages, and modes 2 and 3 expect byte[] pages.
                    switch (file.getBootloaderMode()) {
                        case 0:
                            pagenr = writeAndCheckPage((String) page);
                            break;
                        case 1:
                            pagenr = writeAndCheckPage((String) page);
                            break;
                        case 2:
                            pagenr = writeAndCheckPage((byte[]) page);
                            break;
                        case 3:
                            pagenr = writeAndCheckPage((byte[]) page);
                            break;
                        default:
                            throw new Exception("Unknown Bootloader-mode");
                    }
                    // Progress comes from the page number in the header, not from a counter. With
                    // 128 pages, page 0x40 gives 64*100/128 = 50, using integer division.
                    gui.stateChanged(new ChangeEvent(pagenr * 100 / pages));
                    attempt = 1;
                } catch (IllegalStateException ex) {
                    // A missing 'f>' prompt is reported by writeAndCheckPage as
                    // IllegalStateException. It is not retried and aborts the whole download.
                    throw ex;
                } catch (Exception ex) {
                    // bei allen anderen Exceptions ist eine bestimmte Anzahl von Wiederholungen vorgesehen
                    if (ex instanceof InterruptedException) throw ex;
                    // Any other failure sends the same page again: an unexpected reply, a
                    // checksum, page or error-code mismatch, or a failed cast. The sixth failure
                    // gives up.
                    if (attempt > 5) throw ex;
                    attempt++;
                }
            } // end while

            // More than 0x100 flash pages selects the four-character end command. For example
            // 32768 / 128 = 256 is not more, so "FFF" is sent.
            if ((file.getCpu().getFlashSize() / file.getCpu().getPageSize()) > 0x100)
                endBootloader("FFFF");
            else
                endBootloader("FFF");
        } catch (Exception ex) {
            // Interrupts are not shown in the GUI. The end command is still attempted, so the
            // controller leaves download mode and a switched port speed is restored.
            if (!(ex instanceof InterruptedException)) gui.stateChanged(new ChangeEvent("Error:" + ex.getMessage()));
            LOG.warning(ex);
            try {
                if ((file.getCpu().getFlashSize() / file.getCpu().getPageSize()) > 0x100)
                    endBootloader("FFFF");
                else
                    endBootloader("FFF");
            } catch (Exception e) {
                // If ending also fails, that exception is thrown with the download failure
                // attached as suppressed.
                e.addSuppressed(ex);
                throw e;
            }
            throw ex;
        } finally {
            // This protocol is detached from the interface whether the download succeeded or
            // failed.
            disconnect();
        }
    }

    /**
     * Matches s against a filter of the same length: '?' skips a character, 'X' adds a hex digit
     * to the result, and any other character must match exactly. Example: "=1A f>" against
     * "=XX?f>" gives 0x1A = 26.
     */
    private int parseValue(String s, String filter) throws Exception {
        int value = 0;
        boolean error = false;

        if (filter.length() != s.length()) throw new Exception("Parse error, wrong length");
        int i;
        for (i = 0; i < s.length() && !error; i++) {
            char c = s.charAt(i);
            switch (filter.charAt(i)) {
                case '?':
                    continue;
                case 'X':
                    c = Character.toLowerCase(c);
                    if (c >= '0' && c <= '9')
                        value = value * 16 + c - '0';
                    else if (c >= 'a' && c <= 'f')
                        value = value * 16 + c - 'a' + 10;
                    else
                        error = true;
                    break;
                default:
                    if (s.charAt(i) != filter.charAt(i)) error = true;
            }
        }
        if (error) {
            // After a mismatch the loop still increments i once, so the reported position is
            // 1-based.
            throw new Exception(String.format("Parse error in '%s' on Position %d", s, i));
        }
        return value;
    }

    /**
     * The page number is read from characters 1 and 2 as hex, so "1F" gives 31. The string needs
     * at least three characters.
     */
    private int writeAndCheckPage(String cmdString) throws Exception {
        // die Zeichen an Pos 1 und 2 enthalten den Wert der Page ('00' bis 'FF')
        StringBuilder pageNr = new StringBuilder(2);
        // es werden nun die Hex-Zeichen in den StringBuilder eingefügt
        pageNr.append(cmdString.charAt(1));
        pageNr.append(cmdString.charAt(2));
        Thread.sleep(50);
        // und die Page als Return-Wert zurückgegeben
        return Integer.valueOf(pageNr.toString(), 16);
    }

    private int writeAndCheckPage(final byte[] pageData) throws Exception {
        int pageNrInt;
        int startZeichen = 0;

        // Länge des Headers = Gesamtlänge minus Datenteil (größte Zweierpotenz)
        int n = (int) (Math.log(pageData.length) / Math.log(2));
        // The data part is the largest power of two not exceeding the total length, and the rest
        // is header. Example: 67 bytes gives n = 6, 64 data bytes and k = 3. So the header must be
        // shorter than the data part, and k must be at least 2 for the page number to be
        // non-empty.
        int k = pageData.length - (int) Math.pow(2, n);

        // die Bytes ab Position 1 bis zum Ende des Headers enthalten die Page als Hex-Zeichen
        StringBuilder pageNr = new StringBuilder(k - 1);
        // Header byte 0 is skipped; bytes 1 to k-1 hold the page number as hex text.
        for (int i = 1; i < k; i++)
            pageNr.append((char) pageData[i]);

        pageNrInt = Integer.valueOf(pageNr.toString(), 16);

        try {
            // Earlier input is discarded here. The reply runs from the read position up to the
            // first 'f>', so stale bytes ahead of '=' would break the fixed-position checks below.
            flush();
            if (LOG.isFineLogged()) LOG.fine(String.format("writing flash page %s", pageNr));

            write(pageData);

            long t1 = System.currentTimeMillis();

            if (LOG.isFinestLogged())
                LOG.finest(String.format("done, waiting for response on flash page %s", pageNr));

            long t0 = System.currentTimeMillis();
            long startTimeMillis = t0;
            String reply;
            try {
                // Waits up to 500 ms for the prompt. A reply slower than 100 ms is only logged.
                reply = readResponseString("f>", 500);
                if (reply == null)
                    throw new Exception("readResponseString 'f>' fails");
                t1 = System.currentTimeMillis();
                long dt = t1 - t0;
                if (dt > 100)
                    LOG.warning(String.format("unexpected delay in response (%dms)", dt));
                else {
                    if (LOG.isFinerLogged()) LOG.finer(String.format("detect proper response in %dms", dt));
                }
            } catch (Exception ex) {
                long dt = System.currentTimeMillis() - startTimeMillis;
                LOG.warning(String.format("waiting %dms, no valid response detected", dt));
                // Thrown as IllegalStateException so that download() aborts instead of sending the
                // page again.
                throw new IllegalStateException("no valid response");
            }
            // Prüfen ob die Antwort mit Char '=' beginnt
            if (reply.length() < startZeichen + k + 13 || (reply.charAt(startZeichen) != '=') ||
                    // nach der rückübertragenen Page folgen Checksumme, Fehlerposition und Fehlercode, getrennt durch ' '
                    reply.charAt(startZeichen + k) != ' ' ||
                    reply.charAt(startZeichen + k + 3) != ' ' ||
                    reply.charAt(startZeichen + k + 6) != ' ' ||
                    // abschließend CR LF und 'f>'
                    reply.charAt(startZeichen + k + 9) != '\r' ||
                    reply.charAt(startZeichen + k + 10) != '\n' ||
                    reply.charAt(startZeichen + k + 11) != 'f' ||
                    reply.charAt(startZeichen + k + 12) != '>'
            ) {
                // The expected reply is exactly k + 13 characters: '=', the k-1 hex page
                // characters, ' ', checksum, ' ', error position, ' ', error code, then CR LF and
                // 'f>'. For k = 3 that is "=1F 3A 00 00\r\nf>", 16 characters.
                if (reply.length() == 0) throw new Exception("Bootloader Error (no response)");
                throw new Exception(String.format("Bootloader Error (unexpected response %s for page %s)", reply, pageNr));
            }
            // erfolgreiche Übertragung
            if (LOG.isFinerLogged())
                LOG.finer(String.format("response '%s' received for flash page %s", reply, pageNr));

            try {
                StringBuilder fsb = new StringBuilder("=");

                // Bootseite
                for (int i = 0; i < k - 1; i++)
                    fsb.append("X");
                // The filters use '?' to skip CR and LF. Because parseValue demands equal length,
                // a reply longer than k + 13 fails here and is retried by download().
                int recpage = parseValue(reply, fsb + " ?? ?? ????f>");

                // Checksumme
                fsb.delete(1, fsb.length());
                for (int i = 0; i < k - 1; i++)
                    fsb.append("?");
                int chk = parseValue(reply, fsb + " XX ?? ????f>");

                // Errorstelle
                int errpos = parseValue(reply, fsb + " ?? XX ????f>");

                // Fehlercode
                int errcode = parseValue(reply, fsb + " ?? ?? XX??f>");

                // Checksumme berechnen
                int chksum = 0;
                for (int i = k; i < pageData.length; i++) {
                    // The checksum covers only the data part, summed modulo 256; for example data
                    // 0xFF, 0x02 gives 1.
                    chksum = (chksum + toUnsignedByte(pageData[i])) % 256;
                }
                if (recpage != pageNrInt)
                    throw new Exception("Page Error (expected=" + pageNrInt + "  received=" + recpage + ")");
                if (chksum != chk)
                    throw new Exception("Checksum Error (expected=" + chksum + "  received=" + chk + ")");
                if (errcode != 0)
                    throw new Exception("Bootloader Error (code=" + errcode + " on position " + errpos + ")");
                return pageNrInt;
            } catch (Exception ex) {
                LOG.warning(ex);
                // Every parse or compare failure becomes a plain Exception, which download()
                // retries.
                throw new Exception("Download Error (unexpected response)", ex);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Methode zum Start des Download-Modes des Controller.
     * <br>
     * Nach dem '@' wird das Start-Command zeichenweise gesendet, jedes Zeichen wird vom Bootloader
     * zurückgesendet. Enthält das Command '<code>@s</code>' gefolgt von zwei Hex-Zeichen, wird nach
     * einem LineFeed die Kommunikationsgeschwindigkeit am Port auf 1000000/(Wert+1) umgeschaltet,
     * ohne eine Antwort des Bootloaders abzuwarten.
     * <br>
     * Ansonsten wird nach dem LineFeed die Antwort CR LF '<code>f></code>' erwartet.
     *
     * @param cmd Start-Command
     * @throws Exception
     */
    private void startBootloader(String cmd) throws Exception {
        byte[] response = new byte[4];
        String reply;
        // es wird der DownloadCommand '@' gesendet...
        flush();
        // 64 is '@'. The bootloader echoes it, and the reply only has to end with '@'.
        write(64);

        // ...und erwartet wird eine '@'
        reply = readResponseString("@", 200);

        // Wenn keine Antwort kommt oder sie nicht mit '@' endet, ist ein Fehler aufgetreten
        if (reply == null || (!reply.endsWith("@")))
            throw new Exception("Bootloader entry with '@' failed");

        // weiteres Senden von Befehlen und warten auf Antwort-Zeichen
        StringBuilder sb = new StringBuilder(16);
        int ucRegUBRR0L = -1;

        // das Command wird zeichenweise übertragen
        for (int i = 1; i < cmd.length(); i++) {
            // Sending starts at index 1: the '@' written above takes the place of the first
            // character of cmd, which is never sent. Each character must come back as a one-byte
            // echo.
            response[0] = (byte) cmd.charAt(i);
            try {
                // auf das empfangene Zeichen wird gewartet, bei Fehler wird Exception geworfen
                writeAndCheckResponse((byte) cmd.charAt(i), response, 0, 1);
            } catch (Exception ex) {
                throw new Exception("unexpected response while download-start");
            }
            // sb is reset to "@" after each '@' sent. So only an "@sXX" that follows an '@' at
            // index 1 or later sets the speed value, and a later match overwrites an earlier one.
            sb.append(cmd.charAt(i));

            // hat das Command die Form '@sXX' erreicht...
            if (sb.length() == 4 && sb.toString().startsWith("@s")) {
                System.out.println("switch speed to " + sb);
                // ...wird der hex-Wert ermittelt und für den RS232-Port verwendet
                ucRegUBRR0L = Integer.valueOf(sb.substring(2), 16);
            }
            if (cmd.charAt(i) == '@')
                sb.replace(0, sb.length(), "@");
        }

        // After a speed switch no prompt is awaited at the old rate. The new rate is
        // 1000000/(value+1), e.g. value 0x0F gives 62500. The returned value is kept so
        // endBootloader can pass it back.
        if (ucRegUBRR0L >= 0) {
            write(10);  // LineFeed
            recentPortSpeed = setSerialPortSpeed(1000000 / (ucRegUBRR0L + 1));
            Thread.sleep(50);
        } else {
            // Without a speed switch, the LF must be answered by CR LF 'f>' (13, 10, 102, 62).
            response[0] = 13;
            response[1] = 10;
            response[2] = 102;
            response[3] = 62;

            try {
                // auf die empfangenen Zeichen wird gewartet, bei Fehler wird Exception geworfen
                writeAndCheckResponse((byte) 10, response, 0, 4);
            } catch (Exception ex) {
                throw new Exception("unexpected response after download-start");
            }
        }
    }

    /**
     * Methode zur Beendigung des Down-Loads beim Controller.<br>
     * Nach dem End-Command wird als Antwort das Zeichen '<code>X</code>' erwartet.
     *
     * @param endCmd End-Command
     * @throws Exception
     */
    private void endBootloader(String endCmd) throws Exception {
        boolean downloadOK = false;
        String rspString;

        flush();
        try {
            write(endCmd);

            // The port speed is restored only after the end command and a 100 ms pause, and only
            // once. The 'X' reply is then read at the restored speed.
            if (recentPortSpeed >= 0) {
                Thread.sleep(100);
                setSerialPortSpeed(recentPortSpeed);
                recentPortSpeed = -1;
            }
            // warten auf die Antwort
            rspString = readResponseString("X", 300);

            if (rspString == null) throw new Exception("Error on Bootloader end command");
            // downloadOK becomes true only after 'X' arrived, so the wrapped message below covers
            // a failure after that point.
            downloadOK = true;
            terminalArea.append("\n\r");
        } catch (Exception ex) {
            if (downloadOK) throw new Exception("Download ok, System liefert keine Antwort", ex);
            throw ex;
        }
    }

    /**
     * Methode zum Senden an den Controller und abwarten auf eine Antwort.
     *
     * @param send     Byte-Inhalt für Senden
     * @param response Byte-Inhalt für Antwort
     * @param offset   Aktuelle Stelle
     * @param len      Anzahl der erwarteten Antwort-Bytes
     * @throws Exception
     */
    private void writeAndCheckResponse(byte send, byte[] response, int offset, int len) throws Exception {
        int pos = 0;
        flush();
        write(send);
        // The reply must be exactly len characters within 200 ms. The message reports how many
        // bytes are buffered at the moment of the throw.
        String reply = readResponseString(len, 200);
        if (reply == null || reply.length() != len)
            throw new Exception("expect " + len + " Bytes, get " + available() + " Bytes");
        for (; pos < len; pos++)
            if (reply.charAt(pos) != (char) response[offset + pos])
                throw new Exception("unexpected response '" + reply + "'");
    }

}
