/*
 * Builds a read-only, two-column Swing form that describes a selected tree node and each of its
 * ancestors below the root. build collects the path with getNodes, clears the panel, then checks
 * each node against a chain of node classes and passes it to a helper that appends rows for it.
 * Every helper takes the next free grid row and returns the next one after its own rows, so rows
 * stack in path order. addDescription and addSeparator are the only places that place components.
 * The error label fills the panel whenever no usable node is selected, and the OperationManager is
 * held weakly and fetched again on each use.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.fusion.image.view.node.ResultCurveNode;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Panel showing details about an image processing operation.
 */
public class DescriptionPanel extends JPanel {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -7234835804641898066L;

    /**
     * Default margins between texts.
     */
    private static final Insets DEFAULT_MARGIN = new Insets(0, 0, 0, 5);
    /**
     * Empty margins.
     */
    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);
    /**
     * Maximum height for each description.
     */
    private static final int MAX_HEIGHT = 80;

    /**
     * Error label.
     */
    private final JLabel errorLabel;
    /**
     * Constraints for error label.
     */
    private final GridBagConstraints errorConstraints;

    /**
     * The {@link MessageManager} to use.
     */
    private final MessageManager messageManager;
    /**
     * The linked {@link OperationManager}, as a {@link WeakReference}.
     */
    private final WeakReference<OperationManager> operationManagerReference;

    /**
     * Builds a new {@link DescriptionPanel}.
     *
     * @param messageManager {@link MessageManager}
     * @param operationManager {@link OperationManager}
     */
    public DescriptionPanel(final MessageManager messageManager, final OperationManager operationManager) {
        // GridBagLayout is required because every row is placed through explicit gridx/gridy
        // constraints in addDescription and addSeparator.
        super(new GridBagLayout());
        this.messageManager = messageManager;
        // Stored as a WeakReference so this panel does not itself keep the manager reachable; a
        // null manager leaves the reference field null.
        operationManagerReference = (operationManager == null) ? null : new WeakReference<OperationManager>(
                operationManager);
        // The error label sits alone in cell (0,0) with BOTH fill and weights of 1, so it takes
        // the whole panel area when shown.
        errorConstraints = new GridBagConstraints();
        errorConstraints.fill = GridBagConstraints.BOTH;
        errorConstraints.gridx = 0;
        errorConstraints.gridy = 0;
        errorConstraints.weightx = 1.0;
        errorConstraints.weighty = 1.0;
        // Built once here and reused by every later setError call, so its message and style are
        // fixed for the panel's lifetime.
        errorLabel = new JLabel(messageManager.getMessage("ImPro.Operation.Description.KO"));
        errorLabel.setFont(GUIUtilities.ERROR_FONT);
        errorLabel.setForeground(Color.RED);
        setBackground(ImProUtils.OPERATION_COLOR);
        // The panel starts in the error state and stays there until build receives a non-root
        // node.
        setError();
    }

    /**
     * Returns the linked {@link OperationManager}.
     *
     * @return The {@link OperationManager}
     */
    protected OperationManager getOperationManager() {
        // The referent is fetched through ObjectUtils.recoverObject on every call instead of being
        // kept in a strong field.
        return (OperationManager) ObjectUtils.recoverObject(operationManagerReference);
    }

    /**
     * Retrieves a result title and value.
     *
     * @param data The result.
     * @return A {@link String} {@link Array}: the first {@link String} is the result title, and the
     *         second one is the result value interpretation.
     */
    private String[] getResultTitleAndValue(Object data) {
        // Stays null when the shape has two or more dimensions, which tells callers to skip the
        // value row.
        String[] titleAndValue = null;
        // The branches read a null shape as no value, an empty shape as a scalar and a one-entry
        // shape as a flat array; for example, int[]{1, 2} gives the text "[1, 2]".
        int[] shape = ArrayUtils.recoverShape(data);
        if (shape == null) {
            // No recoverable shape: the value row shows the localized "no value" message.
            titleAndValue = new String[] { messageManager.getMessage("ImPro.Operation.Description.Operation.Result.Value"),
                    messageManager.getMessage("ImPro.Value.No") };
        } else if (shape.length == 0) {
            // Scalar case: the value is printed with String.valueOf.
            titleAndValue = new String[] { messageManager.getMessage("ImPro.Operation.Description.Operation.Result.Value"),
                    String.valueOf(data) };
        } else if (shape.length == 1) {
            // Arrays.toString has a separate overload for each primitive array type, so each one
            // is tested and cast here; a primitive array reaching the Object[] cast below would
            // throw ClassCastException.
            String text;
            if (data instanceof boolean[]) {
                text = Arrays.toString((boolean[]) data);
            } else if (data instanceof char[]) {
                text = Arrays.toString((char[]) data);
            } else if (data instanceof byte[]) {
                text = Arrays.toString((byte[]) data);
            } else if (data instanceof short[]) {
                text = Arrays.toString((short[]) data);
            } else if (data instanceof int[]) {
                text = Arrays.toString((int[]) data);
            } else if (data instanceof long[]) {
                text = Arrays.toString((long[]) data);
            } else if (data instanceof float[]) {
                text = Arrays.toString((float[]) data);
            } else if (data instanceof double[]) {
                text = Arrays.toString((double[]) data);
            } else {
                // Any other one-dimensional array is treated as an object array; data that is not
                // an Object[] fails this cast.
                text = Arrays.toString((Object[]) data);
            }
            titleAndValue = new String[] {
                    messageManager.getMessage("ImPro.Operation.Description.Operation.Result.Value"), text };
        }
        // The first entry is the localized title and the second the printed value; callers show
        // them as one extra row.
        return titleAndValue;
    }

    /**
     * Builds the view for a {@link DefaultMutableTreeNode}.
     *
     * @param selectedNode The {@link DefaultMutableTreeNode}.
     */
    public void build(final DefaultMutableTreeNode selectedNode) {
        // A null selection or the root itself shows the error label instead of a description.
        if ((selectedNode == null) || selectedNode.isRoot()) {
            setError();
        }
        else {
            // Previous rows, including the error label, are removed before the new ones are added.
            clean();
            // Nodes come ordered from the top of the tree down to the selection, so ancestors are
            // described before the selected node.
            List<DefaultMutableTreeNode> nodes = getNodes(selectedNode);
            // Next free grid row; each helper below takes it and returns the updated value so rows
            // never overlap.
            int index = 0;
            for (DefaultMutableTreeNode node : nodes) {
                JLabel titleLabel = null;
                JTextComponent valueComponent = null;
                // Each node is matched by the first branch whose class it is an instance of; a
                // node matching none of them falls to the last branch, which reads its user object
                // as a String.
                if (node instanceof OperationNode) {
                    OperationNode operationNode = (OperationNode) node;
                    OperationData data = operationNode.getData();
                    String imagePosition = data.getImagePosition();
                    // The position row is only added when the operation has non-blank position
                    // text.
                    if ((imagePosition != null) && (!imagePosition.trim().isEmpty())) {
                        titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Position"));
                        // A JTextArea is used where the text may span several lines; single-line
                        // values use JTextField.
                        valueComponent = new JTextArea(imagePosition);
                        index = addDescription(titleLabel, valueComponent, index);
                    }
                    titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Operation"));
                    valueComponent = new JTextField(data.getName());
                    index = addDescription(titleLabel, valueComponent, index);
                    titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Operation.Date"));
                    valueComponent = new JTextField(GUIUtilities.longToStringDate(data.getDate()));
                    index = addDescription(titleLabel, valueComponent, index);
                    // The parameters row is skipped when the operation has no parameters.
                    if ((data.getParameters() != null) && (data.getParameters().length > 0)) {
                        titleLabel = createTitleLabel(messageManager
                                .getMessage("ImPro.Operation.Description.Operation.Parameters"));
                        StringBuilder paramBuilder = new StringBuilder();
                        // One line per parameter as "name: value", which relies on
                        // getParameterNames having an entry for every parameter index.
                        for (int i = 0; i < data.getParameters().length; i++) {
                            paramBuilder.append(data.getParameterNames()[i]);
                            paramBuilder.append(": ");
                            paramBuilder.append(ArrayUtils.toString(data.getParameters()[i]));
                            paramBuilder.append("\n");
                        }
                        // Drops the trailing newline so the text area has no empty last line.
                        if (paramBuilder.length() > 0) {
                            paramBuilder.deleteCharAt(paramBuilder.length() - 1);
                        }
                        valueComponent = new JTextArea(paramBuilder.toString());
                        index = addDescription(titleLabel, valueComponent, index);
                    }
                    String context = data.getContext();
                    if ((context != null) && (!context.trim().isEmpty())) {
                        titleLabel = createTitleLabel(messageManager
                                .getMessage("ImPro.Operation.Description.Operation.Context"));
                        valueComponent = new JTextArea(context);
                        index = addDescription(titleLabel, valueComponent, index);
                    }
                    // getResultNames must not be null, since its length is read directly. With one
                    // name the result object is the value itself; with several, the result is an
                    // array indexed in step with the names.
                    String[] names = data.getResultNames();
                    Object results = data.getResult();
                    if (names.length == 1) {
                        // Names that ImProUtils does not consider effective for the current
                        // manager get no rows.
                        if (ImProUtils.isEffectiveName(names[0], getOperationManager())) {
                            titleLabel = createTitleLabel(messageManager
                                    .getMessage("ImPro.Operation.Description.Operation.Result.Name"));
                            valueComponent = new JTextField(names[0]);
                            index = addDescription(titleLabel, valueComponent, index);
                            String[] titleAndValue = getResultTitleAndValue(results);
                            if (titleAndValue != null) {
                                titleLabel = createTitleLabel(titleAndValue[0]);
                                valueComponent = new JTextField(titleAndValue[1]);
                                index = addDescription(titleLabel, valueComponent, index);
                            }
                        }
                    } else if (names.length > 1) {
                        int nameIndex = 0;
                        for (String name : names) {
                            if (ImProUtils.isEffectiveName(name, getOperationManager())) {
                                titleLabel = createTitleLabel(messageManager
                                        .getMessage("ImPro.Operation.Description.Operation.Result.Name"));
                                valueComponent = new JTextField(name);
                                index = addDescription(titleLabel, valueComponent, index);
                                // Array.get reads primitive and object arrays alike. Because
                                // nameIndex counts skipped names too, names stay aligned with
                                // values: for names {a, b, c} with b skipped, a shows element 0
                                // and c shows element 2.
                                String[] titleAndValue = getResultTitleAndValue(Array.get(results, nameIndex));
                                if (titleAndValue != null) {
                                    titleLabel = createTitleLabel(titleAndValue[0]);
                                    valueComponent = new JTextField(titleAndValue[1]);
                                    index = addDescription(titleLabel, valueComponent, index);
                                }
                            }
                            // Incremented outside the effective-name check to keep that alignment.
                            nameIndex++;
                        }
                    }
                } else if (node instanceof OriginNode) {
                    // Origin nodes add a single acquisition row holding their simplified origin
                    // text.
                    OriginNode originNode = (OriginNode) node;
                    titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Acquisition"));
                    valueComponent = new JTextField(originNode.getSimplifiedOrigin());
                    index = addDescription(titleLabel, valueComponent, index);
                } else if (node instanceof MacroResultNode) {
                    MacroResultNode macroResultNode = (MacroResultNode) node;
                    // recover parent
                    TreeNode tmp = macroResultNode;
                    while ((tmp != null) && (!(tmp instanceof MacroNode))) {
                        tmp = tmp.getParent();
                    }
                    MacroNode parent = (MacroNode) tmp;
                    // Without a MacroNode ancestor the result node adds nothing.
                    if (parent != null) {
                        // The filtered name is the key used to pick this node's elements out of
                        // the sorted result map.
                        String name = ImProUtils.getMacroResultNodeFilteredName(macroResultNode);
                        int resultIndex = macroResultNode.getIndex();
                        MacroData data = parent.getData();
                        List<Map<String, List<IMacroElement<?>>>> sortedResults = parent.getSortedResults();
                        if ((data != null) && (sortedResults != null) && (name != null) && (!name.trim().isEmpty())) {
                            AbstractMacro macro = data.getMacro();
                            if (macro != null) {
                                // sortedResults holds one map per macro result, keyed by element
                                // name, and the node's index must fall inside that list.
                                Map<String, List<IMacroElement<?>>> sortedElements = sortedResults.get(resultIndex);
                                if (sortedElements != null) {
                                    // Only the elements stored under this node's own name are
                                    // described, using the node's result index.
                                    index = addMacroResultDescription(data, sortedElements.get(name), index,
                                            resultIndex);
                                }
                            }
                        }
                    }
                } else if (node instanceof MacroNode) {
                    MacroNode macroNode = (MacroNode) node;
                    index = addMacroDescription(macroNode, index);
                    // A macro node lists its results inline only when it has no children in the
                    // tree.
                    if (macroNode.isLeaf()) {
                        MacroData data = macroNode.getData();
                        if (data != null) {
                            List<Map<String, List<IMacroElement<?>>>> sortedResults = macroNode.getSortedResults();
                            if (sortedResults != null) {
                                // tmp picks the entry of macro.getResults() that titles the next
                                // separator and, after its increment, gives the 1-based number for
                                // the default title.
                                int tmp = 0;
                                AbstractMacro macro = data.getMacro();
                                boolean addSeparator = false;
                                if (macro == null) {
                                    addSeparator = false;
                                } else {
                                    // Separators are only drawn when the macro declares more than
                                    // one result; with a single result every row belongs to it.
                                    addSeparator = macro.getResults() != null && macro.getResults().length > 1;
                                }
                                int resultIndex = 0;
                                for (Map<String, List<IMacroElement<?>>> map : sortedResults) {
                                    if (map != null) {
                                        if (addSeparator) {
                                            // Post-increment: the first separator reads
                                            // getResults()[0] and, if it needs a fallback title,
                                            // formats it with "1".
                                            MacroInteractable<?> res = macro.getResults()[tmp++];
                                            // A null result entry or a blank display name falls
                                            // back to the numbered "Macro.Result" message.
                                            String s = ((res == null) ? String.format(
                                                    messageManager
                                                    .getMessage("ImPro.Operation.Description.Macro.Result"),
                                                    Integer.toString(tmp))
                                                    : res.getDisplayName());
                                                    if ((s == null) || (s.trim().isEmpty())) {
                                                        s = String.format(messageManager
                                                                .getMessage("ImPro.Operation.Description.Macro.Result"),
                                                                Integer.toString(tmp));
                                                    }
                                                    index = addSeparator(s, index);
                                        }
                                        // Every element list in the map is described in the map's
                                        // iteration order.
                                        for (List<IMacroElement<?>> elements : map.values()) {
                                            index = addMacroResultDescription(data, elements, index, resultIndex);
                                        }
                                    }
                                    // Advances for every entry, null maps included, so resultIndex
                                    // always equals the map's position in sortedResults.
                                    resultIndex++;
                                }
                            }
                        }
                    }
                } else if (node instanceof FitNode) {
                    FitNode fitNode = (FitNode) node;
                    // Fit nodes list the result parameters of the fit's macro.
                    index = addFitResultParameters(fitNode, index);
                } else if (node instanceof ResultCurveNode) {
                    ResultCurveNode resultCurvesNode = (ResultCurveNode) node;
                    // Result curve nodes list the fits they were built from.
                    index = addResultCurvesNodeDescription(resultCurvesNode.getData(), index);
                } else {
                    // The fallback assumes the user object is a String: any other type throws
                    // ClassCastException and a null user object fails at startsWith.
                    String text = (String) node.getUserObject();
                    // Text starting with "img{" is labeled as a position, any other text as a
                    // source.
                    if (text.startsWith("img{")) {
                        titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Position"));
                    } else {
                        titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Source"));
                    }
                    valueComponent = new JTextField(text);
                    index = addDescription(titleLabel, valueComponent, index);
                }
            }
        }
    }

    /**
     * Protected so subclasses can change how titles are made; addDescription later forces the
     * alignment to RIGHT, overriding the LEFT set here.
     */
    protected JLabel createTitleLabel(String text) {
        return GUIUtilities.createNameLabel(text, JLabel.LEFT);
    }

    /**
     * Adds a name row for the macro, then a name row and a value row for each parameter that has a
     * stored value; returns the index unchanged when the node or its data is null.
     */
    private int addMacroDescription(MacroNode macroNode, int index) {
        if (macroNode != null) {
            MacroData data = macroNode.getData();
            if (data != null) {
                JLabel titleLabel = null;
                JTextComponent valueComponent = null;

                // name
                titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Operation.Description.Macro"));
                String text = data.getName();
                // A null macro name is shown as an empty field rather than the text "null".
                if (text == null) {
                    text = "";
                }
                valueComponent = new JTextField(text);
                index = addDescription(titleLabel, valueComponent, index);

                // parameters
                Object[] dataParameters = data.getParameters();
                MacroInteractable<?>[] parameters = null;
                AbstractMacro macro = data.getMacro();
                if (macro != null) {
                    parameters = macro.getParameters();
                }
                // Parameters are only listed when the macro declares at least as many parameters
                // as there are stored values, since index i reads both arrays.
                if ((dataParameters != null) && (parameters != null) && (parameters.length > 0)
                        && (parameters.length >= dataParameters.length)) {
                    OperationManager manager = getOperationManager();
                    for (int i = 0; i < dataParameters.length; i++) {
                        Object dataParameter = dataParameters[i];
                        MacroInteractable<?> parameter = parameters[i];
                        // When either the stored value or its declaration is null, that parameter
                        // gets no rows at all.
                        boolean addDescription = (dataParameter != null && parameter != null);
                        if (addDescription) {
                            // parameter name
                            titleLabel = createTitleLabel(messageManager.getMessage("ImPro.Image.Macro.Parameter.Name"));
                            // A blank display name is replaced by the parameter's 1-based
                            // position, for example "3" for i = 2.
                            if (parameter.getDisplayName() == null || parameter.getDisplayName().trim().isEmpty()) {
                                valueComponent = new JTextField(Integer.toString(i + 1));
                            } else {
                                valueComponent = new JTextField(parameter.getDisplayName());
                            }
                            index = addDescription(titleLabel, valueComponent, index);
                            // parameter value
                            titleLabel = createTitleLabel(messageManager
                                    .getMessage("ImPro.Operation.Description.Operation.Result.Value"));
                            // A single link is shown as its resolved name; if getName returns
                            // null, the name row stays without a value row.
                            if (dataParameter instanceof ResultLink) {
                                String name = getName((ResultLink) dataParameter, manager);
                                if (name != null) {
                                    valueComponent = new JTextField(name);
                                    index = addDescription(titleLabel, valueComponent, index);
                                }
                            } else if (dataParameter instanceof ResultLink[]) {
                                ResultLink[] links = (ResultLink[]) dataParameter;
                                StringBuilder builder = new StringBuilder();
                                for (ResultLink link : links) {
                                    String name = getName(link, manager);
                                    if (name != null) {
                                        builder.append(name).append('\n');
                                    }
                                }
                                // The builder holds at least two characters only after a name plus
                                // its newline was appended; the trailing newline is dropped before
                                // the multi-line value is shown.
                                if (builder.length() > 1) {
                                    builder.deleteCharAt(builder.length() - 1);
                                    valueComponent = new JTextArea(builder.toString());
                                    index = addDescription(titleLabel, valueComponent, index);
                                }
                            } else {
                                // Any other value is printed with String.valueOf.
                                valueComponent = new JTextField(String.valueOf(dataParameter));
                                index = addDescription(titleLabel, valueComponent, index);
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Lists, one per line, the theoretical names of the fits a result curve was built from, taken
     * from the first link of each ResultLink[] parameter whose data is a Fit.
     */
    private int addResultCurvesNodeDescription(ResultCurvesData data, int index) {
        if (data != null) {
            JLabel titleLabel = createTitleLabel(messageManager
                    .getMessage("ImPro.Operation.Description.ResultCurves.UsedFits"));
            JTextComponent textComponent;
            if ((data.getParameters() != null) && (data.getParameters().length > 0)) {
                StringBuilder paramBuilder = new StringBuilder();
                for (Object object : data.getParameters()) {
                    if (object instanceof ResultLink[]) {
                        ResultLink[] resultLinks = (ResultLink[]) object;
                        if ((resultLinks.length > 0) && (resultLinks[0] != null)
                                && (resultLinks[0].getData() instanceof Fit)) {
                            Fit fit = (Fit) resultLinks[0].getData();
                            paramBuilder.append(fit.getTheoricName());
                            paramBuilder.append("\n");
                        }
                    }
                }
                // trim removes the final newline; if no parameter holds a qualifying link, the row
                // is still added with empty text.
                textComponent = new JTextArea(paramBuilder.toString().trim());
                index = addDescription(titleLabel, textComponent, index);
            }
        }
        return index;
    }

    /**
     * Shows a macro element as one row, its name as title and String.valueOf of its value as text;
     * a null element adds nothing.
     */
    protected int addDescription(DefaultMacroElement<?> element, int index) {
        if (element != null) {
            JLabel titleLabel = createTitleLabel(element.getName());
            String text = String.valueOf(element.getValue());
            JTextComponent valueComponent = new JTextField(text);
            index = addDescription(titleLabel, valueComponent, index);
        }
        return index;
    }

    /**
     * fitNode must not be null, since its data is read directly, and the array from
     * getFitParamResults is iterated without a null check.
     */
    private int addFitResultParameters(FitNode fitNode, int index) {
        Fit fit = fitNode.getData();
        if (fit != null) {
            MacroInteractable<?>[] resultParams = ImProFitUtils.getFitParamResults(fit.getMacro());
            for (MacroInteractable<?> resultParam : resultParams) {
                if (resultParam instanceof MacroInteractableSingle) {
                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) resultParam;
                    // The cast assumes a single parameter holds a DefaultMacroElement; any other
                    // value type throws ClassCastException.
                    index = addDescription((DefaultMacroElement<?>) single.getValue(), index);
                } else if (resultParam instanceof MacroInteractableList) {
                    MacroInteractableList<?> list = (MacroInteractableList<?>) resultParam;
                    Collection<? extends DefaultMacroElement<?>> elements = list.getValue();
                    if (elements != null) {
                        for (DefaultMacroElement<?> element : elements) {
                            index = addDescription(element, index);
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Builds a readable path for a linked result, or returns null when the link cannot be resolved
     * or points to an element that is not effective.
     */
    private String getName(ResultLink resultLink, OperationManager manager) {
        String result = null;
        if (resultLink != null) {
            CalculationData data = resultLink.getData();
            if (data instanceof MacroData) {
                MacroData macroData = (MacroData) data;
                if (macroData != null) {
                    AbstractMacro macro = macroData.getMacro();
                    if (macro != null) {
                        MacroInteractable<?>[] parameters = macro.getParameters();
                        if (parameters != null) {
                            // The first identifier entry indexes the macro's declared parameters
                            // and an optional second entry picks an element of a list. For
                            // example, {1} on a single gives "FullName/" plus the element name,
                            // and {2, 0} on a list gives "FullName/result2/" plus the name of
                            // element 0.
                            int[] index = resultLink.getResultIdentifier();
                            // Bounds check on the first identifier entry, so a negative or
                            // too-large index yields null instead of an exception.
                            if ((index != null) && (index.length > 0) && (index[0] > -1)
                                    && (index[0] < parameters.length)) {
                                StringBuilder resultNameBuilder = new StringBuilder(macroData.getFullName());
                                resultNameBuilder.append('/');
                                MacroInteractable<?> interactable = parameters[index[0]];
                                // A one-entry identifier only resolves against a single-valued
                                // parameter.
                                if ((index.length == 1) && (interactable instanceof MacroInteractableSingle)) {
                                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) interactable;
                                    IMacroElement<?> element = (IMacroElement<?>) single.getValue();
                                    if (ImProUtils.isEffectiveElement(element, manager)) {
                                        resultNameBuilder.append(element.getName());
                                        result = resultNameBuilder.toString();
                                    }
                                } else if ((index.length == 2) && (index[1] > -1)
                                        && (interactable instanceof MacroInteractableList)) {
                                    MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                    List<? extends IMacroElement<?>> elements = list.getValue();
                                    // The element index must be inside the list, otherwise the
                                    // result stays null.
                                    if ((elements != null) && (elements.size() > index[1])) {
                                        IMacroElement<?> element = elements.get(index[1]);
                                        if (ImProUtils.isEffectiveElement(element, manager)) {
                                            resultNameBuilder.append("result").append(index[0]).append('/')
                                            .append(element.getName());
                                            result = resultNameBuilder.toString();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (data instanceof OperationData) {
                OperationData operationData = (OperationData) data;
                // An operation link needs a non-blank experiment and exactly one effective result
                // name, and gives "FullName/resultName".
                String experiment = operationData.getExperiment();
                String[] resultName = resultLink.getResultNameIdentifier();
                if ((experiment != null) && (!experiment.trim().isEmpty()) && (resultName != null)
                        && (resultName.length == 1) && (ImProUtils.isEffectiveName(resultName[0], manager))) {
                    StringBuilder builder = new StringBuilder(operationData.getFullName());
                    builder.append('/').append(resultName[0]);
                    result = builder.toString();
                }
            }
        }
        return result;
    }

    /**
     * Adds a name row and, when the value has at most one dimension, a value row for each
     * effective element; a null collection adds nothing.
     */
    private int addMacroResultDescription(MacroData data, Collection<IMacroElement<?>> elements, int index,
            int resultIndex) {
        if (elements != null) {
            OperationManager manager = getOperationManager();
            JLabel titleLabel = null;
            JTextComponent valueComponent = null;
            for (IMacroElement<?> element : elements) {
                if (ImProUtils.isEffectiveElement(element, manager)) {
                    // The display name comes from ImProUtils; when the macro filters its inputs
                    // and this result index is not displayable, the element's raw name is used
                    // instead.
                    String resultName = ImProUtils.getElementName(element, data);
                    if (data != null && data.getMacro() instanceof IFilteredInputMacro
                            && (!((IFilteredInputMacro) data.getMacro()).isResultDisplayable(resultIndex))) {
                        resultName = element.getName();
                    }
                    // Elements without a resolvable name are skipped entirely.
                    if (resultName != null) {
                        titleLabel = createTitleLabel(messageManager
                                .getMessage("ImPro.Operation.Description.Operation.Result.Name"));
                        valueComponent = new JTextField(resultName);
                        index = addDescription(titleLabel, valueComponent, index);
                        // For a value with two or more dimensions only the name row is shown.
                        String[] titleAndValue = getResultTitleAndValue(element.getValue());
                        if (titleAndValue != null) {
                            titleLabel = createTitleLabel(titleAndValue[0]);
                            valueComponent = new JTextField(titleAndValue[1]);
                            index = addDescription(titleLabel, valueComponent, index);
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Adds a centered titled separator spanning both columns on one row; the post-increment places
     * it at index and returns index + 1.
     */
    protected int addSeparator(String text, int index) {
        JXTitledSeparator separator = new JXTitledSeparator(text, SwingConstants.CENTER);
        separator.setOpaque(false);
        separator.setFont(GUIUtilities.TITLE_FONT);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = index++;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.insets = NO_MARGIN;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(separator, constraints);
        return index;
    }

    /**
     * Adds a description to this {@link DescriptionPanel}.
     *
     * @param titleLabel The {@link JLabel} used as title.
     * @param valueComponent The {@link JTextComponent} used as value.
     * @param index Global index of description.
     * @return The next global index.
     */
    private int addDescription(final JLabel titleLabel, final JTextComponent valueComponent, int index) {
        // The RIGHT alignment set here overrides the LEFT alignment from createTitleLabel, so
        // titles line up against the value column.
        titleLabel.setFont(GUIUtilities.TITLE_FONT);
        titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The value is made read-only, transparent and borderless so it looks like a label while
        // its text can still be selected and copied.
        valueComponent.setEditable(false);
        valueComponent.setFont(GUIUtilities.DEFAULT_FONT);
        valueComponent.setOpaque(false);
        valueComponent.setBorder(null);
        // Puts the caret at the start so long text shows its beginning rather than its end.
        valueComponent.setCaretPosition(0);
        JComponent value = valueComponent;
        // A value taller than MAX_HEIGHT (80 pixels), such as a many-line parameter list, is
        // wrapped in a transparent scroll pane capped at that height.
        if (valueComponent.getPreferredSize().height > MAX_HEIGHT) {
            JScrollPane scrollPane = new JScrollPane(valueComponent);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.getHorizontalScrollBar().setOpaque(false);
            scrollPane.getVerticalScrollBar().setOpaque(false);
            scrollPane.setBorder(null);
            scrollPane.getViewport().setBorder(null);
            // Keeps the natural width, and the minimum height of 80 stops GridBagLayout from
            // collapsing the pane when space is short.
            scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, MAX_HEIGHT));
            scrollPane.setMinimumSize(new Dimension(0, MAX_HEIGHT));
            value = scrollPane;
        }
        // The title goes in column 0 with weight 0 and the value in column 1 with weight 1, so all
        // extra width goes to the values.
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.fill = GridBagConstraints.HORIZONTAL;
        titleConstraints.gridx = 0;
        titleConstraints.gridy = index;
        titleConstraints.weightx = 0;
        titleConstraints.weighty = 0;
        // With horizontal fill, the NORTHEAST anchor only sets the vertical placement, keeping the
        // title at the top of a tall value.
        titleConstraints.anchor = GridBagConstraints.NORTHEAST;
        titleConstraints.insets = DEFAULT_MARGIN;
        add(titleLabel, titleConstraints);
        GridBagConstraints valueComponentConstraints = new GridBagConstraints();
        valueComponentConstraints.fill = GridBagConstraints.HORIZONTAL;
        valueComponentConstraints.gridx = 1;
        valueComponentConstraints.gridy = index;
        valueComponentConstraints.weightx = 1;
        valueComponentConstraints.weighty = 0;
        valueComponentConstraints.anchor = GridBagConstraints.NORTHEAST;
        valueComponentConstraints.insets = NO_MARGIN;
        add(value, valueComponentConstraints);
        // Returns the next free row; each call uses exactly one row.
        return ++index;
    }

    /**
     * Retrieves all the {@link DefaultMutableTreeNode} from a node up to, but excluding, the root.
     *
     * @param node The leaf {@link DefaultMutableTreeNode}.
     * @return The {@link List} of nodes, from root side to leaf.
     */
    private List<DefaultMutableTreeNode> getNodes(DefaultMutableTreeNode node) {
        // Collects nodes up to but not including the root, then reverses them: for root > A > B >
        // C with C selected, the result is [A, B, C].
        List<DefaultMutableTreeNode> nodeList = new ArrayList<DefaultMutableTreeNode>();
        while ((node != null) && (!node.isRoot())) {
            nodeList.add(node);
            // Assumes every ancestor is a DefaultMutableTreeNode; any other TreeNode parent throws
            // ClassCastException.
            node = (DefaultMutableTreeNode) node.getParent();
        }
        Collections.reverse(nodeList);
        return nodeList;
    }

    /**
     * Cleans all display.
     */
    private void clean() {
        // Removes every child component, both description rows and the error label.
        removeAll();
    }

    /**
     * Displays an error.
     */
    private void setError() {
        // Clears first so the error label is the only component left and fills the whole panel
        // through errorConstraints.
        clean();
        add(errorLabel, errorConstraints);
    }

}
