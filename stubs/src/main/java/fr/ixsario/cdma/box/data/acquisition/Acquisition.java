// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): an experiment
// read from a file.
package fr.ixsario.cdma.box.data.acquisition;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.Sensor;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;

/**
 * An experiment of a file (an NXentry group) and its scans.
 */
public class Acquisition {

    private final URI uri;
    private final String name;
    private final IGroup experiment;
    private final CDMAKeyFactory keyFactory;
    private final List<ScanData> scans;

    public Acquisition(URI uri, IGroup experiment, CDMAKeyFactory keyFactory) {
        this.uri = uri;
        this.experiment = experiment;
        this.keyFactory = keyFactory;
        name = experiment == null ? null : experiment.getShortName();
        scans = new ArrayList<ScanData>();
    }

    public URI getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public synchronized void addScan(ScanData scan) {
        if (scan != null) {
            scans.add(scan);
        }
    }

    public synchronized List<ScanData> getScans() {
        return new ArrayList<ScanData>(scans);
    }

    /**
     * @return the detector and its settings, <code>null</code> when the file names no detector
     */
    public SensorConfig getSensorConfig() {
        String sensorName = CDMABoxUtils.readString(keyFactory.getDataItem(experiment, CDMAKeyFactory.DETECTOR_NAME));
        return sensorName == null ? null : new SensorConfig(new Sensor(sensorName), sensorName);
    }

    /**
     * @return the X scale of the spectra, <code>null</code> if none
     */
    public double[] getSpectrumX() {
        IDataItem item = keyFactory.getDataItem(experiment, CDMAKeyFactory.SPECTRUM_X);
        return CDMABoxUtils.readDoubleArray(item);
    }

    @Override
    public String toString() {
        return name + " (" + uri + ")";
    }
}
