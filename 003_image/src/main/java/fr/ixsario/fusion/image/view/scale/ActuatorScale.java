/*
 * Converts operation results into actuator position scales, taken from the x and y positions
 * stored in an operation's data. The node-based entry point unwraps an operation node and
 * delegates to the data-based one. That method compares the rank of the actual data with the
 * result rank the operation manager expects for the name. It then returns either a one-element
 * position array, a flattened position array, coordinates, or an array of per-dimension value
 * convertors. Any missing input or exception gives null.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.util.MatrixPositionConvertor;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.reflect.Array;

import javax.swing.Icon;

public class ActuatorScale extends AbstractViewScale {

    @Override
    public String getShortName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.View.Mode.Actuator.Text");
    }

    @Override
    public String getFullName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.View.Mode.Actuator.Tooltip");
    }

    @Override
    public String getUnit(MessageManager messageManager) {
        // This scale declares no unit.
        return null;
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Actuator");
    }

    @Override
    public Object getScaledData(Object data, String name, AbstractInfoNode<?> parentNode,
            OperationManager operationManager) {
        Object scale;
        // Only operation nodes carry the positions needed. Any other parent, including null, gives
        // null.
        if (parentNode instanceof OperationNode) {
            OperationNode operationNode = (OperationNode) parentNode;
            OperationData operationData = operationNode.getData();
            scale = getScaledData(data, name, operationData, operationManager);
        } else {
            scale = null;
        }
        return scale;
    }

    @Override
    public Object getScaledData(Object data, String name, OperationData operationData,
            OperationManager operationManager) {
        Object scale;
        // All three are needed: the data for positions and the stack shape, the name for the
        // expected rank, and the manager to resolve that rank.
        if (operationData == null || name == null || operationManager == null) {
            scale = null;
        } else {
            int[] stackShape = operationData.getStackShape();
            Object xPositions = operationData.getXPositions();
            double[] yPositions = operationData.getYPositions();
            // Without x positions there is nothing to scale against. The y positions may still be
            // null and are handled case by case below.
            if (xPositions == null) {
                scale = null;
            } else {
                try {
                    if (data == null) {
                        scale = null;
                    } else if (data instanceof IMacroElement) {
                        // Macro elements ignore the positions and use the plain index scale of
                        // their wrapped value.
                        scale = DefaultScale.getIndexes(((IMacroElement) data).getValue());
                    } else {
                        // realRank is the array depth of the data's class, which is 0 for a
                        // non-array. theoricRank is the rank the operation is expected to produce
                        // for this name.
                        int realRank = ArrayUtils.recoverArrayRank(data.getClass());
                        int theoricRank = operationManager.getTheoricResultRank(name);
                        if (realRank > -1) {
                            switch (theoricRank) {
                                case 0:
                                    // scalar
                                    switch (realRank) {
                                        // A scalar result from scalar data: the position of this
                                        // single image is read from the last "{...}" group of the
                                        // image position string.
                                        case 0:
                                            // stack -> Return pixel index.
                                            String imagePosition = operationData
                                                    .getImagePosition();
                                            int[] imgPosition = null;
                                            try {
                                                if ((imagePosition != null)
                                                        && (stackShape != null)) {
                                                    // For an image position ending in "{2,5}",
                                                    // firstIndex and lastIndex bracket "2,5", which
                                                    // parses to imgPosition {2,5}.
                                                    int firstIndex = imagePosition.lastIndexOf('{');
                                                    int lastIndex = imagePosition.lastIndexOf('}');

                                                    if (firstIndex < lastIndex) {
                                                        String[] tmp = imagePosition
                                                                .substring(firstIndex + 1,
                                                                        lastIndex)
                                                                .split(",");
                                                        imgPosition = new int[tmp.length];
                                                        for (int i = 0; i < tmp.length; i++) {
                                                            imgPosition[i] = Integer
                                                                    .parseInt(tmp[i]);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // A malformed number makes parseInt throw; clearing
                                                // both values sends the flow to the null result
                                                // below instead of a partial position.
                                                stackShape = null;
                                                imgPosition = null;
                                            }
                                            // The parsed indices must be non-empty and must have
                                            // one entry per stack dimension, otherwise no position
                                            // can be picked.
                                            if ((imgPosition == null) || (stackShape == null)
                                                    || (imgPosition.length == 0)
                                                    || (imgPosition.length != stackShape.length)) {
                                                scale = null;
                                            } else if (yPositions == null) {
                                                // With no y positions, x is flattened to one
                                                // dimension and indexed by the last image index.
                                                // With image position {2,5}, the result is the
                                                // flattened x value at index 5.
                                                Object flatPosition = ArrayUtils
                                                        .convertArrayDimensionFromNTo1(xPositions);
                                                if (flatPosition == null) {
                                                    scale = new double[] { -1 };
                                                } else {
                                                    scale = new double[] { Array.getDouble(
                                                            flatPosition,
                                                            imgPosition[imgPosition.length - 1]) };
                                                }
                                            } else if (imgPosition.length == 2) {
                                                // recover only horizontal and
                                                // vertical positions.
                                                int rank = ArrayUtils
                                                        .recoverArrayRank(xPositions.getClass());
                                                if (rank == 1) {
                                                    scale = new double[] { Array.getDouble(
                                                            xPositions,
                                                            imgPosition[imgPosition.length - 1]) };
                                                } else if (rank == 2) {
                                                    scale = new double[] { Array.getDouble(
                                                            Array.get(xPositions, imgPosition[0]),
                                                            imgPosition[1]) };
                                                } else {
                                                    // -1 is the single-element result used when x
                                                    // positions exist but the position cannot be
                                                    // resolved from them.
                                                    scale = new double[] { -1 };
                                                }
                                            } else {
                                                scale = new double[] { -1 };
                                            }
                                            break;
                                        case 1:
                                            // spectra -> do not resize array
                                            scale = ArrayUtils.convertArrayDimensionFromNTo1(
                                                    xPositions);
                                            break;
                                        default:
                                            // more D -> create a convertor for
                                            // each D.
                                            IValueConvertor[] convertors = new IValueConvertor[realRank];
                                            convertors[realRank - 1] = getValueConvertor(
                                                    xPositions);
                                            convertors[realRank - 2] = getValueConvertor(
                                                    yPositions);
                                            scale = convertors;
                                            break;
                                    }
                                    break;
                                case 1:
                                    // spectra
                                    switch (realRank) {
                                        case 0:
                                            // stack -> return null
                                            scale = null;
                                            break;
                                        case 1:
                                            // spectra -> do not resize array
                                            scale = ImProUtils.computeCoordinates(data);
                                            break;
                                        default:
                                            // more D -> create a convertor for
                                            // each D.
                                            IValueConvertor[] convertors = new IValueConvertor[realRank];
                                            // For a spectrum result, the last dimension is the
                                            // spectrum itself, so x moves to the second-to-last
                                            // slot and y to the one before it. Rank 2 gives {x,
                                            // null}; rank 3 gives {y, x, null}.
                                            convertors[realRank - 2] = getValueConvertor(xPositions);
                                            if (realRank > 2) {
                                                convertors[realRank - 3] = getValueConvertor(
                                                        yPositions);
                                            }
                                            scale = convertors;
                                            break;
                                    }
                                    break;
                                default:
                                    // Expected ranks above 1, and unknown ones, have no actuator
                                    // scale.
                                    scale = null;
                                    break;
                            }
                        } else {
                            scale = null;
                        }
                    }
                } catch (Exception e) {
                    // Any failure during scaling, such as an index out of range, is turned into a
                    // null scale.
                    scale = null;
                }
            }
        }
        return scale;
    }

    /**
     * Builds a convertor only for numeric arrays of rank 1 or 2. Anything else, including null or
     * a non-array, gives null, leaving that dimension without a convertor.
     */
    protected IValueConvertor getValueConvertor(Object position) {
        IValueConvertor convertor;
        if (position == null || (!position.getClass().isArray())
                || (!ObjectUtils.isNumberClass(ArrayUtils.recoverDataType(position)))) {
            convertor = null;
        } else {
            int rank = ArrayUtils.recoverArrayRank(position.getClass());
            if (rank == 1) {
                ArrayPositionConvertor tmp = new ArrayPositionConvertor();
                tmp.setNumberArray(position);
                convertor = tmp;
            } else if (rank == 2) {
                MatrixPositionConvertor tmp = new MatrixPositionConvertor();
                // A rank-2 array is passed as an array of rows, and the value setting is fixed at
                // 0 for every matrix convertor made here.
                tmp.setNumberMatrix((Object[]) position);
                tmp.setNumberValue(0);
                convertor = tmp;
            } else {
                convertor = null;
            }
        }
        return convertor;
    }

}
