/*
 * Parses a macro argument such as "(minimum=a,maximum=b)" into two threshold bounds and hands them
 * to the threshold processor that each concrete subclass creates. doRun strips the parentheses,
 * splits on commas, reads each name=value pair with a case-insensitive name, and swaps the bounds
 * if they arrive reversed. If anything throws, it falls back to NaN bounds and an empty value
 * list. Subclasses can override threshold to use the raw values array alongside the two bounds.
 */
package fr.ixsario.fusion.image.plugin;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import ij.process.ImageProcessor;

public abstract class AbstractThresholdPlugin extends ImProPlugInFilter {

    /**
     * The %s receives the fallback value, which is the bound's current value: NaN unless the same
     * argument set it earlier.
     */
    protected static final String MINIMUM_ERROR = "Failed to parse threshold minimum. Using %s instead.";
    protected static final String MAXIMUM_ERROR = "Failed to parse threshold maximum. Using %s instead.";

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        // NaN marks a bound that the argument did not supply.
        double min = Double.NaN;
        double max = Double.NaN;
        String[] values;
        // This cast sits outside the try, so proc must be an IThresholdProcessor or null.
        IThresholdProcessor processor = (IThresholdProcessor) proc;
        try {
            if (isValidArgument()) {
                values = argument.replace(ARGUMENT_START, "").replace(ARGUMENT_END, "")
                        .split(ARGUMENT_SEPARATOR);
            } else {
                // An invalid or missing argument is treated as the old macro form: a warning is
                // logged and thresholding still runs, with NaN bounds.
                values = new String[0];
                logOldMacroWarningMessage(processor);
            }
            // A single entry with no comma sets only the named bound; the other stays NaN.
            if (values.length > 0) {
                String name;
                String value;
                String[] parameter;
                for (String val : values) {
                    // Entries that do not split into exactly two parts are skipped, for example
                    // "minimum=" (one part) or "a=b=c" (three parts). Names other than minimum and
                    // maximum are ignored.
                    parameter = recoverParameter(val);
                    if ((parameter != null) && (parameter.length == 2)) {
                        name = parameter[0];
                        value = parameter[1];
                        if ("minimum".equalsIgnoreCase(name)) {
                            // A repeated name keeps the later value, and an unparsable value keeps
                            // whatever the bound held before.
                            min = parseDouble(value, min, MINIMUM_ERROR, imageViewer);
                        } else if ("maximum".equalsIgnoreCase(name)) {
                            max = parseDouble(value, max, MAXIMUM_ERROR, imageViewer);
                        }
                    }
                }
                // "(minimum=10,maximum=2)" ends with min 2 and max 10. Any comparison with NaN is
                // false, so a missing bound never triggers the swap.
                if (max < min) {
                    double temp = min;
                    min = max;
                    max = temp;
                }
            }
        } catch (Exception e) {
            // Any exception discards all partial results, so threshold receives NaN bounds and no
            // values.
            values = new String[0];
            min = Double.NaN;
            max = Double.NaN;
        }
        // Runs even when no bound was parsed, leaving the processor to handle NaN.
        threshold(processor, min, max, values);
    }

    @Override
    protected boolean isArgumentMandatory() {
        // Because the argument is mandatory, isValidArgument accepts only a non-null argument
        // containing '='.
        return true;
    }

    @Override
    public abstract IThresholdProcessor createProcessor();

    /**
     * The default implementation ignores values and does nothing for a null processor.
     */
    protected void threshold(IThresholdProcessor processor, double min, double max,
            String[] values) {
        if (processor != null) {
            processor.threshold(min, max);
        }
    }

}
