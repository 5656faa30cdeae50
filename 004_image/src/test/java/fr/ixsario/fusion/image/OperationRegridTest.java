package fr.ixsario.fusion.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import fr.ixsario.fusion.image.action.MapImagesAction;
import fr.ixsario.fusion.image.plugin.operation.Regrid2DPlugin;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.Regrid2DCalculator;

/**
 * Regrid 2D: the plug-in's own toolbar component (the "map" run-all button and the "Global Map"
 * check box) is shown and drives the regrid calculator as the user clicks it.
 */
public class OperationRegridTest {

    @Test
    public void mapButtonAndGlobalMapReachTheToolbarAndTheRegridCalculator() throws Exception {
        final ImageReducer program = OperationSample.open();
        final Regrid2DCalculator<?, ?, ?> calculator = (Regrid2DCalculator<?, ?, ?>) program.operationManager
                .getCalculator(Regrid2DPlugin.class);
        assertNotNull("the regrid calculator is registered", calculator);
        final JCheckBox global = find(program.imageToolbarPanel, JCheckBox.class, "Global Map");
        assertNotNull("the Global Map check box is in the operation toolbar", global);
        final JButton map = find(global.getParent(), JButton.class, null);
        assertTrue("the map button runs the map action", map.getAction() instanceof MapImagesAction);

        Map<IOperationCalculator, Boolean> before = new IdentityHashMap<>();
        for (IOperationCalculator other : program.operationManager.getOperationCalculators()) {
            before.put(other, Boolean.valueOf(other.isMakeGlobalResult()));
        }
        try {
            click(global);
            assertTrue("Global Map sets the global mode", globalMode(calculator));
            click(global);
            assertFalse("Global Map unset clears the global mode", globalMode(calculator));
        } finally {
            calculator.setMakeCartoResult(false);
            for (Map.Entry<IOperationCalculator, Boolean> entry : before.entrySet()) {
                entry.getKey().setMakeGlobalResult(entry.getValue().booleanValue());
            }
        }
    }

    private static void click(final javax.swing.AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    private static boolean globalMode(Regrid2DCalculator<?, ?, ?> calculator) throws Exception {
        Field field = Regrid2DCalculator.class.getDeclaredField("globalMode");
        field.setAccessible(true);
        return field.getBoolean(calculator);
    }

    private static <C extends Component> C find(Container container, Class<C> type, String text) {
        for (Component comp : container.getComponents()) {
            if (type.isInstance(comp)
                    && ((text == null) || text.equals(((javax.swing.AbstractButton) comp).getText()))) {
                return type.cast(comp);
            }
            if (comp instanceof Container) {
                C found = find((Container) comp, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
