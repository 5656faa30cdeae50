/*
 * Lets the user pick a single macro file, keeps it in currentSelectedFile and reports each change
 * to mediators as a FileInformation. Choosing a file from another directory moves the panel to
 * that directory and refills the combo, while directories themselves are refused. Combo picks
 * arrive through transmitMacro, and browse or mediator picks arrive through setSelectedFile.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro;

import fr.ixsario.data.target.information.FileInformation;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

public class BrowseMacroFilePanel extends AbstractBrowseMacroPanel {
    
    private static final long serialVersionUID = 7969927579905757850L;

    /**
     * Null means no file; it is also what computeFileToSelect proposes after a directory change.
     */
    protected File currentSelectedFile = null;
    
    public BrowseMacroFilePanel(String macroDirectory, MessageManager messageManager) {
        super(macroDirectory, messageManager);
    }

    @Override
    public JButton getBrowseButton() {
        return browseButton;
    }

    @Override
    protected void prepareMacroFileChooser(JFileChooser fc) {
        fc.setSelectedFile(currentSelectedFile);
    }

    public String getSelectedFilePath() {
        String result;
        if (currentSelectedFile == null) {
            result = null;
        } else {
            result = currentSelectedFile.getAbsolutePath();
        }
        return result;
    }
    
    @Override
    protected File computeFileToSelect() {
        return currentSelectedFile;
    }

    @Override
    protected void setSelectedFile(File file, boolean withEvent) {
        if (!ObjectUtils.sameObject(file, currentSelectedFile)) {
            File tmp = currentSelectedFile;
            currentSelectedFile = file;
            // A directory is refused by restoring the previous file, and nothing else runs.
            if ((file != null) && (file.isDirectory())) {
                currentSelectedFile = tmp;
            }
            else {
                // The panel's own listener is detached while the combo is moved in code, so that
                // move is not transmitted back into this method.
                macroCombo.removeItemListener(this);
                if (currentSelectedFile == null) {
                    macroCombo.setSelectedItem(getNoDataText());
                }
                else {
                    String path = file.getParentFile().getAbsolutePath();
                    if (ObjectUtils.sameObject(path, macroDirectory)) {
                        macroCombo.setSelectedItem(file);
                    } else {
                        // A file outside the shown directory switches the panel to its parent and
                        // rebuilds the combo before selecting the file.
                        macroDirectory = path;
                        updateMacroComboContent();
                        macroCombo.setSelectedItem(file);
                    }
                }
                macroCombo.addItemListener(this);
                revalidate();
                repaint();
                if (withEvent) {
                    // Mediators receive the new file, which can be null.
                    targetDelegate.warnMediators(new FileInformation(this, file));
                }
            }
        }
    }

    @Override
    protected void transmitMacro(Object selectedItem) {
        if (selectedItem instanceof File) {
            setSelectedFile((File) selectedItem, true);
        }
    }

    @Override
    protected void updateSelectedMacro() {
        // Selects the File entry with the latest modification time; for example, entries at 100
        // and 300 select the second. Non-File entries such as the no-data text are skipped, and a
        // combo with no File entry keeps its selection.
        File selected = null;
        long lastModified = Long.MIN_VALUE;
        for (int i = 0; i < macroCombo.getItemCount(); i++) {
            Object item = macroCombo.getItemAt(i);
            if (item instanceof File) {
                File file = (File) item;
                long modif = file.lastModified();
                if (modif > lastModified) {
                    selected = file;
                    lastModified = modif;
                }
            }
        }
        if (selected != null) {
            macroCombo.setSelectedItem(selected);
        }
    }

}
