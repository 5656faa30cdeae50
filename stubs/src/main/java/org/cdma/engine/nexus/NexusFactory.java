// Stand-in for the outside library org.cdma (Common Data Model Access): factory of the NeXus
// (HDF5) format, on jHDF.
package org.cdma.engine.nexus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

/**
 * Opens and writes NeXus (HDF5) files through jHDF. A file is taken when its name ends with a NeXus
 * or HDF5 extension, or when it starts with the HDF5 signature. A writing dataset is given again
 * for its file while the file is unchanged since its last save (and the dataset still in use), so
 * groups a writer keeps between two writes still belong to the tree that is saved.
 */
public class NexusFactory implements IFactory {

    private static final String[] EXTENSIONS = { ".nxs", ".nx", ".nx5", ".h5", ".hdf5", ".hdf", ".he5" };
    private static final byte[] SIGNATURE = { (byte) 0x89, 'H', 'D', 'F', '\r', '\n', 0x1a, '\n' };

    private final Map<File, WeakReference<NexusDataset>> writers = new HashMap<File, WeakReference<NexusDataset>>();

    static {
        quietJhdfLogs();
    }

    /**
     * jHDF logs each node it reads or writes at debug level: keeps only its errors.
     */
    private static void quietJhdfLogs() {
        try {
            org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("io.jhdf");
            if (logger instanceof ch.qos.logback.classic.Logger) {
                ((ch.qos.logback.classic.Logger) logger).setLevel(ch.qos.logback.classic.Level.ERROR);
            }
        } catch (Throwable t) {
            // another logging back-end: left as configured
        }
    }

    @Override
    public String getName() {
        return "NeXus";
    }

    static File toFile(URI uri) {
        File file = null;
        if (uri != null && (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme()))) {
            file = uri.getScheme() == null ? new File(uri.getPath()) : new File(uri);
        }
        return file;
    }

    @Override
    public boolean isMyFile(URI uri) {
        boolean mine = false;
        File file = toFile(uri);
        if (file != null) {
            String name = file.getName().toLowerCase();
            for (String extension : EXTENSIONS) {
                if (name.endsWith(extension)) {
                    mine = true;
                    break;
                }
            }
            if (!mine && file.isFile()) {
                mine = hasSignature(file);
            }
        }
        return mine;
    }

    private static boolean hasSignature(File file) {
        boolean ok = false;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] start = new byte[SIGNATURE.length];
            ok = in.read(start) == start.length && java.util.Arrays.equals(start, SIGNATURE);
        } catch (IOException e) {
            ok = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return ok;
    }

    @Override
    public IDataset openDataset(URI uri) throws CDMAException {
        File file = toFile(uri);
        if (file == null) {
            throw new DataAccessException("Not a file: " + uri);
        }
        NexusDataset dataset = new NexusDataset(file, false);
        dataset.open();
        return dataset;
    }

    @Override
    public IDataset createDatasetInstance(URI uri, boolean writable) throws CDMAException {
        File file = toFile(uri);
        if (file == null) {
            throw new DataAccessException("Not a file: " + uri);
        }
        NexusDataset dataset;
        if (writable) {
            File key = file.getAbsoluteFile();
            synchronized (writers) {
                WeakReference<NexusDataset> reference = writers.get(key);
                dataset = reference == null ? null : reference.get();
                boolean unchanged = dataset != null
                        && (file.exists() ? file.lastModified() == dataset.getSavedStamp() : dataset.getSavedStamp() < 0);
                if (!unchanged) {
                    dataset = new NexusDataset(file, true);
                    writers.put(key, new WeakReference<NexusDataset>(dataset));
                }
            }
            dataset.open();
        } else {
            dataset = new NexusDataset(file, false);
        }
        return dataset;
    }

    private static NexusGroup check(IGroup parent) throws CDMAException {
        if (!(parent instanceof NexusGroup)) {
            throw new CDMAException("Not a NeXus group: " + parent);
        }
        return (NexusGroup) parent;
    }

    @Override
    public IGroup createGroup(IGroup parent, String shortName) throws CDMAException {
        return check(parent).obtainGroup(shortName);
    }

    @Override
    public IDataItem createDataItem(IGroup parent, String shortName, Object value) throws CDMAException {
        NexusGroup group = check(parent);
        NexusDataItem item;
        if (value instanceof IDataItem) {
            // jHDF writes no links: the linked item's values and attributes are copied (its "path"
            // attribute, when it has one, still names the original)
            IDataItem linked = (IDataItem) value;
            item = new NexusDataItem(group.dataset, group, shortName, (NexusArray) toArray(linked.getData()));
            for (IAttribute attribute : linked.getAttributeList()) {
                item.addOneAttribute(attribute);
            }
        } else {
            item = new NexusDataItem(group.dataset, group, shortName, (NexusArray) toArray(value));
        }
        group.addDataItem(item);
        return item;
    }

    private IArray toArray(Object value) {
        IArray array;
        if (value instanceof NexusArray) {
            array = (NexusArray) value;
        } else if (value instanceof IArray) {
            IArray other = (IArray) value;
            array = new NexusArray(other.getArrayUtils().copyTo1DJavaArray(), other.getShape());
        } else {
            array = createArray(value == null ? "" : value);
        }
        return array;
    }

    @Override
    public IAttribute createAttribute(String name, Object value) {
        return new NexusAttribute(name, value);
    }

    @Override
    public IArray createArray(Object javaArray) {
        return NexusArray.fromJava(javaArray);
    }
}
