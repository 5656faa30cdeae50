/*
 * Builds a docking-based Swing application that browses data sources, loads acquisitions through a
 * CDMA reader and shows them in a file/URI browser, an acquisition loading view, a scan explorer,
 * a position view and a log panel. The constructor keeps any component a caller passes in and
 * builds each missing one through an overridable generate method, setting a show flag only for
 * those it built itself, so that initDockingViews docks just those. initialize creates missing
 * controllers, lets the subclass build its components, then links sources to targets. URI and name
 * selections from the browser reach the inner UriTransmitter, which forwards them to the reader
 * off the event thread, while the reader's config and acquisition sources feed the loading view
 * and the scan explorer. For standalone use, runMain sets the locale, shows a splash, instantiates
 * the subclass, and in a background worker applies arguments, docks views and loads the saved
 * perspective before the main frame appears.
 */
package fr.ixsario.fusion;

import fr.ixsario.cdma.box.controller.BasicAcquisitionController;
import fr.ixsario.cdma.box.controller.BasicExperimentConfigController;
import fr.ixsario.cdma.box.controller.BasicUriController;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.AcquisitionManager;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.manager.IFileManager;
import fr.ixsario.cdma.box.reader.CDMAUriReader;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.comete.swing.PositionView;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.data.controller.BasicTextTargetController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.docking.ADockingManager;
import fr.ixsario.docking.perspective.IPerspective;
import fr.ixsario.docking.util.DockingUtils;
import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.docking.DockingConstants;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.AcquisitionLoadingView;
import fr.ixsario.fusion.view.ScanExplorer;
import fr.ixsario.fusion.view.UriView;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.SystemUtils;
import fr.ixsario.lib.project.date.DateUtil;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.lib.project.swing.panel.LogPanel;
import fr.ixsario.lib.project.swing.panel.SplashPanel;
import fr.ixsario.lib.project.swingx.QuickMenuBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.cdma.Factory;

/**
 * Generic class for every data processor
 */
public abstract class AbstractDataProcessor implements DockingConstants, IFileManager {

    /**
     * Working path used by updateFromApplicationArguments when no WorkingPath= argument is given;
     * setFile turns it into an absolute path, so "." becomes the process's current directory.
     */
    protected static final String DEFAULT_DIRECTORY = ".";

    protected static final String COPYRIGHT = "© Example Lab";

    /**
     * Argument prefixes matched with startsWith; the value is everything after the prefix, so
     * "LogLevel=FINE" yields "FINE".
     */
    protected static final String WORKING_PATH_IDENTIFIER = "WorkingPath=";
    protected static final String MOTORS_PATH_IDENTIFIER = "MotorsFile=";
    protected static final String LOG_LEVEL_IDENTIFIER = "LogLevel=";
    protected static final String LANGUAGE_IDENTIFIER = "Language=";

    /**
     * Loaded once when the class initializes; runMain falls back to it when reflection finds no
     * splash icon.
     */
    public final static ImageIcon SPLASH_ICON = GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.Splash");

    /**
     * Built from the concrete subclass's package and left null if that fails, while
     * defaultMessageManager always supplies the shared menu and view keys used in this class.
     */
    protected MessageManager messageManager;

    protected ADockingManager dockingManager;

    /**
     * dockingDirectory is normalized lazily by getDockingDirectory; defaultDockingFile may be a
     * bare file name that setDefaultPerspective resolves against that directory.
     */
    protected String dockingDirectory;
    protected String defaultDockingFile;

    protected UriView uriView;

    protected PositionView positionView;

    protected ScanExplorer scanExplorer;

    protected AcquisitionManager acquisitionManager;

    protected AcquisitionLoadingView acquisitionLoadingView;

    protected LogPanel logPanel;

    protected QuickMenuBar menuBar;

    protected ProgressDialogContainer progressDialogContainer;

    /**
     * Final, so the constructor creates it when none is given; connectMediators links the URI
     * browser's sources to it.
     */
    protected final UriTransmitter uriTransmitter;
    protected BasicTextTargetController textTargetController;
    protected BasicUriController uriController;
    protected BasicExperimentConfigController configController;
    protected BasicAcquisitionController acquisitionController;

    /**
     * Ids of views that must never be created or offered in the show-view menu;
     * registerShowableView and updateFromApplicationArguments read and change it under a lock on
     * the list itself.
     */
    protected final List<String> forbiddenViews;

    /**
     * Handles returned by the view factory; each stays null until initDockingViews creates it, and
     * also when its id is forbidden or its component was supplied by the caller.
     */
    protected IView positionDockingView;
    protected IView uriDockingView;
    protected IView energyScanDockingView;
    protected IView acquisitionDockingView;
    protected IView logDockingView;
    /**
     * Menu path of the show-view submenu, made of the localized Display label, a slash and the
     * ShowView label; every registered view gets a show action there.
     */
    protected final String showViewPath;
    /**
     * Set by initDockingViews so it runs its body at most once.
     */
    protected boolean dockingInitialized;
    /**
     * Each flag is true only when the constructor generated the matching component; a component
     * supplied by the caller gets no docking view from this class.
     */
    protected boolean showUri, showAcquisition, showEnergyScan;

    protected boolean showPosition;

    protected boolean showLog;

    /**
     * Created on first use by getCdmaKeyFactory.
     */
    protected CDMAKeyFactory cdmaKeyFactory;

    /**
     * Names the Logger and is handed to every component generated here.
     */
    protected final String applicationId;
    protected MessageManager defaultMessageManager;

    protected final Logger logger;

    /**
     * applicationName, version and applicationNameWithVersion are caches filled by their lazy
     * getters and null until the first call.
     */
    protected String applicationName;

    protected String version;

    protected String applicationNameWithVersion;

