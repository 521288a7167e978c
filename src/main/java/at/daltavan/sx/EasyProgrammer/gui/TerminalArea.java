/*
 * Displays a LineTerminal buffer as a scrollable, monospaced text view, with an optional
 * line-number gutter, inside a JViewport. Text comes in through append, which updates the buffer,
 * grows the component and scrolls to the bottom. Paint measures the font once after each font
 * change and draws only the character cells inside the clip. The nested InputListener sends typed
 * keys to the TerminalProtocol, switches the focus colours, and lets Ctrl plus the mouse wheel
 * resize the font. setViewport must be called before append and setTerminalProtocol before any key
 * is typed, because both fields are used without null checks.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.data.LineTerminal;
import at.daltavan.sx.EasyProgrammer.serial.TerminalProtocol;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TerminalArea extends JComponent implements Scrollable, Accessible {
    private LineTerminal terminal;
    private InputListener inputListener;
    private JViewport viewport;
    private TerminalProtocol terminalProtocol;
    private Font font;
    private Color noFocusBGColor;
    private Color lineBGColor;
    private Dimension charSize;
    private Dimension terminalSize;
    private Rectangle visibleText;
    private Point textOffset;
    private StringBuilder tempText;
    private char[] tempChar;
    private boolean hasFocus;
    private boolean focusBlocked;
    private boolean printLine;
    private boolean printRow;
    private boolean isfontChanged;
    private int paintCounter;

    public TerminalArea() {
        terminal = new LineTerminal(300);
        noFocusBGColor = new Color(0xf0, 0xf0, 0xf0);
        lineBGColor = new Color(0xff, 0xff, 0x96);
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK);
        inputListener = new InputListener(this);
        addMouseListener(inputListener);
        addMouseWheelListener(inputListener);
        addFocusListener(inputListener);
        addKeyListener(inputListener);
        setLayout(null);
        updateUI();
        font = new Font(Font.MONOSPACED, Font.PLAIN, 16);
        charSize = new Dimension(16, 16);
        terminalSize = new Dimension(0, 0);
        visibleText = new Rectangle();
        // x is the left margin before the text and y the top margin; updateSize and append count
        // the y margin twice, once above and once below the text.
        textOffset = new Point(1, 4);
        tempText = new StringBuilder(20);
        tempChar = new char[1];
        printLine = true;
        printRow = false;
        isfontChanged = true;
        // These widths assume 8-pixel characters, so with the gutter on x starts as 1 + 96 = 97;
        // paint replaces it with measured widths because isfontChanged starts true.
        if (printRow)
            textOffset.x += 8 * 8;
        if (printLine)
            textOffset.x += 12 * 8;
    }

    public void copyToClipBoard() {
        Clipboard clip = getToolkit().getSystemClipboard();
        terminal.copyToClipboard(clip);
    }

    public void deleteContent() {
        terminal.deleteContent();
    }

    /**
     * Blocking drops the current focus colours at once; unblocking restores nothing until the next
     * focusGained event.
     */
    public void setFocusBlocked(boolean focusBlocked) {
        this.focusBlocked = focusBlocked;
        if (hasFocus)
            setFocus(false);
    }

    public boolean isFocusBlocked() {
        return focusBlocked;
    }

    /**
     * Clamps the new size to 2..100, so size 16 with a change of -20 gives 2. charSize is a square
     * placeholder until the next paint measures the real glyph size.
     */
    public void resizeFont(int sizeChange) {
        if (sizeChange == 0)
            return;
        int size = font.getSize();
        size += sizeChange;
        if (size < 2)
            size = 2;
        if (size > 100)
            size = 100;
        font = new Font(Font.MONOSPACED, Font.PLAIN, size);
        charSize = new Dimension(size, size);
        isfontChanged = true;
        revalidate();
        repaint();
    }

    /**
     * Blit mode copies already drawn pixels when scrolling and repaints only the exposed strip,
     * which is why paint works out the visible cells from the clip bounds.
     */
    public void setViewport(JViewport viewport) {
        this.viewport = viewport;
        viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }

    public void setTerminalProtocol(TerminalProtocol terminalProtocol) {
        this.terminalProtocol = terminalProtocol;
    }

    public void append(String s) {
        for (int i = 0; i < s.length(); i++)
            append(s.charAt(i));
    }

    /**
     * Takes the buffer's size and last line before the append so a change can be detected
     * afterwards. Must run on the event dispatch thread, as the F1 worker does through process.
     */
    public void append(char c) {
        int lines = terminal.getLines();
        int columns = terminal.getColumns();
        int lastLine = terminal.getLastLine();

        terminal.append(c);

        int posY = terminal.getCursorLine();
        // Also resizes when the cursor line has moved below the visible rows, using the
        // visibleText range stored by the last paint and offset by the buffer's first line.
        if (lines != terminal.getLines() || columns != terminal.getColumns() || lastLine != terminal.getLastLine() || posY > visibleText.y + visibleText.height + terminal.getFirstLine()) {
            updateSize();
            // scroll to the bottom of the text
            Rectangle nrect = new Rectangle();
            nrect.width = textOffset.x + terminal.getColumns() * charSize.width;
            nrect.height = 2 * textOffset.y + terminal.getLines() * charSize.height;
            Rectangle rect = viewport.getViewRect();
            // Example: 50 lines of height 12 give 2*4 + 600 = 608 pixels; in a 200-pixel view the
            // target rectangle becomes y 408, height 200, which puts the last line at the bottom.
            if (nrect.height > rect.height) {
                nrect.y = nrect.height - rect.height;
                nrect.height = rect.height;
                viewport.scrollRectToVisible(nrect);
            }
        }
        repaint();
    }

    /**
     * Size is the character grid plus margins, but never smaller than the parent, so the
     * background colour fills the whole viewport; needs a parent, or getParent fails.
     */
    private void updateSize() {
        int lines = terminal.getLines();
        int columns = terminal.getColumns();
        terminalSize.width = charSize.width * columns + textOffset.x;
        terminalSize.height = charSize.height * lines + 2 * textOffset.y;

        Dimension dimParent = getParent().getSize();
        if (dimParent.width > terminalSize.width)
            terminalSize.width = dimParent.width;
        if (dimParent.height > terminalSize.height)
            terminalSize.height = dimParent.height;

        setPreferredSize(terminalSize);
        setSize(terminalSize);
    }

    /**
     * Converts a pixel clip rectangle into a range of character cells. Example: cell width 10,
     * textOffset.x 61, clip x 66 and width 100 give x 5, first column 0 and 11 columns. A clip
     * that starts in the gutter gives a negative column, which paint uses to decide whether to
     * draw labels.
     */
    private void setVisible(Rectangle rect) {
        int x = rect.x - textOffset.x;
        visibleText.x = x / charSize.width;
        visibleText.width = rect.width / charSize.width + 1;
        if (x % charSize.width == 0 && rect.width % charSize.width != 0)
            visibleText.width--;

        int y = rect.y - textOffset.y;
        visibleText.y = y / charSize.height;
        visibleText.height = rect.height / charSize.height + 1;
        if (y % charSize.height == 0 && rect.height % charSize.height != 0)
            visibleText.height--;
        if (visibleText.width < 0 || visibleText.height < 0)
            throw new RuntimeException("setVisible <0 ???");
    }

    /**
     * A blocked area is always shown as unfocused; both the viewport and the component are
     * recoloured so any space around the text matches.
     */
    public void setFocus(boolean focus) {
        if (focusBlocked)
            focus = false;
        hasFocus = focus;
        if (focus) {
            viewport.setBackground(Color.WHITE);
            setBackground(Color.WHITE);
        } else {
            viewport.setBackground(noFocusBGColor);
            setBackground(noFocusBGColor);
        }
        revalidate();
        repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);

        paintCounter++;

        g.setFont(font);
        if (isfontChanged) {
            FontMetrics fontMetrics = g.getFontMetrics();
            // Line height is three quarters of the font height in integer steps, so 19 becomes 19
            // - 4 = 15; the minimum of 1 keeps the cell arithmetic from dividing by zero.
            charSize.height = fontMetrics.getHeight() - fontMetrics.getHeight() / 4;
            if (charSize.height <= 0) {
                charSize.height = 1;
            }
            // The width of '0' is used for every column, which works because the font is
            // monospaced.
            charSize.width = fontMetrics.charWidth('0');
            isfontChanged = false;
            // Rebuilds the gutter width from measured cells, for example 1 + 6 * 10 = 61 with line
            // numbers, and then resizes since the cell size changed.
            textOffset.x = 1;
            if (printRow)
                textOffset.x += 4 * charSize.width;
            if (printLine)
                textOffset.x += 6 * charSize.width;
            updateSize();
        }

        Rectangle rect = g.getClipBounds();

        if (printLine) {
            g.setColor(lineBGColor);
            // The gutter colour stops half a cell before the text, and the background fill starts
            // from that point.
            g.fillRect(rect.x, rect.y, textOffset.x - charSize.width / 2, rect.height);
            rect.x = textOffset.x - charSize.width / 2;
        }

        g.setColor(getBackground());
        g.fillRect(rect.x, rect.y, rect.width, rect.height);

        g.setColor(Color.BLACK);
        // Clip bounds are fetched again so the cell range is computed from the full clip, not from
        // the shifted x.
        rect = g.getClipBounds();

        setVisible(rect);
        for (int i = visibleText.y; i < visibleText.y + visibleText.height; i++) {
            int line = i + terminal.getFirstLine();
            tempText.delete(0, tempText.length());
            // Gutter labels are drawn only when the clip reaches left of the text; the y value
            // passed to drawString is the baseline, hence row i + 1.
            if (visibleText.x < 0 && terminal.isLineAvailable(line, 0)) {
                if (printLine)
                    tempText.append(String.format("%5d ", line));
                if (printRow)
                    tempText.append(String.format("%3d ", 0));
                g.drawString(tempText.toString(), 1, textOffset.y + charSize.height * (i + 1));
            }

            // Columns are limited to both the visible range and the line's length; the upper bound
            // is inclusive, so one extra partly visible column is drawn.
            for (int j = Math.max(0, visibleText.x); j <= Math.min(visibleText.x + visibleText.width, terminal.length(line) - 1); j++) {
                if (terminal.isTextAvailable(line, j)) {
                    tempChar[0] = terminal.getText(line, j);
                    g.drawChars(tempChar, 0, 1, textOffset.x +
                            charSize.width * j, textOffset.y + charSize.height * (i + 1));
                }
            }
        }
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.HORIZONTAL)
            return charSize.width;
        return charSize.height;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Rounds down to whole cells: a 205-pixel view with 12-pixel lines scrolls by 17 * 12 = 204.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width / charSize.width * charSize.width;
        return visibleRect.height / charSize.height * charSize.height;
    }

    /**
     * Returning false keeps the component at its own computed size, so the viewport scrolls it
     * instead of stretching it.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    protected void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
    }

    protected void processMouseWheelEvent(MouseWheelEvent e) {
        super.processMouseWheelEvent(e);
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * A single instance is registered as the mouse, wheel, focus and key listener of its
     * TerminalArea.
     */
    static final class InputListener implements ChangeListener, FocusListener, MouseListener, MouseWheelListener, KeyListener {
        TerminalArea terminalArea;
        private boolean dragActive;
        private int dot;
        private int mark;

        InputListener(TerminalArea terminalArea) {
            this.terminalArea = terminalArea;
        }

        public final String toString() {
            return "InputEvent";
        }

        public final void stateChanged(ChangeEvent e) {
        }

        public void focusGained(FocusEvent fe) {
            terminalArea.setFocus(true);
        }

        public void focusLost(FocusEvent fe) {
            terminalArea.setFocus(false);
        }

        public final void mousePressed(MouseEvent e) {
            dragActive = true;
        }

        public final void mouseReleased(MouseEvent e) {
            dragActive = false;
        }

        public final void mouseClicked(MouseEvent e) {
            terminalArea.requestFocus();
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseExited(MouseEvent e) {
        }

        /**
         * Sends the typed character to the connected device; a plain Enter is sent as CR LF.
         */
        public void keyTyped(KeyEvent e) {
            // Nothing is sent while disconnected. Ctrl+Enter sends a lone line feed, a plain Enter
            // sends CR then LF, and write errors are only printed.
            if (terminalArea.terminalProtocol.isConnected()) {
                try {
                    char c = e.getKeyChar();
                    if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
                        if (c == '\n')
                            c = '\n';
                    } else {
                        if (c == '\n') {
                            terminalArea.terminalProtocol.write('\r');
                            terminalArea.terminalProtocol.write('\n');
                            return;
                        }
                    }

                    terminalArea.terminalProtocol.write(c);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }

        /**
         * F1 fills the terminal with generated test output.
         */
        public void keyPressed(KeyEvent e) {
            // Only keys without a character reach the F1 check.
            if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
                int key = e.getKeyCode();
                if (key == KeyEvent.VK_F1) {
                    SwingWorker<Integer, String> worker = new SwingWorker<Integer, String>() {
                        @Override
                        protected Integer doInBackground() throws Exception {
                            for (int zeile = 0; zeile < 300; zeile++) {
                                int spalten = ((3 * zeile) % 20) + 1;
                                if (zeile == 20)
                                    spalten = 90;
                                for (int spalte = 0; spalte < spalten; spalte++) {
                                    publish(String.valueOf(Character.toChars('0' + (spalte + zeile) % 10)[0]));
                                    Thread.sleep(1);
                                }
                                publish("\n");
                            }
                            return 0;
                        }

                        @Override
                        protected void process(List<String> chunks) {
                            // process runs on the event dispatch thread, so append is never called
                            // from the background loop.
                            for (String s : chunks)
                                terminalArea.append(s);
                        }

                        @Override
                        protected void done() {
                            // get rethrows any failure from the background loop; execution errors
                            // are printed, while an interrupt is wrapped and rethrown.
                            try {
                                get();
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            } catch (ExecutionException ex) {
                                ex.printStackTrace(System.err);
                            }
                        }
                    };
                    worker.execute();
                }
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            // Wheel rotation is used as the size change, so rotating away from the user (negative)
            // shrinks the font. Without Ctrl the event is converted to parent coordinates and
            // forwarded, so the enclosing scroll pane still scrolls.
            if (e.isControlDown()) {
                terminalArea.resizeFont(e.getWheelRotation());
            } else {
                terminalArea.getParent().dispatchEvent(SwingUtilities.convertMouseEvent(terminalArea, e, terminalArea.getParent()));
            }
        }
    }

}
