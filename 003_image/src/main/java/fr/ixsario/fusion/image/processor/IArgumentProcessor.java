package fr.ixsario.fusion.image.processor;

/**
 * {@link IProcessor} that needs an argument for doing its job.
 * 
 */
public interface IArgumentProcessor extends IProcessor {

    /**
     * Set the argument needed by this {@link IArgumentProcessor}
     * 
     * @param argument
     *            The argument needed. Depending on the implementation of this interface, can be null.
     */
    public void setArgument(String argument);

    /**
     * Returns an identifier for the argument of this {@link IArgumentProcessor}
     * 
     * @return A {@link String}. Most of the time, just append a "=" after it.
     */
    public String getArgumentIdentifier();

}
