/*
 * Macro node for fit data that creates no error or scale links. Error and scale values are still
 * mapped to each element, but both link maps stay empty.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.OperationManager;

public class FitNode extends AbstractMacroNode<Fit> {

    private static final long serialVersionUID = -5136296134161305912L;

    public FitNode(final String name, final Fit fit, final String unsortableTitle,
            final OperationManager operationManager) {
        super(name, fit, unsortableTitle, operationManager);
    }

    @Override
    protected boolean isTreatErrorAndScaleLinks() {
        return false;
    }

}
