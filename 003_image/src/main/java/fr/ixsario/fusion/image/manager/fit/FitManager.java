/*
 * Builds curve fits for the results selected in the operation tree. Each selected operation, macro
 * or macro result becomes one Fit per effective curve, and these are handed to a preview dialog
 * that is created on demand. The fit bounds come from the quick-fit panel. When the user has set
 * none, they are derived from the x range of every selected curve under the current scale and
 * written back to the panel while its document listener is detached. The preview button, the
 * panel's min and max fields and its macro selector all lead to updateValuesFit or previewFit,
 * which colour the bounds, enable the dialog's fit button and rebuild the fit list. Fits are
 * grouped by macro and bounds, error arrays are cached as weights, and the preparation and range
 * loops poll a volatile cancel flag.
 */
package fr.ixsario.fusion.image.manager.fit;

import fr.ixsario.cdma.box.manager.IKeyManager;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.chart.IChartConfigurator;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.fusion.image.target.IOperationIndexTarget;
import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.dialog.PreviewFitDialog;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.fit.QuickFitPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Implements cancellation through the volatile canceled field, and the operation-index contract
 * through the index field, which is also used as a suffix in generateScalarCurves.
 */
public class FitManager implements ICancelable, IOperationIndexTarget {

    /**
     * Used as the x name whenever the abscissa is not a Q array, and as the scale name that
     * setScaleName stores when it is given a null or blank one.
     */
    protected static final String DEFAULT_X_NAME = "X";
    protected static final int X_PARAMETER_INDEX = 0;
    protected static final int Y_PARAMETER_INDEX = 1;
    protected static final double LOWER_BOUND_THRESHOLD = 0.99;
    protected static final double UPPER_BOUND_THRESHOLD = 1.01;
    public final static String MIN_RESULT_CURVE = " MIN: ";
    public final static String MAX_RESULT_CURVE = " MAX: ";
    protected final QuickFitPanel quickFitView;
    protected final JButton previewFitButton;
    protected final String applicationId;
    /**
     * Keyed by "<full name>_min_<min>_max_<max>" and filled only by registerNewFit; a concurrent
     * map, so it may be written from a worker thread.
     */
    protected final Map<String, double[]> boundsMap;
    protected final MessageManager messageManager;
    protected final OperationManager operationManager;
    protected final FitPlotPropertiesManager plotPropertiesManager;
    /**
     * Rebuilt on each applied preview: previewFit clears it and registerFitInProcessing appends to
     * it when autoRegisterFit is true. previewFit then hands the dialog a copy rather than this
     * list.
     */
    protected final List<Fit> fitToProcess;
    /**
     * Read by treatFitErrors, which reports the collected exceptions but does not remove them.
     */
    protected final List<FitException> fitExceptions;
    protected final TargetDelegate targetDelegate;
    protected final OperationView operationView;
    protected final String unsortableTitle;
    /**
     * Groups fits by FitComparator, meaning same macro string and same bounds. It is managed by
     * isFitAlreadyRegistered and the unregister methods.
     */
    protected final Map<FitComparator, Collection<Fit>> registeredFits;
    /**
     * Caches the weights computed from an error array. Arrays use identity for equals and
     * hashCode, so the cache is per array instance, and the weak keys let an entry go once its
     * error array is no longer referenced.
     */
    protected final Map<double[], double[]> weightsMap;
    protected final String qScaleName;
    /**
     * Reference bounds for colouring the min and max fields: a field that differs from them is
     * shown as user-edited. Null until the first updateValuesFit or updateBoundsFromScale.
     */
    protected ParamFitComparator lastParamDoFit = null;
    protected final FitBoundsListener fitBoundsListener;
    protected final IKeyManager persistingKeysManager;
    protected AbstractDataSource<AbstractData> fitSource;
    /**
     * Volatile so that a cancel set from another thread is seen by the loops that poll isCanceled.
     */
    protected volatile boolean canceled;
    protected volatile double lastYmax = 0;
    /**
     * Snapshot of the tree selection, taken on each preview-button click. previewFit and
     * updateBoundsFromScale read this snapshot, not the live selection, so a later selection
     * change has no effect until the next click.
     */
    protected final List<DefaultMutableTreeNode> selectedNodesForFitPreview;
    /**
     * When true, a result named "Q" (or a macro node's "Q" scale map) supplies the abscissa
     * instead of the view scale, and the Q label replaces the scale name.
     */
    protected boolean alwaysUseQForAbscissa;
    /**
     * Normalised by setScaleName so that it is never blank once set; it stays null until the first
     * call.
     */
    protected String scaleName;
    protected final TransformationManager transformationManager;
    protected PreviewFitDialog previewFitDialog;
    protected ProgressDialogContainer container;
    protected boolean fitLogScale;
    /**
     * Exposed through getNumberValue and setNumberValue; generateScalarCurves appends it to each
     * curve id suffix.
     */
    protected int index;
    protected IChartConfigurator configurator;

    /**
     * User-chosen bounds. NaN in both means "none", in which case automatic bounds are used. Set
     * by setLastBounds and reset to NaN by setScaleName when the scale changes.
     */
    protected double lastMin;
    protected double lastMax;

    /**
     * Bounds computed by updateBoundsFromScale from the data range; NaN until the first
     * computation.
     */
    protected double autoMin;
    protected double autoMax;

    protected String[] persistingKeys;

    public FitManager(final String applicationId, final MessageManager messageManager,
            final OperationManager operationManager, final OperationView operationView,
            final TransformationManager transformationManager, final IKeyManager persistingKeysManager) {
        // Delegates to the full constructor with a new TargetDelegate.
        this(applicationId, messageManager, operationManager, operationView, transformationManager,
                persistingKeysManager, new TargetDelegate());
    }

