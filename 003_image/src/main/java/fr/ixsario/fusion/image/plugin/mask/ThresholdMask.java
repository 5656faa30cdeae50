/*
 * Sets up the mask threshold as a toolbar action in the mask category. Running and argument
 * handling are inherited from AbstractThresholdPlugin. This class supplies a
 * ThresholdMaskProcessor, its command name and ThresholdMaskBoundsPanel for editing the bounds.
 */
package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.fusion.image.plugin.AbstractThresholdPlugin;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.image.processor.mask.ThresholdMaskProcessor;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.panel.ThresholdMaskBoundsPanel;
import fr.ixsario.lib.project.resource.MessageManager;

public class ThresholdMask extends AbstractThresholdPlugin {

	@Override
	public IThresholdProcessor createProcessor() {
		// The return type is narrowed to IThresholdProcessor, which the threshold base class works
		// with.
		return new ThresholdMaskProcessor();
	}

	@Override
	public String getCommandName() {
		return "thresholdMask";
	}

	@Override
	public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
		// The bounds panel receives the application id and the message manager so it can show
		// localized texts.
		return new ThresholdMaskBoundsPanel(applicationId, messageManager);
	}

	@Override
	public boolean isImageToolbarAction() {
		return true;
	}

	@Override
	public int getIndexInToolbar() {
		// Grouped at index 3 under "Category:Mask", like the other mask actions.
		return 3;
	}

	@Override
	public String getToolbarCategory() {
		return "Category:Mask";
	}

	@Override
	public boolean insertGapBeforeActionInToolbar() {
		return false;
	}

}
