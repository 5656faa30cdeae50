// Stand-in for the outside library fr.ixsario.lib.project (AWT helpers): written from its callers.
package fr.ixsario.lib.project.awt;

import java.awt.Color;

/**
 * Color helpers.
 */
public class ColorUtils {

    private static final Color[] DEFAULT_COLORS = { Color.RED, Color.BLUE, new Color(0, 160, 0), Color.MAGENTA,
            Color.ORANGE, Color.CYAN.darker(), Color.BLACK, Color.PINK.darker(), new Color(128, 0, 128),
            new Color(128, 128, 0), Color.GRAY, new Color(0, 128, 128) };

    private ColorUtils() {
    }

    /**
     * @param count A number of colors
     * @return <code>count</code> colors spread over the hues of the rainbow, from red to violet
     */
    public static Color[] generateRainbowColors(int count) {
        Color[] colors = new Color[Math.max(count, 0)];
        for (int i = 0; i < colors.length; i++) {
            float hue = colors.length == 1 ? 0 : 0.8f * i / (colors.length - 1);
            colors[i] = Color.getHSBColor(hue, 1f, 0.9f);
        }
        return colors;
    }

    /**
     * @return A set of well distinct colors, for curves
     */
    public static Color[] generateDefaultColors() {
        return DEFAULT_COLORS.clone();
    }

    /**
     * @param c1 A color
     * @param c2 Another color
     * @return The half-and-half mix of both (a <code>null</code> one gives the other)
     */
    public static Color blend(Color c1, Color c2) {
        Color result;
        if (c1 == null) {
            result = c2;
        } else if (c2 == null) {
            result = c1;
        } else {
            result = new Color(blend(c1.getRGB(), c2.getRGB()), true);
        }
        return result;
    }

    /**
     * @param argb1 A color, as ARGB value
     * @param argb2 Another color, as ARGB value
     * @return The half-and-half mix of both, as ARGB value
     */
    public static int blend(int argb1, int argb2) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (argb1 >>> shift) & 0xFF;
            int b = (argb2 >>> shift) & 0xFF;
            result |= (((a + b) / 2) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * @param color A color
     * @param factor How much darker, from 0 (same) to 1 (black)
     * @return The darker color, of the same transparency
     */
    public static Color darker(Color color, double factor) {
        Color result;
        if (color == null) {
            result = null;
        } else {
            double keep = 1 - Math.max(0, Math.min(1, factor));
            result = new Color((int) Math.round(color.getRed() * keep), (int) Math.round(color.getGreen() * keep),
                    (int) Math.round(color.getBlue() * keep), color.getAlpha());
        }
        return result;
    }

}
