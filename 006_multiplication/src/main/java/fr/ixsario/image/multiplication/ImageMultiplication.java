/*
 * Multiplies two images element by element and returns the product with the first image's shape.
 */
package fr.ixsario.image.multiplication;

import fr.ixsario.image.operation.TwoImagesOperation;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.NumberArrayUtils;

public class ImageMultiplication extends TwoImagesOperation {

    protected boolean isContextIndexInArguments() {
        return true;
    }

    @Override
    protected FlatData doOperation(FlatData firstData, double[] otherData) {
        double[] value = NumberArrayUtils.extractDoubleArray(firstData.getValue(), true);
        for (int i = 0; i < value.length; i++) {
            // Each element is scaled by the same index of otherData, which needs at least
            // value.length entries; for example [2, 3] times [4, 0.5] gives [8, 1.5].
            value[i] *= otherData[i];
        }
        return new FlatData(firstData.getRealShape(), value);
    }

    public static void main(String[] args) {
        new ImageMultiplication().run(args, true);
    }
}
