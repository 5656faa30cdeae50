package fr.ixsario.fusion.image.view.component;

import fr.ixsario.comete.swing.FileBrowserFieldButton;

/**
 * A special {@link FileBrowserFieldButton} that can revoke its change if it is cancelled.
 */
public class CancelableFileBrowserFieldButton extends FileBrowserFieldButton {

    private static final long serialVersionUID = -3986825792061357847L;

    /**
     * Cancels the change that was made on this button
     */
    public void cancel() {
        setFile(lastSelectedFile);
    }

}
