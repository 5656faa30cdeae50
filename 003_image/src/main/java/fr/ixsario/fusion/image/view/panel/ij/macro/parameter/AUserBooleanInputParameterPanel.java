/*
 * Shows a boolean macro parameter as a bold, centred label with its display name above a checkbox
 * whose tooltip is the parameter description and whose initial state is defaultValue. The base
 * panel's update hooks are empty here, and compatibility checks always fail, so result selection
 * never feeds this panel.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AUserBooleanInputParameterPanel<T extends DefaultMacroElement<?>> extends
        AbstractMacroParameterPanel<MacroInteractableSingle<T>> {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = 2953917176587120025L;

    protected final JCheckBox checkBox;
    protected final JLabel label;

    public AUserBooleanInputParameterPanel(String applicationId, MacroInteractableSingle<T> parameter,
            int index, MessageManager messageManager, boolean defaultValue) {
        super(applicationId, parameter, messageManager);
        checkBox = new JCheckBox();
        checkBox.setToolTipText(parameter.getDescription());
        // No method of this class writes the checkbox state back into the parameter.
        checkBox.setSelected(defaultValue);
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        label = new JLabel(parameter.getDisplayName());
        label.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        layoutComponents();
    }

    private void layoutComponents() {
        setLayout(new BorderLayout());
        add(label, BorderLayout.NORTH);
        add(checkBox, BorderLayout.CENTER);
    }

    @Override
    protected void updateParameterValue() {
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
    }

    @Override
    protected boolean isCompatibleResult(Object result) {
        // Because this is always false, the inherited isCompatibleMacroElement rejects every
        // element too.
        return false;
    }

    @Override
    public JComponent getNameContainer() {
        // Returns null, so callers expecting a name component must handle its absence.
        return null;
    }

    @Override
    public void setAllBackgrounds(Color bg) {
    }

}
