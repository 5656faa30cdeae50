/*
 * Runs tool features of the started image program end to end: macros, the log, context files, the
 * bundled guide, an external worker, PONI and distance calculation, absolute transmission and
 * angle calibration. Tests build their inputs in a temporary folder, such as sample NeXus files
 * through openSample, context, ring and script files, then drive the program through macros with
 * runMacro or through Parameters dialogs reached with the SettingsTest helpers. They then poll the
 * program's managers, processors or windows until a result shows or a deadline passes. find and
 * findAll walk Swing component trees and are shared with SettingsTest; runMacro clears the macro
 * after each run, and dialog tests close the dialogs they opened.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.cdma.Factory;
import org.cdma.interfaces.IDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.comete.swing.Chart;
import fr.ixsario.comete.swing.TextField;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.plugin.tool.AAngleCalibration;
import fr.ixsario.fusion.image.plugin.tool.ExperimentalDataCalculation;
import fr.ixsario.fusion.image.plugin.tool.QDiffraction;
import fr.ixsario.fusion.image.plugin.tool.TwoThetaDiffraction;
import fr.ixsario.fusion.image.processor.ExperimentalDataCalculator;
import fr.ixsario.fusion.image.processor.image.CalibrationDiagramProcessor;
import fr.ixsario.fusion.image.manager.ContextManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.dialog.IntensityMonitorDialog;
import fr.ixsario.fusion.image.view.dialog.ParametersDialog;
import fr.ixsario.fusion.image.view.panel.AbsoluteTransmissionPanel;
import fr.ixsario.fusion.image.view.panel.AngleCalibrationPanel;
import fr.ixsario.fusion.image.view.panel.ExperimentalDataParametersPanel;
import fr.ixsario.fusion.image.view.panel.external.ExternalWorkerPanel;
import fr.ixsario.fusion.view.UriView;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.swing.panel.LogPanel;

/**
 * The Tools jobs, run in the started program as a user does them.
 */
