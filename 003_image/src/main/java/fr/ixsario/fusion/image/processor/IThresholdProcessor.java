package fr.ixsario.fusion.image.processor;

/**
 * A {@link IProcessor} that will set threshold values.
 * 
 */
public interface IThresholdProcessor extends IProcessor {

    public static final String MINIMUM = "minimum";
    public static final String MAXIMUM = "maximum";

    /**
     * The minimum bound comes first, then the maximum bound.
     */
    public void threshold(double minimum, double maximum);

}
