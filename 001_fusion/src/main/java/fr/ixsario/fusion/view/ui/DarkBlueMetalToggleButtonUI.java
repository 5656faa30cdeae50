/*
 * Swing delegate that keeps Metal toggle-button painting but fills the whole button with a fixed
 * bluish color whenever the pressed look is drawn.
 */
package fr.ixsario.fusion.view.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * A dark-blue version of the {@link MetalToggleButtonUI}
 * 
 */
public class DarkBlueMetalToggleButtonUI extends MetalToggleButtonUI {

    private static final Color DARK_BLUE = new Color(120, 120, 180);

    @Override
    protected void paintButtonPressed(final Graphics g, final AbstractButton b) {
        // A button with content-area filling turned off gets no fill at all, so it stays
        // transparent in the pressed state.
        if (b.isContentAreaFilled()) {
            g.setColor(DARK_BLUE);
            g.fillRect(0, 0, b.getWidth(), b.getHeight());
        }
    }

}
