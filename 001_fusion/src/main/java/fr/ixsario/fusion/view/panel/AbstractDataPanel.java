package fr.ixsario.fusion.view.panel;

import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows named values, one a line: the name, then the value in a bordered label. With no values,
 * it shows the message {@link #getKoMessage()}.
 */
public abstract class AbstractDataPanel extends JPanel {

    private static final long serialVersionUID = -6131454391294208283L;

    protected final MessageManager messageManager;

    public AbstractDataPanel(Map<String, Double> data, MessageManager messageManager) {
        super(new GridBagLayout());
        this.messageManager = messageManager;
        fill(data);
    }

    /**
     * Returns the border of the value labels, <code>null</code> for none.
     * 
     * @return A {@link javax.swing.border.Border}.
     */
    protected abstract javax.swing.border.Border getValueBorder();

    /**
     * Returns the message shown when there are no values.
     * 
     * @return A {@link String}.
     */
    protected abstract String getKoMessage();

    /**
     * Shows values, in the order of the map.
     * 
     * @param data The values by name.
     */
    protected void fill(Map<String, Double> data) {
        removeAll();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 5, 2, 5);
        constraints.anchor = GridBagConstraints.WEST;
        if ((data == null) || data.isEmpty()) {
            add(new JLabel(getKoMessage()), constraints);
        } else {
            int line = 0;
            for (Map.Entry<String, Double> entry : data.entrySet()) {
                constraints.gridy = line++;
                constraints.gridx = 0;
                constraints.weightx = 0;
                constraints.fill = GridBagConstraints.NONE;
                add(new JLabel(entry.getKey()), constraints);
                JLabel value = new JLabel(String.valueOf(entry.getValue()), SwingConstants.RIGHT);
                value.setBorder(getValueBorder());
                constraints.gridx = 1;
                constraints.weightx = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                add(value, constraints);
            }
        }
        revalidate();
        repaint();
    }

}
