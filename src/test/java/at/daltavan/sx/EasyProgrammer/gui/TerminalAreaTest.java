/*
 * Checks TerminalArea inside a JScrollPane on the Swing event thread: a mouse wheel turn without
 * Ctrl must move the viewport down, and painting with a clip of one line must cover the clip's top
 * row with no black pixel.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TerminalAreaTest {

    /**
     * The scroll pane's view is the TerminalArea, which is given its viewport here.
     */
    private static TerminalArea terminalArea(JScrollPane scrollPane) {
        TerminalArea terminalArea = (TerminalArea) scrollPane.getViewport().getView();
        terminalArea.setViewport(scrollPane.getViewport());
        return terminalArea;
    }

    @Test
    void wheelWithoutCtrlScrollsTheTerminal() throws Exception {
        JFrame frame = new JFrame();
        // invokeAndWait wraps an AssertionError thrown inside into an InvocationTargetException,
        // so a failed check still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            JScrollPane scrollPane = new JScrollPane(new TerminalArea());
            scrollPane.setPreferredSize(new Dimension(300, 200));
            frame.add(scrollPane);
            frame.pack();
            frame.setVisible(true);
            TerminalArea terminalArea = terminalArea(scrollPane);
            // 100 lines make the text taller than the 200-pixel pane, so there is room to scroll.
            for (int i = 0; i < 100; i++) {
                terminalArea.append("line\n");
            }
            scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
            // Modifiers 0 means no Ctrl; unit scrolling by 3 units with rotation 1 turns the wheel
            // downward.
            terminalArea.dispatchEvent(new MouseWheelEvent(terminalArea, MouseWheelEvent.MOUSE_WHEEL,
                    System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            assertTrue(scrollPane.getViewport().getViewPosition().y > 0);
        });
        frame.dispose();
    }

    @Test
    void repaintOfOneLineDrawsNoFrame() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JScrollPane scrollPane = new JScrollPane(new TerminalArea());
            // The pane is never shown, so sizes are set by hand.
            scrollPane.setSize(300, 200);
            TerminalArea terminalArea = terminalArea(scrollPane);
            terminalArea.setSize(300, 200);
            BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // A 15-pixel band from y = 50 acts like the repaint of one line.
            g.setClip(0, 50, 300, 15);
            terminalArea.paint(g);
            g.dispose();
            // A new TYPE_INT_RGB image starts all black, so every pixel of row 50 must be painted,
            // and none with a black frame line.
            for (int x = 0; x < 300; x++) {
                assertEquals(false, image.getRGB(x, 50) == Color.BLACK.getRGB(), "black at x=" + x);
            }
        });
    }
}
