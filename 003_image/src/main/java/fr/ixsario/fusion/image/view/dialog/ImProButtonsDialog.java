package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.ImagePanel;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * Abstract class that represents a dialog with a panel representing dialog fields and block on dialog bottom that can
 * contain buttons (usually Ok and Cancel for {@link ImProChoiceDialog} and only Ok for {@link ImProConsultDialog}).
 * 
 * @see {@link ImProChoiceDialog}
 * @see {@link ImProConsultDialog}
 */
public abstract class ImProButtonsDialog extends ImProDialog implements ActionListener {

    private static final long serialVersionUID = 60795179506118083L;
    /**
     * Gap in pixels placed between adjacent buttons by subclasses.
     */
    protected static final int BUTTONS_SPACE = 10;

    /** The field panel */
    protected ImagePanel mainPanelDialog;
    /** The buttons panel */
    protected Box buttonsPanelDialog;

    /**
     * Constructor
     * 
     * @param owner
     * @param title
     * @param modal
     * @param messageManager
     * @throws HeadlessException
     */
    public ImProButtonsDialog(Window owner, String title, boolean modal,
            MessageManager messageManager) throws HeadlessException {
        super(owner, title, modal, messageManager);
    }

    /**
     * Builds the content pane and the button bar. Subclasses must call this before adding buttons,
     * since buttonsPanelDialog is created here.
     */
    @Override
    protected void initDialog() {
        super.initDialog();

        // initialize the panel for dialog fields and dialog panel
        mainPanelDialog = new ImagePanel(new BorderLayout(0, 5));
        mainPanelDialog.setBorder(new EmptyBorder(5, 5, 5, 5));

        buttonsPanelDialog = Box.createHorizontalBox();
        // Non-opaque so the background image of mainPanelDialog shows behind the buttons.
        buttonsPanelDialog.setOpaque(false);
        mainPanelDialog.add(buttonsPanelDialog, BorderLayout.SOUTH);
        setContentPane(mainPanelDialog);
    }

    /**
     * Defines the panel that will contain dialog fields
     * 
     * @param panel
     */
    protected final void setMainPanel(JComponent panel) {
        // The panel goes into the CENTER slot. A later call takes that slot, and the layout then
        // only positions the latest component.
        mainPanelDialog.add(panel, BorderLayout.CENTER);
    }

    /**
     * Performs actions for this dialog Used to manage actions for this dialog buttons
     * 
     * @param e The action to perform
     */
    protected void otherActionPerformed(ActionEvent e) {
        // nothing to do by default
    }

}
