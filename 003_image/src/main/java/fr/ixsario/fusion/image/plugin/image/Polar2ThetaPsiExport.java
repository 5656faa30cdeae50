/*
 * Runs the Polar2ThetaPsi export as a macro command. doRun casts the processor built by
 * createProcessor, then reads a psi step and an output path from the comma-separated argument. It
 * then calls exportPolar2ThetaPsi with those values. createEditPanel supplies the panel used to
 * edit the parameters. Parse failures are logged to the image viewer; the base class receives them
 * through the log helpers.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.APolar2ThetaPsiExportProcessor;
import fr.ixsario.fusion.image.processor.image.Polar2ThetaPsiExportProcessor;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.panel.Polar2ThetaPsiExportPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;

import ij.process.ImageProcessor;

import java.util.logging.Level;

public class Polar2ThetaPsiExport extends AbstractImagePlugin {

    /**
     * Message template handed to parseDouble together with the current psi step when the psiStep
     * entry is read.
     */
    protected static final String PSI_STEP_ERROR = "Failed to parse psi step. Using %s instead";

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of another type throws ClassCastException here, which the generic catch
            // below logs as a failure of this command.
            APolar2ThetaPsiExportProcessor processor = (APolar2ThetaPsiExportProcessor) proc;
            if (processor != null) {
                String path = null;
                // Default step kept whenever the argument has no psiStep entry or no valid
                // argument is given at all.
                double psiStep = 1;
                if (isValidArgument()) {
                    // Parentheses are stripped wherever they appear, then the text is split on
                    // commas, so "(a,b)" gives the two entries "a" and "b".
                    String[] values = argument.replace("(", "").replace(")", "").split(",");
                    if (values != null) {
                        String[] parameter;
                        String name, value;
                        for (int index = 0; index < values.length; index++) {
                            parameter = recoverParameter(values[index]);
                            // Entries that recoverParameter does not turn into exactly a name and
                            // a value are skipped. Names match without regard to case, and a
                            // repeated name overwrites the earlier value.
                            if ((parameter != null) && (parameter.length == 2)) {
                                name = parameter[0];
                                value = parameter[1];
                                if ("psiStep".equalsIgnoreCase(name)) {
                                    // psiStep
                                    psiStep = parseDouble(value, psiStep, PSI_STEP_ERROR, imageViewer);
                                }
                                else if ("path".equalsIgnoreCase(name)) {
                                    // path
                                    path = value;
                                }
                            }
                        }
                    }
                }
                else {
                    // The export still runs after this warning, with a null path and the default
                    // step of 1.
                    logOldMacroWarningMessage(processor);
                }
                // path stays null unless the argument named it; the processor receives whatever
                // was collected.
                processor.exportPolar2ThetaPsi(path, psiStep);
            }
        }
        catch (NumericalComputingException e) {
            // Numerical errors are logged with only their message, while any other exception is
            // logged with the command name and the exception itself.
            log(imageViewer, Level.SEVERE, e.getMessage());
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, (getCommandName() + " failed"), ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        // Tells the base class that this command expects an argument, although doRun still runs
        // when none is valid.
        return true;
    }

    @Override
    public String getCommandName() {
        return "Polar2ThetaPsiExport";
    }

    @Override
    public IProcessor createProcessor() {
        return new Polar2ThetaPsiExportProcessor();
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new Polar2ThetaPsiExportPanel(applicationId, messageManager);
    }

}
