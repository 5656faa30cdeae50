package fr.ixsario.fusion.image.view.viewer;

import fr.ixsario.comete.swing.IMaskedImageViewer;

/**
 * An {@link IMaskedImageViewer} that manages a Region of Interest
 */
public interface IRoiImageViewer extends IMaskedImageViewer {
    /**
     * Returns the x coordinate of the matrix origin in this
     * {@link IRoiImageViewer}, in original image coordinates
     * 
     * @return An <code>int</code>
     */
    public int getMatrixOriginX();

    /**
     * Returns the z coordinate of the matrix origin in this
     * {@link IRoiImageViewer}, in original image coordinates
     * 
     * @return An <code>int</code>
     */
    public int getMatrixOriginZ();

    /**
     * Returns the original width (in pixels) of this {@link IRoiImageViewer}
     * data
     * 
     * @return An <code>int</code>
     */
    public int getOriginalWidth();

    /**
     * Returns the original height (in pixels) of this {@link IRoiImageViewer}
     * data
     * 
     * @return An <code>int</code>
     */
    public int getOriginalHeight();
}
