// Stand-in for the outside library fr.ixsario.image.operation (command-line image operations): the
// base of an operation that combines each image with an image of another file.
package fr.ixsario.image.operation;

import java.util.Arrays;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.data.FlatData;

/**
 * An operation that combines each image with an image of another NeXus file (or of the same one).
 * <p>
 * Command line: <code>INPUT OUTPUT OTHER [OTHER_IMAGE] [IMAGES]</code>: <code>OTHER</code> is the
 * other file; <code>OTHER_IMAGE</code>, given when {@link #isContextIndexInArguments()}, is the
 * stack position (<code>{i,j}</code>) of the image of <code>OTHER</code> used for every image;
 * otherwise each image is combined with the image at the same position in <code>OTHER</code>. The
 * other image is given to {@link #doOperation(FlatData, Object)} as its values, row-major, and
 * must have the size of the images. The context values written are those of each image.
 * </p>
 */
public abstract class TwoImagesOperation extends StackCompatibleImageOperation<double[]> {

    private String otherSource;
    private ScanData otherScan;

    @Override
    protected int getMaxArgumentCount() {
        return isContextIndexInArguments() ? 5 : 4;
    }

    @Override
    protected String getArgumentsUsage() {
        return isContextIndexInArguments() ? " OTHER OTHER_IMAGE" : " OTHER";
    }

    @Override
    protected Accumulator extractOtherDataAndBufferContext(String[] args, int argIndex, String defaultErrorMessage,
            ScanData scanData, int[] position, int[] stackShape, int[] imageSize, boolean singleImage)
            throws ImageOperationException {
        bufferContext(singleImage, scanData, position);
        int index = argIndex;
        if (index >= args.length) {
            throw generateArgumentException(null);
        }
        String source = args[index++];
        if (otherScan == null || !source.equals(otherSource)) {
            otherScan = readScan(source);
            otherSource = source;
        }
        int[] otherPosition;
        if (isContextIndexInArguments()) {
            if (index >= args.length) {
                throw generateArgumentException(null);
            }
            otherPosition = parsePosition(args[index++], otherScan.getStackShape());
        } else {
            otherPosition = position;
        }
        FlatData other = otherScan.getImageROIAt(0, 0, -1, -1, otherPosition);
        if (other == null) {
            throw new ImageOperationException("Cannot read the image " + Arrays.toString(otherPosition) + " of "
                    + source);
        }
        if (!Arrays.equals(other.getRealShape(), imageSize)) {
            throw new ImageOperationException("The image of " + source + " is " + Arrays.toString(other.getRealShape())
                    + ", not " + Arrays.toString(imageSize));
        }
        return new Accumulator(this, index, other.getValue());
    }
}
