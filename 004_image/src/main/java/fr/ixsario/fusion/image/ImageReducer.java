/*
 * Starts the image reduction program and fills in the parts its base class AbstractImageReducer
 * asks subclasses for. The docking manager, log panel, chart configurator and image viewer each
 * come from a factory override. registerPlugins then adds the image, mask, operation and tool
 * plug-ins, the image modes, the fit models and the user macros to the base class's own set.
 * Several of these use inherited managers and views, such as the docking, operation, menu bar and
 * scan parts, so those must exist before registerPlugins runs.
 */
package fr.ixsario.fusion.image;

import fr.ixsario.docking.ADockingManager;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageBatchBufferBisMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageBatchBufferMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageBatchSampleBisMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageBatchSampleMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageHPLCBufferBisMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageHPLCBufferMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageHPLCSampleBisBisMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageHPLCSampleBisMacro;
import fr.ixsario.fusion.image.data.macro.user.CleverAverageHPLCSampleMacro;
import fr.ixsario.fusion.image.data.macro.user.DivideMacro;
import fr.ixsario.fusion.image.data.macro.user.LinearFunctionMacro;
import fr.ixsario.fusion.image.data.macro.user.MergeAverageSpectraWithWeights;
import fr.ixsario.fusion.image.data.macro.user.MergeAverageWithoutQSampling;
import fr.ixsario.fusion.image.data.macro.user.ScalingMacro;
import fr.ixsario.fusion.image.docking.FoxtrotDockingManager;
import fr.ixsario.fusion.image.log.FoxtrotLogViewer;
import fr.ixsario.fusion.image.manager.chart.FoxtrotChartConfigurator;
import fr.ixsario.fusion.image.manager.chart.IChartConfigurator;
import fr.ixsario.fusion.image.plugin.DocumentFilePugin;
import fr.ixsario.fusion.image.plugin.LoadContextPlugin;
import fr.ixsario.fusion.image.plugin.image.BlurredCorrection;
import fr.ixsario.fusion.image.plugin.image.ImageDarkCorrection;
import fr.ixsario.fusion.image.plugin.image.ImageJuxtaposition;
import fr.ixsario.fusion.image.plugin.image.ImageMean;
import fr.ixsario.fusion.image.plugin.image.ImageRoi;
import fr.ixsario.fusion.image.plugin.image.ImageSum;
import fr.ixsario.fusion.image.plugin.image.ImageThreshold;
import fr.ixsario.fusion.image.plugin.image.NegativeImageRotation;
import fr.ixsario.fusion.image.plugin.image.Polar2ThetaPsiCoordinates;
import fr.ixsario.fusion.image.plugin.image.Polar2ThetaPsiExport;
import fr.ixsario.fusion.image.plugin.image.PolarCoordinates;
import fr.ixsario.fusion.image.plugin.image.PositiveImageRotation;
import fr.ixsario.fusion.image.plugin.image.ResetImagePlugin;
import fr.ixsario.fusion.image.plugin.image.XAxisImageSymmetry;
import fr.ixsario.fusion.image.plugin.image.ZAxisImageSymmetry;
import fr.ixsario.fusion.image.plugin.mask.GrowMask;
import fr.ixsario.fusion.image.plugin.mask.InvertMask;
import fr.ixsario.fusion.image.plugin.mask.MoveMask;
import fr.ixsario.fusion.image.plugin.mask.ReduceMask;
import fr.ixsario.fusion.image.plugin.mask.ThresholdMask;
import fr.ixsario.fusion.image.plugin.operation.AzIntegrationFitAzProfileFit;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalFromCircleGatheringAndFit;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalIntegrationAndFit;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalProfile;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalProfileAndFit;
import fr.ixsario.fusion.image.plugin.operation.CircleGathering;
import fr.ixsario.fusion.image.plugin.operation.CircleGatheringAndFit;
import fr.ixsario.fusion.image.plugin.operation.MeanMedianPlugin;
import fr.ixsario.fusion.image.plugin.operation.MinMaxPlugin;
import fr.ixsario.fusion.image.plugin.operation.MonitorIntensityPlugin;
import fr.ixsario.fusion.image.plugin.operation.Regrid2DPlugin;
import fr.ixsario.fusion.image.plugin.operation.StandardDeviationsPlugin;
import fr.ixsario.fusion.image.plugin.tool.AbsoluteTransmission;
import fr.ixsario.fusion.image.plugin.tool.ExperimentalDataCalculation;
import fr.ixsario.fusion.image.plugin.tool.QDiffraction;
import fr.ixsario.fusion.image.plugin.tool.TwoThetaDiffraction;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.FoxtrotImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.image.view.viewer.tool.AngleMode;
import fr.ixsario.fusion.image.view.viewer.tool.QMode;
import fr.ixsario.fusion.util.IgorImageExporter;
import fr.ixsario.fusion.view.viewer.tool.EnergyVsSliceScaleMode;
import fr.ixsario.lib.project.swing.panel.LogPanel;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.fit.runnable.LorentzianSumFit;

/**
 * The started image reduction program: an {@link AbstractImageReducer} with its docking manager,
 * log viewer, chart configurator and image viewer, its image modes, and every plug-in and user macro
 * in the menus.
 */
public class ImageReducer extends AbstractImageReducer {

    /**
     * Passes the command-line arguments and this class to the inherited runMain, which starts the
     * program.
     */
    public static void main(String[] args) {
        runMain(args, ImageReducer.class, null);
    }

    /**
     * This and the next three methods override the base class's factory methods; here they only
     * choose which implementation to create.
     */
    @Override
    protected ADockingManager generateDockingManager() {
        return new FoxtrotDockingManager();
    }

