/*
 * Extends a Swing tree over an OperationTreeModel to find result nodes, gather their string ids,
 * and drive the selection from those ids. Every lookup walks DefaultMutableTreeNode children
 * recursively from the root or from the selected paths, and matches nodes by class with
 * Class.isAssignableFrom. Selected paths are first ordered by treePathComparator, so results
 * follow that order. The id methods work as a pair: getIdsFromNodes and getAllIds turn nodes into
 * ids, and getCorrespondingNode turns ids back into nodes. The selection setters use
 * getCorrespondingNode, so both directions must use the same naming rules to round-trip.
 */
package fr.ixsario.fusion.image.view.component;

import fr.ixsario.cdma.box.view.tree.node.AbstractCheckableNode;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.comparator.TreePathComparator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.model.OperationTreeModel;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.ResultCurveNode;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.swing.tree.ExpandableTree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree for operation
 */
public class OperationTree extends ExpandableTree {

    private static final long serialVersionUID = 3003496989465927404L;

    /**
     * Built in the constructor with a reference to this tree, so it can order paths by this tree's
     * state. Every sort in the class uses it.
     */
    protected final TreePathComparator treePathComparator;

    /**
     * Creates a new {@link OperationTree} with the given model.
     * 
     * @param newModel The {@link OperationTreeModel} to use
     */
    public OperationTree(final OperationTreeModel newModel) {
        super(newModel);
        // Created after super(newModel), so it is not yet set while the superclass constructor
        // runs.
        treePathComparator = new TreePathComparator(this);
        setFont(GUIUtilities.DEFAULT_FONT);
    }

