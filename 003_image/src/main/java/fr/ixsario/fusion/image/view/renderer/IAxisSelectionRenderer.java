package fr.ixsario.fusion.image.view.renderer;

/**
 * An interface for components that use an axis selection renderer
 */
public interface IAxisSelectionRenderer {

    public static final String X = "X";
    public static final String Y1 = "Y1";
    public static final String Y2 = "Y2";
    /**
     * NONE is the empty string; NONE_ALT is a visible alternative text.
     */
    public static final String NONE = "";
    public static final String NONE_ALT = "---";

}
