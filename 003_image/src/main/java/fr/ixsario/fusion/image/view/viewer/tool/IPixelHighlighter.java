package fr.ixsario.fusion.image.view.viewer.tool;

import fr.ixsario.fusion.image.listener.IPixelHighlightListener;

import java.awt.Color;

/**
 * An interface that introduces the notions of highlight pixels, a.k.a. pixels that have some special colour
 * 
 * @see IPixelHighlightListener
 */
public interface IPixelHighlighter {

    /**
     * A {@link Color} that is used by default to color positions considered as highlighted pixels if
     * {@link #getHighlightColor()} is not overridden
     */
    // #PENDANT! A STOCKER DANS LE MANAGER
    Color DEFAULT_HIGLIGHT_COLOR = new Color(255, 255, 255, 200);

    /**
     * Tells whether a position in the acquired data manager is indeed a highlighted pixel
     * 
     * @param x The X position of the pixel, from the left to the right
     * @param y The Y position of the pixel, from the top to the bottom
     * @param z The Z position of the pixel, for 3D acquisition data
     * @param index The Index position of the pixel, for 2D acquisition data with more than 1 index
     * @return A <code>boolean</code>: <code>true</code> if the corresponding position should be considered
     *         as a highlighted pixel, <code>false</code> otherwise
     */
    public boolean isPixelHighlighted(int x, int y, int z, int index);

    /**
     * Returns the {@link Color} that is used to color position considered as highlighted pixels by
     * {@link #isPixelHighlighted(int, int, int, int)}
     * 
     * @return A {@link Color}. Should be semi-transparent
     */
    public Color getHighlightColor();

    /**
     * Adds an {@link IPixelHighlightListener} to listen to changes made to the {@link IPixelHighlighter}
     * 
     * @param listener The {@link IPixelHighlightListener} to add
     */
    public void addPixelHighlightListener(IPixelHighlightListener listener);

    /**
     * Removes an {@link IPixelHighlightListener} to listen to changes made to the {@link IPixelHighlighter}
     * 
     * @param listener The {@link IPixelHighlightListener} to remove
     */
    public void removePixelHighlightListener(IPixelHighlightListener listener);

    /**
     * Tells whether this {@link IPixelHighlighter} is currently ready to correctly highlight position and
     * thus distribute {@link IPixelHighlightEvent}s
     * 
     * @return A <code>boolean</code>
     */
    public boolean isValid();

}
