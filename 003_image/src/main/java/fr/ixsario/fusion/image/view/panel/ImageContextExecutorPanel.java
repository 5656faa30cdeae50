/*
 * A Swing settings panel for an image executor's threading parameters: a multi-thread switch, a
 * switch to take the core pool size from the machine's processor count, and an expert section with
 * number fields for core pool size, tasks submitted per run, keep-alive time and task timeout.
 * Each field change goes through actionPerformed, which checks the value is strictly positive,
 * copies it into a committed field and notifies the registered listeners with a freshly built
 * ContextExecutor. apply commits every text field at once, and cancel writes the committed values
 * back into the fields. The constructor must set format before loadDefaultParameters, because
 * every numeric setter formats its value with it.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.data.context.ContextExecutor;
import fr.ixsario.fusion.image.data.context.IContextExecutor;
import fr.ixsario.fusion.image.event.ContextExecutorEvent;
import fr.ixsario.fusion.image.listener.IImageContextExecutorListener;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.tool.IImageContextExecutor;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A panel that allows to edit information about {@link ContextExecutor}
 * 
 */
public class ImageContextExecutorPanel extends ParametersPanel implements IImageContextExecutor, ActionListener {

    private static final long serialVersionUID = -1597631884059323286L;

    /**
     * The icon and the panel title are looked up with the same key, but from different stores: the
     * icon through ImProUtils.GUI_UTILITIES and the title through messageManager.
     */
    private static final String ICON_EDIT = "ImPro.Image.Context.Edit";

    private static final String CONTEXT_TITLE = "ImPro.Image.Context.Edit";

    private static final String DESCRIBE_TITLE = "ImPro.Image.Context.Describe";

    private static final String CORE_POOL_SIZE_TITLE = "ImPro.Image.Context.Core.Pool.Text";

    private static final String CORE_POOL_SIZE_TOOLTIP = "ImPro.Image.Context.Core.Pool.Tooltip";

    private static final String MAX_CORE_POOL_SIZE_TITLE = "ImPro.Image.Context.Max.Core.Pool";

    private static final String CAPACITY_QUEUE_TITLE = "ImPro.Image.Context.Capacity.Queue";

    private static final String KEEP_ALIVE_TIME_TITLE = "ImPro.Image.Context.Keep.Alive.Time.Text";

    private static final String KEEP_ALIVE_TIME_TOOLTIP = "ImPro.Image.Context.Keep.Alive.Time.Tooltip";

    private static final String TIMEOUT_TASK_TITLE = "ImPro.Image.Context.Timeout.Task.Text";

    private static final String TIMEOUT_TASK_TOOLTIP = "ImPro.Image.Context.Timeout.Task.Tooltip";

    private static final String NB_TASK_SUMIT_FOR_RUN = "ImPro.Image.Context.SumitTaskForRun.Text";

    private static final String NB_TASK_SUMIT_FOR_RUN_TOOLTIP = "ImPro.Image.Context.SumitTaskForRun.Tooltip";

    private static final String ERROR_TITLE = "ImPro.Error";

    private static final String ERROR_NUMBER = "ImPro.Image.Context.Number.Error";

    private static final String ERROR_NUMBER_COMPARE = "ImPro.Image.Context.Number.Error.Compare";

    private static final String BUTTON_DEFAULT_NAME = "ImPro.Image.Context.DefaultBt.name";

    private static final String BUTTON_DEFAULT_TOOLTIP = "ImPro.Image.Context.DefaultBt.Tooltip";

    /**
     * Default keep-alive time and default task timeout loaded by loadDefaultParameters.
     */
    private static final int NUMBER_TIME = 100;

    private static final int NUMBER_ONE = 1;

    /**
     * Serves both as the default core and max pool size and as the column width of every number
     * field.
     */
    private static final int NUMBER_SIX = 6;

    /**
     * Default number of tasks submitted per run loaded by loadDefaultParameters.
     */
    private static final int NUMBER_DIX = 10;

    /**
     * Fallback passed to the text field getters and the threshold of the validity checks, so any
     * result less than or equal to it is reported as an error.
     */
    protected static final int NUMBER_ERROR = 0;

    private static final String USE_MULTI_THREADS = "ImPro.Image.Context.MultiThread.Use.Text";

    private static final String USE_MULTI_THREADS_TOOLTIP = "ImPro.Image.Context.MultiThread.Use.Tooltip";

    private static final String USE_EXPERT_THREAD_CONFIGURATION = "ImPro.Image.Context.MultiThread.Expert.Text";

