package fr.ixsario.fusion.util;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.fusion.view.AcquisitionLoadingView;
import fr.ixsario.fusion.view.FileView;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.DesktopUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The utility {@link CDMABoxUtils} specific kept hosting by <i>Fusion</i>
 */
public class FusionUtils extends CDMABoxUtils {

    private static final String NAN = "nan";
    // Attention: do not change "0" to another value without checking "simpleZero" property
    // in all getStringValue(...) method calls of current package.
    private static final String ZERO = "0";
    protected static final int DEFAULT_PRECISION = 2;

    /**
     * Returns whether an acquisition data event refers to one of the given properties (=whether this
     * event is taken as meaningful by beans relying on the given properties).
     * 
     * @param acqDataEvent The acquisition data event to test. If <code>null</code>, then
     *            <code>true</code> will be returned.
     * @param whatChanged The properties to take into account
     * @return A <code>boolean</code>: If <code>true</code>, then the given
     *         <code>acqDataEvent</code> refers to at least one of <code>whatChanged</code> (or
     *         <code>acqDataEvent=null</code> or <code>whatChanged</code> is empty). If
     *         <code>false></code>, then the given <code>acqDataEvent</code> refers to none of
     *         <code>whatChanged</code> (neither <code>acqDataEvent</code>) is <code>null</code>, nor
     *         <code>whatChanged</code> is empty).
     */
    public static boolean acquisitionDataChanged(AcquisitionDataEvent acqDataEvent,
            String... whatChanged) {
        // Every case where relevance can't be told (null event, no filter given, event without
        // properties) counts as a change, so listeners refresh rather than miss an update; false
        // comes only from a non-empty property list that matches none of whatChanged.
        boolean refresh = true;
        if (acqDataEvent == null) {
            refresh = true;
        } else if (whatChanged == null || whatChanged.length == 0) {
            refresh = true;
        } else {
            String[] properties = acqDataEvent.getProperties();
            if ((properties == null) || (properties.length == 0)) {
                refresh = true;
            } else {
                refresh = false;
                // Stops at the first match found, so the order of properties or filters never
                // changes the result.
                for (String property : properties) {
                    for (String change : whatChanged) {
                        if (ObjectUtils.sameObject(property, change)) {
                            refresh = true;
                            break;
                        }
                    }
                    if (refresh) {
                        break;
                    }
                }
            }
        }
        return refresh;
    }

    /**
     * Returns results names with Q and sigma appended at their end
     * 
     * @param resultNames results names
     * @return An array of {@link String}. First elements are the original <code>resultNames</code>.
     *         The two last elements will be "Q" and "Sigma".
     */
    public static final String[] getResultNamesWithQ(String[] resultNames) {
        String[] qResultNames;
        if (resultNames == null) {
            qResultNames = null;
        } else {
            // The input array is left unchanged and the original names keep their order, e.g.
            // {"a", "b"} gives {"a", "b", "Q", "Sigma"}; an empty input gives {"Q", "Sigma"}, and
            // null stays null.
            qResultNames = Arrays.copyOf(resultNames, resultNames.length + 2);
            qResultNames[resultNames.length] = "Q";
            qResultNames[resultNames.length + 1] = "Sigma";
        }
        return qResultNames;
    }

