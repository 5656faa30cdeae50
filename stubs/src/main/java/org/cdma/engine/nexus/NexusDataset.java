// Stand-in for the outside library org.cdma (Common Data Model Access): an opened NeXus file.
package org.cdma.engine.nexus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.Link;
import io.jhdf.api.Node;
import io.jhdf.api.WritableDataset;
import io.jhdf.api.WritableGroup;
import io.jhdf.api.WritableNode;

import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IGroup;

/**
 * A NeXus (HDF5) file opened through jHDF. A reading dataset reads nodes and blocks from the file
 * when asked. A writing dataset holds its whole tree in memory (what the file already held is read
 * in first) and {@link #save()} writes that tree to the file (through a temporary file, so readers
 * of the old file are not disturbed).
 */
public class NexusDataset implements org.cdma.interfaces.IDataset {

    private final File file;
    private final boolean writable;
    private HdfFile hdf;
    private NexusGroup root;
    private boolean open;
    private long savedStamp;

    public NexusDataset(File file, boolean writable) throws DataAccessException {
        this.file = file;
        this.writable = writable;
        savedStamp = -1;
        if (writable) {
            if (file.isFile() && file.length() > 0) {
                root = new NexusGroup(this, null, "", "/");
                try {
                    root.load();
                    root.markSaved();
                } catch (RuntimeException e) {
                    throw new DataAccessException("Failed to read " + file, e);
                } finally {
                    closeFile();
                }
            } else {
                root = new NexusGroup(this, null, "", null);
            }
        } else if (!file.isFile()) {
            throw new DataAccessException("No file " + file);
        }
        open = true;
    }

    /**
     * @return the last-modified time of the file when this dataset last saved or read it
     */
    long getSavedStamp() {
        return savedStamp;
    }

    synchronized HdfFile hdf() {
        if (hdf == null) {
            hdf = new HdfFile(file);
            savedStamp = file.lastModified();
        }
        return hdf;
    }

    /**
     * @return the jHDF node at that path of the file, <code>null</code> if none
     */
    synchronized Node node(String path) {
        Node node;
        try {
            node = "/".equals(path) ? hdf() : hdf().getByPath(path);
            // soft and external links (e.g. a stack linked from the instrument group) give their target
            for (int i = 0; i < 8 && node instanceof Link; i++) {
                node = ((Link) node).getTarget();
            }
        } catch (RuntimeException e) {
            node = null;
        }
        return node;
    }

    synchronized NexusGroup root() {
        if (root == null) {
            root = new NexusGroup(this, null, "", "/");
        }
        return root;
    }

    @Override
    public IGroup getRootGroup() {
        return root();
    }

    @Override
    public String getLocation() {
        return file.getAbsolutePath();
    }

    @Override
    public synchronized void open() throws DataAccessException {
        if (!writable) {
            try {
                hdf();
            } catch (RuntimeException e) {
                throw new DataAccessException("Failed to open " + file, e);
            }
        }
        open = true;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    private synchronized void closeFile() {
        if (hdf != null) {
            try {
                hdf.close();
            } catch (RuntimeException e) {
                // already closed
            }
            hdf = null;
        }
    }

    @Override
    public synchronized void close() throws DataAccessException {
        closeFile();
        open = false;
    }

    @Override
    public synchronized void close(boolean releaseTree) throws DataAccessException {
        close();
        if (releaseTree && !writable) {
            root = null;
        }
    }

    @Override
    public synchronized void save() throws DataAccessException {
        if (!writable) {
            throw new DataAccessException(file + " was not opened for writing");
        }
        File parentFolder = file.getAbsoluteFile().getParentFile();
        if (parentFolder != null && !parentFolder.isDirectory()) {
            parentFolder.mkdirs();
        }
        File temporary = new File(parentFolder, "." + file.getName() + ".tmp");
        try {
            WritableHdfFile out = HdfFile.write(temporary.toPath());
            try {
                writeAttributes(out, root());
                writeGroup(out, root());
            } finally {
                out.close();
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            savedStamp = file.lastModified();
            root().markSaved();
        } catch (IOException e) {
            throw new DataAccessException("Failed to write " + file, e);
        } catch (RuntimeException e) {
            throw new DataAccessException("Failed to write " + file, e);
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    private void writeGroup(WritableGroup target, NexusGroup group) throws DataAccessException {
        for (NexusDataItem item : group.itemsToWrite()) {
            Object value = item.toJava();
            WritableDataset written;
            try {
                written = target.putDataset(item.getShortName(), value);
            } catch (RuntimeException e) {
                // jHDF writes no empty array: an empty item becomes an empty string
                written = target.putDataset(item.getShortName(), "");
            }
            writeAttributes(written, item);
        }
        for (NexusGroup sub : group.groupsToWrite()) {
            WritableGroup written = target.putGroup(sub.getShortName());
            writeAttributes(written, sub);
            writeGroup(written, sub);
        }
    }

    private static void writeAttributes(WritableNode target, NexusNode node) {
        for (IAttribute attribute : node.getAttributeList()) {
            Object value = attribute.getValue();
            if (value != null) {
                if (value.getClass().isArray()) {
                    value = NexusArray.fromJava(value).toJava();
                }
                target.putAttribute(attribute.getName(), value);
            }
        }
    }

    @Override
    public String toString() {
        return getLocation();
    }
}
