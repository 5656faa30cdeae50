/*
 * Gives the plain index scale: data is mapped to its own indices rather than to physical
 * positions. Macro elements are unwrapped, and for a single number the one index is replaced by
 * the image index computed from the operation. The static getIndexes is also used by ActuatorScale
 * for macro elements.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class DefaultScale extends AbstractViewScale {

    @Override
    public String getShortName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.View.Mode.Index.Text");
    }

    @Override
    public String getFullName(MessageManager messageManager) {
        // This scale has no full name, unit or icon, so callers get null for each.
        return null;
    }

    @Override
    public String getUnit(MessageManager messageManager) {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public Object getScaledData(Object data, String name, AbstractInfoNode<?> parentNode,
            OperationManager operationManager) {
        Object result;
        if (data == null) {
            result = null;
        } else if (data instanceof IMacroElement) {
            result = getIndexes(((IMacroElement) data).getValue());
        } else {
            result = getIndexes(data);
            // Only a Number produces the one-element array, so the cast is valid here. Without an
            // operation node parent, the index stays 0.
            if ((data instanceof Number) && (parentNode instanceof OperationNode)) {
                double[] scale = (double[]) result;
                scale[0] = ImProUtils.computeImageIndex((OperationNode) parentNode);
            }
        }
        return result;
    }

    @Override
    public Object getScaledData(Object data, String name, OperationData operationData,
            OperationManager operationManager) {
        Object result;
        if (data == null) {
            result = null;
        } else if (data instanceof IMacroElement) {
            result = getIndexes(((IMacroElement) data).getValue());
        } else {
            result = getIndexes(data);
            if (data instanceof Number) {
                double[] scale = (double[]) result;
                // Unlike the node-based method, this one always replaces the index for a number,
                // using the operation data directly.
                scale[0] = ImProUtils.computeImageIndex(operationData);
            }
        }
        return result;
    }

    /**
     * A number gives a new one-element array holding 0, and a one-dimensional array gives computed
     * coordinates. Null, non-number scalars and arrays of rank 2 or more give null.
     */
    public static Object getIndexes(Object value) {
        Object indexes;
        if (value == null) {
            indexes = null;
        } else if (value instanceof Number) {
            indexes = new double[1];
        } else if (ArrayUtils.recoverArrayRank(value.getClass()) == 1) {
            indexes = ImProUtils.computeCoordinates(value);
        } else {
            indexes = null;
        }
        return indexes;
    }

}
