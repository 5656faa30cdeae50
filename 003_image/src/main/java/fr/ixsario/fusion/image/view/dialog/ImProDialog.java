package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base of the program's dialogs: the window's close button (and the Escape key, once activated) run
 * {@link #escapeAction()}, that cancels and closes by default.
 */
public abstract class ImProDialog extends JDialog {

    private static final long serialVersionUID = -6019838180211624744L;

    private static final String ESCAPE_ACTION = "ImProDialogEscape";

    protected final MessageManager messageManager;

    public ImProDialog(Window owner, String title, boolean modal, MessageManager messageManager)
            throws HeadlessException {
        super(owner, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
        this.messageManager = messageManager;
    }

    /**
     * Sets up the dialog: its close button runs {@link #escapeAction()}. Subclasses build their
     * content after calling it.
     */
    protected void initDialog() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                escapeAction();
            }
        });
    }

    /**
     * @param active Whether the Escape key runs {@link #escapeAction()}.
     */
    protected void activeEscapeAction(boolean active) {
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        if (active) {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, ESCAPE_ACTION);
            getRootPane().getActionMap().put(ESCAPE_ACTION, new AbstractAction() {
                private static final long serialVersionUID = 2119296939001364812L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    escapeAction();
                }
            });
        } else {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
            getRootPane().getActionMap().remove(ESCAPE_ACTION);
        }
    }

    /**
     * Called when the dialog is closed without applying.
     */
    protected void cancel() {
        // nothing to do by default
    }

    protected void escapeAction() {
        cancel();
        closeDialog();
    }

    protected void closeDialog() {
        setVisible(false);
    }

}
