/*
 * ROI generator tied to a viewer that fixes its contrast mode to ImageViewer.CONTRAST_DEFAULT and
 * leaves the rest to AutoFocus595RoiGenerator.
 */
package fr.ixsario.fusion.image.view.image;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.util.AutoFocus595RoiGenerator;

public class FoxtrotAutoFocusRoiGenerator extends AutoFocus595RoiGenerator{

        public FoxtrotAutoFocusRoiGenerator(ImageViewer viewer, String text, String description) {
            super(viewer, text, description, ImageViewer.CONTRAST_DEFAULT);
        }

}
