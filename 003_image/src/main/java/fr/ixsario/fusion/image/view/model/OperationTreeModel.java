package fr.ixsario.fusion.image.view.model;

import fr.ixsario.cdma.box.view.tree.node.ObjectNode;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.comparator.AOperationIndexComparator;
import fr.ixsario.fusion.image.comparator.OperationIndexComparator;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.AbstractMacroResultNode;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.FitResultNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.fusion.image.view.node.ResultCurveNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.model.SortTreeModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A {@link SortTreeModel} dedicated to operation display
 */
public class OperationTreeModel extends SortTreeModel {

    private static final long serialVersionUID = -2431466009175591172L;

    private final MessageManager messageManager;
    private final String applicationId;
    private final WeakReference<OperationManager> operationManagerReference;
    /**
     * Maps each CalculationData to the info node that shows it, so a data object can be turned
     * into its tree node without walking the tree. Entries are added by insertNodeInto and by the
     * rebinding in the recover methods. They are dropped by removeNodeFromParent and removeData. A
     * ConcurrentHashMap rejects null keys and values, which is why every get, put and remove on it
     * is guarded by a null check.
     */
    private final Map<CalculationData, AbstractInfoNode<?>> dataMap;

    public OperationTreeModel(MessageManager messageManager, String applicationId, OperationManager operationManager) {
        // The root is a plain DefaultMutableTreeNode labelled with a localized message, and
        // origin, macro, fit and result-curve nodes hang directly below it.
        super(new DefaultMutableTreeNode(messageManager.getMessage("ImPro.Menu.Operations")));
        this.messageManager = messageManager;
        this.applicationId = applicationId;
        // The manager is held through a WeakReference, so this model does not keep it reachable. A
        // null manager leaves the reference null.
        operationManagerReference = operationManager == null ? null : new WeakReference<OperationManager>(
                operationManager);
        dataMap = new ConcurrentHashMap<CalculationData, AbstractInfoNode<?>>();
        setComparator(new OperationIndexComparator(messageManager));
    }

    @Override
    public void setComparator(Comparator<DefaultMutableTreeNode> comparator) {
        // Any other comparator type is silently ignored and the previous comparator stays in
        // place. This keeps the cast in insertNodeInto from failing.
        if ((comparator == null) || (comparator instanceof AOperationIndexComparator)) {
            super.setComparator(comparator);
        }
    }

    @Override
    public DefaultMutableTreeNode getRoot() {
        return (DefaultMutableTreeNode) super.getRoot();
    }

    /**
     * Removes a {@link DefaultMutableTreeNode} from the {@link OperationTreeModel}
     * 
     * @param node The {@link DefaultMutableTreeNode} to remove
     */
    public void removeNode(DefaultMutableTreeNode node) {
        removeNode(node, false);
    }

    /**
     * Removes several {@link DefaultMutableTreeNode} from the {@link OperationTreeModel}
     * 
     * @param nodes The {@link DefaultMutableTreeNode}s to remove
     */
    public void removeNodes(DefaultMutableTreeNode... nodes) {
        removeNodes(false, nodes);
    }

    /**
     * Removes several {@link DefaultMutableTreeNode} from the {@link OperationTreeModel}
     * 
     * @param nodeList The {@link DefaultMutableTreeNode}s to remove
     */
    public void removeNodes(Collection<? extends DefaultMutableTreeNode> nodeList) {
        if (nodeList != null) {
            removeNodes(false,
                    nodeList.toArray(new DefaultMutableTreeNode[nodeList.size()]));
        }
    }

    /**
     * Removes a {@link DefaultMutableTreeNode} from the {@link OperationTreeModel}.
     * 
     * @param node The {@link DefaultMutableTreeNode} to remove
     * @param noDistinction Whether {@link MacroResultNode}s should be removed too
     */
    protected void removeNode(DefaultMutableTreeNode node, boolean noDistinction) {
        if (node != null) {
            boolean removeParent = true;
            // With noDistinction false, a MacroResultNode passed in directly is left alone.
            // Recursive calls pass true, so result nodes under a removed node are always removed
            // with it.
            if (noDistinction || !(node instanceof MacroResultNode)) {
                // Children are removed first and each through removeNode, so their dataMap entries
                // and clean calls are handled before this node is detached. The snapshot is needed
                // because every removal shifts the remaining child indices.
                if (node.getChildCount() > 0) {
                    // avoid concurrent modification exception
                    List<DefaultMutableTreeNode> toRemove = new ArrayList<DefaultMutableTreeNode>();
                    for (int i = 0; i < node.getChildCount(); i++) {
                        toRemove.add((DefaultMutableTreeNode) node.getChildAt(i));
                    }
                    for (DefaultMutableTreeNode child : toRemove) {
                        removeNode(child, true);
                    }
                    toRemove.clear();
                }
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                if (parent != null) {
                    try {
                        removeNodeFromParent(node);
                    }
                    catch (Exception e) {
                        // if an error occurs here, reload the whole tree
                        reload();
                    }
                }
                // clean runs only after the node has left the tree.
                if (node instanceof ObjectNode) {
                    ((ObjectNode) node).clean();
                }
                else if (node instanceof MacroResultNode) {
                    ((MacroResultNode) node).clean();
                }
                // A fit node's parent is the node of its Y link, not a grouping node, so emptying
                // it must not cascade into removing that parent.
                if (node instanceof FitNode) {
                    removeParent = false;
                }
                // This cascades upward: an origin node left without operations is removed as well.
                // The root has no parent, so the cascade stops there.
                if (removeParent) {
                    if ((parent != null) && (parent.getChildCount() == 0)) {
                        removeNode(parent, true);
                    }
                }
            }
        }
    }

