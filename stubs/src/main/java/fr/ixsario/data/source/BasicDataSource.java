// Stand-in for the outside library fr.ixsario.data (data binding): a source that holds a value.
package fr.ixsario.data.source;

import fr.ixsario.data.service.IKey;

import java.util.Arrays;

/**
 * An {@link AbstractDataSource} that keeps the value it is given. A value equal to the one held is
 * not sent again, unless the duplication test is ignored.
 * 
 * @param <T> The type of the value
 */
public class BasicDataSource<T> extends AbstractDataSource<T> {

    private volatile T data;
    private volatile boolean ignoreDuplicationTest;

    public BasicDataSource(IKey key) {
        this(key, null);
    }

    /**
     * @param key The key that names this source, or <code>null</code>
     * @param data The first value
     */
    public BasicDataSource(IKey key, T data) {
        super(key);
        this.data = data;
        ignoreDuplicationTest = false;
    }

    @Override
    public T getData() {
        return data;
    }

    /**
     * Keeps the value and, when it differs from the one held (or when the duplication test is
     * ignored), sends it to the mediators.
     */
    @Override
    public void setData(T data) {
        boolean changed;
        synchronized (this) {
            changed = ignoreDuplicationTest || !sameValue(this.data, data);
            this.data = data;
        }
        if (changed) {
            notifyMediators();
        }
    }

    /**
     * Sets whether a value equal to the one held is sent again.
     * 
     * @param ignoreDuplicationTest Whether to send equal values
     */
    public void setIgnoreDuplicationTest(boolean ignoreDuplicationTest) {
        this.ignoreDuplicationTest = ignoreDuplicationTest;
    }

    /**
     * Compares two values, arrays by content.
     */
    protected static boolean sameValue(Object a, Object b) {
        return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
    }

}
