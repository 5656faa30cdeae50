/*
 * Shows a horizontal Swing panel with a label, a combo box of macro entries and a browse button,
 * and leaves to subclasses what a selection means. The combo is refilled from the files
 * MacroManager lists for the current directory, among other times when it gains focus or the
 * directory changes. The refill mutes item listeners and keeps the previous selection when it is
 * still present; otherwise it hands the new selection to transmitMacro on the event thread. User
 * picks in the combo reach transmitMacro through itemStateChanged, browse-button picks reach
 * setSelectedFile, and lastItem stops the same item from being transmitted twice in a row.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.renderer.MacroComboRenderer;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements IFileTarget and IBooleanTarget so mediators can push a file through setFile or an
 * enabled flag through setSelected; outgoing changes go through targetDelegate.
 */
public abstract class AbstractBrowseMacroPanel extends JPanel implements ActionListener, ItemListener, IFileTarget, IBooleanTarget {

    private static final long   serialVersionUID = 8480310880275044488L;

    protected JLabel            macroLabel;
    protected JComboBox<Object> macroCombo;
    protected JButton           browseButton;
    private JFileChooser        macroChooser;
    protected String            macroDirectory;
    protected MessageManager    messageManager;
    protected final TargetDelegate targetDelegate;
    /**
     * Last item passed to transmitMacro, written both by itemStateChanged and by the runnable in
     * invokeLaterInEDT; volatile so a write made on the event thread is seen by whichever thread
     * compares next.
     */
    private volatile Object     lastItem;
    /**
     * Serializes updateMacroComboContent so two rebuilds, for example a focus gain and
     * setMacroDirectory, cannot interleave their removeAllItems and addItem calls.
     */
    private final Object        contentLock;

    public AbstractBrowseMacroPanel(String macroDirectory, MessageManager messageManager) {
        super();
        targetDelegate = new TargetDelegate();
        this.messageManager = messageManager;
        this.macroDirectory = macroDirectory;
        lastItem = null;
        contentLock = new Object();
        // initComponents must run before addComponents, which adds the fields it creates.
        initComponents();
        addComponents();
    }

