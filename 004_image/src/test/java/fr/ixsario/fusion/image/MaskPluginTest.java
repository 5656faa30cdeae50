package fr.ixsario.fusion.image;

import static fr.ixsario.fusion.image.ImagePluginSupport.flat;
import static fr.ixsario.fusion.image.ImagePluginSupport.mask;
import static fr.ixsario.fusion.image.ImagePluginSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.fusion.image.view.panel.ImageViewerToolbarPanel;
import fr.ixsario.lib.project.swingx.QuickClickComboBox;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

/**
 * The mask jobs, run as macro lines on an image of a sample file.
 */
public class MaskPluginTest {

    private static final int ROWS = 12, COLUMNS = 16;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private double[] image;

    @Before
    public void openSample() throws Exception {
        image = flat(ImagePluginSupport.open(folder.newFile("masks.nxs"), 2, ROWS, COLUMNS)[0]);
        ImagePluginSupport.clean();
    }

    @After
    public void clean() throws Exception {
        ImagePluginSupport.clean();
    }

    /** A mask that keeps a block of pixels, masks all others */
    private static boolean[] block(int x0, int y0, int width, int height) {
        boolean[] kept = new boolean[ROWS * COLUMNS];
        for (int y = y0; y < y0 + height; y++) {
            for (int x = x0; x < x0 + width; x++) {
                kept[y * COLUMNS + x] = true;
            }
        }
        return kept;
    }

    private static boolean[] not(boolean[] value) {
        boolean[] result = new boolean[value.length];
        for (int i = 0; i < value.length; i++) {
            result[i] = !value[i];
        }
        return result;
    }

    /** Writes a mask file as the program reads it: an 8-bit image, non-zero where kept */
    private File maskFile(String name, boolean[] kept) throws Exception {
        byte[] pixels = new byte[kept.length];
        for (int i = 0; i < kept.length; i++) {
            pixels[i] = kept[i] ? (byte) 255 : 0;
        }
        File file = new File(folder.getRoot(), name);
        new FileSaver(new ImagePlus(name, new ByteProcessor(COLUMNS, ROWS, pixels))).saveAsTiff(file.getPath());
        return file;
    }

    private void load(boolean[] kept) throws Exception {
        run("run(\"loadmask\", \"" + maskFile("start.tif", kept).getPath() + "\");");
        assertArrayEquals("loaded mask", kept, mask());
    }

    @Test
    public void loadMask() throws Exception {
        boolean[] kept = block(2, 3, 5, 4);
        run("run(\"loadmask\", \"" + maskFile("block.tif", kept).getPath() + "\");");
        assertArrayEquals(kept, mask());
        assertEquals("block", ImagePluginSupport.program().imageViewer.getMask().getName());
    }

    @Test
    public void loadMaskAddKeepsWhatBothMasksKeep() throws Exception {
        load(block(0, 0, 8, ROWS));
        run("run(\"loadmaskAdd\", \"" + maskFile("top.tif", block(0, 0, COLUMNS, 5)).getPath() + "\");");
        assertArrayEquals(block(0, 0, 8, 5), mask());
    }

    @Test
    public void invertMask() throws Exception {
        boolean[] kept = block(2, 3, 5, 4);
        load(kept);
        run("run(\"invertMask\");");
        assertArrayEquals(not(kept), mask());
        // without a mask, inverting masks the whole image
        ImagePluginSupport.clean();
        run("run(\"invertMask\");");
        assertArrayEquals(new boolean[ROWS * COLUMNS], mask());
    }

