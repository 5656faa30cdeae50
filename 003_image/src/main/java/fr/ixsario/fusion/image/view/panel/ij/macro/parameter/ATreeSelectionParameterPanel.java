package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Abstract class associated to a panel which is to contain a button and an area, display next to each other. This
 * panel's class is associated to a {@link MacroInteractable} parameter and will allows to build its value by selecting
 * {@link OperationData} results in estates' lists.<br>
 * This is done by selecting the result or requested results in {@link OperationTree} and then pressing the button.
 * 
 */
public abstract class ATreeSelectionParameterPanel<T extends MacroInteractable<?>> extends AbstractMacroParameterPanel<T> {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = -5817951903510912212L;

    /**
     * The panel containing the selection button
     */
    protected JPanel buttonPanel;

    /**
     * Shows the name of each deduced parameter
     */
    protected JTextArea valueArea;

    /**
     * Button to call to validate the selections in {@link OperationTree}
     */
    protected JButton selectionButton;

    /**
     * Whether to search for recursive data
     */
    protected boolean recursiveSearch;

    /**
     * The {@link ResultLink}s for the deduced parameter value
     */
    protected ResultLink[] parameterLink;

    /**
     * A {@link WeakReference} associated to the {@link OperationTree} to use
     */
    protected WeakReference<OperationTree> operationTreeReference;

    /**
     * A {@link WeakReference} associated to the {@link OperationManager} to use
     */
    protected final WeakReference<OperationManager> operationManagerReference;

    /**
     * A {@link Set} of {@link TreeNode} currently selected. These are the {@link TreeNode} that have an incidence
     * on the value of the {@link MacroInteractable} parameter
     */
    protected final Set<TreeNode> selectedNodes;

    /**
     * Constructor
     * 
     * @param applicationId The application id. If <code>null</code>, then it will be set to "DataConnectionManagement"
     * @param operationTreeReference A {@link WeakReference} associated to the {@link OperationTree} to use
     * @param operationManagerReference A {@link WeakReference} associated to the {@link OperationManager} to use
     * @param parameter The concerned {@link MacroInteractable} object
     * @param recursiveSearch Whether to search for recursive data
     * @param index Used to initialize name panel. This index is used to display "parameter n", with "n" equals to this index.
     * @param messageManager The {@link MessageManager} to use to translate displayed messages
     */
    public ATreeSelectionParameterPanel(String applicationId, WeakReference<OperationTree> operationTreeReference,
            WeakReference<OperationManager> operationManagerReference, T parameter, boolean recursiveSearch, int index,
            MessageManager messageManager) {
        // The parameter, message manager and application id are set by the superclass before the
        // components below are built.
        super(applicationId, parameter, messageManager);
        this.operationTreeReference = operationTreeReference;
        this.operationManagerReference = operationManagerReference;
        this.recursiveSearch = recursiveSearch;
        parameterLink = null;
        // A concurrent set, returned as is by getSelectedNodes, so callers can iterate it while an
        // update clears and refills it without a ConcurrentModificationException.
        selectedNodes = Collections.newSetFromMap(new ConcurrentHashMap<TreeNode, Boolean>());
        // initComponents must run before addComponents, which adds buttonPanel and selectionButton
        // created there.
        initComponents(index);
        addComponents();
    }

    /**
     * Returns the {@link OperationTree} associated to this {@link ATreeSelectionParameterPanel}
     * 
     * @return An {@link OperationTree}. It may be <code>null</code> if it has been destroyed by the garbage collector
     */
    protected OperationTree getOperationTree() {
        return ObjectUtils.recoverObject(operationTreeReference);
    }

    /**
     * Returns the {@link OperationManager} associated to this {@link ATreeSelectionParameterPanel}
     * 
     * @return An {@link OperationManager}. It may be <code>null</code> if it has been destroyed by the garbage collector
     */
    protected OperationManager getOperationManager() {
        return ObjectUtils.recoverObject(operationManagerReference);
    }

    /**
     * Returns whether the concerned {@link MacroInteractable} parameter is a {@link MacroInteractableList}
     * 
     * @return A <code>boolean</code>
     */
    public boolean isListParameter() {
        // The list flag and the recursive-search flag are the same value: when true, every
        // compatible result is accepted; when false, only the first one is.
        return recursiveSearch;
    }

