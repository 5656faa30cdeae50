// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): reads
// experiments from data files into acquisitions.
package fr.ixsario.cdma.box.reader;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.Factory;
import org.cdma.exception.CDMAException;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

import fr.ixsario.cdma.box.data.LoadableData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.service.BasicKey;

/**
 * Reads an experiment of a NeXus file (see {@link CDMAKeyFactory} for the layout) into an
 * {@link Acquisition}, and publishes it through two sources: the experiment configuration source
 * (the acquisition being loaded, set before its scans are read) and the acquisition source (the
 * loaded acquisition).
 */
public abstract class AbstractCDMAReader {

    protected final String applicationId;
    protected final CDMAKeyFactory keyFactory;
    protected final BasicDataSource<Acquisition> experimentConfigSource;
    protected final BasicDataSource<Acquisition> acquisitionSource;
    protected final Set<LoadableData> loadableData;
    protected IDataset dataset;

    protected AbstractCDMAReader(String applicationId) {
        this.applicationId = applicationId;
        keyFactory = new CDMAKeyFactory(CDMAKeyFactory.DEFAULT_VIEW);
        experimentConfigSource = new BasicDataSource<Acquisition>(new BasicKey("experimentConfig"));
        acquisitionSource = new BasicDataSource<Acquisition>(new BasicKey("acquisition"));
        experimentConfigSource.setIgnoreDuplicationTest(true);
        acquisitionSource.setIgnoreDuplicationTest(true);
        loadableData = new LinkedHashSet<LoadableData>();
    }

    public AbstractDataSource<Acquisition> getExperimentConfigSource() {
        return experimentConfigSource;
    }

    public AbstractDataSource<Acquisition> getAcquisitionSource() {
        return acquisitionSource;
    }

    public synchronized void addLoadableData(LoadableData data) {
        if (data != null) {
            loadableData.add(data);
        }
    }

    /**
     * Reads an experiment of a file and publishes it.
     * 
     * @param uri The file
     * @param experimentName The name of the experiment group; <code>null</code> or unknown: the
     *            first experiment of the file
     * @return the acquisition, <code>null</code> if the file holds no experiment
     */
    public synchronized Acquisition readAcquisition(URI uri, String experimentName) throws CDMAException {
        Acquisition acquisition = null;
        closeDataset();
        if (uri != null) {
            dataset = Factory.openDataset(uri);
            IGroup experiment = null;
            for (IGroup group : dataset.getRootGroup().getGroupList()) {
                if (keyFactory.getDataItem(group, CDMAKeyFactory.IMAGE) != null) {
                    if (experiment == null || group.getShortName().equals(experimentName)) {
                        experiment = group;
                    }
                }
            }
            if (experiment == null) {
                throw new DataAccessException("No image stack (" + keyFactory.getPath(CDMAKeyFactory.IMAGE)
                        + ") in any experiment of " + uri);
            }
            acquisition = new Acquisition(uri, experiment, keyFactory);
            experimentConfigSource.setData(acquisition);
            acquisition.addScan(new ScanData(acquisition, experiment, keyFactory));
        }
        acquisitionSource.setData(acquisition);
        return acquisition;
    }

    protected synchronized void closeDataset() {
        if (dataset != null) {
            try {
                dataset.close();
            } catch (DataAccessException e) {
                Logger.getLogger(applicationId == null ? getClass().getName() : applicationId).log(Level.FINE,
                        "Failed to close " + dataset.getLocation(), e);
            }
            dataset = null;
        }
    }

    /**
     * Gives the values of an item as a java array.
     * 
     * @param item The item (may be <code>null</code> when array is given)
     * @param array The values read from the item (read from the item when <code>null</code>)
     * @param flat Whether to give a 1D array; otherwise the array has the item's shape
     * @return a java array (primitive for numbers), <code>null</code> if nothing can be read
     */
    public static Object extractArrayValue(IDataItem item, IArray array, boolean flat) throws DataAccessException {
        IArray values = array;
        if (values == null && item != null) {
            values = item.getData();
        }
        Object result = null;
        if (values != null) {
            result = flat ? values.getArrayUtils().copyTo1DJavaArray() : values.getArrayUtils().copyToNDJavaArray();
        }
        return result;
    }

    /**
     * @return the scalar value of an item as a number of the item's type (a Long for 64-bit
     *         integers, a Double for floating values...), <code>null</code> if it holds no number
     */
    public static Number extractSignedNumber(IDataItem item) throws DataAccessException {
        Number result = null;
        if (item != null) {
            Object storage = item.getData().getStorage();
            if (Array.getLength(storage) > 0) {
                Object value = Array.get(storage, 0);
                if (value instanceof Number) {
                    result = (Number) value;
                } else if (value instanceof Boolean) {
                    result = Byte.valueOf((byte) (((Boolean) value).booleanValue() ? 1 : 0));
                }
            }
        }
        return result;
    }
}
