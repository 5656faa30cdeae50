/*
 * Keeps a tree of results from operations, user macros, fits and result curves, and pairs it with
 * fit result tables, a tool bar and a scale selector. Results come in through the add methods:
 * each puts a node in the tree model, then afterNodeAdded expands the tree to it and may request
 * its display on the event thread. Display and deletion requests are sent as DisplayInformation or
 * DeleteInformation objects through targetDelegate to the mediators registered with addMediator.
 * The volatile flags autoDisplayResults, autoExpandTree and multiLoading (the last set through
 * setSelected) decide whether an added node is shown. NeXus export and import each run on their
 * own thread, share exportPath as the chooser directory, and report failures in a dialog shown on
 * the event thread.
 */
package fr.ixsario.fusion.image.view;

import fr.ixsario.cdma.box.manager.PersistingKeysManager;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.docking.ADockingManager;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.file.export.NexusExporter;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.data.ScaledData;
import fr.ixsario.fusion.image.file.NexusImporter;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.manager.chart.ResultCurvesChartManager;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.target.IExtractorTarget;
import fr.ixsario.fusion.image.target.IOperationTarget;
import fr.ixsario.fusion.image.target.IProgressiveLoggingTarget;
import fr.ixsario.fusion.image.target.info.DeleteInformation;
import fr.ixsario.fusion.image.target.info.DisplayInformation;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.component.chart.ResultCurvesChart;
import fr.ixsario.fusion.image.view.model.OperationTreeModel;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.panel.fit.FitResultParametersPanel;
import fr.ixsario.fusion.image.view.panel.fit.QuickFitPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.image.view.renderer.OperationTreeRenderer;
import fr.ixsario.fusion.image.view.scale.DefaultScale;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.PsiScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.image.view.scale.TwoThetaScale;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * The result view of the image program: the operation tree that lists the results of the
 * operations, user macros and fits, the charts and viewers that show them, the result curves, the
 * fit panels, and a tool bar to display, hide, delete, export and import results.
 * <p>
 * Showing or hiding tree nodes is asked to the mediators (the {@link OperationController}) through a
 * {@link DisplayInformation}; they call back the display methods of this view.
 * </p>
 */
