/*
 * Lets a user pick, configure and run macros against nodes of an operation tree, and highlights in
 * that tree the nodes each parameter uses. A macro arrives through setFile, which parses a file,
 * or setRunnableMacro, which stores a clone; either path rebuilds the parameter panels of
 * UserMacrosView, rewires their buttons and refreshes the highlight. The Run button sets
 * userMacroReadySource to true, and connectMediators links that source to this object as its
 * boolean target; setSelected(true) then runs a clone of the macro, publishes MacroData on
 * macroSource and keeps the macro's filtered input to narrow the highlight. The fields macro,
 * lastPanel, lastFilteredInput and operationIndex are shared across these calls. connectMediators
 * must be called after construction so the file, directory, macro and ready sources reach their
 * targets; the nested directory target copies three bundled macro files into a newly chosen macro
 * directory when they are absent.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.data.controller.BasicBooleanTargetController;
import fr.ixsario.data.controller.BasicFileTargetController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.data.target.scalar.INumberTarget;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.controller.BasicRunnableMacroTargetController;
import fr.ixsario.fusion.image.data.NodeListData;
import fr.ixsario.fusion.image.data.RendererData;
import fr.ixsario.fusion.image.data.macro.user.AbstractUserMacro;
import fr.ixsario.fusion.image.data.macro.user.IUpdateParameters;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.target.IRunnableMacroTarget;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.model.OperationTreeModel;
import fr.ixsario.fusion.image.view.node.AbstractMacroNode;
import fr.ixsario.fusion.image.view.node.AbstractMacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.ATreeSelectionParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AUserInputParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AbstractMacroParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.ScalarDoubleSingleParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.UserMacrosView;
import fr.ixsario.fusion.image.view.renderer.OperationTreeDataSelectionRenderer;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.Macro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.exception.MacroHeaderException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class UserMacrosManager
        implements IFileTarget, IBooleanTarget, IRunnableMacroTarget, INumberTarget, IPamatersTarget {

    /**
     * Names of the bundled macro files that UserMacrosDirectoryTarget copies into a macro
     * directory when no file there matches them, compared case-insensitively.
     */
    public static final String USERMACRO_AVERAGE_SPECTRUMS_FILENAME = "AverageSpectrums.txt";
    public static final String USERMACRO_SUBSTRACT_SPECTRUMS_FILENAME = "SubstractSpectrums.txt";
    public static final String USERMACRO_SUM_SPECTRUMS_FILENAME = "SumSpectrums.txt";

    /**
     * Classpath folder that holds the bundled files; a filename is appended to it directly, so it
     * keeps its trailing slash.
     */
    public static final String USERMACROS_RESOURCES_LOCATION = "/fr/ixsario/fusion/image/macros/user/";// $NON-NLS-1$

    // Property associated to the operation's index when there is at least 1 min
    public static final String MIN_BOUND_USER_MACRO_PROPERTY = "MinBoundUserMacro";
    // Property associated to the operation's index when there is at least 1 max
    public static final String MAX_BOUND_USER_MACRO_PROPERTY = "MaxBoundUserMacro";

    // last file loaded (or that was used)
    protected File lastFile;

    /**
     * Working macro: a clone of the one given to setRunnableMacro, or a Macro parsed in setFile;
     * null when nothing is loaded or the file header could not be parsed. doRun runs a further
     * clone of it, not this instance.
     */
    private AbstractRunnableMacro macro;

    protected MessageManager messageManager;
    /**
     * Weak handle read by getOperationTree; the strong operationTree field below points at the
     * same tree.
     */
    protected final WeakReference<OperationTree> operationTreeReference;
    protected TreePath[] lastSelection;
    /**
     * Receives true from the Run button on every click; the constructor turns off its duplication
     * test, as it does for rendererSource, because both sources are set to the same value again
     * and again.
     */
    protected AbstractDataSource<Boolean> userMacroReadySource;
    protected final String applicationId;

    protected AbstractDataSource<TreeCellRenderer> rendererSource;
    /**
     * The one renderer installed on the tree by the constructor; updateRenderer and the split run
     * in setSelected change its nodes and titles in place, and rendererSource republishes this
     * same object.
     */
    protected final OperationTreeDataSelectionRenderer selectionRenderer;

    protected BasicFileTargetController fileController;
    protected AbstractDataSource<File> userMacroFileSource;
    protected BasicRunnableMacroTargetController macroController;
    protected AbstractDataSource<AbstractRunnableMacro> userMacroSource;
    protected final UserMacrosView userMacrosView;
    protected ParameterButtonActionListener parameterButtonActionListener;
    /**
     * Tree-selection panel that updateSelectedParameter refreshes from the current tree selection:
     * the panel whose name button was clicked last, or the hidden panel chosen in setSelected and
     * updateParameterWithSelectNodes.
     */
    protected ATreeSelectionParameterPanel<?> lastPanel;

    /**
     * Receives a MacroData only after a run whose results hold at least one non-null element;
     * failed or empty runs leave its last value.
     */
    protected AbstractDataSource<AbstractData> macroSource;

    protected BasicBooleanTargetController booleanController;

    protected final OperationTree operationTree;
    /**
     * One row of indexes per macro parameter, read from an IFilteredInputMacro after a successful
     * run; set to null before each run and on every selection update so the highlight falls back
     * to the whole selection.
     */
    protected int[][] lastFilteredInput;

    /**
     * Index of the latest operation, as pushed through setNumberValue (-1 for null); the split run
     * in setSelected compares it before and after each doRun to tell whether the run added an
     * operation.
     */
    protected int operationIndex;

    /**
     * Macro name to its raw ';'-separated default parameter string, filled by setDefaultParameters
     * and read by getDefaultParameters.
     */
    protected Map<String, String> macrosDefaultParametersMap;

    protected List<PropertyChangeListener> propertyChangeListeners;
    protected UserMacrosDirectoryTarget userMacrosDirectoryTarget;

    /**
     * Scale name handed to every AbstractUserMacro, both when it is set and when setRunnableMacro
     * installs a new macro.
     */
    protected String currentScale;

    protected boolean isViewTypeSet;

    protected AbstractDataSource<File> userMacroDirectorySource;

    /**
     * Creates a {@link UserMacrosManager}
     * 
     * @param applicationId The application ID
     * @param applicationName The application name
     * @param messageManager message manager
     * @param operationTree {@link OperationTree}
     * @param operationManager {@link OperationManager}
     * @param chartManager {@link ChartManager}
     * @param fileController the file controller
     * @param booleanController the boolean controller
     * @param userMacroDirectorySource the source of the user macros directory
     */
    public UserMacrosManager(String applicationId, String applicationName, MessageManager messageManager,
            OperationTree operationTree, OperationManager operationManager, ChartManager chartManager,
            BasicFileTargetController fileController, BasicBooleanTargetController booleanController,
            AbstractDataSource<File> userMacroDirectorySource) {
        super();
        // The tree is kept twice: weakly for getOperationTree and strongly for rendering and
        // repaints.
        this.operationTreeReference = operationTree == null ? null : new WeakReference<>(operationTree);
        this.operationTree = operationTree;
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        isViewTypeSet = false;
        // A missing file controller is replaced here so initListeners and connectMediators always
        // have one.
        if (fileController == null) {
            this.fileController = new BasicFileTargetController();
        } else {
            this.fileController = fileController;
        }
        this.booleanController = booleanController;
        // Starts with null data, so no run is requested until the Run button sets it to true.
        userMacroReadySource = new BasicDataSource<>(null);
        this.userMacroDirectorySource = userMacroDirectorySource;
        this.userMacrosDirectoryTarget = new UserMacrosDirectoryTarget();
        ((BasicDataSource<Boolean>) userMacroReadySource).setIgnoreDuplicationTest(true);
        userMacroFileSource = new BasicDataSource<>(null);
        userMacroSource = new BasicDataSource<>(null);
        selectionRenderer = new OperationTreeDataSelectionRenderer();
        this.lastPanel = null;
        macroSource = new BasicDataSource<>(null);
        // The renderer is installed once here; later updates only change its state and repaint the
        // tree.
        operationTree.setCellRenderer(selectionRenderer);
        rendererSource = new BasicDataSource<>(null);
        ((BasicDataSource<TreeCellRenderer>) rendererSource).setIgnoreDuplicationTest(true);
        macrosDefaultParametersMap = new HashMap<>();
        // The view must exist before initListeners, which attaches a listener to its Run button.
        userMacrosView = new UserMacrosView(applicationId, applicationName, messageManager, operationTree,
                operationManager, chartManager);
        initListeners();
        lastFilteredInput = null;
    }

    /**
     * Must be called once after construction and before any linked source carries data. Missing
     * controllers and the directory source get default instances, then links are added: the file
     * source to this object and to the macro selector, the ready source to this object, the
     * directory source to the directory target, and the macro source to this object and the
     * selector. The final updateSelectedParameter(true) syncs the highlight with whatever panel is
     * current.
     */
    public void connectMediators() {
        if (fileController == null) {
            fileController = new BasicFileTargetController();
        }
        if (macroController == null) {
            macroController = new BasicRunnableMacroTargetController();
        }
        if (booleanController == null) {
            booleanController = new BasicBooleanTargetController();
        }
        if (userMacroDirectorySource == null) {
            userMacroDirectorySource = new BasicDataSource<>(null);
        }
        fileController.addLink(userMacroFileSource, this);
        booleanController.addLink(userMacroReadySource, this);
        fileController.addLink(userMacroFileSource, userMacrosView.getUserMacrosSelector());
        fileController.addLink(userMacroDirectorySource, this.userMacrosDirectoryTarget);
        macroController.addLink(userMacroSource, this);
        macroController.addLink(userMacroSource, this.userMacrosView.getUserMacrosSelector());
        updateSelectedParameter(true);
    }

    /**
     * Creates the shared parameter-button listener and the listener list, then wires the Run
     * button. Clicking it first clears the previous error message and then publishes true on the
     * ready source; any exception thrown while publishing is logged instead of escaping into the
     * Swing event thread.
     */
    protected void initListeners() {
        parameterButtonActionListener = new ParameterButtonActionListener();
        propertyChangeListeners = new ArrayList<>();
        if (fileController == null) {
            fileController = new BasicFileTargetController();
        }
        userMacrosView.getRunUserMacrosButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    userMacrosView.clearErrorMessage();
                    userMacroReadySource.setData(true);
                } catch (Exception e1) {
                    Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to set userMacroReadySource", e1);
                }
            }
        });
    }

    /**
     * Publishing null lets linked consumers drop the renderer; selectionRenderer itself keeps its
     * nodes and titles until the next updateRenderer.
     */
    public void clearSelection() {
        try {
            rendererSource.setData(null);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Could not set rendererSource", e);
        }
    }

    public UserMacrosView getUserMacrosView() {
        return userMacrosView;
    }

    /**
     * Refreshes everything tied to the current selection, in this order: drop the filtered input
     * so the highlight covers whole selections, publish a null renderer, clear errors, optionally
     * re-read the tree selection into lastPanel, refresh scalar fields, then rebuild and repaint
     * the highlight. updatePanel is false when panels were just filled from explicit node
     * collections, so re-reading the tree selection would overwrite them.
     */
    protected void updateSelectedParameter(boolean updatePanel) {
        lastFilteredInput = null;
        try {
            rendererSource.setData(null);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Could not set rendererSource", e);
        }
        userMacrosView.clearErrorMessage();
        ATreeSelectionParameterPanel<?> toUpdate = lastPanel;
        if (updatePanel && toUpdate != null) {
            toUpdate.updateFromSelection();
        }
        updateParameterWithSelectedCurve();
        updateRenderer(true);
    }

    /**
     * Builds the highlight from the current macro, lastFilteredInput and panel selections, and
     * always writes it into the selected slots, never the info slots.
     */
    protected RendererData updateRenderer(boolean repaint) {
        return updateRenderer(buildRendererData(macro, lastFilteredInput, extractPanelData()), false, repaint);
    }

    /**
     * Update renderer according to given {@link RendererData}
     * 
     * @param data The {@link RendererData}
     * @param infoMode Whether the update is meant to be shown on subnodes, and extended to their children
     * @param repaint Whether to repaint after rendere update
     * @return the given {@link RendererData}
     */
    public RendererData updateRenderer(RendererData data, boolean infoMode, boolean repaint) {
        // Info mode and selection mode write into separate renderer slots, so one call never
        // clears what the other mode set; a null data clears only the chosen pair.
        if (infoMode) {
            if (data == null) {
                selectionRenderer.setInfoIndexTitle(null);
                selectionRenderer.setInfoNodes(null);
            } else {
                selectionRenderer.setInfoIndexTitle(data.getIndexTitle());
                selectionRenderer.setInfoNodes(data.getNodes());
            }
        } else {
            if (data == null) {
                selectionRenderer.setSelectedIndexTitle(null);
                selectionRenderer.setSelectedNodes(null);
            } else {
                selectionRenderer.setSelectedIndexTitle(data.getIndexTitle());
                selectionRenderer.setSelectedNodes(data.getNodes());
            }
        }
        // The center panel is refreshed and the renderer republished even when nothing changed, so
        // listeners of rendererSource always see the latest state.
        userMacrosView.refreshCenterPanel();
        try {
            rendererSource.setData(selectionRenderer);
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Could not set rendererSource", e);
        }
        if (repaint) {
            operationTree.repaint();
        }
        return data;
    }

    /**
     * Builds two arrays parallel to the view's panels: entry i holds panel i's selected nodes and
     * result links only when that panel is a tree-selection panel, otherwise it stays null.
     * Without panels both arrays stay null, which buildRendererData treats as nothing to
     * highlight.
     */
    protected NodeListData extractPanelData() {
        Collection<TreeNode>[] nodes = null;
        ResultLink[][] links = null;
        AbstractMacroParameterPanel<?>[] toCheck = userMacrosView.getPanels();
        if (toCheck != null) {
            nodes = new Collection[toCheck.length];
            links = new ResultLink[toCheck.length][];
            for (int i = 0; i < toCheck.length; i++) {
                if (toCheck[i] instanceof ATreeSelectionParameterPanel<?>) {
                    ATreeSelectionParameterPanel<?> panel = (ATreeSelectionParameterPanel<?>) toCheck[i];
                    nodes[i] = panel.getSelectedNodes();
                    links[i] = panel.getParameterLink();
                }
            }
        }
        return new NodeListData(nodes, links);
    }

    /**
     * Builds {@link RendererData} according to selected nodes, filtered input, and initial {@link NodeListData}
     * 
     * @param macro The {@link AbstractMacro}
     * @param filteredInput The filtered input
     * @param nodeListData The initial {@link NodeListData}
     * @return A new {@link RendererData}
     */
    public RendererData buildRendererData(AbstractMacro macro, int[][] filteredInput, NodeListData nodeListData) {
        // Titles are produced only when the macro's parameter count equals both array lengths. For
        // an IFilteredInputMacro with matching filtered input, each parameter's node set is
        // replaced by the nodes of the links at its filtered indexes. Example: links[0] = {L0, L1,
        // L2} and filteredInput[0] = {1, 5} keep only L1's node (5 is out of range); an empty row
        // keeps the panel's selection. The replacement writes into the array taken from
        // nodeListData, so the caller's NodeListData sees the narrowed sets too.
        String[] indexTitle = null;
        Collection<TreeNode>[] nodes;
        ResultLink[][] links;
        if (nodeListData == null) {
            nodes = null;
            links = null;
        } else {
            nodes = nodeListData.getNodes();
            links = nodeListData.getLinks();
        }
        try {
            if ((macro != null) && (macro.getParameters() != null) && (nodes != null) && (links != null)
                    && (nodes.length == links.length)) {
                int nbParameters = macro.getParameters().length;
                // With a count mismatch, titles stay null and the node sets pass through
                // unchanged.
                if (nodes.length == nbParameters) {
                    indexTitle = new String[nbParameters];
                    boolean parameterFound = false;
                    if ((operationTree != null) && (macro instanceof IFilteredInputMacro)
                            && (operationTree.getModel() != null) && (filteredInput != null)
                            && (filteredInput.length == nbParameters)) {
                        OperationTreeModel model = operationTree.getModel();
                        for (int i = 0; i < nbParameters; i++) {
                            int[] indexes = filteredInput[i];
                            String name = macro.getParameters()[i].getDisplayShortName();
                            if (name != null) {
                                parameterFound = true;
                                indexTitle[i] = name;
                            }
                            ResultLink[] currentLinks = links[i];
                            if ((indexes != null) && (indexes.length > 0) && (currentLinks != null)
                                    && (currentLinks.length > 0)) {
                                // A set, so a node reached through several indexes, or as the
                                // shared parent of several nodes, is highlighted once.
                                Collection<TreeNode> filteredNodes = new HashSet<>();
                                for (int index : indexes) {
                                    if ((index > -1) && (index < currentLinks.length)) {
                                        DefaultMutableTreeNode node = model.getCorrespondingNode(currentLinks[index]);
                                        if (node != null) {
                                            filteredNodes.add(node);
                                            // An operation node also highlights its parent; a
                                            // macro result node climbs through consecutive result
                                            // and macro nodes, adding each, and stops at the first
                                            // ancestor of any other kind.
                                            if (node instanceof OperationNode) {
                                                filteredNodes.add(node.getParent());
                                            } else if (node instanceof AbstractMacroResultNode) {
                                                while (node.getParent() instanceof AbstractMacroResultNode
                                                        || node.getParent() instanceof AbstractMacroNode) {
                                                    filteredNodes.add(node.getParent());
                                                    node = (DefaultMutableTreeNode) node.getParent();
                                                }
                                            }
                                        }
                                    }
                                }
                                nodes[i] = filteredNodes;
                            }
                        }
                    } else {
                        for (int i = 0; i < nbParameters; i++) {
                            String name = macro.getParameters()[i].getDisplayShortName();
                            if (name != null) {
                                parameterFound = true;
                                indexTitle[i] = name;
                            }
                        }
                    }
                    // If every parameter lacks a short display name, titles are dropped entirely
                    // instead of passing an array of nulls to the renderer.
                    if (!parameterFound) {
                        indexTitle = null;
                    }
                }
            }
        } catch (Exception e1) {
            Logger.getLogger(applicationId).log(Level.SEVERE, "Could not update nodes", e1);
        }
        // An empty array replaces null so RendererData always receives an array.
        if (nodes == null) {
            nodes = new Collection[0];
        }
        return new RendererData(nodes, indexTitle);
    }

    /**
     * Updates parameters with selected curve
     */
    public void updateParameterWithSelectedCurve() {
        // Acts only when the macro implements IUpdateParameters and its updateParameters() returns
        // true; then each scalar double panel is asked to refill its text field from its parameter
        // value.
        if ((macro != null) && (macro.getParameters() != null) && (macro instanceof IUpdateParameters)) {
            boolean updateParameters = ((IUpdateParameters) macro).updateParameters();
            if (updateParameters) {
                AbstractMacroParameterPanel<?>[] toCheck = userMacrosView.getPanels();
                if (toCheck != null) {
                    for (int i = 0; i < toCheck.length; i++) {
                        if (toCheck[i] instanceof ScalarDoubleSingleParameterPanel) {
                            ScalarDoubleSingleParameterPanel panel = (ScalarDoubleSingleParameterPanel) toCheck[i];
                            // update the parameter's field with the parameter value
                            panel.updateJtextfieldWithParameterValue(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every macro is added to the view's list, but only the first non-null one registered while no
     * macro is current becomes the working macro.
     */
    public void registerUserMacro(AbstractRunnableMacro macro) {
        userMacrosView.registerUserMacro(macro);
        if ((this.macro == null) && (macro != null)) {
            setRunnableMacro(macro);
        }
    }

    public void setHideSpectrumInputButtonForMacro(boolean hide) {
        userMacrosView.setHideUniqueSpectrumParameter(hide);
    }

    public void setSplitExperimentEnabled(boolean enabled) {
        userMacrosView.setSplitExperimentEnabled(enabled);
    }

    public AbstractDataSource<Boolean> getUserMacroReadySource() {
        return userMacroReadySource;
    }

    public AbstractDataSource<TreeCellRenderer> getRendererSource() {
        return rendererSource;
    }

    /**
     * Returns the {@link AbstractData} that is a such output of a {@link Macro} (it has to be filled when running the
     * macro)
     * 
     * @return an {@link AbstractDataSource}
     */
    public AbstractDataSource<AbstractData> getMacroSource() {
        return macroSource;
    }

    @Override
    public void setFile(File file) {
        this.lastFile = file;
        String macroException = null;
        if (file == null) {
            macro = null;
        } else {
            try {
                macro = new Macro(file.getAbsolutePath(), true);
            } catch (MacroHeaderException e) {
                macro = null;
                macroException = e.getMessage();
                if (macroException == null) {
                    macroException = "";
                }
                StringBuilder errorBuilder = new StringBuilder("<html><body>");
                errorBuilder.append("<h2>")
                        .append(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Analyze"),
                                file.getName()))
                        .append("</h2>");
                errorBuilder.append("<p>").append(macroException).append("</p>");
                errorBuilder.append("</body></html>");
                userMacrosView.setMacroException(macroException, errorBuilder.toString());
            }
        }
        userMacrosView.setMacro(macro);
        // Listeners come off the current panels before updateFromMacro rebuilds them, and go on
        // the panels the view holds afterwards.
        unregisterButtonActionListener(userMacrosView);
        userMacrosView.updateFromMacro();
        registerButtonActionListener(userMacrosView);
        updateSelectedParameter(true);
        updateButtonsLabel();
    }

    @Override
    public void setRunnableMacro(AbstractRunnableMacro macro) {
        if (macro == null) {
            this.macro = null;
        } else {
            if (macro instanceof Macro) {
                String path = macro.getMacro();
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        lastFile = file;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            this.macro = macro.clone();
            if (this.macro instanceof AbstractUserMacro) {
                ((AbstractUserMacro) this.macro).setCurrentScale(currentScale);
            }
            userMacrosView.setMacro(this.macro);
            unregisterButtonActionListener(userMacrosView);
            userMacrosView.updateFromMacro();
            registerButtonActionListener(userMacrosView);
            updateSelectedParameter(true);
            updateButtonsLabel();
        }
    }

    /**
     * Removes {@link ParameterButtonActionListener} on each parameter button
     */
    protected void unregisterButtonActionListener(UserMacrosView view) {
        if ((view != null) && (view.getPanels() != null)) {
            for (AbstractMacroParameterPanel<?> panel : view.getPanels()) {
                if (panel instanceof ATreeSelectionParameterPanel<?>) {
                    ATreeSelectionParameterPanel<?> treeSelectionPanel = (ATreeSelectionParameterPanel<?>) panel;
                    treeSelectionPanel.getNameContainer().removeActionListener(parameterButtonActionListener);
                    treeSelectionPanel.clean(true);
                }
            }
        }
    }

    /**
     * Pairs panel i with parameter i up to the shorter of the two arrays. A button gets text and
     * tooltip from message templates that take the display name; a label shows the name itself;
     * parameters without a display name keep their current text.
     */
    protected void updateButtonsLabel() {
        if ((userMacrosView.getPanels() != null) && (macro.getParameters() != null)) {
            for (int i = 0; i < userMacrosView.getPanels().length && i < macro.getParameters().length; i++) {
                String name = macro.getParameters()[i].getDisplayName();
                if (name != null) {
                    JComponent jComp = userMacrosView.getPanels()[i].getNameContainer();
                    if (jComp instanceof JButton) {
                        JButton button = (JButton) jComp;
                        button.setText(String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.SetAsParameter"),
                                name));
                        button.setToolTipText(
                                String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.SetAsParameter.Tooltip"),
                                        name));
                    } else if (jComp instanceof JLabel) {
                        JLabel label = (JLabel) jComp;
                        label.setText(name);
                    }
                }
            }
        }
    }

    /**
     * Add {@link ParameterButtonActionListener} on each parameter button
     */
    protected void registerButtonActionListener(UserMacrosView view) {
        if ((view != null) && (view.getPanels() != null)) {
            for (AbstractMacroParameterPanel<?> panel : view.getPanels()) {
                if (panel.getNameContainer() instanceof JButton) {
                    ((JButton) panel.getNameContainer()).addActionListener(parameterButtonActionListener);
                }
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            propertyChangeListeners.add(listener);
        }
    }

    /**
     * Stored for macros installed later as well as applied to the current one.
     */
    public void setCurrentScaleName(String name) {
        currentScale = name;
        if (macro instanceof AbstractUserMacro) {
            ((AbstractUserMacro) macro).setCurrentScale(name);
        }
    }

    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

    /**
     * True only when a macro is loaded and either there are no panels and the macro has no
     * parameters, or every tree-selection panel has at least one result link. User-input panels do
     * not affect the result. Example: panels [tree with 2 links, user input, tree with 0 links]
     * give false.
     */
    @Override
    public boolean isSelected() {
        boolean valid = false;
        if (macro != null) {
            if (userMacrosView.getPanels() == null) {
                valid = macro.getParameters() == null || macro.getParameters().length == 0;
            } else {
                valid = true;
                for (AbstractMacroParameterPanel<?> panel : userMacrosView.getPanels()) {
                    if (panel instanceof ATreeSelectionParameterPanel<?>) {
                        ATreeSelectionParameterPanel<?> treeSelectionPanel = (ATreeSelectionParameterPanel<?>) panel;
                        if (treeSelectionPanel.getParameterLink() == null
                                || treeSelectionPanel.getParameterLink().length == 0) {
                            valid = false;
                            break;
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Applies only to an AbstractUserMacro with indexes of parameters to hide: each hidden panel
     * found at such an index is filled from the macro's node map at that index and becomes
     * lastPanel, so the last one filled wins. The refresh that follows uses updatePanel false so
     * these fills are not replaced by the tree selection. Other macros are left untouched.
     */
    private void updateParameterWithSelectNodes(IUpdateParameters macro) {
        Map<Integer, Collection<TreeNode>> selectedNodes = macro.getNodesFromSelection();
        Map<Integer, ATreeSelectionParameterPanel<?>> mapHiddenParameterPanel = userMacrosView
                .getMapHiddenParameterPanel();
        if (macro instanceof AbstractUserMacro) {
            AbstractUserMacro tmpMacro = (AbstractUserMacro) macro;
            int[] indexesParametersToHide = tmpMacro.getIndexesParametersToHide();
            if (indexesParametersToHide != null && indexesParametersToHide.length > 0) {
                for (int index = 0; indexesParametersToHide.length > index; index++) {
                    int indexHide = indexesParametersToHide[index];
                    ATreeSelectionParameterPanel<?> hiddenPanel = mapHiddenParameterPanel.get(indexHide);
                    if (hiddenPanel != null) {
                        Collection<TreeNode> nodes = selectedNodes.get(indexHide);
                        hiddenPanel.updateFromTreeNodesArray(nodes);
                        lastPanel = hiddenPanel;
                    }
                }
                updateSelectedParameter(false);
            }
        }
    }

    /**
     * Only true triggers a run; false does nothing. When the unique spectrum parameter is hidden,
     * the hidden panel is filled first: through updateParameterWithSelectNodes for
     * IUpdateParameters macros, otherwise from the tree selection. Then the macro runs once per
     * origin in split mode, or once otherwise.
     */
    public void setSelected(boolean selected) {
        // do run userMacro
        if (selected) {
            lastFilteredInput = null;
            if (macro != null) {
                if (userMacrosView.isHideUniqueSpectrumParameter()) {
                    if (macro instanceof IUpdateParameters) {
                        updateParameterWithSelectNodes((IUpdateParameters) macro);
                    } else {
                        ATreeSelectionParameterPanel<?> hiddenPanel = userMacrosView.getHiddenParameterPanel();
                        if (hiddenPanel != null) {
                            lastPanel = hiddenPanel;
                            updateSelectedParameter(true);
                        }
                    }
                }
                // split mode: only applied when there is a single tree selection parameter
                if (userMacrosView.isSplitExperimentActivated()) {
                    List<ATreeSelectionParameterPanel<?>> params = userMacrosView
                            .getTreeSelectionParameterPanelList();
                    if (params.size() == 1) {
                        ATreeSelectionParameterPanel<?> inputParam = params.get(0);
                        Set<TreeNode> selectedNodes = inputParam.getSelectedNodes();
                        Collection<TreeNode> originNodes = new LinkedHashSet<>();
                        List<TreeNode> selectedNodesMemory = new ArrayList<>();
                        // Only operation and origin nodes matter for splitting; the origin nodes
                        // are collected so they can be sorted by their row in the tree.
                        for (TreeNode node : selectedNodes) {
                            if (node instanceof OperationNode) {
                                selectedNodesMemory.add(node);
                            } else if (node instanceof OriginNode) {
                                originNodes.add(node);
                                selectedNodesMemory.add(node);
                            }
                        }
                        // sort the origins by row and split the selected nodes into several sets by their origin
                        List<TreeNode> sortedOrigins = operationTree.sortTreeNodesByRow(originNodes);

                        // Groups are keyed by origin name and kept in the sorted row order, so
                        // runs happen top to bottom.
                        Map<String, Collection<TreeNode>> splitted = splitNodesByOrigin(sortedOrigins, selectedNodes);
                        if (splitted == null || splitted.isEmpty()) {
                            Logger.getLogger(applicationId).log(Level.WARNING,
                                    messageManager.getMessage("ImPro.Image.Macro.User.Split.Error"));
                        } else {
                            // The arrays grow by one entry for each run that added an operation.
                            // Titles get the operation index from before that run as a suffix, and
                            // only when there are two or more groups. Example: operationIndex 4 at
                            // start, runs raise it to 5 then 6, title "T" gives "T_4" then "T_5".
                            Collection<TreeNode>[] nodes = new Collection[0];
                            String[] indexTitle = new String[0];
                            int lastIndex = operationIndex;
                            boolean addindex = (splitted.size() > 1);
                            for (Collection<TreeNode> nodeArray : splitted.values()) {
                                // Each group is pushed into the single input panel before running;
                                // updateRenderer(false) builds the title for that run without
                                // repainting, and the tree is repainted once per group below.
                                inputParam.updateFromTreeNodesArray(nodeArray, true);
                                doRun(macro);
                                RendererData data = updateRenderer(false);
                                if (lastIndex != operationIndex) {
                                    String[] tmpTitle = data.getIndexTitle();
                                    int length = nodes.length;
                                    nodes = Arrays.copyOf(nodes, length + 1);
                                    indexTitle = Arrays.copyOf(indexTitle, length + 1);
                                    if (tmpTitle != null && tmpTitle.length > 0) {
                                        String title = tmpTitle[0];
                                        if (title != null) {
                                            if (addindex) {
                                                title = title + "_" + lastIndex;
                                            }
                                            indexTitle[length] = title;
                                        }
                                    }
                                    lastIndex = operationIndex;
                                    nodes[length] = nodeArray;
                                    selectionRenderer.setSelectedIndexTitle(indexTitle);
                                    selectionRenderer.setSelectedNodes(nodes);
                                } else if (nodes.length > 0) {
                                    selectionRenderer.setSelectedIndexTitle(indexTitle);
                                    selectionRenderer.setSelectedNodes(nodes);
                                }
                                operationTree.repaint();
                            }
                        }
                    } else {
                        // Plain run; the highlight is rebuilt only for filtered-input macros,
                        // because only they report which inputs they used.
                        doRun(macro);
                        if (macro instanceof IFilteredInputMacro) {
                            updateRenderer(true);
                        }
                    }
                } else {
                    doRun(macro);
                    if (macro instanceof IFilteredInputMacro) {
                        updateRenderer(true);
                    }
                }
            }
        }
    }

    /**
     * Returns one row per macro parameter, each taken from the macro's getFilteredInput(i); null
     * for macros that are not IFilteredInputMacro or have no parameters.
     */
    public int[][] getFilteredInput(AbstractMacro toRun) {
        int[][] lastFilteredInput = null;
        if ((toRun instanceof IFilteredInputMacro) && (toRun.getParameters() != null)) {
            IFilteredInputMacro filteredMacro = (IFilteredInputMacro) toRun;
            lastFilteredInput = new int[toRun.getParameters().length][];
            for (int i = 0; i < lastFilteredInput.length; i++) {
                lastFilteredInput[i] = filteredMacro.getFilteredInput(i);
            }
        }
        return lastFilteredInput;
    }

    /**
     * Runs a clone of the given macro, then scans its results: a single result counts when its
     * element's value is non-null, a list result when any element's value is non-null, and the
     * scan stops at the first hit. With no such value the view shows an error and nothing is
     * published. Otherwise MacroData carries the run and one value per usable panel, and the
     * filtered input is recorded. Any exception is shown in the view and logged with the macro
     * name and the cause's message when there is one.
     */
    protected void doRun(AbstractRunnableMacro runnable) {
        lastFilteredInput = null;
        if (runnable != null) {
            try {
                AbstractRunnableMacro toRun = runnable.clone();
                toRun.run();
                // Check that the run of this macro gave a result (result MacroElement not null)
                boolean noResult = true;
                MacroInteractable<?>[] results = toRun.getResults();
                if (results != null) {
                    for (MacroInteractable<?> result : results) {
                        if (result instanceof MacroInteractableSingle<?>) {
                            MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                            DefaultMacroElement<?> element = (DefaultMacroElement<?>) single.getValue();
                            if (element != null && element.getValue() != null) {
                                noResult = false;
                                break;
                            }
                        } else if (result instanceof MacroInteractableList<?>) {
                            MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                            List<? extends DefaultMacroElement<?>> values = list.getValue();
                            if (values != null) {
                                for (DefaultMacroElement<?> element : values) {
                                    if (element != null && element.getValue() != null) {
                                        noResult = false;
                                        break;
                                    }
                                }
                                if (!noResult) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // If no result macro found, do not create mediator in macroSource
                if (noResult) {
                    userMacrosView.handleBooleanTargetErrorMessage(
                            String.format(messageManager.getMessage("ImPro.Image.Macro.User.Result.Error"), // $NON-NLS-1$
                                    toRun.getMacro()));

                } else {
                    MacroData data;
                    // Without panels the run is published with an empty parameter array.
                    if (userMacrosView.getPanels() == null || userMacrosView.getPanels().length == 0) {
                        data = new MacroData(toRun, new Object[0]);
                    } else {
                        List<Object> parameters = new ArrayList<>();
                        // Tree-selection panels without links are skipped, so the parameter array
                        // can be shorter than the panel array; list parameters pass all their
                        // links, single ones only the first.
                        for (AbstractMacroParameterPanel<?> panel : userMacrosView.getPanels()) {
                            if (panel instanceof ATreeSelectionParameterPanel<?>) {
                                ATreeSelectionParameterPanel<?> treeSelectionPanel = (ATreeSelectionParameterPanel<?>) panel;
                                if (treeSelectionPanel.getParameterLink() != null
                                        && treeSelectionPanel.getParameterLink().length > 0) {
                                    if (treeSelectionPanel.isListParameter()) {
                                        parameters.add(treeSelectionPanel.getParameterLink());
                                    } else {
                                        parameters.add(treeSelectionPanel.getParameterLink()[0]);
                                    }
                                }
                            } else if (panel instanceof AUserInputParameterPanel<?>) {
                                AUserInputParameterPanel<?> userInputParameterPanel = (AUserInputParameterPanel<?>) panel;
                                parameters.add(userInputParameterPanel.getValue());
                            }
                        }
                        data = new MacroData(toRun, parameters.toArray());
                    }
                    // The filtered input is recorded only after publishing succeeds; if setData
                    // throws, lastFilteredInput stays null and the catch block reports the error.
                    macroSource.setData(data);
                    lastFilteredInput = getFilteredInput(toRun);
                }
            } catch (Exception e) {
                userMacrosView.handleBooleanTargetException(e);
                Logger.getLogger(applicationId).log(Level.SEVERE,
                        String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Execute"), //$NON-NLS-1$
                                macro == null ? "" : macro.getMacro()) //$NON-NLS-1$
                                + " (" + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()) + ")");
                e.printStackTrace();
            }
        }
    }

    /**
     * split the selected nodes into several sets by their origin
     * 
     * @param sortedOriginNodes list of nodes by origin
     * @param toSplit nodes to split
     * @return the nodes to split, grouped by origin
     */
    protected Map<String, Collection<TreeNode>> splitNodesByOrigin(List<TreeNode> sortedOriginNodes,
            Collection<TreeNode> toSplit) {
        Map<String, Collection<TreeNode>> result = null;
        if (toSplit != null && sortedOriginNodes != null) {
            result = new LinkedHashMap<>();
            for (TreeNode treeNode : sortedOriginNodes) {
                if (treeNode instanceof OriginNode) {
                    OriginNode origin = (OriginNode) treeNode;
                    Collection<TreeNode> linkedTreeNodes = new LinkedHashSet<>();
                    result.put(origin.getOrigin(), linkedTreeNodes);
                    for (int i = 0; i < origin.getChildCount(); i++) {
                        TreeNode child = origin.getChildAt(i);
                        if (child instanceof OperationNode) {
                            for (TreeNode tsNode : toSplit) {
                                if (tsNode.equals(child)) {
                                    linkedTreeNodes.add(child);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Number getNumberValue() {
        return operationIndex;
    }

    /**
     * A null value maps to -1 so the split run still sees a change when a real index follows.
     */
    public void setNumberValue(Number value) {
        operationIndex = (value == null ? -1 : value.intValue());
    }

    /**
     * Reacts only to buttons whose grandparent component is a tree-selection panel. The update is
     * queued with invokeLater, so it runs after the current event has been fully handled, and only
     * then does that panel become lastPanel and refresh the highlight.
     */
    protected class ParameterButtonActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e != null) {
                if (e.getSource() instanceof JButton) {
                    final JButton button = (JButton) e.getSource();
                    if ((button.getParent() != null) && (button.getParent().getParent() instanceof ATreeSelectionParameterPanel<?>)) {
                        final ATreeSelectionParameterPanel<?> panel = (ATreeSelectionParameterPanel<?>) button
                                .getParent().getParent();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                lastPanel = panel;
                                updateSelectedParameter(true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Receives the chosen macro directory. When it is a usable directory, any of the three bundled
     * macro files missing from it is copied in from the classpath, and the selector is then
     * pointed at the directory.
     */
    protected class UserMacrosDirectoryTarget implements IFileTarget {

        public void addMediator(Mediator<?> mediator) {
            // nothing to do
        }

        public void removeMediator(Mediator<?> mediator) {
            // nothing to do
        }

        @Override
        public void setFile(File file) {
            // A null file yields a null directory, which is still handed to the selector below.
            String macroDirectory = file == null ? null : file.getAbsolutePath();
            boolean sumSepctrumFileFound = false;
            boolean averageSpectrumsFileFound = false;
            boolean substractSpectrumsFileFound = false;
            // Copying is skipped for a null file, a path ending in a backslash followed by a dot,
            // or anything that is not a directory; the selector is updated in every case.
            if (file != null && !macroDirectory.endsWith("\\.") && file.isDirectory()) {
                // Check if files have been copied
                for (String fileName : file.list()) {
                    if (fileName.equalsIgnoreCase(USERMACRO_AVERAGE_SPECTRUMS_FILENAME)) {
                        averageSpectrumsFileFound = true;
                    } else if (fileName.equalsIgnoreCase(USERMACRO_SUBSTRACT_SPECTRUMS_FILENAME)) {
                        substractSpectrumsFileFound = true;
                    } else if (fileName.equalsIgnoreCase(USERMACRO_SUM_SPECTRUMS_FILENAME)) {
                        sumSepctrumFileFound = true;
                    }
                }
                // Copy the Fusion specific macro files
                try {
                    // All three copies share one try block, so an exception in one copy skips the
                    // copies after it; it is logged and the selector is still updated.
                    File f;
                    if (!averageSpectrumsFileFound) {
                        f = new File(macroDirectory + File.separator + USERMACRO_AVERAGE_SPECTRUMS_FILENAME);
                        FileUtils.duplicateFile(getClass().getResourceAsStream(
                                USERMACROS_RESOURCES_LOCATION + USERMACRO_AVERAGE_SPECTRUMS_FILENAME), f, false);
                    }
                    if (!sumSepctrumFileFound) {
                        f = new File(macroDirectory + File.separator + USERMACRO_SUM_SPECTRUMS_FILENAME);
                        FileUtils.duplicateFile(getClass().getResourceAsStream(
                                USERMACROS_RESOURCES_LOCATION + USERMACRO_SUM_SPECTRUMS_FILENAME), f, false);
                    }
                    if (!substractSpectrumsFileFound) {
                        f = new File(macroDirectory + File.separator + USERMACRO_SUBSTRACT_SPECTRUMS_FILENAME);
                        FileUtils.duplicateFile(getClass().getResourceAsStream(
                                USERMACROS_RESOURCES_LOCATION + USERMACRO_SUBSTRACT_SPECTRUMS_FILENAME), f, false);
                    }

                } catch (Exception e) {
                    Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to set userMacroReadySource", e);
                }
            }
            userMacrosView.getUserMacrosSelector().setMacroDirectory(macroDirectory);
        }

    }

    @Override
    public void setDefaultParameters(String... parameters) {
        if (parameters != null) {
            for (String parameter : parameters) {
                String[] values = parameter.split("=");
                if (values.length > 1) {
                    String macro = values[0].trim();
                    String strParams = values[1].trim();
                    if (macro != null && strParams != null) {
                        macrosDefaultParametersMap.put(macro, strParams);
                    }
                }
            }
        }
    }

    @Override
    public Collection<String> getDefaultParameters(String macro) {
        Collection<String> parameters = null;
        if ((macro != null) && (macrosDefaultParametersMap != null)
                && macrosDefaultParametersMap.containsKey(macro)) {
            String tmp = macrosDefaultParametersMap.get(macro);
            if (tmp != null) {
                String[] values = tmp.split(";");
                if (values != null && values.length > 0) {
                    parameters = new ArrayList<>();
                    for (String parameter : values) {
                        parameters.add(parameter);
                    }
                }
            }
        }
        return parameters;
    }

    /**
     * Reads the tree through the weak reference using the project's recovery helper rather than
     * the strong field.
     */
    public OperationTree getOperationTree() {
        return ObjectUtils.recoverObject(operationTreeReference);
    }

}