    private static final String USE_EXPERT_THREAD_CONFIGURATION_TOOLTIP = "ImPro.Image.Context.MultiThread.Expert.Tooltip";

    private static final String USE_CONTEXT_SYSTEM = "ImPro.Image.Context.Use.System";

    /**
     * A single Insets instance is shared by every constraint built in generateConstraints, so
     * changing it would change the spacing of all cells.
     */
    protected static final Insets DEFAULT_INSETS = new Insets(5, 5, 5, 5);

    /**
     * Placeholder text put into each number field during initComponents; loadDefaultParameters
     * replaces it before the panel is shown.
     */
    private static final String DEFAULT_VALUE = "1";

    /**
     * Weights for the grid: 1 lets a cell take extra space and 0 keeps it at its preferred size.
     */
    private static final int DESIRED_WEIGHT = 1;

    private static final int FIXED_WEIGHT = 0;

    protected static final boolean TRUE = true;

    protected static final boolean FALSE = false;

    /**
     * Integer pattern for writing numbers back into the fields; the setters pass it a long, either
     * directly or from Math.round.
     */
    private static final String DEFAULT_FORMAT = "%d";

    /**
     * Holds the expert section (the number fields, their labels and the context-system checkbox);
     * it is shown only while displayExpertPanelCheckBox is selected.
     */
    private JPanel topPanel;

    protected JCheckBox useMultiThreadCheckBox;
    protected JCheckBox displayExpertPanelCheckBox;
    protected JCheckBox useContextSystemCheckBox;

    protected Border border;
    protected JLabel nbCorePoolSizeLabel;
    protected StateFocusNumberTextField nbCorePoolSizeTextField;
    protected JLabel nbTaskSumitForRunLabel;
    protected StateFocusNumberTextField nbTaskSumitForRunTextField;
    protected JLabel nbKeepAliveTimeLabel;
    protected StateFocusNumberTextField nbKeepAliveTimeTextField;
    protected JLabel nbTimeOutTaskLabel;
    protected StateFocusNumberTextField nbTimeOutTaskTextField;
    private JButton defaultButton;

    /**
     * Backed by a WeakHashMap, so the panel does not keep a listener reachable: a caller that
     * keeps no other reference to its listener can lose it.
     */
    private final Collection<IImageContextExecutorListener> imageContextExecutorListeners;

    /** format used for displayed number parameters */
    private final String format;

    /**
     * Committed values that are sent to listeners and restored by cancel. They stay separate from
     * what the text fields currently show, and they change only in actionPerformed, apply and
     * loadDefaultParameters.
     */
    private boolean isUseMultiThread;
    private boolean isUseAutoCapacityQueue;
    private int nbCorePoolSize;
    private int nbMaxPoolSize;
    private int nbCapacityQueue;
    private long nbKeepAliveTime;
    private long nbTimeoutStask;
    private int nbTaskSumitForRun;

    /**
     * Creates a new <code>ImageContextExecutorPanel</code>
     */
    public ImageContextExecutorPanel(MessageManager messageManager) {
        // The components must exist before the layout places them and before
        // updateExpertPanelVisibility hides the expert section.
        super(messageManager);
        initComponents();
        doStandardLayout();
        updateExpertPanelVisibility();
        // Created after the components are built; no listener can be registered before the
        // constructor returns, so the early steps notify no one.
        imageContextExecutorListeners = Collections
                .newSetFromMap(new WeakHashMap<IImageContextExecutorListener, Boolean>());
        format = DEFAULT_FORMAT;
        // Fills both the text fields and the committed values, and leaves the multi-thread fields
        // disabled.
        loadDefaultParameters();
    }

    /**
     * The three flags below are passed to every StateFocusNumberTextField built in initComponents,
     * so a subclass overrides them to change which input all number fields accept.
     */
    protected boolean isAllowFloatValues() {
        return true;
    }

    protected boolean isAllowScientificValues() {
        return false;
    }

    protected boolean isAllowNegativeValues() {
        return true;
    }

