/*
 * Loads all images with no macro: preparation clears the macro, turns off macro-file use and, when
 * a threaded loader is given, tells it to ignore multithreading. Preparation always returns true,
 * so loading always follows. The delay between loads, 200 by default, is passed to the
 * multi-loader by the base class, along with a localized loading message.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.IThreadedLoader;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.lib.project.resource.MessageManager;

public class LoadAllImagesAction extends AbstractApplyMacroAllImagesAction {

	private static final long serialVersionUID = -7908904240577609119L;

	protected int timeBetweenLoads;
	protected final IThreadedLoader threadedLoader;

	public LoadAllImagesAction(String applicationId, ImageViewer imageViewer, OperationManager operationManager,
			IMultiLoader multiLoader, MacroManager macroManager, MessageManager messageManager,
			ProgressDialogContainer progressDialogContainer, IThreadedLoader threadedLoader) {
		super(applicationId, imageViewer, operationManager, multiLoader, macroManager, messageManager,
				progressDialogContainer, false);
		this.threadedLoader = threadedLoader;
		// The value is read on each run, so changes through setTimeBetweenLoads apply to the next
		// run.
		timeBetweenLoads = 200;
	}

	@Override
	protected boolean prepareMacroManager() {
		// A null threaded loader is skipped, and loading still starts.
		if (threadedLoader != null) {
			threadedLoader.setIgnoreMultiThread(true);
		}
		// A null macro means no macro is applied while loading.
		macroManager.setMacro(null);
		macroManager.setUseMacroFile(false);
		return true;
	}

	@Override
	protected String getLoadingMessage() {
		return messageManager.getMessage("ImPro.Image.Load.All.Info");
	}

	@Override
	public int getTimeBetweenLoads() {
		return timeBetweenLoads;
	}

	public void setTimeBetweenLoads(int timeBetweenLoads) {
		this.timeBetweenLoads = timeBetweenLoads;
	}

}