    /**
     * Construction order matters: the CDMA dictionary folder is set before any reader exists,
     * firstInitializations runs before any generate method, and the acquisition manager exists
     * before the loading view that reads it. Because these overridable methods run inside the
     * superclass constructor, a subclass's own field initializers have not yet run when they are
     * called.
     */
    @SuppressWarnings("deprecation")
    public AbstractDataProcessor(String applicationId, String workingPath,
            final BasicTextTargetController textTargetController, final BasicExperimentConfigController configController,
            final BasicAcquisitionController acquisitionController, final BasicUriController uriController,
            final UriTransmitter uriTransmitter, UriView uriView, PositionView positionView, ScanExplorer scanExplorer,
            AcquisitionManager acquisitionManager, AcquisitionLoadingView acquisitionLoadingView, LogPanel logPanel,
            ADockingManager dockingManager, QuickMenuBar menuBar, ProgressDialogContainer progressDialogContainer,
            boolean initializeImmediately) {
        // Points the CDMA factory at the folder named by the CDMA_RESOURCES_DIRECTORY system
        // property before any component that reads data is built.
        Factory.setDictionariesFolder(SystemUtils.getSystemProperty("CDMA_RESOURCES_DIRECTORY"));
        // Without an id, one is generated from the concrete class name.
        if (applicationId == null) {
            this.applicationId = ImageJManager.generateApplicationId(getClass().getName());
        } else {
            this.applicationId = applicationId;
        }
        logger = Logger.getLogger(this.applicationId);
        this.progressDialogContainer = progressDialogContainer;
        // A fallback container guarantees that prepareDialog always has a container to ask for a
        // dialog.
        if (progressDialogContainer == null) {
            this.progressDialogContainer = new ProgressDialogContainer();
        }
        dockingInitialized = false;
        forbiddenViews = new ArrayList<String>();
        defaultMessageManager = new MessageManager("fr.ixsario.fusion");
        // Failure is logged to the "DataConnectionManagement" logger and also to the application
        // logger, unless the application id is that same name, which avoids logging the record
        // twice to one logger.
        try {
            this.messageManager = new MessageManager(getClass().getPackage().getName());
        } catch (Exception e) {
            String errorMessage = "Failed to initialize MessageManager";
            Logger.getLogger("DataConnectionManagement").log(Level.WARNING, errorMessage, e);
            if (!ObjectUtils.sameObject("DataConnectionManagement", this.applicationId)) {
                logger.log(Level.WARNING, errorMessage, e);
            }
            this.messageManager = null;
        }
        this.uriTransmitter = (uriTransmitter == null ? new UriTransmitter() : uriTransmitter);
        this.textTargetController = textTargetController;
        this.configController = configController;
        this.acquisitionController = acquisitionController;
        this.uriController = uriController;
        // Hook for subclasses, run before the docking manager and views are generated.
        firstInitializations();
        if (dockingManager == null) {
            this.dockingManager = generateDockingManager();
        } else {
            this.dockingManager = dockingManager;
        }
        // Same pattern for each component: a null argument means generate it here and mark it for
        // docking; a supplied one is stored and not docked.
        if (uriView == null) {
            showUri = true;
            this.uriView = generateUriView(workingPath);
        } else {
            showUri = false;
            this.uriView = uriView;
        }
        if (positionView == null) {
            showPosition = true;
            this.positionView = generatePositionView();
        } else {
            showPosition = false;
            this.positionView = positionView;
        }
        if (scanExplorer == null) {
            showEnergyScan = true;
            this.scanExplorer = generateScanExplorer();
        } else {
            showEnergyScan = false;
            this.scanExplorer = scanExplorer;
        }
        if (acquisitionManager == null) {
            this.acquisitionManager = generateAcquisitionManager();
        } else {
            this.acquisitionManager = acquisitionManager;
        }
        // The reader option is set on generated and supplied managers alike, as long as their
        // reader is a CDMAUriReader.
        if (this.acquisitionManager != null
                && this.acquisitionManager.getCdmaReader() instanceof CDMAUriReader) {
            ((CDMAUriReader) this.acquisitionManager.getCdmaReader()).setApplyChangeOnNameChange(true);
        }
        // generateAcquisitionLoadingView reads the acquisitionManager field, so this block must
        // stay after the manager is assigned.
        if (acquisitionLoadingView == null) {
            showAcquisition = true;
            this.acquisitionLoadingView = generateAcquisitionLoadingView();
        } else {
            showAcquisition = false;
            this.acquisitionLoadingView = acquisitionLoadingView;
        }
        // A generated panel's handler is attached to the application logger so its records appear
        // in the panel; a subclass may return null from generateLogPanel, which turns the log view
        // off. A supplied panel gets no handler and no view.
        if (logPanel == null) {
            this.logPanel = generateLogPanel();
            if (this.logPanel == null) {
                showLog = false;
            } else {
                showLog = true;
                Logger.getLogger(this.applicationId).addHandler((Handler) this.logPanel.getHandler());
            }
        } else {
            this.logPanel = logPanel;
            showLog = false;
        }
        if (menuBar == null) {
            this.menuBar = generateMenuBar();
        } else {
            this.menuBar = menuBar;
        }
        // Example: with labels "Display" and "Show view" the path is "Display/Show view", the
        // submenu where registerShowableView adds actions.
        this.showViewPath = defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display") + "/"
                + defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display.ShowView");
        // Passing false lets a subclass call initialize itself once its own fields are ready.
        if (initializeImmediately) {
            initialize();
        }
    }

    protected abstract ADockingManager generateDockingManager();

    /**
     * initMediators must run before connectMediators, which calls addLink on every controller;
     * initComponents runs between so subclass components exist before linking.
     */
    protected void initialize() {
        initMediators();
        initComponents();
        connectMediators();
    }

    protected abstract void initComponents();

