// Stand-in for the outside library fr.ixsario.lib.project (Swing icons): written from its callers.
package fr.ixsario.lib.project.swing.icons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
 * An icon with a smaller decoration drawn over one of its corners or sides. The decoration takes
 * half the icon's size and is placed by its horizontal ({@link SwingConstants#LEFT},
 * {@link SwingConstants#CENTER}, {@link SwingConstants#RIGHT}) and vertical
 * ({@link SwingConstants#TOP}, {@link SwingConstants#CENTER}, {@link SwingConstants#BOTTOM})
 * alignments (bottom right by default).
 */
public class DecorableIcon extends ImageIcon {

    private static final long serialVersionUID = 6335208000826432442L;

    private final Icon base;
    private final Icon decoration;
    private boolean decorated;
    private int decorationHorizontalAlignment;
    private int decorationVerticalAlignment;

    /**
     * @param base The icon
     * @param decoration Its decoration (may be <code>null</code>)
     */
    public DecorableIcon(Icon base, Icon decoration) {
        super();
        this.base = base;
        this.decoration = decoration;
        decorated = true;
        decorationHorizontalAlignment = SwingConstants.RIGHT;
        decorationVerticalAlignment = SwingConstants.BOTTOM;
        update();
    }

    public Icon getBaseIcon() {
        return base;
    }

    public Icon getDecoration() {
        return decoration;
    }

    public boolean isDecorated() {
        return decorated;
    }

    /**
     * @param decorated Whether the decoration is drawn
     */
    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
        update();
    }

    public int getDecorationHorizontalAlignment() {
        return decorationHorizontalAlignment;
    }

    public void setDecorationHorizontalAlignment(int alignment) {
        decorationHorizontalAlignment = alignment;
        update();
    }

    public int getDecorationVerticalAlignment() {
        return decorationVerticalAlignment;
    }

    public void setDecorationVerticalAlignment(int alignment) {
        decorationVerticalAlignment = alignment;
        update();
    }

    /**
     * Draws the base icon and its decoration into this icon's image.
     */
    protected void update() {
        int width = Math.max(1, base == null ? 16 : base.getIconWidth());
        int height = Math.max(1, base == null ? 16 : base.getIconHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (base != null) {
                base.paintIcon(null, g, 0, 0);
            }
            if (decorated && (decoration != null) && (decoration.getIconWidth() > 0)
                    && (decoration.getIconHeight() > 0)) {
                int w = Math.max(1, width / 2);
                int h = Math.max(1, height / 2);
                int x;
                switch (decorationHorizontalAlignment) {
                    case SwingConstants.LEFT:
                    case SwingConstants.LEADING:
                        x = 0;
                        break;
                    case SwingConstants.CENTER:
                        x = (width - w) / 2;
                        break;
                    default:
                        x = width - w;
                        break;
                }
                int y;
                switch (decorationVerticalAlignment) {
                    case SwingConstants.TOP:
                        y = 0;
                        break;
                    case SwingConstants.CENTER:
                        y = (height - h) / 2;
                        break;
                    default:
                        y = height - h;
                        break;
                }
                BufferedImage decorationImage = new BufferedImage(decoration.getIconWidth(),
                        decoration.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D dg = decorationImage.createGraphics();
                decoration.paintIcon(null, dg, 0, 0);
                dg.dispose();
                g.drawImage(decorationImage.getScaledInstance(w, h, Image.SCALE_SMOOTH), x, y, null);
            }
        } finally {
            g.dispose();
        }
        setImage(image);
    }

}
