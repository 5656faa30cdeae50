/*
 * Edits, stores and runs macros kept as files in one directory, and records received commands into
 * the text area. setFile sets the directory, and refreshList fills the list with the file names
 * found there. Selecting a name loads that file into the text area, and the save, delete and new
 * actions all work from the current selection. While the record toggle is selected, text received
 * through setText is appended line by line on the event thread. Running a macro hands the area's
 * text to the MacroManager on its own thread.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Manages the macro files of the macro directory: lists them, shows and edits the selected one,
 * saves it, runs it on the current image, and records the commands done in the image viewer (each
 * text it receives while recording is added as a new line).
 */
public class MacrosPanel extends JPanel implements ITextTarget, ActionListener, ListSelectionListener {

    private static final long serialVersionUID = -2346418733530960812L;

    /**
     * Added to new macro names that do not already end with it, ignoring case.
     */
    protected static final String MACRO_EXTENSION = ".txt";

    protected final MessageManager messageManager;
    protected final MacroManager macroManager;
    protected final ImProImageViewer imageViewer;
    protected final DefaultListModel<String> macroListModel;
    protected final JList<String> macroList;
    protected final JTextArea macroArea;
    protected final JButton newButton, saveButton, deleteButton, runButton;
    protected final JToggleButton recordButton;
    /**
     * Volatile because refreshList may read it in a task posted from another thread. Null means no
     * directory: the list then stays empty, and saving with nothing selected does nothing.
     */
    protected volatile File directory;
    /**
     * The last text received through setText, stored whether or not recording is on.
     */
    protected volatile String lastText;

    public MacrosPanel(MessageManager messageManager, MacroManager macroManager, ImProImageViewer imageViewer) {
        super(new BorderLayout(5, 5));
        this.messageManager = messageManager;
        this.macroManager = macroManager;
        this.imageViewer = imageViewer;
        directory = null;
        lastText = null;
        macroListModel = new DefaultListModel<String>();
        macroList = new JList<String>(macroListModel);
        // Single selection, so getSelectedFile refers to at most one file.
        macroList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        macroList.addListSelectionListener(this);
        macroArea = new JTextArea();
        newButton = generateButton("ImPro.Image.Macro.New");
        saveButton = generateButton("ImPro.Image.Macro.Save");
        deleteButton = generateButton("ImPro.Image.Macro.Delete");
        runButton = generateButton("ImPro.Image.Macro.Run");
        recordButton = new JToggleButton(getMessage("ImPro.Image.Macro.Record"));
        recordButton.addActionListener(this);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttonPanel.add(newButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(runButton);
        buttonPanel.add(recordButton);
        // The list sits above the editor, and a resize weight of 0.3 gives the list 30% of any
        // extra height.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(macroList),
                new JScrollPane(macroArea));
        splitPane.setResizeWeight(0.3);
        add(splitPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    protected JButton generateButton(String key) {
        JButton button = new JButton(getMessage(key));
        button.addActionListener(this);
        return button;
    }

    protected String getMessage(String key) {
        // Without a message manager, the key itself is shown.
        return messageManager == null ? key : messageManager.getMessage(key);
    }

    /**
     * @param file The macro directory (a file stands for its directory).
     */
    public void setFile(File file) {
        File dir = file;
        // A file is replaced by its parent directory. A directory, or a path that does not exist,
        // is kept as given.
        if ((dir != null) && dir.isFile()) {
            dir = dir.getParentFile();
        }
        directory = dir;
        refreshList();
    }

    /**
     * Lists again the macro files of the directory, keeping the selection when it still exists.
     */
    public void refreshList() {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // The selection is read before the model is cleared, because clearing the model
                // removes it.
                String selected = macroList.getSelectedValue();
                macroListModel.clear();
                File dir = directory;
                // With no directory, or a null name array, the list is left empty.
                String[] names = dir == null ? null : MacroManager.getMacroFileNames(dir.getAbsolutePath());
                if (names != null) {
                    // Names are sorted in natural String order, so upper-case names come before
                    // lower-case ones.
                    java.util.Arrays.sort(names);
                    for (String name : names) {
                        macroListModel.addElement(name);
                    }
                }
                // Reselecting fires valueChanged, which reloads the file from disk into the text
                // area.
                if ((selected != null) && macroListModel.contains(selected)) {
                    macroList.setSelectedValue(selected, true);
                }
            }
        };
        // On the event thread the refresh runs at once, so callers such as saveMacro can select
        // the new entry right afterwards. From any other thread the refresh is posted.
        if (SwingUtilities.isEventDispatchThread()) {
            refresh.run();
        } else {
            SwingUtilities.invokeLater(refresh);
        }
    }

    public boolean isRecording() {
        return recordButton.isSelected();
    }

