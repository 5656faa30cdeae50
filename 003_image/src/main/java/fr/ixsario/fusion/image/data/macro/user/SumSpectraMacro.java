/*
 * Sums the spectra of a single input list by delegating to the inherited
 * AMergeSpectra.mergeSpectra. initParameters places the input list at parameter index 0, and
 * initResults places an empty output list at results index 0; run reads its input by that
 * position. The overrides of getDefaultOperationName and getNameExtension give the inherited merge
 * logic "(Global)Sum" and "Sum".
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;

/**
 * The {@link SumSpectraMacro} sum some Spectra element and create a {@link MacroInteractableList}<{@link DoubleSpectrumMacroElement}> as result.
 * 
 */
public class SumSpectraMacro extends AMergeSpectra {

    /**
     * The macro name.
     */
    protected static final String SUM_SPECTRA_NAME = "Sum";
    protected static final String SUM_SPECTRA_SHORTNAME = "Sum";
    protected static final String SUM_SPECTRA_DESCRIPTION = "resulting sums";
    protected static final String INPUT_DESCRIPTION = "spectra to sum";
    protected static final String INPUT_SHORT_NAME = "Sum";
    protected static final String INPUT_NAME = "Input";
    /**
     * Evaluates to "(Global)Sum", since the prefix is joined directly to SUM_SPECTRA_NAME.
     */
    protected static final String DEFAULT_OPERATION_NAME = "(Global)" + SUM_SPECTRA_NAME;

    public SumSpectraMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager,
            String defaultScaleName) {
        super(applicationId, messageManager, userMacrosManager, defaultScaleName, true, false, false, true);
    }

    @Override
    protected String buildMacroName() {
        return SUM_SPECTRA_NAME;
    }

    @Override
    public SumSpectraMacro clone() {
        // Narrows the return type so callers get a SumSpectraMacro without a cast of their own.
        return (SumSpectraMacro) super.clone();
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        boolean[] boolParameters = { true, false };
        int[] indexesParametersToHide = { 0 };
        initializeParameters(boolParameters, null, indexesParametersToHide);
        /********* initialize parameter(s) *******/
        StringBuilder inputDescription = new StringBuilder();
        // INPUT_DESCRIPTION is passed to the message manager as a lookup key, and the returned
        // text becomes the input list's description.
        inputDescription.append(messageManager.getMessage(INPUT_DESCRIPTION));
        MacroInteractableList<DoubleSpectrumMacroElement> spectraToSum = new MacroInteractableList<>(
                inputDescription.toString(), INPUT_SHORT_NAME, INPUT_NAME, MacroElementType.SPECTRUM_FLOAT);
        spectraToSum.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        // The single input parameter sits at index 0, the position run casts from.
        parameters = new MacroInteractable[] { spectraToSum };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        /********* initialize result(s) *******/
        MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = new MacroInteractableList<>(
                SUM_SPECTRA_DESCRIPTION, SUM_SPECTRA_SHORTNAME, SUM_SPECTRA_NAME, MacroElementType.SPECTRUM_FLOAT);
        joinedSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        results = new MacroInteractable[] { joinedSpectra };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0];
        // run does no arithmetic itself; it passes the list at parameter index 0 and the flag true
        // to the inherited mergeSpectra.
        mergeSpectra(spectraToMerge, true);
    }

    @Override
    protected String getDefaultOperationName() {
        return DEFAULT_OPERATION_NAME;
    }

    @Override
    protected String getNameExtension() {
        // The same short name "Sum" serves as both the result list's short name and the name
        // extension.
        return SUM_SPECTRA_SHORTNAME;
    }

}
