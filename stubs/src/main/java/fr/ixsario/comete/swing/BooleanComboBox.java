// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): combo box of booleans.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.information.BooleanInformation;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of two entries, the texts of <code>false</code> and of <code>true</code>.
 */
public class BooleanComboBox extends JComboBox<String> implements IBooleanTarget {

    private static final long serialVersionUID = -1728014519342618561L;

    protected final TargetDelegate targetDelegate;

    public BooleanComboBox() {
        super(new String[] { Boolean.FALSE.toString(), Boolean.TRUE.toString() });
        targetDelegate = new TargetDelegate();
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                targetDelegate.warnMediators(new BooleanInformation(BooleanComboBox.this, Boolean.valueOf(
                        isSelected())));
            }
        });
    }

    /**
     * @param texts The text of <code>false</code>, then the text of <code>true</code>
     */
    public void setDisplayedList(String[] texts) {
        if ((texts != null) && (texts.length > 1)) {
            boolean selected = isSelected();
            setModel(new DefaultComboBoxModel<String>(new String[] { texts[0], texts[1] }));
            setSelectedIndex(selected ? 1 : 0);
        }
    }

    @Override
    public boolean isSelected() {
        return getSelectedIndex() == 1;
    }

    @Override
    public void setSelected(boolean selected) {
        // JComboBox fires an ActionEvent on every setSelectedIndex, even when the index does not
        // change, so in this stub a programmatic setSelected, like setDisplayedList, also warns
        // the mediators through the listener added in the constructor.
        setSelectedIndex(selected ? 1 : 0);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
