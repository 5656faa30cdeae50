/*
 * Applies a macro file to all images: the constructor passes useFile as true to the base class.
 * Preparation resets the data held by the macro source for this application id. It then always
 * returns true, so loading always follows unless the reset throws.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

public class ApplyMacroFileAllImagesAction extends AbstractApplyMacroAllImagesAction {

	private static final long serialVersionUID = 3823774337911500776L;
	
	/**
	 * This source's data is reset before each run. It is not read here.
	 */
	protected AbstractDataSource<?> macroSource;

	public ApplyMacroFileAllImagesAction(String applicationId, ImageViewer imageViewer,
			OperationManager operationManager, IMultiLoader multiLoader, MacroManager macroManager,
			MessageManager messageManager, ProgressDialogContainer progressDialogContainer,
			AbstractDataSource<?> macroSource) {
		super(applicationId, imageViewer, operationManager, multiLoader, macroManager, messageManager,
				progressDialogContainer, true);
		this.macroSource = macroSource;
	}

	@Override
	protected boolean prepareMacroManager() {
		ImProUtils.resetDataSourceData(applicationId, macroSource);
		return true;
	}

}
