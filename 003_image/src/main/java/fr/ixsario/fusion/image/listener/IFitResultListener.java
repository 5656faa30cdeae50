/*
 * Contract for objects told when a FitTable is added or removed.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.view.component.FitTable;

public interface IFitResultListener {

    void fitTableAdded(FitTable table);

    void fitTableRemoved(FitTable table);

}
