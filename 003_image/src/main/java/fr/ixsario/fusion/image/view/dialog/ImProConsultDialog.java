package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Class that represents a dialog with a field panel and an Ok button
 * (to close the dialog).
 */
public class ImProConsultDialog extends ImProButtonsDialog {

    private static final long serialVersionUID = -726105068256039280L;

    /** The OK button */
    protected JButton okButtonDialog;

    /**
     * When this is false, okButtonDialog stays null, and any code touching it needs withOk set to
     * true.
     */
    protected boolean displayOk;

    /**
     * Constructor
     * 
     * @param owner The dialog owner
     * @param title The dialog title
     * @param withOk Whether there is an Ok button in this dialog
     * @param messageManager The object that manages messages used by the application
     *            that is displaying this dialog (not <code>null</code>)
     * @throws HeadlessException
     */
    public ImProConsultDialog(Window owner, String title, boolean withOk,
            MessageManager messageManager) throws HeadlessException {
        // This constructor makes the dialog modal.
        this(owner, title, true, withOk, messageManager);
    }

    /**
     * Constructor
     * 
     * @param owner The dialog owner
     * @param title The dialog title
     * @param modal Whether the dialog is modal
     * @param withOk Whether there is an Ok button in this dialog
     * @param messageManager The object that manages messages used by the application
     *            that is displaying this dialog (not <code>null</code>)
     * @throws HeadlessException
     */
    public ImProConsultDialog(Window owner, String title, boolean modal, boolean withOk,
            MessageManager messageManager) throws HeadlessException {
        super(owner, title, modal, messageManager);
        // Runs after the superclass constructor and builds the button bar through
        // super.initDialog.
        initDialog(withOk);
    }

    /**
     * Initializes dialog fields and components
     * 
     * @param withOk Whether there is an Ok button in this dialog
     */
    protected void initDialog(boolean withOk) {
        super.initDialog();

        this.displayOk = withOk;

        if (displayOk) {
            // initialize dialog Ok button
            okButtonDialog = new JButton(messageManager.getMessage("ImPro.OK"));
            okButtonDialog.setIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Ok"));
            okButtonDialog.addActionListener(this);
        }
        // add the buttons
        if (displayOk) {
            // The two glues centre Ok in the bar. Without Ok the bar stays empty.
            buttonsPanelDialog.add(Box.createHorizontalGlue());
            buttonsPanelDialog.add(okButtonDialog);
            buttonsPanelDialog.add(Box.createHorizontalGlue());
        }
    }

    /**
     * Called when the dialog is closed through the Ok button
     */
    @Override
    protected void cancel() {
        // nothing to do by default
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Ok calls the cancel hook and closes without any validation. Every other source goes to
        // otherActionPerformed.
        if (displayOk && e.getSource().equals(okButtonDialog)) {
            cancel();
            closeDialog();
        } else {
            otherActionPerformed(e);
        }
    }

}
