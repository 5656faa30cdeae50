// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): writes a small
// sample NeXus file in the experiment layout, for manual runs and tests.
package fr.ixsario.cdma.box.util;

import java.io.File;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;

/**
 * Writes a small NeXus file in the layout described in {@link CDMAKeyFactory}: one experiment
 * <code>scan_1</code> holding a stack of images of a diffraction ring around the beam centre, and
 * its context values.
 * <p>
 * Usage: <code>SampleNexusFile [file [images [rows columns]]]</code> (defaults:
 * <code>sample.nxs 4 48 64</code>).
 * </p>
 */
public class SampleNexusFile {

    public static final String EXPERIMENT = "scan_1";

    private SampleNexusFile() {
    }

    public static void main(String[] args) throws CDMAException {
        File file = new File(args.length > 0 ? args[0] : "sample.nxs");
        int images = args.length > 1 ? Integer.parseInt(args[1]) : 4;
        int rows = args.length > 3 ? Integer.parseInt(args[2]) : 48;
        int columns = args.length > 3 ? Integer.parseInt(args[3]) : 64;
        write(file, images, rows, columns);
        System.out.println("Wrote " + file.getAbsolutePath() + ": " + images + " images of " + rows + "x" + columns);
    }

    /**
     * Writes the sample file (replacing any file there).
     */
    public static void write(File file, int images, int rows, int columns) throws CDMAException {
        if (file.exists() && !file.delete()) {
            throw new CDMAException("Cannot replace " + file);
        }
        IFactory factory = Factory.getFactory(file.toURI());
        if (factory == null) {
            throw new CDMAException("No factory for " + file + " (use a .nxs name)");
        }
        IDataset dataset = factory.createDatasetInstance(file.toURI(), true);
        try {
            IGroup root = dataset.getRootGroup();
            root.addStringAttribute("creator", SampleNexusFile.class.getName());
            IGroup entry = factory.createGroup(root, EXPERIMENT);
            entry.addStringAttribute("NX_class", "NXentry");
            factory.createDataItem(entry, "title", "Sample ring images");
            factory.createDataItem(entry, "comments", "Generated sample: a ring of radius 15 pixels");

            double x0 = columns / 2.0 - 0.5, z0 = rows / 2.0 + 0.5;
            double[] exposure = new double[images];
            double[] monitor = new double[images];
            double[] delta = new double[images];
            double[] xPositions = new double[images];
            double[] yPositions = new double[images];
            double[] temperature = new double[images];
            double[][][] stack = new double[images][rows][columns];
            for (int i = 0; i < images; i++) {
                exposure[i] = 1 + 0.5 * i;
                monitor[i] = 1000 + 10 * i;
                delta[i] = 10 + i;
                xPositions[i] = 0.1 * i;
                yPositions[i] = -0.2 * i;
                temperature[i] = 300 + i;
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        double radius = Math.hypot(c - x0, r - z0);
                        double ring = Math.exp(-(radius - 15) * (radius - 15) / 8.0);
                        // deterministic "noise", so two runs write the same file
                        double noise = ((r * 31 + c * 17 + i * 7) % 11) / 11.0;
                        stack[i][r][c] = Math.round(exposure[i] * (100 * ring + 5 + noise));
                    }
                }
            }

            IGroup detector = factory.createGroup(entry, "detector");
            detector.addStringAttribute("NX_class", "NXdetector");
            IDataItem data = factory.createDataItem(detector, "data", stack);
            data.addStringAttribute("signal", "1");
            factory.createDataItem(detector, "name", "Sample CCD");
            unit(factory.createDataItem(detector, "exposure_time", exposure), "s");
            unit(factory.createDataItem(detector, "shutter_close_delay", 0.01), "s");
            unit(factory.createDataItem(detector, "distance", 150.0), "mm");
            unit(factory.createDataItem(detector, "pixel_size", 0.1), "um");
            factory.createDataItem(detector, "x_bin", 1);
            factory.createDataItem(detector, "z_bin", 1);
            unit(factory.createDataItem(detector, "beam_center_x", x0), "pixel");
            unit(factory.createDataItem(detector, "beam_center_z", z0), "pixel");
            factory.createDataItem(detector, "gain", 1.0);
            factory.createDataItem(detector, "bias", (short) 5);
            factory.createDataItem(detector, "uncertainty", 0.0);
            double[][] dark = new double[rows][columns];
            for (double[] row : dark) {
                java.util.Arrays.fill(row, 5);
            }
            factory.createDataItem(detector, "dark", dark);

            IGroup beam = factory.createGroup(entry, "beam");
            unit(factory.createDataItem(beam, "wavelength", 1.0), "angstrom");
            unit(factory.createDataItem(beam, "energy", 12.398419843320026), "keV");

            IGroup geometry = factory.createGroup(entry, "geometry");
            unit(factory.createDataItem(geometry, "delta", delta), "deg");
            unit(factory.createDataItem(geometry, "delta0", 0.0), "deg");
            unit(factory.createDataItem(geometry, "gamma0", 0.0), "deg");
            factory.createDataItem(geometry, "type", "vertical");

            IGroup monitors = factory.createGroup(entry, "monitors");
            IDataItem i0 = factory.createDataItem(monitors, "i0", monitor);
            i0.addOneAttribute(factory.createAttribute("gain", 1.0));
            i0.addOneAttribute(factory.createAttribute("bias", 0.0));

            IGroup positions = factory.createGroup(entry, "positions");
            unit(factory.createDataItem(positions, "x", xPositions), "mm");
            unit(factory.createDataItem(positions, "y", yPositions), "mm");

            IGroup persisting = factory.createGroup(entry, "persisting");
            unit(factory.createDataItem(persisting, "temperature", temperature), "K");
            IGroup header = factory.createGroup(entry, "persisting_header");
            factory.createDataItem(header, "sample", "reference powder");

            dataset.save();
        } finally {
            dataset.close();
        }
    }

    private static void unit(IDataItem item, String unit) {
        item.addStringAttribute("units", unit);
    }
}