public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs a macro on the current image, as the macro management dialog does, then sets no macro
     * back, so that the images loaded later are not treated by it.
     */
    static void runMacro(ImageReducer program, String macro) {
        // The macro is installed, executed once and cleared in finally, even when execution
        // throws.
        program.macroManager.setMacro(macro);
        try {
            program.macroManager.executeMacro(false);
        } finally {
            program.macroManager.setMacro(null);
        }
    }

    /** The first component of a type in a tree of components. */
    static <T> T find(Component component, Class<T> type) {
        // Depth-first, pre-order search: the root itself is checked first, and a matching
        // container is returned without looking inside it; returns null when nothing matches.
        T result = null;
        if (type.isInstance(component)) {
            result = type.cast(component);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                result = find(child, type);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /** Every component of a type in a tree of components, in order. */
    static <T> List<T> findAll(Component component, Class<T> type, List<T> result) {
        // Unlike find, keeps descending into matching containers, so nested matches are collected
        // too; results are appended in pre-order to the list passed in, and that same list is
        // returned.
        if (type.isInstance(component)) {
            result.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                findAll(child, type, result);
            }
        }
        return result;
    }

    /**
     * The tests read acquisition data, such as distance, wavelength and pixel size, through the
     * context manager's acquisition data manager.
     */
    static IAcquisitionDataManager programContext(ImageReducer program) {
        return ((ContextManager) program.contextManager).getAcquisitionDataManager();
    }

    /**
     * Opens a sample NeXus file as the user does in the file view, and waits for its first image.
     */
    static File openSample(TemporaryFolder folder, String name, int images, final int rows, final int columns)
            throws Exception {
        // Writes a generated sample with the given number of images, rows and columns, shows its
        // folder in the file view and connects the file, then polls for up to 30 seconds until the
        // viewer shows columns by rows and the stack holds that many images.
        final ImageReducer program = StartedProgram.get();
        final File file = folder.newFile(name);
        SampleNexusFile.write(file, images, rows, columns);
        final UriView uriView = (UriView) StartedProgram.getDockingManager().getViewFactory().getView("fileView")
                .getComponent();
        uriView.setTopUri(folder.getRoot().getAbsolutePath());
        uriView.connectUri(file.toURI(), true);
        long end = System.currentTimeMillis() + 30000;
        // Columns map to the viewer's X dimension and rows to Y; the stack shape is a one-element
        // array, e.g. {2} for a two-image sample.
        while (((program.imageViewer.getDimX() != columns) || (program.imageViewer.getDimY() != rows)
                || !Arrays.equals(new int[] { images }, program.imageManager.getStackShape()))
                && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        assertEquals(columns, program.imageViewer.getDimX());
        assertEquals(rows, program.imageViewer.getDimY());
        return file;
    }

    /** Moves the stack slider as the user does, and waits for the image there. */
    static void moveTo(final int position) throws Exception {
        // Sets the slider of the position view on the event thread and waits up to 10 seconds for
        // the image manager to report that single position.
        final ImageReducer program = StartedProgram.get();
        final Component positionView = StartedProgram.getDockingManager().getViewFactory().getView("positionView")
                .getComponent();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                find(positionView, JSlider.class).setValue(position);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!Arrays.equals(new int[] { position }, program.imageManager.getPositions())
                && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        assertArrayEquals(new int[] { position }, program.imageManager.getPositions());
    }

    @Test
    public void clearLogEmptiesTheLogView() throws Exception {
        // Logs a line through the logger named after the viewer's application id, waits until the
        // log panel shows it, then runs the clearLogArea macro and waits until both the records
        // and the text are empty.
        ImageReducer program = StartedProgram.get();
        LogPanel logPanel = program.imageViewer.getLogPanel();
        Logger.getLogger(program.imageViewer.getApplicationId()).info("a line to clear");
        long end = System.currentTimeMillis() + 10000;
        while (!logPanel.getLogText().contains("a line to clear") && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        assertTrue(logPanel.getLogText().contains("a line to clear"));
        runMacro(program, "run(\"clearLogArea\", \"\");");
        end = System.currentTimeMillis() + 10000;
        while (!logPanel.getRecords().isEmpty() && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        assertTrue(logPanel.getRecords().isEmpty());
        assertEquals("", logPanel.getLogText().trim());
    }

    @Test
    public void loadContextFromFileSetsTheContextData() throws Exception {
        // Loads a context file twice with the loadCtxFromFile macro: with overridden entries the
        // distance and wavelength take the file's values, and with the flag false they fall back
        // to those of the sample, 150 and 1.0.
        ImageReducer program = StartedProgram.get();
        openSample(folder, "context.nxs", 2, 14, 18);
        IAcquisitionDataManager manager = programContext(program);
        assertEquals(150, manager.getDistance(), 1e-9);
        File context = folder.newFile("geometry.ctx");
        // Each line is name;value;overridden, and a line starting with # precedes the entries,
        // which still load.
        Files.write(context.toPath(), "# saved context\nDistance;345.5;true\nWaveLength;1.54;true\n"
                .getBytes(StandardCharsets.UTF_8));
        // The path is passed after ctxPath= in the macro's option string.
        runMacro(program, "run(\"loadCtxFromFile\", \"ctxPath=" + context.getAbsolutePath() + "\");");
        assertEquals(345.5, manager.getDistance(), 1e-9);
        assertEquals(1.54, manager.getWaveLength(), 1e-9);
        // values not overridden leave the ones read from the data file
        Files.write(context.toPath(), "Distance;345.5;false\nWaveLength;1.54;false\n".getBytes(StandardCharsets.UTF_8));
        runMacro(program, "run(\"loadCtxFromFile\", \"ctxPath=" + context.getAbsolutePath() + "\");");
        assertEquals(150, manager.getDistance(), 1e-9);
        assertEquals(1.0, manager.getWaveLength(), 1e-9);
    }

    @Test
    public void openDocumentFileHandsTheQuickStartGuideToTheDesktop() throws Exception {
        // Reads the guide shipped as a class-path resource next to ImProUtils; read returns null
        // when the resource is missing, which the assertion below reports.
        byte[] guide = read(ImProUtils.class.getResourceAsStream(
                ImProUtils.DOCUMENTATION_FILE_PACCKAGE + ImProUtils.DOCUMENTATION_FILE_NAME));
        assertNotNull("the guide ships with the program", guide);
        // ISO-8859-1 maps each byte to exactly one char, so the byte offsets in the PDF's
        // cross-reference table stay valid as String indices.
        checkOnePagePdf(new String(guide, StandardCharsets.ISO_8859_1));
        final ImageReducer program = StartedProgram.get();
        // The start time is taken a second early so that a copy stamped by a file system with
        // coarse, e.g. one-second, timestamps still counts as made after the start.
        final long start = System.currentTimeMillis() - 1000;
        // run as a user's macro does, aside: the desktop may show a dialog
        Thread runner = new Thread("open document") {
            @Override
            public void run() {
                runMacro(program, "run(\"OpenDocumentFile\", \"\");");
            }
        };
        // A daemon thread cannot keep the JVM alive if the desktop call never returns.
        runner.setDaemon(true);
        runner.start();
        File copy = null;
        long end = System.currentTimeMillis() + 20000;
        while ((copy == null) && (System.currentTimeMillis() < end)) {
            // Every 100 ms for up to 20 seconds, looks in each directory of java.io.tmpdir whose
            // name starts with resource for a file with the guide's name written since start;
            // listFiles gives null on an I/O error, read here as no directories.
            File[] directories = new File(System.getProperty("java.io.tmpdir")).listFiles();
            for (File directory : directories == null ? new File[0] : directories) {
                File candidate = new File(directory, ImProUtils.DOCUMENTATION_FILE_NAME);
                if (directory.getName().startsWith("resource") && candidate.isFile()
                        && (candidate.lastModified() >= start)) {
                    copy = candidate;
                }
            }
            Thread.sleep(100);
        }
        // a desktop without a document viewer reports it in an error dialog, closed here
        end = System.currentTimeMillis() + 20000;
        // The macro thread gets up to 20 more seconds; in each 100 ms slice any error dialog is
        // disposed so that a modal one cannot keep the thread blocked.
        while (runner.isAlive() && (System.currentTimeMillis() < end)) {
            closeErrorDialogs();
            runner.join(100);
        }
        assertNotNull("the guide was handed to the desktop", copy);
        // The copy handed to the desktop must match the shipped resource byte for byte.
        assertArrayEquals(guide, Files.readAllBytes(copy.toPath()));
    }

    /** Checks the cross-reference table of a PDF and that it has one page with text. */
    static void checkOnePagePdf(String pdf) {
        assertTrue(pdf.startsWith("%PDF-1."));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        // startxref is followed by the byte offset of the cross-reference table, which must begin
        // with the word xref exactly there.
        Matcher startXref = Pattern.compile("startxref\\s+(\\d+)").matcher(pdf);
        assertTrue(startXref.find());
        int xref = Integer.parseInt(startXref.group(1));
        assertTrue(pdf.startsWith("xref", xref));
        // In-use entries are ten-digit offsets with generation 00000 and flag n; the free entry of
        // object 0 has flag f and is not matched, so counting starts at object 1. For example, a
        // third match 0000000015 00000 n requires 3 0 obj to start at offset 15.
        Matcher entry = Pattern.compile("(\\d{10}) 00000 n").matcher(pdf.substring(xref));
        int object = 1;
        while (entry.find()) {
            assertTrue("object " + object, pdf.startsWith(object + " 0 obj", Integer.parseInt(entry.group(1))));
            object++;
        }
        // After the loop, object is one more than the entries matched, so more than four means at
        // least four objects.
        assertTrue(object > 4);
        assertTrue(pdf.contains("/Count 1"));
        // \b stops the match before /Type /Pages, since s is a word character, so only page
        // objects count; split with limit -1 keeps trailing empty parts, so the number of parts
        // minus one is the number of matches.
        assertEquals(1, pdf.split("/Type /Page\\b", -1).length - 1);
        Matcher length = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(pdf);
        assertTrue(length.find());
        // The first stream's /Length must be exact: endstream has to start right after that many
        // bytes of data, with no end-of-line in between.
        assertTrue(pdf.startsWith("endstream", length.end() + Integer.parseInt(length.group(1))));
        // Tj is the PDF text-showing operator, so the page draws a string ending in quick start
        // guide.
        assertTrue(pdf.contains("quick start guide) Tj"));
    }

    /**
     * Copies the stream into a byte array in 4096-byte chunks until read returns -1, then closes
     * it; a null stream, such as a missing resource, gives null rather than an exception.
     */
    static byte[] read(InputStream stream) throws Exception {
        byte[] result = null;
        if (stream != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) > -1) {
                    out.write(buffer, 0, count);
                }
                result = out.toByteArray();
            } finally {
                stream.close();
            }
        }
        return result;
    }

    /** Closes the error dialogs a desktop without a document viewer may bring. */
    static void closeErrorDialogs() throws Exception {
        // On the event thread, disposes every showing JDialog that contains a JOptionPane,
        // whatever its message, so confirmation dialogs are closed too.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (Window window : Window.getWindows()) {
                    if ((window instanceof JDialog) && window.isShowing()
                            && (find(window, javax.swing.JOptionPane.class) != null)) {
                        window.dispose();
                    }
                }
            }
        });
    }

    @Test
    public void externalWorkerRunsTheChosenProgramWithItsArguments() throws Exception {
        // Picks a shell script as the external worker program, fills its two arguments and checks
        // that Apply runs it: its echo reaches the log and the output file holds both arguments.
        ImageReducer program = StartedProgram.get();
        File script = folder.newFile("scale.sh");
        // The script writes factor, its second argument, for, its first argument into the file
        // named by its first argument, then prints worker done; it needs /bin/sh and the
        // executable bit set below.
        Files.write(script.toPath(), "#!/bin/sh\necho \"factor $2 for $1\" > \"$1\"\necho worker done\n"
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(script.setExecutable(true));
        // The properties file shares the script's base name and lies beside it; it declares the
        // Output string and the Factor number, in that order.
        Files.write(new File(folder.getRoot(), "scale.properties").toPath(),
                ("description=Writes its factor to a file\nargument.count=2\nargument.1.name=Output\n"
                        + "argument.1.type=string\nargument.2.name=Factor\nargument.2.type=number\n")
                                .getBytes(StandardCharsets.UTF_8));
        final ParametersDialog dialog = SettingsTest.showParameters("Tools", "External worker");
        final ExternalWorkerPanel panel = find(dialog, ExternalWorkerPanel.class);
        assertNotNull(panel);
        // choose the program as the user does, through the panel's file chooser
        final JButton choose = findAll(panel, JButton.class, new ArrayList<JButton>()).get(0);
        // The first button of the panel is clicked later because it opens a modal file chooser.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                choose.doClick();
            }
        });
        final JFileChooser chooser = waitForFileChooser();
        final File chosen = script;
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                chooser.setSelectedFile(chosen);
                chooser.approveSelection();
            }
        });
        final File output = new File(folder.getRoot(), "factor.txt");
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // the arguments the properties file describes, in order
                find(panel, TextField.class).setText(output.getAbsolutePath());
                List<JTextField> fields = findAll(panel, JTextField.class, new ArrayList<JTextField>());
                // The output path goes in the first comete TextField and the factor in the last
                // Swing text field of the panel, following the order the properties declare.
                fields.get(fields.size() - 1).setText("2.5");
            }
        });
        SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
        String log = program.imageViewer.getLogPanel().getLogText();
        long end = System.currentTimeMillis() + 10000;
        // The log is polled for up to 10 seconds; its text becomes the failure message if the line
        // never comes.
        while (!log.contains("worker done") && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
            log = program.imageViewer.getLogPanel().getLogText();
        }
        assertTrue(log, log.contains("worker done"));
        // With the output path as $1 and 2.5 as $2, the file holds factor 2.5 for followed by that
        // path.
        assertEquals("factor 2.5 for " + output.getAbsolutePath(),
                new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim());
        SettingsTest.close(dialog);
    }

    @Test
    public void experimentalDataCalculationGivesThePoniAndDistance() throws Exception {
        // Runs ExperimentalDataCalculation on image 1 of a three-image sample and checks the
        // distance and PONI it computes from beamX 12.5, beamZ 7.25 and beam distance 1000.
        ImageReducer program = StartedProgram.get();
        openSample(folder, "experiment.nxs", 3, 18, 22);
        moveTo(1);
        ExperimentalDataCalculator calculator = (ExperimentalDataCalculator) program.processorManager
                .getProcessor(ExperimentalDataCalculation.class);
        runMacro(program, "run(\"ExperimentalDataCalculation\", \"beamX=12.5, beamZ=7.25, beamDistance=1000\");");
        // the sample geometry: delta of image 1 is 11 degrees, delta0 and gamma0 are 0
        IAcquisitionDataManager manager = programContext(program);
        // pixelSize is the detector pixel size times the X binning, the size of one image pixel.
        double pixelSize = manager.getPixelSize() * manager.getXBin().intValue();
        double delta = Math.toRadians(11);
        // The detector sits at delta = 11 degrees, so the expected distance is 1000·cos 11° ≈
        // 981.63, and PONIX is beamX unchanged.
        double distance = 1000 * Math.cos(delta);
        assertEquals(distance, calculator.getLastDistance(), 1e-9);
        assertEquals(12.5, calculator.getLastPONIX(), 1e-9);
        // PONIZ: beamZ is turned into a length with pixelSize/1000, distance·tan δ, here 1000·sin
        // 11° ≈ 190.81, is taken off, and the result is turned back into pixels.
        assertEquals((7.25 * pixelSize / 1000 - distance * Math.tan(delta)) * 1000 / pixelSize,
                calculator.getLastPONIZ(), 1e-6);
    }

    /** Right after opening, the PONI dialog shows the computed values, negative ones too. */
    @Test
    public void poniDialogShowsNegativeValues() throws Exception {
        // Opens the PONI dialog on a freshly loaded three-image sample, types three values and
        // checks that one of the dialog's number fields shows the computed PONI z, which can be
        // negative.
        openSample(folder, "poni.nxs", 3, 18, 22);
        final ParametersDialog dialog = SettingsTest.showParameters("Tools", "Beam centre and distance (PONI)");
        final List<StateFocusNumberTextField> fields = findAll(find(dialog, ExperimentalDataParametersPanel.class),
                StateFocusNumberTextField.class, new ArrayList<StateFocusNumberTextField>());
        SettingsTest.onEdt(new Runnable() {
            @Override
            public void run() {
                // The values go into the panel's first three number fields; the expected PONI z
                // below treats the second as the beam z and the third as the distance.
                fields.get(0).setText("40");
                fields.get(1).setText("30");
                fields.get(2).setText("200");
            }
        });
        SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
        // image 0: delta is 10 degrees
        double pixelSize = programContext(StartedProgram.get()).getPixelSize();
        double distance = 200 * Math.cos(Math.toRadians(10));
        // Image 0 has delta 10°, so distance·tan δ is 200·sin 10° ≈ 34.73; poniZ is negative
        // whenever 30·pixelSize/1000 is smaller, i.e. for a pixel size under about 1157.7.
        final double poniZ = (30 * pixelSize / 1000 - distance * Math.tan(Math.toRadians(10))) * 1000 / pixelSize;
        SettingsTest.waitFor("the PONI z field shows " + poniZ, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any field within 1e-5 passes, so the test does not depend on which field shows
                // PONI z.
                for (StateFocusNumberTextField field : fields) {
                    if (Math.abs(field.getDoubleValue() - poniZ) < 1e-5) {
                        return true;
                    }
                }
                return false;
            }
        });
        SettingsTest.close(dialog);
    }

    @Test
    public void absoluteTransmissionChartsTheRatioOfTwoMonitors() throws Exception {
        ImageReducer program = StartedProgram.get();
        // Writes a three-image sample and adds a second monitor, it, with values 400, 505 and 255
        // to the experiment's monitors group through CDMA, saving and closing the dataset before
        // the program opens the file.
        File file = folder.newFile("monitors.nxs");
        SampleNexusFile.write(file, 3, 16, 20);
        // a second monitor beside the sample's i0 (1000, 1010, 1020)
        IDataset dataset = Factory.getFactory(file.toURI()).createDatasetInstance(file.toURI(), true);
        try {
            Factory.getFactory(file.toURI()).createDataItem(dataset.getRootGroup()
                    .getGroup(SampleNexusFile.EXPERIMENT).getGroup("monitors"), "it", new double[] { 400, 505, 255 });
            dataset.save();
        } finally {
            dataset.close();
        }
        final UriView uriView = (UriView) StartedProgram.getDockingManager().getViewFactory().getView("fileView")
                .getComponent();
        uriView.setTopUri(folder.getRoot().getAbsolutePath());
        // Connects the file without openSample's wait and instead polls, for up to 30 seconds,
        // until the context manager has the history of the added monitor.
        uriView.connectUri(file.toURI(), false);
        long end = System.currentTimeMillis() + 30000;
        while ((programContext(program).getIntensityHistorised("it") == null) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        // Tools > Absolute transmission: choose the monitors and rg in its parameters, apply
        final ParametersDialog dialog = SettingsTest.showParameters("Tools", "Absolute transmission");
        final AbsoluteTransmissionPanel panel = find(dialog, AbsoluteTransmissionPanel.class);
        assertNotNull(panel);
        // The first monitor list is polled until it holds two entries with it second, showing both
        // monitors were read.
        SettingsTest.waitFor("the monitors are listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JComboBox<?> monitors = find(panel, JComboBox.class);
                return (monitors.getItemCount() == 2) && "it".equals(monitors.getItemAt(1));
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // findAll gives a list of raw JComboBox; the double cast through List<?> gives it
                // the JComboBox<String> element type, which a direct cast does not allow.
                @SuppressWarnings("unchecked")
                List<JComboBox<String>> monitors = (List<JComboBox<String>>) (List<?>) findAll(panel, JComboBox.class,
                        new ArrayList<JComboBox>());
                monitors.get(0).setSelectedItem("it");
                monitors.get(1).setSelectedItem("i0");
                // it goes in the first combo box and i0 in the second, and the first number field
                // gets the factor 2, so the curve is 2 × it / i0.
                find(panel, StateFocusNumberTextField.class).setText("2");
            }
        });
        SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
        Chart chart = null;
        end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds for a showing IntensityMonitorDialog and takes the Chart
        // inside it.
        while ((chart == null) && (System.currentTimeMillis() < end)) {
            for (Window window : Window.getWindows()) {
                if ((window instanceof IntensityMonitorDialog) && window.isShowing()) {
                    chart = find(window, Chart.class);
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("the transmission chart is shown", chart);
        Map<String, Object> data = chart.getData();
        String curve = null;
        for (String name : data.keySet()) {
            // The curve is found by the end of its name, which carries the factor and the two
            // monitor names.
            if (name.endsWith("2.0 x it / i0")) {
                curve = name;
            }
        }
        assertNotNull(data.keySet().toString(), curve);
        double[][] values = (double[][]) data.get(curve);
        // X values are the image indices 0 to 2; Y values are 2·it/i0 per image: 2·400/1000 = 0.8,
        // 2·505/1010 = 1.0 and 2·255/1020 = 0.5.
        assertArrayEquals(new double[] { 0, 1, 2 }, values[0], 0);
        assertArrayEquals(new double[] { 2 * 400 / 1000.0, 2 * 505 / 1010.0, 2 * 255 / 1020.0 }, values[1], 1e-12);
        SettingsTest.close(dialog);
    }

    @Test
    public void angleCalibrationFitsTheGeometryOnRingsOf2ThetaAndQ() throws Exception {
        // For both the 2θ and the q calibration plug-ins, writes a ring-values file and a file of
        // points on two rings around a known PONI, starts the fit from shifted guesses with delta0
        // and gamma0 locked, and checks that it finds PONI (12, 11) and distance 150 and
        // highlights the ring pixels.
        final ImageReducer program = StartedProgram.get();
        openSample(folder, "calibration.nxs", 2, 24, 26);
        IAcquisitionDataManager manager = programContext(program);
        double pixelSize = manager.getPixelSize() * manager.getXBin().intValue();
        double lambda = manager.getWaveLength();
        // Points in the calibration file are given relative to the viewer's matrix origin, hence
        // the origin is subtracted below.
        int originX = program.imageViewer.getMatrixOriginX(), originZ = program.imageViewer.getMatrixOriginZ();
        // the geometry to find: detector normal to the beam, PONI (12, 11), distance 150; points
        // recorded on two rings, of radii 5 and 8 pixels
        int poniX = 12, poniZ = 11;
        double distance = 150;
        int[][][] rings = { { { 5, 0 }, { 0, 5 }, { -5, 0 }, { 0, -5 }, { 3, 4 }, { -4, -3 } },
                { { 8, 0 }, { 0, -8 }, { -8, 0 }, { 0, 8 } } };
        for (Class<? extends AAngleCalibration> plugin : Arrays.asList(TwoThetaDiffraction.class, QDiffraction.class)) {
            boolean q = plugin == QDiffraction.class;
            CalibrationDiagramProcessor processor = (CalibrationDiagramProcessor) program.processorManager
                    .getProcessor(plugin);
            // The encoder delta at the processor's current positions, or 0 when undefined; its
            // negative is the delta0 guess, so the two cancel and the detector stays normal to the
            // beam.
            double encoderDelta = CDMABoxUtils.getDoubleValueAt(manager.getEncoderDelta(), processor.getPositions());
            if (Double.isNaN(encoderDelta)) {
                encoderDelta = 0;
            }
            // the ring values file (2theta in degrees, or q) and the calibration file (points); the
            // guesses are typed
            String name = q ? "Q" : "2Theta";
            StringBuilder ringValues = new StringBuilder(name + "_count=2\n" + name + "_visible=true\n");
            StringBuilder setup = new StringBuilder();
            final Map<String, Double> guesses = new HashMap<String, Double>();
            guesses.put("delta0", -encoderDelta);
            guesses.put("gamma0", 0.0);
            // The PONI and distance guesses start off the answer, at (13.5, 10) and 180, so the
            // fit has to move them.
            guesses.put("poniX", poniX + 1.5);
            guesses.put("poniZ", poniZ - 1.0);
            guesses.put("distance", distance * 1.2);
            double[] values = new double[rings.length];
            for (int ring = 0; ring < rings.length; ring++) {
                // Every point of a ring lies at the same radius, so the first point gives it; for
                // radius r the scattering angle is atan(r·pixelSize/1000/distance), e.g.
                // atan(5·pixelSize/150000) for ring 1.
                double twoTheta = Math.atan(Math.hypot(rings[ring][0][0], rings[ring][0][1]) * pixelSize / 1000 / distance);
                // Q files carry q = 4π·sin(2θ/2)/λ, with λ the wavelength read from the sample; 2θ
                // files carry the angle in degrees.
                values[ring] = q ? 4 * Math.PI * Math.sin(twoTheta / 2) / lambda : Math.toDegrees(twoTheta);
                ringValues.append(name + "_" + (ring + 1) + "=" + values[ring] + "\n");
                setup.append("R" + (ring + 1) + "_count=" + rings[ring].length + "\n");
                for (int point = 0; point < rings[ring].length; point++) {
                    // Each point is written as R<ring>_<index>={x,z}, e.g. the first point of ring
                    // 1 as {17 − originX, 11 − originZ}.
                    setup.append("R" + (ring + 1) + "_" + (point + 1) + "={" + (poniX + rings[ring][point][0] - originX) + ","
                            + (poniZ + rings[ring][point][1] - originZ) + "}\n");
                }
            }
            // The delta entry is a tenth of the gap between the two ring values.
            ringValues.append(name + "_delta=" + (values[1] - values[0]) / 10 + "\n");
            File ringFile = new File(folder.getRoot(), name + ".hkl"), setupFile = new File(folder.getRoot(), name + ".calib");
            Files.write(ringFile.toPath(), ringValues.toString().getBytes(StandardCharsets.ISO_8859_1));
            Files.write(setupFile.toPath(), setup.toString().getBytes(StandardCharsets.ISO_8859_1));
            // in Tools > Angle calibration, load both files and lock delta0 and gamma0; then apply
            final ParametersDialog dialog = SettingsTest.showParameters("Tools",
                    "Angle calibration (" + (q ? "Q" : "2\u03b8") + ")");
            // The calibration panel is looked for only in the tab selected after the menu choice.
            final AngleCalibrationPanel panel = find(find(dialog, JTabbedPane.class).getSelectedComponent(),
                    AngleCalibrationPanel.class);
            assertNotNull(panel);
            try {
                // Each load click is queued because it opens a modal file chooser, which choose
                // then answers.
                SettingsTest.clickLater(buttonWithTip(panel, "Load the rings of a sample file"));
                SettingsTest.choose(ringFile, false);
                SettingsTest.clickLater(buttonWithTip(panel, "Load"));
                SettingsTest.choose(setupFile, false);
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // each guess row: lock box, name, value field (named after the parameter)
                        for (JTextField field : findAll(panel, JTextField.class, new ArrayList<JTextField>())) {
                            if (guesses.containsKey(field.getName())) {
                                // A width of zero would mean the field has not been laid out, so
                                // its guess row is not shown.
                                assertTrue(field.getName() + " is laid out", field.getWidth() > 0);
                                field.setText(guesses.get(field.getName()).toString());
                            }
                            if ("delta0".equals(field.getName()) || "gamma0".equals(field.getName())) {
                                Container row = field.getParent();
                                // In each guess row the lock box is two components before the
                                // value field, so clicking it locks delta0 and gamma0.
                                Component lock = row.getComponent(Arrays.asList(row.getComponents()).indexOf(field) - 2);
                                ((JCheckBox) lock).doClick();
                            }
                        }
                    }
                });
                SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
                int dimX = program.imageViewer.getDimX(), dimY = program.imageViewer.getDimY();
                // Polls for up to 30 seconds until the fit has a result whose distance,
                // results[4], is within 0.01 of 150, the processor is valid and the pixel five to
                // the right of the PONI is highlighted; results[2] and results[3] are then checked
                // as the PONI.
                long end = System.currentTimeMillis() + 30000;
                // the results come first, then the panel hands the rings to the highlighter
                while (((processor.getFinalResult() == null) || (Math.abs(processor.getFinalResult()[4] - distance) > 1e-2)
                        || !processor.isValid()
                        || !processor.isPixelHighlighted(poniX + 5 - originX, poniZ - originZ, dimX, dimY))
                        && (System.currentTimeMillis() < end)) {
                    Thread.sleep(50);
                }
                double[] results = processor.getFinalResult();
                assertNotNull(results);
                assertEquals(plugin.getSimpleName(), poniX, results[2], 1e-3);
                assertEquals(plugin.getSimpleName(), poniZ, results[3], 1e-3);
                assertEquals(plugin.getSimpleName(), distance, results[4], 1e-2);
                assertTrue(processor.getQuadRelativeDiff() < 1e-4);
                // the rings are shown on the pixels at their radii
                assertTrue(processor.isValid());
                assertTrue(processor.isPixelHighlighted(poniX + 5 - originX, poniZ - originZ, dimX, dimY));
                assertTrue(processor.isPixelHighlighted(poniX - originX, poniZ + 8 - originZ, dimX, dimY));
                // The PONI itself and a pixel two to its right lie on neither ring, so they must
                // not be highlighted.
                assertTrue(!processor.isPixelHighlighted(poniX - originX, poniZ - originZ, dimX, dimY));
                assertTrue(!processor.isPixelHighlighted(poniX + 2 - originX, poniZ - originZ, dimX, dimY));
            } finally {
                // the recorded points leave the image
                SettingsTest.clickLater(buttonWithTip(panel, "Reset all peaks"));
                SettingsTest.close(dialog);
            }
        }
    }

    /** Tools > Angle calibration: loading the rings again and cancelling keeps the ring values typed since. */
    @Test
    public void angleCalibrationLoadCancelledKeepsTheTypedRings() throws Exception {
        // Loads two 2θ ring values from a file, types a new value over the first, opens the loader
        // again and cancels it, then checks that the typed value stays.
        StartedProgram.get();
        openSample(folder, "calibration-cancel.nxs", 1, 24, 26);
        File ringFile = new File(folder.getRoot(), "cancel.hkl");
        Files.write(ringFile.toPath(), "2Theta_count=2\n2Theta_visible=true\n2Theta_1=1.5\n2Theta_2=2.5\n2Theta_delta=0.1\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        final ParametersDialog dialog = SettingsTest.showParameters("Tools", "Angle calibration (2\u03b8)");
        final AngleCalibrationPanel panel = find(find(dialog, JTabbedPane.class).getSelectedComponent(),
                AngleCalibrationPanel.class);
        try {
            SettingsTest.clickLater(buttonWithTip(panel, "Load the rings of a sample file"));
            SettingsTest.choose(ringFile, false);
            final JTextField[] ring = new JTextField[1];
            // Loading is awaited by finding the field named 2Theta_1 showing 1.5, which is then
            // kept to be edited.
            SettingsTest.waitFor("the first ring is loaded", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (JTextField field : findAll(panel, JTextField.class, new ArrayList<JTextField>())) {
                        if ("2Theta_1".equals(field.getName()) && "1.5".equals(field.getText().trim())) {
                            ring[0] = field;
                        }
                    }
                    return ring[0] != null;
                }
            });
            SettingsTest.onEdt(new Runnable() {
                @Override
                public void run() {
                    ring[0].setText("1.75");
                }
            });
            SettingsTest.clickLater(buttonWithTip(panel, "Load the rings of a sample file"));
            final JFileChooser chooser = SettingsTest.waitForDialogWith(JFileChooser.class);
            SettingsTest.onEdt(new Runnable() {
                @Override
                public void run() {
                    // cancelSelection closes the chooser with the cancel option, as the user's
                    // Cancel button does.
                    chooser.cancelSelection();
                }
            });
            SettingsTest.waitFor("the file chooser is closed", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !chooser.isShowing();
                }
            });
            // after the click has been handled
            SettingsTest.onEdt(new Runnable() {
                @Override
                public void run() {
                }
            });
            // The empty event-thread task above returns only after the events queued before it,
            // those of the cancelled load included, have run, so the field is read in its final
            // state.
            assertEquals("1.75", ring[0].getText().trim());
        } finally {
            SettingsTest.close(dialog);
        }
    }

    /**
     * Returns the last button whose tooltip is exactly the text, and fails the test when none has
     * it.
     */
    static JButton buttonWithTip(Component parent, String tip) {
        JButton result = null;
        for (JButton button : findAll(parent, JButton.class, new ArrayList<JButton>())) {
            if (tip.equals(button.getToolTipText())) {
                result = button;
            }
        }
        assertNotNull(tip, result);
        return result;
    }

    /**
     * Polls all showing JDialogs every 50 ms for up to 20 seconds for a JFileChooser; each pass
     * keeps the result for the last showing dialog in the window list.
     */
    static JFileChooser waitForFileChooser() throws Exception {
        JFileChooser chooser = null;
        long end = System.currentTimeMillis() + 20000;
        while ((chooser == null) && (System.currentTimeMillis() < end)) {
            for (Window window : Window.getWindows()) {
                if ((window instanceof JDialog) && window.isShowing()) {
                    chooser = find(window, JFileChooser.class);
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("the file chooser is shown", chooser);
        return chooser;
    }
}