    /**
     * Removes several {@link DefaultMutableTreeNode} from the {@link OperationTreeModel}.
     * 
     * @param nodes The {@link DefaultMutableTreeNode}s to remove
     * @param noDistinction Whether {@link MacroResultNode}s should be removed too
     */
    protected void removeNodes(boolean noDistinction, DefaultMutableTreeNode... nodes) {
        if (nodes != null) {
            for (DefaultMutableTreeNode node : nodes) {
                boolean removeParent = true;
                if ((node != null) && (noDistinction || !(node instanceof MacroResultNode))) {
                    if (node.getChildCount() > 0) {
                        // avoid concurrent modification exception
                        List<DefaultMutableTreeNode> toRemove = new ArrayList<DefaultMutableTreeNode>();
                        for (int i = 0; i < node.getChildCount(); i++) {
                            toRemove.add((DefaultMutableTreeNode) node.getChildAt(i));
                        }
                        for (DefaultMutableTreeNode child : toRemove) {
                            removeNode(child, true);
                        }
                        toRemove.clear();
                    }
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                    if (parent != null) {
                        // removeNodeFromParent fires the model event, so the tree drops the row.
                        removeNodeFromParent(node);
                    }
                    removeData(node);
                    if (node instanceof ObjectNode) {
                        ((ObjectNode) node).clean();
                    }
                    else if (node instanceof AbstractMacroResultNode) {
                        ((AbstractMacroResultNode<?>) node).clean();
                    }
                    // A fit node's parent is the node of its Y link, so emptying it must not
                    // cascade into removing that parent.
                    if (node instanceof FitNode) {
                        removeParent = false;
                    }
                    if (removeParent) {
                        if ((parent != null) && (parent.getChildCount() == 0)) {
                            removeNodes(true, parent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes data from <code>dataMap</code>
     * 
     * @param node The {@link DefaultMutableTreeNode} that needs its data removed
     */
    protected void removeData(DefaultMutableTreeNode node) {
        if (node != null) {
            if (node instanceof AbstractInfoNode) {
                // The entries of the node and of all its descendants are removed, and the tree
                // itself is left untouched.
                CalculationData data = (CalculationData) ((AbstractInfoNode<?>) node).getData();
                if (data != null) {
                    dataMap.remove(data);
                }
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                removeData((DefaultMutableTreeNode) node.getChildAt(i));
            }
        }
    }

    /**
     * Returns whether this {@link OperationTreeModel} contains a {@link AbstractInfoNode} holding the given {@link CalculationData}.
     * 
     * @param data The {@link CalculationData} to search
     * @return A boolean value: <code>true</code> if the {@link OperationTreeModel} contains a {@link AbstractInfoNode} holding the given {@link CalculationData}, <code>false</code>
     *         otherwise.
     */
    public boolean hasNode(CalculationData data) {
        boolean hasNode;
        if (data == null) {
            hasNode = false;
        }
        else {
            // Only data registered through this model is found here. Lookup goes by the data's
            // equality, not by its identity.
            hasNode = dataMap.get(data) != null;
        }
        return hasNode;
    }

    /**
     * Retrieves or creates a {@link MacroResultNode}
     * 
     * @param displayedName The {@link MacroResultNode}'s displayed name (user object)
     * @param name The {@link MacroResultNode}'s {@link MacroResultNode#getName()}
     * @param index The {@link MacroResultNode}'s {@link MacroResultNode#getIndex()}
     * @param parent The {@link DefaultMutableTreeNode} that contains the {@link MacroResultNode}
     * @return A {@link MacroResultNode}
     */
    protected MacroResultNode recoverMacroResultNode(final String displayedName, final String name, final int index,
            final DefaultMutableTreeNode parent) {
        MacroResultNode resultNode = null;
        if ((name != null) && (parent != null)) {
            // Existing nodes are scanned from the last child backwards, and the first match wins.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                TreeNode child = parent.getChildAt(i);
                if (child instanceof MacroResultNode) {
                    MacroResultNode tmp = (MacroResultNode) child;
                    // Several result nodes can share the same name and index and differ only by
                    // their displayed name, so all three must match for a node to be reused.
                    if (ObjectUtils.sameObject(tmp.getName(), name) && (index == tmp.getIndex())
                            && ObjectUtils.sameObject(tmp.getUserObject(), displayedName)) {
                        resultNode = tmp;
                        break;
                    }
                }
            }
            if (resultNode == null) {
                resultNode = new MacroResultNode(displayedName, name, index);
                // An insertion failure is not propagated. The parent's subtree is reloaded, and if
                // that fails as well, the whole tree is reloaded. The new node is returned in
                // either case.
                try {
                    insertNodeInto(resultNode, parent, parent.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(parent);
                    }
                    catch (Exception e2) {
                        // if an error occurs, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return resultNode;
    }

    /**
     * Retrieves or creates a {@link FitResultNode}
     * 
     * @param displayedName The {@link FitResultNode}'s displayed name (user object)
     * @param name The {@link FitResultNode}'s {@link FitResultNode#getName()}
     * @param index The {@link FitResultNode}'s {@link FitResultNode#getIndex()}
     * @param parent The {@link FitNode} that contains the {@link FitResultNode}
     * @return A {@link FitResultNode}
     */
    protected FitResultNode recoverFitResultNode(final String displayedName, final String name, final int index,
            final FitNode parent) {
        FitResultNode resultNode = null;
        if ((name != null) && (parent != null)) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                TreeNode child = parent.getChildAt(i);
                if (child instanceof FitResultNode) {
                    FitResultNode tmp = (FitResultNode) child;
                    if (ObjectUtils.sameObject(tmp.getName(), name) && (index == tmp.getIndex())
                            && ObjectUtils.sameObject(tmp.getUserObject(), displayedName)) {
                        resultNode = tmp;
                        break;
                    }
                }
            }
            if (resultNode == null) {
                resultNode = new FitResultNode(displayedName, name, index);
                try {
                    insertNodeInto(resultNode, parent, parent.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(parent);
                    }
                    catch (Exception e2) {
                        // if an error occurs, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return resultNode;
    }

    /**
     * Retrieves or creates an {@link OriginNode}
     * 
     * @param parentNode The {@link OriginNode}'s parent
     * @param origin The {@link OriginNode}'s origin
     * @param shortOrigin The {@link OriginNode}'s short origin
     * @return An {@link OriginNode}
     */
    protected OriginNode recoverOriginNode(DefaultMutableTreeNode parentNode, String origin, String shortOrigin) {
        OriginNode originNode = null;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            if (node instanceof OriginNode) {
                OriginNode tmp = (OriginNode) node;
                // Origin nodes are matched by origin alone. shortOrigin is only used when a new
                // node is created.
                if (ObjectUtils.sameObject(tmp.getOrigin(), origin)) {
                    originNode = tmp;
                    break;
                }
            }
        }
        if (originNode == null) {
            originNode = new OriginNode(origin, shortOrigin);
            try {
                insertNodeInto(originNode, parentNode, parentNode.getChildCount());
            }
            catch (Exception e) {
                try {
                    reload(parentNode);
                }
                catch (Exception e2) {
                    // if an error occurs, reload the whole tree
                    reload();
                }
            }
        }
        return originNode;
    }

    /**
     * Retrieves or creates an {@link OriginNode} directly under the root node.
     * 
     * @param origin The {@link OriginNode}'s origin
     * @param shortOrigin The {@link OriginNode}'s short origin
     * @return An {@link OriginNode}
     */
    protected OriginNode recoverOriginNode(String origin, String shortOrigin) {
        return recoverOriginNode(getRoot(), origin, shortOrigin);
    }

    /**
     * Retrieves or creates an {@link OperationNode}
     * 
     * @param operation The {@link OperationData} the {@link OperationNode} should hold
     * @return An {@link OperationNode}
     */
    protected OperationNode recoverOperationNode(OperationData operation) {
        OperationNode operationNode = null;
        if (operation != null) {
            // Operations are grouped under an origin node keyed by the experiment URI. The
            // experiment string is used only as the short origin when that node is first created.
            OriginNode parentNode = recoverOriginNode(operation.getExperimentURI(), operation.getExperiment());
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                final TreeNode child = parentNode.getChildAt(i);
                if (child instanceof OperationNode) {
                    OperationNode tempNode = (OperationNode) child;
                    if (ObjectUtils.sameObject(operation, tempNode.getData())) {
                        operationNode = tempNode;
                        // The stored data is equal but is a different instance, so the node is
                        // rebound to the new one. The old key is removed before the put because a
                        // put on an equal key keeps the existing key object. Without the removal
                        // the map would stay keyed by the stale instance.
                        if (operation != tempNode.getData()) {
                            OperationData old = tempNode.getData();
                            if (old != null) {
                                dataMap.remove(old);
                            }
                            tempNode.setData(operation);
                            dataMap.put(operation, tempNode);
                            tempNode.buildResultLinks();
                        }
                        break;
                    }
                }
            }
            if (operationNode == null) {
                operationNode = new OperationNode(operation.getFullName(), operation);
                operationNode.buildResultLinks();
                try {
                    insertNodeInto(operationNode, parentNode, parentNode.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(parentNode);
                    }
                    catch (Exception e2) {
                        // if an error occurs here, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return operationNode;
    }

    /**
     * Retrieves or creates a {@link ResultCurveNode}
     * 
     * @param resultCurves The {@link ResultCurvesData} the {@link ResultCurveNode} should hold
     * @return A {@link ResultCurveNode}
     */
    protected ResultCurveNode recoverResultCurvesNode(ResultCurvesData resultCurves) {
        ResultCurveNode resultCurvesNode = null;
        if (resultCurves != null) {
            DefaultMutableTreeNode parentNode = getRoot();
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                final TreeNode child = parentNode.getChildAt(i);
                if (child instanceof ResultCurveNode) {
                    ResultCurveNode tempNode = (ResultCurveNode) child;
                    ResultCurvesData dataToCompare = tempNode.getData();
                    if (dataToCompare != null) {
                        Collection<String> ids = resultCurves.getPersistingKeys();
                        Collection<String> idsToCompare = dataToCompare.getPersistingKeys();
                        // Two result-curve data sets denote the same node when their persisting
                        // keys have the same size, every stored key is among the new ones, and
                        // their id suffixes are equal. The order of the keys does not matter.
                        if ((ids != null) && (idsToCompare != null) && (ids.size() == idsToCompare.size())
                                && ObjectUtils.sameObject(resultCurves.getIdSuffix(), dataToCompare.getIdSuffix())) {
                            boolean found = true;
                            for (String id : idsToCompare) {
                                if (!ids.contains(id)) {
                                    found = false;
                                    break;
                                }
                            }
                            if (found) {
                                resultCurvesNode = tempNode;
                                if (resultCurves != tempNode.getData()) {
                                    ResultCurvesData old = tempNode.getData();
                                    if (old != null) {
                                        dataMap.remove(old);
                                    }
                                    tempNode.setData(resultCurves);
                                    dataMap.put(resultCurves, tempNode);
                                    tempNode.buildResultLinks();
                                }
                                break;
                            }
                        }
                    }
                }
            }
            if (resultCurvesNode == null) {
                resultCurvesNode = new ResultCurveNode(resultCurves.getFullName(), resultCurves);
                resultCurvesNode.buildResultLinks();
                try {
                    insertNodeInto(resultCurvesNode, parentNode, parentNode.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(parentNode);
                    }
                    catch (Exception e2) {
                        // if an error occurs here, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return resultCurvesNode;
    }

    /**
     * Retrieves or creates a {@link MacroNode}
     * 
     * @param macroData The {@link MacroData} the {@link MacroNode} should hold
     * @return A {@link MacroNode}
     */
    protected MacroNode recoverMacroNode(MacroData macroData) {
        MacroNode macroNode = null;
        // A macro data without a macro gives null, and addMacroInTree then adds no results.
        if ((macroData != null) && (macroData.getMacro() != null)) {
            DefaultMutableTreeNode parentNode = getRoot();
            for (int i = parentNode.getChildCount() - 1; i >= 0; i--) {
                TreeNode child = parentNode.getChildAt(i);
                if (child instanceof MacroNode) {
                    MacroNode tempNode = (MacroNode) child;
                    if (ObjectUtils.sameObject(tempNode.getData(), macroData)) {
                        macroNode = tempNode;
                        // Same rebinding as for operations. The displayed name is also refreshed,
                        // because it is built from the macro data.
                        if (macroData != tempNode.getData()) {
                            MacroData old = tempNode.getData();
                            if (old != null) {
                                dataMap.remove(old);
                            }
                            tempNode.setData(macroData);
                            dataMap.put(macroData, tempNode);
                            tempNode.setUserObject(macroData.getFullName());
                            tempNode.buildResultLinks();
                        }
                        break;
                    }
                }
            }
            if (macroNode == null) {
                macroNode = new MacroNode(macroData.getFullName(), macroData,
                        messageManager.getMessage("ImPro.Data.Unsortable"),
                        (OperationManager) ObjectUtils.recoverObject(operationManagerReference));
                macroNode.buildResultLinks();
                try {
                    insertNodeInto(macroNode, parentNode, parentNode.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(parentNode);
                    }
                    catch (Exception e2) {
                        // if an error occurs here, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return macroNode;
    }

    /**
     * Retrieves or creates a {@link FitNode}
     * 
     * @param fit The {@link Fit} the {@link FitNode} should hold
     * @return A {@link FitNode}
     */
    protected FitNode recoverFitNode(Fit fit) {
        FitNode fitNode = null;
        OperationManager operationManager = (OperationManager) ObjectUtils.recoverObject(operationManagerReference);
        if ((fit != null) && (fit.getMacro() != null)) {
            DefaultMutableTreeNode rootNode = getRoot();
            DefaultMutableTreeNode parentNode = getCorrespondingNode(ImProFitUtils.getYLinkFromFit(fit,
                    operationManager));
            // Existing fit nodes are looked up among the direct children of the node that dataMap
            // holds for the fit's Y link, where a new one is inserted.
            DefaultMutableTreeNode searchNode = parentNode == null ? rootNode : parentNode;
            for (int i = 0; i < searchNode.getChildCount(); i++) {
                TreeNode child = searchNode.getChildAt(i);
                if (child instanceof FitNode) {
                    FitNode tempNode = (FitNode) child;
                    if (ObjectUtils.sameObject(tempNode.getData(), fit)) {
                        fitNode = tempNode;
                        // Same rebinding as for operations. The displayed name is also refreshed
                        // from the new fit.
                        if (fit != tempNode.getData()) {
                            Fit old = tempNode.getData();
                            if (old != null) {
                                dataMap.remove(old);
                            }
                            tempNode.setData(fit);
                            dataMap.put(fit, tempNode);
                            tempNode.setUserObject(fit.getFullName());
                            tempNode.buildResultLinks();
                        }
                        break;
                    }
                }
            }
            if (fitNode == null) {
                fitNode = new FitNode(fit.getFullName(), fit,
                        messageManager.getMessage("ImPro.Data.Unsortable"), operationManager);
                fitNode.buildResultLinks();
                try {
                    insertNodeInto(fitNode, parentNode, parentNode.getChildCount());
                }
                catch (Exception e) {
                    try {
                        reload(rootNode);
                    }
                    catch (Exception e2) {
                        // if an error occurs here, reload the whole tree
                        reload();
                    }
                }
            }
        }
        return fitNode;
    }

    /**
     * Adds an {@link OperationData} in this tree
     * 
     * @param operation The {@link OperationData} to add
     * @return The {@link OperationNode} that represents the {@link OperationData} in this tree
     */
    public synchronized OperationNode addOperationInTree(OperationData operation) {
        // When the root had no children before this call, the whole tree is reloaded after the
        // insertion instead of relying only on the single insertion event.
        boolean reload = getRoot().getChildCount() == 0;
        OperationNode operationNode = recoverOperationNode(operation);
        if (reload) {
            reload();
        }
        return operationNode;
    }

    /**
     * Adds a {@link ResultCurvesData} in this tree
     * 
     * @param resultCurve The {@link ResultCurvesData} to add
     * @return The {@link ResultCurveNode} that represents the {@link ResultCurvesData} in this tree
     */
    public synchronized ResultCurveNode addResultCurveInTree(ResultCurvesData resultCurve) {
        boolean reload = getRoot().getChildCount() == 0;
        ResultCurveNode resultCurvesNode = recoverResultCurvesNode(resultCurve);
        if (reload) {
            reload();
        }
        return resultCurvesNode;
    }

    /**
     * Adds a {@link MacroData} in this tree
     * 
     * @param macroData The {@link MacroData} to add
     * @return The {@link MacroNode} that represents the {@link MacroData} in this tree
     */
    public synchronized MacroNode addMacroInTree(MacroData macroData) {
        MacroNode macroNode = recoverMacroNode(macroData);
        if (macroNode != null) {
            addMacroResultsInNode(macroNode);
        }
        return macroNode;
    }

    /**
     * Adds a {@link Fit} in this tree
     * 
     * @param fit The {@link Fit} to add
     * @return The {@link FitNode} that represents the {@link Fit} in this tree
     */
    public synchronized FitNode addFitInTree(Fit fit) {
        FitNode fitNode = recoverFitNode(fit);
        if (fitNode != null) {
            addFitResultsInNode(fitNode);
        }
        return fitNode;
    }

    /**
     * Handles the adding of a {@link MacroInteractable} in a {@link MacroNode}
     * 
     * @param result The {@link MacroInteractable}
     * @param macro The {@link AbstractMacro} that owns the {@link MacroInteractable}
     * @param index The index of the {@link MacroInteractable} in the list of the {@link AbstractMacro}'s results
     * @param sortedLinks The sorted {@link ResultLink}s, per result index
     * @param macroNode The {@link MacroNode} in which the {@link MacroInteractable} will be added
     * @param toKeep The {@link List} of {@link DefaultMutableTreeNode}s that must not be deleted at the end of the calculations
     * @param addSubNode Whether to add a new sub {@link MacroResultNode} for this {@link MacroInteractable}
     */
    protected void addResultInNode(MacroInteractable<?> result, AbstractMacro macro, int index,
            List<Map<String, List<ResultLink>>> sortedLinks, MacroNode macroNode,
            List<DefaultMutableTreeNode> toKeep, boolean addSubNode) {
        if (result instanceof MacroInteractableList) {
            String name;
            DefaultMutableTreeNode parent;
            if (addSubNode) {
                // For example, index 3 gives the sub-node name "result 3", which also becomes the
                // name part of its child result nodes.
                name = new StringBuilder("result ").append(index)
                        .toString();
                MacroResultNode child = recoverMacroResultNode(name, name, index, macroNode);
                // The sub-node is kept even if it ends up with no children.
                toKeep.add(child);
                parent = child;
            }
            else {
                name = "";
                parent = macroNode;
            }
            // sortedLinks must hold an entry for every result index passed here. A null entry adds
            // nothing, so any existing children for that result are dropped by
            // cleanUndesiredNodes.
            Map<String, List<ResultLink>> sorted = sortedLinks.get(index);
            if (sorted != null) {
                addSortedMacroNodes(name, sorted, index, macroNode, parent, toKeep,
                        !addSubNode && ((macro.getResults().length == 1) || (countDisplayableResults(macro) == 1)));
            }
        }
    }

    /**
     * Every result counts, but a filtered-input macro's results count only when displayable.
     */
    protected int countDisplayableResults(AbstractMacro macro) {
        int count = 0;
        for (int i = 0; i < macro.getResults().length; i++) {
            if (!(macro instanceof IFilteredInputMacro) || ((IFilteredInputMacro) macro).isResultDisplayable(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Retrieves all of the results from a {@link MacroData} and categorizes them in {@link MacroNode} or {@link MacroResultNode}s
     * 
     * @param macroNode The {@link MacroNode} in which the results will be added
     */
    protected void addMacroResultsInNode(MacroNode macroNode) {
        if ((macroNode != null) && (macroNode.getData() != null)) {
            MacroData macroData = macroNode.getData();
            List<Map<String, List<ResultLink>>> sortedLinks = macroNode.getSortedResultLinks();
            if ((macroData != null) && (macroData.getMacro() != null)) {
                AbstractMacro macro = macroData.getMacro();
                if (macro.getResults() != null) {
                    List<DefaultMutableTreeNode> toKeep = new ArrayList<DefaultMutableTreeNode>();
                    // Treatment differs according to the length of the result array
                    // (if it is 1, the node will be named after the link's name)
                    if (macro.getResults().length == 1) {
                        // With a single result, no sub-node is created and a single sort key may
                        // replace the macro node's displayed name.
                        addResultInNode(macro.getResults()[0], macro, 0, sortedLinks, macroNode,
                                toKeep, false);
                    }
                    else {
                        // For a filtered-input macro, only displayable results are shown, and they
                        // sit directly under the macro node without a "result i" sub-node. Only a
                        // single displayable result may rename the macro node.
                        if (macro instanceof IFilteredInputMacro) {
                            IFilteredInputMacro selectiveResultsMacro = (IFilteredInputMacro) macro;
                            for (int i = 0; i < macro.getResults().length; i++) {
                                if (selectiveResultsMacro.isResultDisplayable(i)) {
                                    addResultInNode(macro.getResults()[i], macro, i, sortedLinks,
                                            macroNode, toKeep, false);
                                }
                            }
                        }
                        else {
                            // Otherwise each result gets its own "result i" sub-node, for example
                            // "result 0", "result 1", and its sorted entries go under that
                            // sub-node.
                            for (int i = 0; i < macro.getResults().length; i++) {
                                addResultInNode(macro.getResults()[i], macro, i, sortedLinks,
                                        macroNode, toKeep, true);
                            }
                        }
                    }
                    // Only direct children of the macro node are checked against toKeep, so this
                    // pass must run after every result has been recovered.
                    cleanUndesiredNodes(macroNode, toKeep);
                }
            }
        }
    }

    /**
     * Retrieves all of the results from a {@link Fit} and categorizes them in {@link FitNode} or {@link FitResultNode}s
     * 
     * @param fitNode The {@link FitNode} in which the results will be added
     */
    protected void addFitResultsInNode(FitNode fitNode) {
        if ((fitNode != null) && (fitNode.getData() != null)) {
            Fit macroData = fitNode.getData();
            List<Map<String, List<ResultLink>>> sortedLinks = fitNode.getSortedResultLinks();
            if ((macroData != null) && (macroData.getMacro() != null)) {
                AbstractMacro macro = macroData.getMacro();
                if (macro.getResults() != null) {
                    List<DefaultMutableTreeNode> toKeep = new ArrayList<DefaultMutableTreeNode>();
                    // treatment differs according to the length of the result array
                    // (if it is 1, the node will be named after the link's name)
                    if (macro.getResults().length == 1) {
                        if (macro.getResults()[0] instanceof MacroInteractableList) {
                            Map<String, List<ResultLink>> sorted = sortedLinks.get(0);
                            if (sorted != null) {
                                // A single-result fit may take its single sort key as the fit
                                // node's displayed name.
                                addSortedFitNodes("", sorted, 0, fitNode, toKeep,
                                        true);
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < macro.getResults().length; i++) {
                            if (macro.getResults()[i] instanceof MacroInteractableList) {
                                StringBuilder nameBuilder = new StringBuilder("result ");
                                nameBuilder.append(i);
                                String name = nameBuilder.toString();
                                Map<String, List<ResultLink>> sorted = sortedLinks.get(i);
                                if (sorted != null) {
                                    // Every result in this branch is passed with result index 0,
                                    // and its "result i" name is used as the display prefix. No
                                    // sub-node is created for fits.
                                    addSortedFitNodes(name, sorted, 0, fitNode, toKeep, false);
                                }
                            }
                        }
                    }
                    cleanUndesiredNodes(fitNode, toKeep);
                }
            }
        }
    }

    /**
     * Adds or creates sorted {@link MacroResultNode}s
     * 
     * @param name The name of the result index
     * @param sorted The sorted names and links
     * @param resultIndex The index of the result
     * @param macroNode The {@link MacroNode} that contains the {@link MacroResultNode}s
     * @param parentNode The direct parent {@link DefaultMutableTreeNode} of the {@link MacroResultNode}s
     * @param toKeep The {@link List} of {@link DefaultMutableTreeNode}s that must not be deleted at the end of the calculations
     * @param canReplace Whether, if the number of sorted names is 1, it may replace its parent {@link MacroNode}'s name
     */
    protected void addSortedMacroNodes(String name, Map<String, List<ResultLink>> sorted, int resultIndex,
            MacroNode macroNode, DefaultMutableTreeNode parentNode, List<DefaultMutableTreeNode> toKeep,
            boolean canReplace) {
        boolean replaced = false;
        Set<String> keys = sorted.keySet();
        if (canReplace && (keys.size() == 1)) {
            StringBuilder nameBuilder = new StringBuilder(keys.iterator().next());
            try {
                macroNode.getData().appendSeparatorAndIndexToAppendable(nameBuilder);
                replaced = true;
            }
            catch (final Exception e) {
                replaced = false; // in this case fall back to displayed names
                Logger.getLogger(applicationId).log(Level.WARNING, "Failed to compute replacement name", e);
            }
            // When the single key renames the macro node itself, no MacroResultNode is added to
            // toKeep. cleanUndesiredNodes will then remove any result children of this parent left
            // from an earlier pass.
            if (replaced) {
                macroNode.setUserObject(nameBuilder.toString());
                reload(macroNode);
            }
        }
        // Displayed names combine the result name and the key. For example, name "result 2" with
        // key "peak" gives "result 2 __ peak", while the node's name stays "result 2" and its
        // index stays the result index. With an empty name the displayed name is just the key.
        if (!replaced) {
            for (String key : keys) {
                StringBuilder displayedNameBuilder = new StringBuilder(name);
                if (displayedNameBuilder.length() > 0) {
                    displayedNameBuilder.append(" __ ");
                }
                displayedNameBuilder.append(key);
                MacroResultNode resultNode = recoverMacroResultNode(displayedNameBuilder.toString(), name,
                        resultIndex, parentNode);
                toKeep.add(resultNode);
            }
        }
    }

    /**
     * Adds or creates sorted {@link FitResultNode}s
     * 
     * @param name The name of the result index
     * @param sorted The sorted names and links
     * @param resultIndex The index of the result
     * @param fitNode The {@link FitNode} that contains the {@link FitResultNode}s
     * @param toKeep The {@link List} of {@link DefaultMutableTreeNode}s that must not be deleted at the end of the calculations
     * @param canReplace Whether, if the number of sorted names is 1, it may replace its parent {@link FitNode}'s name
     */
    protected void addSortedFitNodes(String name, Map<String, List<ResultLink>> sorted, int resultIndex,
            FitNode fitNode, List<DefaultMutableTreeNode> toKeep, boolean canReplace) {
        boolean replaced = false;
        Set<String> keys = sorted.keySet();
        if (canReplace && (keys.size() == 1)) {
            StringBuilder nameBuilder = new StringBuilder(keys.iterator().next());
            try {
                fitNode.getData().appendSeparatorAndIndexToAppendable(nameBuilder);
                replaced = true;
            }
            catch (final Exception e) {
                replaced = false; // in this case fall back to displayed names
                Logger.getLogger(applicationId).log(Level.WARNING, "Failed to compute replacement name", e);
            }
            if (replaced) {
                fitNode.setUserObject(nameBuilder.toString());
                reload(fitNode);
            }
        }
        if (!replaced) {
            for (String key : keys) {
                StringBuilder displayedNameBuilder = new StringBuilder(name);
                if (displayedNameBuilder.length() > 0) {
                    displayedNameBuilder.append(" __ ");
                }
                displayedNameBuilder.append(key);
                FitResultNode resultNode = recoverFitResultNode(displayedNameBuilder.toString(), name,
                        resultIndex, fitNode);
                toKeep.add(resultNode);
            }
        }
    }

    /**
     * Makes sure there are no remaining children of a {@link DefaultMutableTreeNode} that should not be here anymore
     * 
     * @param parentNode The parent {@link DefaultMutableTreeNode}
     * @param toKeep The children that must be kept
     */
    protected void cleanUndesiredNodes(DefaultMutableTreeNode parentNode, List<? extends DefaultMutableTreeNode> toKeep) {
        if ((parentNode != null) && (toKeep != null)) {
            List<DefaultMutableTreeNode> toRemove = new ArrayList<DefaultMutableTreeNode>();
            for (int i = parentNode.getChildCount() - 1; i >= 0; i--) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                // Any direct child that the current pass did not recover or create is removed.
                // Removals are collected first because removing while iterating would shift the
                // indices.
                if (!toKeep.contains(child)) {
                    // avoid concurrent modifications
                    toRemove.add(child);
                }
            }
            for (DefaultMutableTreeNode child : toRemove) {
                if (child instanceof ObjectNode) {
                    ((ObjectNode) child).clean();
                }
                else if (child instanceof MacroResultNode) {
                    ((MacroResultNode) child).clean();
                }
                try {
                    removeNodeFromParent(child);
                }
                catch (Exception e) {
                    // if an error occurs here, reload the whole tree
                    reload();
                }
            }
            toRemove.clear();
        }
    }

    /**
     * Returns an appropriate name for a given result
     * 
     * @param index The result's index
     * @param names The names of all of the <code>result</code>s concerned
     * @param suffix The suffix to add if there is no name available
     * @return The given result's name
     */
    public static String getResultName(int index, String[] names, String suffix) {
        String resultName;
        // For example, index 1 with names {"a", "b"} gives "b", and null or empty names with
        // suffix "_2" gives "result_2". When names is non-empty, index must lie within it.
        if ((names != null) && (names.length > 0)) {
            resultName = names[index];
        }
        else {
            resultName = "result" + suffix;
        }
        return resultName;
    }

    /**
     * Returns the tree node corresponding to a {@link CalculationData}
     * 
     * @param data The {@link CalculationData}
     * @return A {@link DefaultMutableTreeNode}
     */
    public DefaultMutableTreeNode getCorrespondingNode(CalculationData data) {
        DefaultMutableTreeNode node = null;
        if (data != null) {
            node = dataMap.get(data);
        }
        return node;
    }

    /**
     * Returns the tree node corresponding to a {@link ResultLink}
     * 
     * @param link The {@link ResultLink}
     * @return A {@link DefaultMutableTreeNode}
     */
    public DefaultMutableTreeNode getCorrespondingNode(ResultLink link) {
        DefaultMutableTreeNode treeNode = null;
        if (link != null) {
            OperationManager operationManager = (OperationManager) ObjectUtils
                    .recoverObject(operationManagerReference);
            CalculationData data = link.getData();
            DefaultMutableTreeNode node = getCorrespondingNode(data);
            if (node != null) {
                // An operation has no result sub-nodes, so its own node is the answer.
                if (data instanceof OperationData) {
                    treeNode = node;
                }
                else if (data instanceof AbstractMacroData) {
                    AbstractMacroData macroData = (AbstractMacroData) data;
                    int[] indexes = link.getResultIdentifier();
                    AbstractMacro macro = macroData.getMacro();
                    if (macro != null) {
                        MacroInteractable<?>[] results = macro.getResults();
                        // The identifier must hold at least two entries. The first selects the
                        // macro result and the second selects the element inside that result's
                        // list. Out-of-range values, a result that is not a list, or a missing
                        // operation manager all yield null instead of the data node.
                        if ((indexes != null) && (results != null) && (indexes.length > 1) && (indexes[0] > -1)
                                && (indexes[0] < results.length)) {
                            MacroInteractable<?> result = results[indexes[0]];
                            if (result instanceof MacroInteractableList) {
                                MacroInteractableList<?> elementList = (MacroInteractableList<?>) result;
                                List<? extends IMacroElement<?>> list = elementList.getValue();
                                if ((operationManager != null) && (list != null) && (indexes[1] > -1)
                                        && (indexes[1] < list.size())) {
                                    IMacroElement<?> element = list.get(indexes[1]);
                                    String name = ImProUtils.extractSortName(element,
                                            ImProUtils.getEffectiveElement(elementList,
                                                    indexes[1], operationManager),
                                            messageManager.getMessage("ImPro.Data.Unsortable"),
                                            operationManager);
                                    // Only direct children of the data node are searched. A child
                                    // matches when its index equals the result index and its
                                    // displayed text equals the element's sort name.
                                    for (int i = 0; i < node.getChildCount(); i++) {
                                        TreeNode child = node.getChildAt(i);
                                        if (child instanceof AbstractMacroResultNode) {
                                            AbstractMacroResultNode<?> macroResultNode = (AbstractMacroResultNode<?>) child;
                                            int childIndex = macroResultNode.getIndex();
                                            String nodeName = String.valueOf(macroResultNode.getUserObject());
                                            if ((childIndex == indexes[0]) && ObjectUtils.sameObject(nodeName, name)) {
                                                treeNode = macroResultNode;
                                                break;
                                            }
                                        }
                                    }
                                    // No matching result node was found, so the link falls back to
                                    // the node of the macro data itself.
                                    if (treeNode == null) {
                                        treeNode = node;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return treeNode;
    }

    /**
     * Searches for {@link AbstractInfoNode}s that hold given {@link CalculationData}
     * 
     * @param node The starting {@link DefaultMutableTreeNode}
     * @param nodeList The {@link Collection} to which the found {@link AbstractInfoNode}s are added
     * @param toSearch The {@link CalculationData} for which this method searches
     */
    protected void addNodesContainingData(DefaultMutableTreeNode node, Collection<DefaultMutableTreeNode> nodeList,
            CalculationData... toSearch) {
        // A fresh all-false array means that nothing has been found yet.
        addNodesContainingData(node, nodeList, toSearch, toSearch == null ? null
                : new boolean[toSearch.length]);
    }

    /**
     * Searches for {@link AbstractInfoNode}s that hold given {@link CalculationData}
     * 
     * @param node The starting {@link DefaultMutableTreeNode}
     * @param nodeList The {@link Collection} to which the found {@link AbstractInfoNode}s are added
     * @param toSearch The {@link CalculationData} for which this method searches
     * @param dataFound Whether the {@link CalculationData} have been found
     */
    protected void addNodesContainingData(DefaultMutableTreeNode node, Collection<DefaultMutableTreeNode> nodeList,
            CalculationData[] toSearch, boolean[] dataFound) {
        // A dataFound array whose length differs from toSearch makes the call do nothing.
        if ((toSearch != null) && (dataFound != null) && (dataFound.length == toSearch.length) && (node != null)) {
            if (node instanceof AbstractInfoNode) {
                AbstractInfoNode<?> infoNode = (AbstractInfoNode<?>) node;
                int i = 0;
                for (CalculationData data : toSearch) {
                    if (!dataFound[i] && ObjectUtils.sameObject(data, infoNode.getData())) {
                        nodeList.add(node);
                        dataFound[i] = true;
                    }
                    i++;
                }
            }
            // The search stops descending as soon as every searched data has been found. Each data
            // is reported at most once, for the first matching node in depth-first order.
            boolean found = true;
            for (boolean f : dataFound) {
                if (!f) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    if (node.getChildAt(i) instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                        addNodesContainingData(child, nodeList, toSearch, dataFound);
                    }
                }
            }
        }
    }

    /**
     * Every node that enters the tree through this model is registered in dataMap here, which is
     * why the recover methods never call put for a node they have just created. Only nodes the
     * comparator cannot compare are inserted at the given index. Comparable nodes go through the
     * sorting insertion of the superclass.
     */
    @Override
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        // This cast holds because setComparator only accepts null or an AOperationIndexComparator.
        AOperationIndexComparator comparator = (AOperationIndexComparator) getComparator();
        if ((comparator == null) || !comparator.isComparable(newChild)) {
            // don't sort the nodes
            doInsertNodeInto((DefaultMutableTreeNode) newChild, (DefaultMutableTreeNode) parent, index);
        }
        else {
            super.insertNodeInto(newChild, parent, index);
        }
        if (newChild instanceof AbstractInfoNode) {
            AbstractInfoNode<?> node = (AbstractInfoNode<?>) newChild;
            if (node.getData() != null) {
                dataMap.put(node.getData(), node);
            }
        }
    }

    @Override
    public void removeNodeFromParent(MutableTreeNode node) {
        // Only this node's own entry is dropped from dataMap. Descendants keep theirs unless they
        // are removed one by one, as removeNode does, or unregistered with removeData.
        super.removeNodeFromParent(node);
        if (node instanceof AbstractInfoNode) {
            AbstractInfoNode<?> infonode = (AbstractInfoNode<?>) node;
            if (infonode.getData() != null) {
                dataMap.remove(infonode.getData());
            }
        }
    }

}
