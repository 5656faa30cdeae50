// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the detector settings of an
// acquisition.
package fr.ixsario.cdma.box.data.sensor;

/**
 * The detector of an acquisition and the name of its settings.
 */
public class SensorConfig {

    private final Sensor sensor;
    private final String name;

    public SensorConfig(Sensor sensor, String name) {
        this.sensor = sensor;
        this.name = name;
    }

    public Sensor getSensor() {
        return sensor;
    }

    @Override
    public String toString() {
        return name != null ? name : (sensor == null ? "" : sensor.toString());
    }
}
