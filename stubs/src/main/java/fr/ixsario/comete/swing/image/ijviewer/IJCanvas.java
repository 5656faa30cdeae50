// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): the drawing area of an image viewer.
package fr.ixsario.comete.swing.image.ijviewer;

import fr.ixsario.comete.swing.ImageViewer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * The component an {@link ImageViewer} draws its image, axes, ROIs and beam point in.
 */
public class IJCanvas extends JComponent {

    private static final long serialVersionUID = -2632195327815911412L;

    private final ImageViewer viewer;

    public IJCanvas(ImageViewer viewer) {
        super();
        this.viewer = viewer;
        setOpaque(true);
        setFocusable(true);
        setPreferredSize(new Dimension(400, 400));
    }

    /**
     * @return The ROI manager of the viewer, which is the ImagePlus its ROIs live in
     */
    public IJRoiManager getImagePlus() {
        return viewer.getRoiManager();
    }

    /**
     * @return The beam point in pixels, or <code>null</code>
     */
    public Point2D.Double getBeamPoint() {
        double[] point = viewer.getBeamPoint();
        return (point == null) || (point.length < 2) ? null : new Point2D.Double(point[0], point[1]);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        viewer.paintImage(g2, this);
        g2.dispose();
    }
}
