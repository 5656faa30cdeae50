/*
 * Builds and runs an image-reduction application on top of AbstractDataProcessor: an image viewer
 * with toolbars, an operation tree with fit and result-curve charts, macro and plug-in menus, and
 * the docking views that hold them. The constructor creates the managers that must be final, then
 * calls initialize(), which leads into initComponents, initMediators and connectMediators. Those
 * methods wire data sources (image, position, scan, loading flags, directories) to their targets
 * through controller links. updateFromApplicationArguments reads "Identifier=value" launch
 * arguments, applies display and macro settings, registers the plug-ins, and then sets the working
 * directories from those arguments or from a last-used-paths file. clean() writes that file back.
 */
package fr.ixsario.fusion.image;

import fr.ixsario.cdma.box.controller.BasicAcquisitionController;
import fr.ixsario.cdma.box.controller.BasicExperimentConfigController;
import fr.ixsario.cdma.box.controller.BasicUriController;
import fr.ixsario.cdma.box.controller.CDMPositionController;
import fr.ixsario.cdma.box.controller.RevertBooleanTargetController;
import fr.ixsario.cdma.box.controller.ScanController;
import fr.ixsario.cdma.box.data.LoadableData;
import fr.ixsario.cdma.box.manager.AcquisitionManager;
import fr.ixsario.cdma.box.manager.PersistingKeysManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.PositionView;
import fr.ixsario.comete.swing.TargetLoadingPanel;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.comete.swing.image.util.ij.plugin.SetSectorPlugin;
import fr.ixsario.comete.swing.image.util.ij.roi.PixelCenterMaskManager;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.data.controller.BasicBooleanTargetController;
import fr.ixsario.data.controller.BasicFileTargetController;
import fr.ixsario.data.controller.BasicNumberTargetController;
import fr.ixsario.data.controller.BasicTextTargetController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.AbstractTarget;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.docking.ADockingManager;
import fr.ixsario.docking.exception.DockingException;
import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.AbstractDataProcessor;
import fr.ixsario.fusion.controller.ImageController;
import fr.ixsario.fusion.image.action.AbstractApplyMacroAllImagesAction;
import fr.ixsario.fusion.image.action.ApplyMacroFileAllImagesAction;
import fr.ixsario.fusion.image.action.ApplyMacroTextAllImagesAction;
import fr.ixsario.fusion.image.action.ApplySingleAction;
import fr.ixsario.fusion.image.action.GlobalResultAction;
import fr.ixsario.fusion.image.action.LoadAllImagesAction;
import fr.ixsario.fusion.image.action.OpenAboutAction;
import fr.ixsario.fusion.image.action.PluginAction;
import fr.ixsario.fusion.image.controller.BasicStepCheckerTargetController;
import fr.ixsario.fusion.image.controller.BasicStringArrayTargetController;
import fr.ixsario.fusion.image.controller.ImageContextController;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.controller.RendererController;
import fr.ixsario.fusion.image.data.macro.user.AbstractUserMacro;
import fr.ixsario.fusion.image.data.macro.user.AverageSpectraOld;
import fr.ixsario.fusion.image.data.macro.user.AverageSpectraWithStatisticalError;
import fr.ixsario.fusion.image.data.macro.user.AverageSpectraWithVarianceError;
import fr.ixsario.fusion.image.data.macro.user.SubtractSpectra;
import fr.ixsario.fusion.image.data.macro.user.SumSpectraMacro;
import fr.ixsario.fusion.image.file.FitImporter;
import fr.ixsario.fusion.image.file.FormulaImporter;
import fr.ixsario.fusion.image.listener.IFormulaImporterListener;
import fr.ixsario.fusion.image.listener.ImProDataListener;
import fr.ixsario.fusion.image.listener.OperationTreeMacroInfoUpdater;
import fr.ixsario.fusion.image.manager.ContextManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.IStepChecker;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.ImageRoiManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.MenuBarManager;
import fr.ixsario.fusion.image.manager.MultiUriManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.PanelTypeManager;
import fr.ixsario.fusion.image.manager.ParametersPanelManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.manager.ProgressionManager;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.manager.chart.IChartConfigurator;
import fr.ixsario.fusion.image.manager.chart.ResultCurvesChartManager;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.fusion.image.plugin.ClearLog;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.plugin.mask.DisplayMask2;
import fr.ixsario.fusion.image.plugin.mask.LoadMaskAddPlugin2;
import fr.ixsario.fusion.image.plugin.mask.LoadMaskPlugin2;
import fr.ixsario.fusion.image.plugin.operation.CenterOfMass;
import fr.ixsario.fusion.image.plugin.operation.Integration2D;
import fr.ixsario.fusion.image.plugin.operation.MeanXProjection;
import fr.ixsario.fusion.image.plugin.operation.MeanZProjection;
import fr.ixsario.fusion.image.plugin.operation.Regrid2DPlugin;
import fr.ixsario.fusion.image.plugin.operation.TiltedCircleGathering;
import fr.ixsario.fusion.image.plugin.operation.XProjection;
import fr.ixsario.fusion.image.plugin.operation.ZProjection;
import fr.ixsario.fusion.image.plugin.roi.InsideValidation2;
import fr.ixsario.fusion.image.plugin.roi.Intersection2;
import fr.ixsario.fusion.image.plugin.roi.MakeCirclePlugin2;
import fr.ixsario.fusion.image.plugin.roi.MakeShapePlugin2;
import fr.ixsario.fusion.image.plugin.roi.OutsideValidation2;
import fr.ixsario.fusion.image.plugin.roi.RoiSelection2;
import fr.ixsario.fusion.image.plugin.sector.SetSectorPlugin2;
import fr.ixsario.fusion.image.plugin.tool.ExternalWorker;
import fr.ixsario.fusion.image.processor.IArgumentProcessor;
import fr.ixsario.fusion.image.processor.IDirectoryProcessor;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.IModeProcessor;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.CalibrationDiagramProcessor;
import fr.ixsario.fusion.image.processor.image.IImageProcessor;
import fr.ixsario.fusion.image.processor.image.IImageViewerProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.target.IApplicationVersionTarget;
import fr.ixsario.fusion.image.target.IExtractorTarget;
import fr.ixsario.fusion.image.target.IOperationIndexTarget;
import fr.ixsario.fusion.image.target.IProgressiveLoggingTarget;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.component.CancelableFileBrowserFieldButton;
import fr.ixsario.fusion.image.view.component.ParametersPanelContainer;
import fr.ixsario.fusion.image.view.dialog.AboutDialog;
import fr.ixsario.fusion.image.view.dialog.MacroManagementDialog;
import fr.ixsario.fusion.image.view.panel.ImageToolbarPanel;
import fr.ixsario.fusion.image.view.panel.ImageViewerToolbarPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.MacrosPanel;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.AcquisitionLoadingView;
import fr.ixsario.fusion.view.FakeAcquisitionLoadingView;
import fr.ixsario.fusion.view.ScanExplorer;
import fr.ixsario.fusion.view.UriView;
import fr.ixsario.fusion.view.component.ImageNamePositionView;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.fusion.view.panel.AcquisitionDataEditPanel;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.expression.jeval.JEvalExpressionParser;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.lib.project.swing.panel.ImagePanel;
import fr.ixsario.lib.project.swing.panel.LogPanel;
import fr.ixsario.lib.project.swingx.QuickClickComboBox;
import fr.ixsario.lib.project.swingx.QuickMenuBar;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.CustomRunnableFit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.action.AbstractActionExt;

/**
 * A class made to process and reduce images
 */
