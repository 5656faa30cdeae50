/*
 * Orders Swing tree nodes by operation index. Nulls come first, then nodes of other types, then
 * MacroResultNodes, and last AbstractInfoNodes. AbstractInfoNodes are ranked by the index of their
 * CalculationData, with null data first. MacroResultNodes are ranked by their own index. When two
 * of them share the same non-negative index under one MacroNode parent, the tie is broken by where
 * their names appear in the macro result list at that index. recoverMacro is a helper for
 * subclasses that walks up the ancestors of a node to find the macro text.
 */
package fr.ixsario.fusion.image.comparator;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.AbstractMacroNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A {@link Comparator} to compare operation indexes of tree nodes.
 * 
 */
public abstract class AOperationIndexComparator implements Comparator<DefaultMutableTreeNode> {

    /**
     * Kept for subclasses.
     */
    protected final MessageManager messageManager;

    public AOperationIndexComparator(final MessageManager messageManager) {
        super();
        this.messageManager = messageManager;
    }

    /**
     * Returns whether compare can be operated on a {@link TreeNode} implementation. Default
     * implementation can make comparison between:
     * <ul>
     * <li>
     * {@link AbstractInfoNode}s, to compare the indexes of their {@link CalculationData}</li>
     * <li>
     * {@link MacroResultNode}s depending of their order in a macro</li>
     * </ul>
     * 
     * @param node The {@link TreeNode} to check
     * @return A <code>boolean</code>
     */
    public boolean isComparable(final TreeNode node) {
        // Null counts as comparable because compare orders null nodes before all others.
        return node == null || node instanceof AbstractInfoNode || node instanceof MacroResultNode;
    }

    @Override
    public int compare(final DefaultMutableTreeNode o1, final DefaultMutableTreeNode o2) {
        int compare;
        if (o1 == null) {
            if (o2 == null) {
                compare = 0;
            } else {
                compare = -1;
            }
        } else if (o2 == null) {
            compare = 1;
        } else if (o1 instanceof AbstractInfoNode) {
            if (o2 instanceof AbstractInfoNode) {
                CalculationData c1 = ((AbstractInfoNode<?>) o1).getData();
                CalculationData c2 = ((AbstractInfoNode<?>) o2).getData();
                if (c1 == null) {
                    if (c2 == null) {
                        compare = 0;
                    } else {
                        compare = -1;
                    }
                } else if (c2 == null) {
                    compare = 1;
                } else {
                    compare = Double.compare(c1.getIndex(), c2.getIndex());
                }
            } else {
                compare = 1;
            }
        } else if (o2 instanceof AbstractInfoNode) {
            compare = -1;
        } else if (o1 instanceof MacroResultNode) {
            if (o2 instanceof MacroResultNode) {
                MacroResultNode mr1 = (MacroResultNode) o1;
                MacroResultNode mr2 = (MacroResultNode) o2;
                compare = Double.compare(mr1.getIndex(), mr2.getIndex());
                if (compare == 0) {
                    // If both macros have same index
                    int index = mr1.getIndex();
                    // A negative index skips the tie-break, so equal negative indexes compare as
                    // 0.
                    if (index > -1) {
                        // Parents are cast to MacroNode, so a MacroResultNode with a non-negative
                        // index must sit directly under a MacroNode or under no parent.
                        MacroNode parent1 = (MacroNode) mr1.getParent();
                        MacroNode parent2 = (MacroNode) mr2.getParent();
                        MacroNode parent;
                        // If only one node has a parent, that parent is used. Two different
                        // parents leave compare at 0.
                        if (parent1 == null) {
                            parent = parent2;
                        } else if (parent2 == null) {
                            parent = parent1;
                        } else if (parent1.equals(parent2)) {
                            parent = parent1;
                        } else {
                            parent = null;
                        }
                        if (parent != null) {
                            int i1 = -1;
                            int i2 = -1;
                            MacroData data = parent.getData();
                            if (data != null) {
                                AbstractMacro macro = data.getMacro();
                                if (macro != null) {
                                    MacroInteractable<?>[] results = macro.getResults();
                                    // The length check keeps index inside the results array. Only
                                    // a MacroInteractableList result can break the tie; any other
                                    // result type leaves compare at 0.
                                    if (results != null && results.length > index) {
                                        if (results[index] instanceof MacroInteractableList) {
                                            // If result is a list, find result indexes
                                            MacroInteractableList<?> subResult = (MacroInteractableList<?>) results[index];
                                            List<? extends IMacroElement<?>> list = subResult
                                                    .getValue();
                                            if (list != null) {
                                                // elemIndex counts every list position, null
                                                // elements included, so i1 and i2 are true positions
                                                // in the list.
                                                int elemIndex = 0;
                                                for (IMacroElement<?> element : list) {
                                                    if (element != null) {
                                                        if (ObjectUtils.sameObject(
                                                                mr1.getUserObject(),
                                                                element.getName())) {
                                                            i1 = elemIndex;
                                                        }
                                                        if (ObjectUtils.sameObject(
                                                                mr2.getUserObject(),
                                                                element.getName())) {
                                                            i2 = elemIndex;
                                                        }
                                                    }
                                                    // The loop stops as soon as both names are found. A
                                                    // name that is never found keeps -1 and sorts before
                                                    // a found one.
                                                    if (i1 != -1 && i2 != -1) {
                                                        break;
                                                    }
                                                    elemIndex++;
                                                }
                                                // For example, with element names [x, y, z], mr1
                                                // named "z" and mr2 named "x", i1 is 2 and i2 is 0,
                                                // so the result is positive and mr2 comes first.
                                                compare = Double.compare(i1, i2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                compare = 1;
            }
        } else if (o2 instanceof MacroResultNode) {
            compare = -1;
        } else {
            // Two nodes of types outside the recognised ones compare as equal.
            compare = 0;
        }
        return compare;
    }

    /**
     * Recovers the macro of the closest {@link AbstractMacroNode} ancestor of a
     * {@link MacroResultNode}, if any
     * 
     * @param node The {@link MacroResultNode}
     * @return A {@link String}
     */
    protected String recoverMacro(final MacroResultNode node) {
        String macro;
        TreeNode tmp = node;
        // The walk starts at the node itself and stops at the first AbstractMacroNode ancestor, or
        // at the root when there is none.
        while (tmp != null && !(tmp instanceof AbstractMacroNode)) {
            tmp = tmp.getParent();
        }
        if (tmp instanceof AbstractMacroNode) {
            // Null is returned when no such ancestor exists, or when its data or macro is null.
            AbstractMacroData data = (AbstractMacroData) ((AbstractMacroNode) tmp).getData();
            if (data == null) {
                macro = null;
            } else {
                AbstractMacro m = data.getMacro();
                if (m == null) {
                    macro = null;
                } else {
                    macro = m.getMacro();
                }
            }
        } else {
            macro = null;
        }
        return macro;
    }

}
