package fr.ixsario.fusion.image.processor;

import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.view.node.FitNode;

import java.util.Collection;

/**
 * Interface for figuring out a {@link FitManager} that will tell us which fit is currently selected
 * 
 */
public interface IFitOperation {

    /**
     * Sets the {@link FitManager}
     * 
     * @param fitManager
     */
    public void setFitManager(FitManager fitManager);

    /**
     * @return The inner {@link FitManager}
     */
    public FitManager getFitManager();

    /**
     * Returns the selected {@link FitNode}s of the inner {@link FitManager}
     * 
     * @return A {@link Collection} of {@link FitNode}.
     */
    public Collection<FitNode> getAllFitsSelected();

}
