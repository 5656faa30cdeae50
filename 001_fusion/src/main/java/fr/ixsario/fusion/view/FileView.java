package fr.ixsario.fusion.view;

import java.awt.BorderLayout;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Shows a file chooser to pick a file to load, either as a whole browser or as a compact one.
 */
public class FileView extends JPanel {

    private static final long serialVersionUID = -2289040914758566006L;

    /**
     * How files are browsed.
     */
    public static enum FileBrowsingMode {
        /** A compact chooser, shown above the other views. */
        MODE_FILE_CHOOSER,
        /** A whole browser, that takes the main place. */
        MODE_FILE_BROWSER
    }

    protected final FileBrowsingMode fileBrowsingMode;
    protected final JFileChooser fileChooser;

    public FileView(FileBrowsingMode fileBrowsingMode) {
        super(new BorderLayout());
        this.fileBrowsingMode = fileBrowsingMode == null ? FileBrowsingMode.MODE_FILE_BROWSER : fileBrowsingMode;
        fileChooser = new JFileChooser();
        fileChooser.setControlButtonsAreShown(this.fileBrowsingMode == FileBrowsingMode.MODE_FILE_CHOOSER);
        add(fileChooser, BorderLayout.CENTER);
    }

    public FileBrowsingMode getFileBrowsingMode() {
        return fileBrowsingMode;
    }

}
