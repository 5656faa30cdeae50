package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Abstract class that represents a dialog with a field panel and buttons permitting some action on this field panel. This dialog can contains
 * 1, 2 or 3 buttons:
 * <UL>
 * <LI>An Ok button used to confirm user choices (apply these choice and then close the dialog)</LI>
 * <LI>An Apply button used to apply user choices without closing the dialog</LI>
 * <LI>A Cancel button used to close the dialog without applying changes</LI>
 * </UL>
 * The Cancel button is always present, the Ok and Apply buttons depend on the <code>withOk</code> and
 * <code>withApply</code> constructor parameters.
 */
public abstract class ImProChoiceDialog extends ImProButtonsDialog {

    private static final long serialVersionUID = 8893402143558322364L;

    /** The OK button */
    protected JButton okButtonDialog;
    /** The Apply button */
    protected JButton applyButtonDialog;
    /** The Cancel button */
    protected JButton cancelButtonDialog;

    protected boolean displayOk;
    protected boolean displayApply;

    /**
     * Constructor
     * 
     * @param owner The dialog owner
     * @param title The dialog title
     * @param withOk Whether there is an Ok button in this dialog
     * @param withApply Whether there is an Apply button in this dialog
     * @param messageManager The object that manages messages used by the application that is displaying this dialog (not <code>null</code>)
     * @throws HeadlessException
     */
    public ImProChoiceDialog(Window owner, String title, boolean withOk, boolean withApply,
            MessageManager messageManager) throws HeadlessException {
        // This constructor makes the dialog modal.
        this(owner, title, true, withOk, withApply, messageManager);
    }

    /**
     * Constructor
     * 
     * @param owner The dialog owner
     * @param title The dialog title
     * @param modal Whether the dialog is modal
     * @param withOk Whether there is an Ok button in this dialog
     * @param withApply Whether there is an Apply button in this dialog
     * @param messageManager The object that manages messages used by the application that is displaying this dialog (not <code>null</code>)
     * @throws HeadlessException
     */
    public ImProChoiceDialog(Window owner, String title, boolean modal, boolean withOk,
            boolean withApply, MessageManager messageManager) throws HeadlessException {
        super(owner, title, modal, messageManager);
        initDialog(withOk, withApply);
    }

    /**
     * Initializes dialog fields and components
     * 
     * @param withOk Whether there is an Ok button in this dialog
     * @param withApply Whether there is an Apply button in this dialog
     */
    protected void initDialog(boolean withOk, boolean withApply) {
        // Must run first, because it creates buttonsPanelDialog, which the buttons below are added
        // to.
        super.initDialog();

        // These flags gate the button checks in actionPerformed. A button whose flag is false is
        // never created and stays null.
        this.displayOk = withOk;
        this.displayApply = withApply;

        if (displayOk) {
            // initialize dialog Ok button
            okButtonDialog = new JButton(messageManager.getMessage("ImPro.Ok"));
            okButtonDialog.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Ok"));
            okButtonDialog.addActionListener(this);
            okButtonDialog.setMargin(new Insets(0, 0, 0, 0));
        }
        if (displayApply) {
            // initialize dialog Apply button
            applyButtonDialog = new JButton(messageManager.getMessage("ImPro.Apply"));
            applyButtonDialog.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Apply"));
            applyButtonDialog.addActionListener(this);
            applyButtonDialog.setMargin(new Insets(0, 0, 0, 0));
        }
        // initialize dialog Cancel button
        cancelButtonDialog = new JButton(messageManager.getMessage("ImPro.Cancel"));
        cancelButtonDialog.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Cancel"));
        cancelButtonDialog.addActionListener(this);
        cancelButtonDialog.setMargin(new Insets(0, 0, 0, 0));
        // add the buttons
        if (displayApply) {
            // With every button present the bar reads Apply, a 10-pixel gap, glue, Ok, a 10-pixel
            // gap, then Cancel. The glue keeps Apply on the left and pushes Ok and Cancel to the
            // right.
            buttonsPanelDialog.add(applyButtonDialog);
            buttonsPanelDialog.add(Box.createHorizontalStrut(BUTTONS_SPACE));
        }
        buttonsPanelDialog.add(Box.createHorizontalGlue());
        if (displayOk) {
            buttonsPanelDialog.add(okButtonDialog);
            buttonsPanelDialog.add(Box.createHorizontalStrut(BUTTONS_SPACE));
        }
        buttonsPanelDialog.add(cancelButtonDialog);
    }

    /**
     * Applies user choices
     */
    protected abstract void apply();

    /**
     * Returns whether displayed information is valid. Called before applying, by the Ok and Apply buttons
     */
    protected abstract boolean validateDialog();

    /**
     * Returns the message that will be displayed if contents are invalid. This method is only called if the content was invalid
     * 
     * @return A {@link String}. This method should not return <code>null</code>
     */
    protected String getInvalidFieldsErrorMessage() {
        return messageManager.getMessage("ImPro.Error.Fields.Invalid");
    }

    /**
     * Final so the button flow cannot be changed. Extra buttons that register this listener are
     * handled in otherActionPerformed.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Ok applies and closes only when validation passes. Otherwise an error is shown and the
        // dialog stays open.
        if (displayOk && e.getSource().equals(okButtonDialog)) {
            if (validateDialog()) {
                apply();
                closeDialog();
            } else {
                JOptionPane.showMessageDialog(getOwner(), getInvalidFieldsErrorMessage(),
                        messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
            }
        } else if (displayApply && e.getSource().equals(applyButtonDialog)) {
            // Apply does the same check but leaves the dialog open.
            if (validateDialog()) {
                apply();
            } else {
                JOptionPane.showMessageDialog(getOwner(), getInvalidFieldsErrorMessage(),
                        messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
            }
        } else if (e.getSource().equals(cancelButtonDialog)) {
            // Cancel never validates. It calls the cancel hook, then closes.
            cancel();
            closeDialog();
        } else {
            otherActionPerformed(e);
        }
    }

    @Override
    protected void escapeAction() {
        // Escape goes through the Cancel button, so it takes exactly the same path in
        // actionPerformed.
        cancelButtonDialog.doClick();
    }
}