    public FitManager(final String applicationId, final MessageManager messageManager,
            final OperationManager operationManager, final OperationView operationView,
            final TransformationManager transformationManager, final IKeyManager persistingKeysManager,
            final TargetDelegate targetDelegate) {
        super();
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.operationManager = operationManager;
        this.persistingKeysManager = persistingKeysManager;
        this.operationView = operationView;
        // A plain HashMap is used for registeredFits, while boundsMap is concurrent.
        this.boundsMap = new ConcurrentHashMap<String, double[]>();
        this.plotPropertiesManager = new FitPlotPropertiesManager();
        this.registeredFits = new HashMap<FitComparator, Collection<Fit>>();
        this.weightsMap = new WeakHashMap<double[], double[]>();
        this.qScaleName = messageManager.getMessage("ImPro.View.Mode.Q.Text");
        this.fitToProcess = new LinkedList<Fit>();
        this.fitExceptions = new LinkedList<FitException>();
        this.targetDelegate = targetDelegate;
        // This source is passed to the preview dialog when the dialog is created, so the curve
        // data set by generateScalarCurves reaches the dialog through it.
        this.fitSource = new BasicDataSource(null);
        unsortableTitle = messageManager.getMessage("ImPro.Data.Unsortable");
        container = null;
        fitLogScale = false;

        previewFitButton = new JButton(messageManager.getMessage("ImPro.Fit.Preview"), ImProFitUtils.FIT_ICON);
        previewFitButton.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        previewFitButton.setOpaque(false);
        quickFitView = new QuickFitPanel(applicationId, messageManager);
        fitBoundsListener = new FitBoundsListener();
        // The same listener instance is registered on both fields, so setMinValueToFitView and
        // setMaxValueToFitView can detach it by reference.
        quickFitView.addMinTextFieldListener(fitBoundsListener);
        quickFitView.addMaxTextFieldListener(fitBoundsListener);
        // Re-runs the preview when another macro is picked, but only if the dialog is already
        // visible.
        quickFitView.addSelectMacroItemListener(new MacroItemStateChangedListener());
        this.transformationManager = transformationManager;
        this.selectedNodesForFitPreview = new ArrayList<DefaultMutableTreeNode>();
        // Each click snapshots the selection and then either recomputes the automatic bounds or
        // keeps the current ones and only refreshes the preview.
        previewFitButton.addActionListener(new ActionListener() {
            // Per-listener flag, so only the first click of this button forces a bounds
            // computation.
            private boolean firstTime = true;

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Clear before refilling so that nodes deselected since the last click are dropped
                // from the snapshot.
                selectedNodesForFitPreview.clear();
                selectedNodesForFitPreview.addAll(FitManager.this.operationView.getOperationTree()
                        .getSelectedResultNodes(true, true));
                if (firstTime) {
                    // The synchronous path runs updateBoundsFromScale(true), which ends in
                    // updateValuesFit(true). That call creates the dialog if needed and runs
                    // previewFit.
                    updateScaleName(false, true);
                    firstTime = false;
                } else if (Double.isNaN(lastMin) && Double.isNaN(lastMax)
                        && !quickFitView.isMinErrorOrNoValueOrEditing() && !quickFitView.isMaxErrorOrNoValueOrEditing()) {
                    // Reached when no user bounds are stored and both fields hold parseable values
                    // that are not being edited. Bounds are then recomputed for the new selection
                    // rather than reused.
                    updateScaleName(false, true);
                } else {
                    // User bounds exist, or a field is invalid or being edited: keep the typed
                    // bounds and rebuild the preview with them.
                    updateValuesFit(true);
                }
            }

        });
        // NaN in every bound means that no user bounds and no automatic bounds exist yet;
        // updateValuesFit and setLastBounds rely on this.
        alwaysUseQForAbscissa = false;
        lastMin = Double.NaN;
        lastMax = Double.NaN;
        autoMin = Double.NaN;
        autoMax = Double.NaN;
    }

    public IChartConfigurator getConfigurator() {
        return configurator;
    }

    /**
     * If the dialog does not exist yet, getPreviewFitDialog copies this configurator into it when
     * it is created.
     */
    public void setConfigurator(IChartConfigurator configurator) {
        this.configurator = configurator;
        if (previewFitDialog != null) {
            previewFitDialog.setConfigurator(configurator);
        }
    }

    public boolean isAlwaysUseQForAbscissa() {
        return alwaysUseQForAbscissa;
    }

    /**
     * Recomputes the bounds at once, because switching to a Q abscissa changes the x range of
     * every curve.
     */
    public void setAlwaysUseQForAbscissa(boolean alwaysUseQForAbscissa) {
        this.alwaysUseQForAbscissa = alwaysUseQForAbscissa;
        updateScaleName(false, false);
    }

    /**
     * Like the other dialog settings, this is forwarded to an existing dialog, or applied when the
     * dialog is created.
     */
    public void setProgressDialogContainer(ProgressDialogContainer container) {
        this.container = container;
        if (previewFitDialog != null) {
            previewFitDialog.setProgressDialogContainer(container);
        }
    }

    public void setPreviewFitLogScale(boolean logScale) {
        this.fitLogScale = logScale;
        if (previewFitDialog != null) {
            previewFitDialog.setLogScale(logScale);
        }
    }

    /**
     * Rebuilds and shows the fit preview. The bounds and macro are read from the panel. When
     * applyValueFit is true, the fit list is regenerated from the node snapshot and sent to the
     * dialog. The dialog is then shown if it is hidden. With applyValueFit false, for example when
     * the bounds are invalid, the dialog is only shown and keeps its previous fits.
     */
    public void previewFit(boolean initFitValues, boolean applyValueFit) throws FitException {
        // get the min and the max from the view for Fit
        double min = quickFitView.getMinValue();
        double max = quickFitView.getMaxValue();

        // init the macro for the preview Fit
        AbstractMacro macro = quickFitView.getMacro();
        // Without a selected macro nothing is prepared or shown.
        if (macro != null) {
            // With initFitValues false the dialog is not created, so dlg can be null here and
            // every later use checks it.
            PreviewFitDialog dlg = getPreviewFitDialog(initFitValues);
            if (dlg != null) {
                // The dialog's dynamic number is copied into the selected macro, and only when
                // that macro is a runnable fit.
                int dynamicNumber = dlg.getDynamicNumber();
                AbstractRunnableFit runnableFit = null;
                if (macro instanceof AbstractRunnableFit) {
                    runnableFit = (AbstractRunnableFit) macro;
                    if (runnableFit != null) {
                        runnableFit.setDynamicNumber(dynamicNumber);
                    }
                }
            }
            if (applyValueFit) {
                // Clearing the list and restarting the colours gives each preview a fresh fit list
                // and palette.
                fitToProcess.clear();
                plotPropertiesManager.initColors();

                // An empty snapshot sends nothing to the dialog; the dialog keeps what it had.
                if (!selectedNodesForFitPreview.isEmpty()) {
                    for (DefaultMutableTreeNode node : selectedNodesForFitPreview) {
                        // Polled between nodes, so a cancel stops preparation at the next node and
                        // also skips setData below.
                        if (isCanceled()) {
                            break;
                        }
                        if (node instanceof OperationNode) {
                            OperationNode operationNode = (OperationNode) node;
                            prepareDataForFit(operationNode, macro, min, max);
                        } else if (node instanceof MacroNode) {
                            MacroNode macroNode = (MacroNode) node;
                            // A leaf macro node has no result children, so all of its results are
                            // taken (refIndex -1, no name filter).
                            if (macroNode.isLeaf()) {
                                prepareDataForFit((MacroNode) node, -1, null, macro, min, max);
                            } else {
                                // One fit set per MacroResultNode child. When a FitNode child is
                                // met, the whole macro is prepared instead and the scan stops, so
                                // children after that FitNode are not visited.
                                for (int i = 0; i < macroNode.getChildCount(); i++) {
                                    TreeNode childNode = macroNode.getChildAt(i);
                                    if (childNode instanceof MacroResultNode) {
                                        MacroResultNode macroResultNode = (MacroResultNode) childNode;
                                        prepareDataForFit(macroNode, macroResultNode.getIndex(),
                                                ImProUtils.getMacroResultNodeFilteredName(macroResultNode), macro, min,
                                                max);
                                    } else if (childNode instanceof FitNode) {
                                        prepareDataForFit(macroNode, -1, null, macro, min, max);
                                        break;
                                    }
                                }
                            }
                        } else if (node instanceof MacroResultNode) {
                            MacroResultNode macroResultNode = (MacroResultNode) node;
                            // Assumes that a MacroResultNode always sits under a MacroNode; any
                            // other parent would fail this cast.
                            MacroNode parent = ((MacroNode) macroResultNode.getParent());
                            prepareDataForFit(parent, macroResultNode.getIndex(),
                                    ImProUtils.getMacroResultNodeFilteredName(macroResultNode), macro, min, max);
                        }
                    }

                    if (!isCanceled()) {
                        // The dialog gets a copy, so the next clear of fitToProcess does not empty
                        // the list the dialog holds.
                        List<Fit> fitsProcessed = new ArrayList<Fit>();
                        fitsProcessed.addAll(fitToProcess);
                        if (dlg != null) {
                            dlg.setData(fitsProcessed, min, max, initFitValues);
                        }
                    }
                }
            }
            // A cancel also stops the dialog from being shown.
            if ((!isCanceled()) && (dlg != null) && (!dlg.isVisible())) {
                dlg.pack();
                // Packs first and then widens to at least 700 pixels, keeping the packed height,
                // and centres the dialog on its owner.
                dlg.setSize(Math.max(dlg.getWidth(), 700), dlg.getHeight());
                dlg.setLocationRelativeTo(dlg.getOwner());
                dlg.setVisible(true);
                dlg.toFront();
            }
        }
    }

    /**
     * Stores the bounds under a key made from the operation name and both bounds, e.g.
     * "op_min_0.5_max_2.0" maps to {0.5, 2.0}; a null operation is ignored.
     */
    protected void registerNewFit(final OperationData operationData, double min, double max) {
        if (operationData != null) {
            String key = operationData.getFullName() + "_min_" + min + "_max_" + max;
            boundsMap.put(key, new double[] { min, max });
        }
    }

    /**
     * Also registers as a side effect. The first call for a fit adds it under its (macro, y link,
     * bounds) group and returns false. Only a repeat call with the same fit, macro and bounds
     * returns true.
     */
    public boolean isFitAlreadyRegistered(final Fit fit, final AbstractMacro macro, final double min, final double max) {
        boolean result = false;
        ResultLink yLink = ImProFitUtils.getYLinkFromFit(fit, operationManager);
        // FitComparator equality looks at the macro string and bounds, so fits on different y
        // links with the same macro and bounds share one lookup key.
        FitComparator comparator = new FitComparator(macro, yLink, min, max);
        Collection<Fit> fits = registeredFits.get(comparator);
        if (fits != null) {
            if (fits.contains(fit)) {
                result = true;
            } else {
                fits.add(fit);
            }
        } else {
            fits = new ArrayList<Fit>();
            fits.add(fit);
            registeredFits.put(comparator, fits);
        }
        return result;
    }

    /**
     * Rebuilds the comparator from the fit's own macro and bounds to find its group. A fit without
     * a macro or y link is left as it is.
     */
    public void unregisterFit(final Fit fit) {
        if ((fit != null) && (fit.getMacro() != null)) {
            ResultLink yLink = ImProFitUtils.getYLinkFromFit(fit, operationManager);
            if (yLink != null) {
                FitComparator comparator = new FitComparator(fit.getMacro(), yLink, fit.getMin(), fit.getMax());
                Collection<Fit> fits = registeredFits.get(comparator);
                if (fits != null && fits.contains(fit)) {
                    fits.remove(fit);
                }
            }
        }
    }

    /**
     * A null array is ignored; otherwise each listed fit is removed as a collection.
     */
    public void unregisterFits(final Fit... fits) {
        if (fits != null) {
            unregisterFits(Arrays.asList(fits));
        }
    }

    /**
     * Removes the fits from every group and drops groups left empty. Keys are collected first and
     * removed after the loop, because removing from registeredFits while iterating its entry set
     * would throw ConcurrentModificationException.
     */
    public void unregisterFits(final Collection<Fit> fits) {
        if ((fits != null) && (!fits.isEmpty())) {
            List<FitComparator> toRemove = new ArrayList<FitComparator>();
            for (Map.Entry<FitComparator, Collection<Fit>> entry : registeredFits.entrySet()) {
                Collection<Fit> tmp = entry.getValue();
                tmp.removeAll(fits);
                if (tmp.isEmpty()) {
                    toRemove.add(entry.getKey());
                }
            }
            if (!toRemove.isEmpty()) {
                for (FitComparator comparator : toRemove) {
                    registeredFits.remove(comparator);
                }
            }
        }
    }

    /**
     * For an operation or macro result node, the fit group is the node's parent; for any other
     * node it is the node itself.
     */
    protected DefaultMutableTreeNode getFitGroupAccordingToDirectParentNode(
            final DefaultMutableTreeNode parentNode) {
        DefaultMutableTreeNode fitNodeGroup = parentNode;
        if ((parentNode instanceof OperationNode) || (parentNode instanceof MacroResultNode)) {
            fitNodeGroup = (DefaultMutableTreeNode) parentNode.getParent();
        }
        return fitNodeGroup;
    }

    /**
     * Preparation for a tree operation node uses the view's selected scale, allows any scale
     * (qOnly false) and adds the fits to fitToProcess.
     */
    protected void prepareDataForFit(final OperationNode operationNode, final AbstractMacro macro, double min, double max)
            throws FitException {
        OperationData operation = null;
        if (operationNode != null) {
            operation = operationNode.getData();
        }
        IViewScale scale = operationView.getSelectedScale();
        prepareDataForFit(operation, macro, scale, false, min, max, true);
    }

    /**
     * Creates one Fit per effective result of the operation and returns the last one created, or
     * null. When there are several results, each result name is sorted into a y curve, the error
     * of the y curve just before it, or the Q abscissa. A single one-dimensional effective result
     * is the simple case. qOnly restricts scaled abscissas to a QScale; other scales fall back to
     * plain coordinates.
     */
    public Fit prepareDataForFit(final OperationData operation, final AbstractMacro macro, IViewScale scale,
            boolean qOnly, double min, double max, boolean autoRegisterFit)
            throws FitException {
        Fit fitProcessing = null;
        if ((operationManager != null) && (operation != null) && (operation.getResult() != null)) {
            String[] resultNames = operation.getResultFullNames();
            String[] shortNames = operation.getResultNames();
            Object results = operation.getResult();
            // shape[0] is the number of result rows in a multi-result array; it must match the
            // number of names for the rows to be mapped to names.
            int[] shape = ArrayUtils.recoverShape(results);
            Object xLink = null;
            String scaleName = extractScale(scale);
            if ((shortNames != null) && (shortNames.length > 0) && (shape != null) && (shape.length > 0)) {
                double[] q = null;
                if (shortNames.length > 1) {
                    // Names and rows must line up one to one. Otherwise nothing is prepared and
                    // null is returned.
                    if (shortNames.length == shape[0]) {
                        // several results => can identify errors and standard
                        // deviations
                        Map<ResultLink, ResultLink> errorLinks = new HashMap<ResultLink, ResultLink>();
                        Map<ResultLink, double[]> errorValues = new HashMap<ResultLink, double[]>();
                        List<ResultLink> yLinks = new ArrayList<ResultLink>();
                        List<double[]> yValues = new ArrayList<double[]>();
                        List<String> yNames = new ArrayList<String>();
                        ResultLink lastYLink = null;
                        for (int i = 0; (i < shortNames.length) && (!isCanceled()); i++) {
                            // Example: names [a, e, Q] with a effective, e an error and the Q
                            // switch on give one y curve a, whose error is e and whose abscissa is
                            // the Q row.
                            if (operationManager.getEffectiveResults().contains(shortNames[i])) {
                                yValues.add(NumberArrayUtils.extractDoubleArray(Array.get(results, i)));
                                yNames.add(shortNames[i]);
                                lastYLink = new ResultLink(operation, new String[] { shortNames[i] });
                                yLinks.add(lastYLink);
                            } else if (operationManager.getErrorResults().contains(shortNames[i]) && lastYLink != null) {
                                // An error name attaches to the most recent effective name. An
                                // error row that comes before any effective row is skipped because
                                // lastYLink is still null.
                                errorLinks.put(lastYLink, new ResultLink(operation, new String[] { shortNames[i] }));
                                errorValues.put(lastYLink, NumberArrayUtils.extractDoubleArray(Array.get(results, i)));
                            } else if (isAlwaysUseQForAbscissa() && "Q".equals(shortNames[i])) {
                                // With the Q switch on, the Q row is both the link passed to the
                                // fit and the x values used for every y curve of this operation.
                                xLink = new ResultLink(operation, new String[] { shortNames[i] });
                                q = NumberArrayUtils.extractDoubleArray(Array.get(results, i));
                            }
                        }
                        if (!isCanceled()) {
                            double[] xValue;
                            String xName;
                            int index = 0;
                            for (double[] yValue : yValues) {
                                if (isCanceled()) {
                                    break;
                                }
                                if (yValue != null) {
                                    // A Q row overrides the scale. Without one, x comes from the
                                    // scale or from computeCoordinates, and is named "X".
                                    xValue = q;
                                    if (xValue == null) {
                                        if (scale == null) {
                                            xValue = ImProUtils.computeCoordinates(yValue);
                                        } else {
                                            try {
                                                // With qOnly set, a scale other than QScale is not
                                                // applied and the fallback below supplies plain
                                                // coordinates.
                                                if (!qOnly || (scale instanceof QScale)) {
                                                    xValue = (double[]) scale.getScaledData(yValue,
                                                            yNames.get(index), operation, operationManager);
                                                }
                                                // A scale that yields no data or throws also falls
                                                // back to plain coordinates, so every y curve gets
                                                // an x array.
                                                if (xValue == null) {
                                                    xValue = ImProUtils.computeCoordinates(yValue);
                                                }
                                            } catch (Exception e) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            }
                                        }
                                        xName = DEFAULT_X_NAME;
                                    } else {
                                        xName = "Q";
                                    }
                                    // Without a Q link, the x link is a copy of the first computed
                                    // x array and is kept for the later curves of this operation.
                                    if (xLink == null) {
                                        xLink = xValue.clone();
                                    }
                                    lastYLink = yLinks.get(index);
                                    // The error values and link are looked up by the y curve's
                                    // link, giving null when no error row followed it;
                                    // fitProcessing is overwritten per curve, so the last one is
                                    // returned.
                                    fitProcessing = registerFitInProcessing(macro, resultNames[index], yValue,
                                            errorValues.get(lastYLink), xName, xValue, min, max, scaleName, lastYLink,
                                            xLink, errorLinks.get(lastYLink), autoRegisterFit);
                                }
                                index++;
                            }
                            yNames.clear();
                        }

                        // Both maps are local, so clearing them only releases entries early.
                        errorLinks.clear();
                        errorValues.clear();
                    }
                } else if ((shape.length == 1) && (operationManager.getEffectiveResults().contains(shortNames[0]))) {
                    // single result => simplest case
                    double[] yValue = NumberArrayUtils.extractDoubleArray(results);
                    // A single effective result always uses computeCoordinates as x, whatever the
                    // scale, and it has no error curve.
                    double[] xValue = ImProUtils.computeCoordinates(yValue);
                    fitProcessing = registerFitInProcessing(macro, resultNames[0], yValue, null, DEFAULT_X_NAME,
                            xValue, min, max, scaleName, new ResultLink(operation, new String[] { shortNames[0] }),
                            xValue.clone(), null, autoRegisterFit);
                }
            }
        }
        return fitProcessing;
    }

    /**
     * Short name of the scale, or null without one; fits store it as their scale label.
     */
    protected String extractScale(final IViewScale viewScale) {
        return viewScale == null ? null : viewScale.getShortName(messageManager);
    }

    /**
     * Applies the guesses and locked indexes to the fit's macro and runs the fit. It returns true
     * only when the run succeeds and, for runnable fits, the solver reports convergence. On
     * success, the helper utilities may rename the fit's theoretical and error names.
     */
    public boolean doFit(OperationData operation, Fit fit, double min, double max, boolean useGuesses,
            double[] guessedValues, long[] lockedGuessesIndexes) throws FitException {
        boolean fitOk = false;
        // Prepare guesses for the fit
        DoubleSpectrumMacroElement initialGuess = ImProUtils.buildDoubleSpectrumMacroElement(guessedValues,
                "initial guesses");
        // Both elements are built before checking whether the macro declares matching parameters.
        LongSpectrumMacroElement lockGuess = ImProUtils.buildLongSpectrumMacroElement(lockedGuessesIndexes,
                "locked guesses");

        // A value that the parameter rejects as incompatible is ignored, but the fit still reloads
        // its parameters from the guess parameter.
        MacroInteractableSingle<DoubleSpectrumMacroElement> guess = FitUtils.getGuessParameter(fit.getMacro());
        if (guess != null) {
            try {
                guess.setValue(initialGuess);
            } catch (MacroCompatibilityException e) {
                // ignore
            }
            // Only called when the macro declares a guess parameter.
            fit.updateParametersFromGuess();
        }

        MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = FitUtils.getLockedGuessParameter(fit
                .getMacro());
        if (lockedGuesses != null) {
            try {
                lockedGuesses.setValue(lockGuess);
            } catch (MacroCompatibilityException e) {
                // ignore
            }
        }

        // A failed run leaves fitOk false and the names unchanged.
        if (fit.doFit(true)) {
            boolean converged = true;
            // check whether the fit really did converge
            AbstractMacro macro = fit.getMacro();
            // Only runnable fits can report non-convergence; for any other macro a successful run
            // counts as converged.
            if (macro instanceof AbstractRunnableFit) {
                AbstractRunnableFit runnableFit = (AbstractRunnableFit) macro;
                if (!runnableFit.fitDidConverge()) {
                    converged = false;
                }
            }
            if (converged) {
                // A null from either helper keeps the fit's current name.
                String newTheoricName = ImProFitUtils.reformatFitNamesAccordingToJaviersWill(operation, fit);
                if (newTheoricName != null) {
                    fit.setTheoricName(newTheoricName);
                }

                String newErrorName = ImProFitUtils.reformatFitErrorNameAccordingToJaviersWill(operation, fit);
                if (newErrorName != null) {
                    fit.setErrorName(newErrorName);
                }
                fitOk = true;
            }
        }
        return fitOk;
    }

    /**
     * Convenience form that always adds the new fit to fitToProcess and drops the returned Fit.
     */
    public void registerFitInProcessingList(final AbstractMacro macro, final String experimentName,
            final double[] resultValue, final double[] errorValue, final String xName, final double[] xValue,
            double min, double max, final String scale, final ResultLink ylink, final Object xLink,
            final ResultLink errorLink) throws FitException {
        registerFitInProcessing(macro, experimentName, resultValue, errorValue, xName, xValue, min, max, scale, ylink,
                xLink, errorLink, true);
    }

    /**
     * Builds a Fit from a clone of the macro, with its parameter array filled from the links and
     * bounds. It then loads the experiment data and weights. Null is returned, and nothing is
     * added, when the macro is not a valid fit macro or the experiment name, x name, y values or x
     * values are missing or blank.
     */
    public Fit registerFitInProcessing(final AbstractMacro macro, final String experimentName,
            final double[] resultValue, final double[] errorValue, final String xName, final double[] xValue,
            double min, double max, final String scale, final ResultLink ylink, final Object xLink,
            final ResultLink errorLink, boolean autoRegisterFit) throws FitException {
        Fit fit = null;
        // Every check must pass; a blank macro string or experiment name means no fit.
        if ((macro != null) && (macro.getMacro() != null) && !macro.getMacro().trim().isEmpty()
                && ImProFitUtils.isValidFitMacro(macro) && experimentName != null && !experimentName.trim().isEmpty()
                && xName != null && !xName.trim().isEmpty() && resultValue != null && xValue != null) {
            String macroFullName = macro.getMacro();
            String macroName = macroFullName;
            File tempFile = new File(macroFullName);
            if (tempFile.exists()) {
                macroName = tempFile.getName();
                int index = macroName.lastIndexOf('.');
                if (index > -1) {
                    macroName = macroName.substring(0, index);
                }
            }
            // The Fit owns the clone, while the parameter layout below is read from the original
            // macro.
            AbstractMacro m = macro.clone();
            // Y data, min, max and X data parameters
            int count = 4;
            // Four slots cover y, x, min and max; each optional parameter the macro declares adds
            // one. Example: with weights and guesses but no locked guesses, count is 6.
            if (ImProFitUtils.getWeightsParameter(macro) != null) {
                count++;
            }
            if (ImProFitUtils.getGuessParameter(macro) != null) {
                count++;
            }
            if (ImProFitUtils.getLockedGuessParameter(macro) != null) {
                count++;
            }
            Object[] parameters = new Object[count];
            int index = 0;
            // Slots follow the macro's own parameter order. A parameter of no recognised kind gets
            // no slot and does not advance index.
            for (MacroInteractable<?> mi : macro.getParameters()) {
                if (ImProFitUtils.isXParameter(mi)) {
                    parameters[index++] = xLink;
                } else if (ImProFitUtils.isYParameter(mi)) {
                    parameters[index++] = ylink;
                } else if (ImProFitUtils.isMinParameter(mi)) {
                    // The min and max bounds become start and end indices into xValue, through
                    // Fit's extraction helpers.
                    parameters[index++] = Fit.extractStartIndex(min, xValue);
                } else if (ImProFitUtils.isMaxParameter(mi)) {
                    parameters[index++] = Fit.extractEndIndex(max, xValue);
                } else if (ImProFitUtils.isWeightsParameter(mi)) {
                    parameters[index++] = errorLink;
                } else if (ImProFitUtils.isGuessParameter(mi)) {
                    // The guess slots take the raw array held by the macro's current guess
                    // element, or null when none is set.
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<DoubleSpectrumMacroElement> guessParam = (MacroInteractableSingle<DoubleSpectrumMacroElement>) mi;
                    DoubleSpectrumMacroElement element = guessParam.getValue();
                    if (element == null) {
                        parameters[index++] = null;
                    } else {
                        parameters[index++] = element.getValue();
                    }
                } else if (ImProFitUtils.isLockedGuessParameter(mi)) {
                    @SuppressWarnings("unchecked")
                    MacroInteractableSingle<LongSpectrumMacroElement> guessParam = (MacroInteractableSingle<LongSpectrumMacroElement>) mi;
                    LongSpectrumMacroElement element = guessParam.getValue();
                    if (element == null) {
                        parameters[index++] = null;
                    } else {
                        parameters[index++] = element.getValue();
                    }
                }
            }
            fit = new Fit(applicationId, m, min, max, scale, parameters);
            // Weights come from the cached conversion of the error values; null errors give null
            // weights.
            fit.initFromExperiment(resultValue, experimentName, xValue, getWeights(errorValue));
            // When autoRegisterFit is false the fit is only returned, for example to a caller that
            // manages its own list.
            if (autoRegisterFit) {
                fitToProcess.add(fit);
            }
        }
        return fit;
    }

    /**
     * Computes the weights once per error array instance and caches them in weightsMap; a null
     * error array gives null.
     */
    public double[] getWeights(double[] errorValue) {
        double[] weights = null;
        if (errorValue != null) {
            weights = weightsMap.get(errorValue);
            if (weights == null) {
                weights = ImProFitUtils.computeWeights(errorValue);
                weightsMap.put(errorValue, weights);
            }
        }
        return weights;
    }

    /**
     * Turns the scalar outputs of finished fits into curve data grouped by macro string. Each
     * group gets a map from output name to a double[3][fitCount] array whose rows are x, value and
     * error, and only names mapped to the Y1 or Y2 axis get a curve. x is the fit's position when
     * no output is on the X axis, a persisting value when the X name is a persisting key, and
     * otherwise the fit's output of that name. Each group's data is set on fitSource. axisMap must
     * be non-null, and chart must be non-null once any group is built.
     */
    @SuppressWarnings("unchecked")
    public void generateScalarCurves(Collection<Fit> fits, Map<String, Axis> axisMap, Collection<String> params,
            String[] persistingKeys, DataTransformationChart chart) {
        Map<String, Collection<Fit>> list = new HashMap<String, Collection<Fit>>();
        String[] info;
        Fit fit;
        String key;
        // info is indexed by a fit's position in the whole input, so invalid fits leave null
        // entries and every group receives the same array.
        if ((fits == null) || (fits.isEmpty())) {
            info = null;
        } else {
            info = new String[fits.size()];
            int index = 0;
            Collection<Fit> fitSubList;
            for (Fit f : fits) {
                fit = f;
                if (fit != null && fit.getMacro() != null && fit.getMacro().getMacro() != null) {
                    key = fit.getMacro().getMacro();
                    fitSubList = list.get(key);
                    if (fitSubList == null) {
                        fitSubList = new ArrayList<Fit>();
                        list.put(key, fitSubList);
                    }
                    fitSubList.add(fit);
                    info[index] = ImProFitUtils.extractInfo(fit);
                }
                index++;
            }
        }
        boolean noX = true;
        boolean persistentX = false;
        String xName = null;
        // The first entry mapped to Axis.X gives the x name; which one is first depends on the
        // map's iteration order.
        for (Map.Entry<String, Axis> entry : axisMap.entrySet()) {
            Axis value = entry.getValue();
            if (value == Axis.X) {
                noX = false;
                xName = entry.getKey();
                if (persistingKeys != null) {
                    for (String key2 : persistingKeys) {
                        if (ObjectUtils.sameObject(xName, key2)) {
                            persistentX = true;
                        }
                    }
                }
                // Only one X axis is used, so the scan stops at the first match.
                break;
            }
        }
        // One ResultCurvesData is built per macro string.
        for (Map.Entry<String, Collection<Fit>> entry : list.entrySet()) {
            // Linked maps keep the curves and their axis labels in the order they were first
            // added.
            Map<String, double[][]> scalarCurvesTemp = new LinkedHashMap<String, double[][]>();
            Map<String, String> stringAxisMap = new LinkedHashMap<String, String>();
            Collection<Fit> fitCollection = entry.getValue();
            key = entry.getKey();

            ResultLink[][] parameters = null;
            String idSuffix = null;

            // Groups are keyed by non-null macro strings, so only a blank key skips a group here.
            if (key != null && !key.trim().isEmpty()) {
                int paramIndex;
                double x;
                ResultLink previousLink;
                int fitCount = fitCollection.size();
                int parametersIndex = 0;
                if (fitCount > 0) {
                    parameters = new ResultLink[fitCount][];
                }
                for (Fit f : fitCollection) {
                    fit = f;
                    if (fit != null && fit.getMacro() != null) {
                        // Taken from the first valid fit of the group; index here is the field set
                        // through setNumberValue.
                        if (idSuffix == null) {
                            idSuffix = new StringBuilder(" ").append(fit.getMacro().getMacro()).append('_')
                                    .append(index).toString();
                        }
                        MacroInteractable<?>[] results = ImProFitUtils.getFitParamResults(fit.getMacro());
                        List<ResultLink> resultLinks;
                        // Example with no X axis: three fits in a group get x values 0, 1 and 2.
                        if (noX) {
                            x = parametersIndex;
                        } else if (persistentX) {
                            // A missing or non-numeric persisting value gives the NaN-for-null
                            // value.
                            x = getDouble(getPersistingData(fit, xName));
                        } else {
                            // Stays at the NaN-for-null value unless an output named xName is
                            // found in a single or list result.
                            x = MathConst.NAN_FOR_NULL;
                            DefaultMacroElement<?> element;
                            String name;
                            Collection<? extends DefaultMacroElement<?>> elements;
                            boolean xFound = false;
                            listScan: if (results != null && results.length > 0) {
                                for (MacroInteractable<?> currentResult : results) {
                                    if (currentResult instanceof MacroInteractableSingle<?>) {
                                        element = (DefaultMacroElement<?>) ((MacroInteractableSingle<?>) currentResult)
                                                .getValue();
                                        name = getName(element);
                                        if (name != null && name.equals(xName)) {
                                            x = getDouble((Number) element.getValue());
                                            xFound = true;
                                            // Breaks out of the result loop; the xFound check
                                            // below does the same after a list match.
                                            break;
                                        }
                                    } else if (currentResult instanceof MacroInteractableList<?>) {
                                        elements = (Collection<? extends DefaultMacroElement<?>>) ((MacroInteractableList<?>) currentResult)
                                                .getValue();
                                        if (elements != null) {
                                            for (DefaultMacroElement<?> e : elements) {
                                                element = e;
                                                name = getName(element);
                                                if (name != null && name.equals(xName)) {
                                                    x = getDouble((Number) element.getValue());
                                                    xFound = true;
                                                    // The labelled break leaves both the element loop
                                                    // and the result loop at once.
                                                    break listScan;
                                                }
                                            }
                                        }
                                    }
                                    if (xFound) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Persisting values are stored first, under their own key, for the axis
                        // each key maps to.
                        if (persistingKeys != null) {
                            for (String persistingKey : persistingKeys) {
                                if (persistingKey != null) {
                                    Number value = getPersistingData(fit, persistingKey);
                                    addData(scalarCurvesTemp, stringAxisMap, persistingKey, value, null, x,
                                            parametersIndex, fitCount, axisMap.get(persistingKey));
                                }
                            }
                        }
                        // paramIndex counts result parameters; with parametersIndex it builds the
                        // links that point back into the fit.
                        paramIndex = 0;
                        if ((results != null) && (results.length > 0)) {
                            resultLinks = new ArrayList<ResultLink>(results.length);
                            DefaultMacroElement<?> element;
                            String name;
                            Collection<? extends DefaultMacroElement<?>> elements;
                            for (MacroInteractable<?> currentResult : results) {
                                if (currentResult instanceof MacroInteractableSingle<?>) {
                                    element = (DefaultMacroElement<?>) ((MacroInteractableSingle<?>) currentResult)
                                            .getValue();
                                    name = getName(element);
                                    Axis axis = name == null ? null : axisMap.get(name);
                                    // A single output has no error; the link records only its
                                    // parameter position.
                                    addElementData(scalarCurvesTemp, stringAxisMap, element, null, x, parametersIndex,
                                            fitCount, axis);
                                    if (element != null) {
                                        resultLinks.add(new ResultLink(fit, new int[] { paramIndex }));
                                    }
                                } else if (currentResult instanceof MacroInteractableList<?>) {
                                    elements = (Collection<? extends DefaultMacroElement<?>>) ((MacroInteractableList<?>) currentResult)
                                            .getValue();
                                    if (elements != null) {
                                        int subIndex;
                                        previousLink = null;
                                        DefaultMacroElement<?> previousElement = null;
                                        Axis previousAxis = null;
                                        subIndex = 0;
                                        ResultLink link;
                                        // Each element is held back for one step so that a
                                        // following "_StdDev" twin can be written as its error.
                                        // Example: A, A_StdDev, B gives A with error A_StdDev, and
                                        // B is written after the loop.
                                        for (DefaultMacroElement<?> e : elements) {
                                            element = e;
                                            // The link addresses the element by parameter position
                                            // and position within the list.
                                            link = element == null ? null : new ResultLink(fit, new int[] {
                                                    paramIndex, subIndex });
                                            name = getName(element);
                                            String previousName = getName(previousElement);
                                            // a "_StdDev" element is the error of the element just before it
                                            if ((name != null) && (name.contains("_StdDev"))
                                                    && previousName != null
                                                    && previousName.equals(name.replace("_StdDev", ""))) {
                                                addElementData(scalarCurvesTemp, stringAxisMap, previousElement,
                                                        element, x, parametersIndex, fitCount, previousAxis);
                                                resultLinks.add(previousLink);
                                                resultLinks.add(link);
                                                // the twin is already written as the error
                                                element = null;
                                                link = null;
                                            } else {
                                                // No twin follows, so the held element is written
                                                // without error. On the first pass nothing is held
                                                // yet, so nothing is written and a null link is
                                                // added.
                                                addElementData(scalarCurvesTemp, stringAxisMap, previousElement, null,
                                                        x, parametersIndex, fitCount, previousAxis);
                                                resultLinks.add(previousLink);
                                            }
                                            // After a twin pair both are null here, so the next
                                            // step has nothing to flush.
                                            previousLink = link;
                                            previousElement = element;
                                            previousAxis = name == null ? null : axisMap.get(name);
                                            subIndex++;
                                        }
                                        // Writes the last held element, which has no element after
                                        // it to pair with.
                                        if (previousElement != null) {
                                            addElementData(scalarCurvesTemp, stringAxisMap, previousElement, null, x,
                                                    parametersIndex, fitCount, previousAxis);
                                            resultLinks.add(previousLink);
                                        }
                                    }
                                }
                                paramIndex++;
                            }
                            // One row of links per fit position; skipped fits leave a null row.
                            parameters[parametersIndex] = resultLinks.toArray(new ResultLink[resultLinks.size()]);
                        }
                    }
                    // Advanced for every fit, valid or not, so that curve columns and link rows
                    // stay aligned with fitCount.
                    parametersIndex++;
                }
                // chart.getNumber() identifies the chart the curves are meant for.
                ResultCurvesData data = new ResultCurvesData(messageManager, scalarCurvesTemp, stringAxisMap, info, key,
                        idSuffix, chart.getNumber(), parameters);
                try {
                    // A failure to set the data is logged and the remaining groups are still
                    // processed.
                    fitSource.setData(data);
                } catch (Exception e) {
                    Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to update fitSource", e);
                }
            }
        }
    }

    /**
     * A missing key, a non-numeric value or null arguments all give null.
     */
    protected Number getPersistingData(Fit fit, String key) {
        Number value = null;
        if (fit != null && key != null) {
            Object tmp = fit.getPersistingData(key);
            if (tmp instanceof Number) {
                value = (Number) tmp;
            }
        }
        return value;
    }

    protected String getPersistingDataFormat(Fit fit, String key) {
        String format = null;
        if (fit != null && key != null) {
            format = fit.getPersistingDataFormat(key);
        }
        return format;
    }

    /**
     * Null becomes the library's NaN-for-null value, the same filler used for empty curve slots.
     */
    protected double getDouble(Number value) {
        return value == null ? MathConst.NAN_FOR_NULL : value.doubleValue();
    }

    protected String getName(DefaultMacroElement<?> element) {
        return element == null ? null : element.getName();
    }

    /**
     * Writes one fit's x, value and error into column fitIndex of the curve called name. The curve
     * is created on first use, with all three rows filled with the NaN-for-null value. Names on
     * other axes, including X and null, are ignored. A null error leaves its slot at the filler.
     */
    protected void addData(Map<String, double[][]> scalarCurvesTemp, Map<String, String> axisMap, String name,
            Number value, Number error, double x, int fitIndex, int fitCount, Axis axis) {
        if ((scalarCurvesTemp != null) && (name != null)) {
            if ((axis == Axis.Y1) || (axis == Axis.Y2)) {
                double[][] currentValue = scalarCurvesTemp.get(name);
                if (currentValue == null) {
                    // Rows: 0 holds x, 1 the value, 2 the error, each fitCount wide.
                    currentValue = new double[3][fitCount];
                    for (double[] val : currentValue) {
                        Arrays.fill(val, MathConst.NAN_FOR_NULL);
                    }
                    scalarCurvesTemp.put(name, currentValue);
                }
                currentValue[1][fitIndex] = getDouble(value);
                // Records the axis label for the curve, overwriting any earlier label for that
                // name.
                axisMap.put(name, axis.toString());
                if (error != null) {
                    currentValue[2][fitIndex] = error.doubleValue();
                }
                currentValue[0][fitIndex] = x;
            }
        }
    }

    /**
     * A non-numeric or null element gives null, which addData then stores as the filler value.
     */
    protected Number extractValue(final DefaultMacroElement<?> element) {
        final Number value;
        if (element == null) {
            value = null;
        } else {
            final Object tmp = element.getValue();
            if (tmp instanceof Number) {
                value = (Number) tmp;
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * A null element has no name, so addData ignores it.
     */
    protected void addElementData(Map<String, double[][]> scalarCurvesTemp, Map<String, String> axisMap,
            DefaultMacroElement<?> element, DefaultMacroElement<?> errorElement, double x, int fitIndex, int fitCount,
            Axis axis) {
        final String name = element == null ? null : element.getName();
        final Number value = extractValue(element);
        final Number error = extractValue(errorElement);
        addData(scalarCurvesTemp, axisMap, name, value, error, x, fitIndex, fitCount, axis);
    }

    /**
     * Range of one tree operation node under the given scale, with any scale allowed.
     */
    protected void updateMinMax(double[] minMax, OperationNode node, IViewScale scale) {
        OperationData operation = node.getData();
        updateMinMax(minMax, operation, scale, false);
    }

    /**
     * Widens minMax with the x arrays that prepareDataForFit would use for this operation,
     * following the same Q, scale and fallback rules. Error rows are not considered, and no fit is
     * made.
     */
    protected void updateMinMax(double[] minMax, OperationData operation, IViewScale scale, boolean qOnly) {
        if ((operationManager != null) && (operation != null) && (operation.getResult() != null)) {
            String[] shortNames = operation.getResultNames();
            Object results = operation.getResult();
            int[] shape = ArrayUtils.recoverShape(results);
            if ((shortNames != null) && (shortNames.length > 0) && (shape != null) && (shape.length > 0)) {
                double[] q = null;
                if (shortNames.length > 1) {
                    if (shortNames.length == shape[0]) {
                        // several results => can identify errors and standard
                        // deviations
                        List<double[]> yValues = new ArrayList<double[]>();
                        List<String> yNames = new ArrayList<String>();
                        for (int i = 0; (i < shortNames.length) && (!isCanceled()); i++) {
                            if (operationManager.getEffectiveResults().contains(shortNames[i])) {
                                yValues.add(NumberArrayUtils.extractDoubleArray(Array.get(results, i)));
                                yNames.add(shortNames[i]);
                            } else if (isAlwaysUseQForAbscissa() && "Q".equals(shortNames[i])) {
                                // With the Q switch on, the Q row gives the range for every
                                // effective curve of the operation.
                                q = NumberArrayUtils.extractDoubleArray(Array.get(results, i));
                            }
                        }
                        if (!isCanceled()) {
                            double[] xValue;
                            int index = 0;
                            for (double[] yValue : yValues) {
                                if (isCanceled()) {
                                    break;
                                }
                                if (yValue != null) {
                                    xValue = q;
                                    if (xValue == null) {
                                        if (scale == null) {
                                            xValue = ImProUtils.computeCoordinates(yValue);
                                        } else {
                                            try {
                                                if (!qOnly || (scale instanceof QScale)) {
                                                    xValue = (double[]) scale.getScaledData(yValue,
                                                            yNames.get(index), operation, operationManager);
                                                }
                                                if (xValue == null) {
                                                    xValue = ImProUtils.computeCoordinates(yValue);
                                                }
                                            } catch (Exception e) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            }
                                        }
                                    }
                                    // A curve with no usable x is never skipped, because the
                                    // fallbacks always supply coordinates.
                                    updateMinMax(minMax, xValue);
                                }
                                index++;
                            }
                            yNames.clear();
                        }
                    }
                } else if ((shape.length == 1) && (operationManager.getEffectiveResults().contains(shortNames[0]))) {
                    // single result => simplest case
                    double[] yValue = NumberArrayUtils.extractDoubleArray(results);
                    double[] xValue = ImProUtils.computeCoordinates(yValue);
                    updateMinMax(minMax, xValue);
                }
            }
        }
    }

    /**
     * Widens minMax with the x arrays of a macro node's effective results that match the filters.
     * The same filtering rule as prepareDataForFit is used (refIndex and name, -1 and null for
     * all).
     */
    protected void updateMinMax(final MacroNode node, final int refIndex, final String name, final double[] minMax) {
        if (node != null) {
            MacroData macroData = node.getData();
            if (macroData != null) {
                final AbstractMacro macro = macroData.getMacro();
                if ((macro != null) && (macro.getResults() != null)) {
                    int index = 0;
                    double[] xValue;
                    double[] yValue;
                    final IViewScale viewScale = operationView.getSelectedScale();
                    for (MacroInteractable<?> result : macro.getResults()) {
                        if (isCanceled()) {
                            return;
                        }
                        // TODO might need to do something for LongSpectrumMacroElement, BooleanSpectrumMacroElement, ImageMacroElement, short[]...
                        if (result instanceof MacroInteractableSingle<?>) {
                            MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                            @SuppressWarnings("unchecked")
                            IMacroElement<?> value = ((MacroInteractableSingle<DefaultMacroElement<?>>) single).getValue();
                            if (ImProUtils.isValidEffectiveElement(value, name, refIndex, index, unsortableTitle,
                                    operationManager)) {
                                yValue = NumberArrayUtils.extractDoubleArray(value.getValue());
                                if (yValue != null) {
                                    if (viewScale == null) {
                                        xValue = ImProUtils.computeCoordinates(yValue);
                                    } else {
                                        try {
                                            xValue = (double[]) viewScale.getScaledData(value, value.getName(), node,
                                                    operationManager);
                                            if (xValue == null) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            }
                                        } catch (Exception e) {
                                            xValue = ImProUtils.computeCoordinates(yValue);
                                        }
                                    }
                                    updateMinMax(minMax, xValue);
                                }
                            }
                        } else if (result instanceof MacroInteractableList<?>) {
                            MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                            @SuppressWarnings("unchecked")
                            List<? extends IMacroElement<?>> elements = ((MacroInteractableList<DefaultMacroElement<?>>) list)
                                    .getValue();
                            for (IMacroElement<?> element : elements) {
                                if (isCanceled()) {
                                    break;
                                }
                                if (ImProUtils.isValidEffectiveElement(element, name, refIndex, index, unsortableTitle,
                                        operationManager)) {
                                    xValue = null;
                                    // The Q array is used only when the node has both a Q scale
                                    // map and a Q link map; otherwise the view scale applies.
                                    if (isAlwaysUseQForAbscissa()) {
                                        @SuppressWarnings("unchecked")
                                        Map<IMacroElement<?>, double[]> scaleMap = node
                                                .getScaleMap().get("Q");
                                        @SuppressWarnings("unchecked")
                                        Map<IMacroElement<?>, ResultLink> linkMap = node
                                                .getScaleLinkMap().get("Q");
                                        if (scaleMap != null && linkMap != null) {
                                            xValue = scaleMap.get(element);
                                        }
                                    }
                                    yValue = NumberArrayUtils.extractDoubleArray(element.getValue());
                                    if (yValue != null) {
                                        if (xValue == null) {
                                            if (viewScale == null) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            } else {
                                                try {
                                                    xValue = (double[]) viewScale.getScaledData(element,
                                                            element.getName(), node, operationManager);
                                                    if (xValue == null) {
                                                        xValue = ImProUtils.computeCoordinates(yValue);
                                                    }
                                                } catch (Exception e) {
                                                    xValue = ImProUtils.computeCoordinates(yValue);
                                                }
                                            }
                                        }
                                        updateMinMax(minMax, xValue);
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        }
    }

    /**
     * NaN values fail both comparisons and are ignored. Example: minMax {+inf, -inf} and array {3,
     * -1, 7} give {-1, 7}.
     */
    protected void updateMinMax(final double[] minMax, final double[] array) {
        if ((array != null) && (minMax != null)) {
            for (double value : array) {
                if (value < minMax[0]) {
                    minMax[0] = value;
                }
                if (value > minMax[1]) {
                    minMax[1] = value;
                }
            }
        }
    }

    /**
     * Validates the bounds typed in the panel, colours each field as error, user-edited or valid,
     * and passes the result to the dialog's fit button. It then refreshes the preview when the
     * dialog is visible or initialisation is requested. Invalid bounds still show the dialog, but
     * leave its fits unchanged.
     */
    protected void updateValuesFit(boolean initFitValue) {
        // applyValueFit: whether the fit can be applied
        boolean applyValueFit = true;
        // get the min and the max from the view for Fit
        double min = quickFitView.getMinValue();
        double max = quickFitView.getMaxValue();

        // Example: with no user bounds and automatic bounds 0 and 99, the reference becomes 0..99,
        // so typing min 10 marks min as user-edited and max as valid.
        if (lastParamDoFit == null) {
            // no reference bounds yet: use the last ones, or the automatic ones
            lastParamDoFit = new ParamFitComparator(Double.isNaN(lastMin) ? autoMin : lastMin,
                    Double.isNaN(lastMax) ? autoMax : lastMax, scaleName);
        }

        // Control the min and update the color
        if (Double.isNaN(min)) {
            quickFitView.setMinErrorText();
            applyValueFit = false;
        } else if (min != lastParamDoFit.getMin()) {
            // The comparison is exact, so any edit away from the reference counts as user-edited.
            quickFitView.setMinUserText();
        } else {
            quickFitView.setMinValidText();
        }

        // Control the max and update the color
        if (Double.isNaN(max)) {
            quickFitView.setMaxErrorText();
            applyValueFit = false;
        } else if (max != lastParamDoFit.getMax()) {
            quickFitView.setMaxUserText();
        } else {
            quickFitView.setMaxValidText();
        }
        // Control the min compared to the max
        if (min >= max) {
            // Equal bounds are also rejected, since an empty range cannot be fitted.
            quickFitView.setMinErrorText();
            quickFitView.setMaxErrorText();
            applyValueFit = false;
        }

        // Created only when initFitValue is true; otherwise the dialog may not exist and this
        // returns null.
        PreviewFitDialog dlg = getPreviewFitDialog(initFitValue);
        if ((dlg != null) && (dlg.isVisible() || initFitValue)) {
            // update the state of the Fit button
            dlg.getFitButtonEnabler().setBoundsStatus(applyValueFit);
            try {
                previewFit(initFitValue, applyValueFit);
            } catch (FitException e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Turns an empty or degenerate range into a usable one: min above max, as when no values were
     * found and {+inf, -inf} is left, becomes 0..99; equal bounds of 5 become 4..6.
     */
    protected void checkMinMax(double[] minMax) {
        double min = minMax[0];
        double max = minMax[1];
        if (min > max) {
            min = 0;
            max = 99;
        } else if (min == max) {
            min--;
            max++;
        }
        minMax[0] = min;
        minMax[1] = max;
    }

    /**
     * Computes the automatic bounds from every selected node under the current scale and stores
     * them as the automatic bounds and the new reference. It writes them to the panel without
     * triggering its listener and then runs updateValuesFit once. Without a macro or a selection
     * the range stays empty, so checkMinMax gives 0..99.
     */
    protected void updateBoundsFromScale(boolean initFitValue) {
        // Starting at +inf and -inf lets the first value set both ends.
        double[] minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        AbstractMacro macro = quickFitView.getMacro();
        IViewScale scale = operationView.getSelectedScale();
        if ((macro != null) && (!selectedNodesForFitPreview.isEmpty())) {
            for (DefaultMutableTreeNode node : selectedNodesForFitPreview) {
                if (node instanceof OperationNode) {
                    updateMinMax(minMax, (OperationNode) node, scale);
                } else if (node instanceof MacroNode) {
                    MacroNode macroNode = (MacroNode) node;
                    if (macroNode.isLeaf()) {
                        updateMinMax((MacroNode) node, -1, null, minMax);
                    } else {
                        for (int i = 0; i < macroNode.getChildCount(); i++) {
                            TreeNode childNode = macroNode.getChildAt(i);
                            if (childNode instanceof MacroResultNode) {
                                MacroResultNode macroResultNode = (MacroResultNode) childNode;
                                // The parent is macroNode itself; this mirrors the per-result
                                // preparation in previewFit.
                                MacroNode parent = ((MacroNode) macroResultNode.getParent());
                                updateMinMax(parent, macroResultNode.getIndex(),
                                        ImProUtils.getMacroResultNodeFilteredName(macroResultNode), minMax);
                            } else if (childNode instanceof FitNode) {
                                updateMinMax(macroNode, -1, null, minMax);
                                break;
                            }
                        }
                    }
                } else if (node instanceof MacroResultNode) {
                    MacroResultNode macroResultNode = (MacroResultNode) node;
                    MacroNode parent = ((MacroNode) macroResultNode.getParent());
                    updateMinMax(parent, macroResultNode.getIndex(),
                            ImProUtils.getMacroResultNodeFilteredName(macroResultNode), minMax);
                }
            }
        }
        // Must run before the bounds are stored, so that an empty or single-point range never
        // reaches the panel.
        checkMinMax(minMax);

        double min = minMax[0];
        double max = minMax[1];
        autoMin = min;
        autoMax = max;
        // The reference now matches the panel values, so both fields are coloured valid.
        lastParamDoFit = new ParamFitComparator(min, max, scaleName);
        // Writing with the listener detached avoids an extra updateValuesFit per field change
        // before the explicit call below.
        setMinValueToFitView(min, true);
        setMaxValueToFitView(max, true);
        updateValuesFit(initFitValue);
    }

    /**
     * Gives the x range of one operation for outside callers. minMax must already hold starting
     * bounds, for example {+inf, -inf}, and receives the checked result.
     */
    public void updateBoundsFromScale(final OperationData operation, final IViewScale scale, double[] minMax,
            final boolean qOnly) throws FitException {
        updateMinMax(minMax, operation, scale, qOnly);
        checkMinMax(minMax);
    }

    /**
     * Detaching the listener first keeps a programmatic value change from reaching
     * updateValuesFit; it is reattached right after.
     */
    private void setMinValueToFitView(final double value, final boolean withoutListener) {
        if (withoutListener) {
            quickFitView.removeMinTextFieldListener(fitBoundsListener);
            quickFitView.setMinValue(value);
            quickFitView.addMinTextFieldListener(fitBoundsListener);
        } else {
            quickFitView.setMinValue(value);
        }
    }

    private void setMaxValueToFitView(final double value, final boolean withoutListener) {
        if (withoutListener) {
            quickFitView.removeMaxTextFieldListener(fitBoundsListener);
            quickFitView.setMaxValue(value);
            quickFitView.addMaxTextFieldListener(fitBoundsListener);
        } else {
            quickFitView.setMaxValue(value);
        }
    }

    /**
     * Creates one fit per displayable, effective result of a macro node. Single results use x from
     * the scale or plain coordinates. List elements can instead use the node's Q map and carry the
     * node's error values and links. count is the number of results left after filtering and is
     * used when building experiment names.
     */
    protected void prepareDataForFit(final MacroNode node, final int refIndex, final String name,
            final AbstractMacro fitMacro, final double min, final double max)
            throws FitException {
        if (node != null) {
            MacroData macroData = node.getData();
            if (macroData != null) {
                final AbstractMacro macro = macroData.getMacro();
                if ((macro != null) && (macro.getResults() != null)) {
                    int index = 0;
                    double[] xValue;
                    double[] yValue;
                    // Starts from all results and subtracts the hidden ones and the ones that any
                    // parameter's filter result points to. Example: 5 results, one hidden and one
                    // a filter target, give count 3.
                    int count = macro.getResults().length;

                    if (macro instanceof IFilteredInputMacro) {
                        IFilteredInputMacro inputMacro = (IFilteredInputMacro) macro;
                        for (int i = 0; i < macro.getResults().length; i++) {
                            if (!inputMacro.isResultDisplayable(i)) {
                                count--;
                            } else if (inputMacro.hasFilteredInputInResults()) {
                                boolean ignoreResult = false;
                                MacroInteractable<?>[] parameters = macro.getParameters();
                                if (parameters != null) {
                                    for (int j = 0; (j < parameters.length) && (!ignoreResult); j++) {
                                        // A result index named by any parameter's filter result is
                                        // excluded, because it holds filtered input and not an
                                        // output.
                                        if (inputMacro.getFilterResult(j) == i) {
                                            ignoreResult = true;
                                        }
                                    }
                                }
                                if (ignoreResult) {
                                    count--;
                                }
                            }
                        }
                    }

                    final IViewScale viewScale = operationView.getSelectedScale();
                    final String scaleName = extractScale(viewScale);
                    for (MacroInteractable<?> result : macro.getResults()) {
                        // The same two exclusions as in the count loop; index still advances, so
                        // links keep the true result positions.
                        if (macro instanceof IFilteredInputMacro) {
                            IFilteredInputMacro inputMacro = (IFilteredInputMacro) macro;
                            if (!inputMacro.isResultDisplayable(index)) {
                                index++;
                                continue;
                            } else if (inputMacro.hasFilteredInputInResults()) {
                                boolean ignoreResult = false;
                                MacroInteractable<?>[] parameters = macro.getParameters();
                                if (parameters != null) {
                                    for (int j = 0; (j < parameters.length) && (!ignoreResult); j++) {
                                        if (inputMacro.getFilterResult(j) == index) {
                                            ignoreResult = true;
                                        }
                                    }
                                }
                                if (ignoreResult) {
                                    index++;
                                    continue;
                                }
                            }
                        }
                        if (isCanceled()) {
                            return;
                        }
                        // TODO might need to do something for LongSpectrumMacroElement, BooleanSpectrumMacroElement, ImageMacroElement, short[]...
                        if (result instanceof MacroInteractableSingle<?>) {
                            MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                            @SuppressWarnings("unchecked")
                            IMacroElement<?> value = ((MacroInteractableSingle<DefaultMacroElement<?>>) single).getValue();
                            // Only elements that pass the effective-result check for this refIndex
                            // and name are fitted.
                            if (ImProUtils.isValidEffectiveElement(value, name, refIndex, index, unsortableTitle,
                                    operationManager)) {
                                yValue = NumberArrayUtils.extractDoubleArray(value.getValue());
                                if (yValue != null) {
                                    if (viewScale == null) {
                                        xValue = ImProUtils.computeCoordinates(yValue);
                                    } else {
                                        try {
                                            xValue = (double[]) viewScale.getScaledData(value, value.getName(), node,
                                                    operationManager);
                                            if (xValue == null) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            }
                                        } catch (Exception e) {
                                            xValue = ImProUtils.computeCoordinates(yValue);
                                        }
                                    }
                                    // A single result has no error data; its y link is its result
                                    // position and its x link a copy of its x values.
                                    registerFitInProcessingList(fitMacro,
                                            ImProFitUtils.buildExperimentName(macroData, value, index, count), yValue,
                                            null, DEFAULT_X_NAME, xValue, min, max, scaleName, new ResultLink(
                                                    macroData, new int[] { index }), xValue.clone(), null);
                                }
                            }
                        } else if (result instanceof MacroInteractableList<?>) {
                            MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                            @SuppressWarnings("unchecked")
                            List<? extends IMacroElement<?>> elements = ((MacroInteractableList<DefaultMacroElement<?>>) list)
                                    .getValue();
                            int subIndex = 0;
                            for (IMacroElement<?> element : elements) {
                                if (isCanceled()) {
                                    break;
                                }
                                if (ImProUtils.isValidEffectiveElement(element, name, refIndex, index, unsortableTitle,
                                        operationManager)) {
                                    // The y link points to the element by result position and
                                    // position within the list.
                                    ResultLink yLink = new ResultLink(macroData, new int[] { index, subIndex });
                                    xValue = null;
                                    Object xLink = null;
                                    if (isAlwaysUseQForAbscissa()) {
                                        @SuppressWarnings("unchecked")
                                        Map<IMacroElement<?>, double[]> scaleMap = node
                                                .getScaleMap().get("Q");
                                        @SuppressWarnings("unchecked")
                                        Map<IMacroElement<?>, ResultLink> linkMap = node
                                                .getScaleLinkMap().get("Q");
                                        if (scaleMap != null && linkMap != null) {
                                            xValue = scaleMap.get(element);
                                            xLink = linkMap.get(element);
                                        }
                                    }
                                    // get error link and value
                                    ResultLink errorLink = node.getErrorLinkMap().get(element);
                                    // Error values and links come from the node's maps for this
                                    // element; they are null when the node has none, and the fit
                                    // then has no weights.
                                    double[] errorValue = node.getErrorMap().get(element);

                                    String xName = null;
                                    yValue = NumberArrayUtils.extractDoubleArray(element.getValue());
                                    if (yValue != null) {
                                        // A Q array taken from the node keeps its node link and
                                        // the name "Q"; otherwise x is computed and the x link is
                                        // a copy of it.
                                        if (xValue == null) {
                                            xName = DEFAULT_X_NAME;
                                            if (viewScale == null) {
                                                xValue = ImProUtils.computeCoordinates(yValue);
                                            } else {
                                                try {
                                                    xValue = (double[]) viewScale.getScaledData(element,
                                                            element.getName(), node, operationManager);
                                                    if (xValue == null) {
                                                        xValue = ImProUtils.computeCoordinates(yValue);
                                                    }
                                                } catch (Exception e) {
                                                    xValue = ImProUtils.computeCoordinates(yValue);
                                                }
                                            }
                                            xLink = xValue.clone();
                                        } else {
                                            xName = "Q";
                                        }
                                        registerFitInProcessingList(fitMacro,
                                                ImProFitUtils.buildExperimentName(macroData, element, index, count),
                                                yValue, errorValue, xName, xValue, min, max, scaleName, yLink, xLink,
                                                errorLink);
                                    }
                                }
                                subIndex++;
                            }
                        }
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Joins the collected fit exceptions into one numbered message under a header naming the
     * macro, logs it at SEVERE and shows it in a modal error dialog; nothing happens when there
     * are none.
     */
    protected void treatFitErrors(AbstractMacro macro) {
        if (!fitExceptions.isEmpty()) {
            final StringBuilder errorBuilder = new StringBuilder(String.format(
                    messageManager.getMessage("ImPro.Fit.Running.Error.Multi"), macro == null ? String.valueOf((Object) null)
                            : String.valueOf(macro.getMacro())));
            // Entries are numbered from 1 through the message template.
            for (int i = 0; i < fitExceptions.size(); i++) {
                errorBuilder.append('\n');
                errorBuilder.append(String.format(messageManager.getMessage("ImPro.Fit.Running.Error.Message"),
                        Integer.toString(i + 1)));
                errorBuilder.append(fitExceptions.get(i).getMessage());
            }
            String message = errorBuilder.toString();
            Logger.getLogger(applicationId).log(Level.SEVERE, message);
            JOptionPane.showMessageDialog(null, message, messageManager.getMessage("ImPro.Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Always creates the dialog if it does not exist yet.
     */
    public PreviewFitDialog getPreviewFitDialog() {
        return getPreviewFitDialog(true);
    }

    /**
     * The dialog is created at most once. It gets the current container, log scale, configurator
     * and scale label, and the setters push later changes to it. Without forceInit it returns null
     * until some other call has created it.
     */
    public PreviewFitDialog getPreviewFitDialog(boolean forceInit) {
        if (previewFitDialog == null && forceInit) {
            previewFitDialog = new PreviewFitDialog(WindowUtils.getWindowForComponent(operationView.getViewerPanel()),
                    applicationId, messageManager, operationView, fitSource, plotPropertiesManager, operationManager,
                    transformationManager, persistingKeysManager);
            previewFitDialog.setProgressDialogContainer(container);
            previewFitDialog.setLogScale(fitLogScale);
            previewFitDialog.setConfigurator(configurator);
            // The Q label replaces the scale name when Q is always the abscissa, as in
            // updateScaleName.
            previewFitDialog.setScaleName(isAlwaysUseQForAbscissa() ? qScaleName : scaleName);
        }
        return previewFitDialog;
    }

    /**
     * Changing the scale clears the user bounds, since they were expressed in the old scale's
     * units, and then recomputes the automatic bounds.
     */
    public void setScaleName(final String scaleName) {
        // Compared before normalising, so passing null or blank while "X" is stored also clears
        // the user bounds.
        if (!ObjectUtils.sameObject(scaleName, this.scaleName)) {
            lastMin = Double.NaN;
            lastMax = Double.NaN;
        }
        this.scaleName = scaleName == null || scaleName.trim().isEmpty() ? DEFAULT_X_NAME : scaleName;
        updateScaleName(false, false);
    }

    /**
     * Recomputes the automatic bounds, either at once or later on the Swing event thread, and then
     * updates the scale label shown by the panel and any existing dialog. With later set, the
     * label changes before the bounds are recomputed.
     */
    protected void updateScaleName(boolean later, boolean initFitValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateBoundsFromScale(initFitValue);
            }
        };
        if (later) {
            SwingUtilities.invokeLater(runnable);
        } else {
            runnable.run();
        }
        // Read after the recomputation and shared by the panel and the dialog.
        final String scaleName = isAlwaysUseQForAbscissa() ? qScaleName : FitManager.this.scaleName;
        quickFitView.setScaleName(scaleName);
        if (previewFitDialog != null) {
            previewFitDialog.setScaleName(scaleName);
        }
    }

    /**
     * Long loops poll isCanceled, so a cancel takes effect at their next check.
     */
    @Override
    public void setCanceled(final boolean canceled) {
        this.canceled = canceled;

    }

    public boolean isCanceled() {
        return canceled;
    }

    public AbstractDataSource<AbstractData> getFitSource() {
        return fitSource;
    }

    public QuickFitPanel getQuickFitView() {
        return quickFitView;
    }

    public BrowseRunnableMacroPanel getFitSelector() {
        return quickFitView.getFitSelector();
    }

    /**
     * Returns a copy of the fit registered in the fit selector under the given macro name.
     * 
     * @param macroFit The macro name of the fit, e.g. "GaussianSum (LMA)"
     * @return An {@link AbstractRunnableFit}, <code>null</code> if no such fit is registered
     */
    public AbstractRunnableFit getRunFitFromMacro(String macroFit) {
        // The inner loop stops at the first match; later combo boxes are still scanned but cannot
        // replace it.
        AbstractRunnableFit fit = null;
        // The registered fits are the runnable items of the selector's combo box.
        for (Component component : getFitSelector().getComponents()) {
            if (component instanceof JComboBox) {
                JComboBox<?> combo = (JComboBox<?>) component;
                for (int i = 0; (fit == null) && (i < combo.getItemCount()); i++) {
                    Object item = combo.getItemAt(i);
                    if ((item instanceof AbstractRunnableFit)
                            && ObjectUtils.sameObject(macroFit, ((AbstractRunnableFit) item).getMacro())) {
                        // The caller receives a clone, not the selector's item itself.
                        fit = ((AbstractRunnableFit) item).clone();
                    }
                }
            }
        }
        return fit;
    }

    public double getLastMin() {
        return lastMin;
    }

    public double getLastMax() {
        return lastMax;
    }

    /**
     * Records the bounds the user chose. Bounds equal to the automatic ones are stored as NaN,
     * meaning "no user bounds", so the preview button recomputes them for a new selection. Fields
     * that still show these values are marked valid.
     */
    public void setLastBounds(double min, double max) {
        if ((min == autoMin) && (max == autoMax)) {
            lastMin = Double.NaN;
            lastMax = Double.NaN;
        } else {
            lastMin = min;
            lastMax = max;
        }
        // A field edited since then keeps its current colour.
        if (min == quickFitView.getMinValue()) {
            quickFitView.setMinValidText();
        }
        if (max == quickFitView.getMaxValue()) {
            quickFitView.setMaxValidText();
        }
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    public JButton getPreviewFitButton() {
        return previewFitButton;
    }

    @Override
    public Number getNumberValue() {
        return Integer.valueOf(index);
    }

    @Override
    public void setNumberValue(final Number value) {
        // A null value maps to 0.
        setIndex(value == null ? 0 : value.intValue());
    }

    public void addMediator(Mediator<?> mediator) {
    }

    public void removeMediator(Mediator<?> mediator) {
    }

    /**
     * Reads the live tree selection, unlike the snapshot used for previews.
     */
    public List<DefaultMutableTreeNode> getSelectedResultNodesOperationrTree() {
        return operationView.getOperationTree().getSelectedResultNodes(true, true);
    }

    public List<FitNode> getAllFitsSelectedOperationrTree() {
        return operationView.getOperationTree().getSelectedNodes(FitNode.class);
    }

    public IViewScale getDefaultScale() {
        return operationView.getSelectedScale();

    }

    /**
     * Grouping key for registeredFits, built from a macro, y link and bounds. equals compares the
     * macro string and both bounds exactly, and hashCode is derived from toString.
     */
    protected class FitComparator {
        private final double min;
        private final double max;
        private final AbstractMacro macro;
        private final String macroString;
        private final ResultLink yLink;

        public FitComparator(final AbstractMacro macro, final ResultLink yLink, final double min, final double max) {
            super();
            this.macro = macro;
            this.yLink = yLink;
            // A null macro is stored as the text "null"; a macro that returns a null string makes
            // equals false.
            this.macroString = macro == null ? "null" : macro.getMacro();
            this.min = min;
            this.max = max;
        }

        /**
         * The y link is not part of equality.
         */
        @Override
        public boolean equals(final Object obj) {
            return (obj instanceof FitComparator) && (macroString != null)
                    && macroString.equals(((FitComparator) obj).getMacroString())
                    && ((FitComparator) obj).getMin() == min && ((FitComparator) obj).getMax() == max;
        }

        public String getMacroString() {
            return macroString;
        }

        public AbstractMacro getMacro() {
            return macro;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public ResultLink getYLink() {
            return yLink;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[Macro: ").append(macroString).append("] [yLink: ").append(yLink).append("] [Min: ")
                    .append(min).append("] [Max: ").append(max).append(']');
            return builder.toString();
        }

        /**
         * toString includes the y link, so the hash also depends on it.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

    }

    /**
     * Snapshot of reference bounds and scale name for colouring the bounds fields; updateValuesFit
     * compares the fields with its min and max.
     */
    protected class ParamFitComparator {

        private final double min;
        private final double max;
        private final String scaleName;

        public ParamFitComparator(final double min, final double max, final String scaleName) {
            super();
            this.min = min;
            this.max = max;
            this.scaleName = scaleName;
        }

        /**
         * The scale name must match, and the bounds are compared with ImProUtils.similar rather
         * than exact equality.
         */
        @Override
        public boolean equals(final Object obj) {
            final boolean equals;
            if (this == obj) {
                equals = true;
            } else if ((obj == null) || !getClass().equals(obj.getClass())) {
                equals = false;
            } else {
                final ParamFitComparator paraFit = (ParamFitComparator) obj;
                equals = ObjectUtils.sameObject(scaleName, paraFit.scaleName) && ImProUtils.similar(min, paraFit.min)
                        && ImProUtils.similar(max, paraFit.max);
            }
            return equals;
        }

        /**
         * Bounds enter the hash truncated to int: min 2.7 contributes 2 and max -0.5 contributes
         * 0.
         */
        @Override
        public int hashCode() {
            int code = 0x9A12A;
            final int mult = 3863;
            code = code * mult + getClass().hashCode();
            code = code * mult + ObjectUtils.getHashCode(scaleName);
            code = code * mult + (int) min;
            code = code * mult + (int) max;
            return code;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("[ScaleName: ").append(scaleName).append("] [Min: ").append(min).append("] [Max: ")
                    .append(max).append(']');
            return builder.toString();
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public String getScaleName() {
            return scaleName;
        }

    }

    /**
     * Reacts to a new macro in the selector by rebuilding the preview with fresh fit values.
     */
    protected class MacroItemStateChangedListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent evt) {
            // Only selection events count, so the deselection of the previous item does not
            // trigger a second rebuild.
            if ((evt != null) && (evt.getStateChange() == ItemEvent.SELECTED)
                    && (evt.getID() == ItemEvent.ITEM_STATE_CHANGED)) {
                // The dialog is not created here; an unopened or hidden dialog is left alone.
                PreviewFitDialog dlg = getPreviewFitDialog(false);
                if ((dlg != null) && (dlg.isVisible())) {
                    try {
                        previewFit(true, true);
                    } catch (FitException e) {
                        Logger.getLogger(applicationId).log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }

    }

    /**
     * Revalidates the bounds on every edit of the min or max field. updateValuesFit(false)
     * refreshes the preview only while the dialog is visible and never creates it.
     */
    protected class FitBoundsListener implements DocumentListener {

        public FitBoundsListener() {
            super();
        }

        /**
         * Events from other documents are ignored, even though this listener is only registered on
         * the two bounds fields.
         */
        @Override
        public void removeUpdate(final DocumentEvent e) {
            if ((e != null)
                    && ((e.getDocument() == quickFitView.getMinTextFieldDocument()) || (e.getDocument() == quickFitView
                            .getMaxTextFieldDocument()))) {
                updateValuesFit(false);
            }
        }

        @Override
        public void insertUpdate(final DocumentEvent e) {
            if ((e != null)
                    && ((e.getDocument() == quickFitView.getMinTextFieldDocument()) || (e.getDocument() == quickFitView
                            .getMaxTextFieldDocument()))) {
                updateValuesFit(false);
            }
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            if ((e != null)
                    && ((e.getDocument() == quickFitView.getMinTextFieldDocument()) || (e.getDocument() == quickFitView
                            .getMaxTextFieldDocument()))) {
                updateValuesFit(false);
            }
        }

    }

}
