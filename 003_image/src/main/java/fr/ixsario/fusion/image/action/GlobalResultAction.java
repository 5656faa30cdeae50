/*
 * A toggle action that flips the operation manager's make-global-result flag and keeps its
 * selected state equal to that flag. The initial state is taken from the manager in the
 * constructor.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.fusion.image.manager.OperationManager;

import java.awt.event.ActionEvent;

import org.jdesktop.swingx.action.AbstractActionExt;

public class GlobalResultAction extends AbstractActionExt {
	
	private static final long serialVersionUID = 3055645421097390931L;
	
	private final OperationManager operationManager;


	public GlobalResultAction(OperationManager operationManager) {
		 this.operationManager = operationManager;
		 setSelected(operationManager.isMakeGlobalResult());
		 // The action is marked as a state action, so it behaves as a toggle.
		 setStateAction();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		operationManager.setMakeGlobalResult(!operationManager.isMakeGlobalResult());
		// Selection is read back from the manager rather than from the toggled value, so it shows
		// what the manager actually holds.
		setSelected(operationManager.isMakeGlobalResult());
	}

}