public class OperationView extends ResultView
        implements IOperationTarget, IBooleanTarget, IExtractorTarget, IProgressiveLoggingTarget {

    /**
     * File extension, without its dot. It serves as the chooser filter and is appended to a saved
     * file name that lacks it.
     */
    protected static final String NEXUS_EXTENSION = "nxs";

    /**
     * Used only as the writer name handed to NexusExporter during export.
     */
    protected final String applicationNameWithVersion;
    protected final ADockingManager dockingManager;
    protected final ResultCurvesChartManager resultCurvesChartManager;
    protected final OperationManager operationManager;
    protected final OperationController operationController;
    protected final PersistingKeysManager persistingKeysManager;
    protected final IContextManager contextManager;
    /**
     * Holds the mediators added through addMediator; every display, hide and delete request of
     * this view goes through its warnMediators.
     */
    protected final TargetDelegate targetDelegate;
    protected final OperationTreeModel operationTreeModel;
    protected final OperationTree operationTree;
    protected final JScrollPane operationTreeScrollPane;
    /**
     * Kept so that setTreeRenderer(null) can put the original renderer back.
     */
    protected final TreeCellRenderer defaultTreeRenderer;
    protected final FitManager fitManager;
    protected final FitResultParametersPanel fitResultParametersPanel;
    protected final ResultCurvesView resultCurvesView;
    protected final JPanel buttonPanel;
    protected final JScrollPane buttonScrollPane;
    /**
     * Holds four scales with defaultScale first, so the default scale is the one selected at
     * start.
     */
    protected final JComboBox<IViewScale> scaleCombo;
    /**
     * Also the fallback of getSelectedScale when the combo has no scale selected.
     */
    protected final DefaultScale defaultScale;
    /**
     * Stays null until setProgressDialogContainer is called, which also hands it to fitManager.
     */
    protected ProgressDialogContainer progressDialogContainer;
    /**
     * May stay null, so the scale listener checks it before use.
     */
    protected UserMacrosManager userMacrosManager;
    /**
     * Volatile, so a value set on one thread is seen by add calls and by the runnables of
     * afterNodeAdded on another thread.
     */
    protected volatile boolean autoDisplayResults, autoExpandTree, progressiveLogging, multiLoading;
    /**
     * exportPath is the start directory of both the open and save choosers and becomes the parent
     * of each chosen file; extractorPath is only stored and returned.
     */
    protected volatile String exportPath, extractorPath;

    /**
     * The steps run in order: fields that later code reads are set first, the fit panel's actions
     * are built before the panel, buttonPanel exists before addButton adds to it, and startTask
     * comes last.
     */
    public OperationView(MessageManager messageManager, MessageManager defaultMessageManager, String applicationId,
            String applicationName, String applicationNameWithVersion, JComponent viewerPanel,
            ADockingManager dockingManager, IViewFactory viewFactory, ChartManager chartManager,
            ResultCurvesChartManager resultCurvesChartManager, OperationManager operationManager,
            OperationController operationController, TransformationManager transformationManager,
            PersistingKeysManager persistingKeysManager, IContextManager contextManager) {
        super(messageManager, defaultMessageManager, applicationId, applicationName, viewerPanel, viewFactory,
                chartManager);
        this.applicationNameWithVersion = applicationNameWithVersion;
        this.dockingManager = dockingManager;
        this.resultCurvesChartManager = resultCurvesChartManager;
        this.operationManager = operationManager;
        this.operationController = operationController;
        this.persistingKeysManager = persistingKeysManager;
        this.contextManager = contextManager;
        // Default behaviour: new results are shown and the tree is expanded to them, and no
        // multi-loading is running.
        targetDelegate = new TargetDelegate();
        autoDisplayResults = true;
        autoExpandTree = true;
        progressiveLogging = false;
        multiLoading = false;
        exportPath = null;
        extractorPath = null;
        // tree
        operationTreeModel = new OperationTreeModel(messageManager, applicationId, operationManager);
        operationTree = new OperationTree(operationTreeModel);
        defaultTreeRenderer = new OperationTreeRenderer();
        operationTree.setCellRenderer(defaultTreeRenderer);
        // With the root hidden, root handles are turned on so the top-level nodes can still be
        // expanded.
        operationTree.setRootVisible(false);
        operationTree.setShowsRootHandles(true);
        operationTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // a double click shows the clicked results alone
                if ((e.getClickCount() == 2) && SwingUtilities.isLeftMouseButton(e)) {
                    displaySelectedNodes(true, true);
                }
            }
        });
        operationTreeScrollPane = new JScrollPane(operationTree);
        // fits and result curves
        fitManager = new FitManager(applicationId, messageManager, operationManager, this, transformationManager,
                persistingKeysManager);
        // Without a docking manager, the result curves view gets a plain JPanel as its viewer
        // area.
        resultCurvesView = new ResultCurvesView(messageManager, defaultMessageManager, applicationId,
                applicationName,
                dockingManager == null ? new JPanel() : dockingManager.createNewDockingArea(ImProUtils.OPERATION_BORDER_COLOR),
                viewFactory, resultCurvesChartManager);
        // This action and the next are handed to the fit panel, so its buttons call back into
        // generateResultCurves and removeSelectedFits of this view.
        AbstractAction resultCurvesAction = new AbstractAction(getMessage("ImPro.Fit.Result.Curves")) {
            private static final long serialVersionUID = 2402412000271861427L;

            @Override
            public void actionPerformed(ActionEvent e) {
                generateResultCurves();
            }
        };
        AbstractAction removeFitAction = new AbstractAction(getMessage("ImPro.Fit.Delete")) {
            private static final long serialVersionUID = -4733050711427569016L;

            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedFits();
            }
        };
        fitResultParametersPanel = new FitResultParametersPanel(applicationId, messageManager, persistingKeysManager,
                resultCurvesAction, removeFitAction);
        // tool bar
        defaultScale = new DefaultScale();
        scaleCombo = new JComboBox<IViewScale>(
                new IViewScale[] { defaultScale, new TwoThetaScale(), new QScale(), new PsiScale() });
        // Shows each scale by its localised short name instead of its toString; other values, such
        // as a null item, are passed through unchanged.
        scaleCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 5339470213402526117L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof IViewScale
                        ? ((IViewScale) value).getShortName(OperationView.this.messageManager)
                        : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        scaleCombo.setToolTipText(getMessage("ImPro.Operation.Scale"));
        // The fits and the user macros follow the selected scale.
        scaleCombo.addActionListener(e -> {
            // getSelectedScale falls back to defaultScale, so a scale name is always available
            // here.
            String scaleName = getSelectedScale().getShortName(OperationView.this.messageManager);
            fitManager.setScaleName(scaleName);
            if (userMacrosManager != null) {
                userMacrosManager.setCurrentScaleName(scaleName);
            }
        });
        // Buttons are packed from the left with gaps of 2 pixels; the scale combo is added after
        // the last button.
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttonPanel.setBackground(ImProUtils.OPERATION_COLOR);
        // Each tool bar button takes its text, tooltip and icon from one key; the runnables only
        // forward to the methods of this view.
        addButton("ImPro.Operation.Display", new Runnable() {
            @Override
            public void run() {
                displaySelectedNodes(true, false);
            }
        });
        addButton("ImPro.Operation.Display.Exclusive", new Runnable() {
            @Override
            public void run() {
                displaySelectedNodes(true, true);
            }
        });
        addButton("ImPro.Operation.Hide", new Runnable() {
            @Override
            public void run() {
                displaySelectedNodes(false, false);
            }
        });
        addButton("ImPro.Operation.Delete", new Runnable() {
            @Override
            public void run() {
                deleteSelectedNodes();
            }
        });
        addButton("ImPro.Operation.Expand", new Runnable() {
            @Override
            public void run() {
                expandAll();
            }
        });
        addButton("ImPro.Operation.Export", new Runnable() {
            @Override
            public void run() {
                exportToNexus();
            }
        });
        addButton("ImPro.Operation.Import", new Runnable() {
            @Override
            public void run() {
                importFromNexus();
            }
        });
        buttonPanel.add(scaleCombo);
        // The scroll pane lets the tool bar scroll when it is narrower than its buttons.
        buttonScrollPane = new JScrollPane(buttonPanel);
        // The image result chosen in a selector of the result view is shown, and the results held
        // back meanwhile (refreshes of the shown one) are shown by the display task.
        addImageDataItemListener(e -> {
            // A change of selection also fires a DESELECTED event for the previous item, so only
            // SELECTED events are handled, once per change.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateImageData((String) e.getItem(), e.getSource());
            }
        });
        // Comes last, so the task starts only once every component and listener above is in place.
        startTask();
    }

    /**
     * Builds the text and tooltip keys from the base key: "ImPro.Operation.Delete" gives
     * "ImPro.Operation.Delete.Text" and "ImPro.Operation.Delete.Tooltip"; the icon is looked up
     * with the base key itself.
     */
    protected void addButton(String key, final Runnable action) {
        JButton button = new JButton(new AbstractAction(getMessage(key + ".Text"),
                ImProUtils.GUI_UTILITIES.getIcon(key)) {
            private static final long serialVersionUID = 3713905106420802218L;

            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
        button.setToolTipText(getMessage(key + ".Tooltip"));
        buttonPanel.add(button);
    }

    protected String getMessage(String key) {
        // Without a message manager the key itself is returned, so a label then reads, for
        // example, "ImPro.Fit.Delete".
        return messageManager == null ? key : messageManager.getMessage(key);
    }

    // ---------------------------------------------------------------------------------------------
    // Components
    // ---------------------------------------------------------------------------------------------

    @Override
    public void initDockingViews(boolean colorsEnabled) {
        // The result curves view has its own docking views, so they are initialised along with
        // this view's.
        super.initDockingViews(colorsEnabled);
        resultCurvesView.initDockingViews(colorsEnabled);
    }

    public OperationTree getOperationTree() {
        return operationTree;
    }

    public JScrollPane getOperationTreeScrollPane() {
        return operationTreeScrollPane;
    }

    public JScrollPane getButtonScrollPane() {
        return buttonScrollPane;
    }

    public FitManager getFitManager() {
        return fitManager;
    }

    /**
     * The fit panels and button are owned by fitManager; these getters only expose them.
     */
    public QuickFitPanel getQuickFitView() {
        return fitManager.getQuickFitView();
    }

    public BrowseRunnableMacroPanel getFitSelector() {
        return fitManager.getFitSelector();
    }

    public JButton getPreviewFitButton() {
        return fitManager.getPreviewFitButton();
    }

    public FitResultParametersPanel getFitResultParametersPanel() {
        return fitResultParametersPanel;
    }

    public JComponent getResultCurvesViewerPanel() {
        return resultCurvesView.getViewerPanel();
    }

    public ResultCurvesChart getResultCurvesMainChart() {
        return resultCurvesView.getMainChart();
    }

    /**
     * @return The abscissa scale chosen for the displayed results.
     */
    public IViewScale getSelectedScale() {
        // getSelectedItem may return null or a non-scale, hence the fallback.
        Object scale = scaleCombo.getSelectedItem();
        return scale instanceof IViewScale ? (IViewScale) scale : defaultScale;
    }

    /**
     * @return The scale of plain data indexes.
     */
    public IViewScale getDefaultScale() {
        return defaultScale;
    }

    /**
     * @param renderer The renderer of the operation tree (<code>null</code>: the default one).
     */
    public void setTreeRenderer(TreeCellRenderer renderer) {
        // repaint makes the new renderer show at once.
        operationTree.setCellRenderer(renderer == null ? defaultTreeRenderer : renderer);
        operationTree.repaint();
    }

    public void setUserMacrosManager(UserMacrosManager userMacrosManager) {
        this.userMacrosManager = userMacrosManager;
    }

    public void setProgressDialogContainer(ProgressDialogContainer progressDialogContainer) {
        this.progressDialogContainer = progressDialogContainer;
        fitManager.setProgressDialogContainer(progressDialogContainer);
    }

    public void setAutoDisplayResults(boolean autoDisplayResults) {
        this.autoDisplayResults = autoDisplayResults;
    }

    public void setAutoExpandTree(boolean autoExpandTree) {
        this.autoExpandTree = autoExpandTree;
    }

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    @Override
    public String getExtractorPath() {
        return extractorPath;
    }

    @Override
    public void setExtractorPath(String extractorPath) {
        this.extractorPath = extractorPath;
    }

    @Override
    public boolean isProgressiveLogging() {
        return progressiveLogging;
    }

    @Override
    public void setProgressiveLogging(boolean progressiveLogging) {
        this.progressiveLogging = progressiveLogging;
    }

    /**
     * Sets the background of the result viewers (<code>null</code>: the result area colour).
     */
    public void setCometeBackground(CometeColor bg) {
        // A null colour falls back to the result area colour; the same colour goes to both the
        // image viewer and the image stack viewer.
        CometeColor color = bg == null ? ColorTool.getCometeColor(ImProUtils.OPERATION_COLOR) : bg;
        setImageBackground(color);
        setImageStackBackground(color);
    }

    public void setViewerPanelBackground(Color bg) {
        // The result curves view has its own viewer panel, so both panels are coloured.
        viewerPanel.setBackground(bg);
        resultCurvesView.getViewerPanel().setBackground(bg);
    }

    /**
     * Removes the backgrounds of this view's panels, so that the colours of their containers show.
     */
    public void removeComponentDeepBackGround() {
        ImProUtils.removeComponentDeepBackGround(operationTree);
        ImProUtils.removeComponentDeepBackGround(buttonPanel);
    }

    protected void expandAll() {
        // getRowCount is read again on each pass: expanding a row adds its children as rows below
        // it, so they are reached and expanded too. With top nodes A and B, expanding row 0 (A)
        // puts A's child at row 1, which is expanded next, and so on until the whole tree is open.
        for (int row = 0; row < operationTree.getRowCount(); row++) {
            operationTree.expandRow(row);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Results
    // ---------------------------------------------------------------------------------------------

    @Override
    public void addOperation(OperationData operation) {
        // A null operation gives a null node, which afterNodeAdded ignores; the same holds for
        // macros and fits below.
        afterNodeAdded(bufferOperation(operation));
    }

    @Override
    public void addMacro(MacroData macro) {
        afterNodeAdded(bufferMacro(macro));
    }

    @Override
    public void addFit(Fit fit, int fitType) {
        afterNodeAdded(bufferFit(fit, fitType));
    }

    @Override
    public void addResultCurves(ResultCurvesData resultCurves) {
        // Unlike the other add methods, result curves go straight to the tree model with no buffer
        // method.
        if (resultCurves != null) {
            afterNodeAdded(operationTreeModel.addResultCurveInTree(resultCurves));
        }
    }

    /**
     * Adds an operation result in the tree, without displaying it.
     * 
     * @return Its node.
     */
    public AbstractInfoNode<?> bufferOperation(OperationData operation) {
        // Returns null, and adds nothing, for a null operation.
        return operation == null ? null : operationTreeModel.addOperationInTree(operation);
    }

    /**
     * Adds a user macro result in the tree, without displaying it.
     * 
     * @return Its node.
     */
    public AbstractInfoNode<?> bufferMacro(MacroData macro) {
        return macro == null ? null : operationTreeModel.addMacroInTree(macro);
    }

    /**
     * Adds a fit in the tree and in the fit result tables, without displaying it.
     * 
     * @param fit The fit.
     * @param fitType The kind of fit (unused: every fit goes in the tables).
     * @return Its node.
     */
    public AbstractInfoNode<?> bufferFit(Fit fit, int fitType) {
        AbstractInfoNode<?> node = null;
        if (fit != null) {
            // A fit is both a tree node and a row of the fit result tables, and both are added
            // together.
            node = operationTreeModel.addFitInTree(fit);
            fitResultParametersPanel.addFits(fit);
        }
        return node;
    }

    /**
     * Once a node is added, the tree is expanded to it, and its results are shown when asked and
     * when no multi-loading runs as it is added (the event thread may get to it once it has ended).
     */
    protected void afterNodeAdded(final DefaultMutableTreeNode node) {
        if (node != null) {
            // Read now, on the calling thread, so a multi-loading running at the time of the add
            // counts, even if it has ended by the time the runnable runs.
            final boolean show = autoDisplayResults && !multiLoading;
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    // Expanding the parent's path makes the new node visible; a node with no
                    // parent is not expanded to.
                    if (autoExpandTree && (node.getParent() instanceof DefaultMutableTreeNode)) {
                        operationTree.expandPath(new javax.swing.tree.TreePath(
                                ((DefaultMutableTreeNode) node.getParent()).getPath()));
                    }
                    if (show) {
                        // Shown in all charts without hiding what is already displayed.
                        display(true, false, DisplayInformation.ALL_CHARTS, node);
                    }
                }
            };
            // Swing components must be touched on the event thread: on it the update runs at once,
            // otherwise it is queued there.
            if (SwingUtilities.isEventDispatchThread()) {
                update.run();
            } else {
                SwingUtilities.invokeLater(update);
            }
        }
    }

    /**
     * Asks the mediators to show or hide the results of some nodes.
     */
    protected void display(boolean show, boolean exclusive, int chartNumber, DefaultMutableTreeNode... nodes) {
        // A null or empty node list sends no request to the mediators.
        if ((nodes != null) && (nodes.length > 0)) {
            targetDelegate.warnMediators(new DisplayInformation(this, show, exclusive, chartNumber, nodes));
        }
    }

    protected void displaySelectedNodes(boolean show, boolean exclusive) {
        // Uses the same selection flags as the export.
        List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes(true, true);
        if ((nodes != null) && !nodes.isEmpty()) {
            display(show, exclusive, DisplayInformation.ALL_CHARTS,
                    nodes.toArray(new DefaultMutableTreeNode[nodes.size()]));
        }
    }

    /**
     * Hides, then removes from the tree, the selected results.
     */
    protected void deleteSelectedNodes() {
        // Deletion asks for the selected nodes with both flags false, unlike display and export.
        List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes(false, false);
        if ((nodes != null) && !nodes.isEmpty()) {
            DefaultMutableTreeNode[] array = nodes.toArray(new DefaultMutableTreeNode[nodes.size()]);
            // The selected results are hidden from every chart before their nodes leave the tree.
            hide(operationTree.getIdsFromNodes(array), DisplayInformation.ALL_CHARTS);
            Collection<Fit> fits = new ArrayList<Fit>();
            for (DefaultMutableTreeNode node : array) {
                // Fit nodes are gathered so their fits can also be hidden, taken out of the tables
                // and unregistered from fitManager.
                if ((node instanceof FitNode) && (((FitNode) node).getData() instanceof Fit)) {
                    fits.add(((FitNode) node).getData());
                }
                // Each deleted node is announced to the mediators, one DeleteInformation per node.
                targetDelegate.warnMediators(new DeleteInformation(this, node));
            }
            if (!fits.isEmpty()) {
                Fit[] fitArray = fits.toArray(new Fit[fits.size()]);
                hideFits(DisplayInformation.ALL_CHARTS, fitArray);
                fitResultParametersPanel.removeFits(fitArray);
                fitManager.unregisterFits(fits);
            }
            // The nodes are removed from the tree model only after hiding and notifying.
            operationTreeModel.removeNodes(array);
        }
    }

    /**
     * Works from the selection in the fit result tables rather than in the tree; a fit with no
     * matching tree node is still hidden, taken out of the tables and unregistered.
     */
    protected void removeSelectedFits() {
        Collection<Fit> selected = fitResultParametersPanel.getSelectedFits();
        if ((selected != null) && !selected.isEmpty()) {
            Fit[] fits = selected.toArray(new Fit[selected.size()]);
            hideFits(DisplayInformation.ALL_CHARTS, fits);
            List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
            for (Fit fit : fits) {
                DefaultMutableTreeNode node = operationTreeModel.getCorrespondingNode(fit);
                if (node != null) {
                    nodes.add(node);
                }
            }
            fitResultParametersPanel.removeFits(fits);
            fitManager.unregisterFits(selected);
            operationTreeModel.removeNodes(nodes);
        }
    }

    protected void generateResultCurves() {
        // Does nothing when no fit is selected in the tables; otherwise the curves use the panel's
        // axis map, visible parameters and persisting keys and are drawn in the main result curves
        // chart.
        Collection<Fit> fits = fitResultParametersPanel.getSelectedFits();
        if ((fits != null) && !fits.isEmpty()) {
            fitManager.generateScalarCurves(fits, fitResultParametersPanel.getAxisMap(),
                    fitResultParametersPanel.getVisibleFitParameters(), fitResultParametersPanel.getPersistingKeys(),
                    resultCurvesView.getMainChart());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Display, called back by the mediators
    // ---------------------------------------------------------------------------------------------

    public Collection<String> displayDataInImageViewer(Map<String, ScaledData> data, boolean set) {
        // Forwards to the three-argument overload with false as its last argument.
        return displayDataInImageViewer(data, set, false);
    }

    public Collection<String> displayDataInImageStackViewer(Map<String, ScaledData> data, boolean set) {
        // The stack viewer goes through displayDefaultData, with false as its last argument.
        return displayDefaultData(data, set, false);
    }

    public Collection<String> displayFitsInChart(int chartNumber, boolean exclusive, Fit... fits) {
        // The fits are shown on the abscissa scale selected in the combo at call time.
        return displayFitsInChart(chartNumber, exclusive, getSelectedScale(), fits);
    }

    public void hideFits(int chartNumber, Fit... fits) {
        if (fits != null) {
            Collection<String> ids = new ArrayList<String>();
            for (Fit fit : fits) {
                if (fit != null) {
                    // Each fit stands for three ids (experiment, theoretical and error), so hiding
                    // two fits hides six ids; null fits are skipped.
                    ids.addAll(Arrays.asList(fit.getExperimentId(), fit.getTheoricId(), fit.getErrorId()));
                }
            }
            hide(ids, chartNumber);
        }
    }

    public Collection<String> displayAllResultCurvesInChart(Collection<ResultCurvesData> resultCurves,
            int chartNumber, boolean exclusive) {
        // Result curves are drawn by resultCurvesView, not by the charts of this view.
        return resultCurvesView.displayDataArrayInResultCurvesChart(resultCurves, chartNumber, exclusive);
    }

    public void hideResultCurvesInChart(ResultCurvesData resultCurves, int chartNumber) {
        resultCurvesView.hideInChart(chartNumber, resultCurves);
    }

    // ---------------------------------------------------------------------------------------------
    // NeXus export and import
    // ---------------------------------------------------------------------------------------------

    protected File chooseNexusFile(boolean save) {
        // With exportPath null, the chooser opens in its default directory.
        JFileChooser chooser = new JFileChooser(exportPath);
        chooser.setFileFilter(new FileNameExtensionFilter("NeXus (*." + NEXUS_EXTENSION + ")", NEXUS_EXTENSION));
        // Returns null when the user cancels or closes the dialog.
        int answer = save ? chooser.showSaveDialog(operationTree) : chooser.showOpenDialog(operationTree);
        File file = answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        if (file != null) {
            // On save, the extension is appended when the name does not end with it, ignoring
            // case: "scan" becomes "scan.nxs", while "scan.NXS" is kept as is.
            if (save && !file.getName().toLowerCase().endsWith("." + NEXUS_EXTENSION)) {
                file = new File(file.getParentFile(), file.getName() + "." + NEXUS_EXTENSION);
            }
            // Updated after both open and save, so the next chooser opens in the last directory
            // used.
            exportPath = file.getParent();
        }
        return file;
    }

    /**
     * Writes the selected results (every result when none is selected) in a NeXus file.
     */
    protected void exportToNexus() {
        List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes(true, true);
        if ((nodes == null) || nodes.isEmpty()) {
            // With nothing selected, every AbstractInfoNode of the tree is exported.
            nodes = new ArrayList<DefaultMutableTreeNode>(operationTree.getAllNodes(AbstractInfoNode.class));
        }
        final List<CalculationData> data = new ArrayList<CalculationData>();
        for (DefaultMutableTreeNode node : nodes) {
            // Nodes without data are skipped, and data already listed (by equals) is not added
            // twice, so two nodes sharing one result write it once.
            if ((node instanceof AbstractInfoNode<?>) && (((AbstractInfoNode<?>) node).getData() != null)
                    && !data.contains(((AbstractInfoNode<?>) node).getData())) {
                data.add(((AbstractInfoNode<?>) node).getData());
            }
        }
        // The chooser is not opened when there is nothing to write.
        final File file = data.isEmpty() ? null : chooseNexusFile(true);
        if (file != null) {
            // Writing runs on its own thread, so the event thread is not held while the file is
            // written.
            new Thread("NeXus export") {
                @Override
                public void run() {
                    NexusExporter exporter = new NexusExporter(applicationNameWithVersion, messageManager);
                    exporter.setNexusFile(file);
                    try {
                        for (CalculationData calculationData : data) {
                            // Every result is buffered first, then written in one flush.
                            exporter.bufferData(calculationData);
                        }
                        exporter.flushBuffer();
                    } catch (Exception e) {
                        Logger.getLogger(applicationId).log(Level.SEVERE,
                                getMessage("ImPro.Operation.Export.Error") + " " + file, e);
                        showError(getMessage("ImPro.Operation.Export.Error") + "\n" + e.getMessage());
                    } finally {
                        // The buffer is cleaned on success and on failure alike.
                        exporter.cleanBuffer();
                    }
                }
            }.start();
        }
    }

    /**
     * Reads the results of a NeXus file into the tree.
     */
    protected void importFromNexus() {
        // Import may also take the tree node results from another program run saved in a file;
        // nothing runs if the user cancels the chooser.
        final File file = chooseNexusFile(false);
        if (file != null) {
            new Thread("NeXus import") {
                @Override
                public void run() {
                    NexusImporter importer = new NexusImporter(applicationId, applicationName, messageManager,
                            OperationView.this, operationManager, operationController, persistingKeysManager);
                    try {
                        importer.setNexusFile(file);
                        // The file's operations are analysed before they are buffered; a failure
                        // at either step goes to the log and an error dialog.
                        importer.analyzeOperations();
                        importer.bufferOperations();
                    } catch (Exception e) {
                        Logger.getLogger(applicationId).log(Level.SEVERE,
                                getMessage("ImPro.Operation.Import.Error") + " " + file, e);
                        showError(getMessage("ImPro.Operation.Import.Error") + "\n" + e.getMessage());
                    } finally {
                        // Cleaned whether the import succeeded or failed.
                        importer.cleanBuffer();
                    }
                }
            }.start();
        }
    }

    protected void showError(final String message) {
        // Export and import call this from their worker threads, so the dialog is queued on the
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(operationTree, message, applicationName, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Targets
    // ---------------------------------------------------------------------------------------------

    /**
     * @return Whether a multi-loading runs.
     */
    @Override
    public boolean isSelected() {
        // The selected flag of the boolean target stands for multi-loading.
        return multiLoading;
    }

    /**
     * Told whether a multi-loading runs: results are not displayed one by one meanwhile.
     */
    @Override
    public void setSelected(boolean selected) {
        // While true, afterNodeAdded does not display added nodes; they stay in the tree until
        // shown from it.
        multiLoading = selected;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // The mediators added here receive every request sent through targetDelegate.
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

}
