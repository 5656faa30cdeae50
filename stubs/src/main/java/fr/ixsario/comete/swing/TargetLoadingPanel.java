// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): panel that shows a loading state over a component.
package fr.ixsario.comete.swing;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows a component, or a loading text instead of it while its data loads (while selected).
 * 
 * @param <T> The type of the component
 */
public class TargetLoadingPanel<T extends JComponent> extends JPanel implements IBooleanTarget {

    private static final long serialVersionUID = 3090521468612549821L;

    private static final String TARGET = "target";
    private static final String LOADING = "loading";

    protected final TargetDelegate targetDelegate;
    protected final T target;
    protected final JLabel loadingLabel;
    protected final CardLayout layout;
    protected volatile boolean loading;

    public TargetLoadingPanel(T target) {
        super();
        layout = new CardLayout();
        setLayout(layout);
        targetDelegate = new TargetDelegate();
        this.target = target;
        loadingLabel = new JLabel("Loading...", JLabel.CENTER);
        add(target, TARGET);
        add(loadingLabel, LOADING);
        layout.show(this, TARGET);
    }

    public T getTarget() {
        return target;
    }

    public void setLoadingText(String text) {
        loadingLabel.setText(text);
    }

    @Override
    public boolean isSelected() {
        return loading;
    }

    /**
     * @param selected Whether the data is loading
     */
    @Override
    public void setSelected(final boolean selected) {
        loading = selected;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                layout.show(TargetLoadingPanel.this, selected ? LOADING : TARGET);
                revalidate();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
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
