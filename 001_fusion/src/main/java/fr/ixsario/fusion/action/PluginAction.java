/*
 * Action that runs a reduction processor's default action. For an operation calculator, it
 * switches off the make-global-result flag for that run and then restores the flag's earlier
 * value.
 */
package fr.ixsario.fusion.action;

import fr.ixsario.fusion.processor.IReductionProcessor;
import fr.ixsario.fusion.processor.operation.IReductionOperationCalculator;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.jdesktop.swingx.action.AbstractActionExt;

public class PluginAction extends AbstractActionExt {

    private static final long serialVersionUID = 2275066152572785211L;

    private final IReductionProcessor processor;

    public PluginAction(String name, Icon icon, IReductionProcessor processor) {
	super();
	// A null name or icon leaves that property unset instead of storing null.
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
        // Does nothing for a null processor or one with no default action.
        if ((processor != null) && processor.hasDefaultAction()) {
            boolean wasGlobal = false;
            if (processor instanceof IReductionOperationCalculator) {
                IReductionOperationCalculator calculator = (IReductionOperationCalculator) processor;
                wasGlobal = calculator.isMakeGlobalResult();
                calculator.setMakeGlobalResult(false);
            }
            // The finally block restores the global-result flag even when doDefaultAction throws,
            // so a failed run cannot leave it switched off.
            try {
                processor.doDefaultAction();
            } finally {
                if (processor instanceof IReductionOperationCalculator) {
                    ((IReductionOperationCalculator) processor).setMakeGlobalResult(wasGlobal);
                }
            }
        }
    }

}
