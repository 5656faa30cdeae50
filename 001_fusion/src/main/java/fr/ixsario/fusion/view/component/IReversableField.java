package fr.ixsario.fusion.view.component;

/**
 * A field whose edition can be canceled, giving back its last valid value.
 */
public interface IReversableField {

    /**
     * Gives back the last valid value.
     */
    public void cancel();

}
