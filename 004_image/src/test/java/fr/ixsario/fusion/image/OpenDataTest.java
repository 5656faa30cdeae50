/*
 * Each test writes a small NeXus stack into a temporary folder through OpenDataSample, opens it in
 * the running program and checks what the views then show: the file tree, the acquisition context,
 * the scan list, the stack slider and the viewer's labels. All tests share the one program from
 * StartedProgram, so each opens its own file before checking. Swing changes go through the event
 * dispatch thread, and results are awaited with OpenDataSample's wait helpers rather than read at
 * once.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.PositionView;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.manager.ContextManager;

/**
 * Opening data in the started program: the file view, the acquisition it loads, the scan
 * explorer, the stack position slider and the image the viewer shows.
 */
public class OpenDataTest {

    /**
     * Gives each test its own empty directory and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileViewListsNexusFilesAndOpensTheChosenOne() throws Exception {
        File directory = folder.getRoot();
        // A file that is not NeXus sits next to the sample to check the listing's filter;
        // assertTrue fails if the file was already there.
        assertTrue(new File(directory, "notes.txt").createNewFile());
        // The returned stack is indexed [image][row][column], as the mouse test reads it; stack[0]
        // is the first of its 2 images.
        double[][][] stack = OpenDataSample.write(new File(directory, "rings.nxs"), 2, 9, 11);
        OpenDataSample.choose(directory, "rings.nxs");
        JTree tree = OpenDataSample.find(OpenDataSample.uriView(), JTree.class);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        assertEquals("only the NeXus file is listed", 1, root.getChildCount());
        assertEquals("rings.nxs", String.valueOf(((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject()));
        // Opening the file shows its first image.
        OpenDataSample.waitForImage(stack[0]);
    }

    @Test
    public void acquisitionLoadingReadsTheStackAndItsContext() throws Exception {
        OpenDataSample.open(folder.getRoot(), "context.nxs", 3, 10, 14);
        ImageReducer program = StartedProgram.get();
        IAcquisitionDataManager manager = ((ContextManager) program.contextManager).getAcquisitionDataManager();
        assertEquals(150, manager.getDistance(), 1e-9);
        assertEquals(1.0, manager.getWaveLength(), 1e-9);
        // The beam centre written for a 10 by 14 image: 14 / 2 - 0.5 = 6.5 for x0, and 10 / 2 +
        // 0.5 = 5.5 for z0.
        assertEquals(14 / 2.0 - 0.5, manager.getX0(), 1e-9);
        assertEquals(10 / 2.0 + 0.5, manager.getZ0(), 1e-9);
        // The stack shape counts only the images, here 3.
        assertArrayEquals(new int[] { 3 }, program.imageManager.getStackShape());
    }

    @Test
    public void scanExplorerHandsTheChosenScanOn() throws Exception {
        double[][][] stack = OpenDataSample.open(folder.getRoot(), "scan.nxs", 4, 8, 10);
        ImageReducer program = StartedProgram.get();
        @SuppressWarnings("unchecked")
        final JList<ScanData> scans = OpenDataSample.find(program.getScanExplorer(), JList.class);
        assertEquals(1, scans.getModel().getSize());
        assertArrayEquals(new int[] { 4 }, scans.getModel().getElementAt(0).getStackShape());
        final PositionView positionView = OpenDataSample.positionView();
        // Going to the last of the 4 images first lets the check below see the return to image 0.
        moveSlider(positionView, 3);
        OpenDataSample.waitForImage(stack[3]);
        // choosing the scan again starts again from its first image, on a slider of 4 positions
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Reselecting an index that is already selected changes no selection and fires no
                // event, so the selection is cleared first.
                scans.clearSelection();
                scans.setSelectedIndex(0);
            }
        });
        OpenDataSample.waitForImage(stack[0]);
        OpenDataSample.waitFor("a slider of 4 positions at the first one", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JSlider slider = OpenDataSample.find(positionView, JSlider.class);
                // A maximum of 3 means positions 0 to 3, that is 4 positions; the null check lets
                // polling go on until a slider is found.
                return (slider != null) && (slider.getMaximum() == 3) && (slider.getValue() == 0);
            }
        });
    }

    @Test
    public void movingTheStackSliderShowsAnotherImage() throws Exception {
        double[][][] stack = OpenDataSample.open(folder.getRoot(), "slider.nxs", 3, 7, 9);
        moveSlider(OpenDataSample.positionView(), 2);
        OpenDataSample.waitForImage(stack[2]);
        // One position per stack dimension, here image 2.
        assertArrayEquals(new int[] { 2 }, StartedProgram.get().imageManager.getPositions());
    }

    @Test
    public void operationsKnowTheImageShownRightAfterOpening() throws Exception {
        double[][][] stack = OpenDataSample.open(folder.getRoot(), "before.nxs", 3, 7, 9);
        moveSlider(OpenDataSample.positionView(), 2);
        OpenDataSample.waitForImage(stack[2]);
        // The slider was left at 2; the operation must run on image 0 of the newly opened file.
        OpenDataSample.open(folder.getRoot(), "opened.nxs", 3, 7, 9);
        assertEquals("img{0}", OperationSample.runOne(StartedProgram.get(), "circles", "").getImagePosition());
    }

    @Test
    public void viewerShowsTheValueUnderTheMouse() throws Exception {
        double[][][] stack = OpenDataSample.open(folder.getRoot(), "values.nxs", 2, 12, 16);
        // The point 5.5, 3.5 lies in column 5, row 3, so the label gives x=5.000, y=3.000 and the
        // value of stack[0][3][5].
        ViewerToolsTest.mouse(java.awt.event.MouseEvent.MOUSE_MOVED, 5.5, 3.5);
        List<String> texts = new ArrayList<String>();
        collectLabels(StartedProgram.get().imageViewer, texts);
        assertTrue(texts.toString(), texts.contains("x=5.000  y=3.000  value=" + stack[0][3][5]));
    }

    /**
     * Sets the slider on the event dispatch thread and returns once that has run; callers wait for
     * the image themselves.
     */
    private static void moveSlider(final PositionView positionView, final int position) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                OpenDataSample.find(positionView, JSlider.class).setValue(position);
            }
        });
    }

    /**
     * Depth-first walk collecting the text of every JLabel; a JLabel is also a Container, so it is
     * tested first and its children are never visited.
     */
    private static void collectLabels(java.awt.Container container, List<String> texts) {
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof java.awt.Container) {
                collectLabels((java.awt.Container) child, texts);
            }
        }
    }
}
