/*
 * Stacks the components top to bottom from the top inset, each stretched to the container's inner
 * width and given its own preferred height; both size methods sum the preferred heights plus the
 * insets, and the preferred size also widens to fit the widest component.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout, in dem jede Komponente die ganze innere Breite des Containers in ihrer bevorzugten Höhe einnimmt
 * (untereinander) und so mit dem Fenster wächst und schrumpft.
 */
public class SlidingWidthLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = minimumLayoutSize(parent);
        Insets in = parent.getInsets();
        for (Component c : parent.getComponents()) {
            size.width = Math.max(size.width, c.getPreferredSize().width + in.left + in.right);
        }
        return size;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        // The width counts only the insets, so the container may shrink narrower than any child;
        // for example, left and right insets of 5 give a minimum width of 10.
        Dimension size = new Dimension(in.left + in.right, in.top + in.bottom);
        for (Component c : parent.getComponents()) {
            size.height += c.getPreferredSize().height;
        }
        return size;
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        // Clamped so that a container narrower than its insets gives the children width 0 rather
        // than a negative width.
        int width = Math.max(0, parent.getWidth() - in.left - in.right);
        int y = in.top;
        for (Component c : parent.getComponents()) {
            int height = c.getPreferredSize().height;
            c.setBounds(in.left, y, width, height);
            y += height;
        }
    }
}
