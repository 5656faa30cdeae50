// Stand-in for the outside library fr.ixsario.image.operation (command-line image operations): the
// base of an operation applied to each image of a NeXus file.
package fr.ixsario.image.operation;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

import fr.ixsario.cdma.box.data.SoftData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.reader.CDMAUriReader;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.data.FlatData;

/**
 * An operation applied to each chosen image of the image stack of a NeXus file (layout: see
 * {@link CDMAKeyFactory}); the results are written as the image stack of a new NeXus file in the
 * same layout, with the context values of each image (exposure time, distance, wavelength, beam
 * centre...), so the result can be opened again.
 * <p>
 * Command line: <code>INPUT OUTPUT [ARGUMENTS...] [IMAGES]</code>
 * </p>
 * <ul>
 * <li><code>INPUT</code>: the NeXus file (path or URI; a URI fragment, e.g.
 * <code>file:/data/a.nxs#scan_1</code>, names the experiment, otherwise the first one is read)</li>
 * <li><code>OUTPUT</code>: the NeXus file to write (replaced when it exists)</li>
 * <li><code>ARGUMENTS</code>: the operation's own arguments, read by
 * {@link #extractOtherDataAndBufferContext(String[], int, String, ScanData, int[], int[], int[], boolean)}</li>
 * <li><code>IMAGES</code> (optional): the stack positions to treat, separated by <code>;</code>:
 * <code>{i,j}</code> for one image, <code>[{i,j}-{k,l}]</code> or <code>[{i,j}-{k,l}:step]</code> for a
 * range in stack order; every image when missing, empty or <code>all</code></li>
 * </ul>
 * Exit status of {@link #run(String[], boolean)}: 0 when done, 1 for bad arguments, 2 when the
 * operation failed.
 * 
 * @param <T> The type of the data the operation combines with each image
 */
public abstract class StackCompatibleImageOperation<T> {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ARGUMENT_ERROR = 1;
    public static final int STATUS_FAILURE = 2;

    /** The experiment group of the output file */
    protected static final String DEFAULT_EXPERIMENT = "result";

    /**
     * Context values of the image being treated, by {@link CDMAKeyFactory} key (or
     * <code>key/name</code> for a member of a group key, e.g. <code>monitors/i0</code>). Filled by
     * {@link #bufferContext(boolean, ScanData, int[])}; an operation may change them. They are
     * written with the result of the image.
     */
    protected final Map<String, Object> contextMap;

    protected StackCompatibleImageOperation() {
        contextMap = new LinkedHashMap<String, Object>();
    }

    /**
     * Combines an image with the operation's data.
     * 
     * @param firstData The image
     * @param otherData The data read from the arguments
     * @return the result image
     */
    protected abstract FlatData doOperation(FlatData firstData, T otherData) throws ImageOperationException;

    /**
     * @return the greatest number of command-line arguments, input and output included
     */
    protected abstract int getMaxArgumentCount();

    /**
     * Reads the operation's arguments for the image at a position and fills {@link #contextMap}
     * (usually through {@link #bufferContext(boolean, ScanData, int[])}).
     * 
     * @param args All the command-line arguments
     * @param argIndex The index of the operation's first argument
     * @param defaultErrorMessage The usage message, for errors
     * @param scanData The stack being read
     * @param position The position of the image in the stack
     * @param stackShape The stack shape
     * @param imageSize The image size: <code>{rows, columns}</code>
     * @param singleImage Whether only one image is treated
     * @return the data read and the index of the first argument after the operation's ones
     */
    protected abstract Accumulator extractOtherDataAndBufferContext(String[] args, int argIndex,
            String defaultErrorMessage, ScanData scanData, int[] position, int[] stackShape, int[] imageSize,
            boolean singleImage) throws ImageOperationException;

    /**
     * @return whether the arguments give the stack position of the data the images are combined
     *         with (instead of using the position of each image)
     */
    protected boolean isContextIndexInArguments() {
        return false;
    }

