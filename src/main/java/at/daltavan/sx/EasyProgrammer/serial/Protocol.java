package at.daltavan.sx.EasyProgrammer.serial;

import java.io.IOException;

import javax.swing.event.ChangeListener;

/**
 * {@code Protocol}
 * <p>
 * Um Klassen für unterschiedliche Protokolle realisieren zu können, wird serialInterface in eine eigene Klasse "Protokoll" gekapselt.
 * Vorhanden ist jedoch ein rudimentäres Protokoll (in der Klasse Protokoll), das die Standard-Methoden für das serielle Lesen
 * und Schreiben bereits implementiert.
 * <p>
 * Daher werden noch weitere Protokoll-Implementationen benötigt, z. B. für der Download eines Programmes,
 * das Auslesen eines Programmes, der Reset des Controllers, das Abspielen eines Events, etc.
 */
public abstract class Protocol {

    /**
     * Definition eines Status, ob zum Interface verbunden ist.
     */
    private boolean connected;

    private SerialInterface serialInterface;
    private ChangeListener gui;

    /*
     * Typ eines Buffers
     */
    protected enum BufferTyp {
        /**
         * Empfangene Daten werden nicht gepuffert
         */
        NOBUFFER,
        /***
         * ein Erfassen der Zeichen eines Eingabestreams.
         * Ist der Buffer voll, wird das Lesen beendet.
         */
        FIFO,
        /***
         * Empfang von Daten.<br>
         * Hinweis: ist der Buffer voll, werden die ältesten Daten überschrieben!
         */
        RINGBUFFER
    }

    private byte[] receiveBuffer;
    private boolean receiveBufferFull;
    private int receiveBufferFullCounter;
    private int posBufRead;
    private int posBufWrite;
    private BufferTyp typ;
    private boolean receiveData;
    /**
     * This is the thread that built the protocol. It serves as the lock for the buffer positions
     * and as the object readers wait on and dataAvailable notifies.
     */
    private final Thread waitThread;

    /***
     * Konstruktor für die Serielle Kommunikation ohne Buffer.
     *
     * @param serialInterface
     */
    public Protocol(SerialInterface serialInterface) {
        this.serialInterface = serialInterface;
        waitThread = Thread.currentThread();
        typ = BufferTyp.NOBUFFER;
        receiveData = true;
    }

    /***
     * Konstruktor für die Serielle Kommunikation mit Buffer.
     *
     * @param serialInterface
     * @param bufferSize
     * @param bufferTyp
     */
    public Protocol(SerialInterface serialInterface, int bufferSize, BufferTyp bufferTyp) {
        this.serialInterface = serialInterface;
        waitThread = Thread.currentThread();
        typ = bufferTyp;
        receiveData = true;
        if (bufferSize > 0) {
            // The buffer gets one slot more than requested because posBufRead == posBufWrite means
            // empty. A full buffer therefore keeps one slot free: bufferSize 16 gives 17 slots
            // holding 16 bytes. With bufferSize <= 0 no buffer exists, and the buffered read
            // methods cannot work.
            receiveBuffer = new byte[bufferSize + 1];
        }
    }

    /***
     * Setzen des Typs des Buffers.
     *
     * @param typ
     */
    protected void setTyp(BufferTyp typ) {
        this.typ = typ;
    }

    /**
     * ChangeListener der Gui wird gesetzt.
     *
     * @param changeListener
     */
    public void setChangeListener(ChangeListener changeListener) {
        this.gui = changeListener;
    }

    /***
     * Löschen des Empfangs-Buffers.
     */
    protected void flush() {
        if (waitThread != null) {
            synchronized (waitThread) {
                // Discards all buffered input. This runs under the lock so it cannot interleave
                // with dataAvailable storing a byte.
                posBufRead = posBufWrite = 0;
            }
        }
    }

    /***
     * Wurde der Bootloader detektiert?
     *
     * @return
     */
    public boolean isBootloaderDetected() {
        if (serialInterface != null)
            return serialInterface.isBootloaderDetected();
        return false;
    }

