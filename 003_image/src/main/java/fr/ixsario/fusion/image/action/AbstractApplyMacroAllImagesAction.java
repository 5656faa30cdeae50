/*
 * Runs a subclass-defined preparation and, if it succeeds, asks the multi-loader to load every
 * image, for any Swing component that fires the action. Before preparation, error management is
 * turned on in the viewer's mask controller and each operation calculator of the operation manager
 * is reset. After a successful preparation, the loader gets its delay, message, cancel hook and
 * cleared cancel flag. The macro manager is told whether to use a macro file. Then loadAll
 * receives the step checker. Subclasses implement prepareMacroManager and may override the delay,
 * message and checker hooks.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.IStepChecker;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Base for "all images" actions. Preparation runs on the event thread, and loading of every image
 * starts only after preparation reports success.
 */
public abstract class AbstractApplyMacroAllImagesAction extends AbstractAction {

	private static final long serialVersionUID = 7754984150127022016L;

	protected final ImageViewer imageViewer;
	protected final ProgressDialogContainer progressDialogContainer;
	protected final OperationManager operationManager;
	protected final IMultiLoader multiLoader;
	protected final MessageManager messageManager;
	protected final MacroManager macroManager;
	protected final boolean useFile;
	protected final String applicationId;

	public AbstractApplyMacroAllImagesAction(String applicationId, ImageViewer imageViewer,
			OperationManager operationManager, IMultiLoader multiLoader, MacroManager macroManager,
			MessageManager messageManager, ProgressDialogContainer progressDialogContainer, boolean useFile) {
		// A null id falls back to "DataConnectionManagement". Subclasses pass this id on, for
		// instance to reset a data source.
		this.applicationId = (applicationId == null) ? "DataConnectionManagement" : applicationId;
		this.imageViewer = imageViewer;
		this.progressDialogContainer = progressDialogContainer;
		this.operationManager = operationManager;
		this.multiLoader = multiLoader;
		this.macroManager = macroManager;
		this.messageManager = messageManager;
		this.useFile = useFile;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null event, or one whose source is not a Component, does nothing. The source becomes
		// the parent of any error dialog.
		if ((e != null) && (e.getSource() instanceof Component)) {
			applyMacro((Component) e.getSource());
		}
	}

	/**
	 * The default null is passed straight to loadAll. Subclasses override it to supply a checker.
	 */
	protected IStepChecker getStepChecker() {
		return null;
	}

	protected final void applyMacro(Component comp) {
		imageViewer.getMaskController().setManageErrors(true);
		// Calculator operations are cleared before each run, even when preparation later fails.
		for (IOperationCalculator toReset : operationManager.getOperationCalculators()) {
			toReset.resetOperations();
		}
		// Preparation runs on the event thread too, since it changes ROI and viewer state.
		boolean ok = false;
		try {
			// ok stays false when prepareMacroManager throws, so no loader setting is touched.
			ok = prepareMacroManager();
		} catch (RuntimeException e) {
			// If preparation throws, the trace is printed, the message is shown in an error
			// dialog and no loading starts.
			e.printStackTrace();
			JOptionPane.showMessageDialog(comp, String.valueOf(e.getMessage()),
					messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
		}
		if (ok) {
			// The delay comes from getTimeBetweenLoads, which is 0 unless overridden.
			multiLoader.setNumberValue(getTimeBetweenLoads());
			multiLoader.setLoadingMessage(getLoadingMessage());
			ProgressDialog dialog = progressDialogContainer.getProgressDialog(imageViewer);
			// The progress dialog's cancel control is bound to the multi-loader, so cancelling
			// stops the loader.
			dialog.setCancelable(multiLoader);
			// This runs after preparation, so it overrides any setUseMacroFile call made inside
			// prepareMacroManager.
			macroManager.setUseMacroFile(useFile);
			// Clears a cancel flag left by an earlier run before loading again.
			multiLoader.setCanceled(false);
			// Loading starts only when preparation returned true.
			multiLoader.loadAll(getStepChecker());
		}
	}

	protected int getTimeBetweenLoads() {
		return 0;
	}

	/**
	 * A null message unless a subclass overrides it.
	 */
	protected String getLoadingMessage() {
		return null;
	}

	/**
	 * Return true to start loading. A false return or a RuntimeException stops the run before any
	 * loader setting.
	 */
	protected abstract boolean prepareMacroManager();

}
