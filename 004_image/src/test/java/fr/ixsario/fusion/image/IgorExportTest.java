/*
 * Round-trips an image through the Igor text exporter of the started program's image viewer. A
 * two-image stack is opened, the shown first image is exported to a .itx file, and the file's
 * lines are checked against the image values and the axis convertors. The second image is then
 * shown, and the file is imported so that the viewer must show the first image again. The axis
 * convertors are saved before the export and restored in the finally block.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.comete.definition.util.IImageExporter;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.IgorImageExporter;

/**
 * The Igor export of the started program: the image viewer's Igor text exporter writes the shown
 * image and reads it back.
 */
public class IgorExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsAndImportsTheShownImage() throws Exception {
        final int rows = 6, columns = 8;
        // The stack is indexed image, row, column, as the row comparisons below use it.
        final double[][][] stack = OpenDataSample.open(folder.getRoot(), "igor.nxs", 2, rows, columns);
        final ImProImageViewer viewer = StartedProgram.get().imageViewer;
        // Keeps the last Igor exporter the viewer lists.
        IImageExporter found = null;
        for (IImageExporter exporter : viewer.getImageExporters()) {
            if (exporter instanceof IgorImageExporter) {
                found = exporter;
            }
        }
        final IImageExporter igor = found;
        assertNotNull("an Igor exporter is registered", igor);
        assertNotNull(viewer.getAction("Export." + igor.getFormatName()));
        assertNotNull(viewer.getAction("Import." + igor.getFormatName()));
        final File file = new File(folder.getRoot(), "image.itx");
        // Saved before the export: the scale line is checked against them, and they are put back
        // after the import.
        final IValueConvertor xConvertor = viewer.getXAxisConvertor(), yConvertor = viewer.getYAxisConvertor();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                igor.exportImage(viewer, file);
            }
        });

        // IGOR, the dimensions (rows first) and wave name, BEGIN, the rows, END, the scale line
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Three header lines, one line per row, then END and the scale line: 6 rows give 11 lines.
        assertEquals(rows + 5, lines.size());
        assertEquals("IGOR", lines.get(0));
        assertEquals("WAVES/D/N=(" + rows + "," + columns + ")\timage", lines.get(1));
        assertEquals("BEGIN", lines.get(2));
        for (int row = 0; row < rows; row++) {
            String[] values = lines.get(3 + row).split("\t");
            double[] read = new double[values.length];
            for (int column = 0; column < values.length; column++) {
                read[column] = Double.parseDouble(values[column]);
            }
            assertArrayEquals("row " + row, stack[0][row], read, 0);
        }
        assertEquals("END", lines.get(3 + rows));
        // each axis scale is the value of its first pixel and the step to the next
        String[] x = lines.get(4 + rows).substring("X SetScale/P x ".length()).split(",");
        assertEquals(pixelValue(xConvertor, 0), Double.parseDouble(x[0]), 1e-9);
        assertEquals((pixelValue(xConvertor, columns - 1) - pixelValue(xConvertor, 0)) / (columns - 1),
                Double.parseDouble(x[1]), 1e-9);
        // The y scale follows on the same line, so it is taken from the text after its own prefix.
        String[] y = lines.get(4 + rows).split("SetScale/P y ")[1].split(",");
        assertEquals(pixelValue(yConvertor, 0), Double.parseDouble(y[0]), 1e-9);
        assertEquals((pixelValue(yConvertor, rows - 1) - pixelValue(yConvertor, 0)) / (rows - 1),
                Double.parseDouble(y[1]), 1e-9);

        // shown the second image, the viewer reads the exported first one back
        final JSlider slider = OpenDataSample.find(OpenDataSample.positionView(), JSlider.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                slider.setValue(1);
            }
        });
        OpenDataSample.waitForImage(stack[1]);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    igor.importImage(viewer, file);
                }
            });
            assertEquals(columns, viewer.getDimX());
            assertEquals(rows, viewer.getDimY());
            // The viewer holds the image row after row, so the first image is flattened the same
            // way for the comparison.
            assertArrayEquals(OpenDataSample.flat(stack[0]), (double[]) viewer.getValue(), 0);
        } finally {
            viewer.setXAxisConvertor(xConvertor);
            viewer.setYAxisConvertor(yConvertor);
        }
    }

    private static double pixelValue(IValueConvertor convertor, int pixel) {
        // Without a valid convertor a pixel's axis value is its index.
        return (convertor != null) && convertor.isValid() ? convertor.convertValue(pixel) : pixel;
    }
}