    /***
     * Warte auf Bootlader
     *
     * @param timeout
     * @throws InterruptedException
     */
    public void waitOnBootLoaderDetected(long timeout) throws InterruptedException {
        if (waitThread == null) return;
        long end;
        synchronized (waitThread) {
            end = System.currentTimeMillis() + timeout;
            while (true) {
                if (isBootloaderDetected()) break;
                // Each wait lasts at least 1 ms, since wait(0) would block until notified. On
                // timeout the method returns without an error, so callers check
                // isBootloaderDetected() themselves.
                waitThread.wait(Math.max(1, end - System.currentTimeMillis()));
                if (System.currentTimeMillis() >= end) break;
            }
        }
    }

    /***
     * Anzahl der verfügbaren Bytes im Buffer
     *
     * @return
     */
    protected int available() {
        if (waitThread != null) {
            synchronized (waitThread) {
                // Wrap-around example: with 17 slots, read at 15 and write at 3 gives 3 + 17 - 15
                // = 5 bytes.
                if (posBufWrite >= posBufRead)
                    return posBufWrite - posBufRead;
                else
                    return posBufWrite + receiveBuffer.length - posBufRead;
            }
        } else throw new RuntimeException("available() only useable when buffer is used");
    }

    /**
     * Auf Antwort warten
     *
     * @param minBytes
     * @param timeout
     * @return
     * @throws InterruptedException
     */
    protected int waitOnResponse(int minBytes, long timeout) throws InterruptedException {
        if (waitThread == null) throw new RuntimeException("waitOnResponse() only useable when buffer is used");
        // Returns 0 without waiting.
        if (minBytes <= 0) return 0;
        synchronized (waitThread) {
            int oldlen, newlen;
            // The loop waits again as long as each wait brought new bytes, so the total time can
            // exceed timeout while data keeps arriving. It returns once minBytes are buffered or a
            // wait passed with no new byte, which can leave fewer than minBytes.
            do {
                if (posBufWrite >= posBufRead)
                    oldlen = posBufWrite - posBufRead;
                else
                    oldlen = posBufWrite + receiveBuffer.length - posBufRead;
                if (oldlen >= minBytes) return oldlen;
                waitThread.wait(timeout);
                if (posBufWrite >= posBufRead)
                    newlen = posBufWrite - posBufRead;
                else
                    newlen = posBufWrite + receiveBuffer.length - posBufRead;
            } while (newlen != oldlen);
            return newlen;
        }
    }

    /***
     * Antwort warten und detektieren
     *
     * @param size
     * @param timeout
     * @return
     * @throws InterruptedException
     */
    protected String readResponseString(int size, long timeout) throws InterruptedException {
        // A negative size skips waiting and reads whatever is buffered.
        if (size >= 0) waitOnResponse(size, timeout);
        return readResponseString(size);
    }

    /***
     * Antwort Byte kommt
     *
     * @return
     */
    protected int readResponseByte() {
        int c = -1;
        synchronized (waitThread) {
            if (posBufRead != posBufWrite) {
                c = receiveBuffer[posBufRead++] & 0xff;
                if (posBufRead >= receiveBuffer.length) posBufRead = 0;
                // Taking a byte frees a slot, so the full flag is cleared. The result is -1 when
                // the buffer is empty.
                receiveBufferFull = false;
            }
        }
        return c;
    }

    /***
     * Antwort String kommt
     *
     * @param size
     * @return
     */
    protected String readResponseString(int size) {
        if (waitThread == null) throw new RuntimeException("getResponseString() only useable when buffer is used");
        synchronized (waitThread) {
            // Returns null when nothing is buffered, and may return fewer than size characters.
            // Each byte maps to a char from 0 to 255.
            if (available() <= 0) return null;
            if (size < 0) size = available();
            StringBuilder sb = new StringBuilder(size);
            int c;
            for (; size > 0; size--) {
                c = -1;
                if (posBufRead != posBufWrite) {
                    c = receiveBuffer[posBufRead++] & 0xff;
                    if (posBufRead >= receiveBuffer.length) posBufRead = 0;
                    receiveBufferFull = false;
                }
                if (c >= 0) sb.append((char) c);
            }
            return sb.toString();
        }
    }

