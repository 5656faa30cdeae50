// Stand-in for the outside library fr.ixsario.lib.project (AWT helpers): written from its callers.
package fr.ixsario.lib.project.awt;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Font helpers.
 */
public class FontUtils {

    private static final FontRenderContext CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

    private FontUtils() {
    }

    /**
     * @param text A text
     * @param font A font
     * @return The bounds the text takes once drawn with that font
     */
    public static Rectangle2D measureString(String text, Font font) {
        Rectangle2D bounds;
        if ((text == null) || text.isEmpty() || (font == null)) {
            bounds = new Rectangle2D.Double();
        } else {
            bounds = font.getStringBounds(text, CONTEXT);
        }
        return bounds;
    }

}
