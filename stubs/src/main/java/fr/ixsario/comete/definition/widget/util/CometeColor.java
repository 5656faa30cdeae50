// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): a colour independent of the toolkit.
package fr.ixsario.comete.definition.widget.util;

/**
 * An RGBA colour, independent of any graphical toolkit.
 */
public class CometeColor {

    /**
     * Colour channels outside 0 to 255 wrap rather than being rejected, because each is masked
     * with 0xFF in the four-argument constructor: 256 becomes 0 and -1 becomes 255.
     */
    public static final CometeColor BLACK = new CometeColor(0, 0, 0);
    public static final CometeColor WHITE = new CometeColor(255, 255, 255);
    public static final CometeColor RED = new CometeColor(255, 0, 0);
    public static final CometeColor GREEN = new CometeColor(0, 255, 0);
    public static final CometeColor BLUE = new CometeColor(0, 0, 255);
    public static final CometeColor CYAN = new CometeColor(0, 255, 255);
    public static final CometeColor MAGENTA = new CometeColor(255, 0, 255);
    public static final CometeColor YELLOW = new CometeColor(255, 255, 0);
    public static final CometeColor ORANGE = new CometeColor(255, 200, 0);
    public static final CometeColor PINK = new CometeColor(255, 175, 175);
    public static final CometeColor GRAY = new CometeColor(128, 128, 128);
    public static final CometeColor LIGHT_GRAY = new CometeColor(192, 192, 192);
    public static final CometeColor DARK_GRAY = new CometeColor(64, 64, 64);
    public static final CometeColor PURPLE = new CometeColor(128, 0, 128);

    private final int red, green, blue, alpha;

    public CometeColor(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public CometeColor(int red, int green, int blue, int alpha) {
        this.red = red & 0xFF;
        this.green = green & 0xFF;
        this.blue = blue & 0xFF;
        this.alpha = alpha & 0xFF;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof CometeColor) {
            CometeColor color = (CometeColor) obj;
            equals = (color.red == red) && (color.green == green) && (color.blue == blue) && (color.alpha == alpha);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        return red + "," + green + "," + blue + "," + alpha;
    }
}