    /**
     * Returns the ring index where pattern first occurs between the read and write positions, or
     * -1. Nothing is consumed.
     */
    protected int findPatternPosition(String pattern) {
        if (waitThread == null) throw new RuntimeException("waitThread == null");

        int pos;
        if (pattern == null || pattern.length() <= 0) return -1;

        int i = 0;
        synchronized (waitThread) {
            pos = posBufRead;
            while (pos != posBufWrite && i < pattern.length()) {
                // Buffer bytes are signed, so only pattern characters up to 0x7F can match.
                if (receiveBuffer[pos] == pattern.charAt(i)) i++;
                else {
                    // On a mismatch the scan steps back by the matched count and resumes one
                    // position after the previous candidate start. That way an overlapping start
                    // is still found, e.g. "f>" inside "ff>".
                    pos -= i;
                    if (pos < 0) pos += receiveBuffer.length;
                    i = 0;
                }
                pos++;
                if (pos >= receiveBuffer.length) pos = 0;
            }
        }
        if (i < pattern.length()) return -1;
        // Here pos points one past the match; stepping back by the pattern length, with
        // wrap-around, gives the start.
        pos -= pattern.length();
        if (pos < 0) pos += receiveBuffer.length;
        return pos;
    }

    protected String readResponseString(String pattern, long timeout) throws InterruptedException {
        if (waitThread == null) throw new RuntimeException("waitThread == null");

        int pos = -1;
        long end = System.currentTimeMillis() + timeout;

        do {
            synchronized (waitThread) {
                pos = findPatternPosition(pattern);
                if (pos < 0) {
                    // Pattern and monitor are registered with the interface before each wait. A
                    // single wait may last the full timeout, and the loop stops once end has
                    // passed.
                    serialInterface.addInputDetector(pattern, waitThread);
                    waitThread.wait(timeout);
                }
            }
        } while ((pos < 0) && System.currentTimeMillis() < end);
        if (pos < 0) return null;
        // Everything from the read position through the end of the pattern is consumed, including
        // bytes ahead of the pattern.
        int size = pos - posBufRead;
        if (size < 0) size += receiveBuffer.length;
        size += pattern.length();
        return readResponseString(size);
    }

    /***
     * Methode zum Öffnen der Seriellen Kommunikation.
     *
     * @param serialInterface
     */
    public void open(SerialInterface serialInterface) {
        // verweist auf den Serial Port
        this.serialInterface = serialInterface;
        this.serialInterface.addProtocol(this);
    }

    /***
     * Methode zum Schließen der Seriellen Kommunikation.
     */
    public void close() {
        serialInterface.removeProtocol(this);
        serialInterface = null;
    }

    /***
     * Methode, ob von der seriellen Schnittstelle Daten empfangen werden.
     *
     * @return ja=true nein=@false
     */
    public boolean isReceiveData() {
        return receiveData;
    }

    /***
     * Methode, um von der seriellen Schnittstelle Daten empfangen zu können
     * (nur sinnvoll wenn auch ein Buffer vorhanden)
     *
     * @param b ja=@true nein=@false
     */
    public void setReceiveData(boolean b) {
        receiveData = b;
    }

