package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Averages spectra on their joined scales. The error of each averaged point is the standard error
 * of the averaged values (variance error).
 */
public class AverageSpectraWithVarianceError extends AMergeSpectra {

    protected static final String NAME = "AverageWithVarianceError";

    public AverageSpectraWithVarianceError(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, String defaultScaleName) {
        // errors computed from the values, no weights
        super(applicationId, messageManager, userMacrosManager, defaultScaleName, false, false);
    }

    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    public AverageSpectraWithVarianceError clone() {
        return (AverageSpectraWithVarianceError) super.clone();
    }

}
