// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that sets a sector.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.definition.widget.util.AngularSector;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.definition.widget.util.MathematicSectorException;
import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the sector of the image from its text form (see MathematicSector#toString(double[])); a
 * relative centre is taken from the beam point: run("setSector", "type=AngularSector ...").
 */
public class SetSectorPlugin extends CometePlugInFilter {

    public static final String COMMAND_NAME = "setSector";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        if ((viewer != null) && (argument != null) && !argument.trim().isEmpty()) {
            List<Class<? extends MathematicSector>> classes = new ArrayList<Class<? extends MathematicSector>>();
            ImageViewer imageViewer = recoverImageViewer();
            if (imageViewer != null) {
                classes.addAll(imageViewer.getSectorClasses());
            }
            if (!classes.contains(AngularSector.class)) {
                classes.add(AngularSector.class);
            }
            try {
                viewer.setSector(MathematicSector.parse(argument, viewer.getBeamPoint(), classes));
            } catch (MathematicSectorException e) {
                Logger.getLogger(viewer.getApplicationId() == null ? getClass().getName() : viewer.getApplicationId())
                        .log(Level.WARNING, "Cannot set sector " + argument, e);
            }
        }
    }
}