    @Override
    protected LogPanel generateLogPanel() {
        // The log viewer is tied to applicationId, the same id given to the other parts built
        // here.
        return new FoxtrotLogViewer(applicationId);
    }

    @Override
    protected IChartConfigurator generateChartConfigurator() {
        return new FoxtrotChartConfigurator();
    }

    @Override
    protected ImProImageViewer generateImageViewer() {
        // The viewer gets both message managers and the inherited logPanel as it stands when this
        // runs, so the log panel must already be made for the viewer to receive it.
        ImProImageViewer viewer = new FoxtrotImageViewer(messageManager, defaultMessageManager, logPanel);
        // An extra exporter tied to applicationId is added to the viewer before the viewer is
        // returned.
        viewer.addImageExporter(new IgorImageExporter(applicationId));
        return viewer;
    }

    @Override
    protected void registerPlugins() {
        // The base class registers its own plug-ins first, so the ones below come after them.
        super.registerPlugins();
        registerPlugin(new ImageDarkCorrection());
        registerPlugin(new BlurredCorrection());
        registerPlugin(new ImageSum());
        registerPlugin(new ImageMean());
        registerPlugin(new ImageJuxtaposition());
        // ImageRoi needs the docking manager's view factory and the inherited imageRoiManager, so
        // both must exist when this runs.
        registerPlugin(new ImageRoi(dockingManager.getViewFactory(), imageRoiManager));
        registerPlugin(new ImageThreshold());
        registerPlugin(new PositiveImageRotation());
        registerPlugin(new NegativeImageRotation());
        registerPlugin(new XAxisImageSymmetry());
        registerPlugin(new ZAxisImageSymmetry());
        registerPlugin(new PolarCoordinates());
        registerPlugin(new Polar2ThetaPsiCoordinates());
        registerPlugin(new Polar2ThetaPsiExport());
        registerPlugin(new ResetImagePlugin());
        registerPlugin(new InvertMask());
        registerPlugin(new GrowMask());
        registerPlugin(new ReduceMask());
        registerPlugin(new MoveMask());
        registerPlugin(new ThresholdMask());
        registerPlugin(new CircleGathering());
        registerPlugin(new AzimuthalProfile());
        registerPlugin(new CircleGatheringAndFit());
        registerPlugin(new AzimuthalProfileAndFit());
        registerPlugin(new AzimuthalIntegrationAndFit());
        registerPlugin(new AzimuthalFromCircleGatheringAndFit());
        registerPlugin(new AzIntegrationFitAzProfileFit());
        registerPlugin(new MeanMedianPlugin());
        registerPlugin(new MinMaxPlugin());
        registerPlugin(new StandardDeviationsPlugin());
        registerPlugin(new MonitorIntensityPlugin());
        // Regrid2DPlugin is given the operation manager, while most plug-ins here take no
        // arguments.
        registerPlugin(new Regrid2DPlugin(operationManager));
        registerPlugin(new TwoThetaDiffraction());
        registerPlugin(new QDiffraction());
        registerPlugin(new AbsoluteTransmission());
        registerPlugin(new ExperimentalDataCalculation());
        // The documentation plug-in gets the application id, the message manager, and the package
        // and name of the documentation file from ImProUtils; its second argument is null.
        registerPlugin(new DocumentFilePugin(applicationId, null, messageManager, ImProUtils.DOCUMENTATION_FILE_PACCKAGE,
                ImProUtils.DOCUMENTATION_FILE_NAME));
        // This plug-in is given the context data file panel of the menu bar, so menuBarManager
        // must already be built.
        registerPlugin(new LoadContextPlugin(menuBarManager.getContextDataFileManagementPanel()));
        registerImageMode(new AngleMode(messageManager, true));
        registerImageMode(new QMode(applicationId, messageManager));
        // Kept in a local variable so the same instance is both registered as an image mode and
        // linked by the scan controller to the scan explorer's data source.
        EnergyVsSliceScaleMode energyMode = new EnergyVsSliceScaleMode(messageManager);
        registerImageMode(energyMode);
        scanController.addLink(scanExplorer.getScanDataSource(), energyMode);
        // Gaussian-sum and Lorentzian-sum fits are the fit models registered here.
        registerFit(new GaussianSumFit());
        registerFit(new LorentzianSumFit());
        // Read once from the operation view's default scale, using the message manager, and passed
        // to both merge macros.
        String defaultScaleName = operationView.getDefaultScale().getShortName(messageManager);
        // Every user macro gets the same application id, message manager and user macro manager.
        // Only the trailing flags and scale names differ from one macro to another.
        registerUserMacro(new DivideMacro(applicationId, messageManager, userMacrosManager));
        registerUserMacro(new ScalingMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new LinearFunctionMacro(applicationId, messageManager, userMacrosManager));
        registerUserMacro(new MergeAverageSpectraWithWeights(applicationId, messageManager, userMacrosManager,
                defaultScaleName, false, false));
        registerUserMacro(new MergeAverageWithoutQSampling(applicationId, messageManager, userMacrosManager,
                defaultScaleName, false, false));
        registerUserMacro(new CleverAverageBatchBufferMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageBatchBufferBisMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageBatchSampleMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageBatchSampleBisMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageHPLCBufferMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageHPLCBufferBisMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageHPLCSampleMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(new CleverAverageHPLCSampleBisMacro(applicationId, messageManager, userMacrosManager, false));
        registerUserMacro(
                new CleverAverageHPLCSampleBisBisMacro(applicationId, messageManager, userMacrosManager, false));
    }

}
