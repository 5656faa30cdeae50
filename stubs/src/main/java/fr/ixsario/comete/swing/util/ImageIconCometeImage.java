// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): a CometeImage made from a Swing icon.
package fr.ixsario.comete.swing.util;

import fr.ixsario.comete.definition.widget.util.CometeImage;

import javax.swing.Icon;

/**
 * A {@link CometeImage} that wraps a Swing {@link Icon}.
 */
public class ImageIconCometeImage implements CometeImage {

    private final Icon icon;

    public ImageIconCometeImage(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }
}
