/*
 * Provides a titled Swing panel with two numeric entry fields, X and Z, each with its own label,
 * for subclasses to specialise. The constructor runs initComponents and then doStandardLayout.
 * Both of these call overridable hooks: the titles, the error message, the default values and the
 * float, scientific and negative flags. Subclass overrides therefore run before the subclass's own
 * fields are assigned and must not depend on them. validatePanel checks that both fields parse as
 * doubles and can report a failure in a dialog. enableFields switches both fields together.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public abstract class ACoordinatesPanel extends JPanel {

    private static final long serialVersionUID = -4766205570404154973L;

    /**
     * Initial text of both fields unless getDefaultXValue or getDefaultZValue is overridden.
     */
    protected static final String DEFAULT_VALUE = "0";

    protected JPanel currentPanel;
    protected JLabel xLabel;
    protected StateFocusNumberTextField xTextField;
    protected JLabel zLabel;
    protected StateFocusNumberTextField zTextField;
    protected final MessageManager messageManager;

    /**
     * Creates new panel with options graphics
     */
    public ACoordinatesPanel(final MessageManager messageManager) {
        super();
        this.messageManager = messageManager;
        // intialisation d'objets
        initComponents();
        // positionnement de l'interface
        doStandardLayout();
    }

    /**
     * Shows the error dialog on failure; call the boolean overload to check silently.
     */
    public boolean validatePanel() {
        return validatePanel(true);
    }

    public boolean validatePanel(final boolean showErrorMessage) {
        // Both texts must parse, and the first failure jumps to the catch. For example, "12.5" and
        // "-3" give true, while "abc" in either field gives false. Catching Exception also covers
        // a null text, for which parseDouble throws.
        boolean valid;
        try {
            Double.parseDouble(xTextField.getText());
            Double.parseDouble(zTextField.getText());
            valid = true;
        } catch (final Exception e) {
            // Le format des données n'est pas respecté
            if (showErrorMessage) {
                // The modal dialog is parented to this panel, takes its text from the subclass and
                // its title from the ImPro.Error message.
                JOptionPane.showMessageDialog(this, getErrorMessage(), messageManager.getMessage("ImPro.Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            valid = false;
        }
        return valid;
    }

    protected abstract String getXTitle();

    protected abstract String getZTitle();

    protected abstract String getTitle();

    protected abstract String getErrorMessage();

    /**
     * These flags are read only in initComponents, when both fields are built. Changing what they
     * return later does not affect fields that already exist.
     */
    protected boolean isAllowFloatValues() {
        return true;
    }

    protected boolean isAllowScientificValues() {
        return false;
    }

    protected boolean isAllowNegativeValues() {
        return true;
    }

    protected String getDefaultXValue() {
        return DEFAULT_VALUE;
    }

    protected String getDefaultZValue() {
        return DEFAULT_VALUE;
    }

    /**
     * Retourne le champ de saisie de la coordonnée X
     */
    public StateFocusNumberTextField getXTextField() {
        return xTextField;
    }

    /**
     * Retourne le champ de saisie de la coordonnée Z
     */
    public StateFocusNumberTextField getZTextField() {
        return zTextField;
    }

    /**
     * Builds both fields with the subclass flags and default text, then sets the compound border.
     * The outer titled border shows getTitle(). The inner empty border adds 2 px at the top and 4
     * px on the other sides.
     */
    protected void initComponents() {
        xTextField = new StateFocusNumberTextField(isAllowFloatValues(), isAllowScientificValues(),
                isAllowNegativeValues(), messageManager);
        xTextField.setColumns(6);
        xTextField.setNumberValue(getDefaultXValue());
        xLabel = GUIUtilities.createNameLabel(getXTitle());
        // setLabelFor links the label to its field for accessibility and label mnemonics.
        xLabel.setLabelFor(xTextField);

        zTextField = new StateFocusNumberTextField(isAllowFloatValues(), isAllowScientificValues(),
                isAllowNegativeValues(), messageManager);
        zTextField.setColumns(6);
        zTextField.setNumberValue(getDefaultZValue());
        zLabel = GUIUtilities.createNameLabel(getZTitle());
        zLabel.setLabelFor(zTextField);

        // ---- Positionnement des composants ----
        // Création de la bordure titrée du panneau
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(null, getTitle(),
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT), BorderFactory
                .createEmptyBorder(2, 4, 4, 4)));

    }

    protected void doStandardLayout() {
        // ---- Positionnement de l'interface ----
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // Column counter: the four components land in columns 0 to 3 of row 0, in the order X
        // label, X field, Z label, Z field.
        int i = 0;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = i++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        add(xLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = i++;
        gridBagConstraints.gridy = 0;
        // Only the two text fields carry weight, 0.5 each. Extra width is split equally between
        // them, and the labels keep their preferred size.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0;
        // The 30-pixel right inset separates the X pair from the Z pair, and the 5-pixel left
        // inset gaps the field from its label.
        gridBagConstraints.insets = new Insets(0, 5, 0, 30);
        add(xTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = i++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        add(zLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = i++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(zTextField, gridBagConstraints);
    }

    /**
     * Only the two text fields change state; the labels stay as they are.
     */
    public void enableFields(boolean enabled) {
        xTextField.setEnabled(enabled);
        zTextField.setEnabled(enabled);
    }
}
