// Stand-in for the outside library org.cdma (Common Data Model Access): values and shape of a NeXus
// data item.
package org.cdma.engine.nexus;

import java.lang.reflect.Array;

import org.cdma.interfaces.IArray;
import org.cdma.utils.IArrayUtils;

/**
 * An {@link IArray} on a flat java array.
 */
public class NexusArray implements IArray, IArrayUtils {

    private final Object storage;
    private final int[] shape;

    /**
     * @param storage a flat 1D java array
     * @param shape its shape (an empty shape for a scalar)
     */
    public NexusArray(Object storage, int[] shape) {
        this.storage = storage;
        this.shape = shape == null ? new int[] { Array.getLength(storage) } : shape.clone();
    }

    /**
     * Wraps a java array of any rank or a boxed scalar.
     */
    public static NexusArray fromJava(Object value) {
        return new NexusArray(ArrayTools.flatten(value), ArrayTools.shapeOf(value));
    }

    @Override
    public Object getStorage() {
        return storage;
    }

    @Override
    public int[] getShape() {
        return shape.clone();
    }

    @Override
    public int getRank() {
        return shape.length;
    }

    @Override
    public long getSize() {
        return Array.getLength(storage);
    }

    @Override
    public Class<?> getElementType() {
        return storage.getClass().getComponentType();
    }

    @Override
    public IArrayUtils getArrayUtils() {
        return this;
    }

    @Override
    public Object copyTo1DJavaArray() {
        int length = Array.getLength(storage);
        Object copy = Array.newInstance(getElementType(), length);
        System.arraycopy(storage, 0, copy, 0, length);
        return copy;
    }

    @Override
    public Object copyToNDJavaArray() {
        return shape.length <= 1 ? copyTo1DJavaArray() : ArrayTools.reshape(storage, shape);
    }

    /**
     * @return the java value to write: a boxed scalar for an empty shape, a java array otherwise
     */
    Object toJava() {
        return shape.length == 0 && Array.getLength(storage) > 0 ? Array.get(storage, 0) : copyToNDJavaArray();
    }
}
