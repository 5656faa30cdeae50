package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.DataRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import ij.gui.Roi;

import java.awt.Cursor;

import javax.swing.AbstractAction;

/**
 * Base of the image processors that work on a ROI drawn in the image viewer with their own ROI
 * mode. The processor is the key of its ROI in the viewer's ROI manager, so it acts as a
 * {@link RoiGenerator} by handing every call to its own generator.
 * 
 * @param <G> The kind of ROI generator.
 */
public abstract class AbstractImageRoiProcessor<G extends DataRoiGenerator> extends AbstractImageProcessor
        implements RoiGenerator {

    protected final G roiGenerator;

    public AbstractImageRoiProcessor() {
        super();
        roiGenerator = generateRoiGenerator();
    }

    /**
     * Called once, by the constructor, before subclass fields are set.
     */
    protected abstract G generateRoiGenerator();

    /**
     * @return Whether the ROI must be dropped when the image changes.
     */
    public boolean isDataDependent() {
        return false;
    }

    /**
     * Told by the viewer that its image changed.
     */
    @Override
    public void dataChanged(ImageViewer viewer) {
        // nothing to do by default
    }

    @Override
    public String getActionCommand() {
        return roiGenerator.getActionCommand();
    }

    @Override
    public AbstractAction getRoiModeAction() {
        return roiGenerator.getRoiModeAction();
    }

    @Override
    public int getRoiMode() {
        return roiGenerator.getRoiMode();
    }

    @Override
    public Cursor getCursor() {
        return roiGenerator.getCursor();
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return roiGenerator.createNewRoi(sx, sy, roiManager);
    }

    @Override
    public boolean isCompatibleWithRoi(Roi roi) {
        return roiGenerator.isCompatibleWithRoi(roi);
    }

    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        roiGenerator.roiDrawn(roi, viewer);
    }

    @Override
    public void setSelected(ImageViewer viewer, boolean selected) {
        roiGenerator.setSelected(viewer, selected);
    }

    @Override
    public void registerImageViewer(ImageViewer viewer) {
        roiGenerator.registerImageViewer(viewer);
    }

    @Override
    public void unregisterImageViewer(ImageViewer viewer) {
        roiGenerator.unregisterImageViewer(viewer);
    }

}
