/*
 * An abstract ParametersPanel subtype for sample parameters that builds two static decorable
 * icons, one to save samples and one to load them, when the class loads. Each icon combines an
 * operation icon key with the same decoration key and pins the decoration to the bottom-right
 * corner. All four constructors only forward their arguments to the matching superclass
 * constructors. Implementing IHKLConstants lets subclasses use that interface's members without
 * qualifying them.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.util.IHKLConstants;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.LayoutManager;

import javax.swing.SwingConstants;

/**
 * A {@link ParametersPanel} for sample parameters, providing the icons
 * used to save and load samples.
 *
 */
public abstract class SamplesParameterPanel extends ParametersPanel implements
		IHKLConstants {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These fields are static, so every instance and subclass shares the same two icon objects,
	 * and changing their alignment affects them all.
	 */
	public static final DecorableIcon SAVE_SAMPLE_ICON;
	public static final DecorableIcon LOAD_SAMPLE_ICON;
	
	static {
		// If the icon lookup returned null, the setter call below would throw inside the static
		// initializer and loading the class would fail.
		SAVE_SAMPLE_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Operation.Save",
					"ImPro.View.Decoration.HKL");
		SAVE_SAMPLE_ICON.setDecorationHorizontalAlignment( SwingConstants.RIGHT );
		SAVE_SAMPLE_ICON.setDecorationVerticalAlignment( SwingConstants.BOTTOM );

		LOAD_SAMPLE_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Operation.Load",
				    "ImPro.View.Decoration.HKL");
		LOAD_SAMPLE_ICON.setDecorationHorizontalAlignment( SwingConstants.RIGHT );
		LOAD_SAMPLE_ICON.setDecorationVerticalAlignment( SwingConstants.BOTTOM );
		
	}
	
	public SamplesParameterPanel(MessageManager messageManager) {
		super(messageManager);
    }

	public SamplesParameterPanel(MessageManager messageManager,
			boolean isDoubleBuffered) {
		super(messageManager, isDoubleBuffered);
    }

	public SamplesParameterPanel(MessageManager messageManager,
			LayoutManager layout, boolean isDoubleBuffered) {
		super(messageManager, layout, isDoubleBuffered);
    }

	public SamplesParameterPanel(MessageManager messageManager,
			LayoutManager layout) {
		super(messageManager, layout);
    }

}
