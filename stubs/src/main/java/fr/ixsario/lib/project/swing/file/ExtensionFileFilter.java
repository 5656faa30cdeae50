// Stand-in for the outside library fr.ixsario.lib.project (Swing file choosers): written from its callers.
package fr.ixsario.lib.project.swing.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files of one extension (ignoring case).
 */
public class ExtensionFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    /**
     * @param extension The extension, without dot (a leading dot is dropped)
     */
    public ExtensionFileFilter(String extension) {
        this(extension, null);
    }

    /**
     * @param extension The extension, without dot (a leading dot is dropped)
     * @param description The description, shown followed by <code>(*.extension)</code>
     */
    public ExtensionFileFilter(String extension, String description) {
        String ext = extension == null ? "" : extension.trim();
        while (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        this.extension = ext;
        String text = "*." + ext;
        this.description = (description == null) || description.trim().isEmpty() ? text
                : description + " (" + text + ")";
    }

    /**
     * @return The extension, without dot
     */
    public String getExtension() {
        return extension;
    }

    @Override
    public boolean accept(File file) {
        boolean accept;
        if (file == null) {
            accept = false;
        } else if (file.isDirectory()) {
            accept = true;
        } else {
            accept = file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
        }
        return accept;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
