// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): a value read from a file
// when asked, kept while memory allows.
package fr.ixsario.cdma.box.data;

import java.lang.ref.SoftReference;

/**
 * A value read from a data file on first use and kept through a soft reference: when memory runs
 * short it is dropped, and read again on the next use.
 * 
 * @param <T> The type of the value
 */
public abstract class SoftData<T> {

    private SoftReference<T> reference;

    /**
     * @return the value, read again when it was dropped; <code>null</code> if it cannot be read
     */
    public synchronized T getData() {
        T data = reference == null ? null : reference.get();
        if (data == null) {
            data = readData();
            reference = data == null ? null : new SoftReference<T>(data);
        }
        return data;
    }

    /**
     * Reads the value from its file.
     */
    protected abstract T readData();
}
