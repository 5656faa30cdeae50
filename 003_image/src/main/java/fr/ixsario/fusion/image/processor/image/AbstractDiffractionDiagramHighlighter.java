package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.event.PixelHighlightEvent;
import fr.ixsario.fusion.image.listener.IPixelHighlightListener;
import fr.ixsario.fusion.image.processor.AbstractProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.tool.IPixelHighlighter;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Highlights the pixels of the diffraction rings: those whose scattering angle, computed from the
 * detector geometry of the acquisition data (beam centre X0/Z0, distance, pixel size and bin, delta0,
 * gamma0 and encoder delta at the current position), matches one of the reference values within a
 * margin. Subclasses tell how an angle matches a value.
 */
public abstract class AbstractDiffractionDiagramHighlighter extends AbstractProcessor
        implements IPixelHighlighter, IPositionTarget {

    /**
     * The acquisition properties the geometry depends on.
     */
    public static final String[] DEFAULT_PROPERTIES_TO_CHECK = { "X0", "Z0", "Distance", "PixelSize", "XBin",
            "Delta0", "Gamma0", "EncoderDelta" };

    protected volatile double[] values;
    protected volatile double valueMargin;
    protected volatile int[] positions;
    // geometry, cached by isValid
    protected double pixelSize, currentDelta, delta0, gamma0, x0, z0, distance;
    protected int matrixOriginX, matrixOriginZ;
    protected final List<IPixelHighlightListener> listeners;

    public AbstractDiffractionDiagramHighlighter() {
        super();
        values = null;
        valueMargin = 0;
        positions = null;
        listeners = new ArrayList<IPixelHighlightListener>();
    }

    /**
     * Checks the given value against the reference values.
     * 
     * @param twoTheta A scattering angle, in radians.
     * @return Whether it matches one of the values within the margin.
     */
    protected abstract boolean isValidTwoTheta(double twoTheta);

    /**
     * Sets the reference values and their margin, and warns the listeners.
     */
    public void highlight(double[] values, double valueMargin) {
        this.values = values == null ? null : values.clone();
        this.valueMargin = Double.isNaN(valueMargin) ? 0 : Math.abs(valueMargin);
        warnForChanges();
    }

    public double[] getValues() {
        double[] values = this.values;
        return values == null ? null : values.clone();
    }

    public double getValueMargin() {
        return valueMargin;
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // no default action
    }

    @Override
    public Color getHighlightColor() {
        return DEFAULT_HIGLIGHT_COLOR;
    }

    /**
     * Reads the geometry from the acquisition data.
     * 
     * @return Whether all needed values are known.
     */
    protected boolean isValid(IAcquisitionDataManager acquisitionDataManager) {
        boolean valid = false;
        if (acquisitionDataManager != null) {
            Number bin = acquisitionDataManager.getXBin();
            pixelSize = acquisitionDataManager.getPixelSize() * (bin == null ? 1 : bin.intValue());
            delta0 = acquisitionDataManager.getDelta0();
            gamma0 = acquisitionDataManager.getGamma0();
            x0 = acquisitionDataManager.getX0();
            z0 = acquisitionDataManager.getZ0();
            distance = acquisitionDataManager.getDistance();
            int[] positions = this.positions;
            currentDelta = positions == null ? 0
                    : CDMABoxUtils.getDoubleValueAt(acquisitionDataManager.getEncoderDelta(), positions);
            if (Double.isNaN(currentDelta)) {
                currentDelta = 0;
            }
            if (Double.isNaN(delta0)) {
                delta0 = 0;
            }
            if (Double.isNaN(gamma0)) {
                gamma0 = 0;
            }
            valid = !(Double.isNaN(pixelSize) || Double.isNaN(x0) || Double.isNaN(z0) || Double.isNaN(distance)
                    || (distance == 0));
        }
        return valid;
    }

    @Override
    public boolean isValid() {
        double[] values = this.values;
        boolean valid = (values != null) && (values.length > 0) && isValid(getAcquisitionDataManager());
        if (valid) {
            IRoiImageViewer viewer = getMaskedImageViewer();
            matrixOriginX = viewer == null ? 0 : viewer.getMatrixOriginX();
            matrixOriginZ = viewer == null ? 0 : viewer.getMatrixOriginZ();
        }
        return valid;
    }

    /**
     * Uses the geometry read by the last {@link #isValid()} call.
     */
    @Override
    public boolean isPixelHighlighted(int x, int y, int dimX, int dimY) {
        double delta = Math.toRadians(delta0 + currentDelta);
        double gamma = Math.toRadians(gamma0);
        return isValidTwoTheta(CalculationTools.get2Theta(x, y, matrixOriginX, matrixOriginZ, x0, z0,
                Math.cos(delta), Math.sin(delta), Math.cos(gamma), Math.sin(gamma), pixelSize, distance));
    }

    @Override
    public void addPixelHighlightListener(IPixelHighlightListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    @Override
    public void removePixelHighlightListener(IPixelHighlightListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tells the listeners that the highlighted pixels may have changed.
     */
    protected void warnForChanges() {
        List<IPixelHighlightListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<IPixelHighlightListener>(listeners);
        }
        PixelHighlightEvent event = new PixelHighlightEvent(this);
        for (IPixelHighlightListener listener : copy) {
            listener.pixelHighlightChanged(event);
        }
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        if (FusionUtils.acquisitionDataChanged(event, DEFAULT_PROPERTIES_TO_CHECK)) {
            warnForChanges();
        }
    }

    @Override
    public int[] getPositions() {
        int[] positions = this.positions;
        return positions == null ? null : positions.clone();
    }

    @Override
    public void setPositions(int... positions) {
        this.positions = positions == null ? null : positions.clone();
        warnForChanges();
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
        int[] positions = this.positions;
        if ((positions != null) && (shapeIndex > -1) && (shapeIndex < positions.length)) {
            int[] changed = positions.clone();
            changed[shapeIndex] = position;
            setPositions(changed);
        }
    }

}
