/*
 * Lists the macro files that can be used on a fit axis. It takes the superclass's file list and
 * keeps only the files that load as a Macro and pass ImProFitUtils.isValidAxisMacro, with a null
 * entry placed ahead of them. The browse button is hidden, so only the files found in the
 * configured directory are offered.
 */
package fr.ixsario.fusion.image.view.panel.fit;

import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseMacroFilePanel;
import fr.ixsario.ij.macro.Macro;
import fr.ixsario.ij.macro.exception.MacroHeaderException;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Panel allowing to browse in available macros for a fit axis
 */
public class FitAxisBrowseMacroPanel extends BrowseMacroFilePanel {

    private static final long serialVersionUID = -4682239970838338610L;

    public FitAxisBrowseMacroPanel(String macroDirectory, MessageManager messageManager) {
        super(macroDirectory, messageManager);
        setBackground(Color.WHITE);
        browseButton.setVisible(false);
    }

    @Override
    protected String getNoDataText() {
        return messageManager.getMessage("ImPro.Fit.Axis.Macro.None");
    }

    @Override
    protected File[] getMacroFiles() {
        File[] files = super.getMacroFiles();
        if (files != null) {
            List<File> fileList = new ArrayList<File>();
            // The leading null is added whenever the superclass returns a list, so the result then
            // has at least one element even when no file qualifies. Files whose header fails to
            // parse are skipped without any message.
            fileList.add(null);
            for (File file : files) {
                try {
                    if ((file != null) && (ImProFitUtils.isValidAxisMacro(new Macro(file.getAbsolutePath())))) {
                        fileList.add(file);
                    }
                } catch (MacroHeaderException e) {
                    // nothing to do: file is not a macro
                }
            }
            files = fileList.toArray(new File[fileList.size()]);
            fileList.clear();
        }
        return files;
    }

}
