/*
 * Declares the Z-direction projection as a projection plugin. createProcessor supplies a
 * ZProjectionCalculator, while the label, decorated icon and alternative command names are fixed
 * here. The label message key is shared with XProjection and only the axis letter differs.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.ZProjectionCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * <p>
 * This operation performs a projection in the Z-direction
 * </p>
 */
public class ZProjection extends AbstractProjectionPlugin {

    /**
     * One decorated icon is created when the class loads and shared by all instances. The static
     * block centers its Z decoration in both directions.
     */
    private static final DecorableIcon ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Operation.Projection",
            "ImPro.View.Decoration.Z");
    static {
        ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    public IOperationCalculator createProcessor() {
        return new ZProjectionCalculator();
    }

    @Override
    public String getCommandName() {
        return "projectionZ";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        String name = messageManager.getMessage("ImPro.Operation.Projection");
        // The message acts as a format pattern, so a %s in it is replaced by Z.
        return String.format(name, "Z");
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
        return ZProjectionCalculator.OTHER_OPERATION_NAMES;
    }

}
