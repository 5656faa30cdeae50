// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): fonts, colours, icons and
// labels shared by its views.
package fr.ixsario.cdma.box.util;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import fr.ixsario.lib.project.swing.icons.Icons;

/**
 * Fonts, icons and labels shared by the views.
 */
public class GUIUtilities {

    /** Icons of the package fr.ixsario.cdma.box.icons (see its icons.properties) */
    public static final Icons DEFAULT_UTILITIES = new Icons("fr.ixsario.cdma.box.icons");

    public static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font DEFAULT_FONT_BOLD = DEFAULT_FONT.deriveFont(Font.BOLD);
    public static final Font TITLE_FONT = DEFAULT_FONT.deriveFont(Font.BOLD, 14f);
    public static final Font BIG_FONT = DEFAULT_FONT.deriveFont(Font.BOLD, 16f);
    public static final Font NO_VALUE_FONT = DEFAULT_FONT.deriveFont(Font.ITALIC);
    public static final Font DESCRITPION_FONT = DEFAULT_FONT.deriveFont(Font.ITALIC, 11f);
    public static final Color NAME_COLOR = new Color(0, 0, 128);

    protected GUIUtilities() {
    }

    /**
     * @return a label for the name of a value, in bold, left aligned
     */
    public static JLabel createNameLabel(String name) {
        return createNameLabel(name, SwingConstants.LEADING);
    }

    /**
     * @param alignment The horizontal alignment (a SwingConstants value)
     * @return a label for the name of a value, in bold
     */
    public static JLabel createNameLabel(String name, int alignment) {
        JLabel label = new JLabel(name, alignment);
        label.setFont(DEFAULT_FONT_BOLD);
        label.setForeground(NAME_COLOR);
        return label;
    }
}
