// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): converts an index into the value of an array at that index.
package fr.ixsario.comete.definition.util;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.array.INumberArrayTarget;

import java.lang.reflect.Array;

/**
 * Converts an index into the value an array holds at that index; between two indexes the value is
 * interpolated linearly. Values outside the array, or a missing array, give NaN.
 */
public class ArrayPositionConvertor extends AbstractValueConvertor implements IPiecewiseAffineValueConvertor,
        INumberArrayTarget {

    protected final TargetDelegate targetDelegate;
    protected volatile Object positions;
    protected volatile boolean piecewiseAffine;

    public ArrayPositionConvertor() {
        super();
        targetDelegate = new TargetDelegate();
        piecewiseAffine = true;
    }

    @Override
    public boolean isPiecewiseAffine() {
        return piecewiseAffine;
    }

    @Override
    public void setPiecewiseAffine(boolean piecewiseAffine) {
        this.piecewiseAffine = piecewiseAffine;
        warnListeners();
    }

    @Override
    public boolean isValid() {
        Object array = positions;
        return (array != null) && (Array.getLength(array) > 0);
    }

    protected double valueAt(Object array, int index) {
        double result = Double.NaN;
        if ((array != null) && (index > -1) && (index < Array.getLength(array))) {
            Object value = Array.get(array, index);
            if (value instanceof Number) {
                result = ((Number) value).doubleValue();
            }
        }
        return result;
    }

    @Override
    public double convertValue(double value) {
        Object array = positions;
        double result;
        if ((array == null) || Double.isNaN(value)) {
            result = Double.NaN;
        } else if (piecewiseAffine) {
            int index = (int) Math.floor(value);
            double ratio = value - index;
            result = valueAt(array, index);
            if (ratio != 0) {
                result = result + ratio * (valueAt(array, index + 1) - result);
            }
        } else {
            result = valueAt(array, (int) Math.round(value));
        }
        return result;
    }

    @Override
    public Object getNumberArray() {
        return positions;
    }

    @Override
    public void setNumberArray(Object value) {
        positions = ((value != null) && value.getClass().isArray()) ? value : null;
        warnListeners();
    }

    /**
     * Takes the first row of a flat matrix as positions.
     */
    public void setFlatNumberMatrix(Object value, int width, int height) {
        if ((value != null) && value.getClass().isArray() && (width > 0) && (Array.getLength(value) >= width)) {
            Object row = Array.newInstance(value.getClass().getComponentType(), width);
            System.arraycopy(value, 0, row, 0, width);
            setNumberArray(row);
        } else {
            setNumberArray(null);
        }
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
