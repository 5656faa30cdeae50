package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.view.dialog.ParametersDialog;
import fr.ixsario.fusion.image.view.panel.TiltedCircleGatheringPanel;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

/**
 * Circle gathering and tilted circle gathering (azimuthal integration) of the Operations menu on
 * the current image of the sample stack (ring around the beam centre written in the file).
 */
public class OperationCircleTest {

    private static final int R = OperationSample.ROWS, C = OperationSample.COLUMNS;

    private static ImageReducer program;
    private static double[][] image;
    private static double x0, z0;

    @BeforeClass
    public static void openSample() throws Exception {
        program = OperationSample.open();
        image = OperationSample.image(OperationSample.IMAGE);
        x0 = OperationSample.context(program).getX0();
        z0 = OperationSample.context(program).getZ0();
    }

    /**
     * Without pixel split, crown k holds the mean of the pixels whose distance to the beam centre
     * rounds to k; the bias is taken off only with useBias.
     */
    @Test
    public void circles() throws Exception {
        double maxRadius = 0;
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                maxRadius = Math.max(maxRadius, Math.hypot(c - x0, r - z0));
            }
        }
        int crowns = (int) Math.floor(maxRadius + 0.5) + 1;
        for (boolean useBias : new boolean[] { false, true }) {
            double bias = useBias ? OperationSample.bias() : 0;
            double[] sums = new double[crowns], counts = new double[crowns], means = new double[crowns];
            for (int r = 0; r < R; r++) {
                for (int c = 0; c < C; c++) {
                    int crown = (int) Math.floor(Math.hypot(c - x0, r - z0) + 0.5);
                    sums[crown] += image[r][c] - bias;
                    counts[crown]++;
                }
            }
            for (int k = 0; k < crowns; k++) {
                means[k] = counts[k] == 0 ? Double.NaN : sums[k] / counts[k];
            }
            OperationData data = OperationSample.runOne(program, "circles", "pixelSplit=false,useBias=" + useBias);
            assertEquals(x0, ((Number) data.getParameters()[0]).doubleValue(), 0);
            assertEquals(z0, ((Number) data.getParameters()[1]).doubleValue(), 0);
            Object[] result = (Object[]) data.getResult();
            assertArrayEquals("radial intensity, useBias=" + useBias, means, OperationSample.doubles(result[0]), 1e-9);
        }
        // a list of intensity monitors, as the program writes it, keeps all its monitors
        OperationData data = OperationSample.runOne(program, "circles", "pixelSplit=false,mi=[i0, i0]");
        List<String> names = Arrays.asList(data.getParameterNames());
        assertEquals(2, ((Number) data.getParameters()[0]).intValue());
        assertEquals("i0", data.getParameters()[names.indexOf("mi1")]);
    }

    /** A monitor normalises by its value at the current image of the stack. */
    @Test
    public void monitorIntensity() throws Exception {
        OperationData data = OperationSample.runOne(program, "circles", "pixelSplit=false,mi=i0");
        List<String> names = Arrays.asList(data.getParameterNames());
        assertEquals(OperationSample.monitor()[OperationSample.IMAGE],
                ((Number) data.getParameters()[names.indexOf("miIntensity")]).doubleValue(), 0);
    }

    /**
     * The detector stands at the file's angle delta, so each image row lies at its own 2θ: with a
     * one-row step, the bins hold the row means less the bias, the highest angle at the top row.
     */
    @Test
    public void azimuthalIntegration() throws Exception {
        double bias = OperationSample.bias();
        double[] rowMeans = new double[R];
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                rowMeans[R - 1 - r] += (image[r][c] - bias) / C;
            }
        }
        // one pixel seen from the sample (the program takes the pixel size in micrometres)
        double step = Math.toDegrees(Math.atan(OperationSample.context(program).getPixelSize() / 1000
                / OperationSample.context(program).getDistance()));
        OperationData data = OperationSample.runOne(program, "azimuthalIntegration",
                "stepType=2Theta,abscissaStep=" + step);
        assertEquals("azimuthalIntegration_2Theta", data.getName());
        Object[] result = (Object[]) data.getResult();
        assertArrayEquals(rowMeans, OperationSample.doubles(result[0]), 1e-9);
    }

    /**
     * With the detector straight (encoderDelta=0), one 360° sector at the 2θ of a 10 pixel
     * radius holds the mean of the pixels of that crown, less the bias.
     */
    @Test
    public void azimuthalProfile() throws Exception {
        double size = OperationSample.context(program).getPixelSize() / 1000;
        double distance = OperationSample.context(program).getDistance();
        double twoTheta = Math.toDegrees(Math.atan(10 * size / distance));
        double margin = Math.toDegrees(Math.atan(10.5 * size / distance)) - twoTheta;
        double sum = 0;
        int count = 0;
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                double angle = Math.toDegrees(Math.atan(Math.hypot(c - x0, r - z0) * size / distance));
                if (Math.abs(angle - twoTheta) <= margin) {
                    sum += image[r][c] - OperationSample.bias();
                    count++;
                }
            }
        }
        OperationData data = OperationSample.runOne(program, "azimuthalProfile", "encoderDelta=0,qMode=false,"
                + "twoThetaValue=" + twoTheta + ",twoThetaDelta=" + margin + ",psiStep=360");
        Object[] result = (Object[]) data.getResult();
        assertArrayEquals(new double[] { sum / count }, OperationSample.doubles(result[0]), 1e-9);
        assertArrayEquals("psi", new double[] { 180 }, OperationSample.doubles(result[2]), 1e-9);
    }

    /** The macro text an azimuthal profile gives the macro panel closes its arguments as it opens them. */
    @Test
    public void azimuthalProfileMacroText() throws Exception {
        OperationSample.runOne(program, "azimuthalProfile", "encoderDelta=0,qMode=false,"
                + "twoThetaValue=1,twoThetaDelta=0.1,psiStep=360");
        String text = program.macrosPanel.getText();
        assertTrue(text, text.startsWith("run(\"azimuthalProfile\", \"(") && text.endsWith(")\");\n"));
    }

    /** A step typed in the tilted circles gathering panel stays when the context changes. */
    @Test
    public void tiltedCircleGatheringKeepsTheTypedStepWhenTheContextChanges() throws Exception {
        final UserEditableAcquisitionDataManager context = OperationSample.context(program);
        ParametersDialog dialog = SettingsTest.showParameters("Operations", "Tilted circles gathering");
        try {
            TiltedCircleGatheringPanel panel = ToolsTest.find(dialog, TiltedCircleGatheringPanel.class);
            // the label "Step", the step type (2theta), then the step field
            JLabel label = null;
            for (JLabel found : ToolsTest.findAll(panel, JLabel.class, new ArrayList<JLabel>())) {
                if ("Step".equals(found.getText())) {
                    label = found;
                }
            }
            Container row = label.getParent();
            int index = Arrays.asList(row.getComponents()).indexOf(label);
            final JComboBox<?> type = (JComboBox<?>) row.getComponent(index + 1);
            final JTextField step = (JTextField) row.getComponent(index + 2);
            context.setDistance(context.getDistance());
            SettingsTest.onEdt(new Runnable() {
                @Override
                public void run() {
                    type.setSelectedItem(AbscissaType.TWOTHETA);
                    step.setText("0.05");
                    // the same distance, typed in the context: the panel refreshes its values
                    context.setDistanceEditable(true);
                }
            });
            final String[] text = new String[1];
            SettingsTest.onEdt(new Runnable() {
                @Override
                public void run() {
                    text[0] = step.getText().trim();
                }
            });
            assertEquals("the typed step", "0.05", text[0]);
        } finally {
            context.setDistanceEditable(false);
            SettingsTest.close(dialog);
        }
    }
}
