// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): text field.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.target.scalar.ITextComponent;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * A text field that is a text target: Enter sends the text to its mediators.
 */
public class TextField extends JTextField implements ITextComponent {

    private static final long serialVersionUID = -3390766329710592151L;

    protected final TargetDelegate targetDelegate;

    public TextField() {
        super();
        targetDelegate = new TargetDelegate();
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                targetDelegate.warnMediators(new TargetInformation<String>(TextField.this, getText()));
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
