/*
 * Builds a Swing panel that lets the user pick an executable file and run it with arguments edited
 * in generated fields. The chooser lists only files whose extension fits the operating system and
 * that have a sibling ".properties" file; that file describes the argument count, names, types and
 * ranges. actionPerformed stores the chosen file, applySelectedFile loads its properties, and
 * checkProperties rebuilds the static argument rows and the dynamic argument groups. validatePanel
 * and apply collect the text of every used ArgumentPanel, static rows first and then dynamic ones,
 * and apply hands the list to a BatchExecutor whose output is logged. The position, shape and uri
 * fields are set from outside through the target interfaces; autoApplyAtScanSet and the index and
 * URI editors' buttons read them to fill editors.
 */
package fr.ixsario.fusion.image.view.panel.external;

import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.comete.definition.data.target.scalar.ITextComponent;
import fr.ixsario.comete.swing.CheckBox;
import fr.ixsario.comete.swing.FileBrowserFieldButton;
import fr.ixsario.comete.swing.Spinner;
import fr.ixsario.comete.swing.TextField;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.FileInformation;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.data.target.scalar.INumberTarget;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.fusion.image.target.IProgressiveLoggingTarget;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.util.LogWriter;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.file.BatchExecutor;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.lib.project.swing.text.DocumentNumber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * A {@link ParametersPanel} used to execute an external file. This {@link ParametersPanel} works in the following way:
 * <ul>
 * <li>It consults the JVM default {@link JFileChooser} to choose the file to execute</li>
 * <li>It looks if a <i>[selected filename].properties</i> associated file exists. If that's the case, the properties
 * are considered, and it will process the file depending on these properties. Otherwise, <i>no argument</i> will be
 * applied, and the program will be executed directly without any parameter.</li>
 * <li>Accepted file extensions depend on the system (example: <i>*.bat</i> for Windows)</li>
 * <li>Executes the file through a {@link BatchExecutor}, using the arguments to be applied</li>
 * </ul>
 */
