/*
 * Rescales every pixel of an image with F(x)=a*x+b, reading a and b from the next two command-line
 * arguments. While parsing them, it also scales the exposure time at the current scan position by
 * a, so the stored context follows the rescaled intensities.
 */
package fr.ixsario.image.linear;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.image.operation.StackCompatibleImageOperation;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.NumberArrayUtils;

/**
 * An {@link ImageOperation} that applies the following linear function:<br>
 * <code>F(x)=a*x+b</code><br>
 * where
 * <ul>
 * <li><code>a</code> is the first argument, a {@link Double}</li>
 * <li><code>b</code> is the second argument, a {@link Double}</li>
 * </ul>
 */
public class ImageLinearFunction extends StackCompatibleImageOperation<double[]> {

    @Override
    protected FlatData doOperation(FlatData firstData, double[] otherData) {
	double a = otherData[0];
	double b = otherData[1];
	// The extracted array is rewritten and returned, keeping the input's real shape; for example,
	// a=2 and b=1 turn 3 into 7.
	double[] value = NumberArrayUtils.extractDoubleArray(firstData.getValue(), true);
	int index = 0;
	for (double val : value) {
	    value[index++] = a * val + b;
	}
	return new FlatData(firstData.getRealShape(), value);
    }

    @Override
    protected int getMaxArgumentCount() {
	return 5;
    }

    @Override
    protected Accumulator extractOtherDataAndBufferContext(String[] args, int argIndex, String defaultErrorMessage,
	    ScanData scanData, int[] position, int[] stackShape, int[] imageSize, boolean singleImage)
	    throws ImageOperationException {
	bufferContext(singleImage, scanData, position);
	double a;
	try {
	    // The post-increment has already moved argIndex past this argument, so the error reports
	    // args[argIndex - 1], the text that failed to parse.
	    a = Double.parseDouble(args[argIndex++]);
	} catch (Exception e) {
	    throw generateArgumentException(args[argIndex - 1]);
	}
	double b;
	try {
	    b = Double.parseDouble(args[argIndex++]);
	} catch (Exception e) {
	    throw generateArgumentException(args[argIndex - 1]);
	}
	IAcquisitionDataManager manager = scanData.getAcquisitionDataManager();
	if (manager != null) {
	    double exposureTime = CDMABoxUtils.getDoubleValueAt(manager.getExposureTime(), position);
	    // A NaN exposure time is not stored; otherwise a value of 0.5 with a=2 is stored as 1.0.
	    if (!Double.isNaN(exposureTime)) {
		exposureTime *= a;
		contextMap.put("exposureTime", exposureTime);
	    }
	}
	// The returned index points at the first argument after a and b.
	return new Accumulator(this, argIndex, new double[] { a, b });
    }

    /**
     * The main method of this {@link ImageLinearFunction}
     */
    public static void main(String[] args) {
	new ImageLinearFunction().run(args, true);
    }

}