    /**
     * Stops recording and forgets the edited text.
     */
    public void reset() {
        // lastText is left as it is.
        recordButton.setSelected(false);
        macroList.clearSelection();
        macroArea.setText("");
    }

    protected File getSelectedFile() {
        String name = macroList.getSelectedValue();
        File dir = directory;
        // Null when nothing is selected or no directory is set.
        return (name == null) || (dir == null) ? null : new File(dir, name);
    }

    protected void loadSelectedMacro() {
        File file = getSelectedFile();
        if (file != null) {
            try {
                // The file is read as UTF-8, and the caret moves to the start so the top of the
                // macro is shown.
                macroArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                macroArea.setCaretPosition(0);
            } catch (IOException e) {
                Logger.getLogger(getApplicationId()).log(Level.SEVERE, "Failed to read macro " + file, e);
                // On a read error the selection is dropped, so a later save asks for a name
                // instead of writing to that file.
                macroList.clearSelection();
            }
        }
    }

    protected String getApplicationId() {
        String id = imageViewer == null ? null : imageViewer.getApplicationId();
        // Falls back to this class name as the logger name when the viewer or its id is missing.
        return id == null ? MacrosPanel.class.getName() : id;
    }

    protected void saveMacro() {
        File file = getSelectedFile();
        // With nothing selected, a new name is asked for. With a selection, the text overwrites
        // the selected file.
        if (file == null) {
            File dir = directory;
            // Without a directory, no dialog is shown and nothing is saved.
            String name = dir == null ? null
                    : JOptionPane.showInputDialog(this, getMessage("ImPro.Image.Macro.Name"));
            // A cancelled or blank name stops the save. For example, " scan " becomes scan.txt,
            // while Scan.TXT is kept as it is.
            if ((name != null) && !name.trim().isEmpty()) {
                name = name.trim();
                if (!name.toLowerCase().endsWith(MACRO_EXTENSION)) {
                    name += MACRO_EXTENSION;
                }
                file = new File(dir, name);
            }
        }
        if (file != null) {
            // On success the list is refreshed and the saved file is selected, which reloads the
            // saved text. On failure an error dialog is shown and the text stays in the area.
            if (macroManager.saveMacro(file.getAbsolutePath(), macroArea.getText())) {
                refreshList();
                macroList.setSelectedValue(file.getName(), true);
            } else {
                JOptionPane.showMessageDialog(this, getMessage("ImPro.Image.Macro.Save.Error"),
                        getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    protected void deleteMacro() {
        File file = getSelectedFile();
        if ((file != null) && (JOptionPane.showConfirmDialog(this, getMessage("ImPro.Image.Macro.Delete.Confirm"),
                getMessage("ImPro.Image.Macro.Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
            // The text is cleared only if the file was really deleted. The list is refreshed
            // either way, which drops the selection once the file is gone.
            if (file.delete()) {
                macroArea.setText("");
            }
            refreshList();
        }
    }

    protected void runMacro() {
        final String macro = macroArea.getText();
        // Blank text runs nothing. The text is read before the thread starts, and the macro runs
        // on its own thread so the panel is not blocked while it works.
        if ((macro != null) && !macro.trim().isEmpty()) {
            new Thread("Macro run") {
                @Override
                public void run() {
                    macroManager.runMacro(macro, null, false, true, true);
                }
            }.start();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e == null ? null : e.getSource();
        // New clears the selection first, so the next save asks for a name. The record toggle has
        // no branch here; its state is read through isRecording.
        if (source == newButton) {
            macroList.clearSelection();
            macroArea.setText("");
        } else if (source == saveButton) {
            saveMacro();
        } else if (source == deleteButton) {
            deleteMacro();
        } else if (source == runButton) {
            runMacro();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so the file is read once per selection change. A cleared
        // selection loads nothing and keeps the current text.
        if ((e != null) && !e.getValueIsAdjusting()) {
            loadSelectedMacro();
        }
    }

    @Override
    public String getText() {
        return lastText;
    }

    /**
     * Receives a command done in the image viewer: it is added to the macro text while recording.
     */
    @Override
    public void setText(final String text) {
        lastText = text;
        // Blank text, and any text received while not recording, is only stored.
        if ((text != null) && !text.trim().isEmpty() && isRecording()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // If the area holds text that does not end with a newline, one is added first,
                    // and the trimmed text then goes on its own line. For example, area text a
                    // with received text " b " gives a, a newline, b, and a final newline.
                    String current = macroArea.getText();
                    if (!current.isEmpty() && !current.endsWith("\n")) {
                        macroArea.append("\n");
                    }
                    macroArea.append(text.trim());
                    macroArea.append("\n");
                }
            });
        }
    }

    /**
     * The panel keeps no mediators, so adding and removing them does nothing.
     */
    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

}
