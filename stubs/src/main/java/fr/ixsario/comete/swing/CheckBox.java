// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): check box.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.information.BooleanInformation;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A check box that is a boolean target: a click by the user is sent to its mediators.
 */
public class CheckBox extends JCheckBox implements IBooleanTarget {

    private static final long serialVersionUID = 4917466108213312875L;

    protected final TargetDelegate targetDelegate;

    public CheckBox() {
        this(null);
    }

    public CheckBox(String text) {
        super(text);
        targetDelegate = new TargetDelegate();
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                targetDelegate.warnMediators(new BooleanInformation(CheckBox.this, Boolean.valueOf(isSelected())));
            }
        });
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
