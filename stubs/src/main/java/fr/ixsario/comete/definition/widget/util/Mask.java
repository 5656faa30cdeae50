// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): mask of an image.
package fr.ixsario.comete.definition.widget.util;

/**
 * The mask of an image: one boolean a pixel, row after row; <code>true</code> keeps the pixel,
 * <code>false</code> masks it.
 */
public class Mask {

    private final boolean[] value;
    private final int width, height;
    private final String name;

    /**
     * @param value One boolean a pixel, row after row (<code>true</code>: pixel kept)
     * @param width The image width
     * @param height The image height
     * @param name The mask name
     * @throws MaskException If the values do not fit width x height
     */
    public Mask(boolean[] value, int width, int height, String name) throws MaskException {
        if ((value == null) || (width < 0) || (height < 0) || (value.length != width * height)) {
            throw new MaskException("Mask values do not fit a " + width + "x" + height + " image");
        }
        this.value = value;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public boolean[] getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    /**
     * @return Whether the pixel at (x, y) is kept
     */
    public boolean isKept(int x, int y) {
        return (x > -1) && (y > -1) && (x < width) && (y < height) && value[y * width + x];
    }

    @Override
    public String toString() {
        return name;
    }
}
