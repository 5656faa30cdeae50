// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): an image holder with masks, ROIs and sector.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * Something that holds an image (a flat number matrix) with its mask, ROIs and sector: an image
 * viewer, or the context of an image being treated.
 */
public interface IMaskedImageViewer extends ITextTarget {

    public String getApplicationId();

    /**
     * @return The image values, row after row
     */
    public Object getValue();

    public int getDimX();

    public int getDimY();

    public Mask getMask();

    /**
     * @return Whether the mask was taken (it must fit the image)
     */
    public boolean setMask(Mask mask);

    /**
     * Loads a mask file and sets it, or adds it to the current mask.
     */
    public void loadMask(String path, boolean addToCurrentMask);

    /**
     * Makes the mask from the validated ROIs.
     */
    public void setAsMask();

    public MaskController getMaskController();

    public IJRoiManager getRoiManager();

    public MathematicSector getSector();

    public void setSector(MathematicSector sector);

    /**
     * @return The beam point (x, z) in pixels, or <code>null</code>
     */
    public double[] getBeamPoint();
}
