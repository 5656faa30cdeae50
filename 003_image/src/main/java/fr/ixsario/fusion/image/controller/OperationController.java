package fr.ixsario.fusion.image.controller;

import fr.ixsario.cdma.box.data.SoftData;
import fr.ixsario.cdma.box.view.tree.node.AbstractCheckableNode;
import fr.ixsario.comete.definition.data.information.NumberInformation;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.interceptor.IDataInterceptor;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.data.ScaledData;
import fr.ixsario.fusion.image.event.OperationEvent;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.target.IOperationIndexTarget;
import fr.ixsario.fusion.image.target.IOperationTarget;
import fr.ixsario.fusion.image.target.info.DisplayInformation;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.model.OperationTreeModel;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.ResultCurveNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A {@link AbstractController} that can provide {@link IOperationTarget}s with data created by all the
 * {@link AbstractDataSource}s it handles, and manages auto-index system
 * 
 * @see IOperationCalculator
 */
public class OperationController extends AbstractController<AbstractData>
        implements IOperationIndexTarget, IOperationCalculatorListener {

    protected String applicationId;
    /**
     * Next calculation index to hand out to an unindexed CalculationData; also the value this
     * controller exposes through getNumberValue and announces to mediators.
     */
    protected int index;
    /**
     * Delivers NumberInformation about index changes to the mediators added with addMediator.
     */
    protected final TargetDelegate targetDelegate;
    /**
     * Held weakly so the controller does not keep the manager alive; null when the constructor got
     * no manager. Every use reads it through ObjectUtils.recoverObject, and the steps that depend
     * on it check the result for null.
     */
    protected final WeakReference<OperationManager> operationManagerReference;
    /**
     * WeakHashMap holds its keys weakly, so pairing a calculator with a view does not keep the
     * calculator alive; once a calculator is collected, its entry disappears and lookups find
     * nothing.
     */
    protected final Map<IOperationCalculator, OperationView> viewAssociation;

    public OperationController(OperationManager operationManager) {
        super();
        // Counting starts at 0, so the first unindexed CalculationData receives index 0.
        index = 0;
        targetDelegate = new TargetDelegate();
        // A null manager gives a null reference field rather than a WeakReference to null.
        operationManagerReference = operationManager == null ? null : new WeakReference<OperationManager>(operationManager);
        viewAssociation = new WeakHashMap<>();
        setFirstInitAllowed(false);
    }

    /**
     * Both arguments must be non-null or the call is ignored; pairing a calculator again replaces
     * its previous view. This pairing is what lets operationCalculationChanged and
     * getSelectedOperationNodesInOperationTree reach a view.
     */
    public void rememberAssociation(IOperationCalculator calculator, OperationView view) {
        if ((calculator != null) && (view != null)) {
            viewAssociation.put(calculator, view);
        }
    }

    /**
     * Returns the {@link OperationNode}s selected in the operation tree of the view associated
     * with the given calculator, or <code>null</code> when no view is associated with it.
     */
    public List<OperationNode> getSelectedOperationNodesInOperationTree(IOperationCalculator calculator) {
        // A calculator never passed to rememberAssociation, or passed with a null view, finds no
        // entry here.
        OperationView operationView = viewAssociation.get(calculator);
        return operationView == null ? null : operationView.getOperationTree().getSelectedNodes(OperationNode.class);
    }

    /*
     * (non-Javadoc)
     * Returns the calculation index of this controller, as set by setIndex.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the calculation index of this controller
     * 
     * @param index The calculation index
     */
    public void setIndex(int index) {
        // Only a real change notifies mediators, so setting the current value again sends nothing;
        // treatData updates the field directly and sends its own notifications.
        if (this.index != index) {
            this.index = index;
            // warn mediators of index change
            targetDelegate.warnMediators(new NumberInformation(this, getNumberValue()));
        }
    }

    @Override
    public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
        // Any other kind of TargetInformation is ignored.
        if (targetInformation instanceof DisplayInformation) {
            DisplayInformation showInformation = (DisplayInformation) targetInformation;
            OperationView view = showInformation.getConcernedTarget();
            DefaultMutableTreeNode[] nodes = showInformation.getInformationData();
            int chartNumber = showInformation.getChartNumber();
            boolean show = showInformation.isShow();
            // Exclusivity only counts when showing: a hide request is never exclusive, whatever
            // the information says.
            boolean exclusive = showInformation.isShow() && showInformation.isExclusive();
            applyChange(view, nodes, chartNumber, show, exclusive);
        }
    }

    /**
     * Synchronized on the controller, so display requests are applied one after another, each with
     * its own fresh accumulator. It works in two phases: the loop only records what to display,
     * hide, check or uncheck, and the steps after the loop apply that batch to the view. A null
     * node array or a null view makes it do nothing.
     */
    protected synchronized void applyChange(OperationView view, DefaultMutableTreeNode[] nodes, int chartNumber, boolean show, boolean exclusive) {
        if ((nodes != null) && (view != null)) {
            OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
            DataAccumulator accumulator = new DataAccumulator();
            for (DefaultMutableTreeNode node : nodes) {
                if (node instanceof OperationNode) {
                    int maxRank = 0;
                    OperationNode operationNode = ((OperationNode) node);
                    OperationData data = operationNode.getData();
                    if (data != null) {
                        String[] resultNames = data.getResultNames();
                        Object result = data.getResult();
                        if (result != null) {
                            int rank, i = 0;
                            if (resultNames.length == 1) {
                                rank = ArrayUtils.recoverArrayRank(result.getClass());
                                maxRank = Math.max(rank, maxRank);
                            } else if (result.getClass().isArray() && (resultNames.length == Array.getLength(result))) {
                                for (String resultName : resultNames) {
                                    if (ImProUtils.isEffectiveName(resultName, operationManager)) {
                                        Object subElement = Array.get(result, i);
                                        Class<?> subClass;
                                        if (subElement == null) {
                                            subClass = null;
                                        } else {
                                            subClass = subElement.getClass();
                                        }
                                        rank = ArrayUtils.recoverArrayRank(subClass);
                                        maxRank = Math.max(rank, maxRank);
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                    // Called even when the node has no data; showOrHideResults then adds nothing
                    // to the accumulator.
                    showOperationResults(data, show, view, operationNode, chartNumber, accumulator);
                } else if (node instanceof MacroNode) {
                    // A MacroNode stands for all displayable results of its macro.
                    showMacroResults((MacroNode) node, show, view, chartNumber, accumulator);
                } else if (node instanceof MacroResultNode) {
                    MacroResultNode macroResultNode = (MacroResultNode) node;
                    // The tree must place each MacroResultNode directly under a MacroNode; any
                    // other parent makes this cast throw ClassCastException, which aborts the
                    // whole request.
                    MacroNode parent = (MacroNode) macroResultNode.getParent();
                    showMacroResults(macroResultNode, parent, show, view, chartNumber, accumulator);
                } else if (node instanceof FitNode) {
                    // Fit and result curve nodes are only queued here; they are displayed or
                    // hidden together after the loop.
                    showFitResults((FitNode) node, accumulator, show);
                } else if (node instanceof ResultCurveNode) {
                    showResultCurves((ResultCurveNode) node, accumulator, show);
                }
                if ((view != null) && (view.getOperationTree() != null)) {
                    // refresh cosmetic of nodes
                    view.getOperationTree().repaint();
                }
            } // end of for (DefaultMutableTreeNode node : nodes)
            // Gathers, without duplicates and in arrival order, the ids that the display calls
            // below report as removed from the view.
            Collection<String> removedIds = new LinkedHashSet<>();
            Map<String, Object> chartData = accumulator.getChartMap();
            // Chart data goes first; each category below is applied only when some node put
            // entries into it.
            if (chartData != null) {
                removedIds.addAll(view.displayDataInChart(chartData, exclusive, chartNumber));
            }
            // Marker ids are keys that showNumberResult also put into the chart map, so they are
            // activated after the chart has received that data.
            Collection<String> markers = accumulator.getMarkerIds();
            if (markers != null) {
                view.activateMarkerInChart(markers);
            }
            Map<String, ScaledData> imageData = accumulator.getImageMap();
            if (imageData != null) {
                removedIds.addAll(view.displayDataInImageViewer(imageData, exclusive));
            }
            Map<String, ScaledData> imageStackData = accumulator.getImageStackMap();
            if (imageStackData != null) {
                removedIds.addAll(view.displayDataInImageStackViewer(imageStackData, exclusive));
            }
            // Every queued fit goes to the view in one array: shown in the chart with the
            // request's exclusivity, or hidden from the chart with the given number.
            Collection<Fit> fitData = accumulator.getFitData();
            if ((fitData != null) && (!fitData.isEmpty())) {
                Fit[] fits = fitData.toArray(new Fit[fitData.size()]);
                boolean firstPassForExclusive = true;
                if (show) {
                    removedIds.addAll(view.displayFitsInChart(chartNumber, (exclusive && firstPassForExclusive), fits));
                    firstPassForExclusive = false;
                } else {
                    view.hideFits(chartNumber, fits);
                }
            }
            // Result curves are likewise shown all together, or hidden one ResultCurvesData at a
            // time.
            Collection<ResultCurvesData> resultCurvesData = accumulator.getResultCurvesData();
            if (resultCurvesData != null && !resultCurvesData.isEmpty()) {
                if (show) {
                    removedIds.addAll(view.displayAllResultCurvesInChart(resultCurvesData, chartNumber, exclusive));
                } else {
                    for (ResultCurvesData data : resultCurvesData) {
                        view.hideResultCurvesInChart(data, chartNumber);
                    }
                }
            }
            // Names queued by hide requests are removed last among the display steps, after
            // anything shown in the same request.
            Collection<String> toHide = accumulator.getToHide();
            if ((toHide != null) && (!toHide.isEmpty())) {
                view.hide(toHide, chartNumber);
            }
            // Nodes whose results were shown are checked right away; nodes to uncheck are not
            // simply unchecked but reevaluated below.
            Collection<AbstractCheckableNode> toCheck = accumulator.getNodesToCheck();
            if (toCheck != null) {
                for (AbstractCheckableNode node : toCheck) {
                    node.setChecked(true);
                }
            }
            Collection<AbstractCheckableNode> toUncheck = accumulator.getNodesToUnCheck();
            // Created when no hide request queued a node, so nodes behind removed ids can still be
            // collected.
            if (toUncheck == null) {
                toUncheck = new LinkedHashSet<>();
            }
            // The tree maps the removed ids back to their nodes; only checkable nodes are added,
            // so their check marks get reevaluated.
            if (removedIds != null && !removedIds.isEmpty()) {
                List<DefaultMutableTreeNode> recoveredNodes = view.getOperationTree()
                        .getCorrespondingNode(removedIds.toArray(new String[removedIds.size()]));
                if ((recoveredNodes != null) && (!recoveredNodes.isEmpty())) {
                    for (DefaultMutableTreeNode node : recoveredNodes) {
                        if (node instanceof AbstractCheckableNode) {
                            toUncheck.add((AbstractCheckableNode) node);
                        }
                    }
                }
            }
            // Each queued node ends up checked only if at least one of its ids is still displayed.
            // For example, a FitNode whose experiment curve remains in the view while its other
            // two curves were removed stays checked. This pass runs last, so for a node queued
            // both to check and to uncheck, its result wins.
            for (AbstractCheckableNode node : toUncheck) {
                boolean checked = false;
                Collection<String> ids = null;
                if (node instanceof FitNode) {
                    FitNode fitNode = (FitNode) node;
                    Fit fit = fitNode.getData();
                    if (fit != null) {
                        // A fit is represented by three ids, from getExperimentId, getTheoricId
                        // and getErrorId.
                        ids = Arrays.asList(fit.getExperimentId(), fit.getTheoricId(), fit.getErrorId());
                    }
                } else {
                    // Other nodes get their ids from the operation tree.
                    ids = view.getOperationTree().getIdsFromNodes(node);
                }
                // When no ids are found, checked stays false and the node is unchecked.
                if (ids != null) {
                    for (String id : ids) {
                        if (view.isDisplayed(id)) {
                            checked = true;
                            break;
                        }
                    }
                }
                node.setChecked(checked);
            }
        }
    }

    /**
     * Filters are never connected to targets by this controller, so there is nothing to detach.
     */
    @Override
    public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
        // nothing to do
    }

    @Override
    public boolean isTargetAssignable(ITarget target) {
        // Only IOperationTarget targets are accepted; treatDataInEDT relies on this test before
        // each cast.
        return (target instanceof IOperationTarget);
    }

    /**
     * No filter is ever compatible or connected, so data reaches targets only through
     * transmitDataToTarget and treatDataInEDT.
     */
    @Override
    protected <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target) {
        return false;
    }

    @Override
    protected <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target) {
        return false;
    }

    @Override
    protected void registerAdapter(AbstractDataSource<AbstractData> source) {

    }

    @Override
    protected void unregisterAdapter(AbstractDataSource<AbstractData> source) {

    }

    /**
     * Reads the source's current data and forwards it; any exception from getData or from
     * forwarding is logged at SEVERE and swallowed, so it does not reach the caller.
     */
    @Override
    protected void transmitDataToTarget(AbstractDataSource<AbstractData> source,
            AbstractDataFilter<AbstractData> associatedFilter, List<ITarget> targets) {
        AbstractData data;
        try {
            data = source.getData();
            transmitDataToTarget(source, data, associatedFilter, targets);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
        }
    }

    /**
     * Only CalculationData take part in auto-indexing; other data pass untouched. Exceptions are
     * logged, not thrown, so callers still go on to deliver the data.
     */
    public void treatData(Object source, AbstractData data) {
        try {
            if (data instanceof CalculationData) {
                CalculationData indexedData = (CalculationData) data;
                // -1 marks data not yet indexed: it takes the current counter and the counter
                // moves on, e.g. a counter of 3 gives the data index 3 and leaves the counter at
                // 4.
                if (indexedData.getIndex() == -1) {
                    indexedData.setIndex(index++);
                    // warn mediators of index change
                    targetDelegate.warnMediators(new NumberInformation(this, getNumberValue()));
                } else if (indexedData.getIndex() >= index) {
                    // An explicit index at or above the counter pushes the counter past it: with
                    // counter 4 and data index 7 the counter becomes 8, so later auto indexes
                    // cannot reuse 7. A lower explicit index, such as 2, leaves the counter and
                    // mediators untouched.
                    index = indexedData.getIndex() + 1;
                    targetDelegate.warnMediators(new NumberInformation(this, getNumberValue()));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
        }
    }

    protected void transmitDataToTarget(Object source, AbstractData data,
            AbstractDataFilter<AbstractData> associatedFilter, List<? extends ITarget> targets) {
        // Indexing comes first so targets receive data that already carries its final index;
        // treatData logs its own failures, so delivery still happens.
        treatData(source, data);
        try {
            treatDataInEDT(data, targets);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
        }
    }

    /**
     * Same steps as transmitDataToTarget, aimed at the single view associated with the emitting
     * calculator.
     */
    protected void transmitDataToOperationView(Object source, AbstractData data, OperationView view) {
        treatData(source, data);
        try {
            treatDataInEDT(data, view);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
        }
    }

    /**
     * Runs on the calling thread and dispatches by runtime type in a fixed order; the first
     * matching branch wins and data of any other type is dropped silently. Each kind maps to one
     * IOperationTarget method, and targets that are not assignable are skipped.
     */
    protected void treatDataInEDT(AbstractData data, List<? extends ITarget> targets) throws Exception {
        if (data instanceof OperationData) {
            OperationData operationData = (OperationData) data;
            for (ITarget target : targets) {
                if (isTargetAssignable(target)) {
                    IOperationTarget operationTarget = (IOperationTarget) target;
                    operationTarget.addOperation(operationData);
                }
            }
        } else if (data instanceof MacroData) {
            MacroData macroData = (MacroData) data;
            for (ITarget target : targets) {
                if (isTargetAssignable(target)) {
                    IOperationTarget operationTarget = (IOperationTarget) target;
                    operationTarget.addMacro(macroData);
                }
            }
        } else if (data instanceof Fit) {
            Fit fit = (Fit) data;
            for (ITarget target : targets) {
                if (isTargetAssignable(target)) {
                    IOperationTarget operationTarget = (IOperationTarget) target;
                    operationTarget.addFit(fit, 1);
                }
            }
        } else if ((Object) data instanceof ResultCurvesData) {
            // Casting through Object lets both the instanceof test and this cast compile, however
            // ResultCurvesData relates to AbstractData.
            ResultCurvesData resultCurveData = (ResultCurvesData) (Object) data;
            for (ITarget target : targets) {
                if (isTargetAssignable(target)) {
                    IOperationTarget operationTarget = (IOperationTarget) target;
                    operationTarget.addResultCurves(resultCurveData);
                }
            }
        }
    }

    /**
     * Same dispatch as the list overload, sent straight to one view without any assignability
     * test.
     */
    protected void treatDataInEDT(AbstractData data, OperationView view) throws Exception {
        if (data instanceof OperationData) {
            OperationData operationData = (OperationData) data;
            view.addOperation(operationData);
        } else if (data instanceof MacroData) {
            MacroData macroData = (MacroData) data;
            view.addMacro(macroData);
        } else if (data instanceof Fit) {
            Fit fit = (Fit) data;
            view.addFit(fit, 1);
        } else if ((Object) data instanceof ResultCurvesData) {
            ResultCurvesData resultCurveData = (ResultCurvesData) (Object) data;
            view.addResultCurves(resultCurveData);
        }
    }

    /**
     * Show requests route every result through cleverShowResult with whole-name matching; hide
     * requests queue all full result names for hiding and the node for check reevaluation. A null
     * operation or a null result does nothing.
     */
    protected void showOrHideResults(OperationData operation, boolean show,
            OperationView view, OperationNode parentNode, int chartNumber,
            DataAccumulator accumulator) {
        if ((operation != null) && (operation.getResult() != null)) {
            String[] resultNames = operation.getResultFullNames();
            String[] shortNames = operation.getResultNames();
            int[] shape = ArrayUtils.recoverShape(operation.getResult());
            String suffix = operation.getSuffix();
            if (show) {
                // The result is split into one sub-result per name only when there are several
                // names and the first dimension of the shape equals their count, e.g. names {mean,
                // error} with a result of shape {2, 100}. Otherwise the whole result is shown as
                // one element.
                if (shortNames != null && shortNames.length > 1 && shape != null && shape.length > 0
                        && shortNames.length == shape[0]) {
                    OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
                    double[] error = null;
                    int errorIndex = -1;
                    // Any result that ImProUtils.isErrorName recognises supplies the error array;
                    // if several match, the last one wins.
                    for (int i = 0; i < shortNames.length; i++) {
                        if (ImProUtils.isErrorName(shortNames[i], operationManager)) {
                            error = NumberArrayUtils.extractDoubleArray(Array.get(operation.getResult(), i));
                            errorIndex = i;
                        }
                    }
                    int[] resultShape;
                    // Only the length of resultShape is read later, to choose chart, image or
                    // stack, so a zero-filled array of rank minus one is enough: shape {2, 100}
                    // gives a one-dimensional curve per sub-result. With a single-level shape, the
                    // shape of element 0 stands for all elements.
                    if (shape.length > 1) {
                        resultShape = new int[shape.length - 1];
                    } else {
                        resultShape = ArrayUtils.recoverShape(Array.get(operation.getResult(), 0));
                    }
                    for (int i = 0; i < shape[0]; i++) {
                        // Sub-results before the error index get the error array; from the error
                        // index on, none do. With names {mean, error} and errorIndex 1, mean is
                        // drawn with error bars and the error itself without. With no error name,
                        // errorIndex stays -1 and no sub-result gets one.
                        if (i >= errorIndex) {
                            error = null;
                        }
                        // getResultName builds the full and the short display name for index i
                        // with the operation suffix; true asks cleverShowResult for whole-name
                        // matching.
                        cleverShowResult(
                                Array.get(operation.getResult(), i),
                                error,
                                resultShape,
                                OperationTreeModel.getResultName(i, resultNames, suffix),
                                OperationTreeModel.getResultName(i, shortNames, suffix),
                                true,
                                view, parentNode, parentNode, chartNumber, accumulator);
                    }
                } else {
                    cleverShowResult(
                            operation.getResult(),
                            null,
                            shape,
                            OperationTreeModel.getResultName(0, resultNames, suffix),
                            OperationTreeModel.getResultName(0, shortNames, suffix),
                            true,
                            view, parentNode, parentNode, chartNumber, accumulator);
                }
            } else {
                // Hiding does not consult the effective-result filter; every full result name is
                // queued. A null name array hides nothing but still queues the node.
                if (resultNames != null) {
                    Collection<String> toHide = accumulator.getToHide();
                    if (toHide == null) {
                        toHide = new LinkedHashSet<>();
                        accumulator.setToHide(toHide);
                    }
                    for (String resultName : resultNames) {
                        toHide.add(resultName);
                    }
                }
                Collection<AbstractCheckableNode> toUncheck = accumulator.getNodesToUnCheck();
                if (toUncheck == null) {
                    toUncheck = new LinkedHashSet<>();
                    accumulator.setNodesToUnCheck(toUncheck);
                }
                // The node is only queued; applyChange keeps it checked if any of its ids is still
                // displayed.
                toUncheck.add(parentNode);
            }
        }
    }

    protected void showOperationResults(OperationData operation, boolean show, OperationView view,
            OperationNode parentNode, int chartNumber, DataAccumulator accumulator) {
        // Hook for operation nodes; the default behaviour is showOrHideResults.
        showOrHideResults(operation, show, view, parentNode, chartNumber, accumulator);
    }

    /**
     * Shows or hides a list of macro elements, skipping those ImProUtils.isEffectiveElement
     * rejects. A shown element takes its error array from the MacroNode's error map, null when
     * absent, and marks toCheck. A hidden element queues its name and the MacroNode itself, not
     * toCheck, for check reevaluation. A null list or node does nothing.
     */
    protected void showMacroResults(List<? extends IMacroElement<?>> elements, MacroNode node, AbstractCheckableNode toCheck,
            MacroData macroData, OperationView view, boolean show, int chartNumber, DataAccumulator accumulator) {
        if ((elements != null) && (node != null)) {
            OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
            for (IMacroElement<?> element : elements) {
                if (ImProUtils.isEffectiveElement(element, operationManager)) {
                    if (show) {
                        showMacroResult(element, node.getErrorMap().get(element),
                                view, node, toCheck, macroData, chartNumber, accumulator);
                    } else {
                        Collection<String> toHide = accumulator.getToHide();
                        if (toHide == null) {
                            toHide = new LinkedHashSet<>();
                            accumulator.setToHide(toHide);
                        }
                        toHide.add(ImProUtils.getElementName(element, macroData));
                        Collection<AbstractCheckableNode> toUncheck = accumulator.getNodesToUnCheck();
                        if (toUncheck == null) {
                            toUncheck = new LinkedHashSet<>();
                            accumulator.setNodesToUnCheck(toUncheck);
                        }
                        toUncheck.add(node);
                    }
                }
            }
        }
    }

    /**
     * Handles one macro result. A single value is filtered, then shown without error with the
     * MacroNode as both context and node to check, or hidden. A list is handed to the list
     * overload with the MacroNode as node to check. Any other interactable type is ignored.
     */
    protected void showMacroResult(MacroInteractable<?> result, MacroNode node, boolean show,
            OperationView view, int chartNumber, DataAccumulator accumulator, MacroData macroData, OperationManager operationManager) {
        if (result instanceof MacroInteractableSingle) {
            MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
            // The cast assumes single values hold IMacroElement instances; any other value type
            // throws ClassCastException.
            IMacroElement<?> value = (IMacroElement<?>) single.getValue();
            if (ImProUtils.isEffectiveElement(value, operationManager)) {
                if (show) {
                    showMacroResult((IMacroElement<?>) single.getValue(), null, view, node, node,
                            macroData, chartNumber, accumulator);
                } else {
                    Collection<String> toHide = accumulator.getToHide();
                    if (toHide == null) {
                        toHide = new LinkedHashSet<>();
                        accumulator.setToHide(toHide);
                    }
                    toHide.add(ImProUtils.getElementName((IMacroElement<?>) single.getValue(), macroData));
                    Collection<AbstractCheckableNode> toUncheck = accumulator.getNodesToUnCheck();
                    if (toUncheck == null) {
                        toUncheck = new LinkedHashSet<>();
                        accumulator.setNodesToUnCheck(toUncheck);
                    }
                    toUncheck.add(node);
                }
            }
        } else if (result instanceof MacroInteractableList) {
            MacroInteractableList<?> list = (MacroInteractableList<?>) result;
            showMacroResults(list.getValue(), node, node, macroData, view, show, chartNumber,
                    accumulator);
        }
    }

    /**
     * Shows or hides every result of the node's macro, or only those an IFilteredInputMacro
     * declares displayable. The manager is recovered once and handed down to each result.
     */
    protected void showMacroResults(MacroNode node, boolean show, OperationView view, int chartNumber,
            DataAccumulator accumulator) {
        if (node != null) {
            MacroData macroData = node.getData();
            if (macroData != null) {
                AbstractMacro macro = macroData.getMacro();
                if ((macro != null) && (macro.getResults() != null)) {
                    OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
                    if (macro instanceof IFilteredInputMacro) {
                        IFilteredInputMacro selectiveResultsMacro = (IFilteredInputMacro) macro;
                        // This local counter shadows the calculation index field, which stays
                        // untouched. It counts every result, skipped or not, so positions are
                        // 0-based over the full list: with results A, B, C where only position 1
                        // is displayable, only B is handled.
                        int index = 0;
                        for (MacroInteractable<?> result : macro.getResults()) {
                            if (selectiveResultsMacro.isResultDisplayable(index++)) {
                                showMacroResult(result, node, show, view, chartNumber, accumulator, macroData, operationManager);
                            }
                        }
                    } else {
                        for (MacroInteractable<?> result : macro.getResults()) {
                            showMacroResult(result, node, show, view, chartNumber, accumulator, macroData, operationManager);
                        }
                    }
                }
            }
        }
    }

    /**
     * The fit is queued in both cases; applyChange decides from show whether the queued fits are
     * displayed or hidden. The node goes to the check set when showing, and to the uncheck set for
     * reevaluation when hiding.
     */
    protected void showFitResults(FitNode node, DataAccumulator accumulator, boolean show) {
        if ((node != null) && (node.getData() != null) && (node.getData() != null)) {
            Fit fit = node.getData();
            Collection<Fit> fitData = accumulator.getFitData();
            if (fitData == null) {
                fitData = new ArrayList<>();
                accumulator.setFitData(fitData);
            }
            fitData.add(fit);
            Collection<AbstractCheckableNode> toCheck;
            if (show) {
                toCheck = accumulator.getNodesToCheck();
                if (toCheck == null) {
                    toCheck = new LinkedHashSet<>();
                    accumulator.setNodesToCheck(toCheck);
                }
            } else {
                toCheck = accumulator.getNodesToUnCheck();
                if (toCheck == null) {
                    toCheck = new LinkedHashSet<>();
                    accumulator.setNodesToUnCheck(toCheck);
                }
            }
            toCheck.add(node);
        }
    }

    /**
     * Same queuing as showFitResults, for ResultCurvesData; the sets keep each node once even if
     * it arrives twice.
     */
    protected void showResultCurves(ResultCurveNode node, DataAccumulator accumulator, boolean show) {
        if ((node != null) && (node.getData() != null)) {
            Collection<ResultCurvesData> resultCurvesData = accumulator.getResultCurvesData();
            if (resultCurvesData == null) {
                resultCurvesData = new ArrayList<>();
                accumulator.setResultCurvesData(resultCurvesData);
            }
            resultCurvesData.add(node.getData());
            Collection<AbstractCheckableNode> toCheck;
            if (show) {
                toCheck = accumulator.getNodesToCheck();
                if (toCheck == null) {
                    toCheck = new LinkedHashSet<AbstractCheckableNode>();
                    accumulator.setNodesToCheck(toCheck);
                }
            } else {
                toCheck = accumulator.getNodesToUnCheck();
                if (toCheck == null) {
                    toCheck = new LinkedHashSet<>();
                    accumulator.setNodesToUnCheck(toCheck);
                }
            }
            toCheck.add(node);
        }
    }

    /**
     * Shows or hides the elements that one MacroResultNode stands for. Its index selects a map in
     * the parent's sorted results, and its filtered name selects the element list in that map. The
     * result node itself is the node to check, while the parent supplies data and error map. An
     * index beyond the sorted results throws IndexOutOfBoundsException; an unknown name yields a
     * null list, which does nothing.
     */
    protected void showMacroResults(MacroResultNode macroResultNode, MacroNode parent, boolean show,
            OperationView view, int chartNumber, DataAccumulator accumulator) {
        if ((macroResultNode != null) && (parent != null)) {
            MacroData macroData = parent.getData();
            int refIndex = macroResultNode.getIndex();
            String name = ImProUtils.getMacroResultNodeFilteredName(macroResultNode);
            // All three must hold: a filtered name, a non-negative index and macro data on the
            // parent.
            if ((name != null) && (refIndex > -1) && (macroData != null)) {
                List<Map<String, List<IMacroElement<?>>>> sortedResults = parent.getSortedResults();
                if (sortedResults != null) {
                    Map<String, List<IMacroElement<?>>> nameMap = sortedResults.get(refIndex);
                    if (nameMap != null) {
                        showMacroResults(
                                nameMap.get(name),
                                parent,
                                macroResultNode,
                                macroData,
                                view, show, chartNumber, accumulator);
                    }
                }
            }
        }
    }

    /**
     * The element itself, not its value, is passed on so showResult can ask the view scale about
     * the element before unwrapping it; false makes cleverShowResult compare only the part of the
     * name after the first '/'.
     */
    protected void showMacroResult(IMacroElement<?> element, double[] error, OperationView view,
            MacroNode parentNode, AbstractCheckableNode toCheck, MacroData macroData, int chartNumber,
            DataAccumulator accumulator) {
        Object value = element.getValue();
        int[] shape = ArrayUtils.recoverShape(value);
        cleverShowResult(element, error, shape, ImProUtils.getElementName(element, macroData),
                element == null ? null : element.getName(), false, view, parentNode, toCheck,
                chartNumber, accumulator);
    }

    /**
     * Widens a one-dimensional numeric array to double[]. Number[] elements go through
     * doubleValue, with null elements becoming MathConst.NAN_FOR_NULL, and primitive arrays use
     * Java widening. A double[] is returned as the same array, not copied. Any other input,
     * including scalars, char[], boolean[] and nested arrays, gives null, which showResult treats
     * as a possible scalar.
     */
    protected double[] convertData(Object data) {
        double[] result = null;
        if (data instanceof Number[]) {
            Number[] value = (Number[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                result[i] = value[i] == null ? MathConst.NAN_FOR_NULL : value[i].doubleValue();
            }
        } else if (data instanceof byte[]) {
            byte[] value = (byte[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                result[i] = value[i];
            }
        } else if (data instanceof short[]) {
            short[] value = (short[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                result[i] = value[i];
            }
        } else if (data instanceof int[]) {
            int[] value = (int[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                result[i] = value[i];
            }
        } else if (data instanceof long[]) {
            long[] value = (long[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                // long values above 2^53 in magnitude lose precision when widened to double, e.g.
                // 2^53 + 1 becomes 2^53.
                result[i] = value[i];
            }
        } else if (data instanceof float[]) {
            float[] value = (float[]) data;
            result = new double[value.length];
            for (int i = 0; i < value.length; i++) {
                result[i] = value[i];
            }
        } else if (data instanceof double[]) {
            result = (double[]) data;
        }
        return result;
    }

    /**
     * Filters a result by the manager's effective results: it is shown only if its compared name
     * starts with one of them. Without a manager nothing is shown, and name must not be null.
     */
    @SuppressWarnings("unchecked")
    protected void cleverShowResult(Object result, double[] error, int[] shape, String name, String shortName,
            boolean separatorIndexIsLastIndex, OperationView view, AbstractInfoNode<?> parentNode,
            AbstractCheckableNode nodeToCheck, int chartNumber, DataAccumulator accumulator) {
        boolean show = false;
        // Operation result names start with the result name, as "integration(exp/img{0}/integral2D_3)"
        // does, and are compared whole. Macro elements split on the first '/': "op/sub/mean" compares
        // "sub/mean".
        int index = (separatorIndexIsLastIndex ? -1 : name.indexOf('/'));
        OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
        if (operationManager != null) {
            String tempName;
            for (String effective : operationManager.getEffectiveResults()) {
                tempName = name;
                if (index > -1) {
                    tempName = tempName.substring(index + 1);
                }
                if (tempName.startsWith(effective)) {
                    show = true;
                    break;
                }
            }
        }
        if (show) {
            showResult(result, error, shape, name, shortName, view, parentNode, nodeToCheck, chartNumber, accumulator);
        }
    }

    /**
     * Routes one result into the accumulator by rank: shape length 0 gives a point, 1 a curve (or
     * a point for a scalar), 2 an image, and 3 or more an image stack. A null shape adds no data.
     * The node to check is queued whenever view and result are non-null, even if nothing was
     * added, and a later entry with the same name replaces the earlier one in the maps.
     */
    @SuppressWarnings("unchecked")
    protected void showResult(Object result, double[] error, int[] shape, String name, String shortName,
            OperationView view, AbstractInfoNode<?> parentNode, AbstractCheckableNode nodeToCheck,
            int chartNumber, DataAccumulator accumulator) {
        if ((view != null) && (result != null)) {
            Object realResult = result;
            IViewScale viewScale = view.getSelectedScale();
            // The scale is asked about the original result, which for macros is still the
            // IMacroElement, before it is unwrapped below; with no selected scale it stays null.
            Object scale = (viewScale == null ? null : viewScale.getScaledData(
                    realResult, shortName, parentNode,
                    ObjectUtils.recoverObject(operationManagerReference)));
            if (realResult instanceof IMacroElement<?>) {
                realResult = ((IMacroElement<?>) realResult).getValue();
            }
            if (shape != null) {
                double[] dRes;
                Map<String, ?> valueMap;
                double[][] value;
                switch (shape.length) {
                    case 0:
                        if (realResult instanceof Number) {
                            showNumberResult((Number) realResult, scale, name, parentNode, accumulator);
                        }
                        break;
                    case 1:
                        dRes = convertData(realResult);
                        if (dRes == null) {
                            if (realResult instanceof Number) {
                                showNumberResult((Number) realResult, scale, name, parentNode, accumulator);
                            }
                        } else {
                            // A curve is stored as rows {x, y} or, with an error array, {x, y,
                            // error}.
                            if (error == null) {
                                value = new double[2][];
                            } else {
                                value = new double[3][];
                            }
                            value[1] = dRes;
                            double[] x;
                            // X values come from the scale when it can be read as a double array;
                            // without a scale, or when extraction throws, they are computed from
                            // the data by ImProUtils.computeCoordinates.
                            if (viewScale == null) {
                                x = ImProUtils.computeCoordinates(dRes);
                            } else if (scale == null) {
                                x = ImProUtils.computeCoordinates(dRes);
                            } else {
                                try {
                                    x = NumberArrayUtils.extractDoubleArray(scale);
                                } catch (Exception e) {
                                    x = ImProUtils.computeCoordinates(dRes);
                                }
                            }
                            value[0] = x;
                            if (error != null) {
                                value[2] = error;
                            }
                            valueMap = accumulator.getChartMap();
                            if (valueMap == null) {
                                valueMap = new LinkedHashMap<>();
                                // The cast is unchecked; the map holds double[][] curves and
                                // double[] points side by side.
                                accumulator.setChartMap((Map<String, Object>) valueMap);
                            }
                            ((Map<String, double[][]>) valueMap).put(name, value);
                        }
                        break;
                    case 2:
                        // Rank-2 data becomes one ScaledData per name for the image viewer; higher
                        // ranks go to the image stack viewer below.
                        valueMap = accumulator.getImageMap();
                        if (valueMap == null) {
                            valueMap = new LinkedHashMap<>();
                            accumulator.setImageMap((Map<String, ScaledData>) valueMap);
                        }
                        ((Map<String, ScaledData>) valueMap).put(name, getScaledData(scale, realResult));
                        break;
                    default:
                        valueMap = accumulator.getImageStackMap();
                        if (valueMap == null) {
                            valueMap = new LinkedHashMap<>();
                            accumulator.setImageStackMap((Map<String, ScaledData>) valueMap);
                        }
                        ((Map<String, ScaledData>) valueMap).put(name, getScaledData(scale, realResult));
                        break;
                }
            }
            Collection<AbstractCheckableNode> toCheck = accumulator.getNodesToCheck();
            if (toCheck == null) {
                toCheck = new LinkedHashSet<>();
                accumulator.setNodesToCheck(toCheck);
            }
            toCheck.add(nodeToCheck);
        }
    }

    /**
     * A scale of IValueConvertor[] wraps the result with those convertors. A scale that is already
     * ScaledData is used as is and the result argument is ignored. Anything else, null included,
     * gives a ScaledData without convertors.
     */
    protected ScaledData getScaledData(Object scale, Object result) {
        ScaledData scaled;
        if (scale instanceof IValueConvertor[]) {
            scaled = new ScaledData(result, (IValueConvertor[]) scale);
        } else if (scale instanceof ScaledData) {
            scaled = (ScaledData) scale;
        } else {
            scaled = new ScaledData(result, null);
        }
        return scaled;
    }

    /**
     * Adds a single point {x, value}, with a null result mapped to MathConst.NAN_FOR_NULL.
     */
    protected void showNumberResult(Number result, Object scale, String name, AbstractInfoNode<?> parentNode,
            DataAccumulator accumulator) {
        Map<String, Object> valueMap = accumulator.getChartMap();
        if (valueMap == null) {
            valueMap = new LinkedHashMap<>();
            accumulator.setChartMap(valueMap);
        }
        double[] value;
        double resValue = (result == null ? MathConst.NAN_FOR_NULL : result.doubleValue());
        // Without a scale, x is the image index of an operation node and 0 for any other parent. A
        // double[] scale supplies x only when it holds exactly one value, e.g. {2.5} with result 7
        // gives {2.5, 7.0}; any other length or scale type gives NAN_FOR_NULL.
        if (scale == null) {
            int imageIndex;
            if (parentNode instanceof OperationNode) {
                imageIndex = ImProUtils.computeImageIndex((OperationNode) parentNode);
            } else {
                imageIndex = 0;
            }
            value = new double[] { imageIndex, resValue };
        } else if (scale instanceof double[]) {
            double[] nb = (double[]) scale;
            value = new double[] { (nb.length != 1 ? MathConst.NAN_FOR_NULL : nb[0]), resValue };
        } else {
            value = new double[] { MathConst.NAN_FOR_NULL, resValue };
        }
        valueMap.put(name, value);
        Collection<String> ids = accumulator.getMarkerIds();
        if (ids == null) {
            ids = new LinkedHashSet<>();
            accumulator.setMarkerIds(ids);
        }
        // Every key already in the chart map joins the marker ids, not only this name, so curves
        // added earlier in the same request are included too.
        ids.addAll(valueMap.keySet());
    }

    /**
     * Recovers the data value of a {@link SoftData}
     * 
     * @param data The {@link SoftData}
     * @return An {@link Object}, or <code>null</code> if <code>data</code> is <code>null</code>
     */
    protected Object extractValue(SoftData<?> data) {
        return (data == null ? null : data.getData());
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractController#getSourceType()
     */
    @Override
    public GenericDescriptor getSourceType() {
        // A fresh descriptor on each call, declaring AbstractData as the accepted source data
        // type.
        return new GenericDescriptor(AbstractData.class);
    }

    /**
     * Adds a {@link Mediator} to this {@link OperationController}
     * 
     * @param mediator The {@link Mediator} to add
     */
    public void addMediator(Mediator<?> mediator) {
        // Mediators added here receive the NumberInformation sent by setIndex and treatData.
        targetDelegate.addMediator(mediator);
    }

    /**
     * Removes a {@link Mediator} from this {@link OperationController}
     * 
     * @param mediator The {@link Mediator} to remove
     */
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    @Override
    public Number getNumberValue() {
        // Autoboxed to Integer.
        return index;
    }

    @Override
    public void setNumberValue(Number value) {
        // Null resets to 0 and fractions are truncated by intValue, e.g. 4.9 becomes 4; going
        // through setIndex means mediators hear only of a real change.
        setIndex((value == null ? 0 : value.intValue()));
    }

    @Override
    public void operationCalculationChanged(OperationEvent event) {
        // After interception, the event data is indexed and handed to the view remembered for the
        // source calculator. Events without a source, or whose calculator has no remembered view,
        // stop after interception.
        if (event != null) {
            IOperationCalculator calculator = event.getSource();
            if (calculator != null) {
                OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
                if (operationManager != null) {
                    // While a map is made, the map calculator gathers the other calculators' data
                    // (it lets its own map through)
                    for (IOperationCalculator interceptor : operationManager.getOperationCalculators()) {
                        // If the source calculator is itself listed as such an interceptor, it
                        // receives its own event too.
                        if ((interceptor instanceof IDataInterceptor)
                                && !((IDataInterceptor) interceptor).canTransmitDataToView()) {
                            ((IDataInterceptor) interceptor).interceptData(event);
                        }
                    }
                }
                OperationView operationView = viewAssociation.get(calculator);
                if (operationView != null) {
                    transmitDataToOperationView(calculator, event.getData(), operationView);
                }
            }
        }
    }

    /**
     * Collects everything one applyChange call will apply. All fields start null and the show
     * methods create each collection on first use, so applyChange reads null as nothing of that
     * kind. A new accumulator is made for each call.
     */
    protected static class DataAccumulator {

        /**
         * Keys are display names; values are double[][] curves from showResult or double[] points
         * from showNumberResult.
         */
        private Map<String, Object> chartMap;
        private Map<String, ScaledData> imageMap;
        private Map<String, ScaledData> imageStackMap;
        private Collection<Fit> fitData;
        private Collection<ResultCurvesData> resultCurvesData;
        /**
         * Chart keys that get markers activated after the chart data is displayed.
         */
        private Collection<String> markerIds;
        private Collection<String> toHide;
        /**
         * Both node sets are LinkedHashSets when created by the show methods, so each node appears
         * once, in queuing order.
         */
        private Collection<AbstractCheckableNode> nodesToCheck;
        private Collection<AbstractCheckableNode> nodesToUnCheck;

        public DataAccumulator() {
            super();
            chartMap = null;
            imageMap = null;
            imageStackMap = null;
            fitData = null;
            resultCurvesData = null;
            markerIds = null;
            toHide = null;
            nodesToCheck = null;
            nodesToUnCheck = null;
        }

        public Map<String, Object> getChartMap() {
            return chartMap;
        }

        public void setChartMap(Map<String, Object> chartMap) {
            this.chartMap = chartMap;
        }

        public Map<String, ScaledData> getImageMap() {
            return imageMap;
        }

        public void setImageMap(Map<String, ScaledData> imageMap) {
            this.imageMap = imageMap;
        }

        public Map<String, ScaledData> getImageStackMap() {
            return imageStackMap;
        }

        public void setImageStackMap(Map<String, ScaledData> imageStackMap) {
            this.imageStackMap = imageStackMap;
        }

        public Collection<Fit> getFitData() {
            return fitData;
        }

        public void setFitData(Collection<Fit> fitData) {
            this.fitData = fitData;
        }

        public Collection<ResultCurvesData> getResultCurvesData() {
            return resultCurvesData;
        }

        public void setResultCurvesData(Collection<ResultCurvesData> resultCurvesData) {
            this.resultCurvesData = resultCurvesData;
        }

        public Collection<String> getMarkerIds() {
            return markerIds;
        }

        public void setMarkerIds(Collection<String> markerIds) {
            this.markerIds = markerIds;
        }

        public Collection<String> getToHide() {
            return toHide;
        }

        public void setToHide(Collection<String> toHide) {
            this.toHide = toHide;
        }

        public Collection<AbstractCheckableNode> getNodesToCheck() {
            return nodesToCheck;
        }

        public void setNodesToCheck(Collection<AbstractCheckableNode> nodesToCheck) {
            this.nodesToCheck = nodesToCheck;
        }

        public Collection<AbstractCheckableNode> getNodesToUnCheck() {
            return nodesToUnCheck;
        }

        public void setNodesToUnCheck(Collection<AbstractCheckableNode> nodesToUnCheck) {
            this.nodesToUnCheck = nodesToUnCheck;
        }
    }

    /**
     * Mutable holder for one OperationNode, empty until setNode is called. As a non-static inner
     * class, each instance keeps a reference to its enclosing controller.
     */
    protected class NodeOperationCover {

        private OperationNode node;

        public NodeOperationCover() {
            super();
            node = null;
        }

        public OperationNode getNode() {
            return node;
        }

        public void setNode(OperationNode node) {
            this.node = node;
        }

    }

}