    /**
     * @return the name of the operation's own arguments, for the usage message
     */
    protected String getArgumentsUsage() {
        StringBuilder builder = new StringBuilder();
        for (int i = 3; i < getMaxArgumentCount(); i++) {
            builder.append(" ARG").append(i - 2);
        }
        return builder.toString();
    }

    protected String getUsage() {
        return "Usage: " + getClass().getSimpleName() + " INPUT OUTPUT" + getArgumentsUsage() + " [IMAGES]\n"
                + "  INPUT: NeXus file (path or URI, optional #experiment)\n"
                + "  OUTPUT: NeXus file to write\n"
                + "  IMAGES: stack positions, e.g. {0};{2} or [{0}-{3}:2] (default: all)";
    }

    /**
     * @return an exception that names a wrong argument (<code>null</code>: a missing one) and
     *         gives the usage
     */
    protected ImageOperationException generateArgumentException(String argument) {
        String message = argument == null ? "Missing argument" : "Invalid argument: '" + argument + "'";
        return new ArgumentException(message + "\n" + getUsage());
    }

    /**
     * Fills {@link #contextMap} with the context values of the image at a position: the values
     * found in the file, per image values taken at the position.
     */
    protected void bufferContext(boolean singleImage, ScanData scanData, int[] position) {
        contextMap.clear();
        if (scanData != null) {
            IAcquisitionDataManager manager = scanData.getAcquisitionDataManager();
            if (manager != null) {
                putNumber(CDMAKeyFactory.EXPOSURE_TIME, CDMABoxUtils.getDoubleValueAt(manager.getExposureTime(), position));
                putNumber(CDMAKeyFactory.SHUTTER_CLOSE_DELAY, manager.getShutterCloseDelay());
                putNumber(CDMAKeyFactory.DISTANCE, manager.getDistance());
                putNumber(CDMAKeyFactory.WAVELENGTH, manager.getWaveLength());
                putNumber(CDMAKeyFactory.PIXEL_SIZE, manager.getPixelSize());
                putValue(CDMAKeyFactory.X_BIN, manager.getXBin());
                putValue(CDMAKeyFactory.Z_BIN, manager.getZBin());
                putNumber(CDMAKeyFactory.X0, manager.getX0());
                putNumber(CDMAKeyFactory.Z0, manager.getZ0());
                putNumber(CDMAKeyFactory.GAIN, manager.getDetectorGain());
                putValue(CDMAKeyFactory.BIAS, manager.getDetectorBias());
                putNumber(CDMAKeyFactory.UNCERTAINTY, manager.getDetectorBasedUncertainty());
                putNumber(CDMAKeyFactory.ENCODER_DELTA, CDMABoxUtils.getDoubleValueAt(manager.getEncoderDelta(), position));
                putNumber(CDMAKeyFactory.DELTA0, manager.getDelta0());
                putNumber(CDMAKeyFactory.GAMMA0, manager.getGamma0());
                putValue(CDMAKeyFactory.GEOMETRY, manager.getGeometry());
                String[] monitors = manager.getIntensityMonitorList();
                if (monitors != null) {
                    for (String monitor : monitors) {
                        putNumber(CDMAKeyFactory.MONITORS + "/" + monitor,
                                CDMABoxUtils.getDoubleValueAt(manager.getIntensityHistorised(monitor),
                                        new int[] { flatIndex(position, scanData.getStackShape()) }));
                    }
                }
            }
            putNumber(CDMAKeyFactory.ENERGY, scanData.getEnergy());
            putPosition(CDMAKeyFactory.X_POSITIONS, scanData.getPositionData(ScanData.Dimension.X), position);
            putPosition(CDMAKeyFactory.Y_POSITIONS, scanData.getPositionData(ScanData.Dimension.Y), position);
            Acquisition acquisition = scanData.getParent();
            SensorConfig sensor = acquisition == null ? null : acquisition.getSensorConfig();
            putValue(CDMAKeyFactory.DETECTOR_NAME, sensor == null ? null : sensor.toString());
        }
    }