    /**
     * For debug
     */
    @SuppressWarnings("unused")
    protected void addDebug() {
        // Prints, on the '=' key, the selected node's child count and any integers missing from
        // the sequence found between braces in the children's toString values. It is only attached
        // if something calls addDebug.
        this.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(final KeyEvent e) {
                if ((e != null) && (e.getKeyCode() == KeyEvent.VK_EQUALS)) {
                    final TreePath path = getSelectionPath();
                    if (path != null) {
                        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        if (node != null) {
                            final StringBuilder builder = new StringBuilder("************* children: ").append(node
                                    .getChildCount());
                            // Starting at -1 means the first expected value is 0, so a first child
                            // showing {2} reports {0} and {1} as missing.
                            int newInt;
                            int oldInt = -1;
                            int i, iMax;
                            iMax = node.getChildCount();
                            builder.append("\nLooking for missing children...");
                            for (i = 0; i < iMax; i++) {
                                final String tmp = String.valueOf(node.getChildAt(i));
                                final int start = tmp.indexOf('{');
                                if (start > -1) {
                                    // Takes the digits between the first '{' and the next '}'
                                    // after it. A child whose text has no '{' is skipped without
                                    // changing oldInt.
                                    newInt = Integer.parseInt(tmp.substring(start + 1, tmp.indexOf('}', start)));
                                    // Any jump of more than one is listed. For example, children
                                    // {0}, {1}, {4} make j run from 2 to 3, printing {2} and {3}.
                                    if (newInt != oldInt + 1) {
                                        for (int j = oldInt + 1; j < newInt; j++) {
                                            builder.append("\n{").append(j).append('}');
                                        }
                                    }
                                    oldInt = newInt;
                                }
                            }
                            builder.append("\n------------------------");
                            // The report goes to standard output, not to a logger.
                            System.out.println(builder);
                        }
                    }
                }
            }
        });
    }

    /**
     * Models that are not OperationTreeModel instances, null included, are silently ignored, and
     * the current model stays in place.
     */
    @Override
    public void setModel(final TreeModel newModel) {
        // only accepts OperationTreeModel instances
        if (newModel instanceof OperationTreeModel) {
            super.setModel(newModel);
        }
    }

    /**
     * The cast holds for any model accepted by setModel. A null model is returned as null.
     */
    @Override
    public OperationTreeModel getModel() {
        return (OperationTreeModel) super.getModel();
    }

    /**
     * Returns the root of model as a {@link DefaultMutableTreeNode}.
     * 
     * @return A {@link DefaultMutableTreeNode}
     */
    protected DefaultMutableTreeNode getRootNode() {
        // Returns null both when there is no model and when the model's root is not a
        // DefaultMutableTreeNode, so callers cannot tell the two cases apart.
        DefaultMutableTreeNode root;
        final TreeModel model = getModel();
        if (model == null) {
            root = null;
        } else {
            final Object tmp = model.getRoot();
            if (tmp instanceof DefaultMutableTreeNode) {
                root = (DefaultMutableTreeNode) tmp;
            } else {
                root = null;
            }
        }
        return root;
    }

    /**
     * Returns the root of model as a {@link Collection}.
     * 
     * @return A {@link Collection}. May contain the root as a {@link DefaultMutableTreeNode}.
     */
    protected Collection<DefaultMutableTreeNode> getRootAsList() {
        // Gives null rather than an empty collection when there is no usable root. The getAllNodes
        // and getAllIds variants that take a collection treat null as nothing to scan.
        final Collection<DefaultMutableTreeNode> result;
        final DefaultMutableTreeNode root = getRootNode();
        if (root == null) {
            result = null;
        } else {
            result = Arrays.asList(root);
        }
        return result;
    }

    /**
     * Returns the list of all currently selected {@link TreePath}s of this {@link OperationTree}, sorted by row.
     * 
     * @return A {@link List} of {@link TreePath}s
     */
    public List<TreePath> getSelectionPathsSortedbyRow() {
        // Copies the selection into a mutable list, because getSelectionPaths returns an array, or
        // null when nothing is selected. Null yields an empty list.
        final List<TreePath> sortedPaths = new ArrayList<TreePath>();

        final TreePath[] selected = getSelectionPaths();
        if (selected != null) {
            for (final TreePath treePath : selected) {
                final TreePath path = treePath;
                sortedPaths.add(path);
            }
            // The order comes entirely from treePathComparator. Every getSelected method below
            // inherits it.
            Collections.sort(sortedPaths, treePathComparator);
        }
        return sortedPaths;
    }

    /**
     * Returns given nodes sorted by the row of their paths.
     * 
     * @return A {@link List} of {@link TreeNode}s
     */
    public List<TreeNode> sortTreeNodesByRow(final Collection<TreeNode> unsorted) {
        // A null input gives a null result, while an empty input gives an empty list.
        List<TreeNode> sortedNodes = null;
        if(unsorted != null) {
            final int length = unsorted.size();
            sortedNodes = new ArrayList<>(length);
            final List<TreePath> pathToSort = new ArrayList<>(length);
            for(final TreeNode node : unsorted) {
                // Nodes that are not DefaultMutableTreeNode are dropped, because a path can only
                // be rebuilt from the root through getPath().
                if(node instanceof DefaultMutableTreeNode) {
                    final TreePath path = new TreePath(((DefaultMutableTreeNode) node).getPath());
                    pathToSort.add(path);
                }
            }
            // Paths are sorted instead of nodes so that treePathComparator can be reused. The
            // nodes are then read back from each path's last component.
            Collections.sort(pathToSort, treePathComparator);
            for(final TreePath sortedPath : pathToSort) {
                final Object lastPathObject = sortedPath.getLastPathComponent();
                if(lastPathObject instanceof TreeNode) {
                    sortedNodes.add((TreeNode) sortedPath.getLastPathComponent());
                }
            }
        }
        return sortedNodes;
    }

    /**
     * Returns the list of {@link TreePath} with last components that are assignable from the given parameter types
     * 
     * @param nodeClasses The {@link TreePath}'s last components classes
     * @return A {@link List} of {@link TreePath} instances
     */
    public List<TreePath> getAllPaths(final Class<?>... nodeClasses) {
        // Scanning starts from the path at row 0 only, so just that row's node and its descendants
        // are searched. No visible rows means a null start path and an empty list.
        final List<TreePath> pathList = new ArrayList<TreePath>();
        addTreePaths(getPathForRow(0), pathList, nodeClasses);
        return pathList;
    }

    /**
     * Returns the {@link Collection} of all {@link DefaultMutableTreeNode}s under given nodes whose class is
     * assignable from the given types
     * 
     * @param from The nodes to scan
     * @param nodeClasses The nodes classes
     * @return A {@link Collection} of {@link DefaultMutableTreeNode}
     */
    protected Collection<DefaultMutableTreeNode> getAllNodes(final Collection<DefaultMutableTreeNode> from,
            final Class<?>... nodeClasses) {
        // A LinkedHashSet keeps discovery order and drops nodes reached twice, for example when
        // one node in from is an ancestor of another.
        final Collection<DefaultMutableTreeNode> nodes = new LinkedHashSet<>();
        if (from != null) {
            TreePath path;
            for (final DefaultMutableTreeNode node : from) {
                if (node != null) {
                    path = new TreePath(node.getPath());
                    // Passes true and true so that each matching node is collected and its subtree
                    // is still searched, which yields every match at every depth, listed parent
                    // before child.
                    addNodes(true, true, path, nodes, nodeClasses);
                }
            }
        }
        return nodes;
    }

    /**
     * Returns the {@link Collection} of all {@link DefaultMutableTreeNode}s of this tree whose class is assignable
     * from the given types
     * 
     * @param nodeClasses The nodes classes
     * @return A {@link Collection} of {@link DefaultMutableTreeNode}
     */
    public Collection<DefaultMutableTreeNode> getAllNodes(final Class<?>... nodeClasses) {
        // Scans the whole tree from the root. With no root, the result is an empty set.
        return getAllNodes(getRootAsList(), nodeClasses);
    }

    /**
     * Returns the list of currently selected {@link TreePath}s with last components that are assignable from the given
     * parameter types
     * 
     * @param nodeClasses The {@link TreePath}'s last components classes
     * @return A {@link List} of {@link TreePath} instances
     */
    public List<TreePath> getSelectedPaths(final Class<?>... nodeClasses) {
        // Each selected path adds itself, if it matches, plus every matching descendant path.
        // Overlapping selections are de-duplicated by addTreePaths.
        final List<TreePath> pathList = new ArrayList<TreePath>();
        final List<TreePath> sortedPaths = getSelectionPathsSortedbyRow();
        for (final TreePath treePath : sortedPaths) {
            addTreePaths(treePath, pathList, nodeClasses);
        }
        sortedPaths.clear();
        return pathList;
    }

    /**
     * Returns the currently selected {@link DefaultMutableTreeNode} whose class is assignable from the given parameter
     * type
     * 
     * @param nodeClass The nodes class
     * @return A {@link List}
     */
    @SuppressWarnings("unchecked")
    public <N extends DefaultMutableTreeNode> List<N> getSelectedNodes(final Class<N> nodeClass) {
        // Unlike the multi-class variant, this never searches below a matching node. It returns
        // the outermost nodes of nodeClass under each selected path.
        final List<N> nodeList = new ArrayList<N>();
        final List<TreePath> sortedPaths = getSelectionPathsSortedbyRow();
        for (final TreePath treePath : sortedPaths) {
            final TreePath path = treePath;
            addNodes(path, nodeClass, nodeList);
        }
        sortedPaths.clear();
        return nodeList;
    }

    /**
     * Uses false and true, so each selected branch contributes its outermost result-type nodes,
     * and descendants of a matched node are not collected.
     */
    public List<DefaultMutableTreeNode> getSelectedResultNodes() {
        return getSelectedResultNodes(false, true);
    }

    /**
     * Returns the currently selected result {@link DefaultMutableTreeNode}.
     * 
     * @param searchInChildrenWhenFound <code>true</code> if have to add result children of a found result when adding.
     * @param recursive <code>true</code> to search in children of the selected nodes.
     * @return A {@link List} of {@link DefaultMutableTreeNode}
     */
    public List<DefaultMutableTreeNode> getSelectedResultNodes(final boolean searchInChildrenWhenFound,
            final boolean recursive) {
        // These five node classes are the ones getIdsFromNodes knows how to turn into ids.
        return getSelectedNodesMultiClass(searchInChildrenWhenFound, recursive, OperationNode.class, MacroNode.class,
                MacroResultNode.class, FitNode.class, ResultCurveNode.class);
    }

    /**
     * Returns the currently selected {@link DefaultMutableTreeNode} whose class is assignable from the given parameter
     * types list
     * 
     * @param searchInChildrenWhenFound <code>true</code> if have to add result children of a found result when adding.
     * @param nodeClasses The nodes class list
     * @return A {@link List}
     */
    public List<DefaultMutableTreeNode> getSelectedNodesMultiClass(final boolean searchInChildrenWhenFound,
            final boolean recursive, final Class<?>... nodeClasses) {
        // Paths are visited in comparator order, and a node already collected is not added again.
        final List<DefaultMutableTreeNode> nodeList = new ArrayList<DefaultMutableTreeNode>();
        final List<TreePath> sortedPaths = getSelectionPathsSortedbyRow();
        for (final TreePath treePath : sortedPaths) {
            addNodes(searchInChildrenWhenFound, recursive, treePath, nodeList, nodeClasses);
        }
        sortedPaths.clear();
        return nodeList;
    }

    /**
     * Starts at the root. If there is no root node, addCheckedNodes returns at once and the
     * collection stays empty.
     */
    public Collection<AbstractCheckableNode> getCheckedNodes() {
        final Collection<AbstractCheckableNode> checkedNodes = new ArrayList<AbstractCheckableNode>();
        addCheckedNodes(getRootNode(), checkedNodes);
        return checkedNodes;
    }

    /**
     * Adds {@link TreePath}s with last components that are assignable from the given parameter types
     * 
     * @param selectedPath The tested {@link TreePath}
     * @param pathList The {@link List} to update
     * @param nodeClasses The {@link TreePath}'s last components classes
     */
    protected void addTreePaths(final TreePath selectedPath, final List<TreePath> pathList,
            final Class<?>... nodeClasses) {
        // An empty nodeClasses array would match nothing, so the walk is skipped entirely rather
        // than visiting every node for no result.
        if ((selectedPath != null) && (pathList != null) && (nodeClasses != null) && (nodeClasses.length > 0)) {
            addTreePathsNoCheck(selectedPath, pathList, nodeClasses);
        }
    }

    /**
     * Adds {@link TreePath}s with last components that are assignable from the given parameter types
     * 
     * @param selectedPath The tested {@link TreePath}
     * @param pathList The {@link List} to update
     * @param nodeClasses The {@link TreePath}'s last components classes
     */
    protected void addTreePathsNoCheck(final TreePath selectedPath, final List<TreePath> pathList,
            final Class<?>... nodeClasses) {
        // The recursion always continues into all children, whether or not the current node
        // matched, so nested matches are all collected in pre-order.
        TreePath path;
        DefaultMutableTreeNode node, child;
        if (selectedPath.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
            for (final Class<?> nodeClass : nodeClasses) {
                if (nodeClass.isAssignableFrom(node.getClass())) {
                    // List.contains compares TreePath values, so two paths to the same node count
                    // as one. Each check is a linear scan, which makes large matches quadratic.
                    if (!pathList.contains(selectedPath)) {
                        pathList.add(selectedPath);
                    }
                    break;
                }
            }
            // Each child path is rebuilt from the root through getPath() instead of being extended
            // from selectedPath. This gives the same components when the tree is consistent.
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i) instanceof DefaultMutableTreeNode) {
                    child = (DefaultMutableTreeNode) node.getChildAt(i);
                    path = new TreePath(child.getPath());
                    addTreePathsNoCheck(path, pathList, nodeClasses);
                }
            }
        }
    }

    /**
     * Adds {@link DefaultMutableTreeNode}s with class assignable from the given parameter type
     * 
     * @param selectedPath The tested {@link TreePath}
     * @param nodeClass The nodes classes
     * @param nodeList The {@link List} to update
     */
    @SuppressWarnings("unchecked")
    protected <N extends DefaultMutableTreeNode> void addNodes(final TreePath selectedPath, final Class<N> nodeClass,
            final List<? super N> nodeList) {
        // Collects the outermost nodes assignable to nodeClass. Once a node matches, its subtree
        // is not visited.
        TreePath path;
        DefaultMutableTreeNode node, child;
        if (selectedPath.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
            // For example, with a MacroNode holding MacroResultNode children and nodeClass set to
            // MacroNode, only the MacroNode is added.
            if (nodeClass.isAssignableFrom(node.getClass())) {
                if (!nodeList.contains(node)) {
                    // cast is safe because of isAssignableFrom test
                    nodeList.add((N) node);
                }
            } else {
                for (int i = 0; i < node.getChildCount(); i++) {
                    if (node.getChildAt(i) instanceof DefaultMutableTreeNode) {
                        child = (DefaultMutableTreeNode) node.getChildAt(i);
                        path = new TreePath(child.getPath());
                        addNodes(path, nodeClass, nodeList);
                    }
                }
            }
        }
    }

    /**
     * Adds {@link DefaultMutableTreeNode}s with class assignable from the given parameter types
     * 
     * @param searchInChildrenWhenFound <code>true</code> if have to add result children of a found result when adding.
     * @param selectedPath The tested {@link TreePath}
     * @param nodeClasses The nodes classes
     * @param nodeList The {@link List} to update
     */
    protected void addNodes(final boolean searchInChildrenWhenFound, final boolean recursive,
            final TreePath selectedPath, final Collection<DefaultMutableTreeNode> nodeList,
            final Class<?>... nodeClasses) {
        // A null class array adds nothing. An empty array never matches, but with recursive set
        // the walk still visits the whole subtree.
        if (nodeClasses != null) {
            TreePath path;
            DefaultMutableTreeNode node, child;
            if (selectedPath.getLastPathComponent() instanceof DefaultMutableTreeNode) {
                node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                // Becomes true only when this call actually adds the node. A node already in the
                // list leaves found false, so its children are still visited when recursive is
                // set.
                boolean found = false;
                for (final Class<?> nodeClass : nodeClasses) {
                    if (nodeClass.isAssignableFrom(node.getClass())) {
                        if (!nodeList.contains(node)) {
                            nodeList.add(node);
                            found = true;
                        }
                    }
                }
                // Children are searched only when recursive is set, and then only if nothing was
                // added here or searchInChildrenWhenFound asks for deeper matches. With false and
                // true, a matched OperationNode's children are skipped.
                if (recursive && (!found || searchInChildrenWhenFound)) {
                    for (int i = 0; i < node.getChildCount(); i++) {
                        if (node.getChildAt(i) instanceof DefaultMutableTreeNode) {
                            child = (DefaultMutableTreeNode) node.getChildAt(i);
                            path = new TreePath(child.getPath());
                            addNodes(searchInChildrenWhenFound, recursive, path, nodeList, nodeClasses);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects checked nodes but keeps the most specific ones. It returns true only when this node
     * itself was just added, not when one of its descendants was.
     */
    protected boolean addCheckedNodes(final TreeNode node, final Collection<AbstractCheckableNode> checkedNodes) {
        boolean added = false;
        if ((node != null) && (checkedNodes != null)) {
            if (node instanceof AbstractCheckableNode) {
                final AbstractCheckableNode checkableNode = (AbstractCheckableNode) node;
                if (checkableNode.isChecked()) {
                    // The add result is what the parent sees. A collection that refuses duplicates
                    // would make this false for a node that was already present.
                    added = checkedNodes.add(checkableNode);
                }
            }
            boolean parentRemoved = false;
            TreeNode child;
            for (int i = 0; i < node.getChildCount(); i++) {
                try {
                    child = node.getChildAt(i);
                    // A parent is removed once, after the first direct non-FitNode child that was
                    // itself added. For example, if parent P and its child C are both checked, P
                    // is added, then C is added and P is removed, leaving only C. A checked
                    // FitNode child leaves its checked parent in place.
                    if (addCheckedNodes(child, checkedNodes) && !parentRemoved && !(child instanceof FitNode)) {
                        parentRemoved = true;
                        checkedNodes.remove(node);
                    }
                } catch (final ArrayIndexOutOfBoundsException e) {
                    break;
                }
            }
        }
        return added;
    }

    @Override
    public void addTreeSelectionListener(final TreeSelectionListener tsl) {
        // A null listener is ignored. A listener already registered, as judged by
        // ObjectUtils.sameObject, is not added twice.
        if (tsl != null) {
            boolean canAdd = true;
            final TreeSelectionListener[] listeners = getTreeSelectionListeners();
            if (listeners != null) {
                for (final TreeSelectionListener listener : listeners) {
                    if (ObjectUtils.sameObject(tsl, listener)) {
                        canAdd = false;
                        break;
                    }
                }
            }
            if (canAdd) {
                super.addTreeSelectionListener(tsl);
                // The current selection is cleared and set again, so that a selection event fires
                // and the new listener sees what is already selected. A null selection is passed
                // back as null.
                final TreePath[] selection = getSelectionPaths();
                clearSelection();
                setSelectionPaths(selection);
            }
        }
    }

    /**
     * Returns all ids under this {@link TreeNode}.
     * 
     * @param from The {@link Collection} of {@link TreeNode}s to scan
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getAllIds(final Collection<DefaultMutableTreeNode> from) {
        // A LinkedHashSet drops repeated ids and keeps the order of first appearance across the
        // scanned nodes.
        final Collection<String> allIdsList = new LinkedHashSet<String>();
        // Collects every matching node at every depth, parent before child. This means a MacroNode
        // and its own MacroResultNodes can both add ids, and the set absorbs any overlap.
        final Collection<DefaultMutableTreeNode> nodes = getAllNodes(from, OperationNode.class, MacroNode.class, MacroResultNode.class);
        for (final DefaultMutableTreeNode node : nodes) {
            if (node instanceof OperationNode) {
                final OperationData data = ((OperationNode) node).getData();
                if (data != null) {
                    final String[] fullNames = data.getResultFullNames();
                    if (fullNames != null) {
                        for (final String name : fullNames) {
                            allIdsList.add(name);
                        }
                    }
                }
            } else if (node instanceof MacroNode) {
                final MacroData data = ((MacroNode) node).getData();
                if (data != null) {
                    final AbstractMacro macro = data.getMacro();
                    if (macro != null) {
                        // A single result adds the name of its one value. A list result adds one
                        // name per element. Null names from ImProUtils.getElementName are skipped
                        // in both cases.
                        final MacroInteractable<?>[] results = macro.getResults();
                        if (results != null) {
                            for (final MacroInteractable<?> result : results) {
                                if (result instanceof MacroInteractableSingle<?>) {
                                    final MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                                    final String name = ImProUtils.getElementName((IMacroElement<?>) single.getValue(),
                                            data);
                                    if (name != null) {
                                        allIdsList.add(name);
                                    }
                                } else if (result instanceof MacroInteractableList<?>) {
                                    final MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                                    final List<? extends IMacroElement<?>> value = list.getValue();
                                    if (value != null) {
                                        for (final IMacroElement<?> element : value) {
                                            final String name = ImProUtils.getElementName(element, data);
                                            if (name != null) {
                                                allIdsList.add(name);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (node instanceof MacroResultNode) {
                final MacroResultNode macroResultNode = (MacroResultNode) node;
                // Only the direct parent is used here, cast to MacroNode.
                final MacroNode parent = (MacroNode) macroResultNode.getParent();
                if (parent != null) {
                    final String name = ImProUtils.getMacroResultNodeFilteredName(macroResultNode);
                    // The node's own getIndex value picks which entry of the parent's sorted
                    // results to read. The filtered name is then used as the key into that map.
                    final int fcntSelected = macroResultNode.getIndex();
                    final MacroData data = parent.getData();
                    final List<Map<String, List<IMacroElement<?>>>> sortedResults = parent.getSortedResults();
                    if ((data != null) && (sortedResults != null) && (name != null) && !name.trim().isEmpty()) {
                        final AbstractMacro macro = data.getMacro();
                        if (macro != null) {
                            // The result list is indexed by getIndex. The name must be non-null
                            // and not blank before a lookup is tried at all.
                            final Map<String, List<IMacroElement<?>>> sortedElements = sortedResults.get(fcntSelected);
                            if (sortedElements != null) {
                                final List<IMacroElement<?>> elements = sortedElements.get(name);
                                if (elements != null) {
                                    for (final IMacroElement<?> element : elements) {
                                        final String resultName = ImProUtils.getElementName(element, data);
                                        if (resultName != null) {
                                            allIdsList.add(resultName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return allIdsList;
    }

    /**
     * Returns all ids under root.
     * 
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getAllIds() {
        // With no root, this returns an empty set.
        return getAllIds(getRootAsList());
    }

    /**
     * Returns the ids of the given {@link DefaultMutableTreeNode}s
     * 
     * @param nodes The {@link DefaultMutableTreeNode}s
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getIdsFromNodes(final DefaultMutableTreeNode... nodes) {
        // Unlike getAllIds, this looks only at the given nodes, not their descendants, returns a
        // List that can hold repeated ids, and also handles FitNode and ResultCurveNode.
        final List<String> ids = new ArrayList<String>();
        if (nodes != null) {
            for (final DefaultMutableTreeNode node : nodes) {
                if (node instanceof OperationNode) {
                    final OperationNode operationNode = (OperationNode) node;
                    final OperationData data = operationNode.getData();
                    if (data != null) {
                        final String[] fullNames = data.getResultFullNames();
                        if (fullNames != null) {
                            for (final String name : fullNames) {
                                ids.add(name);
                            }
                        }
                    }
                } else if (node instanceof MacroNode) {
                    final MacroNode macroNode = (MacroNode) node;
                    final MacroData data = macroNode.getData();
                    if (data != null) {
                        final AbstractMacro macro = data.getMacro();
                        if (macro != null) {
                            final MacroInteractable<?>[] results = macro.getResults();
                            if (results != null) {
                                for (final MacroInteractable<?> result : results) {
                                    if (result instanceof MacroInteractableSingle<?>) {
                                        final MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                                        final String name = ImProUtils.getElementName(
                                                (IMacroElement<?>) single.getValue(), data);
                                        if (name != null) {
                                            ids.add(name);
                                        }
                                    } else if (result instanceof MacroInteractableList<?>) {
                                        final MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                                        final List<? extends IMacroElement<?>> value = list.getValue();
                                        if (value != null) {
                                            for (final IMacroElement<?> element : value) {
                                                final String name = ImProUtils.getElementName(element, data);
                                                if (name != null) {
                                                    ids.add(name);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (node instanceof MacroResultNode) {
                    final MacroResultNode macroResultNode = (MacroResultNode) node;
                    // Walks up through the ancestors to the nearest MacroNode. If none exists, tmp
                    // ends as null and the node adds no ids.
                    TreeNode tmp = node;
                    while ((tmp != null) && !(tmp instanceof MacroNode)) {
                        tmp = tmp.getParent();
                    }
                    final MacroNode parent = (MacroNode) tmp;
                    if (parent != null) {
                        final String name = ImProUtils.getMacroResultNodeFilteredName(macroResultNode);
                        // Uses the same index-then-name lookup as getAllIds, so both methods give
                        // the same ids for the same result node.
                        final int fcntSelected = macroResultNode.getIndex();
                        final MacroData data = parent.getData();
                        final List<Map<String, List<IMacroElement<?>>>> sortedResults = parent.getSortedResults();
                        if ((data != null) && (sortedResults != null) && (name != null) && !name.trim().isEmpty()) {
                            final AbstractMacro macro = data.getMacro();
                            if (macro != null) {
                                final Map<String, List<IMacroElement<?>>> sortedElements = sortedResults
                                        .get(fcntSelected);
                                if (sortedElements != null) {
                                    final List<IMacroElement<?>> elements = sortedElements.get(name);
                                    if (elements != null) {
                                        for (final IMacroElement<?> element : elements) {
                                            final String resultName = ImProUtils.getElementName(element, data);
                                            if (resultName != null) {
                                                ids.add(resultName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (node instanceof FitNode) {
                    // A fit contributes its three ids through addFitIds.
                    final FitNode fitNode = (FitNode) node;
                    if (fitNode.getData() != null) {
                        addFitIds(ids, fitNode.getData());
                    }
                } else if (node instanceof ResultCurveNode) {
                    final ResultCurvesData data = ((ResultCurveNode) node).getData();
                    if (data != null) {
                        // Each persisting key gets the data's id suffix appended. For example, a
                        // key "A" with suffix "_s" gives "A_s". getCorrespondingNode strips the
                        // suffix again to match.
                        final Collection<String> keys = data.getPersistingKeys();
                        for (final String key : keys) {
                            ids.add(key + data.getIdSuffix());
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Adds all {@link Fit} ids to a {@link Collection} (does not allow <code>null</code> {@link Fit}).
     * 
     * @param ids The {@link Collection}.
     * @param fit The {@link Fit}.
     */
    public void addFitIds(final Collection<String> ids, final Fit fit) {
        // Adds the experiment, theoric and error ids in that order. The ids themselves are not
        // checked for null before being added.
        if ((ids != null) && (fit != null)) {
            ids.add(fit.getExperimentId());
            ids.add(fit.getTheoricId());
            ids.add(fit.getErrorId());
        }
    }

    /**
     * Returns the currently selected ids under multiple selected nodes. Selected nodes must not be in same "branch", so
     * if a selected node is under another selected node, then {@link OperationTree#getSelectedResultNodes()} will
     * ensure to keep only the upper one for saving ids, so that we have exactly the ids "corresponding" to the
     * selection (not children and not to much nodes)
     * 
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getSelectedIds() {
        // Uses false and true, the same defaults as getSelectedResultNodes().
        return getSelectedIds(false, true);
    }

    /**
     * Returns the currently selected ids under multiple selected nodes.
     * 
     * @param addChildren <code>true</code> if must search in found {@link DefaultMutableTreeNode}'s children.
     * @param recursive <code>true</code> to search in children of the selected nodes.
     * @return A {@link Collection} of {@link String}s
     */
    public Collection<String> getSelectedIds(final boolean addChildren, final boolean recursive) {
        // Collects the selected result nodes first, then converts them to ids, so the node classes
        // recognised here must match getIdsFromNodes.
        final List<DefaultMutableTreeNode> nodesList = getSelectedResultNodes(addChildren, recursive);
        DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[nodesList.size()];
        nodes = nodesList.toArray(nodes);
        // Wrapping the List from getIdsFromNodes in a LinkedHashSet removes repeated ids while
        // keeping their first order.
        final Collection<String> selectedIds = new LinkedHashSet<String>();
        selectedIds.addAll(getIdsFromNodes(nodes));
        return selectedIds;
    }

    /**
     * Replaces the whole selection. Ids that match no node are ignored, and if none match, the
     * selection is cleared because an empty path array is passed.
     */
    public void setSelectedIds(final String... selectedIds) {
        final List<DefaultMutableTreeNode> correspondingNodes = getCorrespondingNode(selectedIds);
        TreePath path;
        final List<TreePath> pathList = new ArrayList<TreePath>();
        for (final DefaultMutableTreeNode node : correspondingNodes) {
            path = new TreePath(node.getPath());
            pathList.add(path);
        }
        // The repaint follows the selection change so the tree redraws straight away.
        setSelectionPaths(pathList.toArray(new TreePath[pathList.size()]));
        repaint();
    }

    /**
     * Synchronizes given {@link Fit} collection with {@link OperationTree} {@link FitNode}s collection.
     * 
     * @param fitsToSelect The {@link Fit} to select, as a {@link Collection}
     */
    public void setSelectedFits(final Collection<Fit> fitsToSelect) {
        // Fits are matched to FitNodes with Fit.equals, anywhere in the tree.
        final Collection<DefaultMutableTreeNode> fitNodes = getAllNodes(FitNode.class);

        final TreePath[] currentSelectionPaths = getSelectionPaths();
        final Collection<TreePath> currentSelection = new LinkedHashSet<>();
        if (currentSelectionPaths != null) {
            for (final TreePath path : currentSelectionPaths) {
                currentSelection.add(path);
            }
        }

        // A null fitsToSelect leaves the selection untouched. An empty one builds an empty
        // toSelect, which clears any current selection.
        if ((fitsToSelect != null) && (fitNodes != null)) {
            final Collection<TreePath> toSelect = new LinkedHashSet<>();

            TreePath path;

            for (final Fit fitOnTable : fitsToSelect) {
                for (final DefaultMutableTreeNode treeNode : fitNodes) {
                    if (treeNode instanceof FitNode) {
                        final FitNode fitNodeOnTree = (FitNode) treeNode;
                        final Fit fitOnTree = fitNodeOnTree.getData();
                        // One table fit can select several tree nodes if more than one FitNode
                        // holds an equal Fit.
                        if ((fitOnTree != null) && fitOnTree.equals(fitOnTable)) {
                            path = new TreePath(fitNodeOnTree.getPath());
                            toSelect.add(path);
                        }
                    }
                }
            }

            // Set equality ignores order, so the selection is reset only when the set of paths
            // differs. This avoids firing selection events when nothing has changed.
            if (!currentSelection.equals(toSelect)) {
                setSelectionPaths(toSelect.toArray(new TreePath[toSelect.size()]));
            }
        }
    }

    /**
     * Adds or removes the {@link DefaultMutableTreeNode} with given ids to the tree selection.
     * 
     * @param selectedIds The ids of the {@link DefaultMutableTreeNode} as an array of {@link String}s.
     */
    public void addOrRemoveSelectedIds(final String... selectedIds) {
        // Toggles each matching node: a selected node is deselected and an unselected one is
        // selected. Null or empty input does nothing.
        if ((selectedIds != null) && (selectedIds.length > 0)) {
            final List<DefaultMutableTreeNode> correspondingNodes = getCorrespondingNode(selectedIds);
            TreePath path;
            final List<TreePath> toSelect = new ArrayList<TreePath>();
            final List<TreePath> toUnSelect = new ArrayList<TreePath>();
            TreePath[] tmp = getSelectionPaths();
            if (tmp == null) {
                tmp = new TreePath[0];
            }
            // Works on a copy of the selection so membership can be tested and changed before one
            // final setSelectionPaths call.
            final List<TreePath> selection = new ArrayList<TreePath>(tmp.length + selectedIds.length);
            for (final TreePath treePath : tmp) {
                selection.add(treePath);
            }
            // With A and B selected and ids matching B and C, B goes to toUnSelect and C to
            // toSelect, giving a final selection of A and C.
            for (final DefaultMutableTreeNode node : correspondingNodes) {
                path = new TreePath(node.getPath());
                if (selection.contains(path)) {
                    toUnSelect.add(path);
                } else {
                    toSelect.add(path);
                }
            }
            // Removals are applied before additions, so a path marked for removal is not added
            // back in the same call.
            selection.removeAll(toUnSelect);
            selection.addAll(toSelect);
            setSelectionPaths(selection.toArray(new TreePath[selection.size()]));
            selection.clear();
        }
    }

    /**
     * Adds the {@link DefaultMutableTreeNode} with given ids to the tree selection.
     * 
     * @param selectedIds The ids of the {@link DefaultMutableTreeNode} as an array of {@link String}s.
     */
    public void addSelectedIds(final String... selectedIds) {
        // Extends the current selection without touching paths that are already selected.
        final List<DefaultMutableTreeNode> correspondingNodes = getCorrespondingNode(selectedIds);
        TreePath path;
        final List<TreePath> pathList = new ArrayList<TreePath>();
        for (final DefaultMutableTreeNode node : correspondingNodes) {
            path = new TreePath(node.getPath());
            pathList.add(path);
        }
        addSelectionPaths(pathList.toArray(new TreePath[pathList.size()]));
        repaint();
    }

    /**
     * Removes the {@link DefaultMutableTreeNode} with given ids to the tree selection.
     * 
     * @param selectedIds The ids of the {@link DefaultMutableTreeNode} as an array of {@link String}s.
     */
    public void removeSelectedIds(final String... selectedIds) {
        // Removes only the paths of matching nodes. Ids that match nothing leave the selection as
        // it is.
        final List<DefaultMutableTreeNode> correspondingNodes = getCorrespondingNode(selectedIds);
        TreePath path;
        final List<TreePath> pathList = new ArrayList<TreePath>();
        for (final DefaultMutableTreeNode node : correspondingNodes) {
            path = new TreePath(node.getPath());
            pathList.add(path);
        }
        removeSelectionPaths(pathList.toArray(new TreePath[pathList.size()]));
        repaint();
    }

    /**
     * Maps ids back to tree nodes using the same naming rules that getIdsFromNodes applies. A null
     * ids array returns an empty list.
     */
    public List<DefaultMutableTreeNode> getCorrespondingNode(final String... ids) {
        final List<DefaultMutableTreeNode> returnedList = new ArrayList<DefaultMutableTreeNode>();
        if (ids != null) {
            // getAllNodes lists nodes in pre-order, so a MacroNode is visited before its
            // MacroResultNode children. The parent removal below relies on this order.
            final Collection<DefaultMutableTreeNode> allNodes = getAllNodes(OperationNode.class, MacroNode.class,
                    MacroResultNode.class, FitNode.class, ResultCurveNode.class);
            // Every node is tested against every id, so the cost is the number of nodes times the
            // number of ids.
            for (final DefaultMutableTreeNode node : allNodes) {
                boolean matched = false;
                for (final String id : ids) {
                    if (node instanceof OperationNode) {
                        final OperationData data = ((OperationNode) node).getData();
                        if (data != null) {
                            final String[] fullNames = data.getResultFullNames();
                            if (fullNames != null) {
                                for (final String name : fullNames) {
                                    // The break leaves only the name loop. Other ids are still
                                    // tested against this same node.
                                    if (ObjectUtils.sameObject(name, id)) {
                                        returnedList.add(node);
                                        matched = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (node instanceof MacroNode) {
                        final MacroData data = ((MacroNode) node).getData();
                        if (data != null) {
                            final AbstractMacro macro = data.getMacro();
                            if (macro != null) {
                                final MacroInteractable<?>[] results = macro.getResults();
                                if (results != null) {
                                    for (final MacroInteractable<?> result : results) {
                                        if (result instanceof MacroInteractableSingle<?>) {
                                            final MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                                            final String name = ImProUtils.getElementName((IMacroElement<?>) single
                                                    .getValue(), data);
                                            if ((name != null) && name.equals(id)) {
                                                returnedList.add(node);
                                                matched = true;
                                                break;
                                            }
                                        } else if (result instanceof MacroInteractableList<?>) {
                                            final MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                                            final List<? extends IMacroElement<?>> value = list.getValue();
                                            if (value != null) {
                                                for (final IMacroElement<?> element : value) {
                                                    final String name = ImProUtils.getElementName(element, data);
                                                    if ((name != null) && name.equals(id)) {
                                                        returnedList.add(node);
                                                        matched = true;
                                                        break;
                                                    }
                                                }
                                                // A match inside a list result also stops the loop
                                                // over the macro's remaining results.
                                                if (matched) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (node instanceof MacroResultNode) {
                        final MacroResultNode macroResultNode = (MacroResultNode) node;
                        // Only the direct parent is used, cast to MacroNode, unlike the ancestor
                        // walk in getIdsFromNodes.
                        final MacroNode parent = (MacroNode) node.getParent();
                        if (parent != null) {
                            final String name = ImProUtils.getMacroResultNodeFilteredName(macroResultNode);
                            final int fcntSelected = macroResultNode.getIndex();
                            final MacroData data = parent.getData();
                            final List<Map<String, List<IMacroElement<?>>>> sortedResults = parent.getSortedResults();
                            if ((data != null) && (sortedResults != null) && (name != null) && !name.trim().isEmpty()) {
                                final AbstractMacro macro = data.getMacro();
                                if (macro != null) {
                                    final Map<String, List<IMacroElement<?>>> sortedElements = sortedResults
                                            .get(fcntSelected);
                                    if (sortedElements != null) {
                                        final List<IMacroElement<?>> elements = sortedElements.get(name);
                                        if (elements != null) {
                                            for (final IMacroElement<?> element : elements) {
                                                final String resultName = ImProUtils.getElementName(element, data);
                                                if ((resultName != null) && resultName.equals(id)) {
                                                    returnedList.add(node);
                                                    // The more specific result node replaces its
                                                    // MacroNode, which was added earlier for the same
                                                    // id. For example, if id X names an element of
                                                    // result R under macro M, M is added first, then
                                                    // replaced by R.
                                                    returnedList.remove(node.getParent());
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (node instanceof FitNode) {
                        final Fit fit = ((FitNode) node).getData();
                        // A fit matches if the id equals any of its experiment, theoric or error
                        // ids.
                        if ((fit != null)
                                && (fit.getExperimentId().equals(id) || fit.getTheoricId().equals(id) || fit
                                        .getErrorId().equals(id))) {
                            returnedList.add(node);
                            matched = true;
                        }
                    } else if (node instanceof ResultCurveNode) {
                        final ResultCurvesData data = ((ResultCurveNode) node).getData();
                        // Only ids that end with this data's suffix are considered, and the suffix
                        // is stripped before the key lookup.
                        if ((data != null) && id.endsWith(data.getIdSuffix())) {
                            // For example, with suffix "_s" and id "A_s", the length 3 minus 2
                            // keeps "A", which is then looked up among the persisting keys.
                            final String subId = id.substring(0, id.length() - data.getIdSuffix().length());
                            final Collection<String> persistingKeys = data.getPersistingKeys();
                            if (persistingKeys != null) {
                                if (persistingKeys.contains(subId)) {
                                    returnedList.add(node);
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnedList;
    }

}
