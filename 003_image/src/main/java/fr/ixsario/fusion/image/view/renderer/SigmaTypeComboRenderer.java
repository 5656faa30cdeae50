/*
 * Shows each SigmaType value in a list or combo box as a localized label instead of its constant
 * name. The three labels are looked up once when the renderer is built, and the renderer swaps
 * them in before handing off to the default list cell rendering.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.comete.swing.util.DefaultValueListCellRenderer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

public class SigmaTypeComboRenderer extends DefaultValueListCellRenderer {

    private static final long serialVersionUID = 4357939014824217489L;

    protected final MessageManager messageManager;
    protected final String poisson;
    protected final String variance;
    protected final String max;

    /**
     * The messages are resolved only here, so a label that changes after construction is not
     * picked up.
     */
    public SigmaTypeComboRenderer(MessageManager messageManager, JComponent comp) {
        super(comp);
        this.messageManager = messageManager;
        poisson = messageManager.getMessage("ImPro.Operation.TiltedCircleGathering.Sigma.Poisson");
        variance = messageManager.getMessage(
                "ImPro.Operation.TiltedCircleGathering.Sigma.Variance");
        max = messageManager.getMessage("ImPro.Operation.TiltedCircleGathering.Sigma.Max");
    }

    @Override
    protected void applyToComponent(JComponent comp, Font font, Color foreground,
            String tooltipText, JList<? extends Object> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus, boolean derive) {
        JLabel component = (JLabel) comp;
        if (value instanceof SigmaType) {
            SigmaType type = (SigmaType) value;
            // Only POISSON, VARIANCE and MAX get a label; any other constant leaves the component
            // text untouched.
            switch (type) {
                case POISSON:
                    component.setText(poisson);
                    break;
                case VARIANCE:
                    component.setText(variance);
                    break;
                case MAX:
                    component.setText(max);
                    break;
                default:
                    break;
            }
        }
        // Every value, SigmaType or not, is passed on to the parent unchanged after the text is
        // set.
        super.applyToComponent(comp, font, foreground, tooltipText, list, value, index, isSelected,
                cellHasFocus, derive);
    }
}
