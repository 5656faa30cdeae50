package fr.ixsario.fusion.image.view.scale;

/**
 * Base of the {@link IViewScale}s: scales of the same class are equal.
 */
public abstract class AbstractViewScale implements IViewScale {

    public AbstractViewScale() {
        super();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj == this) || ((obj != null) && (obj.getClass() == getClass()));
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

}
