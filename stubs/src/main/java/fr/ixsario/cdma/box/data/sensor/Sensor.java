// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the detector of an
// acquisition.
package fr.ixsario.cdma.box.data.sensor;

/**
 * The detector that took the images.
 */
public class Sensor {

    private final String name;

    public Sensor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
