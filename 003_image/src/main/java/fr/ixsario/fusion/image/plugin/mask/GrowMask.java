/*
 * Offers the grow-mask processor as a toolbar action in the mask category. A static icon and a
 * localized label identify it. doRun casts the processor built by createProcessor and runs its
 * default action, with no argument needed.
 */
package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.mask.GrowMaskProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class GrowMask extends ImProPlugInFilter {

	/**
	 * Loaded once at class initialization and shared by all instances.
	 */
	protected static final ImageIcon ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.GrowMask");

	@Override
	public IProcessor createProcessor() {
		return new GrowMaskProcessor();
	}

	@Override
	public String getCommandName() {
		return "growMask";
	}

	@Override
	public Icon getActionIcon() {
		return ICON;
	}

	@Override
	public String getActionName(MessageManager messageManager) {
		return messageManager.getMessage("ImPro.Operation.GrowMask");
	}

	@Override
	public boolean isImageToolbarAction() {
		return true;
	}

	@Override
	public int getIndexInToolbar() {
		// The same index and category are returned by the other mask actions here, so their order
		// within the group depends on how the toolbar breaks ties.
		return 3;
	}

	@Override
	public String getToolbarCategory() {
		return "Category:Mask";
	}

	@Override
	public boolean insertGapBeforeActionInToolbar() {
		// No separator is placed before this button.
		return false;
	}

	@Override
	protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
		// No try/catch here, so a wrong processor type or a failure in the default action reaches
		// the caller.
		GrowMaskProcessor processor = (GrowMaskProcessor) proc;
		if (processor != null) {
			processor.doDefaultAction();
		}
	}

	@Override
	protected boolean isArgumentMandatory() {
		return false;
	}

}
