/*
 * Helpers for mask processors that turn pixel positions into row-major indices and set those
 * indices masked (false) or unmasked (true), ignoring any position outside the image.
 */
package fr.ixsario.fusion.image.processor.mask;

import fr.ixsario.fusion.image.processor.AbstractProcessor;

/**
 * Abstract class for {@link IMaskProcessor} that provides mask modification
 * methods
 * 
 * 
 */
public abstract class AbstractMaskProcessor extends AbstractProcessor {

    protected int getCoordinate(int x, int y, int dimX, int dimY) {
        // Example: with dimX 4, the position (x=1, y=2) gives 9, and any out-of-bounds position
        // gives -1.
        return x > -1 && x < dimX && y > -1 && y < dimY ? y * dimX + x : -1;
    }

    protected void maskCoordinates(boolean[] mask, int... coordinates) {
        for (int i : coordinates) {
            if (i > -1 && i < mask.length) {
                mask[i] = false;
            }
        }
    }

    protected void unMaskCoordinates(boolean[] mask, int... coordinates) {
        for (int i : coordinates) {
            if (i > -1 && i < mask.length) {
                mask[i] = true;
            }
        }
    }

}
