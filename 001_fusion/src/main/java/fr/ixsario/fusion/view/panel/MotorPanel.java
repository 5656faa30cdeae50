/*
 * Shows motor positions through AbstractDataPanel, supplying a shared text-field border for values
 * and a localized failure message. main builds a demo window with four motors.
 */
package fr.ixsario.fusion.view.panel;

import fr.ixsario.lib.project.resource.MessageManager;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalBorders;

/**
 * A pre-configured {@link AbstractDataPanel} which displays motor positions.
 * 
 */
public class MotorPanel extends AbstractDataPanel {

    private static final long serialVersionUID = -8772456052955115380L;

    /**
     * A single border instance shared by every MotorPanel's values.
     */
    protected static final Border VALUE_BORDER = new MetalBorders.TextFieldBorder();

    /**
     * Creates the empty motors panel
     */
    public MotorPanel(MessageManager messageManager) {
        // Passes a null map to the full constructor, which hands it to AbstractDataPanel as is.
        this(null, messageManager);
    }

    /**
     * Creates the motors panel with the given motor positions
     * @param motorInfos the motor positions, by motor name
     */
    public MotorPanel(Map<String, Double> motorInfos, MessageManager messageManager) {
        super(motorInfos, messageManager);
    }

    @Override
    protected Border getValueBorder() {
        return VALUE_BORDER;
    }

    @Override
    protected String getKoMessage() {
        // messageManager is the inherited field, set through the super constructor.
        return messageManager.getMessage("fr.ixsario.fusion.view.Motors.KO");
    }

    public static void main(String[] args) {
        // LinkedHashMap keeps the demo motors in insertion order when the map is iterated.
        Map<String, Double> data = new LinkedHashMap<String, Double>();
        data.put("Motor 1", 1.1);
        data.put("Motor 2", 2.1);
        data.put("Motor 3", 3.1);
        data.put("Motor 4", 4.1);
        MotorPanel panel = new MotorPanel(data, new MessageManager("fr.ixsario.fusion"));
        JFrame frame = new JFrame("Test Motor Panel");
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
        // Closing the demo window exits the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

}
