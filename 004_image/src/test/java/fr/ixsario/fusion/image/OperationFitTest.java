package fr.ixsario.fusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.view.dialog.ParametersDialog;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.AzimuthalIntegrationAndFitPanel;
import fr.ixsario.fusion.image.view.panel.CircleGatheringAndFitParametersPanel;
import fr.ixsario.fusion.image.view.scale.DefaultScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;

/**
 * The operation-and-fit combinations of the Operations menu: a Gaussian fitted on the radial
 * profile of the current image of the sample stack finds the ring, whose Q is computed here from
 * the image (the crown of highest mean intensity).
 * The tests run by name: once a fit is loaded, the panel keeps it, so the test with no fit comes
 * first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OperationFitTest {

    private static final String GUESS = "[150;0.0000628;0.00001;0;0;8]", FREE = "[0;0;0;0;0;0]";

    @Test
    public void gaussianFitsOfTheRadialProfileFindTheRing() throws Exception {
        ImageReducer program = OperationSample.open();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        double size = context.getPixelSize() / 1000, distance = context.getDistance();
        double lambda = context.getWaveLength();
        double x0 = context.getX0(), z0 = context.getZ0();
        double[][] image = OperationSample.image(OperationSample.IMAGE);
        double[] sums = new double[80], counts = new double[80];
        for (int r = 0; r < image.length; r++) {
            for (int c = 0; c < image[r].length; c++) {
                int crown = (int) Math.floor(Math.hypot(c - x0, r - z0) + 0.5);
                sums[crown] += image[r][c];
                counts[crown]++;
            }
        }
        int ring = -1;
        for (int k = 0; k < sums.length; k++) {
            if ((counts[k] > 0) && ((ring < 0) || (sums[k] / counts[k] > sums[ring] / counts[ring]))) {
                ring = k;
            }
        }
        double qRing = q(ring, size, distance, lambda), qStep = q(ring + 1, size, distance, lambda) - qRing;
        String range = "qMin=" + q(ring - 8, size, distance, lambda) + ",qMax=" + q(ring + 8, size, distance, lambda);

        String guesses = ",h_ini=150,\u03bc_ini=0.0000628,\u03c3_ini=0.00001,a_ini=0,b_ini=0,c_ini=8";
        OperationData data = OperationSample.runOne(program, "circleIntGaussFit", "pixelSplit=false," + range + guesses);
        assertEquals(Arrays.asList("sigmaq", "q0", "Imax", "a", "b", "c"), Arrays.asList(data.getResultNames()));
        double[] poisson = OperationSample.doubles(data.getResult());
        assertEquals("circle gathering fit q0", qRing, poisson[1], qStep);
        // the sigma type of the macro weights the fit: the scatter of the pixels gives other weights
        double[] variance = OperationSample.doubles(OperationSample.runOne(program, "circleIntGaussFit",
                "pixelSplit=false,sigmaType=variance," + range + guesses).getResult());
        assertEquals("circle gathering fit q0, variance sigma", qRing, variance[1], qStep);
        assertTrue("another fit with other weights", variance[2] != poisson[2]);

        // the tilted circle gathering with the detector straight (context edit)
        context.setEncoderDelta(0);
        context.setEncoderDeltaEditable(true);
        try {
            String tilted = "stepType=Q,abscissaStep=" + qStep / 2 + "," + range;
            data = OperationSample.runOne(program, "azIntFit",
                    tilted + ",fit=GaussianSum LMA,guess_ini=" + GUESS + ",guess_locked=" + FREE);
            List<String> names = Arrays.asList(data.getResultNames());
            assertEquals("azimuthal integration fit q0", qRing,
                    OperationSample.doubles(data.getResult())[names.indexOf("q0")], qStep);
            data = OperationSample.runOne(program, "AzIntFitAzProfFit", tilted + ",psiStep=45,h_ini=150,"
                    + "mu_ini=0.0000628,sigma_ini=0.00001,a_ini=0,b_ini=0,c_ini=8");
            names = Arrays.asList(data.getResultNames());
            double[] result = OperationSample.doubles(data.getResult());
            assertEquals("azimuthal integration fit + profile fit q0", qRing, result[names.indexOf("q0")], qStep);
            assertTrue("Gaussian width", result[names.indexOf("SigmaQ")] > 0);
        } finally {
            context.setEncoderDeltaEditable(false);
        }
    }

    /**
     * The azimuthal profile at the Q of the ring found by the circle gathering fit, in one 360°
     * sector, holds the mean of the pixels in the Q band the fit gives (less the bias).
     */
    @Test
    public void azimuthalProfileAtTheFittedRing() throws Exception {
        ImageReducer program = OperationSample.open();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        double size = context.getPixelSize() / 1000, distance = context.getDistance();
        double lambda = context.getWaveLength();
        double x0 = context.getX0(), z0 = context.getZ0();
        // the guesses as the program writes them: value, locked, use last value, for h, mu, sigma, a, b, c
        OperationData data = OperationSample.runOne(program, "azimuthalQFromCircleGAndFit",
                "pixelSplit=false,qMin=0.00003,qMax=0.0001,psiStep=360,factor=2,encoderDelta=0,"
                        + "guesses=[150.0, 0, 0, 6.28E-5, 0, 0, 1.0E-5, 0, 0, 0.0, 0, 0, 0.0, 0, 0, 8.0, 0, 0]");
        List<String> names = Arrays.asList(data.getParameterNames());
        double qValue = ((Number) data.getParameters()[names.indexOf("qValue")]).doubleValue();
        double qDelta = ((Number) data.getParameters()[names.indexOf("qDelta")]).doubleValue();
        double[][] image = OperationSample.image(OperationSample.IMAGE);
        double sum = 0;
        int count = 0;
        for (int r = 0; r < image.length; r++) {
            for (int c = 0; c < image[r].length; c++) {
                double q = 4 * Math.PI * Math.sin(Math.atan(Math.hypot(c - x0, r - z0) * size / distance) / 2) / lambda;
                if (Math.abs(q - qValue) <= qDelta) {
                    sum += image[r][c] - OperationSample.bias();
                    count++;
                }
            }
        }
        assertEquals(sum / count, OperationSample.doubles(((Object[]) data.getResult())[0])[0], 1e-9);
    }

    /**
     * The azimuthal profile and fit, run with the fit named as the program writes it in its
     * macros (the parentheses of the argument are taken off by the parsing), gives its result.
     */
    @Test
    public void azimuthalProfileAndFitReadsTheFitName() throws Exception {
        ImageReducer program = OperationSample.open();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        double twoTheta = Math.toDegrees(Math.atan(15 * context.getPixelSize() / 1000 / context.getDistance()));
        OperationData data = OperationSample.runOne(program, "AzProfileFit", "(encoderDelta=0,qMode=false,"
                + "twoThetaValue=" + twoTheta + ",twoThetaDelta=" + twoTheta / 30 + ",psiStep=45,psiMin=0,psiMax=360,"
                + "fit=GaussianSum (LMA),guess_ini=[50;180;100;0;0;100],guess_locked=" + FREE + ")");
        assertEquals("AzProfileFit_GaussianSum (LMA)", data.getName());
        assertEquals(Arrays.asList("SigmaPsi", "Psi0", "Imax", "a", "b", "c"), Arrays.asList(data.getResultNames()));
    }

    /**
     * The azimuthal profile and fit, run with no initial guesses in its argument, still gives its
     * result.
     */
    @Test
    public void azimuthalProfileAndFitWithoutGuesses() throws Exception {
        ImageReducer program = OperationSample.open();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        double twoTheta = Math.toDegrees(Math.atan(15 * context.getPixelSize() / 1000 / context.getDistance()));
        OperationData data = OperationSample.runOne(program, "AzProfileFit", "(encoderDelta=0,qMode=false,"
                + "twoThetaValue=" + twoTheta + ",twoThetaDelta=" + twoTheta / 30 + ",psiStep=45,psiMin=0,psiMax=360,"
                + "fit=GaussianSum (LMA))");
        assertEquals("AzProfileFit_GaussianSum (LMA)", data.getName());
    }

    /**
     * Operations > Azimuthal integration and fit: Load param fit takes the integration and its Gaussian
     * quick fit selected in the operation tree, and Apply integrates and fits again.
     */
    @Test
    public void loadParamFitTakesTheSelectedFit() throws Exception {
        final ImageReducer program = OperationSample.open();
        FitTest.start();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        context.setEncoderDelta(0);
        context.setEncoderDeltaEditable(true);
        UserMacroTest.start();
        // the fit on the Q scale, as a user chooses it for a fit in Q
        UserMacroTest.selectScale(QScale.class);
        try {
            OperationData data = OperationSample.runOne(program, "azimuthalIntegration", "stepType=Q,abscissaStep=2E-6");
            for (DefaultMutableTreeNode node : program.operationView.getOperationTree().getAllNodes(OperationNode.class)) {
                if (((OperationNode) node).getData() == data) {
                    FitTest.fit(node, GaussianSumFit.NAME);
                    // the fit as the quick fit view makes it
                    final FitNode fit = FitTest.lastFit(node);
                    FitTest.edt(new Runnable() {
                        @Override
                        public void run() {
                            // the integration, run with no monitor, and its fit
                            program.operationView.getOperationTree().setSelectionPaths(new TreePath[] {
                                    new TreePath(((OperationNode) node).getPath()), new TreePath(fit.getPath()) });
                        }
                    });
                }
            }
            ParametersDialog dialog = SettingsTest.showParameters("Operations", "Azimuthal integration and fit");
            final AzimuthalIntegrationAndFitPanel panel = ToolsTest.find(dialog, AzimuthalIntegrationAndFitPanel.class);
            List<OperationData> added = loadFitAndApply(program, dialog, panel);
            assertEquals(1, added.size());
            assertEquals("azIntFitGaussianSum (LMA)", added.get(0).getName());
            assertEquals("the ring's q0", 0.0000633, OperationSample.doubles(added.get(0).getResult())[1], 1e-6);
            SettingsTest.close(dialog);
        } finally {
            UserMacroTest.selectScale(DefaultScale.class);
            context.setEncoderDeltaEditable(false);
        }
    }

    /**
     * Operations > Circle gathering and Gaussian fit: Load param fit takes the range of the Gaussian
     * quick fit selected in the operation tree, and Apply fits the ring in that range.
     */
    @Test
    public void loadParamFitOfTheCircleGatheringTakesTheFitRange() throws Exception {
        final ImageReducer program = OperationSample.open();
        FitTest.start();
        UserEditableAcquisitionDataManager context = OperationSample.context(program);
        context.setEncoderDelta(0);
        context.setEncoderDeltaEditable(true);
        UserMacroTest.start();
        UserMacroTest.selectScale(QScale.class);
        try {
            OperationData data = OperationSample.runOne(program, "azimuthalIntegration", "stepType=Q,abscissaStep=2E-6");
            final FitNode[] fit = new FitNode[1];
            for (DefaultMutableTreeNode node : program.operationView.getOperationTree().getAllNodes(OperationNode.class)) {
                if (((OperationNode) node).getData() == data) {
                    FitTest.fit(node, GaussianSumFit.NAME);
                    fit[0] = FitTest.lastFit(node);
                }
            }
            FitTest.edt(new Runnable() {
                @Override
                public void run() {
                    program.operationView.getOperationTree().setSelectionPath(new TreePath(fit[0].getPath()));
                }
            });
            ParametersDialog dialog = SettingsTest.showParameters("Operations", "Circle gathering and Gaussian fit");
            final CircleGatheringAndFitParametersPanel panel = ToolsTest.find(dialog,
                    CircleGatheringAndFitParametersPanel.class);
            final JTextField[] range = new JTextField[2];
            FitTest.edt(new Runnable() {
                @Override
                public void run() {
                    // a range typed before, away from the ring: each field follows its label
                    for (JLabel label : ToolsTest.findAll(panel, JLabel.class, new ArrayList<JLabel>())) {
                        int bound = Arrays.asList("QMin : ", "QMax : ").indexOf(label.getText());
                        if (bound > -1) {
                            Container row = label.getParent();
                            range[bound] = (JTextField) row.getComponent(Arrays.asList(row.getComponents()).indexOf(label) + 1);
                            range[bound].setText(bound == 0 ? "0.00015" : "0.0002");
                        }
                    }
                }
            });
            // with Global result on in the toolbar, Apply still fits this image alone
            MacroJobsTest.click(program.globalResultAction);
            List<OperationData> added;
            try {
                added = loadFitAndApply(program, dialog, panel);
            } finally {
                MacroJobsTest.click(program.globalResultAction);
            }
            assertEquals(1, added.size());
            assertEquals(Arrays.asList("sigmaq", "q0", "Imax", "a", "b", "c"), Arrays.asList(added.get(0).getResultNames()));
            assertEquals("the ring's q0", 0.0000633, OperationSample.doubles(added.get(0).getResult())[1], 1e-6);
            // the range applied, as the panel shows it, is the fit's
            Fit loaded = (Fit) fit[0].getData();
            assertEquals("qMin", loaded.getMin(), Double.parseDouble(range[0].getText()), 0);
            assertEquals("qMax", loaded.getMax(), Double.parseDouble(range[1].getText()), 0);
            SettingsTest.close(dialog);
        } finally {
            UserMacroTest.selectScale(DefaultScale.class);
            context.setEncoderDeltaEditable(false);
        }
    }

    /** Apply with no fit loaded: the warning, logged through SLF4J, shows in the Log view with its level. */
    @Test
    public void azimuthalIntegrationAndFitWithNoFitWarnsInTheLogView() throws Exception {
        final ImageReducer program = OperationSample.open();
        ParametersDialog dialog = SettingsTest.showParameters("Operations", "Azimuthal integration and fit");
        try {
            SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
            SettingsTest.waitFor("the warning in the Log view", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return program.imageViewer.getLogPanel().getLogText()
                            .contains("[WARNING] Can't run operation without loading fit");
                }
            });
        } finally {
            SettingsTest.close(dialog);
        }
    }

    /** Clicks the panel's Load fit button, then Apply, and returns the results Apply adds. */
    private static List<OperationData> loadFitAndApply(final ImageReducer program, ParametersDialog dialog,
            final Container panel) throws Exception {
        FitTest.edt(new Runnable() {
            @Override
            public void run() {
                for (JButton button : ToolsTest.findAll(panel, JButton.class, new ArrayList<JButton>())) {
                    if (button.getText().startsWith("Load fit")) {
                        button.doClick();
                    }
                }
            }
        });
        final Map<OperationData, Boolean> before = new IdentityHashMap<OperationData, Boolean>();
        for (OperationData known : OperationSample.treeData(program)) {
            before.put(known, Boolean.TRUE);
        }
        SettingsTest.clickLater(SettingsTest.button(dialog, "Apply"));
        SettingsTest.waitFor("Apply adds a result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OperationSample.treeData(program).size() > before.size();
            }
        });
        return OperationSample.added(program, before);
    }

    /** The Q of a crown of the given radius (pixels), in 1/Å */
    private static double q(int radius, double size, double distance, double lambda) {
        return 4 * Math.PI * Math.sin(Math.atan(radius * size / distance) / 2) / lambda;
    }
}
