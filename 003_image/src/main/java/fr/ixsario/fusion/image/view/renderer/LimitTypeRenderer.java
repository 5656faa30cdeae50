/*
 * Shows ImageThresholdProcessor.LimitType values in a list as localized messages, each found under
 * KEY followed by the constant's toString(). Any other value, null included, is passed unchanged
 * to the default list renderer.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.fusion.image.processor.image.ImageThresholdProcessor;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A {@link ListCellRenderer} specific for {@link ImageThresholdProcessor.LimitType}
 */
public class LimitTypeRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -3564228929332586737L;

    private static final String KEY = "ImPro.View.Edit.Threshold.Limit.Type.";

    private final MessageManager messageManager;

    public LimitTypeRenderer(MessageManager messageManager) {
	super();
	this.messageManager = messageManager;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
	    boolean isSelected, boolean cellHasFocus) {
	Object rendered = value;
	if (value instanceof ImageThresholdProcessor.LimitType) {
	    // The message key depends on toString(), so renaming a constant or overriding toString
	    // needs a matching message entry.
	    rendered = messageManager.getMessage(KEY + value.toString());
	}
	return super.getListCellRendererComponent(list, rendered, index, isSelected, cellHasFocus);
    }

}
