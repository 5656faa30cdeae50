/*
 * Moves the current mask by integer x and z offsets read from the plugin argument. doRun parses
 * the offsets, with 0 as the default for each, and passes them to moveMask on the processor.
 * createEditPanel supplies MoveMaskParametersPanel for editing them.
 */
package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.mask.MoveMaskProcessor;
import fr.ixsario.fusion.image.view.panel.MoveMaskParametersPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

public class MoveMask extends ImProPlugInFilter {

	/**
	 * Template passed to parseInt with the current x offset when the xOffset entry is read;
	 * Z_OFFSET_ERROR plays the same role for z.
	 */
	protected static final String X_OFFSET_ERROR = "Failed to parse x offset. Uning %s instead";
	protected static final String Z_OFFSET_ERROR = "Failed to parse z offset. Uning %s instead";

	@Override
	public IProcessor createProcessor() {
		return new MoveMaskProcessor();
	}

	@Override
	public String getCommandName() {
		return "moveMask";
	}

	@Override
	public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
		return new MoveMaskParametersPanel(messageManager);
	}

	@Override
	public String getActionName(MessageManager messageManager) {
		return messageManager.getMessage("ImPro.Operation.MoveMask");
	}

	@Override
	public boolean isImageToolbarAction() {
		return true;
	}

	@Override
	public int getIndexInToolbar() {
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

	@Override
	protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
		// Both offsets start at 0, so an axis missing from the argument is not moved.
		int xOffset = 0;
		int zOffset = 0;
		try {
			String[] values;
			if (argument == null) {
				// A null argument yields no entries, so both offsets stay 0.
				values = new String[0];
			} else {
				// Parentheses are removed and the rest is split on commas, so "(a,b)" becomes "a"
				// and "b".
				values = argument.replace("(", "").replace(")", "").split(",");
			}
			// Parsing happens when the split gives at least one piece. An argument holding a
			// single entry with no comma sets only the named offset.
			if (values.length > 0) {
				String[] parameter;
				String name, value;
				for (String val : values) {
					parameter = recoverParameter(val);
					// Entries that do not give exactly a name and a value are ignored. Names are
					// compared without regard to case, and a later duplicate wins.
					if ((parameter != null) && (parameter.length == 2)) {
						name = parameter[0];
						value = parameter[1];
						if ("xOffset".equalsIgnoreCase(name)) {
							// xOffset
							xOffset = parseInt(value, xOffset, X_OFFSET_ERROR, imageViewer);
						} else if ("zOffset".equalsIgnoreCase(name)) {
							// zOffset
							zOffset = parseInt(value, zOffset, Z_OFFSET_ERROR, imageViewer);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during parsing resets both offsets, even one that was already read.
			xOffset = 0;
			zOffset = 0;
		}
		MoveMaskProcessor processor = (MoveMaskProcessor) proc;
		if (processor != null) {
			// The move is always attempted when a processor exists, even after a parse failure,
			// using whatever offsets remain (possibly 0,0).
			processor.moveMask(xOffset, zOffset);
		}
	}

	@Override
	protected boolean isArgumentMandatory() {
		return false;
	}

}
