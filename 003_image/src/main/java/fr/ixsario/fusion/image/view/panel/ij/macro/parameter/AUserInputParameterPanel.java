package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract class that proposes to help user to update a given {@link MacroInteractable} parameter.
 *
 *
 * <p>
 * It proposes a text field where user will supposed to enter a numeric value belonging to a certain numeric type, and associated to a
 * particular {@link MacroInteractable}.
 * </p>
 *
 *
 */
public abstract class AUserInputParameterPanel<T extends MacroInteractable<?>> extends AbstractMacroParameterPanel<T> implements
        DocumentListener {

    /**
     * Generated UID
     */
    private static final long serialVersionUID = 4694676681210348560L;

    /**
     * Separator that ends the default value in the parameter description
     */
    protected static final char DEFAULT_VALUE_SEPARATOR = ';';

    protected JPanel namePanel;

    /**
     * The text field to use
     */
    protected JTextField textField;

    /**
     * The label displaying the parameter number
     */
    protected JLabel nameLabel;

    /**
     * The default {@link Border} of {@link #textField}
     */
    protected final Border defaultBorder;

    /**
     * The default {@link Font} of {@link #textField}
     */
    protected final Font defaultFont;

    /**
     * Whether the parameter is ignorable, as deduced from its description
     */
    protected final boolean ignorable;

    /**
     * The parsed value associated to displayed {@link #textField} value
     */
    protected Object value;

    /**
     * The default value read from the parameter description, if any
     */
    protected final Object defaultValue;

    /**
     * Constructor.
     *
     * @param applicationId The application id. If <code>null</code>, then it will be set to "DataConnectionManagement"
     * @param parameter The associated {@link MacroInteractable} parameter.
     * @param index The parameter's index
     * @param messageManager The {@link MessageManager} to use to resolve displayable messages.
     */
    public AUserInputParameterPanel(String applicationId, T parameter, int index, MessageManager messageManager) {
        super(applicationId, parameter, messageManager);
        // initComponents creates textField, so it must run before its border and font are read.
        // They are captured before any error styling so setTextFieldValid can restore them.
        initComponents(index);
        defaultBorder = textField.getBorder();
        defaultFont = textField.getFont();
        addComponents();
        // Runs before ignorable and defaultValue are assigned, so an override still sees them as
        // false and null.
        updateParameter(Integer.toString(index), null);
        // Search a default value, and check whether parameter is ignorable
        if (parameter == null) {
            ignorable = false;
            defaultValue = null;
        } else {
            String description = parameter.getDescription();
            if ((description == null) || description.trim().isEmpty()) {
                ignorable = false;
                defaultValue = null;
            } else {
                // The default value is the text after this marker, up to the next ';' or the end.
                // For "M3.5; more", with marker M, parseStringValue receives "3.5". The text is
                // not trimmed, and parseStringValue runs before subclass fields are initialized.
                String defaultValueDescription = this.messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.DefaultValue");
                int indexOfDesc = description.indexOf(defaultValueDescription);
                if (indexOfDesc != -1) {
                    // A default value makes the parameter non-ignorable, whatever ignorable
                    // markers the description holds.
                    ignorable = false;
                    int indexOfSeparator = description.indexOf(DEFAULT_VALUE_SEPARATOR,
                            indexOfDesc);
                    defaultValue = indexOfSeparator == -1 ? parseStringValue(description.substring(indexOfDesc
                            + defaultValueDescription.length())) : parseStringValue(description.substring(indexOfDesc
                            + defaultValueDescription.length(), indexOfSeparator));
                } else {
                    // Ignorable when the description contains any of the three markers.
                    ignorable = description.contains(this.messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.Ignorable")) ||
                            description.contains(this.messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.Empty")) ||
                            description.contains(this.messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.NaN"));
                    defaultValue = null;
                }
            }
        }
        // No parsed value until the user edits the field.
        value = null;
    }

    /**
     * Initializes the components of this {@link JPanel}
     */
    protected void initComponents(int index) {
        textField = new JTextField(5);
        updateTextField();
        textField.getDocument().addDocumentListener(this);
        // parameter must be non-null here, even though the constructor handles a null parameter
        // later.
        textField.setToolTipText(parameter.getDescription());
        // index is zero-based; index 0 is shown as "1".
        nameLabel = new JLabel(String.valueOf(index + 1));
        nameLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
    }

    /**
     * Returns whether this {@link AUserInputParameterPanel}'s {@link MacroInteractable} parameter is ignorable.
     *
     * @return A <code>boolean</code>.
     */
    protected boolean isIgnorable() {
        return ignorable;
    }

    /**
     * Adds components to this {@link JPanel}
     */
    protected void addComponents() {
        add(nameLabel, BorderLayout.WEST);
        add(textField, BorderLayout.EAST);
    }

    /**
     * Resets the {@link MacroInteractable} parameter value.
     */
    protected void initParameterValue() {
        try {
            parameter.setValue(null);
        } catch (Exception e) {
            logParameterInitializationError(e);
        }
    }

    @Override
    public JComponent getNameContainer() {
        return getNameLabel();
    }

    protected void updateTextField() {
        // nothing to do
    }

    protected JLabel getNameLabel() {
        return nameLabel;
    }

    /**
     * Cleans this {@link AUserInputParameterPanel}.
     *
     * @param fullClean If <code>true</code>, then removes all children from this {@link AUserInputParameterPanel}.
     */
    public synchronized void clean(boolean fullClean) {
        // Without fullClean, nothing is cleared.
        if (fullClean) {
            removeAll();
        }
    }

    @Override
    public void setAllBackgrounds(Color bg) {
        setBackground(bg);
    }

    @Override
    protected boolean isCompatibleResult(Object result) {
        return result instanceof Number;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        treatChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        treatChange(e);
    }

    /**
     * Attribute changes do not alter the text, so only insertions and removals trigger
     * treatChange.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        // nothing to do
    }

    protected void treatChange(DocumentEvent e) {
        // updateParameterValue runs before value is recomputed, so it still sees the previous
        // parsed value.
        updateParameterValue();
        value = computeValue();
    }

    protected void setTextFieldInError() {
        textField.setBorder(GUIUtilities.ERROR_BORDER);
        textField.setFont(GUIUtilities.ERROR_FONT);
    }

    protected void setTextFieldValid() {
        textField.setBorder(defaultBorder);
        textField.setFont(defaultFont);
        // The tooltip is reset to the parameter description along with border and font.
        textField.setToolTipText(parameter.getDescription());
    }

    /**
     * Returns the value.
     *
     * @return An {@link Object}. <code>null</code> if nothing user value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Computes value associated to displayed user input.
     *
     * @return An {@link Object}
     */
    protected abstract Object computeValue();

    /**
     * Extract a correct value from a {@link String}
     *
     * @param strValue The {@link String} to use to deduce a correct value
     * @return An {@link Object}. <code>null</code> if the value is invalid.
     */
    protected abstract Object parseStringValue(String strValue);

}
