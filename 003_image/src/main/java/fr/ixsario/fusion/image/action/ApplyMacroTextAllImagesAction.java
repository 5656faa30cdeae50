/*
 * Builds a macro from the viewer's last created ROI plus the chosen plugin operation, stores it in
 * the macro manager, and applies it to all images as text, not as a file. The ROI is classified as
 * inner or outer when needed and then selected, so the viewer state matches the macro. The
 * innerRoi flag decides that class, and operationToUse decides the plugin part.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.gui.Roi;

public class ApplyMacroTextAllImagesAction extends AbstractApplyMacroAllImagesAction {

	private static final long serialVersionUID = -7781202231703990786L;

	protected boolean innerRoi;
	protected String operationToUse;

	public ApplyMacroTextAllImagesAction(String applicationId, ImageViewer imageViewer,
			OperationManager operationManager, IMultiLoader multiLoader, MacroManager macroManager,
			MessageManager messageManager, ProgressDialogContainer progressDialogContainer) {
		super(applicationId, imageViewer, operationManager, multiLoader, macroManager, messageManager,
				progressDialogContainer, false);
		this.operationToUse = null;
		// New ROIs default to the inner class.
		innerRoi = true;
	}

	public String getOperationToUse() {
		return operationToUse;
	}

	public void setOperationToUse(String operationToUse) {
		// Null or an unchanged value is ignored, so once an operation is set it cannot be cleared
		// back to null.
		if ((operationToUse != null) && (!operationToUse.equals(this.operationToUse))) {
			this.operationToUse = operationToUse;
		}
	}

	public boolean isInnerRoi() {
		return innerRoi;
	}

	public void setInnerRoi(boolean innerRoi) {
		this.innerRoi = innerRoi;
	}

	@Override
	protected boolean prepareMacroManager() {
		IJRoiManager roiManager = imageViewer.getRoiManager();
		Roi roi = roiManager.getLastCreatedRoi();
		StringBuilder macroBuilder;
		// With no ROI, the macro holds only the plugin filter text.
		if (roi == null) {
			macroBuilder = new StringBuilder();
		} else {
			// Only a ROI that is neither inner nor outer yet gets classified. One already
			// registered keeps its class whatever innerRoi says.
			if (!roiManager.getInnerRois().contains(roi) && !roiManager.getOuterRois().contains(roi)) {
				if (innerRoi) {
					roiManager.setInner(roi);
				} else {
					roiManager.setOuter(roi);
				}
			}
			roiManager.selectRoi(roi);
			macroBuilder = RoiAndPluginUtil.roiToStringBuilder(imageViewer, roi);
		}
		macroBuilder.append(RoiAndPluginUtil.plugInFilterToString(operationToUse, null));
		// Surrounding whitespace of the combined ROI and plugin text is trimmed before storing.
		macroManager.setMacro(macroBuilder.toString().trim());
		return true;
	}

}