    /**
     * Creates the components to display.<br>
     * This method should add an <em>ActionListener</em> and the corresponding logic to checkBoxes and buttons
     */
    protected void initComponents() {
        topPanel = new JPanel(new GridBagLayout());
        useMultiThreadCheckBox = new JCheckBox(messageManager
                .getMessage(ImageContextExecutorPanel.USE_MULTI_THREADS));
        useMultiThreadCheckBox.setToolTipText(messageManager
                .getMessage(ImageContextExecutorPanel.USE_MULTI_THREADS_TOOLTIP));
        useMultiThreadCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        // Each checkbox, each number field and the default button registers this panel, so all
        // user actions reach actionPerformed, which tells them apart by event source.
        useMultiThreadCheckBox.addActionListener(this);
        useMultiThreadCheckBox.setSelected(FALSE);
        displayExpertPanelCheckBox = new JCheckBox(messageManager
                .getMessage(ImageContextExecutorPanel.USE_EXPERT_THREAD_CONFIGURATION));
        displayExpertPanelCheckBox.setToolTipText(messageManager
                .getMessage(ImageContextExecutorPanel.USE_EXPERT_THREAD_CONFIGURATION_TOOLTIP));
        displayExpertPanelCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        displayExpertPanelCheckBox.addActionListener(this);
        displayExpertPanelCheckBox.setSelected(FALSE);
        useContextSystemCheckBox = new JCheckBox(messageManager
                .getMessage(ImageContextExecutorPanel.USE_CONTEXT_SYSTEM));
        useContextSystemCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        useContextSystemCheckBox.addActionListener(this);
        useContextSystemCheckBox.setSelected(FALSE);
        // The titled border gives the expert section its heading, with a small empty margin inside
        // it.
        border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                        null, getDescribeTitle(), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT),
                BorderFactory.createEmptyBorder(2, 4, 4, 4));
        topPanel.setBorder(border);
        nbCorePoolSizeTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        nbCorePoolSizeTextField
                .setToolTipText(messageManager.getMessage(ImageContextExecutorPanel.CORE_POOL_SIZE_TOOLTIP));
        nbCorePoolSizeTextField.setColumns(ImageContextExecutorPanel.NUMBER_SIX);
        nbCorePoolSizeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        nbCorePoolSizeTextField.setNumberValue(ImageContextExecutorPanel.DEFAULT_VALUE);
        nbCorePoolSizeTextField.addActionListener(this);
        nbCorePoolSizeLabel = GUIUtilities.createNameLabel(getNbCorePoolSizeTitle(),
                SwingConstants.RIGHT);
        // The label reuses the field's tooltip so that hovering either one shows the same help.
        nbCorePoolSizeLabel.setToolTipText(nbCorePoolSizeTextField.getToolTipText());
        nbCorePoolSizeLabel.setLabelFor(nbCorePoolSizeTextField);
        nbTaskSumitForRunTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        nbTaskSumitForRunTextField
                .setToolTipText(messageManager.getMessage(ImageContextExecutorPanel.NB_TASK_SUMIT_FOR_RUN_TOOLTIP));
        nbTaskSumitForRunTextField.setColumns(ImageContextExecutorPanel.NUMBER_SIX);
        nbTaskSumitForRunTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        nbTaskSumitForRunTextField.setNumberValue(ImageContextExecutorPanel.DEFAULT_VALUE);
        nbTaskSumitForRunTextField.addActionListener(this);
        nbTaskSumitForRunLabel = GUIUtilities.createNameLabel(getNbTaskSumitForRunTitle(),
                SwingConstants.RIGHT);
        nbTaskSumitForRunLabel.setToolTipText(messageManager
                .getMessage(ImageContextExecutorPanel.NB_TASK_SUMIT_FOR_RUN_TOOLTIP));
        nbTaskSumitForRunLabel.setLabelFor(nbTaskSumitForRunTextField);
        nbKeepAliveTimeTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        nbKeepAliveTimeTextField.setToolTipText(getKeepAliveTimeTooltip());
        nbKeepAliveTimeTextField.setColumns(ImageContextExecutorPanel.NUMBER_SIX);
        nbKeepAliveTimeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        nbKeepAliveTimeTextField.setNumberValue(ImageContextExecutorPanel.DEFAULT_VALUE);
        nbKeepAliveTimeTextField.addActionListener(this);
        nbKeepAliveTimeLabel = GUIUtilities.createNameLabel(getKeepAliveTimeTitle(), SwingConstants.RIGHT);
        nbKeepAliveTimeLabel.setToolTipText(getKeepAliveTimeTooltip());
        nbKeepAliveTimeLabel.setLabelFor(nbKeepAliveTimeTextField);
        nbTimeOutTaskTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        nbTimeOutTaskTextField.setToolTipText(getTimeOutTaskTooltip());
        nbTimeOutTaskTextField.setColumns(ImageContextExecutorPanel.NUMBER_SIX);
        nbTimeOutTaskTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        nbTimeOutTaskTextField.setNumberValue(ImageContextExecutorPanel.DEFAULT_VALUE);
        nbTimeOutTaskTextField.addActionListener(this);
        nbTimeOutTaskLabel = GUIUtilities.createNameLabel(getTimeOutTaskTitle(), SwingConstants.RIGHT);
        nbTimeOutTaskLabel.setToolTipText(getTimeOutTaskTooltip());
        nbTimeOutTaskLabel.setLabelFor(nbTimeOutTaskTextField);
        defaultButton = new JButton(getButtonDefaultName());
        defaultButton.setToolTipText(getButtonDefaultTooltip());
        defaultButton.addActionListener(this);
    }

    /**
     * Creates the layout with a default configuration
     */
    protected void doStandardLayout() {
        // Builds two grids: topPanel holds the label-and-field rows of the expert section, and the
        // panel itself stacks the two checkboxes, topPanel, a glue row and the default button.
        setLayout(new GridBagLayout());
        int rowTopPanel = 0;
        int row = 0;
        topPanel.add(nbCorePoolSizeLabel, generateConstraints(0, rowTopPanel, FIXED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        topPanel.add(nbCorePoolSizeTextField, generateConstraints(1, rowTopPanel, DESIRED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        // The context-system checkbox sits to the right of the core pool size field in row 0, next
        // to the one value it controls.
        topPanel.add(useContextSystemCheckBox, generateConstraints(2, rowTopPanel, FIXED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, GridBagConstraints.RELATIVE, NUMBER_ONE));
        rowTopPanel++;
        topPanel.add(nbTaskSumitForRunLabel, generateConstraints(0, rowTopPanel, FIXED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        topPanel.add(nbTaskSumitForRunTextField, generateConstraints(1, rowTopPanel, DESIRED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));

        rowTopPanel++;
        topPanel.add(nbKeepAliveTimeLabel, generateConstraints(0, rowTopPanel, FIXED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        topPanel.add(nbKeepAliveTimeTextField, generateConstraints(1, rowTopPanel, DESIRED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        rowTopPanel++;
        topPanel.add(nbTimeOutTaskLabel, generateConstraints(0, rowTopPanel, FIXED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        topPanel.add(nbTimeOutTaskTextField, generateConstraints(1, rowTopPanel, DESIRED_WEIGHT,
                FIXED_WEIGHT, GridBagConstraints.HORIZONTAL, NUMBER_ONE, NUMBER_ONE));
        // Outer rows: 0 multi-thread checkbox, 1 expert checkbox, 2 expert section, 3 glue, 4
        // default button.
        add(useMultiThreadCheckBox, generateConstraints(0, row, DESIRED_WEIGHT, FIXED_WEIGHT,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.RELATIVE, NUMBER_ONE));
        row++;
        add(displayExpertPanelCheckBox, generateConstraints(0, row, DESIRED_WEIGHT, FIXED_WEIGHT,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.RELATIVE, NUMBER_ONE));
        row++;
        add(topPanel, generateConstraints(0, row, DESIRED_WEIGHT, FIXED_WEIGHT,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.RELATIVE, NUMBER_ONE));
        row++;
        // Only this glue row has a vertical weight, so it takes any extra height and keeps the
        // rows above it packed at the top.
        add(Box.createGlue(), generateConstraints(0, row, DESIRED_WEIGHT, DESIRED_WEIGHT,
                GridBagConstraints.BOTH, GridBagConstraints.RELATIVE, NUMBER_ONE));
        row++;
        // No fill and no weight, so the button keeps its natural size.
        add(defaultButton, generateConstraints(0, row, FIXED_WEIGHT, FIXED_WEIGHT,
                GridBagConstraints.NONE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE));
    }

    /**
     * Changes the visibility of expert fields.
     */
    protected void updateExpertPanelVisibility() {
        // The default button is hidden along with the expert fields. Packing the enclosing window
        // makes it resize to the new content; during construction the panel has no window yet, so
        // that step is skipped.
        boolean visible = displayExpertPanelCheckBox.isSelected();
        topPanel.setVisible(visible);
        defaultButton.setVisible(visible);
        Window window = WindowUtils.getWindowForComponent(this);
        if (window != null) {
            window.pack();
        }
    }

    /**
     * Creates and return a GridBagConstraints with given info
     *
     * @return A new instance of GridBagConstraints
     */
    private GridBagConstraints generateConstraints(int gridx, int gridy, double weightx,
                                                   double weighty, int fill, int gridwidth, int gridheight) {
        // A new constraints object is built on each call so that no cell shares another cell's
        // grid position.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = fill;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.insets = ImageContextExecutorPanel.DEFAULT_INSETS;

        return constraints;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each branch handles one source. Number fields change committed values only after
        // checkAndWarn accepts them; a rejected value shows a dialog and leaves both the committed
        // value and the field text as they are.
        if (e != null) {
            if (e.getSource() == useMultiThreadCheckBox) {
                enableMultiThreadingFields(useMultiThreadCheckBox.isSelected());
                // The committed flag is updated before listeners are notified, because
                // warnImageContextExecutorListeners reads the committed fields, not the checkbox.
                isUseMultiThread = isUseMultiThread();
                warnImageContextExecutorListeners();
            } else if (e.getSource() == displayExpertPanelCheckBox) {
                updateExpertPanelVisibility();
            } else if (e.getSource() == useContextSystemCheckBox) {
                // Switching the context-system mode changes only the displayed core pool size, but
                // listeners still hear of it, because warnImageContextExecutorListeners reads the
                // field directly while the checkbox is selected.
                updateContextMachine(useContextSystemCheckBox.isSelected());
                warnImageContextExecutorListeners();
            } else if (e.getSource() == nbCorePoolSizeTextField) {
                // An accepted core pool size also becomes the max pool size. After the listeners
                // are notified, the field is written back in the "%d" form, for example 4 is shown
                // as "4".
                int size = getNbCorePoolSize();
                if (checkAndWarn(size)) {
                    nbCorePoolSize = size;
                    nbMaxPoolSize = nbCorePoolSize;
                    warnImageContextExecutorListeners();
                    setNbCorePoolSize(nbCorePoolSize);
                } // end if (checkAndWarn

            } else if (e.getSource() == nbTaskSumitForRunTextField) {
                int count = getNbTaskSumitForRun();
                if (checkAndWarn(count)) {
                    nbTaskSumitForRun = count;
                    warnImageContextExecutorListeners();
                    setNbTaskSumitForRun(nbTaskSumitForRun);
                } // end if (checkAndWarn
            } else if (e.getSource() == nbKeepAliveTimeTextField) {
                long time = getKeepAliveTime();
                if (checkAndWarn(time)) {
                    nbKeepAliveTime = time;
                    warnImageContextExecutorListeners();
                    setKeepAliveTime(nbKeepAliveTime);
                } // end if (checkAndWarn
            } else if (e.getSource() == nbTimeOutTaskTextField) {
                long time = getTimeoutStask();
                if (checkAndWarn(time)) {
                    nbTimeoutStask = time;
                    warnImageContextExecutorListeners();
                    setTimeoutStask(nbTimeoutStask);
                }
            } else if (e.getSource() == defaultButton) {
                // Reloads the defaults and then commits them with apply, which also notifies the
                // listeners.
                loadDefaultParameters();
                apply();
            }
        }
    }

    /**
     * Shows an error dialog if the given value is not strictly positive.
     *
     * @return true if the value is strictly positive, false otherwise
     */
    protected boolean checkAndWarn(long e) {
        // Blank or unparseable text reaches this check as 0, because the getters fall back to
        // NUMBER_ERROR, so it is rejected the same way as a zero or negative value.
        boolean ok;
        if (e <= 0) {
            ok = false;
            // error occurred
            JOptionPane.showMessageDialog(this, getErrorMessage(),
                    messageManager.getMessage(ImageContextExecutorPanel.ERROR_TITLE),
                    JOptionPane.ERROR_MESSAGE);
        } else {
            ok = true;
        }
        return ok;

    }

    protected void setEnableNbCorePoolSizeTextField(boolean b) {
        nbCorePoolSizeTextField.setEnabled(b);
    }

    /**
     * The core pool size field stays disabled while the context-system box is checked, even when
     * the other fields are enabled. For example, enabling with the box checked leaves core pool
     * size greyed out.
     */
    protected void enableMultiThreadingFields(boolean enabled) {
        nbCorePoolSizeTextField.setEnabled(enabled && !useContextSystemCheckBox.isSelected());
        nbTaskSumitForRunTextField.setEnabled(enabled);
        nbKeepAliveTimeTextField.setEnabled(enabled);
        nbTimeOutTaskTextField.setEnabled(enabled);
        useContextSystemCheckBox.setEnabled(enabled);
    }

    /**
     * Check if inputed value is correct and return whether the user can validate its changes
     *
     * @return true if user can validate its changes, false otherwise
     */
    public boolean validatePanel(boolean showErrorMessage) {
        // Reads every value from the text fields, not from the committed fields. Because
        // getNbMaxPoolSize returns getNbCorePoolSize and getCapacityQueue returns 1, the
        // core-versus-max comparison holds whenever the positivity check passes. For example,
        // fields 6, 10, 100 and 100 give true, while a keep-alive of 0 shows the number error
        // dialog and gives false.
        boolean valid = false;
        int localNbCorePoolSize = getNbCorePoolSize();
        int localNbMaxPoolSize = getNbMaxPoolSize();
        int localNbCapacityQueue = getCapacityQueue();
        long localNbKeepAliveTime = getKeepAliveTime();
        long nbTimeoutStask = getTimeoutStask();
        int nbNbTaskSumitForRun = getNbTaskSumitForRun();

        // check for errors
        if ((localNbCorePoolSize <= NUMBER_ERROR) || (localNbMaxPoolSize <= NUMBER_ERROR)
                || (localNbCapacityQueue <= NUMBER_ERROR) || (localNbKeepAliveTime <= NUMBER_ERROR)
                || (nbTimeoutStask <= NUMBER_ERROR) || (nbNbTaskSumitForRun <= NUMBER_ERROR)) {

            JOptionPane.showMessageDialog(this, getErrorMessage(),
                    messageManager.getMessage(ImageContextExecutorPanel.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
        } else {
            // check set values
            if ((localNbCorePoolSize <= localNbMaxPoolSize)) {
                valid = true;
            } else {
                JOptionPane.showMessageDialog(this, getErrorCompareMessage(),
                        messageManager.getMessage(ImageContextExecutorPanel.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
        }

        return valid;
    }

    protected String getErrorCompareMessage() {
        return messageManager.getMessage(ImageContextExecutorPanel.ERROR_NUMBER_COMPARE);
    }

    protected String getErrorMessage() {
        return messageManager.getMessage(ImageContextExecutorPanel.ERROR_NUMBER);
    }

    /**
     * Uses the number of available processors as core pool size when asked, or restores the stored value.
     */
    protected void updateContextMachine(boolean useCtxSystem) {
        // The committed nbCorePoolSize is never overwritten here, so unchecking can restore it.
        // For example, on an 8-processor machine the field shows 8 while checked and returns to
        // the committed 6 when unchecked.
        if (useCtxSystem) {
            setNbCorePoolSize(Runtime.getRuntime().availableProcessors());
            setEnableNbCorePoolSizeTextField(FALSE);
        } else {
            setNbCorePoolSize(nbCorePoolSize);
            setEnableNbCorePoolSizeTextField(TRUE);
        }
    }

    /**
     * Both branches go to setCapacityQueue, which does nothing in this class; a subclass with an
     * editable capacity field can give them effect.
     */
    protected void updateAutoCapacityQueue(boolean useAuto) {
        if (useAuto) {
            setCapacityQueue(NUMBER_ONE);
        } else {
            setCapacityQueue(nbCapacityQueue);
        }
    }

    @Override
    public boolean validatePanel() {
        return validatePanel(TRUE);
    }

    @Override
    public void apply() {
        applyAndWarnImageContextExecutorListeners();
    }

    @Override
    public void cancel() {
        // Re-derives the core pool size field from the current checkbox state, so a cancel with
        // the box checked shows the processor count, not the committed value. The context-system
        // checkbox itself is not reset.
        updateContextMachine(useContextSystemCheckBox.isSelected());
        setCapacityQueue(nbCapacityQueue);
        setKeepAliveTime(nbKeepAliveTime);
        setTimeoutStask(nbTimeoutStask);
        setNbTaskSumitForRun(nbTaskSumitForRun);
        useMultiThreadCheckBox.setSelected(isUseMultiThread);
        // The enabled state of the fields is rebuilt from the restored flag, because setSelected
        // does not fire actionPerformed.
        enableMultiThreadingFields(isUseMultiThread);
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon(ImageContextExecutorPanel.ICON_EDIT);
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.CONTEXT_TITLE);
    }

    protected String getDescribeTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.DESCRIBE_TITLE);
    }

    protected String getNbCorePoolSizeTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.CORE_POOL_SIZE_TITLE);
    }

    protected String getNbMaxPoolSizeTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.MAX_CORE_POOL_SIZE_TITLE);
    }

    protected String getNbTaskSumitForRunTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.NB_TASK_SUMIT_FOR_RUN);
    }

    protected String getCapacityQueueTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.CAPACITY_QUEUE_TITLE);
    }

    protected String getKeepAliveTimeTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.KEEP_ALIVE_TIME_TITLE);
    }

    protected String getKeepAliveTimeTooltip() {
        return messageManager.getMessage(ImageContextExecutorPanel.KEEP_ALIVE_TIME_TOOLTIP);
    }

    protected String getTimeOutTaskTitle() {
        return messageManager.getMessage(ImageContextExecutorPanel.TIMEOUT_TASK_TITLE);
    }

    protected String getTimeOutTaskTooltip() {
        return messageManager.getMessage(ImageContextExecutorPanel.TIMEOUT_TASK_TOOLTIP);
    }

    protected String getButtonDefaultName() {
        return messageManager.getMessage(ImageContextExecutorPanel.BUTTON_DEFAULT_NAME);
    }

    protected String getButtonDefaultTooltip() {
        return messageManager.getMessage(ImageContextExecutorPanel.BUTTON_DEFAULT_TOOLTIP);
    }

    @Override
    public int getNbCorePoolSize() {
        // NUMBER_ERROR is passed as the fallback, so callers see 0 for text that does not yield an
        // int.
        return nbCorePoolSizeTextField.getIntValue(NUMBER_ERROR);
    }

    @Override
    public int getNbTaskSumitForRun() {
        return nbTaskSumitForRunTextField.getIntValue(NUMBER_ERROR);
    }

    @Override
    public int getCapacityQueue() {
        // Always 1, which matches isUseAutoCapacityQueue always returning true.
        return NUMBER_ONE;

    }

    @Override
    public long getKeepAliveTime() {
        return nbKeepAliveTimeTextField.getLongValue(NUMBER_ERROR);
    }

    @Override
    public int getNbMaxPoolSize() {
        // The max pool size has no field of its own; it always mirrors the core pool size field.
        return getNbCorePoolSize();
    }

    @Override
    public long getTimeoutStask() {
        return nbTimeOutTaskTextField.getLongValue(NUMBER_ERROR);
    }

    @Override
    public boolean isUseAutoCapacityQueue() {
        return true;
    }

    @Override
    public boolean isUseMultiThread() {
        return useMultiThreadCheckBox.isSelected();
    }

    public void setUseMultiThread(boolean useMultiThread) {
        // Selecting the checkbox from code does not fire actionPerformed, so apply is called to
        // commit every field and notify listeners.
        useMultiThreadCheckBox.setSelected(useMultiThread);
        apply();
    }

    @Override
    public boolean isUseContextSystem() {
        return useContextSystemCheckBox.isSelected();
    }

    @Override
    public void setNbCorePoolSize(double nbCorePoolSize) {
        // NaN marks the field as being in error. Other values are rounded before formatting, for
        // example 5.6 is shown as "6".
        if (Double.isNaN(nbCorePoolSize)) {
            nbCorePoolSizeTextField.setError();
        } else {
            nbCorePoolSizeTextField.setNumberValue(Format.format(format, Math.round(nbCorePoolSize)));
        }
    }

    @Override
    public void setNbMaxPoolSize(double nbMaxPoolSize) {
        // The max pool size is written into the core pool size field, consistent with
        // getNbMaxPoolSize reading it back from there.
        setNbCorePoolSize(nbMaxPoolSize);
    }

    @Override
    public void setCapacityQueue(int capacity) {
        // capacity queue is not editable in this panel
    }

    @Override
    public void setKeepAliveTime(long keepAliveTime) {
        if (Double.isNaN(keepAliveTime)) {
            nbKeepAliveTimeTextField.setError();
        } else {
            // Long values are formatted as they are, with no rounding, for example 100 is shown as
            // "100".
            nbKeepAliveTimeTextField.setNumberValue(Format.format(format, keepAliveTime));
        }

    }

    @Override
    public void setTimeoutStask(long timeout) {
        if (Double.isNaN(timeout)) {
            nbTimeOutTaskTextField.setError();
        } else {
            nbTimeOutTaskTextField.setNumberValue(Format.format(format, timeout));
        }
    }

    @Override
    public void setNbTaskSumitForRun(double nbTaskSumitForRun) {
        if (Double.isNaN(nbTaskSumitForRun)) {
            nbTaskSumitForRunTextField.setError();
        } else {
            nbTaskSumitForRunTextField.setNumberValue(Format.format(format, Math.round(nbTaskSumitForRun)));
        }
    }

    @Override
    public void addImageContextExecutorListener(IImageContextExecutorListener listener) {
        // Null listeners are ignored. The set is locked during the change so that it cannot
        // interleave with the copy made in warnImageContextExecutorListeners.
        if (listener != null) {
            synchronized (imageContextExecutorListeners) {
                imageContextExecutorListeners.add(listener);
            }
        }
    }

    @Override
    public void removeImageContextExecutorListener(IImageContextExecutorListener listener) {
        if (listener != null) {
            synchronized (imageContextExecutorListeners) {
                imageContextExecutorListeners.remove(listener);
            }
        }
    }

    /**
     * Commits every field into the committed values and then notifies listeners. While the
     * context-system box is checked, the core and max pool sizes are not committed, so the user's
     * own value survives and updateContextMachine can restore it later. The fields are then
     * written back in normalized form; the core pool size field is written with the value read at
     * the start.
     */
    protected void applyAndWarnImageContextExecutorListeners() {
        isUseMultiThread = isUseMultiThread();
        isUseAutoCapacityQueue = isUseAutoCapacityQueue();
        int size = getNbCorePoolSize();
        int maxSize = getNbMaxPoolSize();
        if (!useContextSystemCheckBox.isSelected()) {
            nbCorePoolSize = size;
            nbMaxPoolSize = maxSize;
        }
        nbCapacityQueue = getCapacityQueue();
        nbKeepAliveTime = getKeepAliveTime();
        nbTimeoutStask = getTimeoutStask();
        nbTaskSumitForRun = getNbTaskSumitForRun();
        warnImageContextExecutorListeners();
        setNbCorePoolSize(size);
        setNbMaxPoolSize(maxSize);
        setCapacityQueue(nbCapacityQueue);
        setKeepAliveTime(nbKeepAliveTime);
        setTimeoutStask(nbTimeoutStask);
        setNbTaskSumitForRun(nbTaskSumitForRun);

    }

    protected void warnImageContextExecutorListeners() {
        boolean auto = useContextSystemCheckBox.isSelected();
        // While the context-system box is checked, the pool sizes come from the text field (the
        // processor count); otherwise they come from the committed values. All other arguments are
        // always the committed values.
        IContextExecutor contextExecutor = new ContextExecutor(isUseMultiThread, isUseAutoCapacityQueue,
                auto ? getNbCorePoolSize() : nbCorePoolSize, auto ? getNbMaxPoolSize() : nbMaxPoolSize,
                nbCapacityQueue, nbKeepAliveTime, nbTimeoutStask, nbTaskSumitForRun);
        ContextExecutorEvent event = new ContextExecutorEvent(this, contextExecutor);
        // Listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners during its callback without affecting this loop.
        List<IImageContextExecutorListener> copy = new ArrayList<IImageContextExecutorListener>();
        synchronized (imageContextExecutorListeners) {
            copy.addAll(imageContextExecutorListeners);
        }
        for (IImageContextExecutorListener listener : copy) {
            if (listener != null) {
                listener.imageContextExecutorChanged(event);
            }
        }
        copy.clear();

    }

    /**
     * Sets each text field together with its committed value: pool sizes 6, tasks per run 10,
     * keep-alive and timeout 100, capacity 1. Listeners are not notified here; the default button
     * calls apply afterwards for that.
     */
    protected void loadDefaultParameters() {
        // setting value
        setNbCorePoolSize(NUMBER_SIX);
        nbCorePoolSize = NUMBER_SIX;
        setNbMaxPoolSize(NUMBER_SIX);
        nbMaxPoolSize = NUMBER_SIX;
        nbCapacityQueue = NUMBER_ONE;
        setNbTaskSumitForRun(NUMBER_DIX);
        nbTaskSumitForRun = NUMBER_DIX;
        setKeepAliveTime(NUMBER_TIME);
        nbKeepAliveTime = NUMBER_TIME;
        setTimeoutStask(NUMBER_TIME);
        nbTimeoutStask = NUMBER_TIME;
        // Unchecking both boxes from code does not fire actionPerformed, so the fields are
        // disabled explicitly at the end.
        useMultiThreadCheckBox.setSelected(FALSE);
        useContextSystemCheckBox.setSelected(FALSE);
        updateAutoCapacityQueue(TRUE);
        isUseAutoCapacityQueue = isUseAutoCapacityQueue();
        enableMultiThreadingFields(FALSE);

    }

}