    /**
     * Only missing controllers are created, so controllers supplied by an embedding caller stay
     * shared with it.
     */
    protected void initMediators() {
        // Creates the missing controllers
        if (uriController == null) {
            uriController = new BasicUriController();
        }
        if (textTargetController == null) {
            textTargetController = new BasicTextTargetController();
        }
        if (configController == null) {
            configController = new BasicExperimentConfigController();
        }
        if (acquisitionController == null) {
            acquisitionController = new BasicAcquisitionController();
        }
    }

    /**
     * URI and name selections from the browser go to the transmitter, the reader's experiment
     * config goes to the loading view, and the reader's acquisitions go to the scan explorer.
     */
    protected void connectMediators() {
        if (uriView != null) {
            uriController.addLink(uriView.getUriSource(), uriTransmitter);
            textTargetController.addLink(uriView.getNameSource(), uriTransmitter);
        }
        if (acquisitionManager != null) {
            configController.addLink(acquisitionManager.getCdmaReader().getExperimentConfigSource(), acquisitionLoadingView);
            acquisitionController.addLink(acquisitionManager.getCdmaReader().getAcquisitionSource(), scanExplorer);
        }
    }

    /**
     * The docking area anchors the progress dialog; subclasses can return another component.
     */
    protected Component getProgressDialogReferentComponent() {
        return getBean();
    }

    /**
     * @return the cdmaKeyFactory
     */
    protected CDMAKeyFactory getCdmaKeyFactory() {
        // Created lazily because generateUriView needs it during construction; the dictionary view
        // name comes from getDictionaryView.
        if (cdmaKeyFactory == null) {
            cdmaKeyFactory = new CDMAKeyFactory(getDictionaryView());
        }
        return cdmaKeyFactory;
    }

    protected String getDictionaryView() {
        return "data_reduction";
    }

    /**
     * @return the dockingInitialized
     */
    public boolean isDockingInitialized() {
        return dockingInitialized;
    }

    /**
     * Holding the lock keeps the forbidden check consistent with a concurrent
     * updateFromApplicationArguments that clears and refills the list.
     */
    protected void registerShowableView(IView view) {
        synchronized (forbiddenViews) {
            if ((view != null) && !forbiddenViews.contains(view.getId())) {
                menuBar.addAction(showViewPath, DockingUtils.generateShowViewAction(view));
            }
        }
    }

    /**
     * The menu item is removed by the view's title, not its id, and the view is then hidden.
     */
    protected void unregisterShowableView(IView view) {
        if (view != null) {
            menuBar.removeItem(showViewPath, view.getTitle());
            view.setVisible(false);
        }
    }

    protected void firstInitializations() {
        // only needed by sub-classes
    }

    /**
     * The working path becomes the browser's top URI, and browse mode is selected.
     */
    protected UriView generateUriView(String workingPath) {
        UriView uriView = new UriView(applicationId, getCdmaKeyFactory(), null, null, null, defaultMessageManager);
        uriView.setTopUri(workingPath);
        uriView.setSelectionMode(UriView.UriSelectionMode.MODE_BROWSE);
        return uriView;
    }

    protected ScanExplorer generateScanExplorer() {
        return new ScanExplorer(applicationId);
    }

    public ScanExplorer getScanExplorer() {
        return scanExplorer;
    }

    /**
     * Default manager reading through a CDMAUriReader, which the constructor then configures
     * further.
     */
    protected AcquisitionManager generateAcquisitionManager() {
        return new AcquisitionManager(new CDMAUriReader(applicationId));
    }

    protected AcquisitionLoadingView generateAcquisitionLoadingView() {
        return new AcquisitionLoadingView(applicationId, acquisitionManager, defaultMessageManager,
                progressDialogContainer);
    }

    protected abstract PositionView generatePositionView();

    /**
     * Subclasses may return null to disable the log view entirely.
     */
    protected LogPanel generateLogPanel() {
        return new LogPanel();
    }

    /**
     * Creates a view in the docking area, unless its id is forbidden.
     */
    protected final IView createView(IViewFactory factory, String managerKey, Icon icon, Component view, String id) {
        // Delegates to the overload below with the manager's own docking area.
        return createView(factory, managerKey, icon, view, id, dockingManager.getDockingArea());
    }

    /**
     * Creates a view in the given docking area, unless its id is forbidden.
     */
    protected final IView createView(IViewFactory factory, String managerKey, Icon icon, Component view, String id,
            JComponent dockingArea) {
        IView result = null;
        // Every condition must hold, otherwise nothing is created and null comes back, which
        // callers store as the view handle.
        if ((factory != null) && (view != null) && (id != null) && !forbiddenViews.contains(id)) {
            result = factory.addView(managerKey, icon, view, id, dockingArea);
        }
        return result;
    }

    /**
     * Creates a view in the docking area and registers it in the show view menu.
     */
    protected final IView createViewAndShow(IViewFactory factory, String managerKey, Icon icon, Component view, String id) {
        // Only a view that was actually created gets a show action.
        IView result = createView(factory, managerKey, icon, view, id, dockingManager.getDockingArea());
        if (result != null) {
            registerShowableView(result);
        }
        return result;
    }

    /**
     * Creates a view in the given docking area and registers it in the show view menu.
     */
    protected final IView createViewAndShow(IViewFactory factory, String managerKey, Icon icon, Component view, String id,
            JComponent dockingArea) {
        // Same as the overload above but places the view in the given docking area.
        IView result = createView(factory, managerKey, icon, view, id, dockingArea);
        if (result != null) {
            registerShowableView(result);
        }
        return result;
    }

