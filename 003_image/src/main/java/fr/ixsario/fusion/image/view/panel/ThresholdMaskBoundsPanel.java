/*
 * Ties the generic threshold bounds panel to the ThresholdMask plugin. It passes true as the third
 * superclass constructor argument, reports ThresholdMask as the plugin class, and takes both its
 * icon and its title from the "ImPro.Operation.ThresholdMask" resource key.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.plugin.AbstractThresholdPlugin;
import fr.ixsario.fusion.image.plugin.mask.ThresholdMask;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

/**
 * A {@link AbstractThresholdBoundsPanel} that is associated with
 * the {@link ThresholdMask} plugin.
 *
 */
public class ThresholdMaskBoundsPanel extends AbstractThresholdBoundsPanel {

	private static final long serialVersionUID = -9221033154615330355L;

	public ThresholdMaskBoundsPanel(String applicationId,
			                   MessageManager messageManager) {
		super(applicationId, messageManager, true);
	}

	@Override
	protected Class<? extends AbstractThresholdPlugin> getPluginClass() {
		return ThresholdMask.class;
	}

	@Override
	public Icon getIcon() {
	   // The icon and the title are looked up with the same key, so renaming that key means
	   // changing both lookups.
	   return ImProUtils.GUI_UTILITIES.getIcon( "ImPro.Operation.ThresholdMask" );
	}

	@Override
	public String getTitle() {
	   return messageManager.getMessage( "ImPro.Operation.ThresholdMask" );
	}

}
