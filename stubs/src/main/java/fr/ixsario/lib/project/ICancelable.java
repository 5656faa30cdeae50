// Stand-in for the outside library fr.ixsario.lib.project (general utilities): written from its callers.
package fr.ixsario.lib.project;

/**
 * Something whose work can be canceled.
 */
public interface ICancelable {

    /**
     * @return Whether the work was asked to stop
     */
    public boolean isCanceled();

    /**
     * Asks the work to stop, or lets it go on again.
     *
     * @param canceled Whether to cancel
     */
    public void setCanceled(boolean canceled);

}
