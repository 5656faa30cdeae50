/*
 * Builds scale data for a view from a named result of an operation. getScaleResult finds the entry
 * of the OperationData result names equal to resultName and turns the result at that index into a
 * double array. recoverScale then shapes that array to fit the array rank of the value being
 * scaled. For macro elements, getScaledData first looks up a stored array in the parent macro
 * node's scale map, and recoverScale only builds a scale when that lookup found nothing.
 * Subclasses supply the name and display details.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.manager.IResultUnitManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.AbstractMacroNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

/**
 * A view scale that uses a named {@link OperationData} result as scaled data
 */
public abstract class ResultNameScale extends AbstractViewScale {
    protected final String resultName;

    /**
     * @param resultName The name of the {@link OperationData} result used as
     *            data
     */
    public ResultNameScale(String resultName) {
        super();
        // A null name becomes an empty string, so resultName.equals and the scale-map lookup by
        // name never meet a null name.
        this.resultName = (resultName == null ? "" : resultName);
    }

    @Override
    public String getFullName(MessageManager messageManager) {
        return resultName;
    }

    @Override
    public Object getScaledData(Object data, String name, AbstractInfoNode<?> parentNode, OperationManager operationManager) {
        Object result = null;
        if (data != null) {
            Object dataValue = data;
            double[] scaleResult = null;
            // Only an OperationNode parent provides OperationData to read the named result from;
            // with any other parent, scaleResult stays null.
            if (parentNode instanceof OperationNode) {
                OperationNode operationNode = (OperationNode) parentNode;
                scaleResult = getScaleResult(operationNode.getData());
            }
            // The element's value is what gets scaled, but a scale already stored for the element
            // takes precedence, because recoverScale keeps a non-null result unchanged.
            if (data instanceof IMacroElement<?>) {
                IMacroElement<?> element = (IMacroElement<?>) data;
                result = recoverCorrespondingScale(parentNode, element);
                dataValue = element.getValue();
            }
            result = recoverScale(result, dataValue, scaleResult, operationManager, name);
        }
        return result;
    }

    @Override
    public Object getScaledData(Object data, String name, OperationData operationData, OperationManager operationManager) {
        Object result = null;
        if (data != null) {
            Object dataValue = data;
            double[] scaleResult = getScaleResult(operationData);
            result = recoverScale(result, dataValue, scaleResult, operationManager, name);
        }
        return result;
    }

    protected double[] getScaleResult(OperationData operationData) {
        double[] scaleResult = null;
        if (operationData != null) {
            String[] shortNames = operationData.getResultNames();
            if (shortNames != null) {
                for (int i = 0; i < shortNames.length; i++) {
                    if (resultName.equals(shortNames[i])) {
                        // The result at the same index as the matching name is converted; the
                        // break makes the first matching name win.
                        scaleResult = NumberArrayUtils.extractDoubleArray(Array.get(operationData.getResult(), i));
                        break;
                    }
                }
            }
        }
        return scaleResult;
    }

    protected Object recoverScale(Object result, Object dataValue, double[] scaleResult, OperationManager operationManager,
            String name) {
        if (result == null) {
            // The array rank of the data's class is compared below with the rank the operation
            // manager declares for this result name.
            int realRank = ArrayUtils.recoverArrayRank(dataValue.getClass());
            int theoricRank;
            if ((operationManager == null) || (name == null)) {
                theoricRank = -1;
            } else {
                theoricRank = operationManager.getTheoricResultRank(name);
                // If the full name has no declared rank, the part before the first parenthesis is
                // tried, so "sum(x)" is looked up as "sum".
                if ((theoricRank < 0) && (name != null)) {
                    int index = name.indexOf('(');
                    if (index > -1) {
                        theoricRank = operationManager.getTheoricResultRank(name.substring(0, index));
                    }
                }
            }
            // Only results declared one-dimensional get a scale when the value is an array.
            if ((theoricRank == 1) && (realRank > 0)) {
                if (realRank == 1) {
                    // With no named result, a one-dimensional value of length 5 gets a scale of
                    // five NaN entries, so each point still has a scale entry.
                    if (scaleResult == null) {
                        int length = Array.getLength(dataValue);
                        if (length > -1) {
                            scaleResult = new double[length];
                            Arrays.fill(scaleResult, Double.NaN);
                        }
                    }
                    result = scaleResult;
                } else if (scaleResult != null) {
                    // For a higher-rank value, the scale is wrapped as an n by 1 flat matrix and
                    // placed in the last slot of a converter array, so for rank 2 the result is
                    // [null, convertor].
                    ArrayPositionConvertor convertor = new ArrayPositionConvertor();
                    convertor.setFlatNumberMatrix(scaleResult, scaleResult.length, 1);
                    IValueConvertor[] array = new IValueConvertor[realRank];
                    array[realRank - 1] = convertor;
                    result = array;
                }
            } else if ((realRank == 0) && (theoricRank == realRank)) {
                result = new double[1];
            }
        }
        return result;
    }

    @Override
    public String getUnit(MessageManager messageManager) {
        // No unit is known from messages alone; the overload below reads the unit for resultName
        // from a result unit manager.
        return null;
    }

    public String getUnit(IResultUnitManager manager) {
        String unit = (manager == null ? null : manager.getResultUnit(resultName));
        // A unit such as "deg" is returned wrapped as "(deg)".
        return (unit == null ? null : "(" + unit + ")");
    }

    /**
     * Returns the scale corresponding to a macro element
     * 
     * @param parentNode The concerned view node
     * @param element The {@link IMacroElement} for which we need to get the
     *            corresponding scale
     * @return An {@link Object}
     */
    @SuppressWarnings("unchecked")
    protected Object recoverCorrespondingScale(AbstractInfoNode<?> parentNode, IMacroElement<?> element) {
        Object result;
        // Only macro nodes hold scale maps, keyed first by result name and then by element; a
        // missing level at either step gives null.
        if (parentNode instanceof AbstractMacroNode) {
            AbstractMacroNode<?> macroNode = (AbstractMacroNode<?>) parentNode;
            Map<IMacroElement<?>, double[]> scaleMap = macroNode.getScaleMap()
                    .get(resultName);
            if (scaleMap == null) {
                result = null;
            } else {
                result = scaleMap.get(element);
            }
        } else {
            result = null;
        }
        return result;
    }

}
