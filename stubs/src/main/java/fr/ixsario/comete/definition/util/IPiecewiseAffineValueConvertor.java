// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): value convertor made of affine pieces.
package fr.ixsario.comete.definition.util;

/**
 * An {@link IValueConvertor} that, when piecewise affine, interpolates linearly between the values
 * it knows at integer positions.
 */
public interface IPiecewiseAffineValueConvertor extends IValueConvertor {

    public boolean isPiecewiseAffine();

    public void setPiecewiseAffine(boolean piecewiseAffine);
}
