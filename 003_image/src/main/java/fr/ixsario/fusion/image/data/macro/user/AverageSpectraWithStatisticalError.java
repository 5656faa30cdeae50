package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Averages spectra on their joined scales. The error of each averaged point propagates the errors
 * of the averaged points (statistical error).
 */
public class AverageSpectraWithStatisticalError extends AMergeSpectra {

    protected static final String NAME = "AverageWithStatisticalError";

    public AverageSpectraWithStatisticalError(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, String defaultScaleName) {
        // errors joined, no weights
        super(applicationId, messageManager, userMacrosManager, defaultScaleName, true, false);
    }

    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    public AverageSpectraWithStatisticalError clone() {
        return (AverageSpectraWithStatisticalError) super.clone();
    }

}
