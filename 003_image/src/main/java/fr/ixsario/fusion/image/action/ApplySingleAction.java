/*
 * Runs the macro file once on a SwingWorker while an indeterminate, non-cancelable progress dialog
 * is shown. loadingSource is set to TRUE before the run and FALSE once it ends. On the event
 * thread, the action first grabs the ImageJManager lock for the viewer's application id. It then
 * saves each calculator's global-result flag, turns it off and resets the calculator's operations.
 * The background task forces macro-file use and executes the macro. done() restores the saved
 * flags, calls ImProUtils.reactivateNormalUse, hides the dialog, repaints and reports any failure.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ApplySingleAction extends AbstractAction {
	
	private static final long serialVersionUID = 6134627430097033422L;

	private final ImageViewer imageViewer;
	protected final ProgressDialogContainer progressDialogContainer;
	private final OperationManager operationManager;
	protected final MessageManager messageManager;
	private final MacroManager macroManager;

	protected final String applicationId;
	/**
	 * Starts with null data. It holds TRUE while a macro runs here and FALSE after. The
	 * duplication test is disabled right after creation.
	 */
	protected final BasicDataSource<Boolean> loadingSource;

	public ApplySingleAction(String applicationId, ImageViewer imageViewer, OperationManager operationManager,
			MacroManager macroManager, MessageManager messageManager,
			ProgressDialogContainer progressDialogContainer) {
		this.applicationId = (applicationId == null) ?  "DataConnectionManagement" : applicationId;
		this.imageViewer = imageViewer;
		this.operationManager = operationManager;
		this.messageManager = messageManager;
		this.macroManager = macroManager;
		this.progressDialogContainer = progressDialogContainer;
		loadingSource = new BasicDataSource<Boolean>(null);
		loadingSource.setIgnoreDuplicationTest(true);
	}

	public BasicDataSource<Boolean> getLoadingSource() {
		return loadingSource;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// This call may throw InterruptedException, caught at the end. In that case no dialog
			// is shown and no worker starts.
			ImageJManager.grabLock(imageViewer.getApplicationId());
			ProgressDialog dialog = progressDialogContainer.getProgressDialog(imageViewer);
			// A null cancelable means this run offers no cancel.
			dialog.setCancelable((ICancelable) null);
			dialog.setTitle(messageManager.getMessage("ImPro.Image.Macro.Run.Message"));
			dialog.setProgressIndeterminate(true);
			dialog.setMainMessage(dialog.getTitle());
			dialog.setProgress(0, "");
			dialog.pack();
			dialog.setLocationRelativeTo(imageViewer);
			dialog.setVisible(true);
			loadingSource.setData(Boolean.TRUE);
			imageViewer.getMaskController().setManageErrors(true);
			// The map keeps each calculator's own flag so done() can put it back. done() runs
			// whether the macro succeeds or throws, so the flags are restored in both cases.
			Map<IOperationCalculator, Boolean> globalMap = new HashMap<IOperationCalculator, Boolean>();
			for (IOperationCalculator calulator : operationManager.getOperationCalculators()) {
				globalMap.put(calulator, calulator.isMakeGlobalResult());
				calulator.setMakeGlobalResult(false);
				calulator.resetOperations();
			}
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					// Macro-file use is forced on the worker thread just before execution.
					macroManager.setUseMacroFile(true);
					macroManager.executeMacro(true);
					return null;
				}

				@Override
				protected void done() {
					for (Map.Entry<IOperationCalculator, Boolean> entry : globalMap.entrySet()) {
						entry.getKey().setMakeGlobalResult(entry.getValue().booleanValue());
					}
					// Cleanup runs before get(), so the UI is restored even when the macro failed.
					ImProUtils.reactivateNormalUse(imageViewer);
					dialog.setVisible(false);
					loadingSource.setData(Boolean.FALSE);
					imageViewer.repaint();
					// A failure of the macro is logged and shown.
					try {
						get();
					} catch (InterruptedException | ExecutionException ex) {
						Logger.getLogger(applicationId).log(Level.SEVERE, "Macro application failed", ex);
						JOptionPane.showMessageDialog(imageViewer, String.valueOf(ex.getMessage()),
								messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
		} catch (InterruptedException ie) {
			// An interruption while waiting for the lock is only logged as a warning. Nothing else
			// happens.
			Logger.getLogger(applicationId).log(Level.WARNING, "Macro application interrupted", ie);
		}
	}

}