    /**
     * Initializes the components of this {@link JPanel}
     */
    protected synchronized void initComponents(int index) {
	buttonPanel = new JPanel();
	// index is zero-based, so index 0 is labelled as parameter 1; that label is inserted into the
	// SetAsParameter message.
	selectionButton = new JButton(String.format(
		messageManager.getMessage("ImPro.Image.Macro.Parameter.SetAsParameter"),
		String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.Number"), Integer.valueOf(index + 1))));
	selectionButton.setToolTipText(String.format(
		messageManager.getMessage("ImPro.Image.Macro.Parameter.SetAsParameter.Tooltip"),
		String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.Number"), Integer.valueOf(index + 1))));
	selectionButton.setVerticalAlignment(SwingConstants.CENTER);
	valueArea = new JTextArea();
	valueArea.setOpaque(false);
    }

    /**
     * Adds components to this {@link JPanel}
     */
    protected void addComponents() {
	buttonPanel.setAlignmentY(.5f);
	buttonPanel.add(selectionButton);
	add(buttonPanel, BorderLayout.EAST);
    }

    /**
     * Returns the {@link Set} of {@link TreeNode}s currently selected. These are the {@link TreeNode} that have an incidence on
     * the value of the {@link MacroInteractable}
     * 
     * @return A {@link Set} of {@link TreeNode}s
     */
    public Set<TreeNode> getSelectedNodes() {
        return selectedNodes;
    }

    @Override
    public JButton getNameContainer() {
	return selectionButton;
    }

    /**
     * Updates this {@link ATreeSelectionParameterPanel}'s {@link MacroInteractable} parameter value according to the {@link TreeNode}s
     * selected in its associated {@link OperationTree}
     */
    public synchronized void updateFromSelection() {
        // Clearing first drops the previous selection's nodes, names and links, and
        // initParameterValue empties the parameter before updateParameter accumulates new data.
        // After the loop, updateParameterValue pushes that data to the parameter, and
        // parameterLink becomes an array (empty, never null, when nothing matched).
        clean(false);
        List<ResultLink> links = new ArrayList<>();
	// Reset parameter value
	initParameterValue();
	// Compute value
	boolean found;
	OperationTree operationTree = getOperationTree();
	if (operationTree != null) {
	    // This is the tree's current selection and hides the field of the same name; the panel's
	    // own set is filled by addImageOperation and addMacro.
	    List<DefaultMutableTreeNode> selectedNodes = operationTree.getSelectedResultNodes();
	    if (selectedNodes != null) {
		// found is carried across all selected nodes, so without recursive search only the first
		// compatible result of the whole selection is kept.
		found = false;
		for (DefaultMutableTreeNode selected : selectedNodes) {
		    if (selected instanceof OperationNode) {
			found = addImageOperation((OperationNode) selected, found, links);
		    } else if (selected instanceof MacroNode) {
			// The whole macro node is offered, with no reference index (-1), no filtered name and
			// no result node.
			found = addMacro((MacroNode) selected, -1, null, null, found, links);
		    } else if (selected instanceof MacroResultNode) {
			MacroResultNode macroResultNode = (MacroResultNode) selected;
			// A result node's parent is taken to be its MacroNode. The node's index and filtered
			// name narrow the check to that result, and only that node is marked as selected.
			found = addMacro((MacroNode) macroResultNode.getParent(), macroResultNode.getIndex(),
				ImProUtils.getMacroResultNodeFilteredName(macroResultNode), macroResultNode, found, links);
		    }
		}
	    }
	}
	// Update parameter with correct value
	updateParameterValue();
	// Update parameter link
        parameterLink = links.toArray(new ResultLink[links.size()]);
	// visualize content in the start of valueArea
	valueArea.setCaretPosition(0);
	// Force layout revalidation and repaint
	valueArea.revalidate();
	// The caret is first moved to 0 so the first name stays in view when the list is longer than
	// the area.
	valueArea.repaint();
    }

    /**
     * Updates this {@link ATreeSelectionParameterPanel}'s {@link MacroInteractable} parameter value according to the {@link TreeNode}s of
     * the given {@link Collection}.
     * 
     * @param array The {@link Collection} of {@link TreeNode}s to use
     */
    public synchronized void updateFromTreeNodesArray(Collection<TreeNode> array) {
        // Same as the two-argument form with addOrigin false, so the caller's collection is left
        // untouched.
        updateFromTreeNodesArrayNoLock(array, false);
    }
    
    /**
     * Updates this {@link ATreeSelectionParameterPanel}'s {@link MacroInteractable} parameter value according to the {@link TreeNode}s of
     * the given {@link Collection}. If <code>addOrigin</code> is <code>true</code>, the parents of the used {@link OperationNode}s are
     * added to <code>array</code>
     * 
     * @param array The {@link Collection} of {@link TreeNode}s to use
     * @param addOrigin Whether to add the parents of the {@link OperationNode}s to <code>array</code>
     */
    public synchronized void updateFromTreeNodesArray(Collection<TreeNode> array, boolean addOrigin) {
        updateFromTreeNodesArrayNoLock(array, addOrigin);
    }
    
    /**
     * {@link #updateFromTreeNodesArray(Collection, boolean)} implementation
     * 
     * @param array The {@link Collection} of {@link TreeNode}s to use
     * @param addOrigin Whether to add the parents of the {@link OperationNode}s to <code>array</code>
     */
    protected void updateFromTreeNodesArrayNoLock(Collection<TreeNode> array, boolean addOrigin) {
        // Same reset as updateFromSelection: nodes, names and links of any earlier update are
        // dropped before recomputing.
        clean(false);
        List<ResultLink> links = new ArrayList<>();
        // Reset value
        initParameterValue();
        // Compute value
        if (array != null) {
            // A LinkedHashSet, so several operation nodes under one parent add that parent once,
            // in first-seen order.
            Collection<TreeNode> origins = new LinkedHashSet<>();
            boolean found = false;
            for (TreeNode selected : array) {
                if (selected instanceof OperationNode) {
                    found = addImageOperation((OperationNode) selected, found, links);
                    if (addOrigin) {
                        // The parent is collected whether or not this node contributed a
                        // compatible result.
                        origins.add(selected.getParent());
                    }
                } else if (selected instanceof MacroNode) {
                    found = addMacro((MacroNode) selected, -1, null, null, found, links);
                } else if (selected instanceof MacroResultNode) {
                    MacroResultNode macroResultNode = (MacroResultNode) selected;
                    found = addMacro((MacroNode) macroResultNode.getParent(), macroResultNode.getIndex(),
                            ImProUtils.getMacroResultNodeFilteredName(macroResultNode), macroResultNode, found, links);
                }
            }
            if (addOrigin) {
                // Parents are appended only after the loop, because adding to array while
                // iterating it would break the iteration. With addOrigin true, the caller's
                // collection must accept additions.
                array.addAll(origins);
                origins.clear();
            }
        }
        // Update parameter value
        updateParameterValue();
        // Update parameter link
        parameterLink = links.toArray(new ResultLink[links.size()]);
        // Visualize content in the start of valueArea
        valueArea.setCaretPosition(0);
        // Force layout revalidation and repaint
        valueArea.revalidate();
        valueArea.repaint();
    }

    /**
     * Adds the node's compatible results to the value, names, links and selected nodes. It returns
     * the updated found flag and does nothing once a result was found unless recursiveSearch is
     * set.
     */
    @SuppressWarnings("unchecked")
    protected boolean addImageOperation(OperationNode node, boolean alreadyFound, List<ResultLink> toUpdate) {
	boolean found = alreadyFound;
	if (node != null && (!found || recursiveSearch)) {
	    OperationData operation = node.getData();
	    if (operation != null) {
		OperationManager operationManager = getOperationManager();
		String[] completeNames = operation.getResultFullNames();
		String[] usableNames = operation.getResultMacroUsableNames();
		String[] simpleNames = operation.getResultNames();
		Object results = operation.getResult();
		List<ResultLink> links = node.getResultLinks();
		// All five pieces are needed; a node missing any of them contributes nothing.
		if (results != null && completeNames != null && usableNames != null && simpleNames != null && links != null) {
		    // With one name, results is the value itself. With several, results is an array whose
		    // element i pairs with completeNames[i], simpleNames[i], usableNames[i] and
		    // links.get(i), so those must be at least as long.
		    if (completeNames.length == 1) {
			if (!ImProUtils.isHiddenName(simpleNames[0], operationManager) &&
				        isCompatibleResult(results) && (!found || recursiveSearch)) {
			    // Hidden names are skipped entirely. Names that are not effective still give a
			    // value and a link but are not listed in valueArea.
			    if (ImProUtils.isEffectiveName(simpleNames[0], operationManager)) {
				valueArea.append(completeNames[0]);
				valueArea.append("\n");
			    }
			    toUpdate.add(links.get(0));
			    found = true;
			    selectedNodes.add(node);
			    TreeNode parent = node.getParent();
			    if (parent != null) {
				// The parent is marked too, so it counts among the nodes affecting this parameter.
				selectedNodes.add(parent);
			    }
			    updateParameter(usableNames[0], results);
			}
		    } else if (completeNames.length > 1) {
			int index = 0;
			Object result;
			for (String name : completeNames) {
			    // results must be an array with at least completeNames.length elements, or
			    // Array.get throws.
			    result = Array.get(results, index);
			    // found is rechecked per element, so without recursive search the loop stops
			    // contributing after the first match.
			    if (!ImProUtils.isHiddenName(simpleNames[index], operationManager) && isCompatibleResult(result) &&
				        (!found || recursiveSearch)) {
				if (ImProUtils.isEffectiveName(simpleNames[index], operationManager)) {
				    valueArea.append(name);
				    valueArea.append("\n");
				}
				toUpdate.add(links.get(index));
				found = true;
				selectedNodes.add(node);
				TreeNode parent = node.getParent();
				if (parent != null) {
				    selectedNodes.add(parent);
				}
				updateParameter(usableNames[index], result);
			    }
			    // index advances for skipped names too, keeping names, results and links aligned.
			    index++;
			}
		    }
		}
	    }
	}
	return found;
    }

    /**
     * A refIndex of -1 with a null filteredName and a null macroResultNode means the whole macro
     * was selected. Otherwise the call concerns one result node. Returns the updated found flag.
     */
    protected boolean addMacro(MacroNode node, int refIndex, String filteredName, MacroResultNode macroResultNode, boolean alreadyFound,
	    List<ResultLink> toUpdate) {
	boolean found = alreadyFound;
	if (node != null && (!found || recursiveSearch)) {
	    ResultLink[][] links = node.getResultLinks();
	    MacroData macroData = node.getData();
	    if (macroData != null && links != null) {
		AbstractMacro macro = macroData.getMacro();
		if (macro != null) {
		    MacroInteractable<?>[] macroResults = macro.getResults();
		    if (macroResults != null) {
			int index = 0;
			OperationManager operationManager = getOperationManager();
			for (MacroInteractable<?> result : macroResults) {
			    // For filtered-input macros, results that are not displayable are ignored.
			    if ((!(macro instanceof IFilteredInputMacro)) || ((IFilteredInputMacro) macro).isResultDisplayable(index)) {
				// Results without at least one link are skipped; links must have an entry for each
				// examined result.
				if (links[index] != null && links[index].length > 0) {
				    if (result instanceof MacroInteractableSingle<?>) {
					if (links[index][0] != null) {
					    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
					    IMacroElement<?> element = single.getValue();
					    IMacroElement<?> effectiveElement = ImProUtils.getEffectiveElement(macroResults, single, index, operationManager);
					    if ((!found || recursiveSearch) &&
						    ImProUtils.isValidElement(element, effectiveElement, filteredName, refIndex, index,
							    messageManager.getMessage("ImPro.Data.Unsortable"), operationManager) &&
						    isCompatibleMacroElement(element)) {
						found = true;
						selectedNodes.add(node);
						// When the whole macro is selected, all its children are marked. Any
						// exception while walking them is swallowed so the update still completes.
						if (macroResultNode == null) {
						    try {
						        for (int childCount = 0; childCount < node.getChildCount(); childCount++) {
						            selectedNodes.add(node.getChildAt(childCount));
						        }
						    } catch (Exception e) {
						        // nothing to do. Avoid blocking errors
						    }
						} else {
						    selectedNodes.add(macroResultNode);
						}
						if (ImProUtils.isEffectiveElement(element, operationManager)) {
						    valueArea.append(ImProUtils.getElementName(element, macroData));
						    valueArea.append("\n");
						}
						toUpdate.add(links[index][0]);
						// The value is registered under the element name, an underscore and the
						// macro index.
						updateParameter(element, macroData);
					    }
					}
				    } else if (result instanceof MacroInteractableList<?>) {
					MacroInteractableList<?> list = (MacroInteractableList<?>) result;
					List<? extends IMacroElement<?>> elements = list.getValue();
					int size = elements.size();
					// Elements pair one to one with links[index][subIndex], so a list is used only
					// when both counts match.
					if (size == links[index].length) {
					    int subIndex = 0;
					    IMacroElement<?> element;
					    // Tracks the latest effective element up to and including the current one;
					    // it serves as the reference for the validity check.
					    IMacroElement<?> lastEffectiveElement = null;
					    for (Iterator<? extends IMacroElement<?>> iter = elements.iterator(); iter.hasNext(); subIndex++) {
						element = iter.next();
						if (ImProUtils.isEffectiveElement(element, operationManager)) {
						    lastEffectiveElement = element;
						}
						if ((!found || recursiveSearch) && links[index][subIndex] != null &&
							ImProUtils.isValidElement(element, lastEffectiveElement, filteredName,
								refIndex, index, messageManager.getMessage("ImPro.Data.Unsortable"),
								operationManager)
						&& isCompatibleMacroElement(element)) {
						    found = true;
						    selectedNodes.add(node);
						    if (macroResultNode == null) {
						        try {
        						    for (int childCount = 0; childCount < node.getChildCount(); childCount++) {
        							selectedNodes.add(node.getChildAt(childCount));
        						    }
						        } catch (Exception e) {
						            // nothing to do. Avoid blocking errors
						        }
						    } else {
							selectedNodes.add(macroResultNode);
						    }
						    if (ImProUtils.isEffectiveElement(element, operationManager)) {
						        valueArea.append(ImProUtils.getElementName(element, macroData));
							valueArea.append("\n");
						    }
						    toUpdate.add(links[index][subIndex]);
						    updateParameter(element, macroData);
						}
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
	}
	return found;
    }

    /**
     * Resets the {@link MacroInteractable} parameter value
     */
    protected void initParameterValue() {
	try {
	    // A failing reset is logged, not thrown, so the selection update goes on.
	    parameter.setValue(null);
	} catch (Exception e) {
	    logParameterInitializationError(e);
	}
    }

    /**
     * Asks for {@link MacroInteractable} parameter value update with a value retrieved from given arguments
     * 
     * @param element The element relative to the data to use
     * @param macroData The macro data associated to the given <code>element</code>
     */
    protected void updateParameter(IMacroElement<?> element, MacroData macroData) {
	// Example: element "mean" from macro data with index 2 gives "mean_2". element.getName() must
	// be non-null; calls from addMacro have already passed isCompatibleMacroElement.
	updateParameter(new StringBuilder(element.getName()).append('_').append(macroData.getIndex()).toString(),
		element.getValue());
    }

    /**
     * Cleans this {@link ATreeSelectionParameterPanel}: clears the selected nodes, the displayed names and the parameter links
     * 
     * @param fullClean If <code>true</code>, then also removes all children from this {@link ATreeSelectionParameterPanel}
     */
    public synchronized void clean(boolean fullClean) {
	if (fullClean) {
	    // A full clean also removes every child component, including buttonPanel.
	    removeAll();
	}
        selectedNodes.clear();
	valueArea.setText("");
        // Stays null until the next update, which sets an array.
        parameterLink = null;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AbstractMacroParameterPanel#setAllBackgrounds(java.awt.Color)
     */
    @Override
    public void setAllBackgrounds(Color bg) {
	setBackground(bg);
        buttonPanel.setBackground(bg);
	valueArea.setBackground(bg);
    }

    /*
     * (non-Javadoc)
     * @see
     * fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AbstractMacroParameterPanel#isCompatibleResult(java.lang.Object)
     */
    @Override
    protected boolean isCompatibleResult(Object result) {
	boolean compatible = false;
        // Only one-dimensional numeric arrays qualify, such as a double[5]. Data of any other
        // dimension is rejected.
        int[] shape = ArrayUtils.recoverShape(result);
	if (shape != null && shape.length == 1) {
            compatible = ObjectUtils.isNumberClass(ArrayUtils.recoverDataType(result));
	}
	return compatible;
    }

    public ResultLink[] getParameterLink() {
	return parameterLink;
    }

    /**
     * Builds a {@link DoubleSpectrumMacroElement}
     * 
     * @param name The element name
     * @param value The element value
     * @return A {@link DoubleSpectrumMacroElement}
     */
    protected static DoubleSpectrumMacroElement createDoubleSpectrumElement(String name, Object value) {
        // Any numeric array value is converted to double[] before building the element.
        return ImProUtils.buildDoubleSpectrumMacroElement(NumberArrayUtils.extractDoubleArray(value), name);
    }

    /**
     * Builds a {@link LongSpectrumMacroElement}
     * 
     * @param name The element name
     * @param value The element value
     * @return A {@link LongSpectrumMacroElement}
     */
    protected static LongSpectrumMacroElement createLongSpectrumElement(String name, Object value) {
        return ImProUtils.buildLongSpectrumMacroElement(NumberArrayUtils.extractLongArray(value), name);
    }

}
