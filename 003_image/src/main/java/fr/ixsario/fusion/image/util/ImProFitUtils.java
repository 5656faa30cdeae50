package fr.ixsario.fusion.image.util;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.scale.DefaultScale;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.numericalcomputing.fit.FitUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Some utility methods for handling {@link Fit}s
 * 
 */
public class ImProFitUtils extends FitUtils {

    /**
     * Values are used as given; this class does not read them.
     */
    public static final String[] Y2_NAMES = new String[] { "I0" };
    public static final String[] NONE_NAMES = new String[] { "QminRg",
            "QmaxRg", "Guinier_Zone_Qmax_Factor",
            "Guinier_Zone_Qmin_Factor" };

    protected String[] fittableResults;
    public static final ImageIcon FIT_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.Fit");
    public static final ImageIcon NEW_FIT_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.Fit.Do");
    public static final ImageIcon DELETE_FIT_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.Fit.Delete");
    public static final ImageIcon FIT_CURVES_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.Fit.Result.Curves");
    public static final ImageIcon SELECT_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.CheckAll");
    public static final ImageIcon UNSELECT_ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.UnCheckAll");
    /**
     * Fit icon with the refresh icon drawn as a decoration; the static block below pins that
     * decoration to the bottom-right corner.
     */
    public static final DecorableIcon REFIT_ICON = ImProUtils.GUI_UTILITIES
            .getDecorableIcon("ImPro.Fit", "ImPro.Refresh.Small");
    static {
        REFIT_ICON.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        REFIT_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
    }

    /**
     * Returns the {@link Fit} group that should contain a {@link Fit} of the given {@link OperationData} or
     * {@link MacroResultNode}
     * 
     * @param parentNode The direct parent of the {@link Fit} for which we want to find its {@link Fit} group
     * @return The {@link DefaultMutableTreeNode} that should contain the {@link Fit} {@link DefaultMutableTreeNode}
     */
    public static DefaultMutableTreeNode getFitGroupAccordingToDirectParentNode(
            DefaultMutableTreeNode parentNode) {
        // A null parentNode is returned as it is.
        DefaultMutableTreeNode fitNodeGroup = parentNode;
        // For these two node types the fit group is their parent. Any other node is taken to be
        // the group itself.
        if ((parentNode instanceof OperationNode)
                || (parentNode instanceof MacroResultNode)) {
            // OperationNodes or MacroResultNodes means that we have to
            // operate on a FitsNode
            fitNodeGroup = (DefaultMutableTreeNode) parentNode.getParent();
        }
        // else do nothing since if we are not in any of the above case we
        // can consider we are in MacroNode case, in this case
        // parentNode is already a FitsNode
        return fitNodeGroup;
    }

    /**
     * Returns the {@link ResultLink} that provides an Y source for a given {@link Fit}
     * 
     * @param fit The {@link Fit} for which we want to find the Y source
     * @param manager The {@link OperationManager} used to get the Y source
     * @return A {@link ResultLink}. It may be <code>null</code>.
     */
    public static ResultLink getYLinkFromFit(Fit fit, OperationManager manager) {
        // Parameters are scanned in order and the first link that ImProUtils reports as effective
        // data wins. Links inside a ResultLink[] are checked one by one.
        ResultLink yLink = null;
        if (fit != null) {
            Object[] parameters = fit.getParameters();
            if (parameters != null) {
                for (Object parameter : parameters) {
                    if (parameter instanceof ResultLink) {
                        ResultLink link = (ResultLink) parameter;
                        if (ImProUtils.isLinkToEffectiveData(link, manager)) {
                            yLink = link;
                            break;
                        }
                    } else if (parameter instanceof ResultLink[]) {
                        ResultLink[] links = (ResultLink[]) parameter;
                        for (ResultLink link : links) {
                            if (ImProUtils.isLinkToEffectiveData(link, manager)) {
                                yLink = link;
                                break;
                            }
                        }
                        // The inner break only leaves the array loop, so this second break is what
                        // stops the outer parameter scan once a link is found.
                        if (yLink != null) {
                            break;
                        }
                    }
                }
            }
        }
        return yLink;
    }

