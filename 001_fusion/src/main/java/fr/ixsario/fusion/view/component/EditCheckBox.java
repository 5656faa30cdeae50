package fr.ixsario.fusion.view.component;

import javax.swing.JCheckBox;

/**
 * A check box whose selection can be canceled, giving back its last valid selection.
 */
public class EditCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1278101536425734155L;

    protected boolean validSelection;

    public EditCheckBox() {
        super();
        validSelection = isSelected();
    }

    /**
     * Takes the current selection as the valid one.
     */
    public void setValid() {
        validSelection = isSelected();
    }

    /**
     * Gives back the last valid selection.
     */
    public void cancel() {
        setSelected(validSelection);
    }

}