    /**
     * Opens the document file provided by given identifier. This opening is launched by default
     * system document file reader.
     * 
     * @param className The name of the package to which given resource file belongs. If
     *            <code>null</code> or empty, <code>file</code> is considered as a path
     * @param file The name of the document file to open
     * @param fileCreationError The {@link MessageManager} key associated to message to show when
     *            no document file name is given
     * @param fileReadError The {@link MessageManager} key associated to message to show when
     *            document file could not be found or opened (in this case, <code>file</code>
     *            parameter may be a path)
     * @param unsupportedDesktop The {@link MessageManager} key associated to message to show when
     *            can't access default system document file reader
     * @param errorTitle The {@link MessageManager} key associated to error dialog title to show
     * @param preciseErrorReason The {@link MessageManager} key associated to message to show before
     *            any exception stack trace
     * @param parent The {@link Component} from which error dialog should be displayed
     * @param applicationId The ID associated to current application
     * @param messageManager The {@link MessageManager} to use
     */
    public static void openResourceDocumentFile(String className, String file,
            String fileCreationError, String fileReadError, String unsupportedDesktop,
            String errorTitle, String preciseErrorReason, Component parent, String applicationId,
            MessageManager messageManager) {
        try {
            // A blank className counts as empty, so file is then taken as a path rather than as a
            // resource name.
            if (isNullOrEmpty(className)) {
                if (isNullOrEmpty(file)) {
                    logError(file, parent, applicationId, messageManager, fileCreationError,
                            errorTitle, preciseErrorReason, null);
                } else {
                    File toOpen = new File(file);
                    // Existence is checked before Desktop support, so a missing file reports
                    // fileReadError even where Desktop is unsupported.
                    if (toOpen.exists()) {
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().open(toOpen);
                        } else {
                            logError(file, parent, applicationId, messageManager, unsupportedDesktop,
                                    errorTitle, preciseErrorReason, null);
                        }
                    } else {
                        logError(file, parent, applicationId, messageManager, fileReadError,
                                errorTitle, preciseErrorReason, null);
                    }
                }
            } else {
                // A false result is always reported as unsupportedDesktop, whatever the cause.
                if (!DesktopUtils.openResource(className, file)) {
                    logError(file, parent, applicationId, messageManager, unsupportedDesktop,
                            errorTitle, preciseErrorReason, null);
                }
            }
        } catch (Exception e) {
            logError(file, parent, applicationId, messageManager, fileReadError, errorTitle,
                    preciseErrorReason, e);
        }
    }

    /**
     * Returns whether whether <code>string</code> is <code>null</code> or empty
     * 
     * @param string The {@link String} to check
     * @return A <code>boolean</code> value
     */
    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only text counts as empty.
        return string == null || string.trim().isEmpty();
    }

    /**
     * Logs given error in current application log file, and displays a modal dialog to user
     * 
     * @param file The file name to use in error message
     * @param parent The {@link Component} from which error dialog should be displayed
     * @param applicationId The ID associated to current application
     * @param messageManager The {@link MessageManager} to use
     * @param errorDescriptionKey The {@link MessageManager} key associated to error description
     *            message
     * @param errorTitle The {@link MessageManager} key associated to error dialog title to show
     * @param preciseErrorReason The {@link MessageManager} key associated to message to show before
     *            stack trace of given <code>error</code>
     * @param error The {@link Exception} to show (may be <code>null</code>)
     */
    public static void logError(String file, Component parent, String applicationId,
            MessageManager messageManager, String errorDescriptionKey, String errorTitle,
            String preciseErrorReason, Exception error) {
        // The same text is logged at SEVERE under the applicationId logger and then shown in a
        // modal dialog, which blocks until dismissed.
        String errorMessage = generateFileErrorMessage(file, messageManager, errorDescriptionKey,
                preciseErrorReason, error);
        Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage);
        JOptionPane.showMessageDialog(parent, errorMessage, messageManager.getMessage(errorTitle),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Generates an error message associated to given file
     * 
     * @param fileName The file for which an error occurred
     * @param messageManager The {@link MessageManager} to use
     * @param errorDescriptionKey The {@link MessageManager} key associated to error description
     *            message
     * @param preciseErrorReason The {@link MessageManager} key associated to message to show before
     *            stack trace of given <code>error</code>
     * @param error The {@link Exception} to show (may be <code>null</code>)
     * @return A {@link String}
     */
    protected static String generateFileErrorMessage(String fileName, MessageManager messageManager,
            String errorDescriptionKey, String preciseErrorReason, Exception error) {
        StringBuilder builder = new StringBuilder();
        String tmp = messageManager.getMessage(errorDescriptionKey);
        // The file name is inserted only when the message has a %s; a message without one is used
        // as it is, so a null file name is accepted there.
        if (tmp.indexOf("%s") > -1) {
            builder.append(String.format(tmp, fileName));
        } else {
            builder.append(tmp);
        }
        // The reason text and the stack trace are appended only when an exception is given.
        if (error != null) {
            builder.append("\n").append(messageManager.getMessage(preciseErrorReason));
            builder.append(ObjectUtils.printStackTrace(error));
        }
        return builder.toString();
    }

    /**
     * Generates a customized {@link JPanel} where some loading views are centralized
     * 
     * @param messageManager The {@link MessageManager} to use. If <code>null</code>, a default
     *            one is used
     * @param fileView The {@link FileView} to show
     * @param acquisitionLoadingView The {@link AcquisitionLoadingView} to show
     * @return A {@link JPanel}
     */
    public static JPanel generateExperimentPanel(MessageManager messageManager, FileView fileView,
            AcquisitionLoadingView acquisitionLoadingView) {
        JPanel result;
        MessageManager tmpMessageManager;
        // This default manager only supplies the panel title.
        if (messageManager == null) {
            tmpMessageManager = new MessageManager("fr.ixsario.fusion");
        } else {
            tmpMessageManager = messageManager;
        }
        BorderLayout loadLayout = new BorderLayout();
        loadLayout.setHgap(5);
        loadLayout.setVgap(10);
        JPanel loadPanel = new JPanel(loadLayout);
        // BorderLayout keeps one component per region, so when fileView takes CENTER the
        // acquisition view moves to SOUTH instead of replacing it.
        boolean centerDone = false;
        if (fileView != null) {
            // In file chooser mode fileView sits at NORTH and leaves CENTER to the acquisition
            // view.
            if (fileView.getFileBrowsingMode() == FileView.FileBrowsingMode.MODE_FILE_CHOOSER) {
                loadPanel.add(fileView, BorderLayout.NORTH);
            } else {
                loadPanel.add(fileView, BorderLayout.CENTER);
                centerDone = true;
            }
        }
        if (acquisitionLoadingView != null) {
            if (centerDone) {
                loadPanel.add(acquisitionLoadingView, BorderLayout.SOUTH);
            } else {
                loadPanel.add(acquisitionLoadingView, BorderLayout.CENTER);
            }
        }
        result = new JPanel(new BorderLayout());
        result.add(loadPanel, BorderLayout.CENTER);
        // Border and title are added only when at least one view was placed, so an empty panel
        // stays without a frame.
        if (loadPanel.getComponentCount() > 0) {
            loadPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            result.setBorder(new TitledBorder(new LineBorder(Color.BLACK, 2), tmpMessageManager
                    .getMessage("fr.ixsario.fusion.view.ExperimentView.title"), TitledBorder.LEADING,
                    TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT));
        }
        return result;
    }

    /**
     * Generates a {@link JSplitPane} with provided parameters
     * 
     * @param orientation The expected {@link JSplitPane} orientation (HORIZONTAL_SPLIT or
     *            VERTICAL_SPLIT)
     * @param proportion The proportion of space given to middle component (the double value must
     *            always be between <code>0d</code> and <code>1d</code>). <code>0.0d</code> matches
     *            right or bottom component at the maximum notable size, and <code>1.0d</code>
     *            matches to left or top component at the maximum notable size.
     * @param firstComponent The first component
     * @param secondComponent The second component
     * @return A {@link JSplitPane}
     */
    public static JSplitPane generateSplitPane(int orientation, double proportion,
            JComponent firstComponent, JComponent secondComponent) {
        JSplitPane splitPane = new JSplitPane(orientation);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(8);
        // Both setters throw IllegalArgumentException outside 0..1; the resize weight hands extra
        // space out in the same ratio, so the split keeps its proportion when the pane grows.
        splitPane.setDividerLocation(proportion);
        splitPane.setResizeWeight(proportion);
        // Any orientation other than VERTICAL_SPLIT is laid out left/right.
        if (orientation == JSplitPane.VERTICAL_SPLIT) {
            splitPane.setTopComponent(firstComponent);
            splitPane.setBottomComponent(secondComponent);
        } else {
            splitPane.setLeftComponent(firstComponent);
            splitPane.setRightComponent(secondComponent);
        }
        return splitPane;
    }

    /**
     * Generates an {@link AbstractAction} associated to exit all <i>Fusion</i> application
     * 
     * @param parentWindow The parent {@link Window} from which application started
     * @param messageManager The {@link MessageManager} to use
     * @param standalone Whether this application is run as stand alone (then the JVM is exited,
     *            otherwise <code>parentWindow.dispose()</code> is used)
     * @return An {@link AbstractAction}
     */
    public static AbstractAction generateExitAction(final Window parentWindow,
            MessageManager messageManager, final boolean standalone) {
        // messageManager is used at once for the label, so it must not be null here.
        AbstractAction closeAction = new AbstractAction(
                messageManager.getMessage("fr.ixsario.fusion.Exit")) {
            private static final long serialVersionUID = 5183539203215697177L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The finally block makes the exit or dispose happen even if closeWindow throws;
                // standalone mode ends the JVM with status 0.
                try {
                    WindowUtils.closeWindow(parentWindow);
                } finally {
                    if (standalone) {
                        System.exit(0);
                    } else {
                        parentWindow.dispose();
                    }
                }
            }
        };
        closeAction.putValue(Action.SMALL_ICON, GUIUtilities.DEFAULT_UTILITIES
                .getIcon("Fusion.Exit"));
        return closeAction;
    }

    /**
     * Returns the {@link String} value of given object
     * 
     * @param value Object
     * @param format the format to use
     * @param position The position to read, in case <code>value</code> is an array
     * @param simpleZero Whether <code>0</code> value should always be represented with the most
     *            simple {@link String} format: {@value #ZERO}
     * @return A {@link String}: can be <code>null</code>.
     * @see #formatNumber(Number, String, boolean)
     */
    public static String getStringValue(Object value, String format, int[] position,
            boolean simpleZero) {
        String result;
        if (value == null) {
            result = null;
        } else if (value instanceof Number) {
            result = formatNumber((Number) value, format, simpleZero);
        } else if (value.getClass().isArray()) {
            // For arrays, position gives one index per dimension, e.g. value double[2][3] with
            // position {1, 2} reads value[1][2].
            if (position == null) {
                result = null;
            } else {
                try {
                    Object current = value;
                    // A position shorter than the array depth ends on a sub-array, and an empty
                    // position ends on value itself, so both give null; an index out of range
                    // makes Array.get throw, which also gives null.
                    for (int index : position) {
                        current = Array.get(current, index);
                    }
                    if (current instanceof Number) {
                        result = formatNumber((Number) current, format, simpleZero);
                    } else if (current == null || current.getClass().isArray()) {
                        result = null;
                    } else {
                        result = current.toString();
                    }
                } catch (Exception e) {
                    result = null;
                }
            }
        } else {
            // Values that are neither numbers nor arrays ignore format and use toString.
            result = value.toString();
        }
        return result;
    }

    /**
     * Returns the {@link String} value of given {@link Number} value preferred format
     * 
     * @param nb The {@link Number} value to format
     * @param format The preferred format
     * @param simpleZero Whether <code>0</code> value should always be represented with the most
     *            simple {@link String} format: {@value #ZERO}
     * @return A {@link String}
     * @see #ZERO
     */
    public static String formatNumber(Number nb, String format, boolean simpleZero) {
        String result;
        if (nb == null) {
            // The zero test comes before formatting, so with simpleZero any zero, -0.0 included,
            // gives "0" instead of e.g. "0.00" from "%.2f"; NaN is not equal to 0 and goes on to
            // the format.
            result = null;
        } else if (nb.doubleValue() == 0d && simpleZero) {
            // Always use String value "0" for zero. No scientific format (for example)
            result = ZERO;
        } else if (format == null || format.trim().isEmpty()) {
            result = nb.toString();
        } else {
            // If the format does not apply to this number, the plain toString form is used.
            try {
                result = Format.format(format, nb);
            } catch (Exception e) {
                result = nb.toString();
            }
        }
        return result;
    }

    /**
     * Returns the preferred format to use in a {@link StateFocusNumberTextField}
     * 
     * @param textField The {@link StateFocusNumberTextField} to initialize. If <code>null</code>,
     *            is is considered that the precision value should be
     *            {@link #DEFAULT_PRECISION}.
     * @return A {@link String}
     */
    public static String getPreferredFormat(StateFocusNumberTextField textField) {
        // A precision of 3 gives "%.3f", a negative one is clamped to "%.0f", and a null field
        // gives "%.2f".
        return new StringBuilder("%.")
                .append(textField == null ? DEFAULT_PRECISION : Math.max(0, textField.getPrecisionValue()))
                .append("f").toString();
    }

    /**
     * Initializes a position-dependant {@link StateFocusNumberTextField}
     * 
     * @param textField The {@link StateFocusNumberTextField} to initialize
     * @param value The potential {@link Number} or {@link Array} of {@link Number} to show
     * @param position The position to show, if <code>value</code> is an {@link Array} of
     *            {@link Number}
     * @param useZeroAsDefault Whether to use <code>0</code> as default value if <code>value</code>
     *            can't be resolved. If <code>false</code>, {@link StateFocusNumberTextField} will
     *            be set in error state.
     */
    public static void updatePositionDependentField(StateFocusNumberTextField textField,
            Object value, int[] position, boolean useZeroAsDefault) {
        if (textField != null) {
            // simpleZero is true so a zero value shows as "0" and not padded with decimals.
            String text = getStringValue(value, getPreferredFormat(textField), position, true);
            if (text == null) {
                if (useZeroAsDefault) {
                    textField.setNumberValue(ZERO);
                } else {
                    textField.setError();
                }
            } else if (text.trim().isEmpty() || NAN.equalsIgnoreCase(text.trim())) {
                if (useZeroAsDefault) {
                    textField.setNumberValue(ZERO);
                } else {
                    textField.setError();
                }
            } else {
                textField.setNumberValue(text);
            }
        }
    }

}
