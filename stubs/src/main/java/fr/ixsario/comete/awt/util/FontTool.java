// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): font helpers.
package fr.ixsario.comete.awt.util;

import java.awt.Font;

/**
 * Font helpers.
 */
public class FontTool {

    private FontTool() {
    }

    /**
     * @param font A font
     * @return The font widgets take (a copy of the given one), or <code>null</code>
     */
    public static Font getCometeFont(Font font) {
        return font == null ? null : font.deriveFont(font.getStyle(), font.getSize2D());
    }
}
