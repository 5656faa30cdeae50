// Stand-in for the outside library org.cdma (Common Data Model Access): data set of a NeXus file.
package org.cdma.engine.nexus;

import java.lang.reflect.Array;

import io.jhdf.api.Dataset;
import io.jhdf.api.Node;

import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IDataItem;

/**
 * A data set of a NeXus file, read through jHDF (blocks are read without loading the whole set),
 * or held in memory when created for writing.
 */
public class NexusDataItem extends NexusNode implements IDataItem {

    /** Values held in memory, <code>null</code> while they are still in the file */
    private NexusArray memory;
    private int[] shape;
    private Class<?> type;

    NexusDataItem(NexusDataset dataset, NexusGroup parent, String shortName, String sourcePath) {
        super(dataset, parent, shortName, sourcePath);
    }

    NexusDataItem(NexusDataset dataset, NexusGroup parent, String shortName, NexusArray values) {
        super(dataset, parent, shortName, null);
        memory = values;
    }

    private Dataset source() throws DataAccessException {
        Node node = sourcePath == null ? null : dataset.node(sourcePath);
        if (!(node instanceof Dataset)) {
            throw new DataAccessException("No data set at " + sourcePath + " in " + dataset.getLocation());
        }
        return (Dataset) node;
    }

    /**
     * Replaces the values of this item.
     */
    public synchronized void setData(IArray array) {
        if (array instanceof NexusArray) {
            memory = (NexusArray) array;
        } else if (array != null) {
            memory = new NexusArray(array.getArrayUtils().copyTo1DJavaArray(), array.getShape());
        }
        shape = null;
        type = null;
    }

    @Override
    public synchronized IArray getData() throws DataAccessException {
        IArray result = memory;
        if (result == null) {
            try {
                result = NexusArray.fromJava(source().getData());
            } catch (RuntimeException e) {
                throw new DataAccessException("Failed to read " + getName() + " in " + dataset.getLocation(), e);
            }
        }
        return result;
    }

    @Override
    public synchronized IArray getData(int[] origin, int[] blockShape) throws DataAccessException {
        IArray result;
        int[] fullShape = getShape();
        if (origin == null || blockShape == null || origin.length != fullShape.length
                || blockShape.length != fullShape.length) {
            throw new DataAccessException("Block of rank " + (origin == null ? 0 : origin.length)
                    + " asked from " + getName() + " of rank " + fullShape.length);
        }
        for (int i = 0; i < fullShape.length; i++) {
            if (origin[i] < 0 || blockShape[i] < 0 || origin[i] + blockShape[i] > fullShape[i]) {
                throw new DataAccessException("Block out of the bounds of " + getName());
            }
        }
        if (memory == null) {
            try {
                long[] offset = new long[origin.length];
                for (int i = 0; i < origin.length; i++) {
                    offset[i] = origin[i];
                }
                Object block = source().getData(offset, blockShape.clone());
                result = new NexusArray(ArrayTools.flatten(block), blockShape);
            } catch (RuntimeException e) {
                // format that cannot be sliced: cut the block from the whole data
                result = cut(getData(), origin, blockShape);
            }
        } else {
            result = cut(memory, origin, blockShape);
        }
        return result;
    }

    private static NexusArray cut(IArray array, int[] origin, int[] blockShape) {
        int[] fullShape = array.getShape();
        Object storage = array.getStorage();
        int size = (int) ArrayTools.size(blockShape);
        Object result = Array.newInstance(storage.getClass().getComponentType(), size);
        int rank = blockShape.length;
        if (size > 0) {
            int rowLength = rank == 0 ? 1 : blockShape[rank - 1];
            int[] index = new int[rank];
            int target = 0;
            while (target < size) {
                int source = 0;
                for (int i = 0; i < rank; i++) {
                    source = source * fullShape[i] + origin[i] + (i == rank - 1 ? 0 : index[i]);
                }
                System.arraycopy(storage, source, result, target, rowLength);
                target += rowLength;
                for (int i = rank - 2; i >= 0; i--) {
                    index[i]++;
                    if (index[i] < blockShape[i]) {
                        break;
                    }
                    index[i] = 0;
                }
            }
        }
        return new NexusArray(result, blockShape);
    }

    @Override
    public synchronized int[] getShape() {
        if (shape == null) {
            if (memory != null) {
                shape = memory.getShape();
            } else {
                try {
                    shape = source().getDimensions();
                } catch (DataAccessException e) {
                    shape = new int[0];
                }
            }
        }
        return shape.clone();
    }

    @Override
    public int getRank() {
        return getShape().length;
    }

    @Override
    public long getSize() {
        return ArrayTools.size(getShape());
    }

    @Override
    public boolean isScalar() {
        return getShape().length == 0;
    }

    /**
     * jHDF widens unsigned integers to a larger signed type while reading, so the values given are
     * never unsigned.
     */
    @Override
    public boolean isUnsigned() {
        return false;
    }

    @Override
    public synchronized Class<?> getType() {
        if (type == null) {
            if (memory != null) {
                type = memory.getElementType();
            } else {
                try {
                    type = ArrayTools.unbox(source().getJavaType());
                } catch (Exception e) {
                    type = String.class;
                }
            }
        }
        return type;
    }

    private Object first() throws DataAccessException {
        IArray array = getData();
        Object storage = array.getStorage();
        if (Array.getLength(storage) == 0) {
            throw new DataAccessException(getName() + " holds no value");
        }
        return Array.get(storage, 0);
    }

    private double firstNumber() throws DataAccessException {
        double value = ArrayTools.toDouble(first());
        if (Double.isNaN(value) && !(first() instanceof Number)) {
            throw new DataAccessException(getName() + " holds no number");
        }
        return value;
    }

    @Override
    public String readScalarString() throws DataAccessException {
        Object value = first();
        return value == null ? null : value.toString();
    }

    @Override
    public double readScalarDouble() throws DataAccessException {
        return firstNumber();
    }

    @Override
    public float readScalarFloat() throws DataAccessException {
        return (float) firstNumber();
    }

    @Override
    public long readScalarLong() throws DataAccessException {
        Object value = first();
        if ((value instanceof Float || value instanceof Double)
                && ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())) {
            throw new DataAccessException(getName() + " holds no integer");
        }
        return value instanceof Number ? ((Number) value).longValue() : (long) firstNumber();
    }

    @Override
    public int readScalarInt() throws DataAccessException {
        return (int) readScalarLong();
    }

    @Override
    public short readScalarShort() throws DataAccessException {
        return (short) readScalarLong();
    }

    @Override
    public byte readScalarByte() throws DataAccessException {
        Object value = first();
        return value instanceof Boolean ? (byte) (((Boolean) value).booleanValue() ? 1 : 0)
                : (byte) readScalarLong();
    }

    /**
     * @return the value to write with jHDF
     */
    synchronized Object toJava() throws DataAccessException {
        return ((NexusArray) getData()).toJava();
    }

    @Override
    protected synchronized void load() {
        attributes();
        if (memory == null) {
            try {
                memory = (NexusArray) getData();
            } catch (DataAccessException e) {
                memory = NexusArray.fromJava("");
            }
        }
    }
}