    private void initComponents() {
        String msgBrowse = messageManager.getMessage("ImPro.File.Choose");
        macroLabel = new JLabel(messageManager.getMessage("ImPro.File.Macro.Choose"));
        macroLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        browseButton = new JButton(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Browse"));
        browseButton.setToolTipText(msgBrowse);
        browseButton.addActionListener(this);
        browseButton.setMargin(GUIUtilities.NO_MARGIN);
        macroCombo = new JComboBox<Object>();
        macroCombo.setFont(GUIUtilities.DEFAULT_FONT);
        macroCombo.setRenderer(new MacroComboRenderer());
        macroCombo.setEditable(false);
        macroCombo.setBackground(Color.WHITE);
        macroCombo.addItemListener(this);
        macroCombo.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // nothing to do
            }

            @Override
            public void focusGained(FocusEvent e) {
                // Refreshing on every focus gain picks up macro files added to or removed from the
                // directory since the last rebuild.
                updateMacroComboContent();
            }
        });
        // The chooser starts in the constructor's directory; selectAFile resets its current
        // directory before each display.
        macroChooser = new JFileChooser(macroDirectory);
    }

    private void addComponents() {
        add(macroLabel);
        add(macroCombo);
        add(browseButton);
        // BoxLayout.X_AXIS lays the three children left to right in the order they were added.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }

    /**
     * Prepares the FileChooser used to browse to the macro file.
     * 
     * @param fc The {@link JFileChooser} to prepare
     */
    protected abstract void prepareMacroFileChooser(JFileChooser fc);

    /**
     * Sets the currently selected file
     * 
     * @param file The currently selected file
     * @param withEvent Whether mediators should be warned
     */
    protected abstract void setSelectedFile(File file, boolean withEvent);

    /**
     * Computes the {@link File} that has to be selected after macro directory change and before selected file change
     * 
     * @return A {@link File}
     */
    protected abstract File computeFileToSelect();

    /**
     * Does the job due to the currently selected macro file
     */
    protected abstract void transmitMacro(Object selectedItem);

    /**
     * Returns the data that has to be associated to a given file in macro combo
     * 
     * @param macroFile
     *            The {@link File} associated to data.
     * @return An {@link Object}
     */
    protected Object getMacroComboData(File macroFile) {
        return macroFile;
    }

    /**
     * Notifies this {@link AbstractBrowseMacroPanel} that updates are done on macro combo content before adding
     * corresponding files
     */
    protected void beforeFileAdding() {
        // nothing to do
    }

    /**
     * Returns the label to display when no data is associated to {@link File}s contained in the combo
     * 
     * @return A {@link String}
     */
    protected String getNoDataText() {
        return messageManager.getMessage("ImPro.File.No");
    }

    public JButton getBrowseButton() {
        return browseButton;
    }

    /**
     * Reports whether the label is currently a child of the panel, which is the state
     * setDisplayLabel toggles, not the label's visibility flag.
     */
    public boolean isDisplayLabel() {
        boolean visible = false;
        for (Component comp : getComponents()) {
            if (comp == macroLabel) {
                visible = true;
            }
        }
        return visible;
    }

    public void setDisplayLabel(boolean display) {
        // Removing first avoids a duplicate child; when re-added, the label is appended after the
        // other components.
        remove(macroLabel);
        if (display) {
            add(macroLabel, BorderLayout.WEST);
        }
    }

    public void setLabel(String text) {
        // A null text restores the default message.
        macroLabel.setText(text == null ? messageManager.getMessage("ImPro.File.Macro.Choose") : text);
    }

    public void setLabelFont(Font font) {
        if (font != null) {
            macroLabel.setFont(font);
        }
    }

    public void setComboFont(Font font) {
        if (font != null) {
            macroCombo.setFont(font);
        }
    }

    protected File[] getMacroFiles() {
        return MacroManager.getMacroFiles(macroDirectory);
    }

    public String getMacroDirectory() {
        return macroDirectory;
    }

    public void setMacroDirectory(String macroDirectory) {
        // Only a changed directory triggers work. The combo is rebuilt, then the subclass proposes
        // a file; when it proposes none, the most recently modified macro file wins. For example,
        // files a at time 100 and b at time 300 give b, and equal times keep the first listed. The
        // choice, null when the directory has no files, is applied with mediator notification.
        if (!ObjectUtils.sameObject(macroDirectory, this.macroDirectory)) {
            this.macroDirectory = macroDirectory;
            updateMacroComboContent();
            File fileToSelect = computeFileToSelect();
            if (fileToSelect == null) {
                File lastModified = null;
                File[] listTextFiles = getMacroFiles();
                if (listTextFiles != null) {
                    long last = Long.MIN_VALUE;
                    for (File file : listTextFiles) {
                        if (file.lastModified() > last) {
                            last = file.lastModified();
                            lastModified = file;
                        }
                    }
                }
                fileToSelect = lastModified;
            }
            setSelectedFile(fileToSelect, true);
        }
    }

    protected void selectAFile() {
        if (macroChooser != null) {
            String macroDirectory = this.macroDirectory;
            // A null directory falls back to the working directory "." so the chooser still opens.
            if (macroDirectory == null) {
                macroDirectory = ".";
            }
            macroChooser.setCurrentDirectory(new File(macroDirectory));
            // The subclass hook runs after the directory is set, so it can adjust the chooser
            // further, for example by preselecting a file.
            prepareMacroFileChooser(macroChooser);
            if (macroChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = macroChooser.getSelectedFile();
                // Cancelling the dialog or getting no file leaves the current selection untouched.
                if (file != null) {
                    setSelectedFile(file, true);
                }
                file = null;
            }
        }
    }

    /**
     * Rebuilds the combo from the beforeFileAdding entries followed by one entry per macro file,
     * then restores the previous selection when an equal entry is still there, in which case
     * nothing is transmitted. Otherwise updateSelectedMacro may choose an entry, and whatever ends
     * up selected is handed to transmitMacro. An empty result shows the no-data text, which
     * becomes the selection and is transmitted too.
     */
    protected void updateMacroComboContent() {
        Object selectedItem = null;
        boolean selectionChanged = true;
        synchronized (contentLock) {
            // Every item listener is detached during the rebuild, so removeAllItems, addItem and
            // setSelectedIndex cause no itemStateChanged calls; the same array is re-attached
            // afterwards.
            ItemListener[] listeners = macroCombo.getItemListeners();
            if (listeners != null) {
                for (ItemListener listener : listeners) {
                    if (listener != null) {
                        macroCombo.removeItemListener(listener);
                    }
                }
            }
            Object previous = macroCombo.getSelectedItem();
            macroCombo.removeAllItems();
            beforeFileAdding();
            File[] macroFiles = getMacroFiles();
            if ((macroFiles != null) && (macroFiles.length > 0)) {
                for (File macroFile : macroFiles) {
                    macroCombo.addItem(getMacroComboData(macroFile));
                }
            }
            // The count includes anything beforeFileAdding inserted, so a subclass entry alone is
            // enough to skip the no-data text.
            if (macroCombo.getItemCount() != 0) {
                int index = -1;
                for (int i = 0; i < macroCombo.getItemCount(); i++) {
                    if (ObjectUtils.sameObject(previous, macroCombo.getItemAt(i))) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    macroCombo.setSelectedIndex(index);
                    selectionChanged = false;
                } else {
                    updateSelectedMacro();
                }
            } else {
                // The placeholder keeps the combo from being empty; subclasses tell it apart
                // because it is not a File.
                macroCombo.addItem(getNoDataText());
            }
            if (listeners != null) {
                for (ItemListener listener : listeners) {
                    if (listener != null) {
                        macroCombo.addItemListener(listener);
                    }
                }
            }
            // Read inside the lock so the value handed on matches the content just built.
            selectedItem = macroCombo.getSelectedItem();
        }
        // Called after the synchronized block, so the event-thread work does not run while this
        // thread holds contentLock.
        invokeLaterInEDT(selectionChanged, selectedItem);
    }

    /**
     * Sets selected macro when necessary
     */
    protected void updateSelectedMacro() {
        // nothing to do
    }

    /**
     * If transmission is interrupted, the interrupt status is kept; if it throws, the error is rethrown.
     */
    private void invokeLaterInEDT(boolean selectionChanged, Object selectedItem) {
        // When the previous selection was kept, nothing is sent, so a plain refresh does not
        // notify again.
        if (selectionChanged) {
            try {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        // lastItem is set first, so a SELECTED event that transmitMacro causes for
                        // the same item is treated as a repeat by itemStateChanged.
                        lastItem = selectedItem;
                        transmitMacro(selectedItem);
                    }
                };
                GUIUtilities.invokeInEDTAndWait(runnable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // The cause is unwrapped so the IllegalStateException carries the exception that
                // transmitMacro actually threw.
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The children can still be null when this runs before initComponents, for example from
        // the superclass constructor.
        if ((macroLabel != null) && (browseButton != null)) {
            macroLabel.setBackground(bg);
            browseButton.setBackground(bg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Same guard as setBackground; the combo and button follow the panel's enabled state once
        // they exist.
        if ((macroCombo != null) && (browseButton != null)) {
            macroCombo.setEnabled(enabled);
            browseButton.setEnabled(enabled);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        selectAFile();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events from the combo count, so the DESELECTED half of each change is
        // ignored, and an item equal to lastItem is dropped so the same macro is not transmitted
        // twice.
        if ((e != null) && (e.getSource() == macroCombo) && (e.getStateChange() == ItemEvent.SELECTED)
                && !ObjectUtils.sameObject(e.getItem(), lastItem)) {
            lastItem = e.getItem();
            transmitMacro(e.getItem());
        }
    }

    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    @Override
    public void setFile(File file) {
        // A file pushed in by a mediator is applied without an event, so the change is not echoed
        // back to mediators.
        setSelectedFile(file, false);
    }

    @Override
    public boolean isSelected() {
        // The boolean target state is the panel's enabled state; setSelected(false) disables both
        // the combo and the button.
        return isEnabled();
    }

    public void setSelected(boolean selected) {
        setEnabled(selected);
    }

}
