// Stand-in for the outside library fr.ixsario.comete.cdma (data keys on CDMA): maps the keys the
// program asks for to paths in a NeXus file.
package fr.ixsario.comete.cdma.data.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cdma.Factory;
import org.cdma.exception.NoResultException;
import org.cdma.interfaces.IContainer;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

/**
 * Maps the keys the program asks for (image stack, exposure time, distance...) to paths in a NeXus
 * file, relative to the experiment group.
 * <p>
 * <b>Experiment layout.</b> A NeXus (HDF5) file holds one or more experiments, each a group of
 * the root (any name, <code>NX_class = NXentry</code>) holding an image stack; the first one is
 * read unless an experiment name is chosen. Inside an experiment, every path below is optional
 * except the image stack; units are given in brackets:
 * </p>
 * 
 * <pre>
 * /&lt;experiment&gt;                      NXentry: one experiment (acquisition, one scan)
 *     title                         string     title
 *     comments                      string     comments
 *     detector/                     NXdetector
 *         data                      numbers [..., rows, columns]: the image stack; every
 *                                   dimension but the last two is a stack dimension
 *                                   (a 2D item is a stack of one image)
 *         name                      string     detector name
 *         exposure_time             [s]        one value, or one per image (stack shape)
 *         shutter_close_delay       [s]
 *         distance                  [mm]       sample to detector distance
 *         pixel_size                [um]
 *         x_bin, z_bin              integers   binning
 *         beam_center_x             [pixel]    beam centre, column
 *         beam_center_z             [pixel]    beam centre, row
 *         gain, bias, uncertainty              detector gain, bias (integer), uncertainty
 *         dark                      numbers [rows, columns]: dark image
 *     beam/
 *         wavelength                [angstrom] (when missing, computed from the energy)
 *         energy                    [keV]
 *     geometry/
 *         delta                     [deg]      detector angle: one value, or one per image
 *         delta0, gamma0, two_theta0, theta_in, theta_z0   [deg]
 *         theta_z_calibration, sample_slit_distance [mm], channel0
 *         type                      string     geometry name
 *     monitors/                     one item per intensity monitor: one value or one per image;
 *                                   optional attributes "gain" and "bias"
 *     positions/
 *         x, y                      motor positions, one per image
 *     persisting/                   numbers kept with each result: one value or one per image
 *     persisting_header/            strings kept with the results
 *     scales/
 *         energy, slice, spectrum_x, qxy, two_theta    1D scales
 *     analyzer/
 *         sweeps, acquisition_mode, lens_mode, pass_energy, low_energy, high_energy,
 *         energy_step, step_time, first_x_channel, last_x_channel, first_y_channel,
 *         last_y_channel, slices
 * </pre>
 * <p>
 * A dictionary file <code>&lt;view&gt;.properties</code> (e.g. <code>data_reduction.properties</code>)
 * in the folder given to {@link Factory#setDictionariesFolder(String)} (the program passes the
 * system property <code>CDMA_RESOURCES_DIRECTORY</code>) may map any key to another path
 * (<code>key=path/in/experiment</code>); the keys are the constants of this class.
 * <code>fr.ixsario.cdma.box.util.SampleNexusFile</code> writes a sample file in this layout.
 * </p>
 */
public class CDMAKeyFactory {

    /** The view the program reads with */
    public static final String DEFAULT_VIEW = "data_reduction";

    public static final String IMAGE = "image";
    public static final String TITLE = "title";
    public static final String COMMENTS = "comments";
    public static final String DETECTOR_NAME = "detectorName";
    public static final String EXPOSURE_TIME = "exposureTime";
    public static final String SHUTTER_CLOSE_DELAY = "shutterCloseDelay";
    public static final String DISTANCE = "distance";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String X_BIN = "xBin";
    public static final String Z_BIN = "zBin";
    public static final String X0 = "x0";
    public static final String Z0 = "z0";
    public static final String GAIN = "gain";
    public static final String BIAS = "bias";
    public static final String UNCERTAINTY = "uncertainty";
    public static final String DARK = "dark";
    public static final String WAVELENGTH = "waveLength";
    public static final String ENERGY = "energy";
    public static final String ENCODER_DELTA = "encoderDelta";
    public static final String DELTA0 = "delta0";
    public static final String GAMMA0 = "gamma0";
    public static final String TWO_THETA0 = "twoTheta0";
    public static final String THETA_IN = "thetaIn";
    public static final String THETA_Z0 = "thetaZ0";
    public static final String THETA_Z_CALIBRATION = "thetaZCalibrationFactor";
    public static final String SAMPLE_SLIT_DISTANCE = "sampleSlitDistance";
    public static final String CHANNEL0 = "channel0";
    public static final String GEOMETRY = "geometry";
    public static final String MONITORS = "monitors";
    public static final String X_POSITIONS = "xPositions";
    public static final String Y_POSITIONS = "yPositions";
    public static final String PERSISTING = "persisting";
    public static final String PERSISTING_HEADER = "persistingHeader";
    public static final String ENERGY_SCALE = "energyScale";
    public static final String SLICE_SCALE = "sliceScale";
    public static final String SPECTRUM_X = "spectrumX";
    public static final String QXY = "qxy";
    public static final String TWO_THETA = "twoTheta";
    public static final String SWEEPS = "sweeps";
    public static final String ACQUISITION_MODE = "acquisitionMode";
    public static final String LENS_MODE = "lensMode";
    public static final String PASS_ENERGY = "passEnergy";
    public static final String LOW_ENERGY = "lowEnergy";
    public static final String HIGH_ENERGY = "highEnergy";
    public static final String ENERGY_STEP = "energyStep";
    public static final String STEP_TIME = "stepTime";
    public static final String FIRST_X_CHANNEL = "firstXChannel";
    public static final String LAST_X_CHANNEL = "lastXChannel";
    public static final String FIRST_Y_CHANNEL = "firstYChannel";
    public static final String LAST_Y_CHANNEL = "lastYChannel";
    public static final String SLICES = "slices";

