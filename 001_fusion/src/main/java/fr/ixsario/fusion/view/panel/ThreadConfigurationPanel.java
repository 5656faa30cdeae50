/*
 * A settings panel for thread-pool parameters: it keeps a set of last accepted values, shows them
 * in checkboxes and numeric editors, and turns them into a DataReductionThreadConfiguration for
 * registered mediators. Editors are checked when they fire an action or when apply/validatePanel
 * runs. A value below its minimum or one that does not parse is flagged on the field and replaced
 * by a fallback, so the stored values keep to their ranges. Any accepted change calls
 * warnMediators, which sends a fresh configuration through the TargetDelegate. cancel pushes the
 * stored values back into the widgets, and reset compares them with a default configuration.
 */
package fr.ixsario.fusion.view.panel;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IThreadConfigurationTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.thread.IThreadConfiguration;
import fr.ixsario.fusion.thread.DataReductionThreadConfiguration;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ThreadConfigurationPanel extends ParametersPanel implements IThreadConfigurationTarget, ActionListener {

    private static final long serialVersionUID = -1094462591397471444L;

    /**
     * Shared by every instance and returned by getIcon.
     */
    protected static final ImageIcon ICON = FusionUtils.ICONS.getIcon("fr.ixsario.fusion.Performances");

    /**
     * Card names for threadCountEditionLayout; useSystemCores selects SYSTEM_CORES and otherwise
     * USER_CORES.
     */
    protected static final String SYSTEM_CORES = "System cores";
    protected static final String USER_CORES = "User cores";

    /**
     * Holds the registered mediators; addMediator, removeMediator and warnMediators forward to it.
     */
    protected final TargetDelegate targetDelegate;
    /**
     * Switches threadCountEditionPanel between the editable thread count and the read-only
     * processor count.
     */
    protected final CardLayout threadCountEditionLayout;
    protected final JPanel threadCountEditionPanel;
    protected final JPanel expertConfigurationPanel;
    protected final JButton resetButton;
    protected final JCheckBox multiThreadCheckBox;
    protected final JCheckBox useSystemCoresCheckBox;
    protected final JCheckBox expertConfigurationCheckBox;
    protected final JLabel threadCountLabel;
    protected final StateFocusNumberTextField threadCountEditor;
    protected final JTextField systemCoresTextField;
    protected final JLabel maxThreadsLabel;
    protected final StateFocusNumberTextField maxThreadsEditor;
    protected final JLabel taskTimeoutLabel;
    protected final StateFocusNumberTextField taskTimeoutEditor;
    protected final JLabel keepAliveTimeLabel;
    protected final StateFocusNumberTextField keepAliveTimeEditor;
    protected final JLabel blockSizeLabel;
    protected final StateFocusNumberTextField blockSizeEditor;
    // last good values
    protected int threadCount;
    protected int maxThreads;
    protected int blockSize;
    protected long keepAliveTime;
    protected long taskTimeout;
    protected boolean multiThreadsAllowed;
    protected boolean useSystemCores;
    protected String dataName;

    /**
     * The configuration the reset button compares against and restores; setBlockReadingEnabled
     * changes its block size to 0 or 1.
     */
    protected DataReductionThreadConfiguration defaultThreadConfiguration;

    public ThreadConfigurationPanel(MessageManager messageManager, String applicationId, String dataKey) {
        super(messageManager, applicationId, new GridBagLayout());

        // Resolved first because the block size label and tooltip below embed this text.
        dataName = this.messageManager.getMessage(dataKey);

        targetDelegate = new TargetDelegate();

        multiThreadCheckBox = generateCheckBox("fr.ixsario.fusion.Threads.Configuration.Multi.Enable");
        useSystemCoresCheckBox = generateCheckBox("fr.ixsario.fusion.Threads.Configuration.Use.System");
        expertConfigurationCheckBox = generateCheckBox("fr.ixsario.fusion.Threads.Configuration.Expert");

        threadCountLabel = generateLabel("fr.ixsario.fusion.Threads.Configuration.Count.Alive");
        threadCountEditor = generateTextField();

        maxThreadsLabel = generateLabel("fr.ixsario.fusion.Threads.Configuration.Count.Max");
        maxThreadsEditor = generateTextField();

        taskTimeoutLabel = generateLabel("fr.ixsario.fusion.Threads.Configuration.Task.Timeout");
        taskTimeoutEditor = generateTextField();

        keepAliveTimeLabel = generateLabel("fr.ixsario.fusion.Threads.Configuration.Thread.Alive");
        keepAliveTimeEditor = generateTextField();

        blockSizeLabel = generateLabel("fr.ixsario.fusion.Threads.Configuration.Data.Read.Block.Size");
        // The label text is a format string whose placeholder takes the data name, and the tooltip
        // has its "%s" replaced by the same name.
        blockSizeLabel.setText(String.format(blockSizeLabel.getText(), dataName));
        blockSizeLabel.setToolTipText(blockSizeLabel.getToolTipText().replace("%s", dataName));
        // The block size is the only editor built by generateNegativeTextField, and its parsing
        // accepts any int down to Integer.MIN_VALUE.
        blockSizeEditor = generateNegativeTextField();

        resetButton = new JButton(messageManager.getMessage("fr.ixsario.fusion.Threads.Configuration.Reset"));
        resetButton.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        resetButton.addActionListener(this);

        // Shown in place of the thread count editor when system cores are used; it is disabled so
        // the count can't be edited.
        systemCoresTextField = new JTextField(Integer.toString(Runtime.getRuntime().availableProcessors()));
        systemCoresTextField.setFont(threadCountEditor.getFont());
        systemCoresTextField.setEnabled(false);
        threadCountEditionLayout = new CardLayout();
        threadCountEditionPanel = new JPanel(threadCountEditionLayout);
        threadCountEditionPanel.add(threadCountEditor, USER_CORES);
        threadCountEditionPanel.add(systemCoresTextField, SYSTEM_CORES);

        expertConfigurationPanel = new JPanel(new GridBagLayout());
        expertConfigurationPanel.setBorder(new TitledBorder(new LineBorder(Color.BLACK, 1),
                messageManager.getMessage("fr.ixsario.fusion.Threads.Configuration.Expert.Title"), TitledBorder.LEFT,
                TitledBorder.TOP, GUIUtilities.DESCRITPION_FONT));
        expertConfigurationPanel
                .setToolTipText(messageManager.getMessage("fr.ixsario.fusion.Threads.Configuration.Expert.Tooltip"));

        // Loads the default values and calls cancel(false), which writes to the editors,
        // checkboxes and card layout, so every one of those must be built before this line.
        setThreadConfiguration(null);

        setLayout(new GridBagLayout());

        int y = 0;

        // Each call fills one row of the expert panel and returns the next row index. The first
        // row holds three components: the label, the card panel and the system-cores checkbox.
        y = addToExpertPanel(y, threadCountLabel, threadCountEditionPanel, useSystemCoresCheckBox);
        y = addToExpertPanel(y, maxThreadsLabel, maxThreadsEditor);
        y = addToExpertPanel(y, taskTimeoutLabel, taskTimeoutEditor);
        y = addToExpertPanel(y, keepAliveTimeLabel, keepAliveTimeEditor);
        y = addToExpertPanel(y, blockSizeLabel, blockSizeEditor);

        // Row numbering starts again for the panel's own grid, which is separate from the expert
        // panel grid.
        y = 0;

        GridBagConstraints multiThreadCheckBoxConstraints = new GridBagConstraints();
        multiThreadCheckBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
        multiThreadCheckBoxConstraints.gridx = 0;
        multiThreadCheckBoxConstraints.gridy = y++;
        multiThreadCheckBoxConstraints.weightx = 1;
        multiThreadCheckBoxConstraints.weighty = 0;
        multiThreadCheckBoxConstraints.insets = new Insets(5, 5, 0, 5);
        multiThreadCheckBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(multiThreadCheckBox, multiThreadCheckBoxConstraints);

        GridBagConstraints expertConfigurationCheckBoxConstraints = new GridBagConstraints();
        expertConfigurationCheckBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
        expertConfigurationCheckBoxConstraints.gridx = 0;
        expertConfigurationCheckBoxConstraints.gridy = y++;
        expertConfigurationCheckBoxConstraints.weightx = 1;
        expertConfigurationCheckBoxConstraints.weighty = 0;
        expertConfigurationCheckBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
        expertConfigurationCheckBoxConstraints.insets = new Insets(20, 5, 5, 5);
        add(expertConfigurationCheckBox, expertConfigurationCheckBoxConstraints);

        GridBagConstraints expertConfigurationPanelConstraints = new GridBagConstraints();
        expertConfigurationPanelConstraints.fill = GridBagConstraints.BOTH;
        expertConfigurationPanelConstraints.gridx = 0;
        expertConfigurationPanelConstraints.gridy = y++;
        expertConfigurationPanelConstraints.weightx = 1;
        expertConfigurationPanelConstraints.weighty = 1;
        expertConfigurationPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // REMAINDER height with weighty 1 lets the expert panel take all the vertical space left
        // below the two checkboxes.
        expertConfigurationPanelConstraints.gridheight = GridBagConstraints.REMAINDER;
        expertConfigurationPanelConstraints.insets = new Insets(0, 5, 5, 5);
        add(expertConfigurationPanel, expertConfigurationPanelConstraints);

        // The expert checkbox starts unselected, so the expert panel begins hidden until the box
        // is ticked.
        expertConfigurationPanel.setVisible(expertConfigurationCheckBox.isSelected());

        defaultThreadConfiguration = new DataReductionThreadConfiguration();

        // defaultThreadConfiguration is only set here, after setThreadConfiguration(null) above.
        // This second cancel(false) resyncs the widgets from the stored values once everything is
        // in place.
        cancel(false);
    }

    /**
     * Places the components left to right in row y. Only column 1 gets horizontal weight, so the
     * editor column takes any extra width. Only row 0 gets a top inset and only column 0 a left
     * inset. For y = 0 with three components: x=0 gets insets (5,5,5,5) and weight 0, x=1 gets
     * (5,0,5,5) and weight 1, and x=2 gets (5,0,5,5) and weight 0.
     */
    protected int addToExpertPanel(int y, JComponent... components) {
        int x = 0;
        for (JComponent comp : components) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridx = x;
            constraints.gridy = y;
            constraints.weightx = x == 1 ? 1 : 0;
            constraints.weighty = 0;
            // x is read for weightx before this post-increment, so both the weight and the left
            // inset use the current column.
            constraints.insets = new Insets(y == 0 ? 5 : 0, x++ == 0 ? 5 : 0, 5, 5);
            expertConfigurationPanel.add(comp, constraints);
        }
        y++;// a line was added
        return y;
    }

    /**
     * The text comes from the message key and is placed left of the box. The panel listens to the
     * box, so a toggle reaches actionPerformed.
     */
    protected JCheckBox generateCheckBox(String key) {
        JCheckBox checkBox = new JCheckBox(messageManager.getMessage(key));
        checkBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        checkBox.setHorizontalTextPosition(SwingConstants.LEFT);
        checkBox.addActionListener(this);
        return checkBox;
    }

    /**
     * Looks up key + ".Text" for the label and key + ".Tooltip" for its tooltip.
     */
    protected JLabel generateLabel(String key) {
        String textKey = key + ".Text";
        String tooltipKey = key + ".Tooltip";
        JLabel label = new JLabel(messageManager.getMessage(textKey));
        label.setToolTipText(messageManager.getMessage(tooltipKey));
        label.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        return label;
    }

    /**
     * Differs from generateTextField only in the third constructor flag, which is true here.
     */
    protected StateFocusNumberTextField generateNegativeTextField() {
        StateFocusNumberTextField field = new StateFocusNumberTextField(false, false, true, messageManager);
        field.setColumns(10);
        field.setFont(GUIUtilities.DEFAULT_FONT);
        field.addActionListener(this);
        return field;
    }

    /**
     * Ten columns wide, with the panel registered as action listener so validation runs when the
     * field fires.
     */
    protected StateFocusNumberTextField generateTextField() {
        StateFocusNumberTextField field = new StateFocusNumberTextField(false, false, false, messageManager);
        field.setColumns(10);
        field.setFont(GUIUtilities.DEFAULT_FONT);
        field.addActionListener(this);
        return field;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    @Override
    public IThreadConfiguration getThreadConfiguration() {
        return new DataReductionThreadConfiguration(threadCount, useSystemCores, maxThreads, keepAliveTime,
                taskTimeout, blockSize, multiThreadsAllowed);
    }

    @Override
    public void setThreadConfiguration(IThreadConfiguration threadConfiguration) {
        // With null, falls back to the interface pool-size constants with keepAliveTime 100,
        // taskTimeout 30 and block size 0, and multi-threading and system cores both on.
        if (threadConfiguration == null) {
            this.threadCount = IThreadConfiguration.DEFAULT_CORE_POOL_SIZE;
            this.useSystemCores = true;
            this.maxThreads = IThreadConfiguration.DEFAULT_MAX_POOL_SIZE;
            this.keepAliveTime = 100;
            this.taskTimeout = 30;
            this.multiThreadsAllowed = true;
            this.blockSize = 0;
        } else {
            this.threadCount = threadConfiguration.getCorePoolSize();
            this.useSystemCores = threadConfiguration.isUseSystemCores();
            this.maxThreads = threadConfiguration.getMaximumPoolSize();
            this.keepAliveTime = threadConfiguration.getKeepAliveTime();
            this.taskTimeout = threadConfiguration.getTaskTimeout();
            this.multiThreadsAllowed = threadConfiguration.isMultiThreadAllowed();
            // Only a DataReductionThreadConfiguration has a block size; any other configuration
            // resets it to 0.
            if (threadConfiguration instanceof DataReductionThreadConfiguration) {
                this.blockSize = ((DataReductionThreadConfiguration) threadConfiguration).getBlockSize();
            } else {
                this.blockSize = 0;
            }
        }
        // Refreshes the widgets but skips editors still being edited, and sends no notification to
        // mediators.
        cancel(false);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt != null) {
            if (evt.getSource() == threadCountEditor) {
                // The current value is the fallback, so bad input leaves threadCount as it was.
                // Mediators are told only when the value really changes. The next three branches
                // follow the same pattern.
                int count = getIntValue(threadCountEditor, 1, threadCount);
                if (count != threadCount) {
                    threadCount = count;
                    warnMediators();
                }
            } else if (evt.getSource() == maxThreadsEditor) {
                int count = getIntValue(maxThreadsEditor, 1, maxThreads);
                if (count != maxThreads) {
                    maxThreads = count;
                    warnMediators();
                }
            } else if (evt.getSource() == taskTimeoutEditor) {
                long time = getLongValue(taskTimeoutEditor, 1, taskTimeout);
                if (time != taskTimeout) {
                    taskTimeout = time;
                    warnMediators();
                }
            } else if (evt.getSource() == keepAliveTimeEditor) {
                long time = getLongValue(keepAliveTimeEditor, 1, keepAliveTime);
                if (time != keepAliveTime) {
                    keepAliveTime = time;
                    warnMediators();
                }
            } else if (evt.getSource() == blockSizeEditor) {
                // Unlike the other editors, the fallback here is 0 and not the current block size.
                // The parsed or fallback value is always written back, so text like "abc" becomes
                // "0" and sets blockSize to 0 if it was not already 0.
                int size = getIntValue(blockSizeEditor, Integer.MIN_VALUE, 0);
                blockSizeEditor.setNumberValue(Integer.toString(size));
                if (size != blockSize) {
                    blockSize = size;
                    warnMediators();
                }
            } else if (evt.getSource() == multiThreadCheckBox) {
                multiThreadsAllowed = multiThreadCheckBox.isSelected();
                // Turning multi-threading off disables every expert editor and the system-cores
                // checkbox, but their stored values stay as they are.
                enableMultiThreadingFields(multiThreadsAllowed);
                warnMediators();
            } else if (evt.getSource() == useSystemCoresCheckBox) {
                useSystemCores = useSystemCoresCheckBox.isSelected();
                String choice = useSystemCores ? SYSTEM_CORES : USER_CORES;
                // Only the visible card changes; threadCount keeps its value while the processor
                // count is shown.
                threadCountEditionLayout.show(threadCountEditionPanel, choice);
                warnMediators();
            } else if (evt.getSource() == expertConfigurationCheckBox) {
                expertConfigurationPanel.setVisible(expertConfigurationCheckBox.isSelected());
                // Repacks the window so it grows or shrinks with the shown or hidden panel; this
                // is skipped when the panel is not inside a window.
                Window window = WindowUtils.getWindowForComponent(this);
                if (window != null) {
                    window.pack();
                }
            } else if (evt.getSource() == resetButton) {
                // If the stored values already equal the defaults, cancel(true) only resets the
                // editors, with no notification. Otherwise a clone of the defaults is loaded and
                // mediators are told.
                if (defaultThreadConfiguration.equals(getThreadConfiguration())) {
                    cancel();
                } else {
                    setThreadConfiguration(defaultThreadConfiguration.clone());
                    warnMediators();
                }
            }
        }
    }

    /**
     * Parses the trimmed text. If the value is at least minValue, the field is rewritten in normal
     * form and its tooltip cleared. If not, the field is put in its error state with an
     * explanatory tooltip and defaultValue is returned. With minValue 1: " 4 " gives 4, "0" gives
     * defaultValue with the low-value message formatted with "1", and "x" gives defaultValue with
     * the generic invalid message.
     */
    protected int getIntValue(StateFocusNumberTextField field, int minValue, int defaultValue) {
        int count;
        try {
            count = Integer.parseInt(field.getText().trim());
            if (count >= minValue) {
                field.setNumberValue(Integer.toString(count));
                field.setToolTipText(null);
            } else {
                count = defaultValue;
                field.setErrorText(field.getText());
                field.setError();
                field.setToolTipText(String.format(messageManager.getMessage("fr.ixsario.fusion.Value.Invalid.Low"),
                        Integer.toString(minValue)));
            }
        } catch (NumberFormatException e) {
            field.setErrorText(field.getText());
            field.setError();
            field.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.Value.Invalid"));
            count = defaultValue;
        }
        return count;
    }

    /**
     * Same rules as getIntValue, but for long values.
     */
    protected long getLongValue(StateFocusNumberTextField field, long minValue, long defaultValue) {
        long count;
        try {
            count = Long.parseLong(field.getText().trim());
            if (count >= minValue) {
                field.setNumberValue(Long.toString(count));
                field.setToolTipText(null);
            } else {
                count = defaultValue;
                field.setErrorText(field.getText());
                field.setError();
                field.setToolTipText(String.format(messageManager.getMessage("fr.ixsario.fusion.Value.Invalid.Low"),
                        Long.toString(minValue)));
            }
        } catch (NumberFormatException e) {
            field.setErrorText(field.getText());
            field.setError();
            field.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.Value.Invalid"));
            count = defaultValue;
        }
        return count;
    }

    protected void warnMediators() {
        // Every notification carries a new configuration built from the stored values, with this
        // panel as source.
        targetDelegate.warnMediators(new TargetInformation(this, getThreadConfiguration()));
    }

    protected void enableMultiThreadingFields(boolean enabled) {
        threadCountEditor.setEnabled(enabled);
        maxThreadsEditor.setEnabled(enabled);
        taskTimeoutEditor.setEnabled(enabled);
        keepAliveTimeEditor.setEnabled(enabled);
        blockSizeEditor.setEnabled(enabled);
        useSystemCoresCheckBox.setEnabled(enabled);
    }

    @Override
    public String validatePanel() {
        boolean valid = true;
        // Uses -1 as the fallback. Since the minimum is 1, a result of -1 can only mean the text
        // was rejected. The stored values are not changed here.
        if (getIntValue(threadCountEditor, 1, -1) == -1) {
            valid = false;
        }
        if (getIntValue(maxThreadsEditor, 1, -1) == -1) {
            valid = false;
        }
        if (getLongValue(taskTimeoutEditor, 1, -1) == -1) {
            valid = false;
        }
        if (getLongValue(keepAliveTimeEditor, 1, -1) == -1) {
            valid = false;
        }
        // The block size can't make the panel invalid; a rejected or zero value only rewrites the
        // field as "0".
        if (getIntValue(blockSizeEditor, Integer.MIN_VALUE, 0) == 0) {
            blockSizeEditor.setNumberValue(Integer.toString(0));
        }
        // A null result means every checked field was accepted.
        return valid ? null : getInvalidFieldsDefaultErrorMessage();
    }

    @Override
    public void apply() {
        boolean changed = false;
        // Each editor falls back to its own last accepted value, so a rejected field keeps its old
        // value while the others are still committed. Mediators get at most one notification, and
        // only if something changed.
        int count = getIntValue(threadCountEditor, 1, threadCount);
        if (count != threadCount) {
            threadCount = count;
            changed = true;
        }
        count = getIntValue(maxThreadsEditor, 1, maxThreads);
        if (count != maxThreads) {
            maxThreads = count;
            changed = true;
        }
        long time = getLongValue(taskTimeoutEditor, 1, taskTimeout);
        if (time != taskTimeout) {
            taskTimeout = time;
            changed = true;
        }
        time = getLongValue(keepAliveTimeEditor, 1, keepAliveTime);
        if (time != keepAliveTime) {
            keepAliveTime = time;
            changed = true;
        }
        int size = getIntValue(blockSizeEditor, Integer.MIN_VALUE, 0);
        if (size != blockSize) {
            blockSize = size;
            changed = true;
        }
        // Written back even when nothing changed, so a rejected block size entry shows as "0".
        blockSizeEditor.setNumberValue(Integer.toString(size));
        if (changed) {
            warnMediators();
        }
    }

    @Override
    public void cancel() {
        // The public cancel forces every editor back to its stored value, even one the user is
        // still editing.
        cancel(true);
    }

    protected void cancel(boolean forceValue) {
        // With forceValue false, an editor that is still editing keeps its text. The checkboxes,
        // the visible card and the enabled state are always resynced.
        if (forceValue || !threadCountEditor.isEditing()) {
            threadCountEditor.setNumberValue(Integer.toString(threadCount));
        }
        if (forceValue || !maxThreadsEditor.isEditing()) {
            maxThreadsEditor.setNumberValue(Integer.toString(maxThreads));
        }
        if (forceValue || !keepAliveTimeEditor.isEditing()) {
            keepAliveTimeEditor.setNumberValue(Long.toString(keepAliveTime));
        }
        if (forceValue || !taskTimeoutEditor.isEditing()) {
            taskTimeoutEditor.setNumberValue(Long.toString(taskTimeout));
        }
        if (forceValue || !blockSizeEditor.isEditing()) {
            blockSizeEditor.setNumberValue(Integer.toString(blockSize));
        }
        multiThreadCheckBox.setSelected(multiThreadsAllowed);
        useSystemCoresCheckBox.setSelected(useSystemCores);
        String choice = useSystemCores ? SYSTEM_CORES : USER_CORES;
        threadCountEditionLayout.show(threadCountEditionPanel, choice);
        enableMultiThreadingFields(multiThreadsAllowed);
    }

    /**
     * Hiding block reading forces both the stored block size and the default to 1 and rewrites the
     * editor. Showing it again resets only the default to 0, so the stored size stays 1 until it
     * is edited. Mediators are told in both cases.
     */
    public void setBlockReadingEnabled(boolean enabled) {
        blockSizeEditor.setVisible(enabled);
        blockSizeLabel.setVisible(enabled);
        if (enabled) {
            defaultThreadConfiguration.setBlockSize(0);
        } else {
            blockSize = 1;
            defaultThreadConfiguration.setBlockSize(1);
            blockSizeEditor.setNumberValue(Integer.toString(blockSize));
        }
        warnMediators();
    }

    /**
     * Uses the editor's visibility as the flag, which setBlockReadingEnabled keeps in step.
     */
    public boolean isBlockReadingEnabled() {
        return blockSizeEditor.isVisible();
    }

    public boolean isMultiThreadsAllowed() {
        return multiThreadsAllowed;
    }

    /**
     * Updates the checkbox and the editor enabled state, then calls apply to commit any pending
     * edits, which may send its own notification. Mediators are told again here only when the flag
     * itself changed.
     */
    public void setMultiThreadAllowed(boolean multiThreadsAllowed) {
        boolean changed = this.multiThreadsAllowed != multiThreadsAllowed;
        this.multiThreadsAllowed = multiThreadsAllowed;
        multiThreadCheckBox.setSelected(multiThreadsAllowed);
        enableMultiThreadingFields(multiThreadCheckBox.isSelected());
        apply();
        if (changed) {
            warnMediators();
        }
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("fr.ixsario.fusion.Threads.Configuration.Title");
    }

}