    @Test
    public void invertMaskFromTheToolbarMaskList() throws Exception {
        // the mask plug-ins join the viewer's own items in the toolbar's mask list, and run from it
        final boolean[] kept = block(0, 0, COLUMNS / 2, ROWS);
        load(kept);
        final ImageReducer program = ImagePluginSupport.program();
        final String name = program.getMessageManager().getMessage("ImPro.Operation.InvertMask");
        final List<JMenuItem> clicked = new ArrayList<JMenuItem>();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (Component tool : program.imageViewerToolbarPanel.getTools()) {
                    if (ImageViewerToolbarPanel.MASK_CATEGORY.equals(tool.getName())) {
                        for (JMenuItem item : ((QuickClickComboBox) tool).getItems()) {
                            if (name.equals(item.getToolTipText())) {
                                clicked.add(item);
                                item.doClick();
                            }
                        }
                    }
                }
            }
        });
        assertEquals("Invert mask in the mask list", 1, clicked.size());
        ImagePluginSupport.waitFor("the mask is inverted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Arrays.equals(not(kept), mask());
            }
        });
    }

    @Test
    public void growMask() throws Exception {
        // one masked pixel at (5, 4) grows into the 3x3 block around it; one in a corner stays
        // within the image
        boolean[] masked = new boolean[ROWS * COLUMNS];
        masked[4 * COLUMNS + 5] = true;
        masked[0] = true;
        load(not(masked));
        run("run(\"growMask\");");
        boolean[] expected = not(or(block(4, 3, 3, 3), block(0, 0, 2, 2)));
        assertArrayEquals(expected, mask());
    }

    @Test
    public void reduceMask() throws Exception {
        // a masked 5x4 block loses its border; a masked single pixel goes
        boolean[] masked = block(3, 2, 5, 4);
        masked[10 * COLUMNS + 12] = true;
        load(not(masked));
        run("run(\"reduceMask\");");
        assertArrayEquals(not(block(4, 3, 3, 2)), mask());
    }

    @Test
    public void moveMask() throws Exception {
        // the masked block moves 3 right and 2 down; what leaves the image is lost
        load(not(block(10, 1, 4, 3)));
        run("run(\"moveMask\", \"(xOffset=3,zOffset=2)\");");
        assertArrayEquals(not(block(13, 3, 3, 3)), mask());
    }

    @Test
    public void moveMaskByOneOffset() throws Exception {
        // only the x offset is given: the masked block moves 3 right and stays on its rows
        load(not(block(10, 1, 4, 3)));
        run("run(\"moveMask\", \"(xOffset=3)\");");
        assertArrayEquals(not(block(13, 1, 3, 3)), mask());
    }

    @Test
    public void thresholdMask() throws Exception {
        double min = 20, max = 80;
        // the bounds are taken in either order, and the former mask stays
        boolean[] former = block(0, 0, COLUMNS, 6);
        load(former);
        run("run(\"thresholdMask\", \"(minimum=" + max + ",maximum=" + min + ")\");");
        boolean[] expected = new boolean[image.length];
        for (int i = 0; i < image.length; i++) {
            expected[i] = former[i] && (image[i] >= min) && (image[i] <= max);
        }
        assertArrayEquals(expected, mask());
        assertEquals("thresholdMask", ImagePluginSupport.program().imageViewer.getMask().getName());
    }

    @Test
    public void displayMaskFromValidatedRoi() throws Exception {
        // setAsMask keeps what the inner ROI holds (pixels whose centre is in it)
        run("makeRectangle(2, 3, 5, 4); run(\"validateInnerRoi\"); run(\"setAsMask\");");
        assertArrayEquals(block(2, 3, 5, 4), mask());
        // an outer ROI masks what it holds
        ImagePluginSupport.clean();
        run("makeRectangle(2, 3, 5, 4); run(\"validateOuterRoi\"); run(\"setAsMask\");");
        assertArrayEquals(not(block(2, 3, 5, 4)), mask());
    }

    @Test
    public void addRoiToMaskAndRemoveItFromMask() throws Exception {
        boolean[] kept = block(0, 0, COLUMNS, 6);
        load(kept);
        run("makeRectangle(2, 4, 5, 4); run(\"validateInnerRoi\");");
        viewerAction("AddToMaskAction");
        // the ROI is masked as well as what the former mask masked
        boolean[] expected = kept.clone();
        boolean[] roi = block(2, 4, 5, 4);
        for (int i = 0; i < expected.length; i++) {
            expected[i] &= !roi[i];
        }
        assertArrayEquals(expected, mask());
        // removing the (now outer) validated ROI from the mask unmasks it
        viewerAction("RemoveFromMaskAction");
        assertArrayEquals(or(kept, roi), mask());
    }

    /** Clicks one of the viewer's actions */
    private static void viewerAction(final String id) throws Exception {
        final ImageReducer program = ImagePluginSupport.program();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                program.imageViewer.getAction(id).actionPerformed(new ActionEvent(program.imageViewer,
                        ActionEvent.ACTION_PERFORMED, id));
            }
        });
    }

    private static boolean[] or(boolean[] a, boolean[] b) {
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] || b[i];
        }
        return result;
    }
}
