/*
 * Swing settings panel for a multi-threaded image executor: a multi-thread checkbox, an expert
 * checkbox that reveals the numeric fields, and a checkbox that swaps the core pool size for the
 * machine's processor count. Each setting exists twice. The text in the fields is what the getters
 * read. The committed private fields are updated only by apply, by Enter in a field, by the
 * default button, or by loadDefaultParameters. Every notification packs the committed values into
 * a new ContextExecutor and passes it, inside a ContextExecutorEvent, to each weakly held
 * listener. cancel copies the committed values back into the fields without notifying anyone.
 */
package fr.ixsario.fusion.image.deprecated;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;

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
 * Implements ActionListener itself, so every checkbox, text field and the default button share one
 * actionPerformed, which dispatches on the event source.
 */
public class ImageContextExecutorPanel extends ParametersPanel implements IReductionContextExecutor, ActionListener {
    private static final long serialVersionUID = -8269139260922320188L;

    /**
     * Same key as CONTEXT_TITLE, so the icon and the title are looked up under one resource name.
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

    private static final String NB_IMAGES_PER_BLOCK = "ImPro.Image.Context.BlockReadSize.Text";

    private static final String NB_IMAGES_PER_BLOCK_TOOLTIP = "ImPro.Image.Context.BlockReadSize.Tooltip";

    private static final String ERROR_TITLE = "ImPro.Error";

    private static final String ERROR_NUMBER = "ImPro.Image.Context.Number.Error";

    /**
     * Message key for a core size above the max size, formed by suffixing the plain number-error
     * key.
     */
    private static final String ERROR_NUMBER_COMPARE = ERROR_NUMBER + ".Compare";

    private static final String BUTTON_DEFAULT_NAME = "ImPro.Image.Context.DefaultBt.Text";

    private static final String BUTTON_DEFAULT_TOOLTIP = "ImPro.Image.Context.DefaultBt.Tooltip";

    /**
     * Default keep-alive time and task timeout, set by loadDefaultParameters.
     */
    private static final int NUMBER_TIME = 100;

    private static final int NUMBER_ONE = 1;

    /**
     * Serves both as the column count of every text field and as the default core and max pool
     * size.
     */
    private static final int NUMBER_SIX = 6;

    /**
     * Default number of tasks submitted per run.
     */
    private static final int NUMBER_DIX = 10;

    /**
     * Passed to every numeric field reader and also used as the default images-per-block value.
     * Because checkAndWarn rejects values at or below zero, a 0 read fails the positive check
     * whatever produced it.
     */
    protected static final int NUMBER_ERROR = 0;

    private static final String USE_MULTI_THREADS = "ImPro.Image.Context.MultiThread.Use.Text";

    private static final String USE_MULTI_THREADS_TOOLTIP = "ImPro.Image.Context.MultiThread.Use.Tooltip";

    private static final String USE_EXPERT_THREAD_CONFIGURATION = "ImPro.Image.Context.MultiThread.Expert.Text";

    private static final String USE_EXPERT_THREAD_CONFIGURATION_TOOLTIP = "ImPro.Image.Context.MultiThread.Expert.Tooltip";

    private static final String USE_CONTEXT_SYSTEM = "ImPro.Image.Context.Use.System";

    protected static final Insets DEFAULT_INSETS = new Insets(5, 5, 5, 5);

    /**
     * Initial text of the core, tasks, keep-alive and timeout fields; loadDefaultParameters in the
     * constructor overwrites it at once.
     */
    private static final String DEFAULT_VALUE = "1";

    private static final int DESIRED_WEIGHT = 1;

    /**
     * Passed as gridwidth and DESIRED_WEIGHT as gridheight in doStandardLayout. A gridwidth of 0
     * equals GridBagConstraints.REMAINDER, making the component the last in its row.
     */
    private static final int FIXED_WEIGHT = 0;

    protected static final boolean TRUE = true;

    protected static final boolean FALSE = !TRUE;

    /**
     * Pattern used by the numeric setters; it must be assigned before loadDefaultParameters runs.
     */
    private static final String DEFAULT_FORMAT = "%d";

    /**
     * Titled box holding the five label/field rows and the context-system checkbox; hidden unless
     * the expert checkbox is selected.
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

    protected JLabel nbImagesPerBlockLabel;

    protected StateFocusNumberTextField nbImagesPerBlockTextField;

    private JButton defaultButton;

    /**
     * Backed by a WeakHashMap, so registering a listener keeps nothing alive and equal listeners
     * are stored once. All access locks on the set itself.
     */
    private final Collection<IContextExecutorListener> imageContextExecutorListeners;

