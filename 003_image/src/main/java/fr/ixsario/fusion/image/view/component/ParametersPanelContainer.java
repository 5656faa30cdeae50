/*
 * Wraps a ParametersPanel in a BorderLayout panel, adding it inside a scroll pane only when the
 * panel reports that scrolling is useful. Validation, apply, cancel, display state and title or
 * icon queries are forwarded straight to that panel.
 */
package fr.ixsario.fusion.image.view.component;

import fr.ixsario.fusion.image.view.panel.ParametersPanel;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A {@link JPanel} that displays a {@link ParametersPanel} in a {@link JScrollPane}, if needed
 */
public class ParametersPanelContainer extends JPanel {

    private static final long serialVersionUID = 3796210969944408677L;

    protected final ParametersPanel panel;
    /**
     * Null when the panel was added directly without scrolling.
     */
    protected final JScrollPane panelScrollPane;

    public ParametersPanelContainer(ParametersPanel parametersPanel) {
        super(new BorderLayout());
        panel = parametersPanel;
        // The scrolling choice is made once at construction and is not revisited afterwards.
        // parametersPanel must not be null, since it is dereferenced here.
        if (panel.isScrollPaneUseFul()) {
            panelScrollPane = new JScrollPane(panel);
            add(panelScrollPane, BorderLayout.CENTER);
        } else {
            panelScrollPane = null;
            add(panel, BorderLayout.CENTER);
        }
    }

    /**
     * @see ParametersPanel#validatePanel()
     */
    public boolean validatePanel() {
        // Every delegate reads the wrapped panel, so results reflect that panel's current state.
        return panel.validatePanel();
    }

    /**
     * @see ParametersPanel#getInvalidFieldsErrorMessage()
     */
    public String getInvalidFieldsErrorMessage() {
        return panel.getInvalidFieldsErrorMessage();
    }

    /**
     * @see ParametersPanel#getType()
     */
    public int getType() {
        return panel.getType();
    }

    /**
     * @see ParametersPanel#apply()
     */
    public void apply() {
        panel.apply();
    }

    /**
     * @see ParametersPanel#cancel()
     */
    public void cancel() {
        panel.cancel();
    }

    /**
     * @see ParametersPanel#getIcon()
     */
    public Icon getPanelIcon() {
        return panel.getIcon();
    }

    /**
     * @see ParametersPanel#getTitle()
     */
    public String getPanelTitle() {
        return panel.getTitle();
    }

    /**
     * Returns this container's ParametersPanel
     *
     * @return A {@link ParametersPanel}
     */
    public ParametersPanel getPanel() {
        return panel;
    }

    /**
     * @see ParametersPanel#isDisplayed()
     */
    public boolean isDisplayed() {
        return panel.isDisplayed();
    }

    /**
     * @see ParametersPanel#setDisplayed(boolean)
     */
    public void setDisplayed(boolean displayed) {
        panel.setDisplayed(displayed);
    }

}