    private static final String[][] LAYOUT = { { IMAGE, "detector/data" }, { TITLE, "title" },
            { COMMENTS, "comments" }, { DETECTOR_NAME, "detector/name" },
            { EXPOSURE_TIME, "detector/exposure_time" }, { SHUTTER_CLOSE_DELAY, "detector/shutter_close_delay" },
            { DISTANCE, "detector/distance" }, { PIXEL_SIZE, "detector/pixel_size" }, { X_BIN, "detector/x_bin" },
            { Z_BIN, "detector/z_bin" }, { X0, "detector/beam_center_x" }, { Z0, "detector/beam_center_z" },
            { GAIN, "detector/gain" }, { BIAS, "detector/bias" }, { UNCERTAINTY, "detector/uncertainty" },
            { DARK, "detector/dark" }, { WAVELENGTH, "beam/wavelength" }, { ENERGY, "beam/energy" },
            { ENCODER_DELTA, "geometry/delta" }, { DELTA0, "geometry/delta0" }, { GAMMA0, "geometry/gamma0" },
            { TWO_THETA0, "geometry/two_theta0" }, { THETA_IN, "geometry/theta_in" },
            { THETA_Z0, "geometry/theta_z0" }, { THETA_Z_CALIBRATION, "geometry/theta_z_calibration" },
            { SAMPLE_SLIT_DISTANCE, "geometry/sample_slit_distance" }, { CHANNEL0, "geometry/channel0" },
            { GEOMETRY, "geometry/type" }, { MONITORS, "monitors" }, { X_POSITIONS, "positions/x" },
            { Y_POSITIONS, "positions/y" }, { PERSISTING, "persisting" }, { PERSISTING_HEADER, "persisting_header" },
            { ENERGY_SCALE, "scales/energy" }, { SLICE_SCALE, "scales/slice" }, { SPECTRUM_X, "scales/spectrum_x" },
            { QXY, "scales/qxy" }, { TWO_THETA, "scales/two_theta" }, { SWEEPS, "analyzer/sweeps" },
            { ACQUISITION_MODE, "analyzer/acquisition_mode" }, { LENS_MODE, "analyzer/lens_mode" },
            { PASS_ENERGY, "analyzer/pass_energy" }, { LOW_ENERGY, "analyzer/low_energy" },
            { HIGH_ENERGY, "analyzer/high_energy" }, { ENERGY_STEP, "analyzer/energy_step" },
            { STEP_TIME, "analyzer/step_time" }, { FIRST_X_CHANNEL, "analyzer/first_x_channel" },
            { LAST_X_CHANNEL, "analyzer/last_x_channel" }, { FIRST_Y_CHANNEL, "analyzer/first_y_channel" },
            { LAST_Y_CHANNEL, "analyzer/last_y_channel" }, { SLICES, "analyzer/slices" } };

    private final String view;
    private final Map<String, String> dictionary;

    /**
     * @param view The view: names the dictionary file that may change the paths
     */
    public CDMAKeyFactory(String view) {
        this.view = (view == null || view.trim().isEmpty()) ? DEFAULT_VIEW : view.trim();
        dictionary = new LinkedHashMap<String, String>();
        for (String[] entry : LAYOUT) {
            dictionary.put(entry[0], entry[1]);
        }
        String folder = Factory.getDictionariesFolder();
        if (folder != null) {
            File file = new File(folder, this.view + ".properties");
            if (file.isFile()) {
                java.util.Properties properties = new java.util.Properties();
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                    for (String key : properties.stringPropertyNames()) {
                        dictionary.put(key, properties.getProperty(key).trim());
                    }
                } catch (IOException e) {
                    // unreadable dictionary: the built-in layout stays
                }
            }
        }
    }

    public CDMAKeyFactory() {
        this(DEFAULT_VIEW);
    }

    /**
     * @return the path of a key, relative to the experiment group; <code>null</code> if unknown
     */
    public String getPath(String key) {
        return key == null ? null : dictionary.get(key);
    }

    private IContainer find(IGroup experiment, String key) {
        IContainer result = null;
        String path = getPath(key);
        if (experiment != null && path != null) {
            try {
                result = experiment.findContainerByPath(path);
            } catch (NoResultException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return the data item a key names in an experiment group, <code>null</code> if none
     */
    public IDataItem getDataItem(IGroup experiment, String key) {
        IContainer container = find(experiment, key);
        return container instanceof IDataItem ? (IDataItem) container : null;
    }

    /**
     * @return the group a key names in an experiment group, <code>null</code> if none
     */
    public IGroup getGroup(IGroup experiment, String key) {
        IContainer container = find(experiment, key);
        return container instanceof IGroup ? (IGroup) container : null;
    }

    /**
     * @return whether a group is an experiment that can be read: a group holding an image stack
     */
    public boolean isExperiment(IGroup group) {
        return getDataItem(group, IMAGE) != null;
    }
}