    private final String format;

    /**
     * Committed state: these values are what listeners receive and what cancel restores, and they
     * change only through the commit paths, never by typing alone.
     */
    private boolean isUseMultiThread;

    private boolean isUseAutoCapacityQueue;

    /**
     * In this class nbMaxPoolSize is always committed equal to nbCorePoolSize, since both come
     * from the same field, and nbCapacityQueue is only ever set to 1.
     */
    private int nbCorePoolSize, nbMaxPoolSize, nbCapacityQueue;

    private long nbKeepAliveTime, nbTimeoutStask;

    private int nbTaskSumitForRun, nbImagesPerBlock;

    /**
     * Order matters. The widgets must exist before layout and visibility touch them, and format
     * must be set before loadDefaultParameters, whose setters format with it. The expert checkbox
     * starts unselected, so updateExpertPanelVisibility hides the expert box and the default
     * button.
     */
    public ImageContextExecutorPanel(final MessageManager messageManager,
            final String applicationId) {
        super(messageManager, applicationId);
        initComponents();
        doStandardLayout();
        updateExpertPanelVisibility();
        imageContextExecutorListeners = Collections.newSetFromMap(new WeakHashMap<IContextExecutorListener, Boolean>());
        format = DEFAULT_FORMAT;
        loadDefaultParameters();
    }

    /**
     * These three flags configure the four time and count fields built in initComponents. The
     * fields therefore accept negatives, which checkAndWarn later rejects on commit. Since the
     * flags are read from the constructor, an override runs before any subclass field is
     * initialized.
     */
    protected boolean isAllowFloatValues() {
        return TRUE;
    }

    protected boolean isAllowScientificValues() {
        return FALSE;
    }

    protected boolean isAllowNegativeValues() {
        return TRUE;
    }