    private void putNumber(String key, double value) {
        if (!Double.isNaN(value)) {
            contextMap.put(key, Double.valueOf(value));
        }
    }

    private void putValue(String key, Object value) {
        if (value != null) {
            contextMap.put(key, value);
        }
    }

    private void putPosition(String key, SoftData<?> positions, int[] position) {
        Object values = positions == null ? null : positions.getData();
        if (values != null) {
            putNumber(key, CDMABoxUtils.getDoubleValueAt(values, position));
        }
    }

    private static int flatIndex(int[] position, int[] shape) {
        int index = 0;
        for (int i = 0; i < shape.length && i < position.length; i++) {
            index = index * shape[i] + position[i];
        }
        return index;
    }

    /**
     * Runs the operation.
     * 
     * @param args The command-line arguments
     * @param exit Whether to end the JVM with the exit status
     * @return the exit status
     */
    public int run(String[] args, boolean exit) {
        int status;
        try {
            execute(args == null ? new String[0] : args);
            status = STATUS_OK;
        } catch (ArgumentException e) {
            System.err.println(e.getMessage());
            status = STATUS_ARGUMENT_ERROR;
        } catch (ImageOperationException e) {
            System.err.println(e.getMessage());
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            }
            status = STATUS_FAILURE;
        }
        if (exit) {
            System.exit(status);
        }
        return status;
    }

    /**
     * Reads the input, applies the operation to each chosen image and writes the output.
     */
    protected void execute(String[] args) throws ImageOperationException {
        if (args.length < 2) {
            throw generateArgumentException(null);
        }
        if (args.length > getMaxArgumentCount()) {
            throw generateArgumentException(args[getMaxArgumentCount()]);
        }
        String usage = getUsage();
        ScanData scan = readScan(args[0]);
        int[] stackShape = scan.getStackShape();
        int[] imageSize = scan.getImageShape();
        if (Shapes.size(stackShape) == 0) {
            throw new ImageOperationException("No image in " + args[0]);
        }
        // a first reading tells where the operation's arguments end
        int[] first = new int[stackShape.length];
        Accumulator probe = extractChecked(args, usage, scan, first, stackShape, imageSize,
                Shapes.size(stackShape) == 1);
        int next = probe.getNextArgumentIndex();
        List<int[]> positions;
        if (next < args.length) {
            positions = parsePositions(args[next], stackShape);
            if (next + 1 < args.length) {
                throw generateArgumentException(args[next + 1]);
            }
        } else {
            positions = allPositions(stackShape);
        }
        boolean singleImage = positions.size() == 1;
        List<FlatData> results = new ArrayList<FlatData>();
        List<Map<String, Object>> contexts = new ArrayList<Map<String, Object>>();
        for (int[] position : positions) {
            Accumulator accumulator = extractChecked(args, usage, scan, position, stackShape, imageSize, singleImage);
            FlatData image = scan.getImageROIAt(0, 0, -1, -1, position);
            if (image == null) {
                throw new ImageOperationException("Cannot read the image " + Arrays.toString(position) + " of " + args[0]);
            }
            @SuppressWarnings("unchecked")
            T otherData = (T) accumulator.getOtherData();
            FlatData result = doOperation(image, otherData);
            if (result == null) {
                throw new ImageOperationException("No result for the image " + Arrays.toString(position));
            }
            results.add(result);
            contexts.add(new LinkedHashMap<String, Object>(contextMap));
        }
        String experiment = scan.getParent() == null ? DEFAULT_EXPERIMENT : scan.getParent().getName();
        write(toFile(args[1]), experiment, args, positions, results, contexts, singleImage);
    }

    private Accumulator extractChecked(String[] args, String usage, ScanData scan, int[] position, int[] stackShape,
            int[] imageSize, boolean singleImage) throws ImageOperationException {
        Accumulator accumulator;
        try {
            accumulator = extractOtherDataAndBufferContext(args, 2, usage, scan, position.clone(), stackShape.clone(),
                    imageSize.clone(), singleImage);
        } catch (IndexOutOfBoundsException e) {
            throw generateArgumentException(null);
        }
        if (accumulator == null) {
            throw generateArgumentException(null);
        }
        return accumulator;
    }

    /**
     * @return a file from a path or a file URI
     */
    protected static File toFile(String argument) throws ImageOperationException {
        File file;
        try {
            URI uri = new URI(argument);
            file = "file".equalsIgnoreCase(uri.getScheme()) ? new File(new URI(uri.getScheme(),
                    uri.getSchemeSpecificPart(), null)) : new File(argument);
        } catch (Exception e) {
            file = new File(argument);
        }
        return file;
    }

    /**
     * Reads the scan of a NeXus file given by path or URI (a fragment names the experiment).
     */
    protected static ScanData readScan(String argument) throws ImageOperationException {
        String experiment = null;
        int hash = argument.indexOf('#');
        if (hash > -1 && argument.startsWith("file:")) {
            experiment = argument.substring(hash + 1);
            while (experiment.startsWith("/")) {
                experiment = experiment.substring(1);
            }
            int slash = experiment.indexOf('/');
            if (slash > -1) {
                experiment = experiment.substring(0, slash);
            }
        }
        File file = toFile(hash > -1 && argument.startsWith("file:") ? argument.substring(0, hash) : argument);
        if (!file.isFile()) {
            throw new ImageOperationException("No file " + file);
        }
        ScanData scan;
        try {
            Acquisition acquisition = new CDMAUriReader(StackCompatibleImageOperation.class.getName())
                    .readAcquisition(file.toURI(), experiment);
            scan = acquisition == null || acquisition.getScans().isEmpty() ? null : acquisition.getScans().get(0);
        } catch (CDMAException e) {
            throw new ImageOperationException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        if (scan == null) {
            throw new ImageOperationException("No image stack in " + file);
        }
        return scan;
    }

    /**
     * Reads a stack position written <code>{i,j}</code> (or <code>i,j</code>).
     */
    protected int[] parsePosition(String text, int[] stackShape) throws ImageOperationException {
        String content = text.trim();
        if (content.startsWith("{") && content.endsWith("}")) {
            content = content.substring(1, content.length() - 1);
        }
        String[] parts = content.split(",");
        if (parts.length != stackShape.length) {
            throw generateArgumentException(text);
        }
        int[] position = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                position[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                throw generateArgumentException(text);
            }
            if (position[i] < 0 || position[i] >= stackShape[i]) {
                throw generateArgumentException(text);
            }
        }
        return position;
    }

    /**
     * Reads the positions of the images to treat (see the class comment for the syntax).
     */
    protected List<int[]> parsePositions(String text, int[] stackShape) throws ImageOperationException {
        List<int[]> positions = new ArrayList<int[]>();
        String trimmed = text.trim();
        if (trimmed.isEmpty() || "all".equalsIgnoreCase(trimmed)) {
            positions = allPositions(stackShape);
        } else {
            Set<String> known = new LinkedHashSet<String>();
            for (String entry : trimmed.split(";")) {
                String part = entry.trim();
                if (part.isEmpty()) {
                    continue;
                }
                if (part.startsWith("[") && part.endsWith("]")) {
                    String range = part.substring(1, part.length() - 1);
                    int step = 1;
                    int colon = range.lastIndexOf(':');
                    if (colon > -1) {
                        try {
                            step = Math.max(1, Integer.parseInt(range.substring(colon + 1).trim()));
                        } catch (NumberFormatException e) {
                            throw generateArgumentException(text);
                        }
                        range = range.substring(0, colon);
                    }
                    int dash = range.indexOf("}-{");
                    if (dash < 0) {
                        throw generateArgumentException(text);
                    }
                    int start = flatIndex(parsePosition(range.substring(0, dash + 1), stackShape), stackShape);
                    int end = flatIndex(parsePosition(range.substring(dash + 2), stackShape), stackShape);
                    for (int index = start; index <= end; index += step) {
                        add(positions, known, positionOf(index, stackShape));
                    }
                } else {
                    add(positions, known, parsePosition(part, stackShape));
                }
            }
            if (positions.isEmpty()) {
                throw generateArgumentException(text);
            }
        }
        return positions;
    }

    private static void add(List<int[]> positions, Set<String> known, int[] position) {
        if (known.add(Arrays.toString(position))) {
            positions.add(position);
        }
    }

    private static int[] positionOf(int flatIndex, int[] shape) {
        int[] position = new int[shape.length];
        int rest = flatIndex;
        for (int i = shape.length - 1; i >= 0; i--) {
            position[i] = rest % shape[i];
            rest /= shape[i];
        }
        return position;
    }

    protected static List<int[]> allPositions(int[] stackShape) {
        List<int[]> positions = new ArrayList<int[]>();
        long size = Shapes.size(stackShape);
        for (int i = 0; i < size; i++) {
            positions.add(positionOf(i, stackShape));
        }
        return positions;
    }

    /**
     * Writes the results as the image stack of an experiment, with their context values and the
     * positions of the images they come from.
     */
    protected void write(File output, String experimentName, String[] args, List<int[]> positions,
            List<FlatData> results, List<Map<String, Object>> contexts, boolean singleImage)
            throws ImageOperationException {
        if (output.exists() && !output.delete()) {
            throw new ImageOperationException("Cannot replace " + output);
        }
        IFactory factory = Factory.getFactory("NeXus");
        CDMAKeyFactory keys = new CDMAKeyFactory(CDMAKeyFactory.DEFAULT_VIEW);
        IDataset dataset = null;
        try {
            dataset = factory.createDatasetInstance(output.toURI(), true);
            IGroup root = dataset.getRootGroup();
            root.addStringAttribute("creator", getClass().getName());
            IGroup experiment = factory.createGroup(root, experimentName);
            experiment.addStringAttribute("NX_class", "NXentry");
            StringBuilder comments = new StringBuilder(getClass().getSimpleName());
            for (String arg : args) {
                comments.append(' ').append(arg);
            }
            factory.createDataItem(experiment, "comments", comments.toString());
            FlatData first = results.get(0);
            int[] imageShape = first.getRealShape();
            Object images;
            if (singleImage) {
                images = Shapes.reshape(toDouble(first.getValue()), imageShape);
            } else {
                double[][][] stack = new double[results.size()][][];
                for (int i = 0; i < stack.length; i++) {
                    FlatData result = results.get(i);
                    if (!Arrays.equals(result.getRealShape(), imageShape)) {
                        throw new ImageOperationException("Results of different sizes");
                    }
                    stack[i] = (double[][]) Shapes.reshape(toDouble(result.getValue()), imageShape);
                }
                images = stack;
            }
            IDataItem data = factory.createDataItem(path(factory, keys, experiment, CDMAKeyFactory.IMAGE),
                    leaf(keys, CDMAKeyFactory.IMAGE), images);
            data.addStringAttribute("signal", "1");
            int[][] sources = positions.toArray(new int[positions.size()][]);
            factory.createDataItem(experiment, "source_positions", sources);
            Set<String> contextKeys = new LinkedHashSet<String>();
            for (Map<String, Object> context : contexts) {
                contextKeys.addAll(context.keySet());
            }
            for (String key : contextKeys) {
                Object value = contextValue(key, contexts, singleImage);
                if (value != null) {
                    factory.createDataItem(path(factory, keys, experiment, key), leaf(keys, key), value);
                }
            }
            dataset.save();
        } catch (CDMAException e) {
            throw new ImageOperationException("Cannot write " + output + ": " + e.getMessage(), e);
        } finally {
            if (dataset != null) {
                try {
                    dataset.close();
                } catch (CDMAException e) {
                    // nothing more to write
                }
            }
        }
    }

    /**
     * @return one value for every image when they all have the same (or for a single image), one
     *         value per image otherwise (NaN where an image has none)
     */
    private static Object contextValue(String key, List<Map<String, Object>> contexts, boolean singleImage) {
        Object firstValue = null;
        boolean same = true;
        boolean numbers = true;
        for (Map<String, Object> context : contexts) {
            Object value = context.get(key);
            if (firstValue == null) {
                firstValue = value;
            } else if (value == null || !value.equals(firstValue)) {
                same = false;
            }
            numbers &= value == null || value instanceof Number;
        }
        Object result;
        if (same || singleImage || !numbers) {
            result = firstValue;
        } else {
            double[] values = new double[contexts.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = contexts.get(i).get(key);
                values[i] = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            }
            result = values;
        }
        return result;
    }

    private static IGroup path(IFactory factory, CDMAKeyFactory keys, IGroup experiment, String key)
            throws CDMAException {
        String path = fullPath(keys, key);
        IGroup group = experiment;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parts[i].isEmpty()) {
                group = factory.createGroup(group, parts[i]);
            }
        }
        return group;
    }

    private static String leaf(CDMAKeyFactory keys, String key) {
        String path = fullPath(keys, key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String fullPath(CDMAKeyFactory keys, String key) {
        String path;
        int slash = key.indexOf('/');
        if (slash > -1) {
            String groupPath = keys.getPath(key.substring(0, slash));
            path = (groupPath == null ? key.substring(0, slash) : groupPath) + key.substring(slash);
        } else {
            path = keys.getPath(key);
            if (path == null) {
                path = key;
            }
        }
        return path;
    }

    private static double[] toDouble(Object value) {
        double[] result = CDMABoxUtils.toDoubleArray(value);
        return result == null ? new double[0] : result;
    }

    /**
     * What {@link StackCompatibleImageOperation#extractOtherDataAndBufferContext} reads: the data to
     * combine with the image and the index of the first argument after the operation's ones.
     */
    protected static class Accumulator {

        private final StackCompatibleImageOperation<?> operation;
        private final int nextArgumentIndex;
        private final Object otherData;

        public Accumulator(StackCompatibleImageOperation<?> operation, int nextArgumentIndex, Object otherData) {
            this.operation = operation;
            this.nextArgumentIndex = nextArgumentIndex;
            this.otherData = otherData;
        }

        public StackCompatibleImageOperation<?> getOperation() {
            return operation;
        }

        public int getNextArgumentIndex() {
            return nextArgumentIndex;
        }

        public Object getOtherData() {
            return otherData;
        }
    }

    /**
     * An argument error (exit status 1).
     */
    protected static class ArgumentException extends ImageOperationException {

        private static final long serialVersionUID = 6131786226307106436L;

        public ArgumentException(String message) {
            super(message);
        }
    }

    /**
     * Array helpers.
     */
    private static final class Shapes {

        static long size(int[] shape) {
            long size = 1;
            for (int dim : shape) {
                size *= dim;
            }
            return shape.length == 0 ? 0 : size;
        }

        static Object reshape(double[] flat, int[] shape) {
            Object result;
            if (shape.length == 2) {
                double[][] matrix = new double[shape[0]][shape[1]];
                for (int i = 0; i < shape[0]; i++) {
                    System.arraycopy(flat, i * shape[1], matrix[i], 0, shape[1]);
                }
                result = matrix;
            } else {
                result = flat;
            }
            return result;
        }
    }
}
