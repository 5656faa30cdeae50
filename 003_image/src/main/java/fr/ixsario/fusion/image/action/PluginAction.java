/*
 * Provides a Swing action that runs a processor's default action, but only when the processor
 * reports that it has one. If the processor is also an IOperationCalculator, its
 * make-global-result flag is switched off for the duration of the call. The flag is then set back
 * to its previous value.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.jdesktop.swingx.action.AbstractActionExt;

public class PluginAction extends AbstractActionExt {

    private static final long serialVersionUID = -8223434056565551720L;

    private final IProcessor processor;

    public PluginAction(final String name, final Icon icon, final IProcessor processor) {
        super();
        // A null name or icon leaves that action property unset, rather than storing null.
        if (name != null) {
            putValue(NAME, name);
        }
        if (icon != null) {
            putValue(SMALL_ICON, icon);
        }
        this.processor = processor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (processor != null && processor.hasDefaultAction()) {
            boolean wasGlobal = false;
            if (processor instanceof IOperationCalculator) {
                IOperationCalculator calculator = (IOperationCalculator) processor;
                // The current flag is saved before it is cleared, so it can be restored after
                // doDefaultAction. For example, true becomes false during the call and true again
                // afterwards.
                wasGlobal = calculator.isMakeGlobalResult();
                calculator.setMakeGlobalResult(false);
            }
            processor.doDefaultAction();
            if (processor instanceof IOperationCalculator) {
                ((IOperationCalculator) processor).setMakeGlobalResult(wasGlobal);
            }
        }
    }

}