    /**
     * Creates each widget with a localized label and tooltip and registers this panel as its
     * action listener. Text fields fire on Enter; checkboxes fire on click.
     */
    protected void initComponents() {
        this.topPanel = new JPanel(new GridBagLayout());
        this.useMultiThreadCheckBox = new JCheckBox(messageManager.getMessage(USE_MULTI_THREADS));
        this.useMultiThreadCheckBox.setToolTipText(messageManager
                .getMessage(USE_MULTI_THREADS_TOOLTIP));
        this.useMultiThreadCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        this.useMultiThreadCheckBox.addActionListener(this);
        this.useMultiThreadCheckBox.setSelected(FALSE);
        this.displayExpertPanelCheckBox = new JCheckBox(messageManager
                .getMessage(USE_EXPERT_THREAD_CONFIGURATION));
        this.displayExpertPanelCheckBox.setToolTipText(messageManager
                .getMessage(USE_EXPERT_THREAD_CONFIGURATION_TOOLTIP));
        this.displayExpertPanelCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        this.displayExpertPanelCheckBox.addActionListener(this);
        this.displayExpertPanelCheckBox.setSelected(FALSE);
        this.useContextSystemCheckBox = new JCheckBox(messageManager
                .getMessage(USE_CONTEXT_SYSTEM));
        this.useContextSystemCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        this.useContextSystemCheckBox.addActionListener(this);
        this.useContextSystemCheckBox.setSelected(FALSE);
        this.border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(null,
                getDescribeTitle(), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
                GUIUtilities.TITLE_FONT), BorderFactory.createEmptyBorder(2, 4, 4, 4));
        this.topPanel.setBorder(this.border);
        this.nbCorePoolSizeTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        this.nbCorePoolSizeTextField
                .setToolTipText(messageManager.getMessage(CORE_POOL_SIZE_TOOLTIP));
        this.nbCorePoolSizeTextField.setColumns(NUMBER_SIX);
        this.nbCorePoolSizeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.nbCorePoolSizeTextField.setNumberValue(DEFAULT_VALUE);
        this.nbCorePoolSizeTextField.addActionListener(this);
        this.nbCorePoolSizeLabel = GUIUtilities.createNameLabel(getNbCorePoolSizeTitle(),
                SwingConstants.RIGHT);
        // The label reuses the field's tooltip, so hovering either one shows the same help.
        this.nbCorePoolSizeLabel.setToolTipText(this.nbCorePoolSizeTextField.getToolTipText());
        this.nbCorePoolSizeLabel.setLabelFor(this.nbCorePoolSizeTextField);
        this.nbTaskSumitForRunTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        this.nbTaskSumitForRunTextField.setToolTipText(messageManager
                .getMessage(NB_TASK_SUMIT_FOR_RUN_TOOLTIP));
        this.nbTaskSumitForRunTextField.setColumns(NUMBER_SIX);
        this.nbTaskSumitForRunTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.nbTaskSumitForRunTextField.setNumberValue(DEFAULT_VALUE);
        this.nbTaskSumitForRunTextField.addActionListener(this);
        this.nbTaskSumitForRunLabel = GUIUtilities.createNameLabel(getNbTaskSumitForRunTitle(),
                SwingConstants.RIGHT);
        this.nbTaskSumitForRunLabel.setToolTipText(messageManager
                .getMessage(NB_TASK_SUMIT_FOR_RUN_TOOLTIP));
        this.nbTaskSumitForRunLabel.setLabelFor(this.nbTaskSumitForRunTextField);
        this.nbKeepAliveTimeTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        this.nbKeepAliveTimeTextField.setToolTipText(getKeepAliveTimeTooltip());
        this.nbKeepAliveTimeTextField.setColumns(NUMBER_SIX);
        this.nbKeepAliveTimeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.nbKeepAliveTimeTextField.setNumberValue(DEFAULT_VALUE);
        this.nbKeepAliveTimeTextField.addActionListener(this);
        this.nbKeepAliveTimeLabel = GUIUtilities.createNameLabel(getKeepAliveTimeTitle(),
                SwingConstants.RIGHT);
        this.nbKeepAliveTimeLabel.setToolTipText(getKeepAliveTimeTooltip());
        this.nbKeepAliveTimeLabel.setLabelFor(this.nbKeepAliveTimeTextField);
        this.nbTimeOutTaskTextField = new StateFocusNumberTextField(isAllowFloatValues(),
                isAllowScientificValues(), isAllowNegativeValues(), messageManager);
        this.nbTimeOutTaskTextField.setToolTipText(getTimeOutTaskTooltip());
        this.nbTimeOutTaskTextField.setColumns(NUMBER_SIX);
        this.nbTimeOutTaskTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.nbTimeOutTaskTextField.setNumberValue(DEFAULT_VALUE);
        this.nbTimeOutTaskTextField.addActionListener(this);
        this.nbTimeOutTaskLabel = GUIUtilities.createNameLabel(getTimeOutTaskTitle(),
                SwingConstants.RIGHT);
        this.nbTimeOutTaskLabel.setToolTipText(getTimeOutTaskTooltip());
        this.nbTimeOutTaskLabel.setLabelFor(this.nbTimeOutTaskTextField);
        // Images per block accepts only integers, with no float or scientific form, but allows
        // negatives, and starts at 0 rather than "1".
        this.nbImagesPerBlockTextField = new StateFocusNumberTextField(FALSE, FALSE, TRUE,
                messageManager);
        this.nbImagesPerBlockTextField.setToolTipText(getNbImagesPerBlockTooltip());
        this.nbImagesPerBlockTextField.setColumns(NUMBER_SIX);
        this.nbImagesPerBlockTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        this.nbImagesPerBlockTextField.setNumberValue(Integer.toString(NUMBER_ERROR));
        this.nbImagesPerBlockTextField.addActionListener(this);
        this.nbImagesPerBlockLabel = GUIUtilities.createNameLabel(getNbImagesPerBlockTitle(),
                SwingConstants.RIGHT);
        this.nbImagesPerBlockLabel.setToolTipText(getNbImagesPerBlockTooltip());
        this.nbImagesPerBlockLabel.setLabelFor(this.nbImagesPerBlockTextField);
        this.defaultButton = new JButton(getButtonDefaultName());
        this.defaultButton.setToolTipText(getButtonDefaultTooltip());
        this.defaultButton.addActionListener(this);
    }

    /**
     * Builds two GridBag grids. In topPanel each row holds a label in column 0 and a field in
     * column 1, and only the field column takes extra width (weightx 1). The outer panel stacks
     * the two checkboxes, topPanel, a glue cell and the default button in one column.
     */
    protected void doStandardLayout() {
        this.setLayout(new GridBagLayout());
        int rowTopPanel = 0;
        int row = 0;
        this.topPanel.add(this.nbCorePoolSizeLabel,
                generateConstraints(0, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.topPanel.add(this.nbCorePoolSizeTextField,
                generateConstraints(1, rowTopPanel, 1D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        // gridwidth 0 (REMAINDER) ends row 0 after the context checkbox, placing it to the right
        // of the core field.
        this.topPanel.add(this.useContextSystemCheckBox,
                generateConstraints(2, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL,
                        FIXED_WEIGHT, DESIRED_WEIGHT));
        rowTopPanel++;
        this.topPanel.add(this.nbTaskSumitForRunLabel,
                generateConstraints(0, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.topPanel.add(this.nbTaskSumitForRunTextField,
                generateConstraints(1, rowTopPanel, 1D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        rowTopPanel++;
        this.topPanel.add(this.nbKeepAliveTimeLabel,
                generateConstraints(0, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.topPanel.add(this.nbKeepAliveTimeTextField,
                generateConstraints(1, rowTopPanel, 1D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        rowTopPanel++;
        this.topPanel.add(this.nbTimeOutTaskLabel,
                generateConstraints(0, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.topPanel.add(this.nbTimeOutTaskTextField,
                generateConstraints(1, rowTopPanel, 1D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        rowTopPanel++;
        this.topPanel.add(this.nbImagesPerBlockLabel,
                generateConstraints(0, rowTopPanel, 0D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.topPanel.add(this.nbImagesPerBlockTextField,
                generateConstraints(1, rowTopPanel, 1D, 0D, GridBagConstraints.HORIZONTAL, 1, 1));
        this.add(this.useMultiThreadCheckBox,
                generateConstraints(0, row, 1D, 0D, GridBagConstraints.HORIZONTAL, FIXED_WEIGHT,
                        DESIRED_WEIGHT));
        row++;
        this.add(this.displayExpertPanelCheckBox,
                generateConstraints(0, row, 1D, 0D, GridBagConstraints.HORIZONTAL, FIXED_WEIGHT,
                        DESIRED_WEIGHT));
        row++;
        this.add(this.topPanel,
                generateConstraints(0, row, 1D, 0D, GridBagConstraints.HORIZONTAL, FIXED_WEIGHT,
                        DESIRED_WEIGHT));
        row++;
        // Only this glue has weighty 1, so it absorbs spare height, keeping the controls at the
        // top and the button at the bottom.
        this.add(Box.createGlue(),
                generateConstraints(0, row, 1D, 1D, GridBagConstraints.BOTH, FIXED_WEIGHT, DESIRED_WEIGHT));
        row++;
        // Fill NONE with zero weights keeps the button at its preferred size, centred by the
        // default anchor; width and height 0 mean REMAINDER.
        this.add(this.defaultButton,
                generateConstraints(0, row, 0D, 0D, GridBagConstraints.NONE, 0, 0));
    }

    /**
     * Shows or hides the expert box and the default button together, then repacks the enclosing
     * window so it resizes to fit. When no window is found, only visibility changes.
     */
    protected void updateExpertPanelVisibility() {
        boolean visible = this.displayExpertPanelCheckBox.isSelected();
        this.topPanel.setVisible(visible);
        this.defaultButton.setVisible(visible);
        Window window = WindowUtils.getWindowForComponent(this);
        if (window != null) {
            window.pack();
        }
    }

    /**
     * Builds a fresh constraints object for each add; all of them point to the one DEFAULT_INSETS
     * instance, giving a 5-pixel margin on every side.
     */
    private GridBagConstraints generateConstraints(final int gridx, final int gridy,
            final double weightx, final double weighty, final int fill, final int gridwidth,
            final int gridheight) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = fill;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.insets = DEFAULT_INSETS;
        return constraints;
    }

    /**
     * Dispatches on the source widget. A text field commits only its own value after a positive
     * check, notifies listeners with the committed snapshot, then rewrites the field in normalized
     * form. A rejected value shows an error dialog and leaves both the committed value and the
     * typed text unchanged.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e != null) {
            if (e.getSource() == this.useMultiThreadCheckBox) {
                enableMultiThreadingFields(this.useMultiThreadCheckBox.isSelected());
                // Only the flag is committed here. The other committed values stay as they were,
                // so listeners see the new mode with the last applied numbers.
                this.isUseMultiThread = isUseMultiThread();
                warnImageContextExecutorListeners();
            } else if (e.getSource() == this.displayExpertPanelCheckBox) {
                // The expert checkbox changes only the layout and notifies nobody.
                updateExpertPanelVisibility();
            } else if (e.getSource() == this.useContextSystemCheckBox) {
                updateContextMachine(this.useContextSystemCheckBox.isSelected());
                // With the context box checked, this notification takes core and max sizes from
                // the field, which now shows the processor count.
                warnImageContextExecutorListeners();
            } else if (e.getSource() == this.nbCorePoolSizeTextField) {
                final int size = getNbCorePoolSize();
                if (checkAndWarn(size)) {
                    this.nbCorePoolSize = size;
                    // Max pool size is tied to core size: entering 4 commits 4 for both.
                    this.nbMaxPoolSize = size;
                    warnImageContextExecutorListeners();
                    // Rewrites through the rounding setter, so the field shows the committed
                    // integer in %d form.
                    setNbCorePoolSize(this.nbCorePoolSize);
                }
            } else if (e.getSource() == this.nbTaskSumitForRunTextField) {
                final int count = getNbTaskSumitForRun();
                if (checkAndWarn(count)) {
                    this.nbTaskSumitForRun = count;
                    warnImageContextExecutorListeners();
                    setNbTaskSumitForRun(this.nbTaskSumitForRun);
                }
            } else if (e.getSource() == this.nbKeepAliveTimeTextField) {
                final long time = getKeepAliveTime();
                if (checkAndWarn(time)) {
                    this.nbKeepAliveTime = time;
                    warnImageContextExecutorListeners();
                    setKeepAliveTime(this.nbKeepAliveTime);
                }
            } else if (e.getSource() == this.nbTimeOutTaskTextField) {
                final long time = getTimeoutStask();
                if (checkAndWarn(time)) {
                    this.nbTimeoutStask = time;
                    warnImageContextExecutorListeners();
                    setTimeoutStask(this.nbTimeoutStask);
                }
            } else if (e.getSource() == this.nbImagesPerBlockTextField) {
                // Unlike the other fields, images per block is committed without the positive
                // check, so 0 or a negative value is accepted as typed.
                this.nbImagesPerBlock = getNbDataPerBlock();
                warnImageContextExecutorListeners();
                setNbDataPerBlock(this.nbImagesPerBlock);
            } else if (e.getSource() == this.defaultButton) {
                // Defaults reset the fields and committed values and clear both checkboxes; apply
                // then commits them, including multi-thread off, and notifies listeners.
                loadDefaultParameters();
                apply();
            }
        }
    }

    /**
     * Accepts any strictly positive value; int arguments widen to long. For 0 or below, it shows a
     * modal error dialog parented on this panel and returns false, so callers skip the commit.
     */
    protected boolean checkAndWarn(final long value) {
        boolean ok;
        if (value <= 0) {
            ok = FALSE;
            JOptionPane.showMessageDialog(this, getErrorMessage(),
                    messageManager.getMessage(ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
        } else {
            ok = TRUE;
        }
        return ok;
    }

    /**
     * Used by updateContextMachine to lock the core field while the processor count is displayed.
     */
    protected void setEnableNbCorePoolSizeTextField(final boolean b) {
        this.nbCorePoolSizeTextField.setEnabled(b);
    }

    /**
     * Enabling turns on the core pool field only when the system context box is not selected.
     */
    protected void enableMultiThreadingFields(final boolean enabled) {
        this.nbCorePoolSizeTextField.setEnabled(enabled && !this.useContextSystemCheckBox.isSelected());
        this.nbTaskSumitForRunTextField.setEnabled(enabled);
        this.nbKeepAliveTimeTextField.setEnabled(enabled);
        this.nbTimeOutTaskTextField.setEnabled(enabled);
        this.nbImagesPerBlockTextField.setEnabled(enabled);
        // The context checkbox follows the same flag. The expert checkbox is never disabled, so
        // the expert box can be opened while its fields are greyed out.
        this.useContextSystemCheckBox.setEnabled(enabled);
    }

    /**
     * Checks the live field text, not the committed values, and returns null when valid or a
     * localized message otherwise. A reading at or below zero gives the plain error message before
     * the ordering rule is tried; for example, core "0" fails here. Images per block is not
     * checked.
     */
    public String validatePanel() {
        String errorMessage;
        final int localNbCorePoolSize = getNbCorePoolSize();
        final int localNbMaxPoolSize = getNbMaxPoolSize();
        final int localNbCapacityQueue = getCapacityQueue();
        final long localNbKeepAliveTime = getKeepAliveTime();
        final long nbTimeoutStask = getTimeoutStask();
        final int nbNbTaskSumitForRun = getNbTaskSumitForRun();
        if (localNbCorePoolSize <= 0 || localNbMaxPoolSize <= 0 || localNbCapacityQueue <= 0
                || localNbKeepAliveTime <= 0 || nbTimeoutStask <= 0 || nbNbTaskSumitForRun <= 0) {
            errorMessage = getErrorMessage();
        } else {
            // With this class's getters, max equals core, so this test passes unless
            // getNbMaxPoolSize or getNbCorePoolSize is overridden.
            if (localNbCorePoolSize <= localNbMaxPoolSize) {
                errorMessage = null;
            } else {
                errorMessage = getErrorCompareMessage();
            }
        }
        return errorMessage;
    }

    protected String getErrorCompareMessage() {
        return messageManager.getMessage(ERROR_NUMBER_COMPARE);
    }

    protected String getErrorMessage() {
        return messageManager.getMessage(ERROR_NUMBER);
    }

    /**
     * When checked, shows Runtime.availableProcessors() (for example 8 on an eight-core machine)
     * and locks the field. When unchecked, it restores the committed size, so the user's own value
     * (default 6) reappears. The committed nbCorePoolSize is never changed here.
     */
    protected void updateContextMachine(final boolean useCtxSystem) {
        if (useCtxSystem) {
            setNbCorePoolSize(Runtime.getRuntime().availableProcessors());
            setEnableNbCorePoolSizeTextField(FALSE);
        } else {
            setNbCorePoolSize(this.nbCorePoolSize);
            setEnableNbCorePoolSizeTextField(TRUE);
        }
    }

    /**
     * Chooses 1 in automatic mode, otherwise the last committed capacity, and passes it to
     * setCapacityQueue.
     */
    protected void updateAutoCapacityQueue(final boolean useAuto) {
        if (useAuto) {
            setCapacityQueue(NUMBER_ONE);
        } else {
            setCapacityQueue(this.nbCapacityQueue);
        }
    }

    /**
     * Commits every field as it stands, with no positivity check (validatePanel is separate), and
     * notifies listeners.
     */
    public void apply() {
        applyAndWarnImageContextExecutorListeners();
    }

    /**
     * Reverts the fields and the multi-thread checkbox to the committed values without notifying.
     * The context and expert checkboxes keep their current state, and updateContextMachine decides
     * from the context checkbox what the core field shows.
     */
    public void cancel() {
        updateContextMachine(this.useContextSystemCheckBox.isSelected());
        setCapacityQueue(this.nbCapacityQueue);
        setKeepAliveTime(this.nbKeepAliveTime);
        setTimeoutStask(this.nbTimeoutStask);
        setNbTaskSumitForRun(this.nbTaskSumitForRun);
        setNbDataPerBlock(this.nbImagesPerBlock);
        // setSelected fires no action event, so the fields' enabled state has to be set explicitly
        // on the next line.
        this.useMultiThreadCheckBox.setSelected(this.isUseMultiThread);
        enableMultiThreadingFields(this.isUseMultiThread);
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon(ICON_EDIT);
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage(CONTEXT_TITLE);
    }

    protected String getDescribeTitle() {
        return messageManager.getMessage(DESCRIBE_TITLE);
    }

    protected String getNbCorePoolSizeTitle() {
        return messageManager.getMessage(CORE_POOL_SIZE_TITLE);
    }

    protected String getNbMaxPoolSizeTitle() {
        return messageManager.getMessage(MAX_CORE_POOL_SIZE_TITLE);
    }

    protected String getNbTaskSumitForRunTitle() {
        return messageManager.getMessage(NB_TASK_SUMIT_FOR_RUN);
    }

    protected String getCapacityQueueTitle() {
        return messageManager.getMessage(CAPACITY_QUEUE_TITLE);
    }

    protected String getKeepAliveTimeTitle() {
        return messageManager.getMessage(KEEP_ALIVE_TIME_TITLE);
    }

    protected String getKeepAliveTimeTooltip() {
        return messageManager.getMessage(KEEP_ALIVE_TIME_TOOLTIP);
    }

    protected String getTimeOutTaskTitle() {
        return messageManager.getMessage(TIMEOUT_TASK_TITLE);
    }

    protected String getTimeOutTaskTooltip() {
        return messageManager.getMessage(TIMEOUT_TASK_TOOLTIP);
    }

    protected String getNbImagesPerBlockTitle() {
        return messageManager.getMessage(NB_IMAGES_PER_BLOCK);
    }

    protected String getNbImagesPerBlockTooltip() {
        return messageManager.getMessage(NB_IMAGES_PER_BLOCK_TOOLTIP);
    }

    protected String getButtonDefaultName() {
        return messageManager.getMessage(BUTTON_DEFAULT_NAME);
    }

    protected String getButtonDefaultTooltip() {
        return messageManager.getMessage(BUTTON_DEFAULT_TOOLTIP);
    }

    /**
     * Each getter reads live field text, not committed state, passing NUMBER_ERROR (0) to the
     * field's reader.
     */
    @Override
    public int getNbCorePoolSize() {
        return this.nbCorePoolSizeTextField.getIntValue(NUMBER_ERROR);
    }

    @Override
    public int getNbTaskSumitForRun() {
        return this.nbTaskSumitForRunTextField.getIntValue(NUMBER_ERROR);
    }

    @Override
    public int getNbDataPerBlock() {
        return this.nbImagesPerBlockTextField.getIntValue(NUMBER_ERROR);
    }

    /**
     * Capacity is fixed at 1, with no field behind it, matching the capacity loadDefaultParameters
     * commits; isUseAutoCapacityQueue likewise returns a constant.
     */
    @Override
    public int getCapacityQueue() {
        return 1;
    }

    @Override
    public long getKeepAliveTime() {
        return this.nbKeepAliveTimeTextField.getLongValue(NUMBER_ERROR);
    }

    // The max pool size always follows the core pool size
    @Override
    public int getNbMaxPoolSize() {
        return getNbCorePoolSize();
    }

    @Override
    public long getTimeoutStask() {
        return this.nbTimeOutTaskTextField.getLongValue(NUMBER_ERROR);
    }

    @Override
    public boolean isUseAutoCapacityQueue() {
        return true;
    }

    @Override
    public boolean isUseMultiThread() {
        return this.useMultiThreadCheckBox.isSelected();
    }

    /**
     * Programmatic switch. Unlike a click on the checkbox, which commits only the flag, this calls
     * apply and so also commits every field value.
     */
    public void setUseMultiThread(final boolean useMultiThread) {
        this.useMultiThreadCheckBox.setSelected(useMultiThread);
        enableMultiThreadingFields(this.useMultiThreadCheckBox.isSelected());
        apply();
    }

    @Override
    public boolean isUseContextSystem() {
        return this.useContextSystemCheckBox.isSelected();
    }

    /**
     * NaN puts the field in its error state. Otherwise Math.round picks the nearest whole number,
     * with halves rounding up (2.5 shows 3, 3.4 shows 3), written with the %d pattern.
     */
    @Override
    public void setNbCorePoolSize(final double nbCorePoolSize) {
        if (Double.isNaN(nbCorePoolSize)) {
            this.nbCorePoolSizeTextField.setError();
        } else {
            this.nbCorePoolSizeTextField.setNumberValue(Format.format(format, Math.round(nbCorePoolSize)));
        }
    }

    /**
     * The panel has one field for both sizes, so this overwrites the core field; in apply both
     * calls write the same value.
     */
    @Override
    public void setNbMaxPoolSize(final double nbMaxPoolSize) {
        setNbCorePoolSize(nbMaxPoolSize);
    }

    @Override
    public void setCapacityQueue(final int capacity) {
    }

    @Override
    public void setKeepAliveTime(final long keepAliveTime) {
        if (Double.isNaN(keepAliveTime)) {
            this.nbKeepAliveTimeTextField.setError();
        } else {
            this.nbKeepAliveTimeTextField.setNumberValue(Format.format(format, keepAliveTime));
        }
    }

    @Override
    public void setTimeoutStask(final long timeout) {
        if (Double.isNaN(timeout)) {
            this.nbTimeOutTaskTextField.setError();
        } else {
            this.nbTimeOutTaskTextField.setNumberValue(Format.format(format, timeout));
        }
    }

    @Override
    public void setNbTaskSumitForRun(final double nbTaskSumitForRun) {
        if (Double.isNaN(nbTaskSumitForRun)) {
            this.nbTaskSumitForRunTextField.setError();
        } else {
            this.nbTaskSumitForRunTextField.setNumberValue(Format.format(format, Math.round(nbTaskSumitForRun)));
        }
    }

    /**
     * Written with Integer.toString rather than the format pattern, with no error path.
     */
    @Override
    public void setNbDataPerBlock(final int dataPerBlock) {
        this.nbImagesPerBlockTextField.setNumberValue(Integer.toString(dataPerBlock));
    }

    /**
     * Null is ignored, and a listener equal to one already registered is not added twice. Because
     * the set holds keys weakly, the caller must keep its own strong reference, or the listener
     * can disappear without being removed.
     */
    @Override
    public void addImageContextExecutorListener(final IContextExecutorListener listener) {
        if (listener != null) {
            synchronized (this.imageContextExecutorListeners) {
                this.imageContextExecutorListeners.add(listener);
            }
        }
    }

    /**
     * Null is ignored; removing a listener that was never registered does nothing.
     */
    @Override
    public void removeImageContextExecutorListener(final IContextExecutorListener listener) {
        if (listener != null) {
            synchronized (this.imageContextExecutorListeners) {
                this.imageContextExecutorListeners.remove(listener);
            }
        }
    }

    /**
     * Commits all live field values, except that core and max sizes keep their committed values
     * while the context box is checked. For example, on an 8-processor machine 8 is shown and sent
     * to listeners, but nbCorePoolSize keeps 6 for when the box is cleared. Listeners are notified
     * before the fields are rewritten in normalized form.
     */
    protected void applyAndWarnImageContextExecutorListeners() {
        this.isUseMultiThread = isUseMultiThread();
        this.isUseAutoCapacityQueue = isUseAutoCapacityQueue();
        final int size = getNbCorePoolSize();
        final int maxSize = getNbMaxPoolSize();
        if (!this.useContextSystemCheckBox.isSelected()) {
            this.nbCorePoolSize = size;
            this.nbMaxPoolSize = maxSize;
        }
        this.nbCapacityQueue = getCapacityQueue();
        this.nbKeepAliveTime = getKeepAliveTime();
        this.nbTimeoutStask = getTimeoutStask();
        this.nbTaskSumitForRun = getNbTaskSumitForRun();
        this.nbImagesPerBlock = getNbDataPerBlock();
        warnImageContextExecutorListeners();
        // Writes back the displayed size, not the committed one, so a processor count on screen
        // stays on screen.
        setNbCorePoolSize(size);
        setNbMaxPoolSize(maxSize);
        setCapacityQueue(this.nbCapacityQueue);
        setKeepAliveTime(this.nbKeepAliveTime);
        setTimeoutStask(this.nbTimeoutStask);
        setNbTaskSumitForRun(this.nbTaskSumitForRun);
        setNbDataPerBlock(this.nbImagesPerBlock);
    }

    /**
     * Builds a fresh ContextExecutor from the committed values on each call; with the context box
     * checked, core and max come from the field instead. Listeners are copied under the lock and
     * called outside it, on the calling thread, so a listener can add or remove listeners during
     * its callback without disturbing this loop.
     */
    protected void warnImageContextExecutorListeners() {
        final boolean auto = this.useContextSystemCheckBox.isSelected();
        final IContextExecutor contextExecutor = new ContextExecutor(this.isUseMultiThread,
                this.isUseAutoCapacityQueue, auto ? getNbCorePoolSize() : this.nbCorePoolSize,
                auto ? getNbMaxPoolSize() : this.nbMaxPoolSize, this.nbCapacityQueue,
                this.nbKeepAliveTime, this.nbTimeoutStask, this.nbTaskSumitForRun,
                this.nbImagesPerBlock);
        final ContextExecutorEvent event = new ContextExecutorEvent(this, contextExecutor);
        final List<IContextExecutorListener> copy = new ArrayList<IContextExecutorListener>();
        synchronized (this.imageContextExecutorListeners) {
            copy.addAll(this.imageContextExecutorListeners);
        }
        for (final IContextExecutorListener listener : copy) {
            if (listener != null) {
                listener.imageContextExecutorChanged(event);
            }
        }
        copy.clear();
    }

    /**
     * Sets each field and its committed copy to the same default: core and max 6, capacity 1,
     * tasks per run 10, keep-alive and timeout 100, images per block 0. Both checkboxes are
     * cleared and the fields disabled, but the committed multi-thread flag is left untouched and
     * nobody is notified; apply must follow to commit and notify.
     */
    protected void loadDefaultParameters() {
        setNbCorePoolSize(NUMBER_SIX);
        this.nbCorePoolSize = NUMBER_SIX;
        setNbMaxPoolSize(NUMBER_SIX);
        this.nbMaxPoolSize = NUMBER_SIX;
        this.nbCapacityQueue = NUMBER_ONE;
        setNbTaskSumitForRun(NUMBER_DIX);
        this.nbTaskSumitForRun = NUMBER_DIX;
        setKeepAliveTime(NUMBER_TIME);
        this.nbKeepAliveTime = NUMBER_TIME;
        setTimeoutStask(NUMBER_TIME);
        this.nbTimeoutStask = NUMBER_TIME;
        setNbDataPerBlock(NUMBER_ERROR);
        this.nbImagesPerBlock = NUMBER_ERROR;
        this.useMultiThreadCheckBox.setSelected(FALSE);
        // Clearing the context box here fires no action event, so the core field's enabled state
        // comes only from enableMultiThreadingFields below.
        this.useContextSystemCheckBox.setSelected(FALSE);
        updateAutoCapacityQueue(TRUE);
        this.isUseAutoCapacityQueue = isUseAutoCapacityQueue();
        enableMultiThreadingFields(FALSE);
    }
}
