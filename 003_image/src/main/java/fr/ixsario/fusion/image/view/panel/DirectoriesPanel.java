/*
 * Stacks directory-chooser fields in a single GridBagLayout column, one per row, and keeps them in
 * the editors array. Once addEditor has run, a glue component sits on the last row and takes the
 * spare space. Validation checks every field's text against the file system. apply and cancel pass
 * send or cancel to each editor through GUIUtilities.invokeInEDT.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.CancelableFileBrowserFieldButton;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.Icon;

public class DirectoriesPanel extends ParametersPanel {

    private static final long serialVersionUID = -1596677956600585152L;
    
    /**
     * Holds the editors in row order; addEditor grows it by one element per call.
     */
    private CancelableFileBrowserFieldButton[] editors;
    private final Component glue;

    public DirectoriesPanel(MessageManager messageManager, CancelableFileBrowserFieldButton... editors) {
        super(messageManager, new GridBagLayout());
        for (CancelableFileBrowserFieldButton editor : editors) {
            doAddEditor(editor);
        }
        // The glue is not added to the layout here, so it only appears once addEditor places it.
        glue = Box.createGlue();
        this.editors = editors;
    }

    public void addEditor(CancelableFileBrowserFieldButton editor) {
        if (editor != null) {
            // The glue comes out first so the new editor takes its row, then goes back one row
            // lower. For example, with two editors and the glue there are 3 components; after
            // removing the glue the editor gets gridy 2 and the glue gets gridy 3.
            remove(glue);
            doAddEditor(editor);
            GridBagConstraints glueConstraints = new GridBagConstraints();
            glueConstraints.fill = GridBagConstraints.BOTH;
            glueConstraints.gridx = 0;
            glueConstraints.gridy = getComponentCount();
            glueConstraints.weightx = 1;
            glueConstraints.weighty = 1;
            glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
            glueConstraints.gridheight = GridBagConstraints.REMAINDER;
            add(glue, glueConstraints);
            editors = Arrays.copyOf(editors, editors.length + 1);
            editors[editors.length - 1] = editor;
        }
    }
    
    protected void doAddEditor(CancelableFileBrowserFieldButton editor) {
        if (editor != null) {
            GridBagConstraints editorConstraints = new GridBagConstraints();
            editorConstraints.fill = GridBagConstraints.HORIZONTAL;
            editorConstraints.gridx = 0;
            // gridy equals the current component count, so each editor lands on the next free row.
            // weighty 0 keeps editors from stretching, and the 5-pixel bottom inset spaces them
            // apart.
            editorConstraints.gridy = getComponentCount();
            editorConstraints.weightx = 1;
            editorConstraints.weighty = 0;
            editorConstraints.insets = new Insets(0, 0, 5, 0);
            add(editor, editorConstraints);
        }
    }
    
    @Override
    public boolean validatePanel() {
        boolean valid = true;
        // Every editor is checked rather than stopping at the first failure, so each bad field
        // gets marked.
        for (CancelableFileBrowserFieldButton editor : editors) {
            String path = editor.getText();
            // A null path, a missing path or a path to a plain file fails. The field text is
            // replaced by the error message, so the user sees which entry is wrong.
            if (path == null || !(new File(path).isDirectory())) {
                valid = false;
                editor.setText(messageManager.getMessage("ImPro.Error"));
            }
        }
        return valid;
    }

    @Override
    public void apply() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (CancelableFileBrowserFieldButton editor : editors) {
                    editor.send();
                }
            }
        };
        // GUIUtilities.invokeInEDT is given the work so the editors change on the Swing event
        // thread.
        GUIUtilities.invokeInEDT(runnable);
    }
    
    @Override
    public void cancel() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (CancelableFileBrowserFieldButton editor : editors) {
                    editor.cancel();
                }
            }
        };
        GUIUtilities.invokeInEDT(runnable);
    }
    
    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.File.Directories");
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.File.Directories");
    }

}