    /**
     * Initializes the docking views.
     */
    public final void initDockingViews() {
        // The flag is set before the factory check, so a call made while the factory is null still
        // counts and every later call does nothing.
        if (!dockingInitialized) {
            dockingInitialized = true;
            // get Factories
            IViewFactory factory = dockingManager.getViewFactory();
            // create IView
            if (factory != null) {
                // Local copies combine each show flag with a non-null component, so a generate
                // method returning null simply skips that view.
                boolean showUri = this.showUri && (uriView != null);
                boolean showAcquisition = this.showAcquisition && (acquisitionLoadingView != null);
                boolean showEnergyScan = this.showEnergyScan && (scanExplorer != null);
                boolean showPosition = this.showPosition && (positionView != null);
                boolean showLog = this.showLog && (logPanel != null);
                // The separator and menu icons are added only when at least one view is to be
                // created.
                boolean viewDisplayed = showUri || showAcquisition || showEnergyScan || showPosition || showLog;
                String viewTitle = defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.Display");
                String layoutTitle = defaultMessageManager.getMessage("fr.ixsario.fusion.view.layout");
                if (viewDisplayed) {
                    menuBar.addSeparator(viewTitle, layoutTitle);
                }
                if (showUri) {
                    uriDockingView = createViewAndShow(factory,
                            defaultMessageManager.getMessage("fr.ixsario.fusion.manager.FileListManager.Files"),
                            GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Tree.File.List"), uriView, "fileView");
                }
                if (showAcquisition) {
                    acquisitionDockingView = createViewAndShow(factory,
                            defaultMessageManager.getMessage("fr.ixsario.fusion.view.AcquisitionLoadingView.title"),
                            GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Acquisition"), acquisitionLoadingView,
                            "acquisition");
                }
                if (showEnergyScan) {
                    energyScanDockingView = createViewAndShow(factory, scanExplorer.getScanTitle(),
                            GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.EnergyScanExplorer"), scanExplorer,
                            "energyScan");
                    // After the scan title has been given to the docking view, the explorer's own
                    // title is set to empty.
                    scanExplorer.setScanTitle("");
                }
                if (showPosition) {
                    positionDockingView = createViewAndShow(factory, positionView.getTitle(),
                            positionView.getTitleIcon(), positionView, "positionView");
                }
                if (showLog) {
                    logDockingView = createViewAndShow(factory,
                            defaultMessageManager.getMessage("fr.ixsario.fusion.view.LogView.title"),
                            GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Log"), logPanel, "logView");
                }
                if (viewDisplayed) {
                    menuBar.setMenuIcon(viewTitle, GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Layout"));
                    menuBar.setMenuIcon(showViewPath, GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.View.Show"));
                }

                // The reset-layout action exists only when the browser, loading view, scan
                // explorer and position view were all generated here; it calls
                // setDefaultPerspective.
                if (showUri && showAcquisition && showEnergyScan && showPosition) {
                    AbstractAction refreshAction = new AbstractAction(
                            defaultMessageManager.getMessage("fr.ixsario.fusion.view.layout.reset")) {
                        private static final long serialVersionUID = -1515681401153277910L;

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setDefaultPerspective();
                        }
                    };
                    // Layout icon with a small refresh decoration drawn in its bottom right
                    // corner.
                    DecorableIcon icon = GUIUtilities.DEFAULT_UTILITIES.getDecorableIcon("Fusion.View.Layout",
                            "Fusion.View.Refresh.Small");
                    icon.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
                    icon.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
                    refreshAction.putValue(AbstractAction.SMALL_ICON, icon);
                    menuBar.addAction(viewTitle, refreshAction);
                }
                // Subclass hook, run last with the same factory, after the base views and menu
                // entries exist.
                initDockingViews(factory);
            }
        }
    }

    protected abstract void initDockingViews(IViewFactory factory);

    /**
     * Creates and initialized the MenuBar.
     * 
     * @return The initialized MenuBar.
     */
    protected QuickMenuBar generateMenuBar() {
        return new QuickMenuBar();
    }

    /**
     * Returns the docking area as a Swing <code>JComponent</code>.
     * 
     * @return the docking area of the docking manager
     */
    public JComponent getBean() {
        // Also used as the main frame's content pane and as the anchor for dialogs.
        return dockingManager.getDockingArea();
    }

    /**
     * Gets the energy scale the set of images is done on.
     * 
     * @param scan The {@link ScanData}
     * @return A <code>double[]</code>: the energy scale the set of images is done on
     */
    protected double[] getEnergyScale(ScanData scan) {
        // The acquisition data manager's scale is tried first, then the parent acquisition's
        // spectrum X values; the result is null when the scan is null or neither source has
        // values.
        double[] energyScale = null;
        if (scan != null) {
            IAcquisitionDataManager acquisitionDataManager = scan.getAcquisitionDataManager();
            if (acquisitionDataManager != null) {
                energyScale = acquisitionDataManager.getEnergyScale();
            }
            if (energyScale == null) {
                Acquisition parent = scan.getParent();
                if (parent != null) {
                    energyScale = parent.getSpectrumX();
                }
            }
        }

        return energyScale;
    }

    public String getDockingDirectory() {
        // Example: a blank path falls back to DEFAULT_DOCKING_DIRECTORY. If the path names an
        // existing regular file, it is replaced by the default directory, or by the user's home
        // when the path already was the default. A missing directory is then created.
        if (dockingDirectory == null || dockingDirectory.trim().isEmpty()) {
            dockingDirectory = DEFAULT_DOCKING_DIRECTORY;
        }
        File dir = new File(dockingDirectory);
        if (dir.exists() && !dir.isDirectory()) {
            if (new File(DEFAULT_DOCKING_DIRECTORY).getAbsoluteFile().equals(dir.getAbsoluteFile())) {
                dir = new File(System.getProperty("user.home"));
            } else {
                dir = new File(DEFAULT_DOCKING_DIRECTORY);
            }
            dockingDirectory = dir.getPath();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dockingDirectory;
    }

    public void setDockingDirectory(String dockingDirectory) {
        this.dockingDirectory = dockingDirectory;
    }

    public String getDefaultDockingFile() {
        return defaultDockingFile;
    }

    public void setDefaultDockingFile(String defaultDockingFile) {
        this.defaultDockingFile = defaultDockingFile;
    }

    protected abstract String getPerspectivePackage();

    public void setDefaultPerspective() {
        // Example: "custom.xml" becomes the docking directory plus separator plus "custom.xml",
        // while "layouts/custom.xml" is used as given. A missing file or a directory falls back to
        // the bundled layout; the layout is applied without waiting.
        String fileToUse = defaultDockingFile;
        if (fileToUse == null || fileToUse.trim().isEmpty()) {
            loadDefaultResourcePerspective();
        } else {
            // Both the platform separator and '/' are checked, so a path written with either
            // counts as a path rather than a bare name.
            if (fileToUse.indexOf(File.separator) < 0) {
                if (fileToUse.indexOf('/') < 0) {
                    fileToUse = getDockingDirectory() + File.separator + fileToUse;
                }
            }
            File perspectiveFile = new File(fileToUse);
            try {
                if (perspectiveFile.isDirectory() || !perspectiveFile.exists()) {
                    loadDefaultResourcePerspective();
                } else {
                    loadPerspective(dockingManager.getPerspectiveFactory().loadPerspectiveFromFile(perspectiveFile,
                            "Default"), false);
                }
            } catch (Exception e) {
                Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    protected void loadDefaultResourcePerspective() {
        try {
            // The package and file names are joined with no separator, so getPerspectivePackage
            // must end with one.
            loadPerspective(dockingManager.getPerspectiveFactory().loadPerspectiveFromResource(
                    getPerspectivePackage() + getPerspectiveFile(), "Default"), false);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Method to load the perspective.
     */
    public void loadPerspective(boolean wait) {
        // The first run copies the bundled layout into the docking directory; later runs reuse
        // that file, which savePerspective overwrites on exit, so the user's layout comes back.
        // Any failure is logged and no layout is applied.
        try {
            File file = new File(getDockingDirectory() + File.separator + getPerspectiveFile());
            if (!file.exists()) {
                FileUtils.duplicateFile(getClass()
                        .getResourceAsStream(getPerspectivePackage() + getPerspectiveFile()), file, false);
            }
            loadPerspective(dockingManager.getPerspectiveFactory().loadPerspectiveFromFile(file, "Default"), wait);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
        }
    }

    protected void loadPerspective(final IPerspective perspective, boolean wait) throws InterruptedException,
            InvocationTargetException {
        // A null perspective does nothing, and afterPerspectiveLoading is not called.
        if (perspective != null) {
            Runnable perspectiveLoader = new Runnable() {
                @Override
                public void run() {
                    try {
                        dockingManager.applyPerspective(perspective);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    } finally {
                        // Runs in finally, so the hook fires even when applying the layout fails.
                        afterPerspectiveLoading();
                    }

                }
            };
            // The layout is always applied on the event thread: directly when already there,
            // otherwise waiting for it or not as asked. runMain's worker passes true, so the
            // layout is in place before its done method builds the frame.
            if (SwingUtilities.isEventDispatchThread()) {
                perspectiveLoader.run();
            } else if (wait) {
                SwingUtilities.invokeAndWait(perspectiveLoader);
            } else {
                SwingUtilities.invokeLater(perspectiveLoader);
            }
        }
    }

    protected void afterPerspectiveLoading() {
        // nothing to do by default
    };

    protected abstract String getPerspectiveFile();

    /**
     * Saves the perspective
     */
    public void savePerspective() {
        try {
            // Writes the same file loadPerspective reads, so the next start restores this layout;
            // a failure is logged and preferences are still considered.
            dockingManager.saveDefault(new File(getDockingDirectory() + File.separator + getPerspectiveFile()));
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, e.getMessage(), e);
        }
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // Docking preferences are stored in the per-package user node only when a perspective is
        // selected.
        if ((dockingManager.getPerspectiveFactory() != null)
                && (dockingManager.getPerspectiveFactory().getSelectedPerspective() != null)) {
            try {
                dockingManager.savePreferences(prefs);
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    /**
     * Cleans the uri view.
     */
    public void clean() {
        // Called from the main frame's closing handler after the layout is saved.
        if (uriView != null) {
            uriView.clean();
        }
    }

    /**
     * Returns the <code>MenuBar</code>
     * 
     * @return the <code>MenuBar</code>
     */
    public QuickMenuBar getMenuBar() {
        return menuBar;
    }

    protected void prepareUriTransmission() {
        // nothing to do by default
    }

    protected void prepareDialog(String messageKey, String formattedName, boolean indeterminate) {
        // When the container gives no dialog, nothing happens, not even prepareUriTransmission.
        ProgressDialog progressDialog = progressDialogContainer.getProgressDialog(getProgressDialogReferentComponent());
        if (progressDialog != null) {
            prepareUriTransmission();
            uriView.setSelected(false);
            // The message for the key is a format pattern filled with the name, so a pattern with
            // one %s shows the file name or URI text.
            progressDialog.setTitle(String.format(defaultMessageManager.getMessage(messageKey), formattedName));
            progressDialog.setMainMessage(progressDialog.getTitle());
            progressDialog.setProgressIndeterminate(indeterminate);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(getBean());
            progressDialog.setVisible(true);
        }
    }

    protected final String getApplicationNameWithVersion() {
        // Built once on first call and cached; later changes to name or version are not reflected.
        if (applicationNameWithVersion == null) {
            applicationNameWithVersion = buildApplicationNameWithVersion();
        }
        return applicationNameWithVersion;
    }

    protected String buildApplicationNameWithVersion() {
        // Name, a space and version, trimmed, so an empty version gives just the name, for example
        // "Viewer" rather than "Viewer ".
        StringBuilder builder = new StringBuilder(getApplicationName());
        builder.append(' ').append(getApplicationVersion());
        return builder.toString().trim();
    }

    protected final String getApplicationName() {
        if (applicationName == null) {
            applicationName = buildApplicationName();
        }
        return applicationName;
    }

    protected abstract String buildApplicationName();

    protected final String getApplicationVersion() {
        if (version == null) {
            version = buildApplicationVersion();
        }
        return version;
    }

    protected abstract String buildApplicationVersion();

    public void updateFromApplicationArguments(String[] args) {
        // Each call clears the forbidden list first, so only the views listed in this argument set
        // stay forbidden; runMain calls this before initDockingViews so the list applies to view
        // creation. Unknown arguments are ignored, and for single-valued keys the last occurrence
        // wins.
        String perspectiveDirectory = null;
        String perspectiveFile = null;
        String workingPath = null;
        String logLevelString = null;
        Level logLevel = null;
        synchronized (forbiddenViews) {
            forbiddenViews.clear();
            if (args != null) {
                for (String arg : args) {
                    if (arg.startsWith(WORKING_PATH_IDENTIFIER)) {
                        workingPath = arg.substring(WORKING_PATH_IDENTIFIER.length());
                    } else if (arg.startsWith("ForbiddenViews=")) {
                        // Example: "ForbiddenViews=logView,energyScan" forbids two ids; entries
                        // are not trimmed one by one, so a space after a comma becomes part of the
                        // id and matches no view.
                        String[] forbidden = arg.substring("ForbiddenViews=".length()).trim().split(",");
                        for (String view : forbidden) {
                            if (!forbiddenViews.contains(view)) {
                                forbiddenViews.add(view);
                            }
                        }
                    } else if (arg.startsWith("PerspectiveDirectory=")) {
                        perspectiveDirectory = arg.substring("PerspectiveDirectory=".length());
                    } else if (arg.startsWith("DefaultPerspectiveFile=")) {
                        perspectiveFile = arg.substring("DefaultPerspectiveFile=".length());
                    } else if (arg.startsWith(LOG_LEVEL_IDENTIFIER)) {
                        logLevelString = arg.substring(LOG_LEVEL_IDENTIFIER.length());
                    }
                }
            }
        }
        // A missing or blank PerspectiveDirectory falls back to DEFAULT_DOCKING_DIRECTORY.
        if (perspectiveDirectory == null || perspectiveDirectory.trim().isEmpty()) {
            perspectiveDirectory = DEFAULT_DOCKING_DIRECTORY;
        }
        if (workingPath == null) {
            workingPath = DEFAULT_DIRECTORY;
        }
        // Resets the browser's top URI through this class's setFile, not the transmitter's, so no
        // loading dialog is shown.
        setFile(new File(workingPath));
        setDockingDirectory(perspectiveDirectory);
        setDefaultDockingFile(perspectiveFile);
        if (logLevelString != null) {
            // Matching is exact and case-sensitive on the standard level names: "LogLevel=FINE"
            // sets FINE, while "fine" or an unknown name leaves the logger level unchanged.
            if (logLevelString.equals(Level.ALL.getName())) {
                logLevel = Level.ALL;
            } else if (logLevelString.equals(Level.CONFIG.getName())) {
                logLevel = Level.CONFIG;
            } else if (logLevelString.equals(Level.FINE.getName())) {
                logLevel = Level.FINE;
            } else if (logLevelString.equals(Level.FINER.getName())) {
                logLevel = Level.FINER;
            } else if (logLevelString.equals(Level.FINEST.getName())) {
                logLevel = Level.FINEST;
            } else if (logLevelString.equals(Level.INFO.getName())) {
                logLevel = Level.INFO;
            } else if (logLevelString.equals(Level.OFF.getName())) {
                logLevel = Level.OFF;
            } else if (logLevelString.equals(Level.SEVERE.getName())) {
                logLevel = Level.SEVERE;
            } else if (logLevelString.equals(Level.WARNING.getName())) {
                logLevel = Level.WARNING;
            }
        }
        if (logLevel != null) {
            Logger.getLogger(applicationId).setLevel(logLevel);
        }
    }

    public String getWorkingPath() {
        // String form of the browser's top URI, or null when it has none.
        URI uri = uriView.getTopUri();
        return (uri == null ? null : uri.toString());
    }

    @Override
    public void setFile(File file) {
        // A null file clears the top URI; any other file is stored as its absolute path.
        uriView.setTopUri(file == null ? null : file.getAbsolutePath());
    }

    public void addMediator(Mediator<?> mediator) {
        // not a basic mediator. Do nothing
    }

    public void removeMediator(Mediator<?> mediator) {
        // not a basic mediator. Do nothing
    }

    protected static JFrame generateMainFrame(final AbstractDataProcessor processor) {
        // Window-closing listeners run before EXIT_ON_CLOSE ends the process, so the layout is
        // saved and the browser cleaned first.
        JFrame processorFrame = new JFrame();
        processorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        processorFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                processor.savePerspective();
                processor.clean();
            }
        });
        Image icon = processor.getMainWindowImage();
        if (icon != null) {
            processorFrame.setIconImage(icon);
        }
        // Adds an exit action to the File menu, moves that menu to the first position and gives it
        // an icon.
        processor.getMenuBar().addAction(
                processor.defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.File"),
                FusionUtils.generateExitAction(processorFrame, processor.defaultMessageManager, true));
        processor.getMenuBar().setMenuPosition(processor.defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.File"), 0);
        processor.getMenuBar().setMenuIcon(processor.defaultMessageManager.getMessage("fr.ixsario.fusion.view.menu.File"),
                GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.Menu.File"));
        processor.getMenuBar().setLast("");
        // The frame shows the docking area under the processor's menu bar, titled with name and
        // version.
        processorFrame.setTitle(processor.getApplicationNameWithVersion());
        processorFrame.setContentPane(processor.getBean());
        processorFrame.setJMenuBar(processor.getMenuBar());
        return processorFrame;
    }

    public static void updateLocale(String[] args) {
        // The first Language= argument decides and later ones are ignored. "fr" and "en" map to
        // France and US; any other value is compared, ignoring case, with the country code of each
        // available locale, so "DE" picks the first locale listed with country DE. With no match
        // the default locale stays unchanged.
        if (args != null) {
            for (String arg : args) {
                if (arg.startsWith(LANGUAGE_IDENTIFIER)) {
                    String language = arg.substring(LANGUAGE_IDENTIFIER.length()).trim();
                    if ("fr".equalsIgnoreCase(language)) {
                        Locale.setDefault(Locale.FRANCE);
                        return;
                    }
                    else if ("en".equalsIgnoreCase(language)) {
                        Locale.setDefault(Locale.US);
                        return;
                    }
                    for (Locale locale : Locale.getAvailableLocales()) {
                        if (locale.getCountry().equalsIgnoreCase(language)) {
                            Locale.setDefault(locale);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    protected String getCopyright() {
        return COPYRIGHT;
    }

    /**
     * Static so getValue can call it with no instance; a subclass can declare its own static
     * getSplashIcon to replace it.
     */
    public static ImageIcon getSplashIcon() {
        return SPLASH_ICON;
    }

    /**
     * Static for the same reason, found by runMain through getValue under the name
     * getSplashForeground.
     */
    public static Color getSplashForeground() {
        return Color.BLACK;
    }

    /**
     * Delay in milliseconds before the splash is hidden once the frame is visible; 0 hides it at
     * once.
     */
    protected long getSplashDelay() {
        return 0;
    }

    /**
     * Returning null leaves the frame's default icon.
     */
    protected Image getMainWindowImage() {
        // nothing by default
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <V, P extends AbstractDataProcessor> V getValue(Class<P> processorClass, Class<V> valueClass,
            String methodName) {
        V value = null;
        Method method = null;
        Class<?> classToCheck = processorClass;
        // Walks from the given class up the hierarchy, stopping after AbstractDataProcessor since
        // Object fails the test, and takes the first no-argument method with that name whose
        // return type fits. invoke gets a null receiver, so only static methods succeed; a
        // missing, non-static or inaccessible method throws and the search moves to the
        // superclass. Example: a subclass without getSplashIcon falls through to this class's
        // static getSplashIcon.
        while (AbstractDataProcessor.class.isAssignableFrom(classToCheck)) {
            try {
                method = classToCheck.getDeclaredMethod(methodName);
                if (valueClass.isAssignableFrom(method.getReturnType())) {
                    value = (V) method.invoke(null);
                    break;
                } else {
                    value = null;
                    method = null;
                    classToCheck = classToCheck.getSuperclass();
                }
            } catch (Exception e) {
                value = null;
                method = null;
                classToCheck = classToCheck.getSuperclass();
            }
        }
        return value;
    }

    public static JWindow showSplashWindow(ImageIcon splashIcon, Color textForeground, String title, String copyright) {
        SplashPanel splashPanel = new SplashPanel(splashIcon, textForeground, null);
        if (title != null) {
            splashPanel.setTitle(title);
        }
        if (copyright != null) {
            splashPanel.setCopyright(copyright);
        }
        splashPanel.setProgress(0);
        JWindow splashWindow = new JWindow();
        splashWindow.setContentPane(splashPanel);
        splashWindow.pack();
        splashWindow.setLocationRelativeTo(null);
        splashWindow.setAlwaysOnTop(true);
        splashWindow.setVisible(true);
        splashWindow.pack();
        splashWindow.setLocationRelativeTo(null);
        splashWindow.setAlwaysOnTop(true);
        splashWindow.setVisible(true);
        return splashWindow;
    }

    protected static <P extends AbstractDataProcessor> P runMain(final String[] args, Class<P> processorClass,
            Rectangle frameBounds) {
        // The locale is set before any message lookup or component creation so everything built
        // afterwards uses it.
        updateLocale(args);
        ImageIcon splashIcon = getValue(processorClass, ImageIcon.class, "getSplashIcon");
        if (splashIcon == null) {
            splashIcon = SPLASH_ICON;
        }
        // No getTitle is declared in this class, so the simple class name is used unless a
        // subclass declares a static getTitle.
        String title = getValue(processorClass, String.class, "getTitle");
        if (title == null) {
            title = processorClass.getSimpleName();
        }
        final JWindow splashWindow = showSplashWindow(splashIcon, getValue(processorClass, Color.class,
                "getSplashForeground"), title, " ");
        final SplashPanel splashPanel = (SplashPanel) splashWindow.getContentPane();
        final Rectangle bounds;
        // A null frame size means the screen's maximum window bounds.
        if (frameBounds == null) {
            bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } else {
            bounds = frameBounds;
        }
        P tmpProcessor;
        try {
            // Requires a public no-argument constructor; any failure prints the trace and exits
            // with status 1.
            tmpProcessor = processorClass.newInstance();
        } catch (Exception e) {
            tmpProcessor = null;
            e.printStackTrace();
            System.exit(1);
        }
        final P processor = tmpProcessor;
        String name = processor.getApplicationNameWithVersion();
        if (name != null) {
            splashPanel.setTitle(name.trim());
        }
        String copyright = processor.getCopyright();
        if (copyright == null) {
            copyright = COPYRIGHT;
        }
        splashPanel.setCopyright(copyright);
        splashWindow.pack();
        splashWindow.setLocationRelativeTo(null);
        final long splashDelay = processor.getSplashDelay();
        // Startup steps run off the event thread in this order: arguments, which fill the
        // forbidden list, then docking views, then the layout. Published progress of 0, 33 and 66
        // percent is shown on the event thread by process.
        SwingWorker<Void, ProgressInformation> processorWorker = new SwingWorker<Void, ProgressInformation>() {
            @Override
            protected Void doInBackground() throws Exception {
                publish(new ProgressInformation("Applying preferences...", 0));
                processor.updateFromApplicationArguments(args);
                publish(new ProgressInformation("Initializing docking views...", 33));
                processor.initDockingViews();
                publish(new ProgressInformation("Loading docking layout...", 66));
                processor.loadPerspective(true);
                return null;
            }

            @Override
            protected void process(List<ProgressInformation> chunks) {
                if (chunks != null) {
                    for (ProgressInformation progress : chunks) {
                        splashPanel.setProgress(progress.getProgress());
                        splashPanel.setMessage(progress.getMessage());
                    }
                }
            }

            @Override
            protected void done() {
                // An error in any step is logged, and the frame is still built and shown.
                try {
                    get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        cause = e;
                    }
                    Logger.getLogger(processor.applicationId).log(Level.SEVERE,
                            processor.getClass().getName() + " initialization error", cause);
                    cause.printStackTrace();
                }
                splashPanel.setProgress(100);
                splashPanel.setMessage(String.format(processor.defaultMessageManager.getMessage("fr.ixsario.fusion.welcome"),
                        processor.getApplicationName()));
                JFrame processorFrame = generateMainFrame(processor);
                // Example: Rectangle(0, 0, 0, 0) gives a packed frame at the top left corner;
                // Rectangle(-1, -1, 1024, 768) gives a 1024 by 768 frame centered on screen.
                if ((bounds.width < 1) || (bounds.height < 1)) {
                    processorFrame.pack();
                } else {
                    processorFrame.setSize(bounds.width, bounds.height);
                }
                if ((bounds.x < 0) || (bounds.y < 0)) {
                    processorFrame.setLocationRelativeTo(null);
                } else {
                    processorFrame.setLocation(bounds.x, bounds.y);
                }
                processorFrame.setVisible(true);
                // With a positive delay a named thread sleeps that many milliseconds and then
                // hides the splash on the event thread; an interrupted sleep is logged and the
                // splash is hidden anyway.
                if (splashDelay > 0) {
                    new Thread(DateUtil.elapsedTimeToStringBuilder(
                            new StringBuilder(processor.getClass().getName()).append(" splash closing delay ("),
                            splashDelay).append(")").toString()) {
                        @Override
                        public void run() {
                            try {
                                sleep(splashDelay);
                            } catch (InterruptedException e) {
                                Logger.getLogger(processor.applicationId).log(
                                        Level.WARNING,
                                        processor.getClass().getName() + " splash waiting interrupted", e);
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    splashWindow.setVisible(false);
                                }
                            });
                        }
                    }.start();
                } else {
                    splashWindow.setVisible(false);
                }
            }
        };
        processorWorker.execute();
        return processor;
    }

    /**
     * Immutable message and percentage pair sent from the worker's background steps to its process
     * method on the event thread.
     */
    protected static final class ProgressInformation {
        private final String message;
        private final int progress;

        public ProgressInformation(String message, int progress) {
            super();
            this.message = message;
            this.progress = progress;
        }

        public String getMessage() {
            return message;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * Receives URI, file and text values from the browser's links and forwards each to the
     * acquisition manager's reader when the reader implements the matching target interface;
     * otherwise the value is dropped. Its getters return null, so it only relays values onward.
     */
    protected class UriTransmitter implements IUriTarget, IFileTarget, ITextTarget {

        public void addMediator(Mediator<?> mediator) {
            // not a basic mediator. Do nothing
        }

        public void removeMediator(Mediator<?> mediator) {
            // not a basic mediator. Do nothing
        }

        public String getText() {
            return null;
        }

        protected void doApplyText(String text) {
            // Relies on acquisitionManager being non-null when a value arrives.
            if (acquisitionManager.getCdmaReader() instanceof ITextTarget) {
                ((ITextTarget) acquisitionManager.getCdmaReader()).setText(text);
            }
        }

        @Override
        public final void setText(final String text) {
            // The loading dialog is prepared on the calling thread before the text is applied; a
            // null text is shown as "null".
            prepareDialog("fr.ixsario.fusion.view.data.loading.uri", (text == null ? "null" : text), true);
            // On the event thread the reader works in a background worker so the interface stays
            // responsive; on any other thread it runs directly and blocks the caller.
            if (SwingUtilities.isEventDispatchThread()) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        doApplyText(text);
                        return null;
                    }
                };
                worker.execute();
            } else {
                doApplyText(text);
            }
        }

        protected void doApplyFile(File file) {
            if (acquisitionManager.getCdmaReader() instanceof IFileTarget) {
                ((IFileTarget) acquisitionManager.getCdmaReader()).setFile(file);
            }
        }

        public final void setFile(final File file) {
            // Same flow as setText, but the dialog shows only the file name, not the whole path.
            prepareDialog("fr.ixsario.fusion.view.data.loading.file", (file == null ? "null" : file.getName()), true);
            if (SwingUtilities.isEventDispatchThread()) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        doApplyFile(file);
                        return null;
                    }
                };
                worker.execute();
            } else {
                doApplyFile(file);
            }
        }

        public String getUriToString() {
            return null;
        }

        public URI getUri() {
            return null;
        }

        @SuppressWarnings("unchecked")
        protected void doApplyURI(URI uri) {
            // Passes the URI straight to the reader when it implements IUriTarget.
            if (acquisitionManager.getCdmaReader() instanceof IUriTarget) {
                ((IUriTarget) acquisitionManager.getCdmaReader()).setUri(uri);
            }
        }

        @Override
        public final void setUri(final URI uri) {
            // Unlike setText and setFile, no loading dialog is prepared before the URI is applied.
            if (SwingUtilities.isEventDispatchThread()) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        doApplyURI(uri);
                        return null;
                    }
                };
                worker.execute();
            } else {
                doApplyURI(uri);
            }
        }

    }
}
