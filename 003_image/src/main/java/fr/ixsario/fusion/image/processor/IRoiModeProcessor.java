package fr.ixsario.fusion.image.processor;

import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;

/**
 * A {@link IProcessor} that will use ROIs
 * 
 */
public interface IRoiModeProcessor extends IProcessor, RoiGenerator {

}
