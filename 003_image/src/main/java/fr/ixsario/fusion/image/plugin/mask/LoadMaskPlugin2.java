/*
 * Loads a mask file named by the plugin argument and applies it to the ROI image viewer. When the
 * load fails and the mask controller manages errors, an error dialog is shown once. The
 * controller's error handling is then switched off. The viewer is found through ImProUtils by the
 * recoverImageContext override.
 */
package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.LoadMaskPlugin;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;

import ij.process.ImageProcessor;

import javax.swing.JOptionPane;

public class LoadMaskPlugin2 extends LoadMaskPlugin {

    @Override
    public void run(ImageProcessor imageProcessor) {
        // A null or blank argument makes the run do nothing.
        if ((argument != null) && !argument.trim().isEmpty()) {
            IMaskedImageViewer imageViewer = recoverImageContext();
            if (imageViewer != null) {
                boolean done = false;
                // The whole argument is used as the file to load.
                Mask mask = imageViewer.getMaskController().loadMaskFile(argument);
                // done is false whenever setMask refuses the loaded mask.
                done = imageViewer.setMask(mask);
                boolean throwError = false;
                // A dialog is raised only while the controller manages errors. The flag is then
                // cleared, so later failures get no dialog from this method until something turns
                // the flag back on.
                if (!done && imageViewer.getMaskController().isManageErrors()) {
                    throwError = true;
                    if (imageViewer.getMaskController().isManageErrors()) {
                        imageViewer.getMaskController().setManageErrors(false);
                    } else {
                        throwError = false;
                    }
                }
                if (throwError) {
                    ImageViewer component = recoverImageViewer();
                    // These fixed texts are shown when the viewer is not an ImProImageViewer and
                    // so has no message bundle.
                    String title = "error";
                    String message = "Failed to load mask";
                    if (component instanceof ImProImageViewer) {
                        ImProImageViewer viewer = (ImProImageViewer) component;
                        title = viewer.getMessageManager().getMessage("ImPro.Error");
                        // Every %s in the localized text is replaced with the argument in single
                        // quotes.
                        message = viewer.getMessageManager()
                                .getMessage("ImPro.Error.View.Image.Mask")
                                .replace("%s", "'" + argument + "'");
                    }
                    // The dialog is modal and uses the viewer as its parent component.
                    JOptionPane.showMessageDialog(component, message, title, JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
