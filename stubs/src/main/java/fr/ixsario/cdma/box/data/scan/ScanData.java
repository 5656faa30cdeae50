// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the image
// stack of an experiment and its context values.
package fr.ixsario.cdma.box.data.scan;

import java.util.Arrays;

import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

import fr.ixsario.cdma.box.data.SoftData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.manager.CDMAAcquisitionDataManager;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.lib.project.data.FlatData;

/**
 * A scan: the image stack of an experiment (every dimension of the image item but the last two is
 * a stack dimension) and its context values, given by its {@link IAcquisitionDataManager}.
 * Images are read block by block from the file, as <code>double[]</code> values in row-major
 * order.
 */
public class ScanData {

    /**
     * The motor position dimensions
     */
    public enum Dimension {
        X, Y;
    }

    private final Acquisition parent;
    private final IGroup experiment;
    private final CDMAKeyFactory keyFactory;
    private final IDataItem imageItem;
    private final int[] stackShape;
    private final int[] imageShape;
    private final CDMAAcquisitionDataManager acquisitionDataManager;
    private final SoftData<Object> xPositions;
    private final SoftData<Object> yPositions;

    public ScanData(Acquisition parent, IGroup experiment, CDMAKeyFactory keyFactory) {
        this.parent = parent;
        this.experiment = experiment;
        this.keyFactory = keyFactory;
        imageItem = keyFactory.getDataItem(experiment, CDMAKeyFactory.IMAGE);
        int[] shape = imageItem == null ? new int[0] : imageItem.getShape();
        if (shape.length >= 2) {
            imageShape = new int[] { shape[shape.length - 2], shape[shape.length - 1] };
            stackShape = shape.length == 2 ? new int[] { 1 } : Arrays.copyOf(shape, shape.length - 2);
        } else {
            imageShape = new int[] { 0, 0 };
            stackShape = new int[] { 0 };
        }
        acquisitionDataManager = new CDMAAcquisitionDataManager(experiment, keyFactory);
        xPositions = new PositionData(CDMAKeyFactory.X_POSITIONS);
        yPositions = new PositionData(CDMAKeyFactory.Y_POSITIONS);
    }

    public Acquisition getParent() {
        return parent;
    }

    public IAcquisitionDataManager getAcquisitionDataManager() {
        return acquisitionDataManager;
    }

    /**
     * @return the shape of the stack: one size per stack dimension
     */
    public int[] getStackShape() {
        return stackShape.clone();
    }

    /**
     * @return the image size: <code>{rows, columns}</code>
     */
    public int[] getImageShape() {
        return imageShape.clone();
    }

    /**
     * @return the file and path of the image stack, e.g. <code>file:/data/a.nxs#/scan_1/detector/data</code>
     */
    public String getScanOrigin() {
        String origin = imageItem == null ? null : imageItem.getName();
        if (parent != null && parent.getUri() != null) {
            origin = parent.getUri().toString() + (origin == null ? "" : "#" + origin);
        }
        return origin;
    }

    public String getComments() {
        return CDMABoxUtils.readString(keyFactory.getDataItem(experiment, CDMAKeyFactory.COMMENTS));
    }

    /**
     * @return the beam energy (keV), NaN if unknown
     */
    public double getEnergy() {
        return CDMABoxUtils.readDouble(keyFactory.getDataItem(experiment, CDMAKeyFactory.ENERGY));
    }

    /**
     * @return the motor positions along a dimension: a <code>double[]</code> with one value per
     *         image (X positions stored as a matrix are given as a <code>double[][]</code>),
     *         <code>null</code> when the file has none
     */
    public SoftData<?> getPositionData(Dimension dimension) {
        return dimension == Dimension.Y ? yPositions : xPositions;
    }

    private int[] checkPosition(int... position) {
        int[] stackPosition = position == null ? new int[0] : position;
        if (stackPosition.length != stackShape.length) {
            // a single flat index, or a position given for fewer dimensions
            int flat = 0;
            for (int value : stackPosition) {
                flat = value;
            }
            stackPosition = new int[stackShape.length];
            for (int i = stackShape.length - 1; i >= 0; i--) {
                stackPosition[i] = stackShape[i] == 0 ? 0 : flat % stackShape[i];
                flat = stackShape[i] == 0 ? 0 : flat / stackShape[i];
            }
        }
        return stackPosition;
    }

    /**
     * Reads a region of the image at a stack position.
     * 
     * @param x The first column
     * @param z The first row
     * @param width The column count (a negative value: up to the last column)
     * @param height The row count (a negative value: up to the last row)
     * @param position The position in the stack
     * @return the region, <code>null</code> if it cannot be read
     */
    public FlatData getImageROIAt(int x, int z, int width, int height, int... position) {
        FlatData[] block = getImageROIBlockAt(x, z, width, height, 1, position);
        return block == null || block.length == 0 ? null : block[0];
    }

    /**
     * Reads the same region of successive images along the last stack dimension.
     * 
     * @param count The maximum number of images (stops at the end of the last stack dimension)
     * @param position The position in the stack of the first image
     * @return one {@link FlatData} per image, <code>null</code> if nothing can be read
     */
    public FlatData[] getImageROIBlockAt(int x, int z, int width, int height, int count, int... position) {
        FlatData[] result = null;
        if (imageItem != null && count > 0 && stackShape.length > 0) {
            int[] start = checkPosition(position);
            int rows = imageShape[0], columns = imageShape[1];
            int x0 = Math.max(0, Math.min(x, columns));
            int z0 = Math.max(0, Math.min(z, rows));
            int w = width < 0 ? columns - x0 : Math.min(width, columns - x0);
            int h = height < 0 ? rows - z0 : Math.min(height, rows - z0);
            int last = stackShape.length - 1;
            int images = Math.min(count, stackShape[last] - start[last]);
            boolean flatImage = imageItem.getRank() == 2;
            if (images > 0) {
                int rank = imageItem.getRank();
                int[] origin = new int[rank];
                int[] shape = new int[rank];
                if (!flatImage) {
                    for (int i = 0; i < last; i++) {
                        origin[i] = start[i];
                        shape[i] = 1;
                    }
                    origin[last] = start[last];
                    shape[last] = images;
                }
                origin[rank - 2] = z0;
                origin[rank - 1] = x0;
                shape[rank - 2] = h;
                shape[rank - 1] = w;
                try {
                    IArray array = imageItem.getData(origin, shape);
                    double[] values = CDMABoxUtils.toDoubleArray(array.getStorage());
                    int size = w * h;
                    result = new FlatData[images];
                    for (int i = 0; i < images; i++) {
                        result[i] = new FlatData(new int[] { h, w }, Arrays.copyOfRange(values, i * size, (i + 1) * size));
                    }
                } catch (DataAccessException e) {
                    result = null;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return (parent == null ? "" : parent.getName()) + " " + Arrays.toString(stackShape);
    }

    /**
     * Motor positions read from the file when asked.
     */
    private class PositionData extends SoftData<Object> {
        private final String key;

        PositionData(String key) {
            this.key = key;
        }

        @Override
        protected Object readData() {
            IDataItem item = keyFactory.getDataItem(experiment, key);
            Object value = null;
            if (item != null) {
                value = item.getRank() == 2 && CDMAKeyFactory.X_POSITIONS.equals(key) ? CDMABoxUtils.readDoubleMatrix(item) : CDMABoxUtils.readDoubleArray(item);
            }
            return value;
        }
    }
}
