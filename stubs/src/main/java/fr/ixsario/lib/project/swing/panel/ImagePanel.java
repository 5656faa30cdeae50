// Stand-in for the outside library fr.ixsario.lib.project (Swing panels): written from its callers.
package fr.ixsario.lib.project.swing.panel;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel with a background image, drawn under its children with a chosen opacity.
 */
public class ImagePanel extends JPanel {

    private static final long serialVersionUID = 4426386707931106962L;

    /**
     * How the background image is drawn.
     */
    public enum DrawType {
        /** Once, at its size, in the center. */
        CENTER,
        /** Once, stretched over the whole panel. */
        STRETCH,
        /** Repeated, side by side, over the whole panel. */
        MOSAIC
    }

    private BufferedImage backgroundImage;
    private DrawType drawType;
    private double imageAlpha;

    /**
     * @param layout The layout of the children
     */
    public ImagePanel(LayoutManager layout) {
        super(layout);
        drawType = DrawType.CENTER;
        imageAlpha = 1;
    }

    public BufferedImage getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * @param image The background image (<code>null</code> for none)
     */
    public void setBackgroundImage(BufferedImage image) {
        backgroundImage = image;
        repaint();
    }

    /**
     * @param icon The icon whose image becomes the background image (<code>null</code> for none)
     */
    public void setBackgroundImage(ImageIcon icon) {
        BufferedImage image = null;
        if ((icon != null) && (icon.getIconWidth() > 0) && (icon.getIconHeight() > 0)) {
            image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(icon.getImage(), 0, 0, null);
            g.dispose();
        }
        setBackgroundImage(image);
    }

    public DrawType getDrawType() {
        return drawType;
    }

    public void setDrawType(DrawType drawType) {
        this.drawType = drawType == null ? DrawType.CENTER : drawType;
        repaint();
    }

    public double getImageAlpha() {
        return imageAlpha;
    }

    /**
     * @param alpha The opacity of the background image, from 0 (invisible) to 1 (opaque)
     */
    public void setImageAlpha(double alpha) {
        imageAlpha = Double.isNaN(alpha) ? 1 : Math.max(0, Math.min(1, alpha));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BufferedImage image = backgroundImage;
        if ((image != null) && (imageAlpha > 0)) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) imageAlpha));
                int width = image.getWidth();
                int height = image.getHeight();
                switch (drawType) {
                    case STRETCH:
                        g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                        break;
                    case MOSAIC:
                        for (int y = 0; y < getHeight(); y += height) {
                            for (int x = 0; x < getWidth(); x += width) {
                                g2.drawImage(image, x, y, null);
                            }
                        }
                        break;
                    default:
                        g2.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, null);
                        break;
                }
            } finally {
                g2.dispose();
            }
        }
    }

}
