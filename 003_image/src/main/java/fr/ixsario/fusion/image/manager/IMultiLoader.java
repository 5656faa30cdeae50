package fr.ixsario.fusion.image.manager;

import fr.ixsario.data.target.scalar.INumberTarget;
import fr.ixsario.lib.project.ICancelable;

/**
 * Loads every image of the opened data, one after the other. Its number value is the time to wait
 * between two loads, in milliseconds.
 */
public interface IMultiLoader extends INumberTarget, ICancelable {

    /**
     * Loads every image, asking the given checker after each one whether to go on.
     * 
     * @param stepChecker The {@link IStepChecker}, may be <code>null</code>.
     */
    public void loadAll(IStepChecker stepChecker);

    public void setLoadingMessage(String message);

}
