// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): holds the progress dialog an
// application shares.
package fr.ixsario.cdma.box.util;

import java.awt.Component;

import fr.ixsario.lib.project.swing.dialog.ProgressDialog;

/**
 * Holds the one progress dialog that the parts of an application share; it is made on first use.
 */
public class ProgressDialogContainer {

    private ProgressDialog progressDialog;

    /**
     * @param referent The component the dialog is placed over (<code>null</code>: screen centre; one
     *            that is not on screen leaves the dialog where it is)
     */
    public synchronized ProgressDialog getProgressDialog(Component referent) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog();
        }
        if (!progressDialog.isVisible() && ((referent == null) || referent.isShowing())) {
            progressDialog.setLocationRelativeTo(referent);
        }
        return progressDialog;
    }
}
