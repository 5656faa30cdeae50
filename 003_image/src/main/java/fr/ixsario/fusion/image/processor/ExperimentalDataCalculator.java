/*
 * From a direct-beam position, calculateData derives the detector distance and the PONI
 * coordinates x0 and z0. It uses angles, pixel size and binning read from the acquisition data
 * manager, and logs each result and stores it for the getLast getters. The array given to
 * setPositions selects which encoder delta entry is read, so it must be set before the
 * calculation. Each call first resets the stored results to NaN, so a getter returning NaN means
 * that value could not be computed in the last run.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link IProcessor} which calculates experimental data
 */
public class ExperimentalDataCalculator extends AbstractProcessor implements
        IAcquisitionDataTarget, IPositionTarget {

    public static final String COMMAND_NAME = "ExperimentalDataCalculation";

    public static final String[] PROPERTIES_TO_CHECK = { "EncoderDelta", "Delta0", "Gamma0", "PixelSize",
            "XBin" };

    public static final String DIRECT_BEAM_X = "beamX";
    public static final String DIRECT_BEAM_Z = "beamZ";
    public static final String BEAM_DISTANCE = "beamDistance";

    public static final String[] PROPERTIES_TO_APPLY = { "X0", "Z0", "Distance" };

    // Parameters to set
    protected int[] position = null;

    protected double lastPONIX;
    protected double lastPONIZ;
    protected double lastDistance;

    @Override
    public int[] getPositions() {
        return position;
    }

    /**
     * Ignored: only setPositions changes the position used by calculateData.
     */
    @Override
    public void setPositionAt(int shapeIndex, int position) {
        // not managed
    }

    @Override
    public void setPositions(int... positions) {
        position = positions;
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {}

    /**
     * Tries to compute experimental data
     * 
     * @param beamX direct beam x
     * @param beamZ direct beam z
     * @param beamDistance beam distance
     */
    public void calculateData(double beamX, double beamZ, double beamDistance) {
        // Initialize values
        lastPONIX = Double.NaN;
        // Reset first so that no value from a previous run survives a run in which it cannot be
        // computed.
        lastPONIZ = Double.NaN;
        lastDistance = Double.NaN;
        // Get required context data to get application Id
        IAcquisitionDataManager adm = getAcquisitionDataManager();
        String applicationId = null;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer != null) {
            applicationId = imageViewer.getApplicationId();
        }
        // Same logger-name fallback as computeApplicationId.
        if (applicationId == null) {
            applicationId = "DataConnectionManagement";
        }
        // If a manager is available
        if (adm != null) {
            // get delta value
            Object deltaList = adm.getEncoderDelta();
            double delta = CDMABoxUtils.getDoubleValueAt(deltaList, position);
            // get delta0 and calculate real delta
            double delta0 = adm.getDelta0();
            // A missing delta0 counts as no offset, while a missing delta stays NaN and later
            // skips the whole calculation. For example, delta 10 and delta0 2 give 12 degrees,
            // about 0.2094 rad.
            if (Double.isNaN(delta0)) {
                delta0 = 0;
            }
            if (!Double.isNaN(delta)) {
                delta += delta0;
                // conversion to radians
                delta = Math.toRadians(delta);
            }
            // calculate real pixel size
            double pixelSize = adm.getPixelSize() * adm.getXBin().intValue();
            // get gamma0
            double gamma0 = adm.getGamma0();
            if (!Double.isNaN(gamma0)) {
                // conversion to radians
                gamma0 = Math.toRadians(gamma0);
            }
            // Both angles are needed for the distance and for both PONI formulas; without either
            // one, nothing is stored.
            if (!Double.isNaN(gamma0) && !Double.isNaN(delta)) {
                double distance;
                // calculate distance if beam distance is defined
                if (!Double.isNaN(beamDistance)) {
                    // Projected distance: with beamDistance 100 and both angles 0 it stays 100;
                    // with gamma0 at 60 degrees and delta 0 it becomes 50. Only this branch sets
                    // lastDistance, so a distance taken from the manager leaves lastDistance at
                    // NaN.
                    distance = beamDistance * Math.cos(gamma0) * Math.cos(delta);
                    Logger.getLogger(applicationId).log(
                            Level.INFO,
                            String.format(
                                    messageManager
                                            .getMessage("ImPro.Experiment.Data.Calculation.Distance"),
                                    distance));
                    lastDistance = distance;

                } else {
                    // use distance
                    distance = adm.getDistance();
                }
                // if distance can be used
                if (!Double.isNaN(distance)) {
                    // if can calculate x0
                    if (!Double.isNaN(beamX)) {
                        // beamX * pixelSize / 1000 puts the pixel coordinate on the scale of the
                        // distance, and * 1000 / pixelSize converts back to pixels. For example,
                        // beamX 500, pixelSize 100, distance 100 and gamma0 at 45 degrees give (50
                        // - 100) * 10 = -500.
                        double x0 = (beamX * pixelSize / 1000 - distance * Math.tan(gamma0))
                                * 1000 / pixelSize;
                        Logger.getLogger(applicationId).log(
                                Level.INFO,
                                String.format(
                                        messageManager
                                                .getMessage("ImPro.Experiment.Data.Calculation.PONI.X"),
                                        x0));
                        // update value
                        lastPONIX = x0;
                    }
                    // if can calculate z0
                    if (!Double.isNaN(beamZ)) {
                        // The same conversion applies, with the offset distance * tan(delta) /
                        // cos(gamma0). With delta 0, z0 equals beamZ; for example, beamZ 300 gives
                        // 300.
                        double z0 = (beamZ * pixelSize / 1000 - distance * Math.tan(delta)
                                / Math.cos(gamma0))
                                * 1000 / pixelSize;
                        Logger.getLogger(applicationId).log(
                                Level.INFO,
                                String.format(
                                        messageManager
                                                .getMessage("ImPro.Experiment.Data.Calculation.PONI.Z"),
                                        z0));
                        // update value
                        lastPONIZ = z0;
                    }
                }
            }
        }
        // The completion message is logged on every call, even when nothing could be computed or
        // no manager was found.
        Logger.getLogger(applicationId).log(Level.INFO,
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.Done"));
    }

    /**
     * Returns the last calculated x0
     * 
     * @return A <code>double</code>
     */
    public double getLastPONIX() {
        return lastPONIX;
    }

    /**
     * Returns the last calculated z0
     * 
     * @return A <code>double</code>
     */
    public double getLastPONIZ() {
        return lastPONIZ;
    }

    /**
     * Returns the last calculated distance
     * 
     * @return A <code>double</code>
     */
    public double getLastDistance() {
        return lastDistance;
    }

    @Override
    public boolean isThreadSafe() {
        return false;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

}
