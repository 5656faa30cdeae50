/*
 * Macro node for general macro data. Besides error and scale values, it records for each covered
 * element a link to the error or scale element that applies.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.manager.OperationManager;

public class MacroNode extends AbstractMacroNode<MacroData> {

    private static final long serialVersionUID = 2223184392628117915L;

    public MacroNode(final String name, final MacroData macro, final String unsortableTitle,
            final OperationManager operationManager) {
        super(name, macro, unsortableTitle, operationManager);
    }

    @Override
    protected boolean isTreatErrorAndScaleLinks() {
        return true;
    }

}
