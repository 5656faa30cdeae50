// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the context
// values of an acquisition.
package fr.ixsario.cdma.box.manager;

import org.cdma.interfaces.IDataItem;

import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.lib.project.data.FlatDoubleData;

/**
 * Gives the context values of an acquisition (detector, beam, geometry, monitors...). A missing
 * value is NaN for a <code>double</code> and <code>null</code> for an object. Values that may
 * change from image to image (exposure time, encoder delta) are given as an {@link Object}: a
 * {@link Number} or a java array with one value per image.
 */
public interface IAcquisitionDataManager {

    void addAcquisitionDataListener(IAcquisitionDataListener listener);

    void removeAcquisitionDataListener(IAcquisitionDataListener listener);

    Integer getXBin();

    Integer getZBin();

    /** Exposure time (s): a Number or one value per image */
    Object getExposureTime();

    double getShutterCloseDelay();

    /** Sample to detector distance (mm) */
    double getDistance();

    /** Wavelength (angstrom) */
    double getWaveLength();

    String[] getIntensityMonitorList();

    /** Values of an intensity monitor, one per image */
    double[] getIntensityHistorised(String im);

    double getIntensityMonitorGain(String im);

    double getIntensityMonitorBias(String im);

    /** Values of the item at a path of the experiment */
    FlatDoubleData getNamedData(String name);

    int[] getNamedDataShape(String name);

    /** Dark image, row-major */
    double[] getDark();

    double[] getEnergyScale();

    double[] getSliceScale();

    Integer getSweeps();

    String getAcquisitionMode();

    String getLensMode();

    double getPassEnergy();

    double getLowEnergy();

    double getHighEnergy();

    double getEnergyStep();

    double getStepTime();

    Integer getFirstXChannel();

    Integer getLastXChannel();

    Integer getFirstYChannel();

    Integer getLastYChannel();

    Integer getSlices();

    /** Beam centre column (pixel) */
    double getX0();

    /** Beam centre row (pixel) */
    double getZ0();

    Short getDetectorBias();

    double getDetectorBasedUncertainty();

    /** Pixel size (mm) */
    double getPixelSize();

    double getDetectorGain();

    /** Detector angle (deg): a Number or one value per image */
    Object getEncoderDelta();

    double getDelta0();

    double getGamma0();

    double getTwoTheta0();

    double getThetaIn();

    double getThetaZ0();

    double getThetaZCalibrationFactor();

    double getSampleSlitDistance();

    String getGeometry();

    double getChannel0();

    double[] getQxy();

    double[] getTwoTheta();

    /** Names of the numeric values kept with each result */
    String[] getPersistingKeys();

    /** Names of the string values kept with the results */
    String[] getPersistingKeysHeader();

    IDataItem getPersistingDataItem(String key);

    /** All the values of a persisting item */
    Object getPersistingData(IDataItem item);

    String getPersistingDataHeader(String key);

    /** The value of a persisting item for the image at a flat index (and position) of the stack */
    Number getPersistingData(IDataItem item, int flatIndex, int[] position);

    String getPersistingDataHeader(String key, int flatIndex, int[] position);
}
