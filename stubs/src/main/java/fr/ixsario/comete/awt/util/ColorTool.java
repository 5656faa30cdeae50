// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): conversions between CometeColor and java.awt.Color.
package fr.ixsario.comete.awt.util;

import fr.ixsario.comete.definition.widget.util.CometeColor;

import java.awt.Color;

/**
 * Converts colours between {@link CometeColor} and {@link Color}; <code>null</code> gives
 * <code>null</code>.
 */
public class ColorTool {

    private ColorTool() {
    }

    public static Color getColor(CometeColor color) {
        return color == null ? null
                : new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public static CometeColor getCometeColor(Color color) {
        return color == null ? null
                : new CometeColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }
}