public class ExternalWorkerPanel extends ParametersPanel implements ActionListener, IPositionTarget, IStackShapeTarget,
        IFileTarget, IUriTarget, IProgressiveLoggingTarget {

    private static final long serialVersionUID = -1002354491205586731L;

    protected static final String DOT = ".";
    protected static final String MINUS = "-";

    /**
     * The OS name is matched by substring once, at class load. The two flags choose
     * COMPATIBLE_EXTENSIONS in the static block below.
     */
    protected static final String OS = System.getProperty("os.name");
    protected static final String WINDOWS = "Windows";
    protected static final String MAC = "Mac";
    protected static final boolean IS_WINDOWS = OS.contains(WINDOWS);
    protected static final boolean IS_MAC = OS.contains(MAC);

    // The list of compatible extensions, depending on the system.
    protected static Collection<String> COMPATIBLE_EXTENSIONS;
    /**
     * The {@link Icon} of this {@link ParametersPanel}
     */
    protected static final DecorableIcon ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft",
            "ImPro.View.Decoration.Cog");

    protected static final Insets INSETS = new Insets(0, 5, 0, 0);
    protected static final Insets INDEXES_INSETS = new Insets(5, 5, 5, 0);
    protected static final Insets STUCK_INSETS = new Insets(5, 0, 5, 0);

    // Characters and labels of configuration file.

    protected static final String COMMA = ",";
    /**
     * These separators build the IndexesPanel text. A single position is written as "{2,5}", and a
     * range as "[{0,0}-{3,4}:2]", where ":2" appears only for a step above 1. Entries are joined
     * with ";", as in "{2,5};[{0,0}-{3,4}]". The same brackets also delimit numeric ranges read
     * from the properties file by parseRange.
     */
    protected static final String POSITION_SEPARATOR = ";";
    protected static final String RANGE_START = "[";
    protected static final String RANGE_END = "]";
    protected static final String RANGE_SEPARATOR = "-";
    protected static final String STEP_SEPARATOR = ":";

    /**
     * Property keys read from the sibling file: "description" for the command, "argument.count"
     * for the counts, "argument.N" (value "optional" marks an optional static argument), then
     * "argument.N.name", ".description", ".type" and ".range". Dynamic arguments use the
     * "argument.dynamic.N." prefix, and "argument.dynamic.name" titles their group.
     */
    protected static final String PROPERTIES = "properties";
    protected static final String ARGUMENT = "argument.";
    protected static final String ARGUMENT_COUNT = ARGUMENT + "count";
    protected static final String RANGE = "range";
    protected static final String DYNAMIC = "dynamic";
    protected static final String DYNAMIC_SEPARATOR = "+";
    protected static final String DYNAMIC_ARGUMENT = ARGUMENT + DYNAMIC + DOT;
    protected static final String DYNAMIC_ARGUMENT_NAME = DYNAMIC_ARGUMENT + "name";
    protected static final String OPTIONAL = "optional";
    protected static final String FALSE = "false";
    protected static final String NAME = "name";
    protected static final String DESCRIPTION = "description";
    protected static final String TYPE = "type";

    /**
     * Accepted values of an argument's ".type" key; generateComponent maps a missing or
     * unrecognised type to a plain text field, the same as "string".
     */
    protected static final String TYPE_STRING = "string";
    protected static final String TYPE_NUMBER = "number";
    protected static final String TYPE_INT = "int";
    protected static final String TYPE_BOOLEAN = "boolean";
    protected static final String TYPE_FILE = "file";
    protected static final String TYPE_FOLDER = "folder";
    protected static final String TYPE_PATH = "path";
    protected static final String TYPE_INDEX = "index";
    protected static final String TYPE_INDEXES = "indexes";
    protected static final String TYPE_URI = "uri";

    static {
        // The cog decoration is drawn at the bottom right corner of the base icon.
        ICON.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        ICON.setDecorated(true);
        // Windows accepts "bat" and "exe", Mac accepts "command", and other systems accept shell
        // extensions plus the empty string. recoverPropertiesFile uses the empty string as the
        // extension of a path without a dot, so on those systems a file with no extension is also
        // accepted.
        if (IS_WINDOWS) {
            COMPATIBLE_EXTENSIONS = Arrays.asList("bat", "exe");
        } else if (IS_MAC) {
            COMPATIBLE_EXTENSIONS = Arrays.asList("command");
        } else {
            COMPATIBLE_EXTENSIONS = Arrays.asList("sh", "bash", "tcsh", "");
        }
    }

    /**
     * Names the logger that receives the command line, standard output and error output in apply.
     */
    protected final String applicationId;
    protected final JLabel fileLabel;
    protected final JTextField fileField;
    protected final JButton chooseButton;
    protected final JFileChooser fileChooser;
    protected final FileFilter filter;
    protected final String title;
    /**
     * Holds the registered mediators; actionPerformed notifies them after a file is chosen.
     */
    protected final TargetDelegate targetDelegate;
    protected final JPanel fileChoosingPanel;
    /**
     * Grid of static argument rows, followed by the dynamic arguments panel and a vertical glue,
     * rebuilt by checkProperties.
     */
    protected final JPanel argumentsPanel;
    protected final JLabel descriptionLabel;
    protected final DynamicArgumentsPanel dynamicArgumentsPanel;

    /**
     * Current image position and stack shape, both null until set from outside through
     * setPositions and setStackShape; they drive the automatic filling of index editors.
     */
    protected int[] position;
    protected int[] shape;
    /**
     * Contents of the selected file's sibling properties file; null means the command takes no
     * arguments.
     */
    protected Properties properties;
    protected File selectedFile;
    protected URI uri;
    /**
     * Passed to both LogWriters in apply to choose progressive logging of the process output.
     */
    protected boolean progressiveLogging;

    public ExternalWorkerPanel(String applicationId, MessageManager messageManager) {
        // The constructor ends with checkProperties while properties is still null, so the
        // argument area starts with no rows and a hidden dynamic panel.
        super(messageManager, new BorderLayout(5, 5));
        this.applicationId = applicationId;
        fileChooser = new JFileChooser();
        title = messageManager.getMessage("ImPro.File.Executable");
        targetDelegate = new TargetDelegate();
        filter = new ExecutableFileFilter();
        fileChooser.addChoosableFileFilter(filter);
        // Without the accept-all filter, the chooser offers only ExecutableFileFilter, which hides
        // files lacking a sibling properties file.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(filter);
        position = null;
        shape = null;
        // ---- FIll file panel --- //
        fileLabel = new JLabel(messageManager.getMessage("ImPro.File"));
        fileField = new JTextField(50);
        // The field is read-only; it changes only through applySelectedFile after the chooser or
        // setFile.
        fileField.setEditable(false);
        chooseButton = new JButton("...");
        chooseButton.setToolTipText(messageManager.getMessage("ImPro.File.Choose"));
        // This panel handles the button's clicks in actionPerformed, which opens the chooser.
        chooseButton.addActionListener(this);
        // --- Initialize other components --- //
        dynamicArgumentsPanel = new DynamicArgumentsPanel();
        descriptionLabel = new JLabel();
        descriptionLabel.setFont(GUIUtilities.DEFAULT_FONT);
        descriptionLabel.setBorder(
                new TitledBorder(new LineBorder(Color.BLACK, 1), messageManager.getMessage("ImPro.File.Description"),
                        TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, GUIUtilities.HIGHLIGHT_FONT));
        // --- Organize file panel --- //
        fileChoosingPanel = new JPanel(new BorderLayout(5, 5));
        fileChoosingPanel.add(fileLabel, BorderLayout.WEST);
        fileChoosingPanel.add(fileField, BorderLayout.CENTER);
        fileChoosingPanel.add(chooseButton, BorderLayout.EAST);
        fileChoosingPanel.add(descriptionLabel, BorderLayout.SOUTH);
        // --- Organize arguments panel --- //
        argumentsPanel = new JPanel(new GridBagLayout());
        add(fileChoosingPanel, BorderLayout.NORTH);
        add(argumentsPanel, BorderLayout.CENTER);
        // The dynamic panel added here is added again to argumentsPanel by checkProperties; Swing
        // removes a component from its old parent when it is added to a new one, so it ends up
        // below the static rows.
        add(dynamicArgumentsPanel, BorderLayout.SOUTH);

        selectedFile = null;
        // Builds the initial, argument-free layout.
        checkProperties();
    }

    /**
     * Parses a range
     * 
     * @param properties The {@link Properties} to analyze
     * @param key The argument index key
     * @return A {@link Range}. May be <code>null</code> if no range was found
     */
    protected Range parseRange(Properties properties, String key) {
        Range result = null;
        try {
            // The key passed in already ends with a dot, so this reads a value such as
            // "argument.2.range".
            String range = properties.getProperty(key + RANGE, null);
            if (range != null) {
                range = range.trim();
                // A range must start and end with a square bracket of either orientation, such as
                // "[0,10]", "]0,10]" or "[0,10[".
                if (!range.isEmpty() && (range.startsWith(RANGE_START) || range.startsWith(RANGE_END))
                        && (range.endsWith(RANGE_START) || range.endsWith(RANGE_END))) {
                    // A bracket facing inward includes its bound: "]-1,5[" excludes both -1 and 5,
                    // while "[-1,5]" includes both.
                    boolean minIncluded = range.startsWith(RANGE_START);
                    boolean maxIncluded = range.endsWith(RANGE_END);
                    // Both brackets are removed and the remainder is split on the comma; anything
                    // other than exactly two parts leaves the result null. Double.parseDouble
                    // accepts "Infinity" and "-Infinity", so unbounded sides can be written.
                    String[] toAnalyze = range.replace(RANGE_START, "").replace(RANGE_END, "").trim().split(COMMA);
                    if (toAnalyze.length == 2) {
                        double min = Double.parseDouble(toAnalyze[0].trim());
                        double max = Double.parseDouble(toAnalyze[1].trim());
                        if (!Double.isNaN(min) && !Double.isNaN(max)) {
                            // Reversed bounds are put in order, but the inclusion flags keep their
                            // places: "[10,0[" becomes min 0 included and max 10 excluded. Equal
                            // bounds match neither branch and leave the result null.
                            if (max < min) {
                                result = new Range(max, min, minIncluded, maxIncluded);
                            } else if (max > min) {
                                result = new Range(min, max, minIncluded, maxIncluded);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Creates the auto-generated {@link Component} implementing {@link ITextTarget} and encapsulated into a
     * {@link ArgumentPanel}, to let the user edit the corresponding command argument
     * 
     * @param properties The extracted {@link Properties}
     * @param argumentIndex The argument index
     * @param dynamic Whether this argument is to be considered as a dynamic argument
     * @param dynamicIndex The index in the case the argument is a dynamic argument
     * @return A {@link ArgumentPanel}. <code>null</code> if invalid argument.
     */
    protected ArgumentPanel generateComponent(Properties properties, int argumentIndex, boolean dynamic,
            int dynamicIndex) {
        ArgumentPanel argumentPanel;
        // Without properties no panel is built; both callers skip null results.
        if (properties == null) {
            argumentPanel = null;
        } else {
            JComponent component = null;
            boolean optional = false;
            // Static keys look like "argument.3", dynamic keys like "argument.dynamic.3"; the
            // index is the argument's position inside its list or group, counted from 1.
            StringBuilder keyBuilder = new StringBuilder(dynamic ? DYNAMIC_ARGUMENT : ARGUMENT).append(argumentIndex);
            String key = keyBuilder.toString();
            if (!dynamic) {
                // Only static arguments can be optional, marked by the value "optional" on the
                // bare "argument.N" key, in any letter case.
                optional = OPTIONAL.equalsIgnoreCase(properties.getProperty(key, "").trim());
            }
            // From here on the key ends with a dot so that sub-keys such as name, description and
            // type can be appended.
            key += DOT;
            String defaultName = String.format(messageManager.getMessage("ImPro.File.Executable.Argument"),
                    Integer.toString(argumentIndex));
            String name = properties.getProperty(key + NAME, defaultName);
            // Dynamic names get the group index appended unless this is argument 1 of group 1 with
            // the default name. For example, in group 2 an argument named "in" becomes "in-2"; in
            // group 1 a custom name "in" becomes "in-1", and argument 2 with the default name
            // becomes that name plus "-1".
            if (dynamic && ((dynamicIndex != argumentIndex) || !defaultName.equals(name))) {
                name += MINUS + dynamicIndex;
            }
            String description = properties.getProperty(key + DESCRIPTION, null);
            // A missing type defaults to "string".
            String type = properties.getProperty(key + TYPE, TYPE_STRING);
            if (TYPE_NUMBER.equals(type)) {
                // Number arguments accept decimal, negative and scientific notation in the field.
                DocumentNumber document = new DocumentNumber();
                document.setAllowFloatValues(true);
                document.setAllowNegativeValues(true);
                document.setAllowScientificValues(true);
                Range range = parseRange(properties, key);
                double value, min, max;
                boolean minIncluded, maxIncluded;
                // Without a range, the field starts at 0 and accepts any value.
                if (range == null) {
                    value = 0;
                    min = Double.NEGATIVE_INFINITY;
                    max = Double.POSITIVE_INFINITY;
                    minIncluded = true;
                    maxIncluded = true;
                } else {
                    min = range.getMin();
                    max = range.getMax();
                    minIncluded = range.isMinIncluded();
                    maxIncluded = range.isMaxIncluded();
                    // The initial value is 0 when the range spans zero, twice the finite bound
                    // when the other side is infinite, or else the midpoint. For example "[2,8]"
                    // gives 5, "]-Infinity,-4]" gives -8, and "[3,Infinity[" gives 6.
                    if ((range.getMin() <= 0) && (range.getMax() >= 0)) {
                        value = 0;
                    } else if (range.getMin() == Double.NEGATIVE_INFINITY) {
                        value = 2 * range.getMax();
                    } else if (range.getMax() == Double.POSITIVE_INFINITY) {
                        value = 2 * range.getMin();
                    } else {
                        value = range.getMin() + (range.getMax() - range.getMin()) / 2;
                    }
                    // Equal bounds with an excluded side would admit no value, so the field falls
                    // back to unbounded with value 0.
                    if ((range.getMin() == range.getMax())
                            && (!range.isMinIncluded() || !range.isMaxIncluded())) {
                        value = 0;
                        min = Double.NEGATIVE_INFINITY;
                        max = Double.POSITIVE_INFINITY;
                    }
                }
                JTextField textField = new JTextField(document, Double.toString(value), 10);
                // The listener reverts input outside the bounds to the last accepted value,
                // starting from the initial value computed above.
                document.addDocumentListener(
                        new BoundsListener(textField, value, min, max, minIncluded, maxIncluded));
                component = textField;
            } else if (TYPE_INT.equals(type)) {
                Spinner spinner = new Spinner();
                Range range = parseRange(properties, key);
                int min, max, value;
                if (range == null) {
                    min = Integer.MIN_VALUE;
                    max = Integer.MAX_VALUE;
                    value = 0;
                } else {
                    // Bounds beyond the int limits are clamped to them. Other bounds are cast,
                    // which truncates toward zero, and an excluded bound moves one step inward:
                    // "]0,10[" gives min 1 and max 9.
                    if (range.getMin() <= Integer.MIN_VALUE) {
                        min = Integer.MIN_VALUE;
                    } else {
                        min = (int) range.getMin();
                        if (!range.isMinIncluded()) {
                            min++;
                        }
                    }
                    if (range.getMax() >= Integer.MAX_VALUE) {
                        max = Integer.MAX_VALUE;
                    } else {
                        max = (int) range.getMax();
                        if (!range.isMaxIncluded()) {
                            max--;
                        }
                    }
                    // An interval left empty by the adjustment, such as "]0,1[" giving min 1 and
                    // max 0, falls back to the full int range with value 0.
                    if (max < min) {
                        min = Integer.MIN_VALUE;
                        max = Integer.MAX_VALUE;
                        value = 0;
                    } else if ((min <= 0) && (max >= 0)) {
                        value = 0;
                    } else {
                        // Here both bounds share a sign, so max - min cannot overflow. For example
                        // min 1 and max 9 give 1 + 8 / 2 = 5.
                        value = min + (max - min) / 2;
                    }
                }
                spinner.setNumberValue(value);
                spinner.setMaximum(max);
                spinner.setMinimum(min);
                spinner.setStep(1);
                component = spinner;
            } else if (TYPE_BOOLEAN.equals(type)) {
                // Booleans are edited with a check box.
                component = new CheckBox();
            } else if (TYPE_FILE.equals(type)) {
                // File, folder and path types share the same browser set-up and differ only in
                // browser type; only the file type also accepts a file that does not exist yet.
                FileBrowserFieldButton browser = new FileBrowserFieldButton();
                browser.setSendButtonVisible(false);
                browser.setTextFieldEditable(false);
                browser.setAlwaysUpdateTextField(true);
                browser.setBrowserType(0);
                browser.setAllowNonExistingFiles(true);
                component = browser;
            } else if (TYPE_FOLDER.equals(type)) {
                FileBrowserFieldButton browser = new FileBrowserFieldButton();
                browser.setSendButtonVisible(false);
                browser.setTextFieldEditable(false);
                browser.setAlwaysUpdateTextField(true);
                browser.setBrowserType(2);
                component = browser;
            } else if (TYPE_PATH.equals(type)) {
                FileBrowserFieldButton browser = new FileBrowserFieldButton();
                browser.setSendButtonVisible(false);
                browser.setTextFieldEditable(false);
                browser.setAlwaysUpdateTextField(true);
                browser.setBrowserType(3);
                component = browser;
            } else if (TYPE_INDEX.equals(type)) {
                // Index, indexes and URI editors are the ones autoApplyAtScanSet can fill from the
                // current uri, shape and position.
                component = new IndexPanel();
            } else if (TYPE_INDEXES.equals(type)) {
                component = new IndexesPanel();
            } else if (TYPE_URI.equals(type)) {
                component = new URIPanel();
            } else {
                // Fallback for "string" and for any unrecognised type.
                component = new TextField();
            }
            // The wrapper adds the name label, and for optional arguments a visible "use" check
            // box.
            argumentPanel = new ArgumentPanel(component, name, description, optional);
        }
        return argumentPanel;
    }

    /**
     * Appends a position in a {@link StringBuilder}
     * 
     * @param builder The {@link StringBuilder}. May be <code>null</code>
     * @param position The position to append
     * @return A {@link StringBuilder}
     */
    protected StringBuilder appendPositionToStringBuilder(StringBuilder builder, int... position) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        // Writes the position in braces with commas, e.g. {3,0,7}; a null or empty position gives
        // "{}". When a builder is passed in, it is appended to and returned, so calls can be
        // chained.
        result.append('{');
        if (position != null) {
            for (int i = 0; i < position.length - 1; i++) {
                result.append(position[i]).append(',');
            }
            if (position.length > 0) {
                result.append(position[position.length - 1]);
            }
        }
        result.append('}');
        return result;
    }

    /**
     * Clears the auto-generated command arguments
     */
    public void clear() {
        // removeAll also detaches the dynamic panel and the glue from the grid; checkProperties
        // adds them back after rebuilding the rows.
        dynamicArgumentsPanel.clear();
        argumentsPanel.removeAll();
    }

    /**
     * Packs the {@link Window} containing this {@link ParametersPanel} if required
     */
    protected void packParentWindow() {
        // Only a visible window is repacked, so a panel that is not shown yet keeps the size it
        // would otherwise get from the layout.
        Window window = WindowUtils.getWindowForComponent(this);
        if ((window != null) && window.isVisible()) {
            window.pack();
            // After packing, the size is limited to the usable screen area, and the window is
            // moved up so its bottom stays on screen. For example, with usable bounds at y 0 and
            // height 1040, a window at y 300 with height 900 gets delta 1040 - 1200 = -160 and
            // moves to y 140.
            Dimension size = window.getSize();
            Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Each dimension is clamped to the usable screen area independently.
            if ((size.width > maxBounds.width) || (size.height > maxBounds.height)) {
                window.setSize(Math.min(size.width, maxBounds.width), Math.min(size.height, maxBounds.height));
            }
            int y = window.getY(), height = window.getHeight();
            int delta = maxBounds.y + maxBounds.height - (y + height);
            if (delta < 0) {
                window.setLocation(window.getX(), y + delta);
            }
        }
    }

    /**
     * Checks the current properties to display the corresponding auto-generated command arguments
     */
    public void checkProperties() {
        // Clearing first keeps repeated calls from stacking old rows on top of new ones.
        clear();
        int count = 0, dynamicCount = 0;
        String argCount, dynamicTitle = null;
        if (properties == null) {
            // Properties do not exist. Considers that command does not require arguments
            count = 0;
            dynamicCount = 0;
            descriptionLabel.setText("");
        } else {
            // Acquire information about the command
            descriptionLabel.setText(properties.getProperty(DESCRIPTION, ""));
            // The count may be "3" for three static arguments, "2+1dynamic" for two static
            // arguments and dynamic groups of one, or "2dynamic" for groups of two with no static
            // arguments. It is lowercased first, so "DYNAMIC" also matches.
            argCount = properties.getProperty(ARGUMENT_COUNT);
            dynamicTitle = properties.getProperty(DYNAMIC_ARGUMENT_NAME);
            if (argCount == null) {
                count = dynamicCount = 0;
            } else {
                argCount = argCount.toLowerCase().trim();
                int index = argCount.indexOf(DYNAMIC);
                if (index > -1) {
                    // If DYNAMIC is found in this String, it means the current string looks as follows: [static
                    // count]+[dynamic count]dynamic
                    int separatorIndex = argCount.indexOf(DYNAMIC_SEPARATOR);
                    // The "+" must come before the word "dynamic" for the two-part form to be
                    // used.
                    if ((separatorIndex > -1) && (separatorIndex < index)) {
                        // Structure is respected
                        try {
                            // An unreadable static part, such as the empty one in "+2dynamic",
                            // gives no static arguments.
                            count = Integer.parseInt(argCount.substring(0, separatorIndex).trim());
                        } catch (Exception e) {
                            count = 0;
                        }
                        try {
                            dynamicCount = Integer.parseInt(argCount.substring(separatorIndex + 1, index).trim());
                        } catch (Exception e) {
                            // An unreadable dynamic part, as in "2+dynamic", gives groups of one
                            // argument.
                            dynamicCount = 1;
                        }
                    } else {
                        // Looks like structure is not respected: consider there are only dynamic arguments
                        count = 0;
                        try {
                            // For "dynamic" alone the part before the word is empty, so the factor
                            // falls back to 1.
                            dynamicCount = Integer.parseInt(argCount.substring(0, index).trim());
                        } catch (Exception e) {
                            dynamicCount = 1;
                        }
                    }
                } else {
                    // DYNAMIC is not found in this String: consider there are only static arguments
                    try {
                        // A plain count that is not an integer, such as "abc", gives no arguments.
                        count = Integer.parseInt(argCount);
                    } catch (Exception e) {
                        count = 0;
                    }
                    dynamicCount = 0;
                }
            }
        }
        int y = 0;
        ArgumentPanel argumentPanel;
        GridBagConstraints constraints;
        // Generate static arguments
        for (int i = 1; i <= count; i++) {
            argumentPanel = generateComponent(properties, i, false, i);
            if (argumentPanel != null) {
                constraints = new GridBagConstraints();
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.gridx = 0;
                constraints.gridy = y++;
                constraints.weightx = 1;
                constraints.weighty = 0;
                argumentsPanel.add(argumentPanel, constraints);
            }
        }
        // Fills URI and index editors in the new static rows from the current uri and shape,
        // keeping the stored position.
        autoApplyAtScanSet(argumentsPanel, false);
        // Generate dynamic arguments
        dynamicArgumentsPanel.setTitle(dynamicTitle);
        // Setting the factor clears the previous groups and hides the dynamic panel when the
        // factor is 0.
        dynamicArgumentsPanel.setDynamicFactor(dynamicCount);
        if (dynamicCount > 0) {
            // One group is created up front; more are added with the panel's add button.
            dynamicArgumentsPanel.addArguments();
            autoApplyAtScanSet(dynamicArgumentsPanel.editorsPanel, false);
        }
        // Add the dynamic arguments panel, then a glue, to make sure the arguments stick to the top of this
        // ParametersPanel
        GridBagConstraints dynamicConstraints = new GridBagConstraints();
        dynamicConstraints.fill = GridBagConstraints.BOTH;
        dynamicConstraints.gridx = 0;
        dynamicConstraints.gridy = y++;
        dynamicConstraints.weightx = 1;
        dynamicConstraints.weighty = 0;
        // The dynamic panel comes after the static rows, and the glue below it takes all the spare
        // height because it alone has a non-zero weighty.
        argumentsPanel.add(dynamicArgumentsPanel, dynamicConstraints);
        GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.BOTH;
        glueConstraints.gridx = 0;
        glueConstraints.gridy = y++;
        glueConstraints.weightx = 1;
        glueConstraints.weighty = 1;
        argumentsPanel.add(Box.createGlue(), glueConstraints);
        // Resizes the enclosing window to fit the new rows.
        packParentWindow();
    }

    /**
     * Applies {@link #selectedFile} and loads eventual associated properties as well as apply to the GUI
     */
    protected void applySelectedFile() {
        // Initialize the File name displaying
        if (selectedFile == null) {
            // With no file, the field and its tooltip are cleared, and the steps below reset
            // properties to null.
            fileField.setText("");
            fileField.setToolTipText(null);
        } else {
            fileField.setText(selectedFile.getName());
            fileField.setToolTipText(selectedFile.getAbsolutePath());
        }
        // Analyze properties
        File propertiesFile = recoverPropertiesFile(selectedFile);
        if ((propertiesFile != null) && propertiesFile.isFile()) {
            try {
                InputStream inputStream = new FileInputStream(propertiesFile);
                try {
                    properties = new Properties();
                    properties.load(inputStream);
                } finally {
                    // The stream is closed in finally, so it is released even when load throws.
                    inputStream.close();
                }
            } catch (Exception e) {
                properties = null;
            }
        } else {
            properties = null;
        }
        // Rebuilds the argument editors from the newly loaded properties, or removes them if there
        // are none.
        checkProperties();
    }

    /**
     * Searches for an eventual associated properties {@link File}
     * 
     * @param f The {@link File} to use to look for eventual associated properties
     * @return A {@link File}. May be <code>null</code>
     */
    protected File recoverPropertiesFile(File f) {
        File properties = null;
        if (f != null) {
            // The extension is taken after the last dot of the whole absolute path. For example
            // "/opt/run.sh" gives "sh" and base "/opt/run.", so the result is
            // "/opt/run.properties". A path without a dot gets extension "" and a dot appended.
            String propertiesFilePath = f.getAbsolutePath();
            String extension;
            int index = propertiesFilePath.lastIndexOf('.');
            // A dot in a directory name shifts the split: "/a.b/run" gives extension "b/run",
            // which matches no compatible extension, so the result is null.
            if (index > -1) {
                extension = propertiesFilePath.substring(index + 1);
                propertiesFilePath = propertiesFilePath.substring(0, index + 1);
            } else {
                extension = "";
                propertiesFilePath += DOT;
            }
            for (String ext : COMPATIBLE_EXTENSIONS) {
                // Matching ignores case, so "RUN.BAT" also qualifies on Windows. The returned File
                // is not checked for existence; callers test isFile.
                if (ext.equalsIgnoreCase(extension)) {
                    propertiesFilePath += PROPERTIES;
                    properties = new File(propertiesFilePath);
                    break;
                }
            }
        }
        return properties;
    }

    /**
     * Adds the arguments in a {@link Collection} of {@link String}
     * 
     * @param panel The {@link JPanel} to analyze
     * @param arguments The arguments to fill
     */
    protected void addArgumentsInList(JPanel panel, Collection<String> arguments) {
        // Arguments are collected in component order, which is display order. Optional arguments
        // whose "use" box is unchecked are left out, and children other than ArgumentPanel, such
        // as the dynamic panel and the glue, are skipped.
        if ((panel != null) && (arguments != null)) {
            for (Component comp : panel.getComponents()) {
                if (comp instanceof ArgumentPanel) {
                    ArgumentPanel argumentPanel = (ArgumentPanel) comp;
                    if (argumentPanel.isUsed()) {
                        arguments.add(argumentPanel.getText());
                    }
                }
            }
        }
    }

    /**
     * Returns whether an {@link ITextTarget} is empty
     * 
     * @param target The {@link ITextTarget} to check
     * @return A <code>boolean</code>
     */
    protected boolean isEmpty(ITextTarget target) {
        // Whitespace-only text counts as empty, so such editors can still be filled automatically.
        String text = target.getText();
        return text == null || text.trim().isEmpty();
    }

    /**
     * Looks in a {@link JPanel} for arguments which may be treated according to the {@link #uri} and {@link #shape},
     * and applies them
     * 
     * @param panel The {@link JPanel} to analyze
     * @param resetPosition Whether to reset {@link #position}
     */
    protected void autoApplyAtScanSet(JPanel panel, boolean resetPosition) {
        // Does nothing while the panel is hidden; setDisplayed runs it again once the panel is
        // shown.
        if (isDisplayed()) {
            // Works on local copies of the fields, so resetting the position below does not change
            // the stored position.
            URI uri = this.uri;
            int[] shape = this.shape;
            int[] position = this.position;
            if ((uri != null) && (shape != null) && (shape.length > 0)) {
                // Eventually firstly initialize useful information
                int[] start = new int[shape.length];
                int[] end = shape.clone();
                for (int i = 0; i < end.length; i++) {
                    end[i]--;
                }
                // When reset is requested or no position is known, index editors receive the first
                // position instead of the stored one.
                if (resetPosition || (position == null)) {
                    position = start;
                }
                // A shape of {1} is treated as a single picture, so the indexes editor gets one
                // position rather than a range.
                boolean singlePicture = (shape.length == 1) && (shape[0] == 1);
                // canSet carries over between components. Each URI editor sets it according to
                // whether it was empty and thus received the URI, and later index editors in the
                // same panel are filled only when it is true. Index editors placed before any URI
                // editor are left unchanged.
                boolean canSet = false;
                // Look in specified JPanel and treat arguments as necessary
                for (Component comp : panel.getComponents()) {
                    if (comp instanceof ArgumentPanel) {
                        ArgumentPanel argumentPanel = (ArgumentPanel) comp;
                        if (argumentPanel.component instanceof URIPanel) {
                            URIPanel uriPanel = (URIPanel) argumentPanel.component;
                            canSet = isEmpty(uriPanel);
                            if (canSet) {
                                uriPanel.setURI(uri);
                            }
                        } else if (argumentPanel.component instanceof IndexPanel) {
                            IndexPanel indexPanel = (IndexPanel) argumentPanel.component;
                            if (canSet && isEmpty(indexPanel)) {
                                indexPanel.applyPosition(position);
                            }
                        } else if (argumentPanel.component instanceof IndexesPanel) {
                            IndexesPanel indexesPanel = (IndexesPanel) argumentPanel.component;
                            if (canSet && isEmpty(indexesPanel)) {
                                if (singlePicture) {
                                    // For a single picture this writes "{0}"; for shape {4,5} it
                                    // writes "[{0,0}-{3,4}]", with the step of 1 omitted.
                                    indexesPanel.addPosition(start);
                                } else {
                                    indexesPanel.addRange(start, end, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts an {@link URI} into a {@link String}
     * 
     * @param uri The {@link URI} to convert
     * @return A {@link String}
     */
    protected String uriToString(URI uri) {
        // A null URI becomes the empty string, which isEmpty and validatePanel treat as a missing
        // value.
        return uri == null ? "" : uri.toString();
    }

    @Override
    public boolean validatePanel() {
        boolean validated;
        // Without a selected file the panel cannot be applied.
        if (selectedFile == null) {
            validated = false;
        } else {
            validated = true;
            Collection<String> arguments = new ArrayList<String>();
            addArgumentsInList(argumentsPanel, arguments);
            dynamicArgumentsPanel.addDynamicArguments(arguments);
            // Any used argument with blank text blocks validation; for example a number field
            // emptied by the user yields "". Unchecked optional arguments are not collected, so
            // they may stay blank.
            for (String arg : arguments) {
                if (arg.trim().isEmpty()) {
                    validated = false;
                    break;
                }
            }
        }
        return validated;
    }

    @Override
    public void apply() {
        // Arguments are gathered in the same order as in validatePanel: static rows, then dynamic
        // groups in order.
        List<String> arguments = new ArrayList<String>();
        addArgumentsInList(argumentsPanel, arguments);
        dynamicArgumentsPanel.addDynamicArguments(arguments);
        // Requires a selected file; validatePanel returns false without one.
        String path = selectedFile.getAbsolutePath();
        BatchExecutor executor = new BatchExecutor(path, arguments);
        // The joined command line is built only for the log message; the executor receives the
        // path and the argument list separately.
        StringBuilder builder = new StringBuilder(path);
        for (String arg : arguments) {
            builder.append(' ').append(arg);
        }
        Logger.getLogger(applicationId).log(Level.INFO,
                String.format(messageManager.getMessage("ImPro.File.Execute"), builder.toString()));
        // Standard output is logged at INFO and error output at SEVERE, each under a title that
        // names the executable path.
        executor.setStandardOutputWriter(
                new LogWriter(Logger.getLogger(applicationId), Level.INFO,
                        String.format(messageManager.getMessage("ImPro.File.Extractor.Output.Title"), path) + ":\n",
                        isProgressiveLogging()));
        executor.setErrorOutputWriter(
                new LogWriter(Logger.getLogger(applicationId), Level.SEVERE,
                        String.format(messageManager.getMessage("ImPro.File.Extractor.Error.Title"), path) + ":\n",
                        isProgressiveLogging()));
        executor.execute();
    }

    @Override
    public void cancel() {
        // nothing to do
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setDisplayed(boolean displayed) {
        // autoApplyAtScanSet does nothing while hidden, so editors are filled once the panel
        // becomes displayed.
        super.setDisplayed(displayed);
        if (isDisplayed()) {
            autoApplyAtScanSet(argumentsPanel, false);
            autoApplyAtScanSet(dynamicArgumentsPanel.editorsPanel, false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only the "..." button is handled; a cancelled dialog leaves the current file and
        // arguments unchanged.
        if ((evt != null) && (evt.getSource() == chooseButton)) {
            int check = fileChooser.showOpenDialog(chooseButton);
            if (check == JFileChooser.APPROVE_OPTION) {
                // After the file is applied, mediators receive the chooser's current directory
                // wrapped in a FileInformation.
                selectedFile = fileChooser.getSelectedFile();
                applySelectedFile();
                targetDelegate.warnMediators(
                        new FileInformation(this, fileChooser.getCurrentDirectory()));
            }
        }
    }

    /**
     * Mediators registered here are notified only from actionPerformed.
     */
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    /**
     * Returns the stored array itself, as received by setPositions.
     */
    public int[] getPositions() {
        return position;
    }

    /**
     * Single-axis updates are ignored; only setPositions changes the position.
     */
    public void setPositionAt(int shapeIndex, int position) {
        // Not managed
    }

    /**
     * Stores the array reference used by the IndexPanel and IndexesPanel buttons and, when no
     * reset is requested, by autoApplyAtScanSet.
     */
    public void setPositions(int... positions) {
        this.position = positions;
    }

    @Override
    public void setFile(File file) {
        // A null file is ignored.
        if (file != null) {
            // A path that does not exist is created as a directory tree before being used as the
            // chooser directory.
            if (!file.exists()) {
                file.mkdirs();
            }
            // Only a directory different from the chooser's current one has an effect; a regular
            // file or the same directory leaves everything unchanged.
            if (file.isDirectory() && !file.equals(fileChooser.getCurrentDirectory())) {
                selectedFile = null;
                fileChooser.setCurrentDirectory(file);
                fileChooser.setSelectedFile(selectedFile);
                // The filter is cleared and then set again, leaving the executable filter active
                // for the new directory.
                fileChooser.setFileFilter(null);
                fileChooser.setFileFilter(filter);
                // selectedFile is null at this point, so the file field is cleared and the
                // arguments are removed.
                applySelectedFile();
            }
        }
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Setting the URI does not refill editors by itself; that happens on the next setStackShape or
     * display.
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public String getUriToString() {
        return uriToString(uri);
    }

    /**
     * A new shape refills empty URI and index editors in both panels, using the first position of
     * the stack instead of the stored position.
     */
    public void setStackShape(int[] shape) {
        this.shape = shape;
        autoApplyAtScanSet(argumentsPanel, true);
        autoApplyAtScanSet(dynamicArgumentsPanel.editorsPanel, true);
    }

    @Override
    public boolean isProgressiveLogging() {
        return progressiveLogging;
    }

    @Override
    public void setProgressiveLogging(boolean progressiveLogging) {
        this.progressiveLogging = progressiveLogging;
    }

    /**
     * A {@link FileFilter} to select only executable files
     */
    protected class ExecutableFileFilter extends FileFilter {

        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate, properties files are hidden, and
            // any other file is shown only when recoverPropertiesFile finds an existing sibling
            // properties file for it.
            boolean result;
            if (f == null) {
                result = false;
            } else if (f.isDirectory()) {
                result = true;
            } else if (PROPERTIES.equals(FileUtils.getExtension(f))) {
                result = false;
            } else {
                File properties = ExternalWorkerPanel.this.recoverPropertiesFile(f);
                result = (properties != null) && properties.isFile();
            }
            return result;
        }

        @Override
        public String getDescription() {
            return messageManager.getMessage("ImPro.File.Executable.Described");
        }
    }

    /**
     * A {@link JPanel} containing the component a user may use to edit a command argument
     */
    protected class ArgumentPanel extends JPanel implements ITextTarget {

        private static final long serialVersionUID = 6539662740357489949L;

        /**
         * The editor created by generateComponent; autoApplyAtScanSet reads it directly to find
         * URI and index editors.
         */
        private final JComponent component;
        private final JCheckBox useCheckBox;
        private final JLabel nameLabel;

        /**
         * Constructor
         * 
         * @param component The {@link Component} to display
         * @param name The argument name
         * @param description The argument description. May be <code>null</code> if to be avoided
         * @param optional Whether the argument is optional
         */
        public ArgumentPanel(JComponent component, String name, String description, boolean optional) {
            super(new BorderLayout(5, 5));
            this.component = component;
            nameLabel = new JLabel(name + ":");
            useCheckBox = new JCheckBox(messageManager.getMessage("ImPro.File.Executable.Argument.Use"));
            // The "use" box starts checked and is shown only for optional arguments, so a
            // non-optional argument cannot be unchecked and isUsed stays true for it.
            useCheckBox.setSelected(true);
            useCheckBox.setVisible(optional);
            add(nameLabel, BorderLayout.WEST);
            add(component, BorderLayout.CENTER);
            add(useCheckBox, BorderLayout.EAST);
            // The description becomes the tooltip of the row and of each of its parts.
            if (description != null) {
                setToolTipText(description);
                nameLabel.setToolTipText(description);
                this.component.setToolTipText(description);
                useCheckBox.setToolTipText(description);
            }
        }

        public void addMediator(Mediator<?> mediator) {
            // not managed yet
        }

        public void removeMediator(Mediator<?> mediator) {
            // not managed yet
        }

        @Override
        public String getText() {
            String text;
            // The checks run in order, so a component matching several interfaces takes the first
            // branch. A number field from generateComponent is a plain JTextField and falls to the
            // JTextComponent branch, where its raw, untrimmed text is returned.
            if (component instanceof INumberTarget) {
                text = String.valueOf(((INumberTarget) component).getNumberValue());
            } else if (component instanceof IBooleanTarget) {
                text = String.valueOf(((IBooleanTarget) component).isSelected());
            } else if (component instanceof ITextTarget) {
                String tmp = ((ITextTarget) component).getText();
                // Editor text is trimmed and a null text becomes "", which validatePanel treats as
                // missing.
                if (tmp == null) {
                    text = "";
                } else {
                    text = tmp.trim();
                }
            } else if (component instanceof JTextComponent) {
                text = ((JTextComponent) component).getText();
            } else {
                text = "";
            }
            return text;
        }

        /**
         * Text is applied only to components implementing ITextComponent; others ignore it.
         */
        public void setText(String text) {
            if (component instanceof ITextComponent) {
                ((ITextComponent) component).setText(text);
            }
        }

        /**
         * Returns whether this argument is to be used
         * 
         * @return A <code>boolean</code>. <code>true</code> indicates that this argument is to be considered, and
         *         <code>false</code> indicates that this argument has to be ignored for the command
         */
        public boolean isUsed() {
            return useCheckBox.isSelected();
        }
    }

    /**
     * Argument editor which provides the user with an {@link ITextTarget} { allowing to edit a native image position.
     * This actually displays the position parsed as a "{a,b,c,...}" String
     */
    protected class IndexPanel extends JPanel implements ITextTarget {

        private static final long serialVersionUID = 8684101252824659260L;

        private final JTextField textField;
        private final JButton setPositionButton;

        public IndexPanel() {
            super(new BorderLayout());
            textField = new JTextField(10);
            // Read-only: the text changes only through the button, applyPosition or setText.
            textField.setEditable(false);
            textField.setBackground(Color.WHITE);
            setPositionButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.Index.Set"));
            setPositionButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Copies the outer panel's current position at click time; a null position
                    // writes "{}".
                    textField.setText(appendPositionToStringBuilder(null, position).toString());
                }
            });
            add(textField, BorderLayout.CENTER);
            add(setPositionButton, BorderLayout.EAST);
        }

        public void applyPosition(int... position) {
            textField.setText(appendPositionToStringBuilder(null, position).toString());
        }

        public void addMediator(Mediator<?> mediator) {
            // Nothing registered: cannot add mediator
        }

        public void removeMediator(Mediator<?> mediator) {
            // Nothing registered: nothing to remove

        }

        @Override
        public String getText() {
            return textField.getText();
        }

        public void setText(String text) {
            textField.setText(text);
        }
    }

    /**
     * Argument editor which provides the user with an {@link ITextTarget} { allowing to edit a native image positions
     * (possibly a range with step). This actually displays the positions parsed as a ";" separated String
     */
    protected class IndexesPanel extends JPanel implements ActionListener, ITextTarget {

        private static final long serialVersionUID = -8688604319473403034L;

        private final JTextArea textArea;
        private final JScrollPane textAreaScrollPane;
        private final JButton addPositionButton, startPositionButton, endPositionButton;
        private final JLabel stepLabel;
        private final JTextField stepField;
        private final JButton removeButton;

        /**
         * Start position stored by the start button while waiting for the end button; null
         * otherwise.
         */
        private int[] positionStart;

        public IndexesPanel() {
            super(new GridBagLayout());
            textArea = new JTextArea(3, 2);
            textArea.setEditable(false);
            textAreaScrollPane = new JScrollPane(textArea);
            textAreaScrollPane.setMinimumSize(textAreaScrollPane.getPreferredSize());
            positionStart = null;
            addPositionButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.Index.Add"));
            addPositionButton.addActionListener(this);
            startPositionButton = new JButton(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Range.Start.Text"));
            startPositionButton.setToolTipText(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Range.Start.Tooltip"));
            startPositionButton.addActionListener(this);
            endPositionButton = new JButton(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Range.End.Text"));
            endPositionButton.setToolTipText(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Range.End.Tooltip"));
            endPositionButton.addActionListener(this);
            // End stays disabled until a start is chosen, so a range is entered as a start click
            // followed by an end click.
            endPositionButton.setEnabled(false);
            // The step field accepts only non-negative integers without exponent; parseStep turns
            // 0 or empty text into 1.
            DocumentNumber doc = new DocumentNumber();
            doc.setAllowFloatValues(false);
            doc.setAllowNegativeValues(false);
            doc.setAllowScientificValues(false);
            stepLabel = new JLabel(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Range.Step"),
                    SwingConstants.RIGHT);
            stepLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
            stepField = new JTextField(doc, "1", 5);
            stepField.setFont(GUIUtilities.DEFAULT_FONT);
            removeButton = new JButton(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Remove.Text"));
            removeButton.setToolTipText(
                    messageManager.getMessage("ImPro.File.Executable.Argument.Index.Remove.Tooltip"));
            removeButton.addActionListener(this);

            int x = 0;
            GridBagConstraints areaConstraints = new GridBagConstraints();
            areaConstraints.fill = GridBagConstraints.BOTH;
            areaConstraints.gridx = x++;
            areaConstraints.gridy = 0;
            areaConstraints.weightx = 1;
            areaConstraints.weighty = 1;
            areaConstraints.gridheight = 2;
            // The text area spans both rows in column 0 and takes all spare width and height.
            add(textAreaScrollPane, areaConstraints);

            GridBagConstraints addConstraints = new GridBagConstraints();
            addConstraints.fill = GridBagConstraints.HORIZONTAL;
            addConstraints.gridx = x++;
            addConstraints.gridy = 0;
            addConstraints.gridwidth = 2;
            addConstraints.weightx = 0;
            addConstraints.weighty = 0;
            addConstraints.insets = INDEXES_INSETS;
            add(addPositionButton, addConstraints);

            // The add button spans columns 1 and 2, so the remove button starts at column 3.
            x++;
            GridBagConstraints removeConstraints = new GridBagConstraints();
            removeConstraints.fill = GridBagConstraints.HORIZONTAL;
            removeConstraints.gridx = x++;
            removeConstraints.gridy = 0;
            removeConstraints.weightx = 0;
            removeConstraints.weighty = 0;
            removeConstraints.gridwidth = 2;
            removeConstraints.insets = INDEXES_INSETS;
            add(removeButton, removeConstraints);

            // Row 1 starts again at column 1, under the add button: start button, step label, step
            // field, end button.
            x = 1;
            GridBagConstraints startConstraints = new GridBagConstraints();
            startConstraints.fill = GridBagConstraints.HORIZONTAL;
            startConstraints.gridx = x++;
            startConstraints.gridy = 1;
            startConstraints.weightx = 0;
            startConstraints.weighty = 0;
            startConstraints.insets = INDEXES_INSETS;
            add(startPositionButton, startConstraints);

            GridBagConstraints stepLabelConstraints = new GridBagConstraints();
            stepLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
            stepLabelConstraints.gridx = x++;
            stepLabelConstraints.gridy = 1;
            stepLabelConstraints.weightx = 0;
            stepLabelConstraints.weighty = 0;
            stepLabelConstraints.insets = STUCK_INSETS;
            add(stepLabel, stepLabelConstraints);

            GridBagConstraints stepFieldConstraints = new GridBagConstraints();
            stepFieldConstraints.fill = GridBagConstraints.BOTH;
            stepFieldConstraints.gridx = x++;
            stepFieldConstraints.gridy = 1;
            stepFieldConstraints.weightx = 0;
            stepFieldConstraints.weighty = 0;
            stepFieldConstraints.insets = STUCK_INSETS;
            add(stepField, stepFieldConstraints);

            GridBagConstraints endConstraints = new GridBagConstraints();
            endConstraints.fill = GridBagConstraints.HORIZONTAL;
            endConstraints.gridx = x++;
            endConstraints.gridy = 1;
            endConstraints.weightx = 0;
            endConstraints.weighty = 0;
            endConstraints.insets = STUCK_INSETS;
            add(endPositionButton, endConstraints);
        }

        /**
         * Creates a {@link StringBuilder} initialized with the current text, followed by a position separator if that
         * text is not empty
         * 
         * @return A {@link StringBuilder}
         */
        protected StringBuilder generateBuilder() {
            // With existing text "{0,0}", the builder holds "{0,0};", ready for the next entry.
            String text = textArea.getText().trim();
            StringBuilder builder = new StringBuilder(text);
            if (!text.isEmpty()) {
                builder.append(POSITION_SEPARATOR);
            }
            return builder;
        }

        /**
         * Parses the current step to use
         * 
         * @return An <code>int</code>
         */
        protected int parseStep() {
            int step = 1;
            try {
                // Values below 1 become 1, and empty or unreadable text falls back to 1.
                step = Math.max(Integer.parseInt(stepField.getText().trim()), 1);
            } catch (Exception e) {
                step = 1;
            }
            return step;
        }

        /**
         * Adds a position if the user needs so
         * 
         * @param position The position
         */
        public void addPosition(int... position) {
            StringBuilder builder = generateBuilder();
            appendPositionToStringBuilder(builder, position);
            textArea.setText(builder.toString());
        }

        /**
         * Adds a range
         * 
         * @param start The range start
         * @param end The range end
         * @param step The range step
         */
        public void addRange(int[] start, int[] end, int step) {
            // With start {0,0}, end {3,4} and step 2, this appends "[{0,0}-{3,4}:2]"; a step of 1
            // adds no ":1".
            StringBuilder builder = generateBuilder();
            builder.append(RANGE_START);
            appendPositionToStringBuilder(builder, start).append(RANGE_SEPARATOR);
            appendPositionToStringBuilder(builder, end);
            if (step > 1) {
                builder.append(STEP_SEPARATOR).append(step);
            }
            builder.append(RANGE_END);
            textArea.setText(builder.toString());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e != null) {
                if (e.getSource() == addPositionButton) {
                    // Adds the outer panel's current position; a null position is written as "{}".
                    addPosition(position);
                } else if (e.getSource() == startPositionButton) {
                    // Keeps the position reference current at the time of the click, and swaps
                    // which of the two range buttons is enabled.
                    positionStart = position;
                    startPositionButton.setEnabled(false);
                    endPositionButton.setEnabled(true);
                } else if (e.getSource() == endPositionButton) {
                    // A range is added only when ArrayUtils reports the two positions compatible
                    // and not equal; otherwise an error dialog is shown.
                    if (ArrayUtils.areCompatible(positionStart, position)) {
                        if (ArrayUtils.equals(positionStart, position)) {
                            JOptionPane.showMessageDialog(textArea,
                                    messageManager
                                            .getMessage("ImPro.File.Executable.Argument.Index.Range.Error.Same"),
                                    messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            int[] start = positionStart;
                            int[] end = position;
                            // Unless ArrayUtils.isGreater reports the end above the start, the two
                            // are swapped before the range is written.
                            if (!ArrayUtils.isGreater(position, positionStart)) {
                                start = position;
                                end = positionStart;
                            }
                            int step = parseStep();
                            addRange(start, end, step);
                        }
                    } else {
                        JOptionPane.showMessageDialog(textArea, String.format(
                                messageManager
                                        .getMessage("ImPro.File.Executable.Argument.Index.Range.Error.Incompatible"),
                                Arrays.toString(positionStart), Arrays.toString(position)),
                                messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
                    }
                    // Whatever the outcome, the stored start is dropped and the buttons return to
                    // their initial state.
                    positionStart = null;
                    startPositionButton.setEnabled(true);
                    endPositionButton.setEnabled(false);
                } else if (e.getSource() == removeButton) {
                    // Drops the last ";"-separated entry: "{0};[{0}-{3}]" becomes "{0}", and a
                    // single entry clears the area. Range entries contain no ";", so a whole range
                    // is removed at once.
                    String text = textArea.getText().trim();
                    int index = text.lastIndexOf(POSITION_SEPARATOR);
                    if (index > -1) {
                        textArea.setText(text.substring(0, index));
                    } else {
                        textArea.setText("");
                    }
                }
            }
        }

        public void addMediator(Mediator<?> mediator) {
            // not managed
        }

        public void removeMediator(Mediator<?> mediator) {
            // not managed
        }

        @Override
        public String getText() {
            return textArea.getText();
        }

        public void setText(String text) {
            textArea.setText(text);
        }

        @Override
        protected void finalize() throws Throwable {
            positionStart = null;
            super.finalize();
        }

    }

    /**
     * Handles the dynamic arguments (considered to be only tuned via some kind of "dynamic factor")
     */
    protected class DynamicArgumentsPanel extends JPanel implements ActionListener {

        private static final long serialVersionUID = 8964518557161635579L;

        protected final JPanel buttonsPanel;
        protected final JButton addButton, removeButton, clearButton;
        /**
         * Holds the ArgumentPanels of all groups one after another, dynamicFactor panels per
         * group.
         */
        protected final JPanel editorsPanel;

        /**
         * Number of argument panels in one group; 0 means no dynamic arguments and keeps the panel
         * hidden.
         */
        protected int dynamicFactor;

        public DynamicArgumentsPanel() {
            super(new BorderLayout(5, 5));
            setBorder(new TitledBorder(new LineBorder(Color.BLACK, 1),
                    messageManager.getMessage("ImPro.File.Executable.Argument.Dynamic"), TitledBorder.LEFT,
                    TitledBorder.DEFAULT_POSITION, GUIUtilities.HIGHLIGHT_FONT));
            buttonsPanel = new JPanel(new GridBagLayout());
            editorsPanel = new JPanel(new GridBagLayout());
            dynamicFactor = 0;
            addButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.Dynamic.Add"));
            addButton.addActionListener(this);
            removeButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.Dynamic.Remove"));
            removeButton.addActionListener(this);
            clearButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.Dynamic.Clear"));
            clearButton.addActionListener(this);

            int x = 0;
            GridBagConstraints addConstraints = new GridBagConstraints();
            addConstraints.fill = GridBagConstraints.NONE;
            addConstraints.gridx = x++;
            addConstraints.gridy = 0;
            addConstraints.weightx = 0;
            addConstraints.weighty = 0;
            addConstraints.insets = INSETS;
            buttonsPanel.add(addButton, addConstraints);
            GridBagConstraints removeConstraints = new GridBagConstraints();
            removeConstraints.fill = GridBagConstraints.NONE;
            removeConstraints.gridx = x++;
            removeConstraints.gridy = 0;
            removeConstraints.weightx = 0;
            removeConstraints.weighty = 0;
            removeConstraints.insets = INSETS;
            buttonsPanel.add(removeButton, removeConstraints);
            GridBagConstraints clearConstraints = new GridBagConstraints();
            clearConstraints.fill = GridBagConstraints.NONE;
            clearConstraints.gridx = x++;
            clearConstraints.gridy = 0;
            clearConstraints.weightx = 0;
            clearConstraints.weighty = 0;
            clearConstraints.insets = INSETS;
            buttonsPanel.add(clearButton, clearConstraints);
            GridBagConstraints glueConstraints = new GridBagConstraints();
            glueConstraints.fill = GridBagConstraints.HORIZONTAL;
            glueConstraints.gridx = x++;
            glueConstraints.gridy = 0;
            glueConstraints.weightx = 1;
            glueConstraints.weighty = 0;
            buttonsPanel.add(Box.createGlue(), glueConstraints);
            add(buttonsPanel, BorderLayout.NORTH);
            add(editorsPanel, BorderLayout.CENTER);
        }

        /**
         * Sets the title to display
         * 
         * @param title The title to display
         */
        public void setTitle(String title) {
            if (title == null || title.trim().isEmpty()) {
                // A null or blank title falls back to the default dynamic title. The cast relies
                // on the TitledBorder set in the constructor.
                title = messageManager.getMessage("ImPro.File.Executable.Argument.Dynamic");
            }
            ((TitledBorder) getBorder()).setTitle(title);
        }

        /**
         * Adds a dynamic arguments group
         */
        protected void addArguments() {
            int index;
            // The new group's index counts existing groups: with a factor of 2 and 4 editors
            // present, the new group is number 3. That number is the dynamicIndex that
            // generateComponent appends to the names.
            if (dynamicFactor < 1) {
                index = 1;
            } else {
                index = 1 + (editorsPanel.getComponentCount() / dynamicFactor);
            }
            for (int i = 1; i <= dynamicFactor; i++) {
                // Uses the outer properties, so groups added through the button follow the
                // currently loaded file.
                ArgumentPanel argumentPanel = generateComponent(properties, i, true, index);
                if (argumentPanel != null) {
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.fill = GridBagConstraints.HORIZONTAL;
                    constraints.gridx = 0;
                    // Using the current component count as the row appends each panel under the
                    // previous one.
                    constraints.gridy = editorsPanel.getComponentCount();
                    constraints.weightx = 1;
                    constraints.weighty = 0;
                    editorsPanel.add(argumentPanel, constraints);
                }
            }
            revalidate();
            packParentWindow();
        }

        /**
         * Removes the last dynamic arguments group
         */
        protected void removeArguments() {
            // Removes up to one group's worth of panels from the end: with a factor of 2 and 3
            // editors, 1 editor remains; an empty panel is left unchanged.
            for (int i = 0; i < dynamicFactor; i++) {
                if (editorsPanel.getComponentCount() > 0) {
                    editorsPanel.remove(editorsPanel.getComponentCount() - 1);
                }
            }
            packParentWindow();
        }

        /**
         * Clears the dynamic arguments
         */
        public void clear() {
            editorsPanel.removeAll();
            packParentWindow();
        }

        /**
         * Returns the dynamic factor, i.e. the number of variable arguments per group
         * 
         * @return An <code>int</code>
         */
        public int getDynamicFactor() {
            return dynamicFactor;
        }

        /**
         * Sets the dynamic factor, i.e. the number of variable arguments per group
         * 
         * @param dynamicFactor The dynamic factor to set
         */
        public void setDynamicFactor(int dynamicFactor) {
            // Changing the factor drops all existing groups, and the panel is shown only for a
            // positive factor.
            clear();
            this.dynamicFactor = dynamicFactor;
            setVisible(dynamicFactor > 0);
        }

        /**
         * Adds all the dynamic arguments in a {@link Collection} of {@link String}
         * 
         * @param arguments The arguments to fill
         */
        public void addDynamicArguments(Collection<String> arguments) {
            // Adds the dynamic arguments in group order, leaving out unchecked optional ones.
            addArgumentsInList(editorsPanel, arguments);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e != null) {
                if (e.getSource() == addButton) {
                    addArguments();
                } else if (e.getSource() == removeButton) {
                    removeArguments();
                } else if (e.getSource() == clearButton) {
                    clear();
                }
            }
        }

    }

    /**
     * Argument editor which provides the user with an {@link ITextTarget} displaying an {@link URI}
     */
    protected class URIPanel extends JPanel implements ITextTarget {

        private static final long serialVersionUID = -8143557048090616507L;

        private final JTextField textField;
        private final JButton setPositionButton;

        public URIPanel() {
            super(new BorderLayout());
            textField = new JTextField(10);
            textField.setEditable(false);
            textField.setBackground(Color.WHITE);
            setPositionButton = new JButton(messageManager.getMessage("ImPro.File.Executable.Argument.URI.Set"));
            setPositionButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Copies the outer panel's current URI at click time, or "" when none is set.
                    textField.setText(getUriToString());
                }
            });
            add(textField, BorderLayout.CENTER);
            add(setPositionButton, BorderLayout.EAST);
        }

        /**
         * Used by autoApplyAtScanSet to fill an empty URI editor.
         */
        public void setURI(URI uri) {
            textField.setText(uriToString(uri));
        }

        public void addMediator(Mediator<?> mediator) {
            // not managed
        }

        public void removeMediator(Mediator<?> mediator) {
            // not managed
        }

        @Override
        public String getText() {
            return textField.getText();
        }

        public void setText(String text) {
            textField.setText(text);
        }
    }

    /**
     * A simple interval definition, whose bounds may be included or excluded
     */
    protected class Range {

        /**
         * Immutable bounds; when built by parseRange, min is below max.
         */
        protected final double min, max;
        protected final boolean minIncluded, maxIncluded;

        public Range(double min, double max, boolean minIncluded, boolean maxIncluded) {
            this.min = min;
            this.max = max;
            this.minIncluded = minIncluded;
            this.maxIncluded = maxIncluded;
        }

        /**
         * Returns the range minimum value
         * 
         * @return A <code>double</code>
         */
        public double getMin() {
            return min;
        }

        /**
         * Returns the range maximum value
         * 
         * @return A <code>double</code>
         */
        public double getMax() {
            return max;
        }

        /**
         * Returns whether the range mininum value is to be considered
         * 
         * @return A <code>boolean</code>
         */
        public boolean isMinIncluded() {
            return minIncluded;
        }

        /**
         * Returns whether the range maximum value is to be considered
         * 
         * @return A <code>boolean</code>
         */
        public boolean isMaxIncluded() {
            return maxIncluded;
        }
    }

    /**
     * A {@link DocumentListener} to check bounds via a delayed {@link Thread}. It allows to provide the user with
     * educative reactions: if the value provided by the user is out of the [inclusive] bounds validity, the
     * user would be able to visually notice he is wrong while the invalid value is in the field, until the Thread does
     * its check and returns the previously set value.
     */
    protected class BoundsListener implements DocumentListener {

        protected final JTextComponent textComponent;
        protected double value;
        protected final double min;
        protected final double max;
        protected final boolean minIncluded;
        protected final boolean maxIncluded;

        /**
         * True while the reset task writes the saved value, so the listener ignores the events
         * caused by its own setText.
         */
        protected volatile boolean duringValueReset;

        /**
         * Constructor
         * 
         * @param textComponent The {@link JTextComponent}
         * @param value The initial value
         * @param min The min of interval
         * @param max The max of interval
         * @param minIncluded Whether to consider min in the valid interval
         * @param maxIncluded Whether to consider max in the valid interval
         */
        public BoundsListener(JTextComponent textComponent, double value, double min, double max,
                boolean minIncluded, boolean maxIncluded) {
            this.textComponent = textComponent;
            this.value = value;
            this.min = min;
            this.max = max;
            this.minIncluded = minIncluded;
            this.maxIncluded = maxIncluded;
            duringValueReset = false;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            treatEvent(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            treatEvent(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            treatEvent(e);
        }

        /**
         * Treats a {@link DocumentEvent}
         * 
         * @param evt The {@link DocumentEvent} to treat
         */
        protected void treatEvent(DocumentEvent evt) {
            // Events from other documents, and events raised during a reset, are ignored.
            if ((evt != null) && (evt.getDocument() == textComponent.getDocument()) && !duringValueReset) {
                double newVal;
                boolean resetValue;
                try {
                    String text = textComponent.getText().trim();
                    // An empty field, or a lone "-" when negatives are allowed, is kept as typed
                    // while the last accepted value stays the fallback.
                    if (text.isEmpty() || (MINUS.equals(text) && (min < 0))) {
                        // Allow the text component to be empty or contain only '-' if min < 0
                        newVal = value;
                        resetValue = false;
                    } else {
                        // With bounds ]0,10], typing "12" or "0" triggers a reset, while "10" is
                        // accepted and becomes the new fallback value.
                        newVal = Double.parseDouble(text);
                        if ((newVal < min) || (newVal > max)) {
                            resetValue = true;
                        } else if (((newVal == min) && !minIncluded) || ((newVal == max) && !maxIncluded)) {
                            // New value equals an excluded bound: reset to current value once the thread runs
                            resetValue = true;
                        } else {
                            resetValue = false;
                        }
                    }
                } catch (Exception e) {
                    // Unparsable text also triggers a reset; the NaN is not stored because only
                    // accepted values are assigned.
                    newVal = Double.NaN;
                    resetValue = true;
                }
                if (resetValue) {
                    // Run a thread to replace correct value once the thread runs
                    runResetThread();
                } else {
                    // The accepted value becomes the one restored by later resets.
                    value = newVal;
                }
            }
        }

        /**
         * This method runs a {@link Thread}, used to be able to provide user with visue regarding the field content
         * while the current document modification is not finished (thus, the document would still return the
         * <b>previous</b> and not the up to date content)
         */
        protected void runResetThread() {
            // The caret is read now, at the time of the edit, and restored after the reset.
            final int caretPosition = textComponent.getCaretPosition();
            new Thread(BoundsListener.class.getSimpleName() + " value reset thread") {
                @Override
                public void run() {
                    // The text is replaced later on the event dispatch thread, because Swing
                    // forbids changing a document from within its own listener notification.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            int position = caretPosition;
                            // Set before setText so the removal and insertion it fires are not
                            // checked again.
                            duringValueReset = true;
                            textComponent.setText(Double.toString(value));
                            // The saved caret is clamped to the new text: a caret at 6 with reset
                            // text "5.0" moves to 3.
                            if (position < 0) {
                                position = 0;
                            } else {
                                int length = textComponent.getText().length();
                                if (position > length) {
                                    position = length;
                                }
                            }
                            textComponent.setCaretPosition(position);
                            duringValueReset = false;
                        }
                    });
                };
            }.start();
        }
    }

}
