/*
 * Static helpers for an image-processing GUI, grouped around the result-name lists that an
 * OperationManager holds (effective, scale, error, projection, hidden and known results). Macro
 * result elements and links to results are classified against those lists by name prefix, while
 * bare result names are checked by exact membership. Name-recovery methods strip macro, counter,
 * operation and image-position parts from composite result names. Smaller groups build macro
 * elements from Numbers, reset Swing backgrounds and borders, turn image positions into flat stack
 * indexes and convert reference ranges between 2-theta and Q. Others find the image context and
 * viewer bound to the current thread. The methods keep no state of their own: every name list is
 * read from the manager passed in each call.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.data.context.ThreadContextImage;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.IDirectoryProcessor;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.node.OriginNode;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.BooleanScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.StringScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicBorders;

public class ImProUtils {
    /**
     * Created once when the class loads, from the icon resource package given as a dotted name,
     * and shared by every caller.
     */
    public static final GUIUtilities GUI_UTILITIES = new GUIUtilities("fr.ixsario.fusion.image.icons");

    /**
     * The IMAGE_* and OPERATION_* groups each hold a fill, a border, a darker border and a copy
     * color as fixed light tints.
     */
    public final static Color IMAGE_COLOR = new Color(230, 250, 255);
    public final static Color IMAGE_BORDER_COLOR = new Color(200, 220, 255);
    public final static Color IMAGE_DARK_BORDER_COLOR = new Color(160, 170, 255);
    public final static Color IMAGE_COPY_COLOR = new Color(255, 150, 255);

    public final static Color OPERATION_COLOR = new Color(220, 250, 225);
    public final static Color OPERATION_BORDER_COLOR = new Color(170, 255, 180);
    public final static Color OPERATION_DARK_BORDER_COLOR = new Color(140, 255, 150);
    public final static Color OPERATION_COPY_COLOR = new Color(150, 255, 255);

    public static final Color FIT_COLOR = new Color(255, 252, 240);

    /**
     * BUTTON_DIM is the margin on every side of BUTTON_MARGIN and also the width of SHORT_GAP, so
     * changing it resizes both.
     */
    public static final int BUTTON_DIM = 3;
    public static final Insets BUTTON_MARGIN = new Insets(BUTTON_DIM, BUTTON_DIM, BUTTON_DIM, BUTTON_DIM);

    public static final int STANDARD_GAP = 10;
    public static final int SHORT_GAP = BUTTON_DIM;

    /**
     * A single layout instance shared by every container that is given it.
     */
    public static final VerticalFlowLayout TOOLBAR_LAYOUT = new VerticalFlowLayout(0, 0, 5);

    public static final Font WHEELSWITCH_FONT = new Font("Dialog", Font.BOLD, 12);

    public static final float DEFAULT_NORMALIZATION_FACTOR = 1;

    /**
     * Resource folder and file name joined by openDefaultDocumentFile; the folder is written with
     * leading and trailing slashes as a classpath path.
     */
    public static final String DOCUMENTATION_FILE_PACCKAGE = "/fr/ixsario/fusion/image/doc/";
    public static final String DOCUMENTATION_FILE_NAME = "ImageReducer quick start guide.pdf";

    public static final String THREAD_CTX_NAME = "TaskCtx_";

    /**
     * Message keys resolved through a MessageManager; ERROR_KEY and ERROR_REASON_KEY go to every
     * FusionUtils delegate here, and ERROR_REASON_KEY also labels the stack trace in
     * generateFileErrorMessage.
     */
    public static final String ERROR_KEY = "ImPro.Error";
    public static final String ERROR_REASON_KEY = "ImPro.Error.Reason";
    public static final String FILE_CREATION_ERROR_KEY = "ImPro.File.Creation.Error";
    public static final String FILE_READ_ERROR_KEY = "ImPro.File.Read.Error";
    public static final String UNSUPPORTED_DESKTOP_ERROR_KEY = "ImPro.Desktop.Error.Unsupported";

    public static final String TRUE = "true";
    public static final String FALSE = "false";
    /**
     * EMPTY is the replacement text used when stripping prefixes and patterns in the name-recovery
     * methods.
     */
    public static final String EMPTY = "";

    /**
     * Formats error message for given file, message key and exception to show
     * 
     * @param fileName The file name
     * @param messageManager The {@link MessageManager} that gives the error message
     * @param messageKey The error message key
     * @param reason The {@link Exception} associated to the error, may be <code>null</code>
     * @return A {@link String}
     */
    protected static String generateFileErrorMessage(String fileName, MessageManager messageManager, String messageKey, Exception reason) {
        StringBuilder builder = new StringBuilder();
        String tmp = messageManager.getMessage(messageKey);
        // The template is formatted only when it contains %s, so a message without a placeholder
        // is appended as is and the file name is dropped; e.g. 'Cannot read %s' with 'a.tif' gives
        // 'Cannot read a.tif'.
        if (tmp.indexOf("%s") > -1) {
            builder.append(String.format(tmp, fileName));
        } else {
            builder.append(tmp);
        }
        // With a reason, a new line, the reason label and the exception's full stack trace are
        // appended; with null the result is the message alone.
        if (reason != null) {
            builder.append("\n").append(messageManager.getMessage(ERROR_REASON_KEY));
            builder.append(ObjectUtils.printStackTrace(reason));
        }
        return builder.toString();
    }

    /**
     * Logs an error for the given file
     * 
     * @param fileName The file name
     * @param parent The parent component. May be <code>null</code>
     * @param applicationId The application id. Should give no information regarding any active image viewer
     * @param messageManager The {@link MessageManager} that gives the error message
     * @param messageKey The error message key
     * @param reason The {@link Exception} associated to the error, may be <code>null</code>
     */
    protected static void logError(String fileName, Component parent, String applicationId, MessageManager messageManager, String messageKey,
            Exception reason) {
        // Forwards to FusionUtils with this class's generic error and reason keys, so callers only
        // choose the specific message key.
        FusionUtils.logError(fileName, parent, applicationId, messageManager, messageKey, ERROR_KEY, ERROR_REASON_KEY, reason);
    }

    /**
     * Opens the default ImageReducer documentation file (if exists)
     * 
     * @param parent The parent that requires the file opening. May be <code>null</code>
     * @param applicationId The application id. Should give no information regarding any active image viewer
     * @param messageManager The {@link MessageManager} that gives the message related to the documentation opening
     */
    public static void openDefaultDocumentFile(Component parent, String applicationId, MessageManager messageManager) {
        openResourceDocumentFile(DOCUMENTATION_FILE_PACCKAGE, DOCUMENTATION_FILE_NAME, parent, applicationId, messageManager);
    }

    /**
     * Opens the specified document (if exists)
     * 
     * @param packageName The document resource package
     * @param fileName The document name
     * @param parent The parent that requires the file opening. May be <code>null</code>
     * @param applicationId The application id. Should give no information regarding any active image viewer
     * @param messageManager The {@link MessageManager} that gives the message related to the documentation opening
     */
    public static void openResourceDocumentFile(String packageName, String fileName, Component parent, String applicationId,
            MessageManager messageManager) {
        // Supplies this class's message keys for each failure kind FusionUtils distinguishes, so
        // the errors are reported in this module's wording.
        FusionUtils.openResourceDocumentFile(packageName, fileName, FILE_CREATION_ERROR_KEY, FILE_READ_ERROR_KEY,
                UNSUPPORTED_DESKTOP_ERROR_KEY, ERROR_KEY, ERROR_REASON_KEY, parent, applicationId, messageManager);
    }

    /**
     * Returns the node's user object text with everything up to and including the first ' __ '
     * removed; e.g. 'Macro_2 __ intensity' gives 'intensity'. A null node or user object gives
     * null, and blank text or text without the separator comes back unchanged.
     */
    public static final String getMacroResultNodeFilteredName(MacroResultNode macroResultNode) {
        String name = null;
        if (macroResultNode != null) {
            Object user = macroResultNode.getUserObject();
            if (user == null) {
                name = null;
            } else {
                name = user.toString();
            }
            if (name != null && !name.trim().isEmpty()) {
                int index = name.indexOf(" __ ");
                if (index > -1) {
                    name = name.substring(index + " __ ".length());
                }
            }
        }
        return name;
    }

    /**
     * Builds the parent's name and index followed by '/' and the element name; with a null element
     * only the parent part is returned. parent must not be null. An IOException from the
     * appendable is ignored, so whatever was written before it is returned.
     */
    public static String getElementName(IMacroElement<?> element, AbstractMacroData parent) {
        StringBuilder builder = new StringBuilder();
        try {
            parent.appendNameAndIndexToAppendable(builder);
            if (element != null) {
                builder.append('/').append(element.getName());
            }
        } catch (IOException e) {
            // nothing to do
        }
        return builder.toString();
    }

    /**
     * Returns whether an element is not <code>null</code> and, when a name and a reference index are given, whether the
     * reference index matches the current results index and the name matches the element's sort name.
     * 
     * @param element The {@link IMacroElement}
     * @param effectiveElement The {@link IMacroElement} that is effective, may be <code>null</code>
     * @param name The expected sort name, may be <code>null</code>
     * @param refIndex The results index for elements that need a specified name
     * @param currentResultIndex The current results index
     * @param unsortableTitle The title to use for elements with no effective element
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code>
     */
    public static boolean isValidElement(IMacroElement<?> element, IMacroElement<?> effectiveElement, String name, int refIndex,
            int currentResultIndex, String unsortableTitle, OperationManager manager) {
        // Three cases: a null element is never valid; when both a name and a non-negative
        // reference index are given, the element is valid only if that index equals the current
        // one and the name equals extractSortName, which is the effective element's name or
        // unsortableTitle when there is none; otherwise any non-null element passes. E.g. name
        // 'I_x', refIndex 2, current index 2 and effective element 'I_x' give true, while current
        // index 3 gives false.
        boolean valid;
        if (element == null) {
            valid = false;
        } else if (name != null && refIndex > -1) {
            valid = false;
            if (refIndex == currentResultIndex) {
                valid = name == null || name.equals(extractSortName(element, effectiveElement, unsortableTitle, manager));
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns whether an element is an effective element that is also valid according to
     * {@link #isValidElement(IMacroElement, IMacroElement, String, int, int, String, OperationManager)}.
     * 
     * @param element The {@link IMacroElement}
     * @param name The expected sort name, may be <code>null</code>
     * @param refIndex The results index for elements that need a specified name
     * @param currentResultIndex The current results index
     * @param unsortableTitle The title to use for elements with no effective element
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code>
     */
    public static boolean isValidEffectiveElement(IMacroElement<?> element, String name, int refIndex,
            int currentResultIndex, String unsortableTitle, OperationManager manager) {
        // The element is passed as its own effective element, so the sort name compared is the
        // element's own name.
        boolean valid = isEffectiveElement(element, manager);
        if (valid) {
            valid = isValidElement(element, element, name, refIndex, currentResultIndex, unsortableTitle, manager);
        }
        return valid;
    }

    /**
     * Returns whether an element is a projection
     * 
     * @param element The {@link IMacroElement}
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code>
     */
    public static boolean isProjectionElement(IMacroElement<?> element, OperationManager manager) {
        // Prefix match: the element name must start with one entry of the manager's projection
        // results; a null manager gives false.
        boolean valid = false;
        if (manager != null) {
            valid = isElementInList(element, manager.getProjectionResults());
        }
        return valid;
    }
    
    /**
     * Returns whether an element name is a projection
     * 
     * @param elementName The element name
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code>
     */
    public static boolean isProjectionElementName(String elementName, OperationManager manager) {
        boolean valid = false;
        if (manager != null) {
            valid = isElementNameInList(elementName, manager.getProjectionResults());
        }
        return valid;
    }

    /**
     * A null element is never in the list; otherwise the check is made on its name.
     */
    protected static boolean isElementInList(IMacroElement<?> element, Collection<String> collection) {
        boolean valid = false;
        if (element != null) {
            valid = isElementNameInList(element.getName(), collection);
        }
        return valid;
    }

    protected static boolean isElementNameInList(String elementName, Collection<String> collection) {
        // Returns true as soon as elementName starts with any entry, so 'I_sample' matches an
        // entry 'I_'. A null name or a null collection gives false.
        boolean valid = false;
        if (elementName != null && collection != null) {
            for (String nameToCheck : collection) {
                if (elementName.startsWith(nameToCheck)) {
                    valid = true;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * This method and the three below differ only in the manager collection searched (effective,
     * scale, error or known results); each returns the first entry the element name starts with,
     * or null when nothing matches or an argument is null.
     */
    public static String getEffectiveNameFromElement(IMacroElement<?> element, OperationManager manager) {
        String result = null;
        if (element != null && manager != null) {
            result = getNameFromElement(element, manager.getEffectiveResults());
        }
        return result;
    }

    public static String getScaleNameFromElement(IMacroElement<?> element, OperationManager manager) {
        String result = null;
        if (element != null && manager != null) {
            result = getNameFromElement(element, manager.getScaleResults());
        }
        return result;
    }

    public static String getErrorNameFromElement(IMacroElement<?> element, OperationManager manager) {
        String result = null;
        if (element != null && manager != null) {
            result = getNameFromElement(element, manager.getErrorResults());
        }
        return result;
    }

    public static String getNameFromElement(IMacroElement<?> element, OperationManager manager) {
        String result = null;
        if (element != null && manager != null) {
            result = getNameFromElement(element, manager.getKnownResults());
        }
        return result;
    }

    public static IMacroElement<?> getEffectiveElement(MacroInteractable<?>[] results, MacroInteractableSingle<?> single, int singleIndex,
            OperationManager operationManager) {
        // Looks for the effective element governing a single result: the single's own value if it
        // is effective, otherwise the nearest earlier entry of results whose value is effective,
        // or null if there is none. E.g. with effective values only at indexes 0 and 2,
        // singleIndex 4 yields the value at 2.
        IMacroElement<?> element = (IMacroElement<?>) single.getValue();
        IMacroElement<?> effectiveElement = null;
        if (isEffectiveElement(element, operationManager)) {
            effectiveElement = element;
        } else {
            int i = singleIndex;
            // The pre-decrement starts the search just before singleIndex and ends after index 0;
            // entries before singleIndex are cast to MacroInteractableSingle, and null entries are
            // skipped.
            while (effectiveElement == null && --i > -1) {
                @SuppressWarnings("unchecked")
                MacroInteractableSingle<?> tmp = (MacroInteractableSingle<?>) results[i];
                if (tmp != null) {
                    if (isEffectiveElement(tmp.getValue(), operationManager)) {
                        effectiveElement = tmp.getValue();
                    }
                }
            }
        }
        return effectiveElement;
    }

    /**
     * Same backward search inside one list result: the element at index, else the nearest earlier
     * effective element of the same list, else null. index must lie within the list, and null
     * elements are skipped.
     */
    public static IMacroElement<?> getEffectiveElement(MacroInteractableList<?> list, int index, OperationManager operationManager) {
        @SuppressWarnings("unchecked")
        List<IMacroElement<?>> value = (List<IMacroElement<?>>) list.getValue();
        IMacroElement<?> element = value.get(index);
        IMacroElement<?> effectiveElement = null;
        if (isEffectiveElement(element, operationManager)) {
            effectiveElement = element;
        } else {
            int i = index;
            while (effectiveElement == null && --i > -1) {
                IMacroElement<?> tmp = value.get(i);
                if (tmp != null) {
                    if (isEffectiveElement(tmp, operationManager)) {
                        effectiveElement = tmp;
                    }
                }
            }
        }
        return effectiveElement;
    }

    /**
     * Returns the first entry the element name starts with, in the collection's iteration order,
     * so with entries 'I' and 'I_err' a name 'I_err1' yields whichever comes first. element must
     * not be null.
     */
    protected static String getNameFromElement(IMacroElement<?> element, Collection<String> names) {
        String result = null;
        for (String nameToCheck : names) {
            if (element.getName() != null && element.getName().startsWith(nameToCheck)) {
                result = nameToCheck;
                break;
            }
        }
        return result;
    }

    public static String getExperimentNameFromElement(IMacroElement<?> element, OperationManager operationManager) {
        // Unlike getNameFromElement, operationManager is not checked for null here.
        return getExperimentNameFromElement(element, operationManager.getKnownResults());
    }

    protected static String getExperimentNameFromElement(IMacroElement<?> element, Collection<String> names) {
        String result = null;
        for (String nameToCheck : names) {
            if (element.getName() != null && element.getName().startsWith(nameToCheck)) {
                // String.replace removes every occurrence of the matched prefix, not only the
                // leading one, so 'I_(a/I_b)' with entry 'I_' gives '(a/b)'.
                result = element.getName().replace(nameToCheck, EMPTY);
                break;
            }
        }
        return result;
    }

    public static String getOriginNameFromElement(IMacroElement<?> element, OperationManager operationManager) {
        // Starts from the experiment name, i.e. the element name without its known-results prefix;
        // null when no known prefix matches.
        String result = getExperimentNameFromElement(element, operationManager.getKnownResults());
        if (result != null) {
            // Both positions come from indexOf, so the kept text ends at the first ')': 'a(b(c)d)'
            // keeps 'b(c'. Without a '(' before a ')' the text stays whole.
            int firstIndex = result.indexOf('(');
            int lastIndex = result.indexOf(')');
            if (firstIndex > -1 && lastIndex > -1 && lastIndex > firstIndex) {
                result = result.substring(firstIndex + 1, lastIndex);
            }
            // For each known operation name, removes segments made of '/', the operation name,
            // non-space characters, '_' and digits, plus '/img{...}' groups of digits and commas;
            // e.g. 'scan/img{3,4}' becomes 'scan'. The '/img' removal sits inside the loop, so it
            // happens only when at least one operation name is known. Operation names are placed
            // into the pattern as regular expressions.
            for (String operationName : operationManager.getKnownOperationNames()) {
                result = result.replaceAll("/" + operationName + "[^ ]*_[0-9]+", EMPTY).replaceAll("/img\\{[0-9]+[,[0-9]+]*\\}",
                        EMPTY);
            }
        }
        return result;
    }

    /**
     * Returns the position of the first '/' in the whole name, but only when name starts with
     * macro; otherwise -1.
     */
    protected static int recoverSlashIndex(String name, String macro) {
        int index = -1;
        if (name != null && macro != null && name.startsWith(macro)) {
            index = name.indexOf('/');
        }
        return index;
    }

    /**
     * Tries to recover the result name from its combination with the macro name
     * 
     * @param fullName The {@link String} that combines macro name and result name
     * @param macro The macro name
     * @return A {@link String}
     */
    public static String recoverMacroResultName(String fullName, String macro) {
        // For example, "myMacro_3/result" with macro "myMacro" gives "result". The text between
        // the first '_' after the macro name and '/' must parse as an integer, so
        // "my_Macro_3/result" with macro "my_Macro" gives "result" too. "myMacro_x/result"
        // therefore fails to match and is returned unchanged.
        String name = fullName;
        if (name != null && macro != null) {
            String simplifiedMacro = macro;
            // First tries the macro text as given, and only when it is not a prefix of the name
            // retries with the form from MacroManager.extractMacroName.
            int index = recoverSlashIndex(name, simplifiedMacro);
            if (index < 0) {
                simplifiedMacro = MacroManager.extractMacroName(macro);
                index = recoverSlashIndex(name, simplifiedMacro);
            }
            if (index > -1) {
                // The '_' is searched only after the macro prefix, so underscores inside the macro
                // name are not taken as the counter separator. When no '_' lies before the slash,
                // no number check happens and 'myMacro/result' gives 'result'.
                int tempIndex = name.indexOf('_', simplifiedMacro.length());
                if (tempIndex > -1 && tempIndex < index) {
                    // The parsed value is discarded: parsing only checks that the text between '_'
                    // and '/' is an integer, and any failure, including empty text as in
                    // 'myMacro_/r', cancels the stripping.
                    try {
                        @SuppressWarnings("unused")
                        int tmp = Integer.parseInt(name.substring(tempIndex + 1, index));
                    } catch (Exception e) {
                        index = -1;
                    }
                }
            }
            if (index > -1) {
                name = name.substring(index + 1);
            }
        }
        return name;
    }

    public static double[][] searchQAndError(OperationData operation, int resultIndex, OperationManager manager) {
        // Scans result columns from resultIndex onward and stops at the first one named 'Q',
        // returning {q, error}. An error column is taken only when names[resultIndex] is an exact
        // effective name, and the last error-named column after resultIndex and before Q wins.
        // E.g. names {'I', 'I_err', 'Q'}, resultIndex 0, 'I' effective and 'I_err' an error name
        // give the Q and I_err columns. Without a Q column, q stays null while error may be set;
        // the outer array is never null.
        double[] q = null, error = null;
        String[] names = operation.getResultNames();
        // Fewer than two names, a null manager or an out-of-range index give {null, null}.
        if (manager != null && names != null && names.length > 1 && resultIndex > -1 && resultIndex < names.length) {
            // The result is read as an array indexed in parallel with the names; any exception
            // while reading resets both columns to null.
            Object results = operation.getResult();
            try {
                boolean searchForError = manager.getEffectiveResults().contains(names[resultIndex]);
                for (int i = resultIndex; i < names.length; i++) {
                    if ("Q".equals(names[i])) {
                        q = NumberArrayUtils.extractDoubleArray(Array.get(results, i));
                        break;
                    } else if (searchForError && isErrorName(names[i], manager)) {
                        if (i != resultIndex) {
                            error = NumberArrayUtils.extractDoubleArray(Array.get(results, i));
                        }
                    }
                }
            } catch (Exception e) {
                q = null;
                error = null;
            }
        }
        return new double[][] { q, error };
    }

    public static String extractSortName(IMacroElement<?> element, IMacroElement<?> effectiveElement, String unsortableTitle,
            OperationManager manager) {
        // element and manager are not used: the sort key is the effective element's name, or
        // unsortableTitle when there is no effective element.
        return effectiveElement == null ? unsortableTitle : effectiveElement.getName();
    }

    /**
     * Specifies the file or directory argument to the given {@link IDirectoryProcessor}
     * 
     * @param processor The {@link IDirectoryProcessor}
     * @param argument The file or directory argument
     * @param applicationId The application id. Should give no information regarding any active image viewer
     * @param messageManager The {@link MessageManager} that give an error message if argument is not valid
     */
    public static void setArgumentToDirectoryProcessor(IDirectoryProcessor processor, String argument, String applicationId,
            MessageManager messageManager) {
        if (processor != null) {
            AbstractDataSource<File> directorySource = processor.getDirectorySource();
            // Null or empty arguments and a null source change nothing.
            if ((directorySource != null) && (argument != null) && (!argument.isEmpty())) {
                try {
                    // The argument is trimmed and created as a directory tree when missing; it
                    // reaches the source only if it then is a directory, so a path naming an
                    // existing regular file, or one mkdirs could not create, is ignored without a
                    // message.
                    File f = new File(argument.trim());
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    if (f.isDirectory()) {
                        directorySource.setData(f);
                    }
                } catch (Exception e) {
                    // Any exception is logged under applicationId, naming the processor's
                    // directory title or, when that is blank, its argument identifier.
                    String dir = processor.getDirectoryTitle(messageManager);
                    if (dir == null || dir.trim().isEmpty()) {
                        dir = processor.getArgumentIdentifier();
                    }
                    Logger.getLogger(applicationId).log(Level.SEVERE,
                            String.format(messageManager.getMessage("ImPro.File.Directory.Apply.Error"), dir), e);
                }
            }
        }
    }

    public static double[] computeCoordinates(Object data) {
        // Index coordinates for a one-dimensional numeric array: 0 to n-1 over its length. Null
        // input, arrays of higher rank and non-numeric component types give null.
        double[] result;
        if (data == null) {
            result = null;
        } else if (ObjectUtils.isNumberClass(ArrayUtils.recoverDeepComponentType(data.getClass()))
                && ArrayUtils.recoverArrayRank(data.getClass()) == 1) {
            result = computeCoordinates(Array.getLength(data));
        } else {
            result = null;
        }
        return result;
    }

    public static double[] computeCoordinates(int length) {
        // Builds {0, 1, ..., length-1}; e.g. 4 gives {0, 1, 2, 3}, 0 gives an empty array and a
        // negative length gives null.
        double[] result;
        if (length > -1) {
            result = new double[length];
            for (int i = 0; i < result.length; i++) {
                result[i] = i;
            }
        } else {
            result = null;
        }
        return result;
    }

    public final static boolean isEffectiveElement(IMacroElement<?> element, String effectiveName) {
        // Prefix test against one given name; a null name, element or element name gives false.
        return effectiveName != null && element != null && element.getName() != null && element.getName().startsWith(effectiveName);
    }

    public static boolean isEffectiveElement(IMacroElement<?> element, OperationManager manager) {
        // Prefix test against all of the manager's effective results, whereas isEffectiveName
        // below needs an exact entry: with 'I' in the list, an element named 'I_1' is effective
        // here, but isEffectiveName('I_1') is false.
        boolean effective = false;
        if (manager != null) {
            effective = isElementInList(element, manager.getEffectiveResults());
        }
        return effective;
    }

    /**
     * Returns whether an element name is declared as an effective name
     * 
     * @param elementName An element name
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code> value. <code>true</code> if the element name is declared as the effective name for its data.
     */
    public static boolean isEffectiveElementName(String elementName, OperationManager manager) {
        boolean effective = false;
        if (manager != null) {
            effective = isElementNameInList(elementName, manager.getEffectiveResults());
        }
        return effective;
    }

    /**
     * Returns whether a result name is declared as an effective name
     * 
     * @param name Result name
     * @param manager The {@link OperationManager} that knows the current effective names
     * @return A <code>boolean</code> value. <code>true</code> if the result name is declared as the effective name for its data.
     */
    public static boolean isEffectiveName(String name, OperationManager manager) {
        boolean effective;
        if (manager == null) {
            effective = false;
        } else {
            // Exact membership, not a prefix test.
            effective = manager.getEffectiveResults().contains(name);
        }
        return effective;
    }

    public final static boolean isScaleElement(IMacroElement<?> element, String scaleName) {
        // Same prefix rule as isEffectiveElement, applied to one scale name.
        return scaleName != null && element != null && element.getName() != null && element.getName().startsWith(scaleName);
    }

    /**
     * The scale and error variants below follow the same split: element and element-name methods
     * match by prefix against the manager's list, while isScaleName and isErrorName need an exact
     * entry.
     */
    public static boolean isScaleElement(IMacroElement<?> element, OperationManager manager) {
        boolean scale = false;
        if (manager != null) {
            scale = isElementInList(element, manager.getScaleResults());
        }
        return scale;
    }

    public static boolean isScaleElementName(String elementName, OperationManager manager) {
        boolean scale = false;
        if (manager != null) {
            scale = isElementNameInList(elementName, manager.getScaleResults());
        }
        return scale;
    }

    /**
     * Returns whether a result name is declared as a scale name
     * 
     * @param name Result name
     * @param manager The {@link OperationManager} that knows the current scale names
     * @return A <code>boolean</code> value. <code>true</code> if the result name is declared as the scale name for its data.
     */
    public static boolean isScaleName(String name, OperationManager manager) {
        boolean scale;
        if (manager == null) {
            scale = false;
        } else {
            scale = manager.getScaleResults().contains(name);
        }
        return scale;
    }

    public static boolean isErrorElement(IMacroElement<?> element, OperationManager manager) {
        boolean error = false;
        if (manager != null) {
            error = isElementInList(element, manager.getErrorResults());
        }
        return error;
    }

    public static boolean isErrorElementName(String elementName, OperationManager manager) {
        boolean error = false;
        if (manager != null) {
            error = isElementNameInList(elementName, manager.getErrorResults());
        }
        return error;
    }

    /**
     * Returns whether a result name is declared as a error name
     * 
     * @param name Result name
     * @param manager The {@link OperationManager} that knows the current error names
     * @return A <code>boolean</code> value. <code>true</code> if the result name is declared as the error name for its data.
     */
    public static boolean isErrorName(String name, OperationManager manager) {
        boolean error;
        if (manager == null) {
            error = false;
        } else {
            error = manager.getErrorResults().contains(name);
        }
        return error;
    }

    /**
     * Returns whether a result name is declared as an hidden name
     * 
     * @param name Result name
     * @param manager The {@link OperationManager} that knows the current hidden names
     * @return A <code>boolean</code> value. <code>true</code> if the result name is hidden.
     */
    public static boolean isHiddenName(String name, OperationManager manager) {
        boolean hidden;
        if (manager == null) {
            hidden = false;
        } else {
            // Exact membership in the manager's hidden results; there is no prefix variant for
            // hidden names.
            hidden = manager.getHiddenResults().contains(name);
        }
        return hidden;
    }

    protected static Double extractDouble(Number number) {
        // Keeps a Double as it is and converts other numbers through doubleValue; null stays null.
        return number == null ? null : (number instanceof Double ? (Double) number : number.doubleValue());
    }

    protected static Long extractLong(Number number) {
        // longValue truncates fractions, so 2.7 gives 2.
        return number == null ? null : (number instanceof Long ? (Long) number : number.longValue());
    }

    protected static Boolean extractBoolean(Number number) {
        // true only when the value is exactly 1.0: 1 and 1L give true, while 2 or 0.99 give false.
        return number == null ? null : Double.valueOf(number.doubleValue()) == 1;
    }

    protected static String extractString(Number number) {
        // Always formats the double value, so Integer 3 becomes '3.0'.
        return number == null ? null : String.valueOf(number.doubleValue());
    }

    public static DoubleScalarMacroElement buildDoubleScalarElement(String name, Number value) {
        // The scalar builders take (name, value) and convert the Number with the matching extract
        // method, so a null value gives an element holding null; the spectrum builders below take
        // (value, name) instead and hand the array straight to setValue.
        DoubleScalarMacroElement element = new DoubleScalarMacroElement();
        element.setName(name);
        element.setValue(extractDouble(value));
        return element;
    }

    public static StringScalarMacroElement buildStringScalarElement(String name, Number value) {
        StringScalarMacroElement element = new StringScalarMacroElement();
        element.setName(name);
        element.setValue(extractString(value));
        return element;
    }

    public static LongScalarMacroElement buildLongScalarElement(String name, Number value) {
        LongScalarMacroElement element = new LongScalarMacroElement();
        element.setName(name);
        element.setValue(extractLong(value));
        return element;
    }

    public static DoubleSpectrumMacroElement buildDoubleSpectrumMacroElement(double[] value, String name) {
        DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
        element.setName(name);
        element.setValue(value);
        return element;
    }

    public static LongSpectrumMacroElement buildLongSpectrumMacroElement(long[] value, String name) {
        LongSpectrumMacroElement element = new LongSpectrumMacroElement();
        element.setName(name);
        element.setValue(value);
        return element;
    }

    public static BooleanScalarMacroElement buildBooleanScalarElement(String name, Number value) {
        BooleanScalarMacroElement element = new BooleanScalarMacroElement();
        element.setName(name);
        element.setValue(extractBoolean(value));
        return element;
    }

    public static void reactivateNormalUse(ImageViewer imageViewer) {
        // Turns error management of the viewer's mask controller back on, then releases the
        // ImageJManager lock for the viewer's application id.
        imageViewer.getMaskController().setManageErrors(true);
        ImageJManager.releaseLock(imageViewer.getApplicationId());
    }

    public static void removeComponentDeepBackGround(Component comp) {
        // Clears backgrounds so that components inherit their parent's, descending into JPanel
        // children and into a scroll pane's view, row header and column header; other container
        // types are not descended into. A component whose background reads exactly white is left
        // alone with everything below it, and because getBackground falls back to the parent's
        // color, a child with no color of its own is judged by its nearest colored ancestor.
        if (comp != null && !Color.WHITE.equals(comp.getBackground())) {
            comp.setBackground(null);
            if (comp instanceof JPanel) {
                Component[] children = ((JPanel) comp).getComponents();
                for (Component child : children) {
                    removeComponentDeepBackGround(child);
                }
            }
            if (comp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) comp;
                scrollPane.getVerticalScrollBar().setBackground(null);
                scrollPane.getHorizontalScrollBar().setBackground(null);
                scrollPane.getViewport().setBackground(null);
                removeComponentDeepBackGround(scrollPane.getViewport().getView());
                if (scrollPane.getRowHeader() != null) {
                    removeComponentDeepBackGround(scrollPane.getRowHeader().getView());
                }
                if (scrollPane.getColumnHeader() != null) {
                    removeComponentDeepBackGround(scrollPane.getColumnHeader().getView());
                }
            }
            if (comp instanceof JComponent) {
                JComponent jComponent = (JComponent) comp;
                Border border = jComponent.getBorder();
                if (border instanceof LineBorder) {
                    LineBorder lineBorder = (LineBorder) border;
                    Color color = lineBorder.getLineColor();
                    // Grey line borders, with equal red, green and blue, are kept; any other line
                    // color is replaced by a grey border of the same thickness and corner style.
                    if (!(color.getRed() == color.getGreen() && color.getGreen() == color.getBlue() && color.getBlue() == color
                            .getRed())) {
                        jComponent.setBorder(new LineBorder(Color.GRAY, lineBorder.getThickness(), lineBorder.getRoundedCorners()));
                    }
                } else if (border instanceof BasicBorders.RadioButtonBorder) {
                    // Radio button borders are rebuilt with fixed grey-scale colors.
                    jComponent.setBorder(new BasicBorders.RadioButtonBorder(Color.GRAY, Color.BLACK, Color.LIGHT_GRAY, Color.WHITE));
                }
            }
        }
    }

    public static <T> void resetDataSourceData(String applicationId, AbstractDataSource<T> source) {
        if (source != null) {
            try {
                T data = source.getData();
                if (data != null) {
                    // Setting null and then the same data again puts the source through a change
                    // even though its value ends where it was; a null value is left alone.
                    source.setData(null);
                    source.setData(data);
                }
            } catch (Exception e) {
                // Errors are logged under applicationId, or under 'DataConnectionManagement' when
                // it is null.
                Logger.getLogger(applicationId == null ? "DataConnectionManagement" : applicationId).log(Level.SEVERE,
                        "Failed to reset data for source " + source, e);
            }
        }
    }

    public static Component createGap() {
        // Horizontal struts of STANDARD_GAP (10) here and SHORT_GAP (3) in createShortGap.
        return Box.createHorizontalStrut(STANDARD_GAP);
    }

    public static Component createShortGap() {
        return Box.createHorizontalStrut(SHORT_GAP);
    }

    public static TreeSet<AbstractRunnableMacro> generateTreeSetWithMacroCollator() {
        // Orders macros by their getMacro text with the default-locale Collator, created once per
        // set. A macro whose text compares equal to one already present counts as a duplicate and
        // is not added.
        return new TreeSet<AbstractRunnableMacro>(new Comparator<AbstractRunnableMacro>() {
            Collator collator = Collator.getInstance();

            @Override
            public int compare(AbstractRunnableMacro o1, AbstractRunnableMacro o2) {
                return collator.compare(o1.getMacro(), o2.getMacro());
            }
        });
    }

    public static int computeImageIndex(OperationNode operationNode) {
        int imageIndex;
        // A null node or a node without parent gives 0; otherwise the node's data decides. The
        // parent is cast to OriginNode, so an operation node is expected to sit under one.
        if (operationNode == null) {
            imageIndex = 0;
        } else {
            OperationData operationData = operationNode.getData();
            OriginNode parent = (OriginNode) operationNode.getParent();
            if (parent == null) {
                imageIndex = 0;
            } else {
                imageIndex = computeImageIndex(operationData);
            }
        }
        return imageIndex;
    }

    public static int computeImageIndex(OperationData operationData) {
        int imageIndex;
        // Reads the last {...} group of the image position as comma-separated integers and turns
        // it, with the stack shape, into a flat index through ArrayUtils.getFlatIndex; e.g.
        // 'img{1,2}' gives position {1, 2}. Every failure yields 0: a null position or shape, no
        // braces, '{}' with its empty number, spaces after commas as in '{1, 2}', or an exception
        // from getFlatIndex.
        if (operationData == null) {
            imageIndex = 0;
        } else {
            String imagePosition = operationData.getImagePosition();
            int[] stackShape = operationData.getStackShape();
            try {
                if (imagePosition == null || stackShape == null) {
                    imageIndex = 0;
                } else {
                    int firstIndex = imagePosition.lastIndexOf('{');
                    int lastIndex = imagePosition.lastIndexOf('}');
                    // '}' must come after '{'; when neither exists both positions are -1 and the
                    // test fails.
                    if (firstIndex < lastIndex) {
                        String[] tmp = imagePosition.substring(firstIndex + 1, lastIndex).split(",");
                        int[] position = new int[tmp.length];
                        for (int i = 0; i < tmp.length; i++) {
                            position[i] = Integer.parseInt(tmp[i]);
                        }
                        imageIndex = ArrayUtils.getFlatIndex(position, stackShape);
                    } else {
                        imageIndex = 0;
                    }
                }
            } catch (Exception e) {
                imageIndex = 0;
            }
        }
        return imageIndex;
    }

    public static boolean similar(double value1, double value2) {
        boolean same;
        // NaN and zero count as the same empty value, so similar(NaN, 0) and similar(0, NaN) are
        // true; other values must be exactly equal, so similar(5, NaN) is false.
        if (Double.isNaN(value1) || value1 == 0) {
            same = Double.isNaN(value2) || value2 == 0;
        } else {
            same = value2 == value1;
        }
        return same;
    }

    public static void convertRefAndDelta(double[] refDelta, boolean from2Theta, double lambda) {
        // Converts an in-place {center, margin} pair with wavelength lambda: from2Theta converts
        // 2-theta degrees to Q, otherwise Q to 2-theta degrees. Both bounds, center minus and plus
        // margin, are converted; refDelta needs at least two entries.
        double min, max, value = refDelta[0], margin = refDelta[1];
        if (from2Theta) {
            min = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value - margin), lambda);
            max = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value + margin), lambda);
            value = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value), lambda);
        } else {
            min = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value - margin, lambda));
            max = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value + margin, lambda));
            value = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value, lambda));
        }
        // A bound that converts to NaN or infinity sets both center and margin to 0.
        if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max)) {
            margin = value = 0;
        } else {
            // The new margin is half the converted span and the new center its midpoint, e.g.
            // bounds converting to 1.0 and 1.4 give margin 0.2 and center 1.2; the midpoint, not
            // the converted center, is what gets stored.
            margin = Math.abs(max - min) / 2.0;
            value = Math.max(max, min) - margin;
        }
        refDelta[0] = value;
        refDelta[1] = margin;
    }

    public static int indexOfFirstDifference(String str1, String str2) {
        int index;
        // Returns the first index where the strings differ, or the shorter length when one is a
        // prefix of the other, and -1 when either is null. E.g. 'abc' and 'abd' give 2, 'ab' and
        // 'abc' give 2, and equal strings give their length.
        if (str1 == null || str2 == null) {
            index = -1;
        } else {
            int length = Math.min(str1.length(), str2.length());
            for (index = 0; index < length; index++) {
                if (str1.charAt(index) != str2.charAt(index)) {
                    break;
                }
            }
            if (index >= length) {
                index = length;
            }
        }
        return index;
    }

    public static String getIdFromLink(ResultLink link) {
        String id = null;
        // Builds an identifier for the linked result. For operation data with exactly one result
        // name, the name is looked up in getResultNames and the full name at the same position is
        // returned; both arrays must have equal length. For macro data, one index selects a single
        // result and two indexes select an element inside a list result, and getElementName builds
        // the id. Any other shape gives null.
        if (link != null) {
            CalculationData data = link.getData();
            if (data instanceof OperationData && link.getResultNameIdentifier() != null && link.getResultNameIdentifier().length == 1) {
                OperationData operationData = (OperationData) data;
                String name = link.getResultNameIdentifier()[0];
                if (name != null) {
                    String[] names = operationData.getResultNames();
                    String[] fullNames = operationData.getResultFullNames();
                    if (names != null && fullNames != null && names.length == fullNames.length) {
                        for (int i = 0; i < names.length; i++) {
                            if (name.equals(names[i])) {
                                id = fullNames[i];
                                break;
                            }
                        }
                    }
                }
            } else if (data instanceof AbstractMacroData) {
                AbstractMacroData macroData = (AbstractMacroData) data;
                AbstractMacro macro = ((AbstractMacroData) data).getMacro();
                int[] indexes = link.getResultIdentifier();
                if (macro != null && indexes != null && indexes.length > 0) {
                    MacroInteractable<?>[] results = macro.getResults();
                    int firstIndex = indexes[0];
                    // Every index is bounds-checked, so a malformed identifier leaves the id null
                    // instead of throwing.
                    if (firstIndex > -1 && firstIndex < results.length) {
                        MacroInteractable<?> interactable = results[firstIndex];
                        if (indexes.length == 1) {
                            if (interactable instanceof MacroInteractableSingle<?>) {
                                MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) interactable;
                                IMacroElement<?> element = (IMacroElement<?>) single.getValue();
                                id = getElementName(element, macroData);
                            }
                        } else if (indexes.length == 2) {
                            if (interactable instanceof MacroInteractableList<?>) {
                                MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                List<? extends IMacroElement<?>> list2 = list.getValue();
                                int secondIndex = indexes[1];
                                if (list2 != null && secondIndex > -1 && secondIndex < list2.size()) {
                                    id = getElementName(list2.get(secondIndex), macroData);
                                }
                            }
                        }
                    }
                }
            }
        }
        return id;
    }

    public static boolean isLinkToEffectiveData(ResultLink link, OperationManager manager) {
        boolean effective = false;
        // Same navigation as getIdFromLink, but operation results are checked by exact name with
        // isEffectiveName, while macro elements are checked by name prefix with
        // isEffectiveElement.
        if (link != null && manager != null) {
            CalculationData data = link.getData();
            if (data instanceof OperationData && link.getResultNameIdentifier() != null && link.getResultNameIdentifier().length == 1) {
                effective = isEffectiveName(link.getResultNameIdentifier()[0], manager);
            } else if (data instanceof AbstractMacroData) {
                AbstractMacro macro = ((AbstractMacroData) data).getMacro();
                int[] indexes = link.getResultIdentifier();
                if (macro != null && indexes != null && indexes.length > 0) {
                    MacroInteractable<?>[] results = macro.getResults();
                    int firstIndex = indexes[0];
                    if (firstIndex > -1 && firstIndex < results.length) {
                        MacroInteractable<?> interactable = results[firstIndex];
                        if (indexes.length == 1) {
                            if (interactable instanceof MacroInteractableSingle<?>) {
                                effective = isEffectiveElement(
                                        (IMacroElement<?>) ((MacroInteractableSingle<?>) interactable).getValue(), manager);
                            }
                        } else if (indexes.length == 2) {
                            if (interactable instanceof MacroInteractableList<?>) {
                                MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                List<? extends IMacroElement<?>> list2 = list.getValue();
                                int secondIndex = indexes[1];
                                if (list2 != null && secondIndex > -1 && secondIndex < list2.size()) {
                                    effective = isEffectiveElement(list2.get(secondIndex), manager);
                                }
                            }
                        }
                    }
                }
            }
        }
        return effective;
    }

    public static boolean isLinkToScaleData(ResultLink link, OperationManager manager) {
        boolean scale = false;
        // Same structure as isLinkToEffectiveData, using the scale checks: exact name for
        // operation results, prefix for macro elements.
        if (link != null && manager != null) {
            CalculationData data = link.getData();
            if (data instanceof OperationData && link.getResultNameIdentifier() != null && link.getResultNameIdentifier().length == 1) {
                scale = isScaleName(link.getResultNameIdentifier()[0], manager);
            } else if (data instanceof AbstractMacroData) {
                AbstractMacro macro = ((AbstractMacroData) data).getMacro();
                int[] indexes = link.getResultIdentifier();
                if (macro != null && indexes != null && indexes.length > 0) {
                    MacroInteractable<?>[] results = macro.getResults();
                    int firstIndex = indexes[0];
                    if (firstIndex > -1 && firstIndex < results.length) {
                        MacroInteractable<?> interactable = results[firstIndex];
                        if (indexes.length == 1) {
                            if (interactable instanceof MacroInteractableSingle<?>) {
                                scale = isScaleElement((IMacroElement<?>) ((MacroInteractableSingle<?>) interactable).getValue(),
                                        manager);
                            }
                        } else if (indexes.length == 2) {
                            if (interactable instanceof MacroInteractableList<?>) {
                                MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                List<? extends IMacroElement<?>> list2 = list.getValue();
                                int secondIndex = indexes[1];
                                if (list2 != null && secondIndex > -1 && secondIndex < list2.size()) {
                                    scale = isScaleElement(list2.get(secondIndex), manager);
                                }
                            }
                        }
                    }
                }
            }
        }
        return scale;
    }

    public static boolean isLinkToErrorData(ResultLink link, OperationManager manager) {
        boolean error = false;
        // Same structure as isLinkToEffectiveData, using the error checks: exact name for
        // operation results, prefix for macro elements.
        if (link != null && manager != null) {
            CalculationData data = link.getData();
            if (data instanceof OperationData && link.getResultNameIdentifier() != null && link.getResultNameIdentifier().length == 1) {
                error = isErrorName(link.getResultNameIdentifier()[0], manager);
            } else if (data instanceof AbstractMacroData) {
                AbstractMacro macro = ((AbstractMacroData) data).getMacro();
                int[] indexes = link.getResultIdentifier();
                if (macro != null && indexes != null && indexes.length > 0) {
                    MacroInteractable<?>[] results = macro.getResults();
                    int firstIndex = indexes[0];
                    if (firstIndex > -1 && firstIndex < results.length) {
                        MacroInteractable<?> interactable = results[firstIndex];
                        if (indexes.length == 1) {
                            if (interactable instanceof MacroInteractableSingle<?>) {
                                error = isErrorElement((IMacroElement<?>) ((MacroInteractableSingle<?>) interactable).getValue(),
                                        manager);
                            }
                        } else if (indexes.length == 2) {
                            if (interactable instanceof MacroInteractableList<?>) {
                                MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                List<? extends IMacroElement<?>> list2 = list.getValue();
                                int secondIndex = indexes[1];
                                if (list2 != null && secondIndex > -1 && secondIndex < list2.size()) {
                                    error = isErrorElement(list2.get(secondIndex), manager);
                                }
                            }
                        }
                    }
                }
            }
        }
        return error;
    }

    public final static String buildScaleAndUnitText(final MessageManager messageManager, final String scaleKey, final String unitKey) {
        // Builds 'scale (unit)' from the two message keys; only a unit gives '(unit)', only a
        // scale gives the scale text, and two null keys give an empty string.
        StringBuilder builder = new StringBuilder();
        if (scaleKey != null) {
            builder.append(messageManager.getMessage(scaleKey));
        }
        if (unitKey != null) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append('(').append(messageManager.getMessage(unitKey)).append(')');
        }
        return builder.toString();
    }

    /**
     * return the thread if thread has context, else return null
     */
    public static ThreadContextImage getThreadWithContext() {
        Thread curThread = Thread.currentThread();
        ThreadContextImage result;
        // Only threads created as ThreadContextImage carry an image context; any other current
        // thread gives null.
        if (curThread instanceof ThreadContextImage) {
            result = (ThreadContextImage) curThread;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * @return the ImageContext connected to the current thread.<br/>
     *         This ImageContext will be <code>null</code> if the current thread is not connected to any Context.
     */
    public static IImageContext getCurrentImageContext() {
        IImageContext imgCtx = null;
        // Try to get Data from the current thread
        ThreadContextImage threadCtx = getThreadWithContext();
        // Null when the thread has no context or its context data is null.
        if (threadCtx != null) {
            imgCtx = threadCtx.getImageContextData();
        }
        return imgCtx;
    }

    /**
     * Tries to recover the {@link IRoiImageViewer} that owns the given {@link CometePlugInFilter}, using the image context
     * of the current thread if possible.
     * 
     * @param plugin The {@link CometePlugInFilter}
     * @return An {@link IRoiImageViewer}, may be <code>null</code>.
     * @see #recoverImageViewer(CometePlugInFilter)
     */
    public static IRoiImageViewer recoverRoiImageViewer(CometePlugInFilter plugin) {
        IRoiImageViewer viewer;
        if (plugin == null) {
            viewer = null;
        } else {
            // The thread's image context is preferred over the plugin's own viewer; the assignment
            // compiles because IImageContext is a kind of IRoiImageViewer. A null plugin gives
            // null even when the thread has a context.
            viewer = getCurrentImageContext();
            if (viewer == null) {
                viewer = recoverImageViewer(plugin);
            }
        }
        return viewer;
    }

    /**
     * Tries to recover the {@link ImProImageViewer} that owns the given {@link CometePlugInFilter}
     * 
     * @param plugin The {@link CometePlugInFilter}
     * @return An {@link ImProImageViewer}, may be <code>null</code>.
     * @see CometePlugInFilter#recoverImageViewer()
     */
    public static ImProImageViewer recoverImageViewer(CometePlugInFilter plugin) {
        ImProImageViewer viewer;
        if (plugin == null) {
            viewer = null;
        } else {
            IMaskedImageViewer tmp = plugin.recoverImageViewer();
            if (tmp instanceof ImProImageViewer) {
                viewer = (ImProImageViewer) tmp;
            } else if (tmp == null) {
                viewer = null;
            } else {
                // When the plugin's viewer is of another type, the viewer activated in
                // ImageJManager for the same application id is tried instead; anything that is not
                // an ImProImageViewer gives null.
                tmp = ImageJManager.getActivatedImageViewer(tmp.getApplicationId());
                if (tmp instanceof ImProImageViewer) {
                    viewer = (ImProImageViewer) tmp;
                } else {
                    viewer = null;
                }
            }
        }
        return viewer;
    }

    public static double[] getSpectrum(IndexedSpectrum spectrum) {
        // Null-safe access to the spectrum array.
        return spectrum == null ? null : spectrum.getSpectrum();
    }

}
