/*
 * Hosts a macros panel in a fixed-size dialog and controls how it closes. The default close action
 * is turned off, so the window listener decides. While the panel is recording, the user must
 * confirm first; otherwise the dialog closes at once. Either way, closing resets the panel and
 * only hides the dialog, so the same instance can be shown again.
 */
package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.fusion.image.view.panel.ij.macro.MacrosPanel;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <p>
 * A dialog that can contains a {@link MacrosPanel}.
 * </p>
 * 
 */
public class MacroManagementDialog extends JDialog {

    private static final long serialVersionUID = 4827907612637106740L;

    private static final Dimension REF_SIZE = new Dimension(480, 440);

    private MacrosPanel macrosPanel;
    private MessageManager messageManager;

    public MacroManagementDialog(Window owner, MessageManager manager, MacrosPanel panel) {
        super(owner, manager.getMessage("ImPro.Image.Macro.Edit.Dialog.Title"));
        // Without this, the window would close before the recording check in the listener below
        // could keep it open.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        messageManager = manager;
        macrosPanel = panel;
        setContentPane(panel);
        // Using the same size as preferred, minimum and maximum fixes the dialog at 480 by 440.
        setPreferredSize(REF_SIZE);
        setMinimumSize(REF_SIZE);
        setMaximumSize(REF_SIZE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                if (getMacrosPanel().isRecording()) {
                    final int choice = JOptionPane
                            .showConfirmDialog(
                                    MacroManagementDialog.this,
                                    MacroManagementDialog.this.messageManager
                                            .getMessage("ImPro.Image.Macro.Record.Close.Confirmation"),
                                    MacroManagementDialog.this.messageManager
                                            .getMessage("ImPro.Image.Macro.Record.Close.Confirmation.Title"),
                                    JOptionPane.YES_NO_OPTION);
                    // Any answer other than Yes, including dismissing the confirmation box, leaves
                    // the dialog open and the recording untouched.
                    if (choice == JOptionPane.YES_OPTION) {
                        cancelAndClose();
                    }
                } else {
                    cancelAndClose();
                }
            }

        });
    }

    /**
     * The panel is reset before hiding, so the next time the dialog is shown it starts from that
     * reset state; setVisible(false) hides the window without disposing it.
     */
    protected void cancelAndClose() {
        getMacrosPanel().reset();
        setVisible(false);
    }

    /**
     * @return the macrosPanel
     */
    public MacrosPanel getMacrosPanel() {
        return macrosPanel;
    }

}
