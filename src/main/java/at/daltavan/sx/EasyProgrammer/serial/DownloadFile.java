/*
 * Loads a ProgramFile into a target's bootloader over a jSSC serial port and prints progress lines
 * with elapsed-time stamps to the console. open wraps the port in buffered streams and start sets
 * the time base. waitOnBootloader watches for two '.' characters 31 to 79 ms apart and can send
 * '@'. download sends the start command with 'P', writes each page with retries and finishes with
 * 'FFF'. startCmdSent carries over from waitOnBootloader to download, while noSystemResponseCheck
 * and downloadDone carry from download to endBootloader; open must come before any of this I/O.
 */
package at.daltavan.sx.EasyProgrammer.serial;

import at.daltavan.sx.EasyProgrammer.data.ProgramFile;
import at.daltavan.sx.EasyProgrammer.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class DownloadFile {

    private static final Logger LOG = Logger.getLogger(DownloadFile.class.getName());
    private long startTime;
    /**
     * Set when waitOnBootloader has sent '@' and seen its echo, or after download has sent the
     * full start command. download then sends the start command without its first character.
     */
    private boolean startCmdSent;
    private boolean downloadDone;
    /**
     * Copied from download's argument. endBootloader reads it to decide whether to wait for a '>'
     * reply.
     */
    private boolean noSystemResponseCheck;
    private SerialPort serialPort;
    private SerialPortInfo serialPortInfo;
    private ProgramFile programFile;

    private BufferedOutputStream outStream;
    private BufferedInputStream inStream;



    public DownloadFile(SerialPortInfo serialPortInfo, ProgramFile programFile) {
        this.serialPortInfo = serialPortInfo;
        this.programFile = programFile;
    }

    /**
     * open SerialPort
     *
     * @throws Exception opening error
     */
    public void open() throws Exception {
        serialPort = new SerialPort(serialPortInfo.getName());
        // openPort returning false is turned into an exception before any streams are built.
        if (!serialPort.openPort()) {
            throw new Exception("cannot open serial port " + serialPortInfo.getName());
        }
        try {
            serialPortInfo.setJSSCSerialPortParams(serialPort);
            inStream = new BufferedInputStream(new InputStream() {
                @Override
                public int available() throws IOException {
                    try {
                        // Negative byte counts from the port are reported as 0, so callers polling
                        // available() never see a negative value.
                        return Math.max(0, serialPort.getInputBufferBytesCount());
                    } catch (SerialPortException ex) {
                        throw new IOException(ex);
                    }
                }

                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    // Returns the byte as a value from 0 to 255, or -1 when no byte came within
                    // the 100 ms wait.
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
                }

                /** waits up to 100ms for the first byte, then hands back what has arrived */
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        // Blocks up to 100 ms for the first byte, then takes at most len-1 of the
                        // bytes already waiting, so the result never exceeds len. With 5 bytes
                        // waiting and len 8192 it returns 6. A timeout is reported as -1.
                        b[off] = serialPort.readBytes(1, 100)[0];
                        int n = Math.min(len - 1, available());
                        if (n > 0) {
                            System.arraycopy(serialPort.readBytes(n), 0, b, off + 1, n);
                        }
                        return n + 1;
                    } catch (SerialPortTimeoutException ex) {
                        return -1;
                    } catch (SerialPortException ex) {
                        throw new IOException(ex);
                    }
                }
            });
            outStream = new BufferedOutputStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    try {
                        // Only the requested slice is copied out and written, so off and len are
                        // honoured.
                        serialPort.writeBytes(Arrays.copyOfRange(b, off, off + len));
                    } catch (SerialPortException ex) {
                        throw new IOException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            // If setting the parameters or building the streams fails, the port is closed again
            // before the error is passed on.
            close();
            throw ex;
        }
    }

    public void close() throws Exception {
        // A failed close is only logged, and serialPort is cleared in every case.
        if (serialPort != null && serialPort.isOpened()) {
            try {
                if (!serialPort.closePort()) {
                    throw new Exception("serial port close error");
                }

            } catch (Exception ex) {
                LOG.warning(ex);
            }
        }
        serialPort = null;
    }

    /**
     * starts a timer for logging
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * returns the String for logging
     *
     * @param status printableString
     * @return timer+status printableString
     */
    private String getStatus(String status) {
        StringBuilder sb = new StringBuilder(status.length() + 16);

        // The prefix is the time since start() in milliseconds, padded to five digits; 123 ms
        // gives '  [  123ms] '.
        sb.append(String.format("  [%5dms] ", System.currentTimeMillis() - startTime));

        for (int i = 0; i < status.length(); i++) {
            char c = status.charAt(i);
            switch (c) {
                // Line breaks are shown as \n and \r escapes and other non-printable characters as
                // '.', so one status always stays on one console line.
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                default -> sb.append(c >= ' ' && c < 127 ? c : '.');
            }
        }
        return sb.toString();
    }


    /**
     * @param value character code
     * @return the character, or '.' if not printable
     */
    private char getPrintableChar(int value) {
        return value >= 32 && value <= 126 ? (char) value : '.';
    }

    /**
     * wait on Bootloader (detected by two '.' characters received 30..80ms apart)
     *
     * @param ms wait timeout for bootloader start request
     * @param sendCmdStart true if bootloader start request should be sent
     * @throws Exception if bootloader not detected
     */
    public void waitOnBootloader(int ms, boolean sendCmdStart) throws Exception {
        // n counts the characters echoed on the current console line. After 80, a carriage return
        // moves back to the start of the line.
        int n = 0;
        int c = -1;
        StringBuilder response = new StringBuilder(256); // responsebuffer, filled until detection exception

        startCmdSent = false; // command not send before

        if (serialPort == null || inStream == null || outStream == null) {
            throw new RuntimeException("waitOnBootloader Problem");
        }

        System.out.println(getStatus("wait on Bootloader response "));

        // The deadline is in nanoseconds, so ms=2000 puts it 2,000,000,000 ns from now.
        long timeout = System.nanoTime() + (1000000L) * ms; // periode to interupt

        while (inStream.available() > 0) inStream.read(); // read input buffer

        while (System.nanoTime() < timeout) { // until timeout or bootloader detected
            try {
                // Each read waits up to 100 ms, so on a silent line the deadline is rechecked at
                // least that often.
                c = inStream.read();
                if (c >= 0) {
                    response.append((char) c);

                    System.out.print(getPrintableChar(c));

                    n++;
                    if (n == 80) {
                        System.out.print("\r"); // return
                        n = 0;
                    }
                }
                // t0 is taken right after the first '.' and t1 after the next read returns, so dt
                // approximates the gap between the two dots. A second dot that was already
                // buffered gives a dt near 0 and is rejected.
                long t0 = System.nanoTime();
                if (c<0 || c != '.') continue;
                c = inStream.read();// second '.'
                long t1 = System.nanoTime();
                if (c >= 0) {
                    response.append((char) c);
                    System.out.print(getPrintableChar(c));
                }
                if (c<0 || c != '.') continue;

                // dt is in whole milliseconds and both ends are excluded, so only gaps of 31 to 79
                // ms count. A gap of 30 or 80 ms starts the search again.
                long dt = (t1 - t0) / 1000000;
                if (dt <= 30 || dt >= 80) {
                    continue;
                }
 // reading bootloader busy message

                if (sendCmdStart) { // request bootloader start command
                    // '@' is sent once. After 100 ms the waiting input is scanned for its echo,
                    // and any other bytes before it are discarded.
                    outStream.write(64); // '@'
                    outStream.flush();
                    Thread.sleep(100); // wait 100ms for echo start character
                    c = -1;
                    while (inStream.available() > 0) {
                        c = inStream.read();
                        if (c == 64) {
                            break;
                        } else {
                            c = -1;
                        }
                    }
                    // This exception is caught by the handler below, so a missing echo ends as the
                    // generic 'Bootloader not detected' failure.
                    if (!(c == 64)) {
                        throw new Exception("error on sending @");
                    }

                    startCmdSent = true;
                }

                if (n > 0) System.out.println(""); // new line begin
                // The version text is printed only when 'Bootloader Version ' and the first ']' in
                // the buffer are 40 to 50 characters apart. Otherwise a generic message is shown.
                int i = response.toString().indexOf("Bootloader Version ");
                int j = response.toString().indexOf("]");
                if (i >= 0 && j >= 0 && j - i >= 40 && j - i <= 50) {
                    String version = response.substring(i, j + 1);
                    System.out.println(getStatus(version + " detected"));
                } else {
                    System.out.println(getStatus("Bootloader detected"));
                }
                return;
            } catch (Exception ex) {
                break;
            }
        }

        if (n > 0) System.out.println(""); // new line
        System.out.println(getStatus("No Bootloader detected"));
        throw new Exception("Bootloader not detected");
    }



        /**
         * goes in reset state through cmd (like "#0\n")
         *
         * @param resetCmd of target bootloader
         * @throws Exception if error
         */
        public void resetTarget(String resetCmd) throws Exception {
            System.out.println(getStatus("Reset Target with '" + resetCmd + "'"));

            // String.getBytes uses the platform default charset, and the command is written as
            // given with no response check.
            outStream.write(resetCmd.getBytes());
            outStream.flush();
        }

        /**
         * write cmd and check response
         *
         * @param cmd             command
         * @param check           expected response
         * @param timeoutMillis   max. response time
         * @throws Exception if response does not fit
         */
        private void sendAndCheckCommand(String cmd, String check, int timeoutMillis) throws Exception {
            // The short pause and the buffer drain keep earlier bytes from being taken as the
            // reply to this command.
            Thread.sleep(10); // wait 10ms
            while (inStream.available() > 0) inStream.read(); // clear in buffer

            outStream.write(cmd.getBytes());
            outStream.flush();

            long timeout = System.nanoTime() + (1000000) * timeoutMillis;
            StringBuilder sb = new StringBuilder(cmd.length() + 16);

            // With no expected reply, the method just waits the full timeout and returns without
            // reading anything.
            if (check == null) {
                Thread.sleep(timeoutMillis);
                return;
            }

            // Every received byte is appended, and the method returns as soon as the collected
            // text ends with check. When nothing is waiting, it sleeps 1 ms before polling again.
            while (System.nanoTime() < timeout) {
                while (inStream.available() > 0) {
                    int c = inStream.read();
                    if (c >= 0 && c <= 255) {
                        sb.append((char) c);
                    }
                    if (sb.toString().endsWith(check)) {
                        return;
                    }
                }
                // no character available -> wait
                Thread.sleep(1);
            }
            throw new Exception("response does not match");
        }

        /**
         *
         * @param noSystemResponseCheck true if client responses should not be expected
         * @throws Exception error
         */
        public void download(boolean noSystemResponseCheck) throws Exception {
            this.noSystemResponseCheck = noSystemResponseCheck;
            downloadDone = false;

            // Requests mode 2, which the switch below maps to the byte[] page writer.
            programFile.setBootloaderMode(2);

            try {
                // write P command
                if (!startCmdSent) {
                    // Without a prior '@', the full start command plus 'P\n' is sent and 'f>' is
                    // expected within 200 ms.
                    String cmd = programFile.getBootloaderStartCmd() + "P\n"; // P command
                    sendAndCheckCommand(cmd, "f>", 200); // wait on response
                    startCmdSent = true;

                } else {
                    String cmd = programFile.getBootloaderStartCmd(); // bootloader start command
                    // waitOnBootloader has already sent '@' and seen its echo, so the start
                    // command goes out without its first character.
                    cmd =cmd.substring(1)+"P\n";// remove first char, add P command
                    sendAndCheckCommand(cmd, "f>", 200); // wait on response
                }

                int pages = programFile.getMemoryPages();
                System.out.println(getStatus(pages + " Pages werden geladen"));

                // bin page download
                int attempt = 1;
                Object page=null;

                System.out.print(getStatus("Download: "));
                // attempt == 1 means a new page is taken from the iterator, and a higher value
                // resends the same page. The hasNext() || attempt > 1 condition keeps the loop
                // running so the last page can still be retried.
                for (Iterator<Object> it = programFile.iterator(); it.hasNext() || attempt > 1; ) {
                    if (attempt == 1) page = it.next();

                    try {
                        switch (programFile.getBootloaderMode()) {
                            case 0 ->
                                    writeAndCheckPage((String) page);
                            case 1 ->
                                    writeAndCheckPage((String) page);
                            case 2 -> writeAndCheckPage((byte[]) page);
                            case 3 -> writeAndCheckPage((byte[]) page);
                            default -> throw new Exception("Unknown Bootloader-mode");
                        }

                        attempt = 1;
                        System.out.print("."); // print page ok

                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                        System.out.print("E"); // print page error

                        // An interruption is passed on at once instead of being retried.
                        if (ex instanceof InterruptedException) throw ex; // wenn Thread unterbrochen

                        // A page that fails while attempt is already 6 is given up. Failures on
                        // attempts 1 to 5 each increment it, so each page is sent at most six
                        // times.
                        if (attempt > 5) throw ex; // nach 5 Wiederholungen aufgeben

                        attempt++; // nochmal versuchen
                    }
                }
                downloadDone = true;
            } catch (Exception ex) {
                throw ex;
            } finally {
                // The end command is sent whether or not the download finished. An error from it
                // is only printed, so it never replaces an exception that is already propagating.
                if (downloadDone) {
                    System.out.println(" -> sucessfully done");
                    System.out.println(getStatus("Stop Download and start application"));
                } else {
                    System.out.println(" -> fails");
                    System.out.println(getStatus("Stop Download and start application. Maybe will not work!"));
                }
                try {
                    endBootloader();

                    // This confirmation appears only when replies are checked and endBootloader
                    // succeeded.
                    if (!noSystemResponseCheck) {
                        System.out.println(getStatus("Antwort des Zielsystems ok"));
                    }
                } catch (Exception ex) {
                        System.out.println(getStatus(ex.getMessage()));
                }
            }
        }
        /**
         * write ending command to the target
         *
         * @throws Exception error
         */
        private void endBootloader() throws Exception {

                try {

                    // With checks off, 'FFF' is sent and the method only waits 100 ms. Otherwise a
                    // '>' must arrive within 100 ms.
                    if (noSystemResponseCheck) { // if no system response
                        sendAndCheckCommand("FFF", null, 100); // do not wait on response

                    } else {
                        sendAndCheckCommand("FFF", ">", 100); // wait on response
                    }
                } catch (Exception ex) {
                    // The failure message shows whether all pages had been accepted before the end
                    // command failed.
                    if (downloadDone) {
                        throw new Exception("Download ok, System liefert keine Antwort"); // download ok, but no response check ok
                    } else {
                        throw new Exception("Error on Bootloader end command");
                    }
                }
            }

    /**
     * hex data page (page is not sent, only its number is read)
     *
     * @param s page from hex file
     * @return int pagenumber
     * @throws Exception errors
     */
    private int writeAndCheckPage(String s) throws Exception {
        // Characters 1 and 2 are read as a hex page number and nothing is sent. After a 50 ms
        // pause, '1A' in those positions gives 26.
        StringBuilder pageNr = new StringBuilder(2);
        pageNr.append(s.charAt(1));
        pageNr.append(s.charAt(2));
        Thread.sleep(50);
        return Integer.valueOf(pageNr.toString(), 16);
    }

    /**
     * transfers bin data page
     *
     * @param b from bin file
     * @return int pagenumber
     * @throws Exception errors
     */
    private int writeAndCheckPage(byte[] b) throws Exception {
        StringBuilder pageNr = new StringBuilder(2);
        // Bytes 1 and 2 carry the page number as two ASCII hex digits; '0','C' gives 12.
        pageNr.append((char) b[1]);
        pageNr.append((char) b[2]);
        // write BIN page
        int page = Integer.valueOf(pageNr.toString(), 16);
        String str = null;
        try {
            // normal: write bin page
            outStream.write(b);
            outStream.flush();

            // read response
            // wait for response until timeout
            str = readResponseString("=?? ?? ?? ??\r\nf>", 500);

            if (str == null || str.length() == 0) {
                throw new Exception("Bootloader Error (no response)");
            }

            // check response
            if (str.charAt(0) != '=' ||
                    str.charAt(3) != ' ' ||
                    str.charAt(6) != ' ' ||
                    str.charAt(9) != ' ' ||
                    str.charAt(12) != '\r' ||
                    str.charAt(13) != '\n' ||
                    str.charAt(14) != 'f' ||
                    str.charAt(15) != '>') {
                throw new Exception("Bootloader Error (unexpected response)");
            }

            try {
                // get response values
                int recpage = parseValue(str, "=XX ?? ?? ????f>");
                int chk = parseValue(str, "=?? XX ?? ????f>");
                int errpos = parseValue(str, "=?? ?? XX ????f>");
                int errcode = parseValue(str, "=?? ?? ?? XX??f>");

                int chksum = 0;
                // check = byte 3 to end
                for (int i = 3; i < b.length; i++) {
                    chksum = (chksum + toUnsignedByte(b[i])) % 256;
                }

                // The page number is checked first, then the checksum, then the bootloader's error
                // code. Any failure is rewrapped below as a download error, with the original as
                // its cause.
                if (recpage != page) {
                    throw new Exception("Page Error (expected=" + page + "  received=" + recpage + ")");
                }

                if (chksum != chk) {
                    throw new Exception("Checksum Error (expected=" + chksum + "  received=" + chk + ")");
                }

                if (errcode != 0) {
                    throw new Exception("Bootloader Error (code=" + errcode + " on position " + errpos + ")");
                }
                return page;

            } catch (Exception ex) {
                throw new Exception("Download Error (unexpected response)", ex);
            }
        } catch (Exception ex) {
            // On any failure the raw reply is dumped as hex and as printable ASCII. The exception
            // is then rethrown to download's retry loop.
            System.out.println("");
            if (str != null) {
                System.out.println("response " + str.length() + " Bytes ");
                byte[] ba = str.getBytes();
                for (byte x : ba) {
                    System.out.print(String.format("%02x ", x));
                }
                System.out.print("  ");
                for (byte x : ba) {
                    System.out.print((char) (x >= 32 && x < 127 ? x : '.'));
                }
                System.out.println("");
            }
            throw ex;
        }
    }

    /**
     * response check
     *
     * @param str    response
     * @param filter pattern for expected response
     * @return value
     * @throws Exception error
     */
    private int parseValue(String str, String filter) throws Exception {
        int value = 0;
        boolean error = false; // error when true
        // Pattern and input must have the same length, so each filter character lines up with one
        // response character.
        if (filter.length() != str.length()) {
            throw new Exception("Parse error, wrong length");
        }

        int i;
        for (i = 0; i < str.length() && !error; i++) {
            char c = str.charAt(i);
            // '?' skips a character and any other non-'X' filter character must match exactly.
            // Each 'X' shifts in one hex digit, upper or lower case, so consecutive X's build a
            // big-endian value.
            switch (filter.charAt(i)) {
                // ignore
                case '?' -> {
                }
                // hex-value
                case 'X' -> {
                    c = Character.toLowerCase(c);
                    if (c >= '0' && c <= '9') {
                        value = value * 16 + c - '0';
                        break;
                    } else if (c >= 'a' && c <= 'f') {
                        value = value * 16 + c - 'a' + 10;
                        break;
                    } else {
                        error = true;
                        break;
                    }
                }
                default -> {
                    if (str.charAt(i) != filter.charAt(i)) {
                        error = true;
                    }
                }
            }
        }
        if (error) {
            // The loop increments i once more after flagging an error, so the reported position is
            // one past the offending index. A mismatch at index 3 is reported as 4.
            throw new Exception("Parse error on Position " + i);
        }
        return value;
    }

    /**
     * change from signed byte to unsigned byte
     *
     * @param b byte
     * @return int
     */
    private int toUnsignedByte(byte b) {
        // -1 becomes 255 and -128 becomes 128, while non-negative values are unchanged.
        return (b < 0) ? 256 + b : b;
    }

    /**
     * reads the response from serial port
     *
     * @param pattern       expected response, '?' matches any character
     * @param timeoutMillis total timeout
     * @return full text
     * @throws Exception error
     */
    private String readResponseString(String pattern, int timeoutMillis) throws Exception {
        StringBuilder sb = new StringBuilder(256);

        // The cast to long keeps the nanosecond product from overflowing int for timeouts above
        // about 2147 ms.
        long timeout= System.nanoTime() + timeoutMillis * (long) 1000000;
        int b;

        try {
            do {
                if (System.nanoTime() >= timeout) throw new Exception("Timeout");

                // Reading stops at the pattern length, so any bytes beyond the expected reply stay
                // buffered for the next read.
                while (inStream.available() > 0 && sb.length() < pattern.length()) {
                    b = inStream.read();
                    if (b < 0 || b > 255) throw new Exception("Wrong char");
                    sb.append((char) b);
                }

            } while (sb.length() != pattern.length());

            // The comparison starts only after all characters have arrived. '?' matches anything,
            // and every other pattern character must be equal.
            for (int i = 0; i < sb.length(); i++) {
                char c = pattern.charAt(i);
                if (c == '?') continue;
                if (c != sb.charAt(i)) throw new Exception("Pattern mismatch");
            }
            return sb.toString();
        } catch (Exception ex) {
            throw (ex);
        }
    }
}
