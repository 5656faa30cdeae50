/*
 * Declares the X-direction mean projection as a projection plugin. createProcessor supplies a
 * MeanProjectionCalculator, while the label, icon and alternative command names are fixed here.
 * The label message key is shared with MeanZProjection and only the axis letter differs.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.MeanProjectionCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Mean projection into X direction
 */
public class MeanXProjection extends AbstractProjectionPlugin {

    /**
     * One decorated icon is created when the class loads and shared by every instance. The static
     * block centers its decoration both horizontally and vertically.
     */
    private static final DecorableIcon ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Operation.MeanProjection",
            "ImPro.View.Decoration.X");
    static {
        ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    public IOperationCalculator createProcessor() {
        return new MeanProjectionCalculator();
    }

    @Override
    public String getCommandName() {
        return "meanProjectionX";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        String name = messageManager.getMessage("ImPro.Operation.MeanProjection");
        // The message is used as a format pattern, so a %s in it becomes X.
        return String.format(name, "X");
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

    @Override
    public boolean hasOtherCommandNames() {
        return true;
    }

    @Override
    public String[] getOtherCommandNames() {
        // This returns the calculator's static array itself, not a copy.
        return MeanProjectionCalculator.OTHER_OPERATION_NAMES;
    }

}