    /***
     * Prüft, ob der Eingabestream der seriellen Schnittstelle Daten enthält.
     */
    public void dataAvailable() {
        int b;
        // keine Eingabe lesen, wenn keine Daten empfangen werden sollen
        // oder noch nicht connected zum Kommunikations-Port
        if ((!receiveData) || (!connected)) {
            // connected starts false, so input is ignored until wasConnected() or continued() is
            // called.
            return;
        }
        if (waitThread == null) {
            throw new RuntimeException("dataAvailable should be overridden");
        }

        int free = 0;
        switch (typ) {
            case FIFO:
                // Bytes in den Buffer übernehmen
                do {
                    if (free <= 0) {
                        synchronized (waitThread) {
                            // Free space is recomputed only when the local count is used up, as
                            // posBufRead - posBufWrite - 1 with wrap-around; an empty 17-slot
                            // buffer gives 16.
                            free = free + posBufRead - posBufWrite - 1;
                            if (free < 0) free += receiveBuffer.length;
                            // When the buffer is full, the remaining input is left on the
                            // interface. The flag and counter record it, and waiting readers are
                            // woken.
                            if (free == 0) {
                                receiveBufferFull = true;
                                receiveBufferFullCounter++;
                                waitThread.notify();
                                return;
                            }
                        }
                    }
                    b = -1;
                    try {
                        b = read();
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                    // Any value outside 0..255, including one left by a failed read, ends the
                    // loop.
                    if (b >= 0 && b <= 255) {
                        synchronized (waitThread) {
                            receiveBuffer[posBufWrite++] = (byte) b;
                            if (posBufWrite >= receiveBuffer.length) posBufWrite = 0;
                            free--;
                            waitThread.notify();
                        }
                    }
                } while (b >= 0 && b <= 255);
                break;

            case RINGBUFFER:
                try {
                    for (; (b = read()) >= 0 && b <= 255; ) {
                        char c = (b >= 32 && b < 127) ? (char) b : ' ';
                        synchronized (waitThread) {
                            int end = posBufWrite + 1;
                            if (end >= receiveBuffer.length) end = 0;
                            receiveBuffer[posBufWrite] = (byte) b;
                            posBufWrite = end;
                            waitThread.notify();
                            // When the write position catches up with the read position, the
                            // oldest byte is dropped by moving the read position forward.
                            if (end == posBufRead) {
                                posBufRead++;
                            }
                            if (posBufRead >= receiveBuffer.length) posBufRead = 0;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
                break;

            case NOBUFFER:
                synchronized (waitThread) {
                    try {
                        // Without a buffer, the interface receives this protocol and a null array.
                        // Waiters are notified even if the read fails.
                        serialInterface.read(this, null, 0, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    } finally {
                        waitThread.notify();
                    }
                }
                break;

        }
    }

    protected void wasDisconnected() {
        connected = false;
    }

    protected void wasConnected() {
        connected = true;
    }

    protected void paused() {
        connected = false;
    }

    protected void continued() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;

    }

    public void connect() throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.addProtocol(this);
    }

    public void disconnect() throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.removeProtocol(this);
    }

    public int setSerialPortSpeed(int baudrate) throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        return serialInterface.setPortSpeed(baudrate);
    }

    /**
     * Schnittstelle für availableOnInput vom SerialInterface
     *
     * @return
     * @throws Exception
     * @throws IOException
     */
    public int availableOnInput() throws Exception, IOException {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        return serialInterface.availableOnInput();
    }

    // Schnittstelle für read-block vom SerialInterface
    public int read(byte[] b, int off, int len) throws Exception, IOException, NullPointerException {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        return serialInterface.read(this, b, off, len);
    }

    // Schnittstellen für read() und write() vom SerialInterface
    public int read() throws Exception, IOException, NullPointerException {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        return serialInterface.read(this);
    }

    public void write(int b) throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.write(this, b);
    }

    public void write(byte[] b) throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.write(this, b);
    }

    public void write(String s) throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.write(this, s);
    }

    public void write(byte[] b, int off, int len) throws Exception {
        if (serialInterface == null) throw new Exception("Protocol: interface not open (serialInterface==null)");
        serialInterface.write(this, b, off, len);
    }

    // conversion Java byte into an unsigned Byte
    public int toUnsignedByte(byte b) {
        // Maps -1 to 255 and -128 to 128.
        return b < 0 ? b + 256 : b;
    }

    /**
     * Methode zur Umwandlung von Bytes in ein String.<br>
     * Dieser enthält in der ersten Hälfte die ASCII-Darstellung und in der zweiten die Hex-Darstellung.
     *
     * @param b       Bytes die umgewandelt werden sollen
     * @param offset  der offset innerhalb des Bytes
     * @param len     die Länge des umzuwandelnde Bytes
     * @param withHex Bedingung, ob Hexzeichen ausgegeben werden sollen
     * @return der String
     */
    public String bytesToString(byte[] b, int offset, int len, boolean withHex) {
        StringBuilder sb = new StringBuilder(32);

        for (int i = 0; i < len; i++) {
            int val = toUnsignedByte(b[offset + i]);
            // Bytes 32 to 127 print as characters and all others as '.'. For example 0x41, 0x00
            // with hex gives "A.    41 00".
            if (val >= 32 && val <= 127)
                sb.append((char) val);
            else
                sb.append(".");
        }
        if (withHex) {
            sb.append("   ");
            for (int i = 0; i < len; i++) {
                int val = toUnsignedByte(b[offset + i]);
                sb.append(String.format(" %02x", val));
            }
        }
        return sb.toString();
    }

}