    /**
     * Returns the {@link Map} containing the parameters used for a {@link Fit}'s curve computation
     * 
     * @param fit The {@link Fit} for which we want to get the computation parameters
     * @return A {@link Map}
     */
    public static Map<String, Object> getParametersForResultCurves(Fit fit) {
        // Never null. It stays empty when fit is null or the fit's macro yields no parameter
        // results.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (fit != null) {
            MacroInteractable<?>[] results = getFitParamResults(fit.getMacro());
            if ((results != null) && (results.length > 0)) {
                for (MacroInteractable<?> result : results) {
                    if (result instanceof MacroInteractableSingle<?>) {
                        MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                        // Single results are cast to DefaultMacroElement before merging; list
                        // results merge each element in the list's order.
                        updateMap((DefaultMacroElement<?>) single.getValue(),
                                parameters);
                    } else if (result instanceof MacroInteractableList<?>) {
                        MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                        Collection<? extends DefaultMacroElement<?>> elements = list
                                .getValue();
                        if (elements != null) {
                            for (DefaultMacroElement<?> element : elements) {
                                updateMap(element, parameters);
                            }
                        }
                    }
                }
            }
        }
        return parameters;
    }

    /**
     * Example with an OperationNode parent: "fit curve[exp/opName/fitName]". The brackets are
     * always present, even when the parent node is of an unhandled type.
     */
    public static String reformatFitTheoricNameAccordingToJaviersWill(
            DefaultMutableTreeNode fitParentNode, Fit fit) {
        String piotrSzut = null;
        StringBuilder builder = new StringBuilder();
        builder.append("fit curve").append("[");
        String result = reformatFitNamesAccordingToJaviersWill(fitParentNode,
                fit);
        if (result != null) {
            builder.append(result);
        }
        builder.append("]");
        piotrSzut = builder.toString();
        return piotrSzut;
    }

    /**
     * Same name as the fit curve name above, but with the "error" prefix, e.g.
     * "error[exp/opName/fitName]".
     */
    public static String reformatFitErrorNameAccordingToJaviersWill(
            DefaultMutableTreeNode fitParentNode, Fit fit) {
        String piotrSzut = null;
        StringBuilder builder = new StringBuilder();
        builder.append("error").append("[");
        String result = reformatFitNamesAccordingToJaviersWill(fitParentNode,
                fit);
        if (result != null) {
            builder.append(result);
        }
        builder.append("]");
        piotrSzut = builder.toString();
        return piotrSzut;
    }

    /**
     * Builds the name without a prefix. For a MacroNode or MacroResultNode it is the first three
     * letters of the macro name, then the node's user object in parentheses, e.g.
     * "Gui(node)/fitName". For any other node type only the "/fitName" part is added, so the
     * result may be empty.
     */
    private static String reformatFitNamesAccordingToJaviersWill(
            DefaultMutableTreeNode fitParentNode, Fit fit) {
        String piotrSzut = null;
        StringBuilder builder = new StringBuilder();

        if (fitParentNode instanceof OperationNode) {
            OperationNode operationNode = (OperationNode) fitParentNode;
            OperationData operationData = operationNode
                    .getData();
            if (operationData != null) {
                builder.append(operationData.getExperiment()).append("/");
                builder.append(operationData.getFullName());
            }
        } else if (fitParentNode instanceof MacroNode) {
            MacroNode macroNode = (MacroNode) fitParentNode;

            if (macroNode.getData() != null
                    && macroNode.getData().getName() != null) {
                String name = macroNode.getData().getName();
                // the fit group node name is limited to the first 3 letters
                // of the macro name
                if (name.length() > 3) {
                    // A macro named "Guinier" becomes "Gui". Names of three letters or fewer are
                    // kept whole.
                    name = name.substring(0, 3);
                }
                builder.append(name);
            }

            builder.append("(");
            builder.append((macroNode.getUserObject()));
            builder.append(")");
        } else if (fitParentNode instanceof MacroResultNode) {
            MacroResultNode macroResultNode = (MacroResultNode) fitParentNode;

            // The macro name prefix is added only when the result node sits directly under a
            // MacroNode. The user object part is always added.
            if (macroResultNode.getParent() instanceof MacroNode) {
                MacroNode macroNode = (MacroNode) macroResultNode.getParent();
                if (macroNode.getData() != null
                        && macroNode.getData().getName() != null) {
                    String name = macroNode.getData().getName();
                    // the fit group node name is limited to the first 3
                    // letters of the macro name
                    if (name.length() > 3) {
                        name = name.substring(0, 3);
                    }
                    builder.append(name);
                }
            }

            builder.append("(");
            builder.append((macroResultNode.getUserObject()));
            builder.append(")");
        }

        if (fit != null) {
            builder.append("/").append(fit.getFullName());
        }

        piotrSzut = builder.toString();
        return piotrSzut;
    }

    public static String reformatFitErrorNameAccordingToJaviersWill(
            OperationData operationData, Fit fit) {
        String piotrSzut = null;
        StringBuilder builder = new StringBuilder();
        builder.append("error").append("[");
        String result = reformatFitNamesAccordingToJaviersWill(operationData,
                fit);
        if (result != null) {
            builder.append(result);
        }
        builder.append("]");
        piotrSzut = builder.toString();
        return piotrSzut;
    }

    /**
     * operationData must not be null, because it is read without a check. Example:
     * "exp/opName/fitName".
     */
    public static String reformatFitNamesAccordingToJaviersWill(
            OperationData operationData, Fit fit) {
        String piotrSzut = null;
        StringBuilder builder = new StringBuilder();
        builder.append(operationData.getExperiment()).append("/");
        builder.append(operationData.getFullName());
        if (fit != null) {
            builder.append("/").append(fit.getFullName());
        }
        piotrSzut = builder.toString();
        return piotrSzut;
    }

    /**
     * Special name format for CA5 HPLC fits
     * 
     * @param macroIndex The macro index appended at the end of the name
     * @param macroExperimentId The experiment name from which sample and image names are extracted
     * @return A {@link String}, or <code>null</code> if the experiment name contains no '-'
     */
    public static String reformatCA5HPLCFitNameAccordingToJaviersWill(
            int macroIndex, String macroExperimentId) {
        // Worked example: macroExperimentId "exp(S1_HPLC{im5})-2" with macroIndex 7 gives
        // "S1{im5}_HPLC_7". The result is also null when the last '-' is the first character.
        String resultName = null;
        int endIndex = macroExperimentId.lastIndexOf("-");
        if (endIndex > 0) {
            // Drops everything from the last '-', keeps the text from the last '(', and then pulls
            // the image part "{...}" and the sample part out of that text.
            String tmpName = macroExperimentId.substring(0, endIndex);
            int startIndexSmple = tmpName.lastIndexOf("(");
            String tmpNameSample = tmpName.substring(startIndexSmple,
                    tmpName.length());
            int endIndexSample = tmpNameSample.lastIndexOf("HPLC");
            int startIndexImage = tmpNameSample.lastIndexOf("{");
            int endIndexImage = tmpNameSample.lastIndexOf("}");
            String imageName = tmpNameSample.substring(startIndexImage,
                    endIndexImage + 1);
            // Skips the '(' and the one separator character before "HPLC". In "(S1_HPLC" this
            // yields "S1".
            String sampleName = tmpNameSample.substring(1, endIndexSample - 1);
            resultName = sampleName + imageName + "_" + "HPLC" + "_" + macroIndex;
        }
        return resultName;
    }

    /**
     * Special error name format for CA5 HPLC fits
     * 
     * @param fitName The fit name to wrap
     * @return A {@link String}
     */
    public static String reformatCA5HPLCFitErrorNameAccordingToJaviersWill(String fitName) {
        // Never returns null. A null fitName gives "error[]".
        String resultName = null;
        StringBuilder builder = new StringBuilder();
        builder.append("error").append("[");
        if (fitName != null) {
            builder.append(fitName);
        }
        builder.append("]");
        resultName = builder.toString();
        return resultName;
    }

    /**
     * Returns the {@link Map} containing all the chart data (experimental data, theoretical values, error), to show the
     * content of a {@link Fit}
     * 
     * @param fit The {@link Fit} whose content is to be shown
     * @param scale The wished {@link IViewScale}. The used scale may be different if the {@link Fit} has already been
     *            computed using another scale.
     * @param messageManager The {@link MessageManager} for scales labels
     * @return A {@link Map}
     */
    public static Map<String, Object> buildChartData(Fit fit, IViewScale scale,
            MessageManager messageManager) {
        Map<String, Object> data = new HashMap<String, Object>();
        addChartData(fit, data, scale, messageManager);
        return data;
    }

    /**
     * Adds the data (experimental data, theoretical values, error) describing a {@link Fit} to a {@link Map}
     * 
     * @param fit The {@link Fit} whose content is to be added
     * @param data The {@link Map} in which data will be added
     * @param scale The wished {@link IViewScale}. The used scale may be different if the {@link Fit} has already been
     *            computed using another scale.
     * @param messageManager The {@link MessageManager} for scales labels
     */
    public static void addChartData(Fit fit, Map<String, Object> data,
            IViewScale scale, MessageManager messageManager) {
        if (data != null && fit != null) {
            // A null scale counts as the default scale.
            boolean defaultScale = isDefaultScale(scale);
            boolean scaleCompatible = isFitCompatibleWithScale(fit, scale,
                    defaultScale, messageManager);
            // The experimental, theoretical and error series are stored under the fit's own IDs. A
            // missing series is stored as a null value, not skipped.
            data.put(fit.getExperimentId(), extractData(fit, scaleCompatible,
                    defaultScale, fit.getExperiencePoints()));
            data.put(fit.getTheoricId(), extractData(fit, scaleCompatible,
                    defaultScale, fit.getTheoricPoints()));
            data.put(fit.getErrorId(), extractData(fit, scaleCompatible,
                    defaultScale, fit.getErrorPoints()));
        }
    }

    /**
     * Tells whether a {@link IViewScale} is the default scale
     * 
     * @param scale The {@link IViewScale} to test
     * @return A boolean value
     */
    protected static boolean isDefaultScale(IViewScale scale) {
        return scale == null || scale instanceof DefaultScale;
    }

    /**
     * Tells whether a {@link Fit} is compatible with a {@link IViewScale}
     * 
     * @param fit The {@link Fit} to test
     * @param scale The {@link IViewScale} to test
     * @param defaultScale Whether scale is or not the default scale
     * @param messageManager The {@link MessageManager} for scales labels
     * @return A boolean value
     */
    protected static boolean isFitCompatibleWithScale(Fit fit,
            IViewScale scale, boolean defaultScale,
            MessageManager messageManager) {
        boolean compatible;
        String scaleName = fit.getScale();
        // A fit with no recorded scale matches only the default scale. Otherwise scale must be
        // non-null, and its short name must equal the fit's scale name; a null scale does not match.
        if (scaleName == null) {
            compatible = defaultScale;
        } else {
            compatible = (scale != null) && ObjectUtils.sameObject(scaleName,
                    scale.getShortName(messageManager));
        }
        return compatible;
    }

    /**
     * Computes a data array
     * 
     * @param fit The {@link Fit} used to compute data array
     * @param scaleCompatible Whether the {@link Fit} is compatible with the current scale
     * @param defaultScale Whether current scale is the default scale
     * @param data The data direct array
     * @return A 2 dimensions <code>double</code> array
     */
    protected static double[][] extractData(Fit fit, boolean scaleCompatible,
            boolean defaultScale, double[][] data) {
        double[][] result;
        // Row 0 holds the X values. When the fit was computed on a different scale, only that row
        // is replaced and the other rows are kept.
        if (data == null) {
            result = null;
        } else if (scaleCompatible) {
            result = data;
        } else {
            // This is a shallow copy of the outer array, so replacing row 0 leaves the fit's own
            // array untouched. The other rows are still shared with the fit.
            result = data.clone();
            double[] value = data[0];
            if (value == null) {
                value = null;
            } else {
                if (defaultScale) {
                    // On the default scale, X becomes an index-like array built by
                    // NumberArrayUtils from 0.0 and 1.0, with the original length.
                    value = NumberArrayUtils.buildArray(0.0, 1.0, value.length);
                } else {
                    // On a non-default, incompatible scale the X values are all NaN, so the points
                    // are not placed on the wrong axis.
                    value = new double[value.length];
                    Arrays.fill(value, Double.NaN);
                }
            }
            result[0] = value;
        }
        return result;
    }

    /**
     * Returns the IDs of the arrays going in a fit
     * 
     * @param fit The {@link Fit} from which we want to get the arrays IDs
     * @return A {@link Collection} of {@link String}s
     */
    public static Collection<String> getLinkedIds(Fit fit) {
        // LinkedHashSet keeps the first-seen parameter order and drops duplicate IDs. Links whose
        // ID is null are skipped.
        Collection<String> ids = new LinkedHashSet<String>();
        if (fit != null) {
            Object[] parameters = fit.getParameters();
            if (parameters != null) {
                for (Object parameter : parameters) {
                    if (parameter instanceof ResultLink) {
                        String id = ImProUtils
                                .getIdFromLink((ResultLink) parameter);
                        if (id != null) {
                            ids.add(id);
                        }
                    } else if (parameter instanceof ResultLink[]) {
                        ResultLink[] links = (ResultLink[]) parameter;
                        for (ResultLink link : links) {
                            String id = ImProUtils.getIdFromLink(link);
                            if (id != null) {
                                ids.add(id);
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Builds the experiment name that will be used for the {@link Fit} computed on a macro result
     * 
     * @param macroData The {@link MacroData} from which is eventually obtained the macro result to fit.
     * @param element The {@link IMacroElement} used as X for the {@link Fit}
     * @param resultIndex The macro result stack index
     * @param resultCount The macro result stack size
     * @return A {@link String}
     */
    public static String buildExperimentName(MacroData macroData,
            IMacroElement<?> element, int resultIndex, int resultCount) {
        StringBuilder experimentNameBuilder = new StringBuilder(
                macroData.getFullName());
        experimentNameBuilder.append('/');
        // Example: "macroName/result2/q" for resultIndex 2 of 3. With resultCount 1 it is
        // "macroName/q". A resultCount of 0 also adds the "result" segment.
        if (resultCount != 1) {
            experimentNameBuilder.append("result").append(resultIndex)
                    .append('/');
        }
        experimentNameBuilder.append(element.getName());
        return experimentNameBuilder.toString();
    }

    /**
     * Extracts the name to show in the workspace for a {@link Fit}.
     * 
     * @param fit The {@link Fit} whose name should be adjusted for a visualisation in workspace {@link Fit}
     *            groups.
     * @return A {@link String}
     */
    public static String extractInfo(Fit fit) {
        String info;
        if (fit == null) {
            info = null;
        } else {
            info = fit.getExperimentName();
            if (info != null && !info.isEmpty()) {
                // The last '/' segment is cut only when it comes after the character that follows
                // the last ')'. "m(1)/a/x" gives "m(1)/a". "op(1)/fit" is kept whole. "exp/op/x"
                // gives "exp/op".
                int index = info.lastIndexOf('/');
                if (index > -1) {
                    int tmpIndex = info.lastIndexOf(')') + 1;
                    if (tmpIndex < index) {
                        info = info.substring(0, index);
                    }
                }
            }
        }
        return info;
    }

}