public abstract class AbstractImageReducer extends AbstractDataProcessor
        implements PropertyChangeListener, IExtractorTarget, IProgressiveLoggingTarget {

    /**
     * Selectors for generateApplyAllAction: 0 builds the action that applies a macro file to every
     * image, 1 the one that applies macro text to every image, and 2 the one that loads every
     * image. Any other value makes that method return null.
     */
    protected static final int CASE_FILE = 0, CASE_MACRO = 1, CASE_IMAGE = 2;

    // IMAGE ARGUMENT IDENTIFIERS
    protected static final String ARG_IDENTIFIER_SEPARATOR = "=";

    /**
     * A single backslash. ESCAPED_PATH_SEPARATOR doubles it, and propertyChange uses the pair to
     * escape mask paths before placing them in a plug-in filter string. For example, a path with
     * the two separators C:\m\a.msk becomes C:\\m\\a.msk.
     */
    protected static final String PATH_SEPARATOR = "\\";
    protected static final String ESCAPED_PATH_SEPARATOR = PATH_SEPARATOR + PATH_SEPARATOR;

    /**
     * Logged at SEVERE when propertyChange cannot push a mask-load event into
     * imageViewerPluginsDataSource. Both "MaskLoaded" and "MaskLoadedAdd" use this message.
     */
    protected static final String MASK_INFO_FAILURE = "Failed to set imageViewerPluginsDataSource with mask information";

    /**
     * Logged at SEVERE when a "ValidSectorChanged" event cannot be turned into a sector plug-in
     * string and pushed to imageViewerPluginsDataSource.
     */
    protected static final String SECTOR_INFO_FAILURE = "Failed to set imageViewerPluginsDataSource with sector information";

    /**
     * Logged by getBeamCenterCoordinates when the acquisition data manager throws while its beam
     * centre is read. The method then returns null.
     */
    protected static final String BEAM_CENTER_READ_FAILURE = "Failed to read beamCenterSource";

    protected static final String CTX_PATH_INFO_FAILURE = "Failed to set imageViewerPluginsDataSource with ctxPath information";

    protected static final String TITLE = "ImageReducer";
    /**
     * Each identifier below ends with "=". A launch argument matches an identifier when it starts
     * with it, and the rest of the argument is the value: "MaskDirectory=/data/masks" gives
     * "/data/masks". The same strings are used as keys in pathsArgMap and as line prefixes in the
     * last-used-paths file.
     */
    protected static final String MACRO_PATH_IDENTIFIER = "ImageMacroDirectory" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String USER_MACRO_PATH_IDENTIFIER = "UserMacroDirectory" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String USER_CONTEXT_DATA_PATH_IDENTIFIER = "UserContextDataDirectory"
            + ARG_IDENTIFIER_SEPARATOR;
    protected static final String MASK_PATH_IDENTIFIER = "MaskDirectory" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * The fit directory goes both to fitDirectorySource and to userFitDirectorySource, in
     * updateFromApplicationArguments and in updateDirectories.
     */
    protected static final String FIT_PATH_IDENTIFIER = "FitDirectory" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String FORMULAS_PATH_IDENTIFIER = "FormulasDirectory" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * An older name for FORMULAS_PATH_IDENTIFIER. During parsing, a "FormulasDirectory=" argument
     * always wins: this alias fills the value only while no formulas directory has been seen. It
     * is also stored under the formulas key.
     */
    protected static final String FIT_AXIS_DIRECTORY_IDENTIFIER = "FitAxisDirectory" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * Any value forces the global-result setting. Only "true" (any case, surrounding spaces
     * trimmed) forces it on; every other value, "yes" included, forces it off.
     */
    protected static final String GLOBAL_RESULT_IDENTIFIER = "GlobalResultForcedValue" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * Decides whether the apply-text-to-all-images action works with the inner ROI. The default
     * during parsing is true.
     */
    protected static final String DYNAMIC_INNER_ROI_IDENTIFIER = "InnerRoiForDynamicMacro" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * VISIBLE_IMAGE_TOOLS_IDENTIFIER and HIDDEN_IMAGE_TOOLS_IDENTIFIER both fill the same list,
     * and whichever of the two comes first in the arguments wins. The visible form lists the tools
     * to keep; the hidden form lists the tools to remove from all the hidable tools.
     */
    protected static final String VISIBLE_IMAGE_TOOLS_IDENTIFIER = "VisibleImageTools" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String HIDDEN_IMAGE_TOOLS_IDENTIFIER = "HiddenImageTools" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String COLORS_ENABLED_IDENTIFIER = "ColorsEnabled" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String AUTO_EXPAND_TREE = "AutoExpandTree" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String FIT_ENABLED_IDENTIFIER = "FitEnabled" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String FITTABLE_RESULTS_IDENTIFIER = "FittableResults" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String EXTRACTOR_PATH_IDENTIFIER = "ExtractorPath" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String EXPORT_PATH_IDENTIFIER = "ExportPath" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * Decides whether imageLoader stays linked to the image-loading flag, which is what shows the
     * loading animation over the viewer.
     */
    protected static final String DISPLAY_IMAGE_LOADING_IDENTIFIER = "DisplayImageLoading" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * The value must parse as an Integer. Otherwise getDefautlColorCount() is used, and it is null
     * unless a subclass overrides it.
     */
    protected static final String COLOR_COUNT_IDENTIFIER = "ColorCount" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String USER_MACRO_SETUP_DIRECTOY_IDENTIFIER = "UserMacroParametersDirectory"
            + ARG_IDENTIFIER_SEPARATOR;
    /**
     * When this argument is given with a non-blank value, the directories are taken from that
     * file, merged over the argument values, instead of straight from the arguments. clean() then
     * rewrites the file.
     */
    protected static final String LAST_USED_PATHS_FILE_IDENTIFIER = "LastUsedPathsFile" + ARG_IDENTIFIER_SEPARATOR;
    /**
     * Q_SIMULATION_HKL_IDENTIFIER and OUTPUT_PATH_IDENTIFIER are not matched by
     * updateFromApplicationArguments. Arguments starting with them fall through to the plug-in
     * argument processors.
     */
    protected static final String Q_SIMULATION_HKL_IDENTIFIER = "QSimulationHklDirectory" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String OUTPUT_PATH_IDENTIFIER = "OutputDirectory" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String CALIBRATION_PATH_IDENTIFIER = "CalibrationDirectory"
            + ARG_IDENTIFIER_SEPARATOR;
    protected static final String PROGRESSIVE_LOGGING_IDENTIFIER = "ProgressiveLogging" + ARG_IDENTIFIER_SEPARATOR;
    protected static final String CONTEXT_MODIFICATION_IN_MACROS_ENABLED_IDENTIFIER = "ContextModificationInMacrosEnabled"
            + ARG_IDENTIFIER_SEPARATOR;

    /**
     * Layout file that the docking framework loads through getPerspectiveFile and
     * getPerspectivePackage.
     */
    protected static final String PERSPECTIVE_FILE = "ImageProcessor.dock";

    /**
     * Docking view ids. initDockingViews checks OPERATION_VIEWER, OPERATION_TREE and
     * OPERATION_TOOLBAR against forbiddenViews to decide which menus and views to drop.
     */
    protected static final String IMAGE_VIEWER_VIEW_ID = "imageViewer";
    protected static final String IMAGE_TOOLBAR_VIEW_ID = "imageToolbar";
    protected static final String OPERATION_TREE_VIEW_ID = "operationTree";
    protected static final String OPERATION_VIEWER_VIEW_ID = "operationViewer";
    protected static final String USER_MACROS_VIEWER_VIEW_ID = "userMacrosViewer";
    /**
     * Shares the user-macros id, so the combined fit and user-macros panel is docked under the
     * same view id.
     */
    protected static final String FIT_AND_USER_MACROS_VIEWER_VIEW_ID = USER_MACROS_VIEWER_VIEW_ID;
    protected static final String OPERATION_TOOLBAR_VIEW_ID = "operationToolbar";
    protected static final String OPERATION_FIT_RESULT_PARAMS_VIEW_ID = "fitResultParams";
    protected static final String OPERATION_RESULT_CURVES_VIEW_ID = "resultCurves";

    /**
     * Classpath package and file name that applyDefaultParameters combines into a resource name
     * when the user-macro parameters directory has no setup file of its own.
     */
    protected static final String DEFAULT_PARAMETERS_USER_MACRO_LOCATION = "/fr/ixsario/fusion/image/macros/user/";
    protected static final String DEFAULT_PARAMETERS_USER_MACRO_FILE = "user-macros-setup.properties";

    /**
     * Default context-data resource handed to MenuBarManager through
     * getDefaultContextDataResourcePath and getDefaultContextDataFileName, which subclasses may
     * override.
     */
    protected static final String CONTEXT_DATA_RESOURCES_LOCATION = "/fr/ixsario/fusion/image/contextdata/";
    protected static final String CONTEXT_DATA_FILE_NAME = "defaultData.properties";

    /**
     * Loaded once per class and returned as the main window image by getMainWindowImage.
     */
    private static final ImageIcon SMALL_LOGO = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Logo");

    /**
     * How the image viewer behaves while several images load in a row; see
     * PositionProgressTarget.setSelected. FULL keeps painting, NO_RENDERING stops painting until
     * loading ends, and HIDDEN hides the image view and restores the layout afterwards.
     */
    public static enum MultiLoadingImageDisplayMode {
        FULL, NO_RENDERING, HIDDEN;
    }

    protected IImageRoiManager imageRoiManager;
    protected ImageManager imageManager;
    protected MultiUriManager multiUriManager;
    /**
     * Shared by all three apply-all actions and by the Regrid2D self-built component. Cancelling
     * through it reaches the image, macro and multi-URI managers together.
     */
    protected MultiLoaderFacade multiLoaderFacade;
    protected LoadingActivator loadingActivator;
    protected CDMPositionController cdmPositionController;
    protected AbstractDataSource<int[]> positionSource;
    protected ImageController imageController;
    protected ImageContextController imageCtxController;
    protected ImProImageViewer imageViewer;
    /**
     * The modes given to the constructor. initComponents registers them on the viewer; a null
     * array is skipped.
     */
    protected IImageMode[] imageModes;
    /**
     * Carries plug-in filter strings built by propertyChange (mask loads, sector changes) to
     * macrosPanel through textTargetController. The duplication test is turned off because the
     * same mask can be loaded again.
     */
    protected AbstractDataSource<String> imageViewerPluginsDataSource;
    protected ImageToolbarPanel imageToolbarPanel;
    protected JScrollPane imageToolbarScrollPane;
    protected ImageViewerToolbarPanel imageViewerToolbarPanel;
    protected JPanel imageViewerPanel;
    protected JScrollPane imageViewerToolbarScrollPane;
    protected ScanController scanController;
    protected TargetLoadingPanel<ImageViewer> imageLoader;
    protected AbstractDataSource<File> maskDirectorySource;
    protected BasicFileTargetController fileController;
    protected BasicStepCheckerTargetController stepCheckerController;

    protected AbstractActionExt autoHideViewerAction;
    protected AbstractActionExt autoStopViewerRenderingAction;
    protected AbstractActionExt keepViewerRenderingAction;
    protected AbstractActionExt displayResultsAction;
    protected AbstractActionExt doNotDisplayResultsAction;

    /**
     * Starts as FULL. It is read on every change of the multi-loading flag, so changing it during
     * a loading affects only the next change of that flag.
     */
    protected MultiLoadingImageDisplayMode multiLoadingImageDisplayMode;
    /**
     * Whether the image docking view was visible when a HIDDEN-mode loading started. It is used to
     * restore that state when no layout snapshot was taken.
     */
    protected volatile boolean wasImageVisible;

    protected IContextManager contextManager;
    protected AbstractDataSource<File> macroFileSource;
    protected AbstractDataSource<File> macroDirectorySource;
    protected MacrosDirectoryTarget macrosDirectoryTarget;
    protected AbstractDataSource<File> userMacroDirectorySource;
    protected AbstractDataSource<File> userContextDataDirectorySource;
    protected MacrosPanel macrosPanel;
    protected MacroManagementDialog macroManagementDialog;
    protected MacroManager macroManager;
    protected ShapeTarget shapeTarget;
    protected PositionProgressTarget positionProgressTarget;

    // ACTIONS
    protected ApplySingleAction applyAction;
    protected ApplyMacroFileAllImagesAction applyFileAllAction;
    protected ApplyMacroTextAllImagesAction applyTextAllAction;
    protected LoadAllImagesAction loadAllImagesAction;
    protected GlobalResultAction globalResultAction;
    /**
     * Null means the user may toggle global results. A non-null value disables the action and
     * forces its state; see setGlobalResultForcedValue.
     */
    protected Boolean globalResultForcedValue;

    protected MaskErrorActivator maskErrorActivator;
    protected MacroActivator macroActivator;
    protected AbstractAction macroEditionAction;

    protected boolean innerRoi;

    protected ProgressionManager progressionManager;
    protected BasicBooleanTargetController booleanController;
    protected RevertBooleanTargetController revertBooleanController;
    protected OperationView operationView;
    protected OperationController operationController;
    protected OperationManager operationManager;
    protected MenuBarManager menuBarManager;
    protected AbstractDataSource<Number> operationIndexDataSource;
    protected BasicNumberTargetController operationIndexController;
    /**
     * These managers are final and created in the constructor before initialize(), so every init
     * method can rely on them.
     */
    protected final PanelTypeManager panelTypeManager;
    protected final ParametersPanelManager parametersPanelManager;
    protected final ProcessorManager processorManager;
    protected final Collection<IArgumentProcessor> argumentProcessors;
    protected final ChartManager chartManager;
    protected final IChartConfigurator chartConfigurator;
    protected final ResultCurvesChartManager resultCurvesChartManager;
    protected FitDirectoryTarget fitDirectoryTarget;
    protected AbstractDataSource<File> fitDirectorySource;
    protected AbstractDataSource<File> formulaDirectorySource;
    protected AbstractDataSource<File> userFitDirectorySource;

    /**
     * Replaced in initComponents by the data manager of the acquisition edit panel when the two
     * differ. The image viewer, the circle-ROI action, panels and processors receive the final
     * one.
     */
    private UserEditableAcquisitionDataManager acquisitionDataManager;
    /**
     * Built on top of acquisitionDataManager. Processors and user macros get this one instead when
     * context modification in macros is enabled, and calibration processors always get it as well.
     */
    private UserEditableAcquisitionDataManager virtualAcquisitionDataManager;

    protected RendererController rendererController;
    protected BasicStringArrayTargetController parametersMacroController;
    protected UserMacrosManager userMacrosManager;
    protected AbstractDataSource<Boolean> userMacroReadySource;
    protected AbstractDataSource<File> userMacroSource;
    protected AbstractDataSource<String[]> userMacroParametersSource;

    protected IView imageDockingView;
    protected IView imageToolbarDockingView;
    protected IView operationTreeDockingView;
    protected IView operationViewerDockingView;
    protected IView fitAndUserMacrosViewerDockingView;
    protected IView operationToolbarDockingView;
    protected IView operationFitParamsPanelDockingView;
    protected IView resultCurvesDockingView;

    protected JPanel fitAndUserMacrosPanel;

    protected boolean colorsEnabled;
    protected boolean fitEnabled;

    protected final TransformationManager transformationManager;
    protected final FormulaImporter formulaImporter;
    protected final FitImporter customFitImporter;

    protected final PersistingKeysManager persistingKeysManager;

    /**
     * Set only by loadLastUsedPathFile. writeLastUsedPathsFile writes nothing while it is null.
     */
    protected String lastUsedPathsFile;

    /**
     * Collects the directory arguments keyed by identifier, plus "WorkingPath=". It is cleared
     * when no last-used-paths file is given. Otherwise the file's entries are read over it, so a
     * file value replaces an argument value under the same key.
     */
    protected Map<String, String> pathsArgMap = new TreeMap<String, String>();

    /**
     * Uses the current directory as the source path.
     */
    public AbstractImageReducer() {
        this(".");
    }

    /**
     * Passes null for every collaborator and no image modes. initComponents and initMediators then
     * create their own position source, file, position and scan controllers.
     */
    public AbstractImageReducer(String sourcePath) {
        this(null, sourcePath, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Order matters here: the super call sets applicationId and messageManager, which the
     * importers use. formulaImporter must exist before transformationManager, and
     * transformationManager before generateChartManager and generateResultCurvesChartManager,
     * which both receive it. initialize() runs last so that every final manager is ready for the
     * init methods.
     */
    public AbstractImageReducer(String applicationId, String sourcePath, AcquisitionManager acquisitionManager,
            AcquisitionLoadingView acquisitionLoadingView, LogPanel logPanel, UriTransmitter uriTransmitter,
            UriView uriView, BasicTextTargetController textTargetController, BasicUriController uriController,
            BasicFileTargetController cdmFileController, PositionView positionView,
            CDMPositionController cdmPositionController, AbstractDataSource<int[]> positionSource,
            BasicAcquisitionController acquisitionController, ScanController scanController,
            ScanExplorer scanExplorer, BasicExperimentConfigController configController,
            ADockingManager dockingManager, QuickMenuBar menuBar,
            ProgressDialogContainer progressDialogContainer, IImageMode... imageModes) {
        super(applicationId, sourcePath, textTargetController, configController, acquisitionController, uriController,
                uriTransmitter, uriView, positionView, scanExplorer, acquisitionManager, acquisitionLoadingView,
                logPanel, dockingManager, menuBar, progressDialogContainer, false);
        operationManager = new OperationManager();
        panelTypeManager = new PanelTypeManager();
        parametersPanelManager = new ParametersPanelManager();
        processorManager = new ProcessorManager();
        argumentProcessors = new ArrayList<IArgumentProcessor>();
        colorsEnabled = true;
        fitEnabled = true;
        wasImageVisible = true;
        multiLoadingImageDisplayMode = MultiLoadingImageDisplayMode.FULL;
        formulaImporter = new FormulaImporter(this.applicationId, messageManager, getExpressionParserClass());
        customFitImporter = new FitImporter(this.applicationId, messageManager, getExpressionParserClass());
        customFitImporter.addFormulaImporterListener(new CustomFitImporterListener());
        // Needs formulaImporter, created just above.
        transformationManager = new TransformationManager(this.applicationId, messageManager, formulaImporter);
        fileController = cdmFileController;
        this.cdmPositionController = cdmPositionController;
        this.scanController = scanController;
        stepCheckerController = new BasicStepCheckerTargetController();
        this.imageModes = imageModes;
        this.positionSource = positionSource;
        // Null by default. Subclasses may return one, and it is then shared by both chart managers
        // and, in initComponents, by the fit manager.
        chartConfigurator = generateChartConfigurator();
        chartManager = generateChartManager();
        chartManager.setConfigurator(chartConfigurator);
        resultCurvesChartManager = generateResultCurvesChartManager();
        resultCurvesChartManager.setConfigurator(chartConfigurator);
        resultCurvesChartManager.setErrorVisibleByDefault(true);
        resultCurvesChartManager.setMainChartName(messageManager.getMessage("ImPro.Data.Chart.ResultCurves.Main"));
        // The message is formatted once with "1" and once with "2" to name the two Y axes of the
        // result-curves chart.
        resultCurvesChartManager.setY1AxisName(String.format(messageManager.getMessage("ImPro.Fit.Result.Curves.Axis.Y"),
                Integer.toString(1)));
        resultCurvesChartManager.setY2AxisName(String.format(messageManager.getMessage("ImPro.Fit.Result.Curves.Axis.Y"),
                Integer.toString(2)));
        // Result-curve X values are kept in the order they arrive instead of being sorted.
        resultCurvesChartManager.setXDataSorted(false);
        persistingKeysManager = new PersistingKeysManager();
        initialize();
    }

    /**
     * Setup file name looked up in the user-macro parameters directory, and also the name of the
     * bundled resource copied there when the file is missing.
     */
    protected String getDefaultParametersUserMacroFile() {
        return DEFAULT_PARAMETERS_USER_MACRO_FILE;
    }

    protected String getDefaultParametersUserMacroPackage() {
        return DEFAULT_PARAMETERS_USER_MACRO_LOCATION;
    }

    /**
     * Null by default. Passed to MenuBarManager, which may restrict the contextual data shown.
     */
    protected String[] getVisibleContextualData() {
        return null;
    }

    /**
     * Builds every component in dependency order: data managers, then the context, ROI and image
     * managers, then the viewer and its toolbars, then operation and macro views, actions and
     * menus. Several setters link objects created one after the other because they refer to each
     * other, so reordering these steps can hand a null to a constructor.
     */
    @Override
    protected void initComponents() {
        // Application messages are layered over the defaults before any label below is read.
        messageManager.pushProperties(defaultMessageManager);
        acquisitionDataManager = new UserEditableAcquisitionDataManager();
        // The virtual manager wraps the real one, so it must be built second.
        virtualAcquisitionDataManager = new UserEditableAcquisitionDataManager(acquisitionDataManager);
        contextManager = new ContextManager(applicationId, messageManager, processorManager, operationController,
                acquisitionDataManager);
        imageRoiManager = new ImageRoiManager();
        imageManager = new ImageManager(applicationId, messageManager, imageRoiManager, contextManager);
        // The context manager and the image manager refer to each other, so the back reference is
        // set after both exist.
        contextManager.setImageManager(imageManager);
        contextManager.setOperationManager(operationManager);
        maskDirectorySource = new BasicDataSource<File>(null);
        progressionManager = new ProgressionManager(progressDialogContainer, dockingManager.getDockingArea());
        contextManager.setProgressionManager(progressionManager);
        // Image data is added to what the acquisition manager loads.
        acquisitionManager.addLoadableData(LoadableData.IMAGES);
        // When no position source was given, a local one is made. Its duplication test is off so
        // that setting the same position again is not dropped.
        if (positionSource == null) {
            positionSource = new BasicDataSource<int[]>(null);
            ((BasicDataSource<int[]>) positionSource).setIgnoreDuplicationTest(true);
        }
        // Overridable factory. prepareImageViewer installs the pixel-centre mask manager before
        // the viewer is configured.
        imageViewer = generateImageViewer();
        prepareImageViewer(imageViewer);
        imageViewer.setOperationManager(operationManager);
        imageViewer.setProcessorManager(processorManager);
        imageViewer.setImageRoiManager(imageRoiManager);
        if (imageModes != null) {
            for (IImageMode mode : imageModes) {
                imageViewer.registerMode(mode);
            }
        }
        imageViewer.setApplicationId(applicationId);
        imageViewer.setCometeBackground(ColorTool.getCometeColor(ImProUtils.IMAGE_COLOR));
        imageViewer.setAlwaysFitMaxSize(true);
        // The viewer starts in "ImageModePx". Other modes come from imageModes and from
        // mode-providing plug-ins.
        imageViewer.setImageMode("ImageModePx");
        // Lets propertyChange receive the viewer's mask-loaded and sector-changed events.
        imageViewer.addPropertyChangeListener(this);
        // The context manager works on the viewer's own mask controller, ROI manager and mask
        // manager, not on copies it makes itself.
        contextManager.setMaskController(imageViewer.getMaskController());
        contextManager.setRoiManager(imageViewer.getRoiManager());
        contextManager.setMaskManager(imageViewer.getMaskManager());
        // Drives loading of several URIs into the viewer. Its multi-loading flag is wired to many
        // targets in connectMediators.
        multiUriManager = new MultiUriManager(imageViewer, messageManager, uriView, scanExplorer,
                progressDialogContainer);
        multiLoaderFacade = new MultiLoaderFacade();
        loadingActivator = new LoadingActivator();
        // See the field: repeated plug-in strings must still reach macrosPanel.
        imageViewerPluginsDataSource = new BasicDataSource<String>(null);
        ((BasicDataSource<String>) imageViewerPluginsDataSource).setIgnoreDuplicationTest(true);
        // imageLoader wraps the viewer and is the component placed in the panel. It shows the
        // loading text while linked to the image-loading flag; see
        // setDisplayImageLoadingAnimation.
        imageLoader = new TargetLoadingPanel<ImageViewer>(imageViewer);
        imageLoader.setLoadingText(messageManager.getMessage("ImPro.Image.Load"));
        imageLoader.setBackground(ImProUtils.IMAGE_COLOR);
        maskErrorActivator = new MaskErrorActivator();
        operationIndexDataSource = new BasicDataSource<Number>(null);
        // The operation view gets a separate docking area, bordered with the operation colour, and
        // shares the chart managers, the persisting-keys manager and the context manager built
        // above.
        String applicationName = getApplicationName();
        operationView = new OperationView(messageManager, defaultMessageManager, applicationId, applicationName,
                getApplicationNameWithVersion(), dockingManager.createNewDockingArea(ImProUtils.OPERATION_BORDER_COLOR),
                dockingManager, dockingManager.getViewFactory(), chartManager, resultCurvesChartManager,
                operationManager, operationController, transformationManager, persistingKeysManager, contextManager);
        // The fit manager shares the same chart configurator as the two chart managers.
        operationView.getFitManager().setConfigurator(chartConfigurator);
        operationView.setProgressDialogContainer(progressDialogContainer);
        // Both chart managers read curves from the operation tree, so the tree is passed as soon
        // as the view exists.
        chartManager.setOperationTree(operationView.getOperationTree());
        resultCurvesChartManager.setOperationTree(operationView.getOperationTree());
        // Opens the macro management dialog, which is created on first use.
        macroEditionAction = new AbstractAction() {
            protected static final long serialVersionUID = -3020489381624807705L;

            @Override
            public void actionPerformed(ActionEvent e) {
                showMacroDialog();
            }
        };
        macroEditionAction.putValue(Action.NAME, messageManager.getMessage("ImPro.Image.Macro"));
        macroEditionAction.putValue(Action.SMALL_ICON, ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro"));
        userContextDataDirectorySource = new BasicDataSource<File>(null);
        userMacroParametersSource = new BasicDataSource<String[]>(null);
        // Builds the plug-in, parameter-panel and editor menus. Most directory editors linked in
        // connectMediators are obtained from this manager.
        menuBarManager = new MenuBarManager(applicationId, getApplicationName(), getDefaultContextDataResourcePath(),
                getDefaultContextDataFileName(), messageManager, imageViewer, menuBar, operationManager,
                processorManager, parametersPanelManager, panelTypeManager, acquisitionDataManager, contextManager,
                getVisibleContextualData());
        // Use the data edit panel's acquisitionDataManager when it differs from the one created here
        AbstractDataEditPanel<?> panel = menuBarManager.getDataEditPanel();
        // Only direct children of the edit panel are examined for the "ZBin" names below.
        // Components nested deeper keep their visibility.
        if (panel instanceof AcquisitionDataEditPanel) {
            if (!acquisitionDataManager.equals(((AcquisitionDataEditPanel) panel).getDataManager())) {
                acquisitionDataManager = (UserEditableAcquisitionDataManager) ((AcquisitionDataEditPanel) panel)
                        .getDataManager();
            }
            for (Component comp : panel.getComponents()) {
                String name = comp.getName();
                if ((name != null) && (name.startsWith("ZBin") || name.endsWith("ZBin"))) {
                    // keep components names with name ending with
                    // "ZBin" or starting with "ZBin" but hide them
                    comp.setVisible(false);
                }
            }
        }
        // From here on acquisitionDataManager is final, so the viewer gets the version chosen
        // above.
        imageViewer.setAcquisitionDataManager(acquisitionDataManager);
        menuBar.addSeparator(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"),
                messageManager.getMessage("ImPro.Menu.Images"));
        // group making these actions mutually exclusive in the menu bar
        String multiLoadingActionGroup = "multiImageLoading-" + applicationId;
        // The three loading-display actions share one group, so selecting one deselects the
        // others. The starting selection, FULL, matches the field's default. Choosing an action
        // calls setMultiLoadingImageDisplayMode, which selects that same action again and changes
        // nothing more.
        keepViewerRenderingAction = new AbstractActionExt() {
            private static final long serialVersionUID = 6422343516302246101L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setMultiLoadingImageDisplayMode(MultiLoadingImageDisplayMode.FULL);
            }
        };
        keepViewerRenderingAction.setName(messageManager.getMessage("ImPro.Image.Load.Multi.Visible.Text"));
        keepViewerRenderingAction
                .setShortDescription(messageManager.getMessage("ImPro.Image.Load.Multi.Visible.Tooltip"));
        keepViewerRenderingAction.setStateAction();
        keepViewerRenderingAction.setGroup(multiLoadingActionGroup);
        keepViewerRenderingAction.setSelected(true);
        menuBar.addAction(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"),
                keepViewerRenderingAction);
        // Selected when painting should stop during multi-image loading.
        autoStopViewerRenderingAction = new AbstractActionExt() {
            private static final long serialVersionUID = 3373730124781592345L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setMultiLoadingImageDisplayMode(MultiLoadingImageDisplayMode.NO_RENDERING);
            }
        };
        autoStopViewerRenderingAction.setName(messageManager.getMessage("ImPro.Image.Load.Multi.NoRender.Text"));
        autoStopViewerRenderingAction
                .setShortDescription(messageManager.getMessage("ImPro.Image.Load.Multi.NoRender.Tooltip"));
        autoStopViewerRenderingAction.setStateAction();
        autoStopViewerRenderingAction.setGroup(multiLoadingActionGroup);
        autoStopViewerRenderingAction.setSelected(false);
        menuBar.addAction(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"),
                autoStopViewerRenderingAction);
        // Selected when the image view should be hidden during multi-image loading.
        autoHideViewerAction = new AbstractActionExt() {
            private static final long serialVersionUID = -461319908229348865L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setMultiLoadingImageDisplayMode(MultiLoadingImageDisplayMode.HIDDEN);
            }
        };
        autoHideViewerAction.setName(messageManager.getMessage("ImPro.Image.Load.Multi.Hide.Text"));
        autoHideViewerAction.setShortDescription(messageManager.getMessage("ImPro.Image.Load.Multi.Hide.Tooltip"));
        autoHideViewerAction.setStateAction();
        autoHideViewerAction.setGroup(multiLoadingActionGroup);
        autoHideViewerAction.setSelected(false);
        menuBar.addAction(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"), autoHideViewerAction);
        // These two grouped actions do nothing when performed; their effect is in setSelected. The
        // "show" action passes its state to the operation view and the "do not show" action passes
        // the opposite, so both starting calls below, setSelected(true) and setSelected(false),
        // leave auto-display on.
        String displayResultsActionGroup = "displayResults-" + applicationId;
        displayResultsAction = new AbstractActionExt() {
            private static final long serialVersionUID = -3685368732837772098L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // do nothing
            }

            // Overridden so that group toggling, which calls setSelected, also updates the
            // operation view.
            @Override
            public synchronized void setSelected(boolean newValue) {
                super.setSelected(newValue);
                operationView.setAutoDisplayResults(newValue);
            }
        };
        displayResultsAction.setName(messageManager.getMessage("ImPro.Operation.Result.Show"));
        displayResultsAction.setStateAction();
        displayResultsAction.setGroup(displayResultsActionGroup);
        displayResultsAction.setSelected(true);
        menuBar.addSeparator(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"),
                messageManager.getMessage("ImPro.Menu.1D"));
        menuBar.addAction(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"), displayResultsAction);
        doNotDisplayResultsAction = new AbstractActionExt() {
            private static final long serialVersionUID = 5884791203135487548L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // do nothing
            }

            @Override
            public synchronized void setSelected(boolean newValue) {
                super.setSelected(newValue);
                operationView.setAutoDisplayResults(!newValue);
            }
        };
        doNotDisplayResultsAction.setName(messageManager.getMessage("ImPro.Operation.Result.Show.Not"));
        doNotDisplayResultsAction.setStateAction();
        doNotDisplayResultsAction.setGroup(displayResultsActionGroup);
        doNotDisplayResultsAction.setSelected(false);
        menuBar.addAction(defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display"),
                doNotDisplayResultsAction);
        // Registers this viewer and this plug-in list manager under applicationId, so plug-ins
        // looked up by that id act on this window.
        ImageJManager.setActivatedImageViewer(applicationId, imageViewer);
        ImageJManager.setActivatedPluginListManager(applicationId, menuBarManager);
        shapeTarget = new ShapeTarget();
        positionProgressTarget = new PositionProgressTarget();
        // Created lazily by showMacroDialog.
        macroManagementDialog = null;
        macroManager = new MacroManager(imageViewer, messageManager);
        macroManager.setPluginListManager(menuBarManager);
        contextManager.setMacroManager(macroManager);
        macrosPanel = new MacrosPanel(messageManager, macroManager, imageViewer);
        // ACTIONS
        applyAction = new ApplySingleAction(applicationId, imageViewer, operationManager, macroManager, messageManager,
                progressDialogContainer);
        // The single-image apply action gets a "go" icon decorated at its bottom right.
        applyAction.putValue(Action.SHORT_DESCRIPTION, messageManager.getMessage("ImPro.Image.Macro.Run.Tooltip"));
        DecorableIcon applyIcon = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.View.Go",
                "ImPro.View.Decoration.Plugin");
        applyIcon.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        applyIcon.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        applyAction.putValue(Action.SMALL_ICON, applyIcon);
        // Must exist before generateApplyAllAction(CASE_FILE), which passes this source to the
        // file action.
        macroFileSource = new BasicDataSource<File>(null);
        // Each cast matches the class that generateApplyAllAction builds for that case, so a
        // subclass that overrides the factory must keep those classes.
        applyFileAllAction = (ApplyMacroFileAllImagesAction) generateApplyAllAction(CASE_FILE);
        applyTextAllAction = (ApplyMacroTextAllImagesAction) generateApplyAllAction(CASE_MACRO);
        loadAllImagesAction = (LoadAllImagesAction) generateApplyAllAction(CASE_IMAGE);
        globalResultAction = new GlobalResultAction(operationManager);
        globalResultAction.setName(messageManager.getMessage("ImPro.Image.Macro.Run.Global.Text"));
        globalResultAction.setShortDescription(messageManager.getMessage("ImPro.Image.Macro.Run.Global.Tooltip"));
        // PANELS
        imageToolbarPanel = createImageToolbarPanel();
        // Horizontal scrolling is disabled, and each resize revalidates the toolbar so that it
        // lays out again for the new width.
        imageToolbarScrollPane = new JScrollPane(imageToolbarPanel);
        imageToolbarScrollPane.setBackground(ImProUtils.IMAGE_COLOR);
        imageToolbarScrollPane.getHorizontalScrollBar().setBackground(ImProUtils.IMAGE_COLOR);
        imageToolbarScrollPane.getVerticalScrollBar().setBackground(ImProUtils.IMAGE_COLOR);
        imageToolbarScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        imageToolbarScrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                imageToolbarPanel.revalidate();
            }
        });
        imageViewerToolbarPanel = new ImageViewerToolbarPanel(messageManager, imageViewer);
        imageViewerToolbarPanel.setBackground(ImProUtils.IMAGE_COLOR);
        imageViewerToolbarPanel.getCircleRoiAction().setAcquisitionDataManager(acquisitionDataManager);
        imageViewerToolbarScrollPane = new JScrollPane(imageViewerToolbarPanel);
        // Resizes the viewer-toolbar scroll pane to the toolbar's preferred height, plus the
        // horizontal scrollbar's height when that bar is showing, plus 3 pixels. For example, a
        // 32-pixel toolbar with a 15-pixel bar gives 50, and 35 without the bar. It listens on the
        // scroll pane and on its scrollbar, so the bar appearing or disappearing also triggers it.
        ComponentAdapter adapter = new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                resize();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                resize();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                resize();
            }

            protected void resize() {
                // Clearing the preferred size first makes getPreferredSize return a computed size
                // instead of the height fixed by the previous call.
                imageViewerToolbarScrollPane.setPreferredSize(null);
                Dimension size = imageViewerToolbarScrollPane.getPreferredSize();
                Dimension barSize = imageViewerToolbarScrollPane.getHorizontalScrollBar().getSize();
                Dimension compSize = null;
                Component comp = imageViewerToolbarScrollPane.getViewport().getView();
                if (comp != null) {
                    compSize = comp.getPreferredSize();
                }
                // When the viewport has no view, only a revalidation and repaint occur.
                if (compSize != null) {
                    if (imageViewerToolbarScrollPane.getHorizontalScrollBar().isVisible()
                            && imageViewerToolbarScrollPane.getHorizontalScrollBar().isShowing()) {
                        size = new Dimension(size.width, compSize.height + barSize.height + 3);
                    } else {
                        size = new Dimension(size.width, compSize.height + 3);
                    }
                    imageViewerToolbarScrollPane.setPreferredSize(size);
                }
                imageViewerToolbarScrollPane.revalidate();
                imageViewerPanel.revalidate();
                imageViewerPanel.repaint();
            }
        };
        imageViewerToolbarScrollPane.addComponentListener(adapter);
        imageViewerToolbarScrollPane.getHorizontalScrollBar().addComponentListener(adapter);
        imageViewerToolbarScrollPane.setBackground(ImProUtils.IMAGE_COLOR);
        imageViewerToolbarScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        imageViewerToolbarScrollPane.getHorizontalScrollBar().setBackground(ImProUtils.IMAGE_COLOR);
        imageViewerToolbarScrollPane.getVerticalScrollBar().setBackground(ImProUtils.IMAGE_COLOR);
        // The viewer toolbar sits on top and imageLoader, which holds the viewer, fills the rest.
        imageViewerPanel = new JPanel(new BorderLayout());
        imageViewerPanel.add(imageViewerToolbarScrollPane, BorderLayout.NORTH);
        imageViewerPanel.add(imageLoader, BorderLayout.CENTER);
        globalResultForcedValue = null;
        // Any failure while clearing the macro file is logged at SEVERE and does not stop
        // initialisation.
        try {
            macroFileSource.setData(null);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to set macroFileSource", e);
        }
        macroDirectorySource = new BasicDataSource<File>(null);
        macrosDirectoryTarget = new MacrosDirectoryTarget();
        userMacroDirectorySource = new BasicDataSource<File>(null);
        macroActivator = new MacroActivator();
        // Receives the shared file and boolean controllers and the user-macro directory source, so
        // that it can wire its own links in connectMediators.
        userMacrosManager = new UserMacrosManager(applicationId, getApplicationNameWithVersion(), messageManager,
                operationView.getOperationTree(), operationManager, getChartManager(), fileController,
                booleanController, userMacroDirectorySource);
        // The spectrum input button is hidden for macros run from this application.
        userMacrosManager.setHideSpectrumInputButtonForMacro(true);
        operationView.setUserMacrosManager(userMacrosManager);
        operationView.getOperationTree().addTreeSelectionListener(
                new OperationTreeMacroInfoUpdater(applicationId, messageManager, userMacrosManager));
        fitDirectorySource = new BasicDataSource<File>(null, null);
        userFitDirectorySource = new BasicDataSource<File>(null, null);
        formulaDirectorySource = new BasicDataSource<File>(null, null);
        fitDirectoryTarget = new FitDirectoryTarget();
        // Grid of one column: row 0 holds the user-macros view, row 1 the quick-fit view, and row
        // 2 the preview-fit button. All rows have weighty 0, so the panel takes only the height it
        // needs.
        fitAndUserMacrosPanel = new JPanel(new GridBagLayout());
        fitAndUserMacrosPanel.setBackground(ImProUtils.OPERATION_COLOR);
        GridBagConstraints userMacrosViewConstraints = new GridBagConstraints();
        userMacrosViewConstraints.fill = GridBagConstraints.BOTH;
        userMacrosViewConstraints.gridx = 0;
        userMacrosViewConstraints.gridy = 0;
        userMacrosViewConstraints.weightx = 1;
        userMacrosViewConstraints.weighty = 0;
        fitAndUserMacrosPanel.add(userMacrosManager.getUserMacrosView(), userMacrosViewConstraints);
        // The clone keeps the fill and the weights; only the row changes.
        GridBagConstraints quickFitViewConstraints = (GridBagConstraints) userMacrosViewConstraints.clone();
        quickFitViewConstraints.gridy = 1;
        fitAndUserMacrosPanel.add(operationView.getQuickFitView(), quickFitViewConstraints);
        GridBagConstraints previewFitButtonConstraints = new GridBagConstraints();
        previewFitButtonConstraints.fill = GridBagConstraints.NONE;
        previewFitButtonConstraints.gridx = 0;
        previewFitButtonConstraints.gridy = 2;
        // The button keeps its own size, anchored left with a 10-pixel top inset and a 5-pixel
        // left inset.
        previewFitButtonConstraints.weightx = 0;
        previewFitButtonConstraints.weighty = 0;
        previewFitButtonConstraints.anchor = GridBagConstraints.WEST;
        previewFitButtonConstraints.insets = new Insets(10, 5, 0, 0);
        fitAndUserMacrosPanel.add(operationView.getPreviewFitButton(), previewFitButtonConstraints);
        // Custom generic menu bar configuration
        menuBar.addAction(messageManager.getMessage("ImPro.Menu.Tools"), macroEditionAction);
        // The Tools menu gets an icon and is moved to position 2 in the menu bar.
        menuBar.setMenuIcon(messageManager.getMessage("ImPro.Menu.Tools"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Tools"));
        menuBar.setMenuPosition(messageManager.getMessage("ImPro.Menu.Tools"), 2);
        menuBar.setLast("");
        // Custom pluginList configuration
        menuBarManager.registerPluginCompatibility(new LoadMaskPlugin2());
        // Ten "2" variants of the mask, ROI, shape and sector plug-ins are declared compatible
        // with the menus before any plug-in is registered. registerPlugin later gets a panel type
        // of -1 or more back for such plug-ins and reuses the panel registered for that type.
        menuBarManager.registerPluginCompatibility(new InsideValidation2());
        menuBarManager.registerPluginCompatibility(new OutsideValidation2());
        menuBarManager.registerPluginCompatibility(new RoiSelection2());
        menuBarManager.registerPluginCompatibility(new MakeCirclePlugin2());
        menuBarManager.registerPluginCompatibility(new DisplayMask2());
        menuBarManager.registerPluginCompatibility(new Intersection2());
        menuBarManager.registerPluginCompatibility(new LoadMaskAddPlugin2());
        menuBarManager.registerPluginCompatibility(new MakeShapePlugin2());
        menuBarManager.registerPluginCompatibility(new SetSectorPlugin2());
        // About configuration
        OpenAboutAction aboutAction = getMenuBarManager().getAboutAction();
        // The About dialog background uses the overridable logo settings: mosaic drawing at 0.3
        // alpha on white by default.
        aboutAction.setAboutBackground(getLogo(), getLogoDrawType(), getLogoAlpha(), getLogoBackground());
        aboutAction.setTopLogo(getTopLogo());
        // Remove image context menu item (if required)
        if (!isMultiThreadingAllowed()) {
            // When multithreading is not allowed, the image-context item is removed from the Edit
            // menu by the title of its panel.
            menuBar.removeItem(messageManager.getMessage("ImPro.Menu.Edit"),
                    menuBarManager.getImageContextPanel().getTitle());
        }
    }

    /**
     * Overridable. It must be called after the single, file, text, load-all and global-result
     * actions exist, because they are passed here.
     */
    protected ImageToolbarPanel createImageToolbarPanel() {
        return new ImageToolbarPanel(messageManager, menuBar.getActionContainerFactory(), operationManager, applyAction,
                applyFileAllAction, applyTextAllAction, loadAllImagesAction, globalResultAction);
    }

    /**
     * Called from updateFromApplicationArguments after the macro-context flag is set and before
     * plug-in arguments are dispatched, because registerPlugin fills argumentProcessors and picks
     * each processor's data manager from that flag. Each plug-in goes through registerPlugin and
     * each user macro through registerUserMacro.
     */
    protected void registerPlugins() {
        // Plugins registration
        menuBar.addSeparator(messageManager.getMessage("ImPro.Menu.2D"));
        registerPlugin(new Integration2D());
        registerPlugin(new CenterOfMass());
        registerPlugin(new XProjection());
        registerPlugin(new MeanXProjection());
        registerPlugin(new ZProjection());
        registerPlugin(new MeanZProjection());
        registerPlugin(new TiltedCircleGathering());
        registerPlugin(new ClearLog());
        registerPlugin(new ExternalWorker());
        // User macros registration
        String defaultScaleName = operationView.getDefaultScale().getShortName(messageManager);
        // Most averaging and summing macros also get the default scale's short name from the
        // operation view.
        registerUserMacro(new AverageSpectraOld(applicationId, messageManager, userMacrosManager));
        registerUserMacro(new AverageSpectraWithStatisticalError(applicationId, messageManager, userMacrosManager,
                defaultScaleName));
        registerUserMacro(new AverageSpectraWithVarianceError(applicationId, messageManager, userMacrosManager,
                defaultScaleName));
        registerUserMacro(new SubtractSpectra(applicationId, messageManager, userMacrosManager));
        registerUserMacro(new SumSpectraMacro(applicationId, messageManager, userMacrosManager, defaultScaleName));
    }

    /**
     * Creates the controllers that do not come from the constructor. Controllers given by the
     * caller are kept, so several windows can share them.
     */
    @Override
    protected void initMediators() {
        super.initMediators();
        if (fileController == null) {
            fileController = new BasicFileTargetController();
        }
        if (cdmPositionController == null) {
            cdmPositionController = new CDMPositionController();
        }
        if (scanController == null) {
            scanController = new ScanController();
        }
        imageController = new ImageController();
        imageCtxController = new ImageContextController();
        operationController = new OperationController(operationManager);
        operationIndexController = new BasicNumberTargetController();
        rendererController = new RendererController();
        // First initialisation of the renderer links is allowed.
        rendererController.setFirstInitAllowed(true);
        booleanController = new BasicBooleanTargetController();
        revertBooleanController = new RevertBooleanTargetController();
        parametersMacroController = new BasicStringArrayTargetController();
        // Clearing the log also sends a "clearLogArea" filter string to macrosPanel. The null
        // check covers a click before macrosPanel is built.
        logPanel.addClearButtonListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (macrosPanel != null) {
                    macrosPanel.setText(RoiAndPluginUtil.plugInFilterToString("clearLogArea", null));
                }
            }
        });
    }

    /**
     * Wires each data source to all of its targets. In registerPlugin some links are removed and
     * added again around a new processor, so that the processor is added ahead of the existing
     * targets in the controller's link order.
     */
    @Override
    protected void connectMediators() {
        super.connectMediators();
        // Each position change reaches the image manager, the position view, the progress target,
        // and the data edit panel when it takes positions.
        cdmPositionController.addLink(positionSource, imageManager);
        cdmPositionController.addLink(positionSource, positionView);
        cdmPositionController.addLink(positionSource, positionProgressTarget);
        AbstractDataEditPanel<?> dataEditpanel = menuBarManager.getDataEditPanel();
        if (dataEditpanel instanceof IPositionTarget) {
            cdmPositionController.addLink(positionSource, (IPositionTarget) dataEditpanel);
        }
        // Each scan change reaches the ROI, position, stack-shape, acquisition data,
        // persisted-key, operation and image targets.
        scanController.addLink(scanExplorer.getScanDataSource(), imageRoiManager);
        scanController.addLink(scanExplorer.getScanDataSource(), positionView);
        scanController.addLink(scanExplorer.getScanDataSource(), shapeTarget);
        scanController.addLink(scanExplorer.getScanDataSource(), acquisitionDataManager);
        scanController.addLink(scanExplorer.getScanDataSource(), persistingKeysManager);
        scanController.addLink(scanExplorer.getScanDataSource(), operationController);
        scanController.addLink(scanExplorer.getScanDataSource(), imageManager);
        // Each new image goes to the viewer and to the macro manager; the image context goes only
        // to the viewer.
        imageController.addLink(imageManager.getImageSource(), imageViewer);
        imageController.addLink(imageManager.getImageSource(), macroManager);
        imageCtxController.addLink(imageManager.getCtxLastImageSource(), imageViewer);
        textTargetController.addLink(imageManager.getImageNameSource(), imageViewer);
        textTargetController.addLink(imageViewerPluginsDataSource, macrosPanel);
        // Each directory source reaches both its functional target and the menu editor that shows
        // or edits it.
        fileController.addLink(macroFileSource, macroManager);
        fileController.addLink(macroFileSource, imageToolbarPanel.getBrowseMacroPanel());
        fileController.addLink(maskDirectorySource, imageViewer.getMaskController());
        fileController.addLink(maskDirectorySource, menuBarManager.getMaskDirectoryEditor());
        fileController.addLink(macroDirectorySource, macrosDirectoryTarget);
        fileController.addLink(macroDirectorySource, imageToolbarPanel.getBrowseMacroPanel());
        fileController.addLink(macroDirectorySource, menuBarManager.getMacrosDirectoryEditor());
        fileController.addLink(userMacroDirectorySource, menuBarManager.getUserMacrosDirectoryEditor());
        fileController.addLink(userContextDataDirectorySource, menuBarManager.getContextDataFileManagementPanel());
        fileController.addLink(userContextDataDirectorySource, menuBarManager.getUserContextDataDirectoryEditor());
        fileController.addLink(fitDirectorySource, fitDirectoryTarget);
        fileController.addLink(fitDirectorySource, menuBarManager.getFitDirectoryEditor());
        fileController.addLink(formulaDirectorySource, menuBarManager.getFormulaDirectoryEditor());
        fileController.addLink(formulaDirectorySource, formulaImporter);
        fileController.addLink(userFitDirectorySource, customFitImporter);
        fileController.addLink(userFitDirectorySource, menuBarManager.getUserFitDirectoryEditor());
        // The multi-loading flag drives the loading activator, progress, position progress,
        // operation view, image, macro and context managers.
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), loadingActivator);
        booleanController.addLink((AbstractDataSource) imageManager.getImageLoadingSouce(), imageLoader);
        booleanController.addLink(imageManager.getStackLoadingSource(), multiUriManager);
        booleanController.addLink(acquisitionLoadingView.getLoadingSource(), positionView.getLoadingTarget());
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), progressionManager);
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), positionProgressTarget);
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), operationView);
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), imageManager);
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), macroManager);
        booleanController.addLink(multiUriManager.getMultiLoadingSource(), contextManager);
        // These targets are driven through revertBooleanController rather than booleanController,
        // from the acquisition loading flag, the multi-loading flag and the single-apply action's
        // loading flag. LoadingActivator removes the acquisition-to-URI-view link below while
        // multi-loading is true.
        revertBooleanController.addLink(acquisitionLoadingView.getLoadingSource(), uriView);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), uriView);
        revertBooleanController.addLink((AbstractDataSource) imageManager.getImageLoadingSouce(), maskErrorActivator);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), maskErrorActivator);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), positionView);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), macroActivator);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), imageToolbarPanel);
        revertBooleanController.addLink(multiUriManager.getMultiLoadingSource(), imageViewerToolbarPanel);
        revertBooleanController.addLink(applyAction.getLoadingSource(), uriView);
        revertBooleanController.addLink(applyAction.getLoadingSource(), positionView);
        revertBooleanController.addLink(applyAction.getLoadingSource(), imageToolbarPanel);
        revertBooleanController.addLink(applyAction.getLoadingSource(), imageViewerToolbarPanel);
        // New user-macro results and fit results both reach the operation view through the
        // operation controller.
        operationController.addLink(userMacrosManager.getMacroSource(), operationView);
        operationController.addLink(operationView.getFitManager().getFitSource(), operationView);
        // The operation index is shared by the operation controller, the reset panel, the fit
        // manager, the user-macro manager, and later by plug-in processors that take it.
        operationIndexController.addLink(operationIndexDataSource, operationController);
        operationIndexController.addLink(operationIndexDataSource, menuBarManager.getOperationIndexResetPanel());
        operationIndexController.addLink(operationIndexDataSource, operationView.getFitManager());
        operationIndexController.addLink(operationIndexDataSource, userMacrosManager);
        parametersMacroController.addLink(userMacroParametersSource, userMacrosManager);
        rendererController.addLink(userMacrosManager.getRendererSource(), operationView);
        // The user-macro manager wires its own sources only after its parameter link above exists.
        userMacrosManager.connectMediators();
        stepCheckerController.addLink(multiUriManager.getStepCheckerSource(), imageManager);
    }

    public MultiUriManager getMultiUriManager() {
        return multiUriManager;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public ImProImageViewer getImageViewer() {
        return imageViewer;
    }

    /**
     * Subclasses return false to drop the image-context menu item in initComponents.
     */
    protected boolean isMultiThreadingAllowed() {
        return true;
    }

    public boolean isColorsEnabled() {
        return colorsEnabled;
    }

    /**
     * Takes effect at once through updateColors. During argument parsing it runs as soon as
     * "ColorsEnabled=" is read.
     */
    public void setColorsEnabled(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
        updateColors();
    }

    /**
     * When colours are on, each docking view that already exists gets its background; views still
     * null before initDockingViews are skipped. When colours are off, backgrounds are stripped
     * deeply from the panels, and the viewer panels and their docking areas take the image
     * toolbar's current background as a neutral colour.
     */
    protected void updateColors() {
        if (colorsEnabled) {
            if (uriDockingView != null) {
                uriDockingView.setViewBackground(uriView.getBackground());
            }
            if (energyScanDockingView != null) {
                energyScanDockingView.setViewBackground(scanExplorer.getBackground());
            }
            if (positionDockingView != null) {
                positionDockingView.setViewBackground(positionView.getBackground());
            }
            if (imageDockingView != null) {
                imageDockingView.setViewBackground(ImProUtils.IMAGE_COLOR);
            }
            if (imageToolbarDockingView != null) {
                imageToolbarDockingView.setViewBackground(ImProUtils.IMAGE_COLOR);
            }
            if (operationTreeDockingView != null) {
                operationTreeDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            if (operationViewerDockingView != null) {
                operationViewerDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            if (operationToolbarDockingView != null) {
                operationToolbarDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            if (logDockingView != null) {
                logDockingView.setViewBackground(GUIUtilities.MESSAGE_COLOR);
            }
            if (operationFitParamsPanelDockingView != null) {
                operationFitParamsPanelDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            if (resultCurvesDockingView != null) {
                resultCurvesDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            if (fitAndUserMacrosViewerDockingView != null) {
                fitAndUserMacrosViewerDockingView.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
        } else {
            ImProUtils.removeComponentDeepBackGround(operationView.getOperationTreeScrollPane());
            ImProUtils.removeComponentDeepBackGround(operationView.getFitResultParametersPanel());
            ImProUtils.removeComponentDeepBackGround(logPanel);
            ImProUtils.removeComponentDeepBackGround(imageToolbarScrollPane);
            imageViewer.setCometeBackground(null);
            ImProUtils.removeComponentDeepBackGround(imageLoader);
            ImProUtils.removeComponentDeepBackGround(imageViewerPanel);
            ImProUtils.removeComponentDeepBackGround(imageViewerToolbarPanel);
            ImProUtils.removeComponentDeepBackGround(imageViewerToolbarScrollPane);
            if (positionView != null) {
                ImProUtils.removeComponentDeepBackGround(positionView);
                positionView.setSliderViewBackGround(null);
                positionView.setSliderViewScrollColor(null);
                positionView.setBackground(null);
            }
            operationView.setCometeBackground(null);
            JComponent viewerPanel = operationView.getViewerPanel(), resultCurvesViewerPanel = operationView
                    .getResultCurvesViewerPanel();
            ImProUtils.removeComponentDeepBackGround(viewerPanel);
            ImProUtils.removeComponentDeepBackGround(resultCurvesViewerPanel);
            // One colour taken from the toolbar panel is used for both viewer panels and their
            // docking areas, so they match.
            Color bg = imageToolbarPanel.getBackground();
            viewerPanel.setBackground(bg);
            resultCurvesViewerPanel.setBackground(bg);
            // Docking
            dockingManager.setDockingAreaBeackground(viewerPanel, bg);
            dockingManager.setDockingAreaBeackground(resultCurvesViewerPanel, bg);
            operationView.setViewerPanelBackground(imageToolbarPanel.getBackground());
            ImProUtils.removeComponentDeepBackGround(scanExplorer);
            ImProUtils.removeComponentDeepBackGround(uriView);
            ImProUtils.removeComponentDeepBackGround(operationView.getButtonScrollPane());
            operationView.removeComponentDeepBackGround();
            ImProUtils.removeComponentDeepBackGround(fitAndUserMacrosPanel);
        }
    }

    public MultiLoadingImageDisplayMode getMultiLoadingImageDisplayMode() {
        return multiLoadingImageDisplayMode;
    }

    /**
     * Also shows or hides the quick-fit view right away, if it exists.
     */
    public void setFitEnabled(boolean enabled) {
        fitEnabled = enabled;
        changeViewSettingsForFits();
    }

    /**
     * Null becomes FULL. The matching grouped action is then selected, which deselects the other
     * two in the menu.
     */
    public void setMultiLoadingImageDisplayMode(MultiLoadingImageDisplayMode multiLoadingImageDisplayMode) {
        this.multiLoadingImageDisplayMode = multiLoadingImageDisplayMode == null ? MultiLoadingImageDisplayMode.FULL
                : multiLoadingImageDisplayMode;
        switch (this.multiLoadingImageDisplayMode) {
            case FULL:
                keepViewerRenderingAction.setSelected(true);
                break;
            case NO_RENDERING:
                autoStopViewerRenderingAction.setSelected(true);
                break;
            case HIDDEN:
                autoHideViewerAction.setSelected(true);
                break;
            default:
                // do nothing
                break;
        }
    }

    public ScanController getScanController() {
        return scanController;
    }

    public BasicBooleanTargetController getBooleanController() {
        return booleanController;
    }

    public RevertBooleanTargetController getRevertBooleanController() {
        return revertBooleanController;
    }

    public Boolean getGlobalResultForcedValue() {
        return globalResultForcedValue;
    }

    /**
     * Does nothing when the value is unchanged. With null, the toolbar handles the global-result
     * action again and the action is enabled. With a value, for example TRUE from
     * "GlobalResultForcedValue=true", the toolbar ignores the action, the action is disabled and
     * selected, and the operation manager is told to make global results.
     */
    public void setGlobalResultForcedValue(Boolean forcedValue) {
        if (!ObjectUtils.sameObject(forcedValue, globalResultForcedValue)) {
            globalResultForcedValue = forcedValue;
            if (forcedValue == null) {
                imageToolbarPanel.doNotIgnoreAction(globalResultAction);
                globalResultAction.setEnabled(true);
            } else {
                imageToolbarPanel.ignoreAction(globalResultAction);
                globalResultAction.setEnabled(false);
                globalResultAction.setSelected(forcedValue.booleanValue());
                operationManager.setMakeGlobalResult(forcedValue.booleanValue());
            }
        }
    }

    /**
     * Builds and decorates the apply-all action for CASE_FILE, CASE_MACRO or CASE_IMAGE. Only the
     * file case receives macroFileSource, and only the image case receives imageManager. Any other
     * case returns null without tooltip or icon.
     */
    protected AbstractApplyMacroAllImagesAction generateApplyAllAction(int actionCase) {
        AbstractApplyMacroAllImagesAction action;
        String tooltip;
        ImageIcon applyAllIcon;
        switch (actionCase) {
            case CASE_FILE:
                action = new ApplyMacroFileAllImagesAction(applicationId, imageViewer, operationManager,
                        multiLoaderFacade, macroManager, messageManager, progressDialogContainer, macroFileSource);
                tooltip = messageManager.getMessage("ImPro.Image.Macro.Run.All.Tooltip.File");
                applyAllIcon = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.View.Go.All",
                        "ImPro.View.Decoration.Plugin");
                ((DecorableIcon) applyAllIcon).setDecorationHorizontalAlignment(SwingConstants.RIGHT);
                ((DecorableIcon) applyAllIcon).setDecorationVerticalAlignment(SwingConstants.BOTTOM);
                break;
            case CASE_MACRO:
                action = new ApplyMacroTextAllImagesAction(applicationId, imageViewer, operationManager,
                        multiLoaderFacade, macroManager, messageManager, progressDialogContainer);
                tooltip = messageManager.getMessage("ImPro.Image.Macro.Run.All.Tooltip.Text");
                applyAllIcon = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Operation.Roi.Run");
                break;
            case CASE_IMAGE:
                action = new LoadAllImagesAction(applicationId, imageViewer, operationManager, multiLoaderFacade,
                        macroManager, messageManager, progressDialogContainer, imageManager);
                tooltip = messageManager.getMessage("ImPro.Image.Load.All");
                applyAllIcon = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.View.Go.All",
                        "ImPro.View.Decoration.Movie");
                ((DecorableIcon) applyAllIcon).setDecorationHorizontalAlignment(SwingConstants.RIGHT);
                ((DecorableIcon) applyAllIcon).setDecorationVerticalAlignment(SwingConstants.BOTTOM);
                break;
            default:
                action = null;
                tooltip = null;
                applyAllIcon = null;
                break;
        }
        if (action != null) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
            action.putValue(Action.SMALL_ICON, applyAllIcon);
        }
        return action;
    }

    @Override
    protected PositionView generatePositionView() {
        // Position changes are not announced when only the stack shape changes, and the slider
        // sends its value only when released, not while it is dragged.
        PositionView view = new ImageNamePositionView();
        view.setNotifyPositionChangedOnShapeChanged(false);
        view.setSliderViewBackGround(ImProUtils.IMAGE_COLOR);
        view.setSliderViewScrollColor(ImProUtils.IMAGE_COLOR);
        view.setBackground(ImProUtils.IMAGE_COLOR);
        view.setTitle(messageManager.getMessage("ImPro.Image.Stack"));
        view.setLoadingText(messageManager.getMessage("ImPro.Image.Stack.Load"));
        view.setContinuousSend(false);
        return view;
    }

    @Override
    protected ScanExplorer generateScanExplorer() {
        // The scan explorer takes the image colour as its overall background.
        ScanExplorer explorer = new ScanExplorer(applicationId);
        explorer.setGlobalBackground(ImProUtils.IMAGE_COLOR);
        return explorer;
    }

    @Override
    protected LogPanel generateLogPanel() {
        // Labels are localised only when messageManager already exists. Log entries are shown
        // newest first with their date.
        LogPanel logPanel = new LogPanel(true);
        logPanel.setBackground(GUIUtilities.MESSAGE_COLOR);
        if (messageManager != null) {
            logPanel.setClearText(messageManager.getMessage("ImPro.LogPanel.Clear"));
            logPanel.setSaveText(messageManager.getMessage("ImPro.LogPanel.Save"));
            logPanel.setSaveAsText(messageManager.getMessage("ImPro.LogPanel.SaveAs"));
        }
        logPanel.setLogFirst(true);
        logPanel.setPublishDate(true);
        return logPanel;
    }

    @Override
    protected String buildApplicationVersion() {
        return GUIUtilities.appendApplicationVersion(messageManager, new StringBuilder()).toString();
    }

    /**
     * Intended to get the name of the application
     * 
     * @return A {@link String}
     */
    public String buildApplicationName() {
        // The simple class name, so each subclass reports its own name.
        return getClass().getSimpleName();
    }

    public static String getTitle() {
        return TITLE;
    }

    @Override
    protected String getCopyright() {
        return new StringBuilder(messageManager.getMessage("ImPro.About.Copyright")).append(' ')
                .append(messageManager.getMessage("ImPro.About.Facility")).toString();
    }

    protected String getDefaultContextDataResourcePath() {
        return CONTEXT_DATA_RESOURCES_LOCATION;
    }

    protected String getDefaultContextDataFileName() {
        return CONTEXT_DATA_FILE_NAME;
    }

    /**
     * These five hooks supply the About dialog's background logo, top logo (none by default),
     * drawing type, opacity and background colour; subclasses override them.
     */
    protected ImageIcon getLogo() {
        return AboutDialog.DEFAULT_LOGO;
    }

    protected ImageIcon getTopLogo() {
        return null;
    }

    protected ImagePanel.DrawType getLogoDrawType() {
        return ImagePanel.DrawType.MOSAIC;
    }

    protected double getLogoAlpha() {
        return 0.3d;
    }

    protected Color getLogoBackground() {
        return Color.WHITE;
    }

    @Override
    protected Image getMainWindowImage() {
        // Uses the logo loaded once in SMALL_LOGO.
        return SMALL_LOGO.getImage();
    }

    @Override
    protected void initDockingViews(IViewFactory factory) {
        // forbiddenViews is read under its own lock. The operation view creates its own docking
        // views unless the operation viewer is forbidden. When the tree, viewer and toolbar are
        // all forbidden, the Tools and Operations menus and the data edit action are removed as
        // well.
        synchronized (forbiddenViews) {
            if (!forbiddenViews.contains(OPERATION_VIEWER_VIEW_ID)) {
                operationView.initDockingViews(colorsEnabled);
            }
            if (forbiddenViews.contains(OPERATION_TREE_VIEW_ID) && forbiddenViews.contains(OPERATION_VIEWER_VIEW_ID)
                    && forbiddenViews.contains(OPERATION_TOOLBAR_VIEW_ID)) {
                menuBar.removeMenu(messageManager.getMessage("ImPro.Menu.Tools"));
                menuBar.removeMenu(messageManager.getMessage("ImPro.Menu.Operations"));
                menuBarManager.removeAcquisitionDataEditPanelAction();
            }
        }
        // With the default FakeAcquisitionLoadingView there is nothing to show, so the acquisition
        // view is unregistered and removed from the factory.
        if (acquisitionLoadingView instanceof FakeAcquisitionLoadingView) {
            unregisterShowableView(acquisitionDockingView);
            factory.removeView("acquisition");
        }
        // Eight views are created, each with its localised title, icon, component and view id, and
        // each is then registered as showable.
        imageDockingView = createView(factory, messageManager.getMessage("ImPro.Image.Selected"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Soft"), imageViewerPanel, IMAGE_VIEWER_VIEW_ID);
        imageToolbarDockingView = createView(factory, messageManager.getMessage("ImPro.Image.Toolbar"),
                ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.View.Tool"), imageToolbarScrollPane,
                IMAGE_TOOLBAR_VIEW_ID);
        operationTreeDockingView = createView(factory, messageManager.getMessage("ImPro.Operation.Tree"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Tree"), operationView.getOperationTreeScrollPane(),
                OPERATION_TREE_VIEW_ID);
        operationViewerDockingView = createView(factory, messageManager.getMessage("ImPro.Menu.1D"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Result"), operationView.getViewerPanel(),
                OPERATION_VIEWER_VIEW_ID);
        operationToolbarDockingView = createView(factory, messageManager.getMessage("ImPro.Operation.Toolbar"),
                ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Menu.Operation", "ImPro.View.Tool"),
                operationView.getButtonScrollPane(), OPERATION_TOOLBAR_VIEW_ID);
        fitAndUserMacrosViewerDockingView = createView(factory,
                String.format(messageManager.getMessage("ImPro.Fit.QuickView.Title"),
                messageManager.getMessage("ImPro.Image.Macro.User.Menu")), ImProUtils.GUI_UTILITIES
                        .getIcon("ImPro.Image.Macro.User"), fitAndUserMacrosPanel, FIT_AND_USER_MACROS_VIEWER_VIEW_ID);
        operationFitParamsPanelDockingView = createView(factory, messageManager.getMessage("ImPro.Fit.DockingViewTitle"),
                ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Fit", "ImPro.View.Tool"),
                operationView.getFitResultParametersPanel(), OPERATION_FIT_RESULT_PARAMS_VIEW_ID);
        resultCurvesDockingView = createView(factory, messageManager.getMessage("ImPro.Fit.Result.Curves"),
                ImProUtils.GUI_UTILITIES.getIcon("ImPro.Fit.Result.Curves"), operationView.getResultCurvesViewerPanel(),
                OPERATION_RESULT_CURVES_VIEW_ID);
        registerShowableView(imageDockingView);
        registerShowableView(imageToolbarDockingView);
        registerShowableView(operationTreeDockingView);
        registerShowableView(operationViewerDockingView);
        registerShowableView(operationToolbarDockingView);
        registerShowableView(fitAndUserMacrosViewerDockingView);
        registerShowableView(operationFitParamsPanelDockingView);
        registerShowableView(resultCurvesDockingView);
        // Run here because the docking views now exist: colours can be applied to them and the
        // quick-fit view can be shown or hidden.
        updateColors();
        changeViewSettingsForFits();
    }

    @Override
    protected UriView generateUriView(String workingPath) {
        // The URI tree starts at the working path, selects whole experiments, and hides its tool
        // panel.
        UriView view = new UriView(applicationId, getCdmaKeyFactory(), uriController, null, null, defaultMessageManager);
        view.setTopUri(workingPath);
        view.setSelectionMode(UriView.UriSelectionMode.MODE_EXPERIMENT);
        view.setScrollBarsBackground(ImProUtils.IMAGE_COLOR);
        view.setBackground(ImProUtils.IMAGE_COLOR);
        view.setBorder(new LineBorder(ImProUtils.IMAGE_COLOR, 2));
        view.setExperimentTreeToolPanelVisible(false);
        return view;
    }

    /**
     * Safe to call before the operation view or its quick-fit view exists; nothing changes in that
     * case.
     */
    protected void changeViewSettingsForFits() {
        if ((operationView != null) && (operationView.getQuickFitView() != null)) {
            operationView.getQuickFitView().setVisible(fitEnabled);
        }
    }

    @Override
    protected AcquisitionLoadingView generateAcquisitionLoadingView() {
        // Always a fake view here. initDockingViews therefore removes the acquisition view unless
        // a subclass overrides this method.
        return new FakeAcquisitionLoadingView(applicationId, acquisitionManager, defaultMessageManager,
                progressDialogContainer);
    }

    @Override
    protected QuickMenuBar generateMenuBar() {
        QuickMenuBar menuBar = super.generateMenuBar();
        menuBar.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        return menuBar;
    }

    /**
     * Called from the constructor, so transformationManager is already set. Subclasses may return
     * their own chart managers.
     */
    protected ChartManager generateChartManager() {
        return new ChartManager(messageManager, transformationManager);
    }

    protected ResultCurvesChartManager generateResultCurvesChartManager() {
        return new ResultCurvesChartManager(messageManager, transformationManager);
    }

    /**
     * Null by default, which leaves the chart managers and the fit manager without a configurator.
     */
    protected IChartConfigurator generateChartConfigurator() {
        return null;
    }

    protected ImProImageViewer generateImageViewer() {
        return new ImProImageViewer(messageManager, defaultMessageManager, logPanel);
    }

    /**
     * Used both for the main viewer and for the viewers owned by IImageViewerProcessor plug-ins,
     * so they share one mask manager.
     */
    protected void prepareImageViewer(ImageViewer imageViewer) {
        if (imageViewer != null) {
            imageViewer.setMaskManager(PixelCenterMaskManager.DEFAULT_INSTANCE);
        }
    }

    /**
     * Expression parser class given to both formula and fit importers.
     */
    protected Class<? extends IExpressionParser> getExpressionParserClass() {
        return JEvalExpressionParser.class;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public MenuBarManager getMenuBarManager() {
        return menuBarManager;
    }

    /**
     * Enables or disables the single-apply and file-apply-all actions. The global-result action
     * follows only while its value is not forced. The text-all and load-all actions are not
     * touched.
     */
    protected void activateMacros(boolean activate) {
        applyAction.setEnabled(activate);
        applyFileAllAction.setEnabled(activate);
        if (globalResultForcedValue == null) {
            globalResultAction.setEnabled(activate);
        }
    }

    /**
     * The dialog is created on first use, owned by the viewer's window. Each call refreshes the
     * macro list, packs the dialog and centres it on its owner.
     */
    protected void showMacroDialog() {
        if (macroManagementDialog == null) {
            macroManagementDialog = new MacroManagementDialog(WindowUtils.getWindowForComponent(imageViewer),
                    messageManager, macrosPanel);
        }
        macrosPanel.refreshList();
        macroManagementDialog.pack();
        macroManagementDialog.setLocationRelativeTo(macroManagementDialog.getOwner());
        macroManagementDialog.setVisible(true);
    }

    @Override
    protected Component getProgressDialogReferentComponent() {
        return imageViewer;
    }

    /**
     * Empty on purpose: no preparation happens before a progress dialog is shown.
     */
    @Override
    protected void prepareDialog(String messageKey, String formattedName, boolean indeterminate) {
    }

    /**
     * A null directory clears the source. Otherwise a missing directory is created with mkdirs
     * before its File is pushed. For example, setMaskDirectory("/tmp/masks") creates the folder if
     * needed and the file controller carries it to the mask controller and its editor. Errors from
     * setData are logged with sourceName.
     */
    protected void applyDirectory(AbstractDataSource<File> fileSource, String directory, String sourceName) {
        if (fileSource != null) {
            try {
                File directoryFile;
                if (directory == null) {
                    directoryFile = null;
                } else {
                    directoryFile = new File(directory);
                    if (!directoryFile.exists()) {
                        directoryFile.mkdirs();
                    }
                }
                fileSource.setData(directoryFile);
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to set " + sourceName, e);
            }
        }
    }

    /**
     * Read back from the browse panel, which MacrosDirectoryTarget updates, rather than from
     * macroDirectorySource.
     */
    public String getMacroDirectory() {
        return imageToolbarPanel.getBrowseMacroPanel().getMacroDirectory();
    }

    public void setMacroDirectory(String directory) {
        applyDirectory(macroDirectorySource, directory, "macroDirectorySource");
    }

    public void setUserMacroDirectory(String directory) {
        applyDirectory(userMacroDirectorySource, directory, "userMacroDirectorySource");
    }

    public void setUserContextDataDirectory(String directory) {
        applyDirectory(userContextDataDirectorySource, directory, "userContextDataDirectorySource");
    }

    public void setDefaultUserMacroParametersDirectory(String directory) {
        applyDefaultParameters(directory);
    }

    public String getMaskDirectory() {
        return imageViewer.getMaskController().getMaskDirectory();
    }

    public void setMaskDirectory(String directory) {
        applyDirectory(maskDirectorySource, directory, "maskDirectorySource");
    }

    /**
     * Read from the fit selector, which FitDirectoryTarget updates.
     */
    public String getFitDirectory() {
        return operationView.getFitSelector().getMacroDirectory();
    }

    public void setFitDirectory(String directory) {
        applyDirectory(fitDirectorySource, directory, "fitDirectorySource");
    }

    public void setUserFitDirectory(String directory) {
        applyDirectory(userFitDirectorySource, directory, "userFitDirectorySource");
    }

    /**
     * Kept for old callers; now it only sets the formula directory.
     */
    @Deprecated
    public void setFitAxisDirectory(String directory) {
        setFormulaDirectory(directory);
    }

    public void setFormulaDirectory(String directory) {
        applyDirectory(formulaDirectorySource, directory, "formulaDirectorySource");
    }

    /**
     * Reads the setup file from the directory when it exists. Otherwise the bundled resource
     * (package plus file name) is copied into the directory without overwriting, and the copy is
     * read. If the copy fails, the path stays null, so loadParametersUserMacro ignores the stream.
     * A null directory or any exception leads to nothing being loaded; exceptions are logged as
     * warnings.
     */
    protected void applyDefaultParameters(String directory) {
        if (directory != null) {
            InputStream inputStream = null;
            String fileToReadAbsoluteName = null;
            try {
                File file = new File(directory + File.separator + getDefaultParametersUserMacroFile());
                if (file.exists()) {
                    fileToReadAbsoluteName = file.getAbsolutePath();
                    inputStream = new FileInputStream(fileToReadAbsoluteName);
                } else {
                    String userMacroPackage = getDefaultParametersUserMacroPackage();
                    String userMacroFile = getDefaultParametersUserMacroFile();
                    if (userMacroPackage != null && userMacroFile != null) {
                        // get the source file for the user macros setup file
                        String resourceFileName = userMacroPackage + userMacroFile;
                        inputStream = getClass().getResourceAsStream(resourceFileName);
                        // try to save this file in the user macros directory for
                        // modifiability
                        if (FileUtils.duplicateFile(inputStream, file, false)) {
                            fileToReadAbsoluteName = file.getAbsolutePath();
                            inputStream = new FileInputStream(fileToReadAbsoluteName);
                        }
                    }
                }
            } catch (Exception e) {
                inputStream = null;
                fileToReadAbsoluteName = null;
                Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
            }
            if (inputStream != null) {
                loadParametersUserMacro(inputStream, fileToReadAbsoluteName);
            }
        }
    }

    /**
     * Keeps every line that does not start with "#", blank lines included and in file order, and
     * pushes them as one String[] to userMacroParametersSource, which reaches the user-macro
     * manager. For example, "# head", "a=1", "", "b=2" gives ["a=1", "", "b=2"]. A read or close
     * error drops the buffer, so nothing is pushed. Both the stream and the path must be non-null.
     */
    protected void loadParametersUserMacro(InputStream source, String path) {
        if (source != null && path != null) {
            Collection<String> buffer = new ArrayList<String>();
            try {
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(source));
                try {
                    String line = null;
                    while ((line = buffReader.readLine()) != null) {
                        // keeping in the memory
                        if (!line.startsWith("#")) {
                            buffer.add(line);
                        }

                    }
                } catch (IOException e) {
                    {
                        if (buffer != null) {
                            buffer.clear();
                        }
                        buffer = null;
                        e.printStackTrace();
                    }

                } finally {
                    try {
                        buffReader.close();
                    } catch (IOException e) {
                        if (buffer != null) {
                            buffer.clear();
                        }
                        buffer = null;
                        e.printStackTrace();
                    }
                }

                if (buffer != null) {
                    // saving the parameters
                    userMacroParametersSource.setData(buffer.toArray(new String[buffer.size()]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the list after the push leaves the pushed array unchanged, because toArray
            // filled a separate array.
            if (buffer != null) {
                buffer.clear();
            }
        }
    }

    /**
     * Turns three viewer events into plug-in filter strings for macrosPanel. "MaskLoaded" and
     * "MaskLoadedAdd" carry the mask path, escaped, under "loadmask" or "loadmaskAdd".
     * "ValidSectorChanged" with a MathematicSector is written relative to the beam centre. Other
     * events are ignored. A new value that is not a String, or is null, fails inside the try and
     * is logged.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("MaskLoaded".equals(evt.getPropertyName())) {
            try {
                imageViewerPluginsDataSource.setData(RoiAndPluginUtil.plugInFilterToString("loadmask",
                        ((String) evt.getNewValue()).replace(PATH_SEPARATOR, ESCAPED_PATH_SEPARATOR)));
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, MASK_INFO_FAILURE, e);
            }
        } else if ("MaskLoadedAdd".equals(evt.getPropertyName())) {
            try {
                imageViewerPluginsDataSource.setData(RoiAndPluginUtil.plugInFilterToString("loadmaskAdd",
                        ((String) evt.getNewValue()).replace(PATH_SEPARATOR, ESCAPED_PATH_SEPARATOR)));
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, MASK_INFO_FAILURE, e);
            }
        } else if ("ValidSectorChanged".equals(evt.getPropertyName())
                && evt.getNewValue() instanceof MathematicSector) {
            MathematicSector sector = (MathematicSector) evt.getNewValue();
            String sectorToString = sector.toString(getBeamCenterCoordinates());
            try {
                imageViewerPluginsDataSource
                        .setData(RoiAndPluginUtil.plugInFilterToString(new SetSectorPlugin(), sectorToString));
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, SECTOR_INFO_FAILURE, e);
            }
        }
    }

    /**
     * Returns {X0, Z0} from the acquisition data manager; for example x0 = 512.5 and z0 = 480 give
     * [512.5, 480.0]. Returns null, after logging, if either read throws, so callers must handle
     * null.
     */
    public double[] getBeamCenterCoordinates() {
        double[] coordinates;
        try {
            coordinates = new double[] { acquisitionDataManager.getX0(), acquisitionDataManager.getZ0() };
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, BEAM_CENTER_READ_FAILURE, e);
            coordinates = null;
        }
        return coordinates;
    }

    public boolean isRoiInnerOnAutomaticMacro() {
        return applyTextAllAction.isInnerRoi();
    }

    public void setRoiInnerOnAutomaticMacro(boolean inner) {
        applyTextAllAction.setInnerRoi(inner);
    }

    /**
     * The animation counts as displayed exactly when imageLoader is linked to the image-loading
     * flag. Setting it adds or removes that link, and with no link the loader stops receiving the
     * flag.
     */
    public boolean isDisplayImageLoadingAnimation() {
        return booleanController.hasLink((AbstractDataSource) imageManager.getImageLoadingSouce(), imageLoader);
    }

    public void setDisplayImageLoadingAnimation(boolean display) {
        if (display) {
            booleanController.addLink((AbstractDataSource) imageManager.getImageLoadingSouce(), imageLoader);
        } else {
            booleanController.removeLink((AbstractDataSource) imageManager.getImageLoadingSouce(), imageLoader);
        }
    }

    public void setLoggingLevel(Level lvl) {
        // Null restores CONFIG on the logger named by applicationId.
        Logger.getLogger(applicationId).setLevel(lvl == null ? Level.CONFIG : lvl);
    }

    public OperationView getOperationView() {
        return operationView;
    }

    /**
     * Registers the mode on the viewer and gives it the acquisition data manager when it accepts
     * one. A matrix-target mode is also linked to every image source that already feeds the
     * viewer, so it receives the same images. The menu actions and toolbar buttons for modes are
     * then rebuilt.
     */
    public void registerImageMode(IImageMode imageMode) {
        if (imageMode != null) {
            imageViewer.registerMode(imageMode);
            if (imageMode instanceof IAcquisitionDataTarget) {
                ((IAcquisitionDataTarget) imageMode).setAcquisitionDataManager(acquisitionDataManager);
            }
            if (imageMode instanceof INumberMatrixTarget) {
                Collection<AbstractDataSource<FlatData>> sources = imageController.getAllRelatedSources(imageViewer);
                if (sources != null)
                    for (AbstractDataSource<FlatData> source : sources) {
                        imageController.addLink(source, imageMode);
                    }
            }
            menuBarManager.updateImageModeActions();
            imageViewerToolbarPanel.updateImageModeButtons();
        }
    }

    /**
     * Drops every image link to the mode and clears its data manager, then rebuilds the mode menu
     * and buttons, passing the mode to the menu manager.
     */
    public void unregisterImageMode(IImageMode imageMode) {
        if (imageMode != null) {
            if (imageMode instanceof INumberMatrixTarget) {
                imageController.removeAllReferencesTo(imageMode);
            }
            if (imageMode instanceof IAcquisitionDataTarget) {
                ((IAcquisitionDataTarget) imageMode).setAcquisitionDataManager(null);
            }
            menuBarManager.updateImageModeActions(imageMode);
            imageViewerToolbarPanel.updateImageModeButtons();
        }
    }

    /**
     * Installs a plug-in. Its processor is configured and linked according to the interfaces it
     * implements, and registered as an operation calculator or as a processor. Its parameter panel
     * is found by compatibility type or created. Argument and directory processors are recorded,
     * and a docking view and toolbar entry are added when the plug-in asks for them. A null
     * plug-in is ignored; a null processor skips only the processor steps.
     */
    public void registerPlugin(ImProPlugInFilter plugin) {
        if (plugin != null) {
            String actionPath = plugin.getActionPath(messageManager);
            String actionName = plugin.getActionName(messageManager);
            ParametersPanel panel = null;
            IProcessor processor = plugin.createProcessor();
            if (processor != null) {
                // Setting up of the managers in the plugin processors
                processor.setImageContext(imageViewer);
                // Processors get the viewer as image context, the messages, and the application
                // name and version.
                processor.setMessageManager(messageManager);
                // Setting up application name & version
                processor.setApplicationName(getApplicationName());
                processor.setApplicationVersion(getApplicationVersion());
                processor.setApplicationNameWithVersion(getApplicationNameWithVersion());
                if (processor instanceof IImageViewerProcessor) {
                    prepareImageViewer(((IImageViewerProcessor) processor).getImageViewer());
                }
                // The acquisition reader serves as URI handler and URI-name handler only when it
                // implements those target types.
                if (acquisitionManager.getCdmaReader() instanceof IUriTarget) {
                    processor.setUriHandler((IUriTarget) acquisitionManager.getCdmaReader());
                }
                if (acquisitionManager.getCdmaReader() instanceof ITextTarget) {
                    processor.setUriNameHandler(((ITextTarget) acquisitionManager.getCdmaReader()));
                }
                // Setting up of Listeners to refresh view
                textTargetController.addLink(processor.getMacroSource(), macrosPanel);
                // Setting up of Listeners & data
                if (macroManager.isContextModificationInMacrosEnabled()) {
                    // The flag is read now. updateFromApplicationArguments therefore sets it on
                    // the macro manager before registerPlugins, and plug-ins registered later
                    // follow whatever value is current then.
                    processor.setAcquisitionDataManager(virtualAcquisitionDataManager);
                } else {
                    processor.setAcquisitionDataManager(acquisitionDataManager);
                }
                // Calibration processors also keep the virtual manager, whatever the flag.
                if (processor instanceof CalibrationDiagramProcessor) {
                    CalibrationDiagramProcessor calibProcessor = (CalibrationDiagramProcessor) processor;
                    calibProcessor.serVirtualAcquisitionDataManager(virtualAcquisitionDataManager);
                }
                // The six existing multi-loading targets are removed and added again after the
                // processor is added, so that the processor is placed before them in the link
                // order.
                if (processor instanceof IBooleanTarget) {
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), progressionManager);
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), positionProgressTarget);
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), operationView);
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), imageManager);
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), macroManager);
                    booleanController.removeLink(multiUriManager.getMultiLoadingSource(), contextManager);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), (IBooleanTarget) processor);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), progressionManager);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), positionProgressTarget);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), operationView);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), imageManager);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), macroManager);
                    booleanController.addLink(multiUriManager.getMultiLoadingSource(), contextManager);
                }
                // Same reordering for scan changes: the processor is linked before the image
                // manager.
                if (processor instanceof IScanTarget) {
                    scanController.removeLink(scanExplorer.getScanDataSource(), imageManager);
                    scanController.addLink(scanExplorer.getScanDataSource(), (IScanTarget) processor);
                    scanController.addLink(scanExplorer.getScanDataSource(), imageManager);
                }
                if (processor instanceof IStackShapeTarget) {
                    scanController.removeLink(scanExplorer.getScanDataSource(), imageManager);
                    scanController.addLink(scanExplorer.getScanDataSource(), (IStackShapeTarget) processor);
                    scanController.addLink(scanExplorer.getScanDataSource(), imageManager);
                }
                if (processor instanceof IPositionTarget) {
                    cdmPositionController.addLink(positionSource, (IPositionTarget) processor);
                }
                // Same reordering for images: the processor is linked before the viewer and the
                // macro manager.
                if (processor instanceof INumberMatrixTarget) {
                    imageController.removeLink(imageManager.getImageSource(), imageViewer);
                    imageController.removeLink(imageManager.getImageSource(), macroManager);
                    imageController.addLink(imageManager.getImageSource(), (INumberMatrixTarget) processor);
                    imageController.addLink(imageManager.getImageSource(), imageViewer);
                    imageController.addLink(imageManager.getImageSource(), macroManager);
                }
                // A mode-providing processor has its mode registered as if registerImageMode had
                // been called directly.
                if (processor instanceof IModeProcessor) {
                    registerImageMode(((IModeProcessor) processor).getImageMode());
                }
                // An image-producing processor feeds the viewer, its image names and every
                // registered matrix-target mode, so modes see its output too.
                if (processor instanceof IImageProcessor) {
                    IImageProcessor imageProcessor = (IImageProcessor) processor;
                    imageController.addLink(imageProcessor.getImageSource(), imageViewer);
                    textTargetController.addLink(imageProcessor.getImageNameSource(), imageViewer);
                    Collection<String> modes = imageViewer.getPossibleImageModes();
                    if (modes != null) {
                        for (String mode : modes) {
                            IImageMode imageMode = imageViewer.recoverMode(mode);
                            if (imageMode instanceof INumberMatrixTarget) {
                                imageController.addLink(imageProcessor.getImageSource(), (INumberMatrixTarget) imageMode);
                            }
                        }
                    }
                }
                if (processor instanceof ImProDataListener) {
                    imageViewer.addImProDataListener((ImProDataListener) processor);
                }
                if (processor instanceof IOperationIndexTarget) {
                    operationIndexController.addLink(operationIndexDataSource, (IOperationIndexTarget) processor);
                }
                if (processor instanceof IApplicationVersionTarget) {
                    ((IApplicationVersionTarget) processor).setApplicationVersion(getApplicationNameWithVersion());
                }
                // Generic stuff
                if (processor instanceof RoiGenerator) {
                    // The viewer can then offer this generator's ROI mode.
                    RoiGenerator gen = (RoiGenerator) processor;
                    imageViewer.registerRoiGenerator(gen);
                }
                if (processor instanceof IOperationCalculator) {
                    // A calculator is keyed by the plug-in class, named in the toolbar after the
                    // action name, sends continuously and reports to the operation controller,
                    // which associates it with the operation view. Any other processor goes to
                    // processorManager under the plug-in class.
                    IOperationCalculator calculator = (IOperationCalculator) processor;
                    operationManager.registerCalculator(plugin.getClass(), calculator);
                    imageToolbarPanel.registerOperationName(calculator, actionName);
                    calculator.setContinuousSend(true);
                    calculator.addOperationCalculatorListener(operationController);
                    operationController.rememberAssociation(calculator, operationView);
                } else {
                    processorManager.registerProcessor(plugin.getClass(), processor);
                }
                if (processor instanceof IFitOperation) {
                    ((IFitOperation) processor).setFitManager(operationView.getFitManager());
                }
                // Processors receive the current progressive-logging state; later changes are not
                // pushed to them here.
                if (processor instanceof IProgressiveLoggingTarget) {
                    ((IProgressiveLoggingTarget) processor).setProgressiveLogging(isProgressiveLogging());
                }
            }
            // A type of -1 or more means the menus already hold a panel type for this plug-in,
            // such as the "2" variants declared in initComponents. That panel is reused, and its
            // title stands in for a missing action name. Otherwise the plug-in builds its own
            // panel, which gets the next free type.
            int type = menuBarManager.registerPluginCompatibility(plugin);
            if (type > -1) {
                ParametersPanelContainer panelContainer = parametersPanelManager.get(type);
                if (panelContainer != null) {
                    panel = panelContainer.getPanel();
                    if (actionName == null && panel != null) {
                        actionName = panel.getTitle();
                    }
                }
                processorManager.registerProcessor(plugin.getClass(), processor);
            } else {
                panel = plugin.createEditPanel(applicationId, messageManager);
                if (panel != null) {
                    panel.setType(panelTypeManager.nextType());
                    type = panel.getType();
                    parametersPanelManager.registerParametersPanel(panel);
                }
            }
            // Generic management for argument
            if (processor instanceof IArgumentProcessor) {
                // Every argument processor is kept for argument dispatch and for writing the
                // last-used paths. A directory processor's directory source is linked to its panel
                // if the panel takes files, and to a new cancelable editor in the menu when it
                // gives a title.
                IArgumentProcessor argumentProcessor = (IArgumentProcessor) processor;
                argumentProcessors.add(argumentProcessor);
                if (argumentProcessor instanceof IDirectoryProcessor) {
                    IDirectoryProcessor directoryProcessor = (IDirectoryProcessor) argumentProcessor;
                    AbstractDataSource<File> directorySource = directoryProcessor.getDirectorySource();
                    if (directorySource != null) {
                        if (panel instanceof IFileTarget) {
                            fileController.addLink(directorySource, (IFileTarget) panel);
                        }
                        String title = directoryProcessor.getDirectoryTitle(messageManager);
                        if (title != null) {
                            CancelableFileBrowserFieldButton editor = menuBarManager
                                    .generateCancelableFileBrowserFieldButton(title);
                            menuBarManager.registerDirectoryEditor(editor);
                            fileController.addLink(directorySource, editor);
                        }
                    }
                }
            }
            // Accepts null. A panel gets the managers and the links matching the interfaces it
            // implements.
            updateParametersPanel(panel);
            // top component, menu items...
            if ((panel != null) && plugin.isDockableEditPanel()) {
                // The dockable view uses the plug-in's command name as its view id.
                registerShowableView(createView(dockingManager.getViewFactory(), panel.getTitle(), panel.getIcon(),
                        panel, plugin.getCommandName()));
            }
            // The toolbar action is the menu action found by path and name. A self-building
            // Regrid2D plug-in adds its own component instead and no action. With no menu action,
            // the ROI generator's mode action is used, or a bare PluginAction with icon and
            // tooltip when there is no panel, or else a menu action that opens the panel.
            if (plugin.isImageToolbarAction()) {
                // Toolbar action
                Action action = menuBarManager.getAction(actionPath, actionName);
                if ((plugin instanceof Regrid2DPlugin) && ((Regrid2DPlugin) plugin).isSelfComponentCreator()) {
                    imageToolbarPanel.add(((Regrid2DPlugin) plugin).createComponent(messageManager, imageViewer,
                            macroManager, multiLoaderFacade, progressDialogContainer));
                    action = null;
                } else if (action == null) {
                    if (processor instanceof RoiGenerator) {
                        action = ((RoiGenerator) processor).getRoiModeAction();
                    } else if (panel == null) {
                        action = new PluginAction("", plugin.getActionIcon(), processor);
                        action.putValue(Action.SHORT_DESCRIPTION, plugin.getActionName(messageManager));
                    } else {
                        action = menuBarManager.createMenuAction(panel);
                    }
                }
                // With a category, the item goes into the toolbar combo box whose name equals the
                // category, at the plug-in's index, and the method returns. When no combo box has
                // that name, the action gets no toolbar entry.
                if (action != null) {
                    String category;
                    int index = plugin.getIndexInToolbar();
                    if ((category = plugin.getToolbarCategory()) != null) {
                        for (Component comp : imageViewerToolbarPanel.getTools()) {
                            if ((comp instanceof QuickClickComboBox) && category.equals(comp.getName())) {
                                QuickClickComboBox combo = (QuickClickComboBox) comp;
                                JMenuItem item = imageViewer.getContainerFactory().createMenuItem(action,
                                        imageViewerToolbarPanel);
                                prepareToolbarButton(item);
                                combo.addItem(item, index);
                                return;
                            }
                        }
                    } else {
                        AbstractButton button = imageViewer.getContainerFactory().createButton(action,
                                imageViewerToolbarPanel);
                        button.setMargin(ImageViewerToolbarPanel.BUTTON_MARGIN);
                        if (isColorsEnabled()) {
                            button.setBackground(imageViewerToolbarPanel.getBackground());
                        }
                        prepareToolbarButton(button);
                        // An index inside the toolbar's component count inserts there; with a gap,
                        // the gap takes the index and the button the next one (index 3 puts the
                        // gap at 3 and the button at 4). A negative or too-large index appends the
                        // gap and the button at the end.
                        if ((index > -1) && (index < imageViewerToolbarPanel.getComponentCount())) {
                            if (plugin.insertGapBeforeActionInToolbar()) {
                                imageViewerToolbarPanel.add(ImProUtils.createGap(), index++);
                            }
                            imageViewerToolbarPanel.add(button, index);
                        } else {
                            if (plugin.insertGapBeforeActionInToolbar()) {
                                imageViewerToolbarPanel.add(ImProUtils.createGap());
                            }
                            imageViewerToolbarPanel.add(button);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the button show only its icon. Non-blank text is removed and becomes the tooltip
     * unless a tooltip is already set; for example, text "Mask" with no tooltip becomes tooltip
     * "Mask" and empty text.
     */
    protected void prepareToolbarButton(AbstractButton button) {
        String text = button.getText();
        if (text != null && !text.trim().isEmpty()) {
            button.setText("");
            if (button.getToolTipText() == null) {
                button.setToolTipText(text);
            }
        }
    }

    /**
     * Both overloads register the panel in the menus, one under an explicit path, and then wire it
     * like a plug-in panel.
     */
    protected void registerParametersPanel(String path, ParametersPanel panel) {
        menuBarManager.registerParametersPanel(path, null, null, panel);
        updateParametersPanel(panel);
    }

    protected void registerParametersPanel(ParametersPanel panel) {
        menuBarManager.registerParametersPanel(panel);
        updateParametersPanel(panel);
    }

    /**
     * Null fits are ignored. Others are added to the fit selector of the operation view.
     */
    public void registerFit(AbstractRunnableFit fit) {
        if (fit != null) {
            operationView.getFitSelector().registerMacro(fit);
        }
    }

    public void registerUserMacro(AbstractUserMacro macro) {
        if (macro != null) {
            // As for processors, the data manager depends on the macro-context flag at the moment
            // of the call.
            if (macroManager.isContextModificationInMacrosEnabled()) {
                macro.setAcquisitionDataManager(virtualAcquisitionDataManager);
            } else {
                macro.setAcquisitionDataManager(acquisitionDataManager);
            }
            macro.setOperationManager(operationManager);
            userMacrosManager.registerUserMacro(macro);
        }
    }

    /**
     * Null is ignored. Every panel gets the operation and processor managers, and panels that take
     * acquisition data, positions, stack shapes, URIs or the logging state are wired to the
     * matching manager, source or value.
     */
    protected void updateParametersPanel(ParametersPanel panel) {
        if (panel != null) {
            panel.setOperationManager(operationManager);
            panel.setProcessorManager(processorManager);
            if (panel instanceof IAcquisitionDataTarget) {
                ((IAcquisitionDataTarget) panel).setAcquisitionDataManager(acquisitionDataManager);
            }
            if (panel instanceof IPositionTarget) {
                cdmPositionController.addLink(positionSource, (IPositionTarget) panel);
            }
            if (panel instanceof IStackShapeTarget) {
                scanController.addLink(scanExplorer.getScanDataSource(), (IStackShapeTarget) panel);
            }
            if (panel instanceof IUriTarget) {
                uriController.addLink(uriView.getUriSource(), (IUriTarget) panel);
            }
            if (panel instanceof IProgressiveLoggingTarget) {
                ((IProgressiveLoggingTarget) panel).setProgressiveLogging(isProgressiveLogging());
            }
        }

    }

    /**
     * Null by default, meaning setColorCount leaves both chart managers as they are.
     */
    protected Integer getDefautlColorCount() {
        return null;
    }

    /**
     * A null count changes nothing. Otherwise both chart managers get the same colour count.
     */
    public void setColorCount(Integer colorCount) {
        if (colorCount != null) {
            int count = colorCount.intValue();
            chartManager.setColorCount(count);
            resultCurvesChartManager.setColorCount(count);
        }
    }

    protected ChartManager getChartManager() {
        return chartManager;
    }

    /**
     * Only files that exist are stored, under their absolute path.
     */
    protected static void addFileInMapWithID(File file, String id, Map<String, String> fileMap) {
        if (file != null && file.exists()) {
            fileMap.put(id, file.getAbsolutePath());
        }
    }

    /**
     * Null or empty paths are skipped.
     */
    protected static void addPathInMapWithID(String path, String id, Map<String, String> fileMap) {
        if ((path != null) && (!path.isEmpty())) {
            addFileInMapWithID(new File(path), id, fileMap);
        }
    }

    /**
     * A source whose getData throws counts as holding no file.
     */
    protected static void addSourceInMapWithID(AbstractDataSource<File> source, String id, Map<String, String> fileMap) {
        File file;
        try {
            file = source.getData();
        } catch (Exception e) {
            file = null;
        }
        addFileInMapWithID(file, id, fileMap);
    }

    /**
     * Blank or null target paths are ignored, and errors are printed rather than thrown.
     */
    protected void saveLastUsedPathFile(Map<String, String> fileMap, String lastUsedPath) {
        if ((lastUsedPath != null) && !lastUsedPath.trim().isEmpty()) {
            try {
                saveLastUsedPathFile(new File(lastUsedPath), fileMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes only when the file already exists, and overwrites it. Each entry becomes key plus
     * value on its own line. Keys already end with "=", so an entry gives
     * "MaskDirectory=/data/masks". Lines follow the map's iteration order.
     */
    protected static void saveExistingLastUsedPathFile(File lastUsedPathFile, Map<String, String> fileMap) {
        try {
            if (lastUsedPathFile.exists()) {
                try {
                    FileWriter fileWriter;

                    try {
                        fileWriter = new FileWriter(lastUsedPathFile, false);
                        try {
                            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                                fileWriter.write(entry.getKey());
                                fileWriter.write(entry.getValue());
                                fileWriter.write("\n");
                            }

                        } finally {
                            if (fileWriter != null) {
                                fileWriter.close();
                            }
                        }
                    } catch (IOException e) {
                        {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when a last-used-paths file was loaded. It gathers the current macro, mask,
     * user-macro, context-data, fit, formula, extractor, export, working and plug-in directories
     * into a map sorted by Collator, skipping paths that do not exist, and writes it to that file.
     */
    protected void writeLastUsedPathsFile() {
        String lastUsedPathsFile = getLastUsedFilePath();
        if (lastUsedPathsFile != null) {
            Map<String, String> fileMap = new TreeMap<String, String>(Collator.getInstance());
            addPathInMapWithID(getMacroDirectory(), MACRO_PATH_IDENTIFIER, fileMap);
            addPathInMapWithID(getMaskDirectory(), MASK_PATH_IDENTIFIER, fileMap);
            addSourceInMapWithID(userMacroDirectorySource, USER_MACRO_PATH_IDENTIFIER, fileMap);
            addSourceInMapWithID(userContextDataDirectorySource, USER_CONTEXT_DATA_PATH_IDENTIFIER, fileMap);
            addPathInMapWithID(getFitDirectory(), FIT_PATH_IDENTIFIER, fileMap);
            addSourceInMapWithID(formulaDirectorySource, FORMULAS_PATH_IDENTIFIER, fileMap);
            addPathInMapWithID(getExtractorPath(), EXTRACTOR_PATH_IDENTIFIER, fileMap);
            addPathInMapWithID(operationView.getExportPath(), EXPORT_PATH_IDENTIFIER, fileMap);
            addFileInMapWithID(new File(uriView.getTopUri()), "WorkingPath=", fileMap);
            for (IArgumentProcessor processor : argumentProcessors) {
                if (processor instanceof IDirectoryProcessor) {
                    addSourceInMapWithID(((IDirectoryProcessor) processor).getDirectorySource(),
                            processor.getArgumentIdentifier(), fileMap);
                }
            }
            saveLastUsedPathFile(fileMap, lastUsedPathsFile);
        }
    }

    /**
     * Parses launch arguments in a fixed order. An argument matches the first identifier it starts
     * with, and a repeated identifier keeps its last value, except the formula alias and the tool
     * lists. Unmatched arguments are kept for plug-ins. After the settings are applied,
     * registerPlugins runs, leftover arguments go to matching argument processors, and directories
     * are set from the arguments, or from the last-used-paths file when one is named.
     */
    @Override
    public void updateFromApplicationArguments(String[] args) {
        super.updateFromApplicationArguments(args);
        boolean contextModificationInMacrosEnabled = false;
        boolean innerRoi = true;
        // Starts from the current fit state, so it changes only when "FitEnabled=" is given.
        boolean fitAllowed = fitEnabled;
        // variables which can be definitely replaced
        String macroDirectory = null;
        String maskDirectory = null;
        String userMacroDirectory = null;
        String userContextDataDirectory = null;
        String fitDirectory = null;
        String fitAxisDirectory = null;
        // Defaults to the current directory, so the user-macro setup file is looked up there, or
        // copied there, when no argument names another directory.
        String userMacroParametersDirectory = ".";
        String extractorPath = null;
        String exportPath = null;
        String calibrationPathDirectory = null;
        // /variables which can be definitely replaced
        // other variables about UI
        boolean autoExpandTree = false;
        boolean displayImageLoading = true;
        boolean progressiveLogging = false;
        List<String> visibleImageTools = null;
        // /other variables about UI
        Boolean globalResultValue = null;
        String[] fittableResults = null;
        Integer colorCount = getDefautlColorCount();
        Collection<String> potentialPluginArguments = new ArrayList<String>();
        URI uri = uriView.getTopUri();
        String workingPath;
        String lastUsedPathsFile = null;
        // The working path is stored only when the top URI names an existing file. For example, a
        // URI for an existing folder /data/exp stores "/data/exp" under "WorkingPath=". An
        // unconvertible URI is ignored.
        if (uri != null) {
            try {
                File tmp = new File(uri);
                if (tmp.exists()) {
                    workingPath = tmp.getAbsolutePath();
                } else {
                    workingPath = null;
                }

            } catch (Exception e) {
                workingPath = null;
            }
            if (workingPath != null) {
                pathsArgMap.put("WorkingPath=", workingPath);
            }
        }

        // A null argument array keeps every default.
        if (args != null) {
            for (String arg : args) {
                // INSPECT ARGUMENT PER ARGUMENT,
                // TO ENABLE CORRECT ARG TAKING INTO ACCOUNT
                if (arg.startsWith(MACRO_PATH_IDENTIFIER)) {
                    // Each directory value is kept both in its local variable, used when no
                    // last-used file is given, and in pathsArgMap, used when one is.
                    macroDirectory = arg.substring(MACRO_PATH_IDENTIFIER.length());
                    pathsArgMap.put(MACRO_PATH_IDENTIFIER, macroDirectory);
                } else if (arg.startsWith(USER_MACRO_PATH_IDENTIFIER)) {
                    userMacroDirectory = arg.substring(USER_MACRO_PATH_IDENTIFIER.length());
                    pathsArgMap.put(USER_MACRO_PATH_IDENTIFIER, userMacroDirectory);
                } else if (arg.startsWith(MASK_PATH_IDENTIFIER)) {
                    maskDirectory = arg.substring(MASK_PATH_IDENTIFIER.length());
                    pathsArgMap.put(MASK_PATH_IDENTIFIER, maskDirectory);
                } else if (arg.startsWith(FIT_PATH_IDENTIFIER)) {
                    fitDirectory = arg.substring(FIT_PATH_IDENTIFIER.length());
                    pathsArgMap.put(FIT_PATH_IDENTIFIER, fitDirectory);
                } else if (arg.startsWith(FORMULAS_PATH_IDENTIFIER)) {
                    fitAxisDirectory = arg.substring(FORMULAS_PATH_IDENTIFIER.length());
                    pathsArgMap.put(FORMULAS_PATH_IDENTIFIER, fitAxisDirectory);
                } else if (arg.startsWith(FIT_AXIS_DIRECTORY_IDENTIFIER)) {
                    // Used only while no "FormulasDirectory=" has been seen. A later
                    // "FormulasDirectory=" still replaces it.
                    if (fitAxisDirectory == null) {
                        fitAxisDirectory = arg.substring(FIT_AXIS_DIRECTORY_IDENTIFIER.length());
                        pathsArgMap.put(FORMULAS_PATH_IDENTIFIER, fitAxisDirectory);
                    }
                } else if (arg.startsWith(EXTRACTOR_PATH_IDENTIFIER)) {
                    extractorPath = arg.substring(EXTRACTOR_PATH_IDENTIFIER.length());
                    pathsArgMap.put(EXTRACTOR_PATH_IDENTIFIER, extractorPath);
                } else if (arg.startsWith(EXPORT_PATH_IDENTIFIER)) {
                    exportPath = arg.substring(EXPORT_PATH_IDENTIFIER.length());
                    pathsArgMap.put(EXPORT_PATH_IDENTIFIER, exportPath);
                } else if (arg.startsWith(USER_CONTEXT_DATA_PATH_IDENTIFIER)) {
                    userContextDataDirectory = arg.substring(USER_CONTEXT_DATA_PATH_IDENTIFIER.length());
                    pathsArgMap.put(USER_CONTEXT_DATA_PATH_IDENTIFIER, userContextDataDirectory);
                } else if (arg.startsWith(GLOBAL_RESULT_IDENTIFIER)) {
                    // Boolean values are trimmed and compared to "true" ignoring case, so "TRUE "
                    // is true and "1" is false.
                    globalResultValue = Boolean.valueOf("true".equalsIgnoreCase((
                            arg.substring(GLOBAL_RESULT_IDENTIFIER.length())).trim()));
                } else if (arg.startsWith(AUTO_EXPAND_TREE)) {
                    autoExpandTree = "true".equalsIgnoreCase((arg.substring(AUTO_EXPAND_TREE.length())).trim());
                } else if (arg.startsWith(DYNAMIC_INNER_ROI_IDENTIFIER)) {
                    innerRoi = "true".equalsIgnoreCase((arg.substring(DYNAMIC_INNER_ROI_IDENTIFIER.length())).trim());
                } else if (arg.startsWith(COLORS_ENABLED_IDENTIFIER)) {
                    // Applied at once, unlike the other flags, which are applied after the loop.
                    setColorsEnabled("true".equalsIgnoreCase((arg.substring(COLORS_ENABLED_IDENTIFIER.length()))
                            .trim()));
                } else if (arg.startsWith(FIT_ENABLED_IDENTIFIER)) {
                    fitAllowed = "true".equalsIgnoreCase((arg.substring(FIT_ENABLED_IDENTIFIER.length())).trim());
                } else if (arg.startsWith(FITTABLE_RESULTS_IDENTIFIER)) {
                    // A comma-separated list with each item trimmed: " a, b" gives ["a", "b"].
                    fittableResults = arg.substring(FITTABLE_RESULTS_IDENTIFIER.length()).split(",");
                    for (int i = 0; i < fittableResults.length; i++) {
                        fittableResults[i] = fittableResults[i].trim();
                    }
                } else if (arg.startsWith(DISPLAY_IMAGE_LOADING_IDENTIFIER)) {
                    // This value is not trimmed, so "true " with a trailing space counts as false.
                    displayImageLoading = "true"
                            .equalsIgnoreCase((arg.substring(DISPLAY_IMAGE_LOADING_IDENTIFIER.length())));
                } else if (arg.startsWith(COLOR_COUNT_IDENTIFIER)) {
                    try {
                        // An unparsable count such as "abc" falls back to the default count.
                        colorCount = Integer.valueOf(arg.substring(COLOR_COUNT_IDENTIFIER.length()));
                    } catch (Exception e) {
                        colorCount = getDefautlColorCount();
                    }
                } else if (arg.startsWith(VISIBLE_IMAGE_TOOLS_IDENTIFIER)) {
                    // Keeps exactly the listed tools, trimmed. It is ignored when an earlier
                    // visible or hidden argument already filled the list.
                    if (visibleImageTools == null) {
                        String[] splittedArg = arg.substring(VISIBLE_IMAGE_TOOLS_IDENTIFIER.length()).split(",");
                        visibleImageTools = new ArrayList<String>();
                        for (String tool : splittedArg) {
                            visibleImageTools.add(tool.trim());
                        }
                    }
                } else if (arg.startsWith(HIDDEN_IMAGE_TOOLS_IDENTIFIER)) {
                    // Starts from every hidable tool of both toolbars and removes the listed ones.
                    // For example, with hidable [A, B, C], "HiddenImageTools=B" leaves [A, C].
                    if (visibleImageTools == null) {
                        String[] splittedArg = arg.substring(HIDDEN_IMAGE_TOOLS_IDENTIFIER.length()).split(",");
                        // here remove hidden tools
                        visibleImageTools = imageToolbarPanel.getHidableComponents();
                        visibleImageTools.addAll(imageViewerToolbarPanel.getHidableComponents());
                        for (String tool : splittedArg) {
                            visibleImageTools.remove(tool.trim());
                        }
                    }
                } else if (arg.startsWith(USER_MACRO_SETUP_DIRECTOY_IDENTIFIER)) {
                    userMacroParametersDirectory = arg.substring(USER_MACRO_SETUP_DIRECTOY_IDENTIFIER.length());
                    pathsArgMap.put(USER_MACRO_SETUP_DIRECTOY_IDENTIFIER, userMacroParametersDirectory);
                } else if (arg.startsWith(LAST_USED_PATHS_FILE_IDENTIFIER)) {
                    lastUsedPathsFile = arg.substring(LAST_USED_PATHS_FILE_IDENTIFIER.length());
                } else if (arg.startsWith(PROGRESSIVE_LOGGING_IDENTIFIER)) {
                    progressiveLogging = "true".equalsIgnoreCase((arg.substring(PROGRESSIVE_LOGGING_IDENTIFIER.length())
                            .trim()));
                } else if (arg.startsWith(CONTEXT_MODIFICATION_IN_MACROS_ENABLED_IDENTIFIER)) {
                    contextModificationInMacrosEnabled = "true".equalsIgnoreCase((
                            arg.substring(CONTEXT_MODIFICATION_IN_MACROS_ENABLED_IDENTIFIER.length())).trim());
                } else if (arg.startsWith(CALIBRATION_PATH_IDENTIFIER)) {
                    calibrationPathDirectory = arg.substring(CALIBRATION_PATH_IDENTIFIER.length());
                    pathsArgMap.put(CALIBRATION_PATH_IDENTIFIER, calibrationPathDirectory);
                } else {
                    // maybe something for a plugin
                    potentialPluginArguments.add(arg);
                }
            }
        }
        // A blank file name counts as none.
        if ((lastUsedPathsFile != null) && (lastUsedPathsFile.trim().isEmpty())) {
            lastUsedPathsFile = null;
        }
        // Set before registerPlugins so that each processor and user macro registered there gets
        // the data manager matching this flag.
        macroManager.setAcquisitionDataManager(acquisitionDataManager);
        macroManager.setContextModificationInMacrosEnabled(contextModificationInMacrosEnabled);

        setGlobalResultForcedValue(globalResultValue);
        setRoiInnerOnAutomaticMacro(innerRoi);
        setFitEnabled(fitAllowed);
        setColorCount(colorCount);
        setDisplayImageLoadingAnimation(displayImageLoading);
        setProgressiveLogging(progressiveLogging);
        imageToolbarPanel.setVisibleComponents(visibleImageTools);
        imageViewerToolbarPanel.setVisibleComponents(visibleImageTools);
        setDefaultUserMacroParametersDirectory(userMacroParametersDirectory);
        // Registration fills argumentProcessors, which the dispatch loop below needs.
        registerPlugins();
        // now handle potential arguments for plugins
        for (String arg : potentialPluginArguments) {
            // Each leftover argument is offered to every processor whose non-empty identifier it
            // starts with, so one argument can reach several processors. The value is trimmed.
            // Directory processors get it directly only when there is no last-used file; otherwise
            // it waits in pathsArgMap for updateDirectories.
            for (IArgumentProcessor processor : argumentProcessors) {
                if (processor != null) {
                    String identifier = processor.getArgumentIdentifier();
                    if (!(identifier == null || identifier.isEmpty())) {
                        if (arg.startsWith(identifier)) {
                            String argument;
                            argument = arg.substring(identifier.length()).trim();
                            if (processor instanceof IDirectoryProcessor) {
                                if (lastUsedPathsFile == null) {
                                    ImProUtils.setArgumentToDirectoryProcessor((IDirectoryProcessor) processor,
                                            argument, applicationId, messageManager);
                                } else {
                                    pathsArgMap.put(identifier, argument);
                                }
                            } else {
                                processor.setArgument(argument);
                            }
                        }
                    }
                }

            }
        }
        // Without a last-used file, the collected paths are discarded and each directory is set
        // from its argument; a missing argument passes null, which clears that source. With one,
        // the file's entries are merged over the arguments and then applied.
        if (lastUsedPathsFile == null) {
            pathsArgMap.clear();
            setExtractorPath(extractorPath);
            operationView.setExportPath(exportPath);
            operationView.setAutoExpandTree(autoExpandTree);
            setMacroDirectory(macroDirectory);
            setUserMacroDirectory(userMacroDirectory);
            setMaskDirectory(maskDirectory);
            setFitDirectory(fitDirectory);
            setUserFitDirectory(fitDirectory);
            setFormulaDirectory(fitAxisDirectory);
            setUserContextDataDirectory(userContextDataDirectory);
        } else {
            loadLastUsedPathFile(lastUsedPathsFile, pathsArgMap);
            updateDirectories(pathsArgMap);
        }
        // cleaning
        potentialPluginArguments.clear();
    }

    @Override
    public boolean isProgressiveLogging() {
        // False until the operation view exists.
        return (operationView != null) && (operationView.isProgressiveLogging());
    }

    @Override
    public void setProgressiveLogging(boolean progressiveLogging) {
        // Ignored until the operation view exists. Panels and processors that were already set up
        // are not updated here.
        if (operationView != null) {
            operationView.setProgressiveLogging(progressiveLogging);
        }
    }

    @Override
    public void clean() {
        // The paths are saved before the superclass tears down the views they are read from.
        writeLastUsedPathsFile();
        super.clean();
    }

    /**
     * Applies each directory held in the map. The formula directory falls back to the old
     * "FitAxisDirectory=" key, and the working path, when present, goes to setFile. Keys missing
     * from the map pass null, which clears those sources. Directory processors get their stored
     * value only when their key is present.
     */
    protected void updateDirectories(Map<String, String> directoryArgMap) {
        String macroDirectory = directoryArgMap.get(MACRO_PATH_IDENTIFIER);
        String maskDirectory = directoryArgMap.get(MASK_PATH_IDENTIFIER);
        String userMacroDirectory = directoryArgMap.get(USER_MACRO_PATH_IDENTIFIER);
        String userContextDataDirectory = directoryArgMap.get(USER_CONTEXT_DATA_PATH_IDENTIFIER);
        String fitDirectory = directoryArgMap.get(FIT_PATH_IDENTIFIER);
        String formulaDirectory = directoryArgMap.get(FORMULAS_PATH_IDENTIFIER);
        String formerFitAxisDirectory = directoryArgMap.get(FIT_AXIS_DIRECTORY_IDENTIFIER);
        String userMacroParametersDirectory = directoryArgMap.get(USER_MACRO_SETUP_DIRECTOY_IDENTIFIER);
        String extractorPath = directoryArgMap.get(EXTRACTOR_PATH_IDENTIFIER);
        String exportPath = directoryArgMap.get(EXPORT_PATH_IDENTIFIER);
        String workingPath = directoryArgMap.get("WorkingPath=");
        if (workingPath != null) {
            File workingFile = new File(workingPath);
            setFile(workingFile);
        }
        setExtractorPath(extractorPath);
        operationView.setExportPath(exportPath);
        setMacroDirectory(macroDirectory);
        setUserMacroDirectory(userMacroDirectory);
        setMaskDirectory(maskDirectory);
        setFitDirectory(fitDirectory);
        setUserFitDirectory(fitDirectory);
        setFormulaDirectory(formulaDirectory == null ? formerFitAxisDirectory : formulaDirectory);
        setDefaultUserMacroParametersDirectory(userMacroParametersDirectory);
        setUserContextDataDirectory(userContextDataDirectory);
        for (IArgumentProcessor processor : argumentProcessors) {
            if (processor instanceof IDirectoryProcessor) {
                String identifier = directoryArgMap.get(processor.getArgumentIdentifier());
                if (identifier != null) {
                    ImProUtils.setArgumentToDirectoryProcessor((IDirectoryProcessor) processor,
                            directoryArgMap.get(processor.getArgumentIdentifier()), applicationId, messageManager);
                }
            } else if (processor instanceof CalibrationDiagramProcessor) {
                String calibProcessor = directoryArgMap.get(CALIBRATION_PATH_IDENTIFIER);
                if (calibProcessor != null) {
                    // the calibration directory is not applied to the processor
                }
            }
        }
    }

    /**
     * Remembers the file name so clean() writes it back later. An existing file is read line by
     * line: lines starting with "#" or without "=" are skipped, and the rest are split at the
     * first "=", with both sides trimmed and the value made absolute whether or not it exists. For
     * example, "MaskDirectory = masks" gives key "MaskDirectory=". A missing file is created
     * holding the current map.
     */
    protected void loadLastUsedPathFile(String lastUsedFilePath, Map<String, String> pathsArgMap) {
        if (lastUsedFilePath != null && (!lastUsedFilePath.trim().isEmpty()) && pathsArgMap != null) {
            this.lastUsedPathsFile = lastUsedFilePath;
            try {
                File pathsFile = new File(lastUsedFilePath);
                if (pathsFile.exists()) {
                    InputStream source = new FileInputStream(pathsFile);
                    if (source != null && lastUsedFilePath != null) {
                        try {
                            BufferedReader buffReader = new BufferedReader(new InputStreamReader(source));
                            try {
                                String line = null;
                                while ((line = buffReader.readLine()) != null) {
                                    // keeping in the memory
                                    if (!line.startsWith("#")) {
                                        int index = line.indexOf(ARG_IDENTIFIER_SEPARATOR);
                                        if (index > -1) {
                                            try {
                                                File tmp = new File(line.substring(index + 1).trim());
                                                if (tmp.exists()) {
                                                    pathsArgMap.put(line.substring(0, index).trim()
                                                            + ARG_IDENTIFIER_SEPARATOR, tmp.getAbsolutePath());
                                                } else {
                                                    pathsArgMap.put(line.substring(0, index).trim()
                                                            + ARG_IDENTIFIER_SEPARATOR, tmp.getAbsolutePath());
                                                }
                                            } catch (Exception e) {
                                                // ignore this item
                                            }
                                        }
                                    }
                                }
                            } finally {
                                if (buffReader != null) {
                                    buffReader.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // file not found
                    saveLastUsedPathFile(pathsFile, pathsArgMap);
                }
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    /**
     * Creates missing parent directories and, if that fails, logs a warning and writes nothing.
     * Otherwise it creates the file when needed and writes the map into it.
     */
    private void saveLastUsedPathFile(File pathsFile, Map<String, String> directoryArgMap) {
        boolean write = true;
        if (!pathsFile.exists()) {
            File parent = pathsFile.getParentFile();
            if ((parent != null) && !parent.exists()) {
                if (!parent.mkdirs()) {
                    write = false;
                    Logger.getLogger(applicationId).log(
                            Level.WARNING,
                            String.format(
                                    messageManager.getMessage("ImPro.File.Directory.LastUsed.Create.Error"),
                                    pathsFile.getAbsolutePath()));
                } else {
                    write = true;
                }
            }
        }
        try {
            if (write && (pathsFile.exists() || pathsFile.createNewFile())) {
                saveExistingLastUsedPathFile(pathsFile, directoryArgMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLastUsedFilePath() {
        return lastUsedPathsFile;
    }

    @Override
    protected String getPerspectiveFile() {
        return PERSPECTIVE_FILE;
    }

    /**
     * Classpath package from which the perspective file is loaded.
     */
    @Override
    protected String getPerspectivePackage() {
        return "/fr/ixsario/fusion/image/";
    }

    @Override
    protected void afterPerspectiveLoading() {
        // Deferred to the event thread so the toolbar lays out again after the loaded layout has
        // been applied.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                imageToolbarPanel.revalidate();
                imageToolbarPanel.repaint();
            }
        });
    }

    @Override
    public String getExtractorPath() {
        // Kept by the operation view, which is the value that writeLastUsedPathsFile saves.
        return operationView.getExtractorPath();
    }

    @Override
    public void setExtractorPath(String extractorPath) {
        // Pushed to every processor and calculator registered so far that accepts it.
        // updateFromApplicationArguments calls this after registerPlugins, so the plug-ins
        // registered there receive it.
        operationView.setExtractorPath(extractorPath);
        transmitExtractorPath(extractorPath, processorManager.getOperationProcessors());
        transmitExtractorPath(extractorPath, operationManager.getOperationCalculators());
    }

    /**
     * A null collection is skipped, and only IExtractorTarget members are updated.
     */
    protected void transmitExtractorPath(String extractorPath, Collection<? extends IProcessor> collection) {
        if (collection != null) {
            for (IProcessor processor : collection) {
                if (processor instanceof IExtractorTarget) {
                    ((IExtractorTarget) processor).setExtractorPath(extractorPath);
                }
            }
        }
    }

    /**
     * Sets the progress dialog's maximum to the number of images in the stack, the product of the
     * shape's dimensions: [10, 20] gives 200. A null or empty shape gives 0, and a product that
     * ends negative, from a negative dimension or int overflow, is clamped to 0.
     */
    protected class ShapeTarget extends AbstractTarget implements IStackShapeTarget {

        @Override
        public void setStackShape(int[] shape) {
            // total number of images in the stack
            int max = 0;
            if (shape != null && shape.length > 0) {
                max = 1;
                for (int n : shape) {
                    max *= n;
                }
            }
            if (max < 0) {
                max = 0;
            }
            ProgressDialog dialog = progressDialogContainer.getProgressDialog(getProgressDialogReferentComponent());
            dialog.setProgressIndeterminate(false);
            dialog.setMaxProgress(max);
        }

    }

    /**
     * Reports loading progress. Each position received advances the dialog, and the multi-loading
     * flag switches the viewer's display mode on at the start and back at the end.
     */
    protected class PositionProgressTarget extends AbstractTarget implements IPositionTarget, IBooleanTarget {

        /**
         * Layout snapshot taken at the start of a HIDDEN loading when the docking manager cannot
         * restore the exact view position. Null means plain visibility is restored.
         */
        private byte[] savedData = null;

        public PositionProgressTarget() {
            super();
        }

        @Override
        public int[] getPositions() {
            // Write-only target: it stores no positions.
            return null;
        }

        @Override
        public void setPositionAt(int shapeIndex, int position) {
            // do nothing
        }

        @Override
        public void setPositions(int... positions) {
            // One is added to the flat index so the progress counts the current image as treated.
            // The dialog updates only while visible and when the image has a non-blank name.
            int index = ArrayUtils.getFlatIndex(positions, imageManager.getStackShape()) + 1;
            ProgressDialog dialog = progressDialogContainer.getProgressDialog(getProgressDialogReferentComponent());
            String name = imageManager.computeImageName(positions);
            if (dialog.isVisible() && (name != null) && (!name.trim().isEmpty())) {
                dialog.setProgress(index,
                        String.format(messageManager.getMessage("ImPro.Treated"), name));
                dialog.pack();
            }
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        /**
         * Called with true when multi-loading starts and false when it ends. NO_RENDERING only
         * stops and resumes painting. HIDDEN hides the image view, first saving the layout if
         * exact restore is impossible, and on the end restores it from that snapshot or from the
         * remembered visibility. In every mode the menu bar is disabled during loading and the
         * progress is completed at the end.
         */
        @Override
        public void setSelected(boolean selected) {
            switch (multiLoadingImageDisplayMode) {
                case NO_RENDERING:
                    imageViewer.setPaintAllowed(!selected);
                    break;
                case HIDDEN:
                    if (selected) {
                        // First, perform hide operation
                        if (dockingManager.canRestoreExactViewPosition()) {
                            savedData = null;
                        } else {
                            try {
                                dockingManager.updatePerspective(
                                        dockingManager.getPerspectiveFactory().getSelectedPerspective(),
                                        dockingManager.getDockingArea());
                                savedData = dockingManager.getPerspectiveFactory().getSelectedPerspective()
                                        .getByteArray();
                            } catch (DockingException e) {
                                Logger.getLogger(applicationId).log(Level.WARNING,
                                        messageManager.getMessage("ImPro.View.Layout.Save.Error"), e);
                            }
                        }
                        // Remembered so a view that the user had already hidden stays hidden
                        // afterwards.
                        wasImageVisible = imageDockingView.isVisible();
                        imageLoader.setVisible(false);
                        imageDockingView.setVisible(false);
                        imageViewer.setPaintAllowed(!selected);
                    } else {
                        // Then, in case of show, imageLoader has to be set visible
                        imageLoader.setVisible(true);
                        // Both the loader and the panel are made visible before the view or the
                        // layout is restored.
                        imageViewerPanel.setVisible(true);
                        if (savedData == null) {
                            imageDockingView.setVisible(wasImageVisible);
                        } else {
                            dockingManager.getPerspectiveFactory().getSelectedPerspective().setByteArray(savedData);
                            try {
                                dockingManager.applyPerspective(dockingManager.getPerspectiveFactory()
                                        .getSelectedPerspective());
                            } catch (DockingException e) {
                                Logger.getLogger(applicationId).log(Level.WARNING,
                                        messageManager.getMessage("ImPro.View.Layout.Restore.Error"), e);
                            }
                        }
                        // The image is fitted again only when the viewer is showing and set to
                        // always fit.
                        if (imageViewer.isAlwaysFitMaxSize() && imageViewer.isShowing()) {
                            imageViewer.fitMaxSize();
                        }
                        savedData = null;
                        imageViewer.setPaintAllowed(!selected);
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
            // Every top-level menu is disabled while loading and enabled again afterwards.
            for (Component comp : menuBar.getComponents()) {
                comp.setEnabled(!selected);
            }
            // At the end the main bar is filled to its maximum and the secondary progress is reset
            // to 0.
            if (!selected) {
                ProgressDialog dialog = progressDialogContainer
                        .getProgressDialog(getProgressDialogReferentComponent());
                dialog.setProgress(dialog.getMaxProgress());
                dialog.setProgressSecond(0);
            }
        }

    }

    /**
     * When it receives true, the viewer goes back to normal use through ImProUtils; false is
     * ignored. It holds no mediator reference, so adding or removing mediators does nothing.
     */
    protected class MaskErrorActivator implements IBooleanTarget {

        public MaskErrorActivator() {
            super();
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

        @Override
        public boolean isSelected() {
            return imageViewer.getMaskController().isManageErrors();
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                ImProUtils.reactivateNormalUse(imageViewer);
            }
        }

    }

    /**
     * Passes the flag it receives straight to activateMacros. Its selected state is read from the
     * mask controller's error handling.
     */
    protected class MacroActivator implements IBooleanTarget {

        public MacroActivator() {
            super();
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

        @Override
        public boolean isSelected() {
            return imageViewer.getMaskController().isManageErrors();
        }

        @Override
        public void setSelected(boolean selected) {
            activateMacros(selected);
        }

    }

    /**
     * While multi-loading is true, the URI view is unlinked from the acquisition loading flag so
     * that only the multi-loading links drive it. The link is added back when loading ends.
     */
    protected class LoadingActivator implements IBooleanTarget {

        public LoadingActivator() {
            super();
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public void setSelected(boolean bool) {
            if (bool) {
                revertBooleanController.removeLink(acquisitionLoadingView.getLoadingSource(), uriView);
            } else {
                revertBooleanController.addLink(acquisitionLoadingView.getLoadingSource(), uriView);
            }

        }

    }

    /**
     * Turns a file into its directory: a directory stays as it is, and any other file is replaced
     * by its parent, so /m/a.txt gives /m. The browse panel, the macros panel and the menu editor
     * are then all updated with that directory; null clears them.
     */
    protected class MacrosDirectoryTarget implements IFileTarget {

        public MacrosDirectoryTarget() {
            super();
        }

        @Override
        public void setFile(File file) {
            String macroDirectory;
            if (file == null) {
                macroDirectory = null;
            } else if (file.isDirectory()) {
                macroDirectory = file.getAbsolutePath();
            } else {
                macroDirectory = file.getParentFile().getAbsolutePath();
                file = new File(macroDirectory);
            }
            imageToolbarPanel.getBrowseMacroPanel().setMacroDirectory(macroDirectory);
            macrosPanel.setFile(file);
            menuBarManager.getMacrosDirectoryEditor().setFile(file);
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

    }

    /**
     * Passes the directory's absolute path, or null, to the fit selector of the operation view.
     */
    protected class FitDirectoryTarget implements IFileTarget {

        public FitDirectoryTarget() {
            super();
        }

        @Override
        public void setFile(File file) {
            String macroDirectory = file == null ? null : file.getAbsolutePath();
            operationView.getFitSelector().setMacroDirectory(macroDirectory);
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

    }

    /**
     * Lets the apply-all actions drive multi-image loading through one object. A cancel is sent to
     * the image, macro and multi-URI managers together. loadAll and the loading message go to the
     * multi-URI manager, and a number value goes to both the multi-URI and the image managers.
     */
    protected class MultiLoaderFacade implements IMultiLoader {

        protected volatile boolean canceled;

        public MultiLoaderFacade() {
            super();
            canceled = false;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
            imageManager.setCanceled(canceled);
            macroManager.setCanceled(canceled);
            multiUriManager.setCanceled(canceled);
        }

        @Override
        public void loadAll(IStepChecker stepChecker) {
            multiUriManager.loadAll(stepChecker);
        }

        @Override
        public void setLoadingMessage(String message) {
            multiUriManager.setLoadingMessage(message);
        }

        @Override
        public Number getNumberValue() {
            return multiUriManager.getNumberValue();
        }

        @Override
        public void setNumberValue(Number value) {
            multiUriManager.setNumberValue(value);
            imageManager.setNumberValue(value);
        }

        @Override
        public void addMediator(Mediator<?> mediator) {
        }

        @Override
        public void removeMediator(Mediator<?> mediator) {
        }

    }

    protected class CustomFitImporterListener implements IFormulaImporterListener {

        /**
         * Fits seen in the previous import, compared with contains, so CustomRunnableFit equality
         * decides which fits are treated as already known.
         */
        protected Collection<CustomRunnableFit> customFitMemory = new ArrayList<CustomRunnableFit>();

        public CustomFitImporterListener() {
            super();
        }

        /**
         * Runs when the custom fit file changes. Each imported fit already seen before is
         * forgotten and registered again, so the selector uses the new definition. New fits are
         * simply registered. The memory then becomes the new list. A null or empty list changes
         * nothing, memory included.
         */
        @Override
        public void fileChanged() {
            Collection<CustomRunnableFit> fitList = customFitImporter.getFitList();
            if (fitList != null && !fitList.isEmpty()) {
                for (CustomRunnableFit customFit : fitList) {
                    if (customFitMemory != null && customFitMemory.contains(customFit)) {
                        if (customFitMemory != null) {
                            operationView.getQuickFitView().getFitSelector().forgetMacro(customFit);
                            operationView.getQuickFitView().getFitSelector().registerMacro(customFit);
                        }
                    } else {
                        operationView.getQuickFitView().getFitSelector().registerMacro(customFit);
                    }
                }
                customFitMemory.clear();
                customFitMemory.addAll(fitList);
            }
        }

    }
}
