/*
 * Provides a Swing action that opens an about dialog for the application. The dialog is created on
 * the first trigger and reused afterwards. Its owner is the window of the component that fired the
 * event. Appearance settings passed to the setters are kept in fields and pushed to the dialog
 * through updateAboutDialog. Before the dialog exists they are only stored, and they are applied
 * once it is created. Each trigger packs the dialog again, limits its size to the usable screen
 * area, centres it on its owner and shows it.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.fusion.image.view.dialog.AboutDialog;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.ImagePanel.DrawType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Action that shows the about dialog
 *
 */
public class OpenAboutAction extends AbstractAction {

    private static final long serialVersionUID = -2741161931008198799L;

    private final MessageManager messageManager;
    private final String applicationName;

    /**
     * Stays null until the first actionPerformed call, so updateAboutDialog does nothing before
     * then.
     */
    private AboutDialog aboutDialog;

    /**
     * These fields keep the appearance settings so they can be applied whenever the dialog is
     * created or updated.
     */
    private ImageIcon aboutImage, topLogo;
    private double alpha;
    private DrawType drawType;
    private Color background;

    /**
     * Constructor of {@link OpenAboutAction}.
     * 
     * @param messageManager The {@link MessageManager}.
     * @param applicationName The name of the application.
     */
    public OpenAboutAction(final MessageManager messageManager, final String applicationName) {
        super();
        this.messageManager = messageManager;
        this.applicationName = applicationName;
        putValue(NAME, String.format(messageManager.getMessage("ImPro.About"),
                applicationName));
        putValue(SMALL_ICON, GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.About"));
        aboutDialog = null;
        aboutImage = null;
        // -1 lies outside the accepted range (0, 1] checked in updateAboutDialog, so the dialog
        // keeps its own alpha until a valid value is set.
        alpha = -1;
        // A null draw type makes updateAboutDialog keep the dialog's current draw type.
        drawType = null;
        background = Color.WHITE;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // comp stays null when the event is null or its source is not a Component.
        Component comp = null;
        if (actionEvent != null) {
            Object source = actionEvent.getSource();
            if (source instanceof Component) {
                comp = (Component) source;
            }
        }
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(WindowUtils.getWindowForComponent(comp), applicationName,
                    messageManager);
            // Called right after creation because updateAboutDialog skips everything while
            // aboutDialog is null, and the settings may have been set earlier.
            updateAboutDialog();
        }
        // Packing on every call recomputes the preferred size, since the background image or logo
        // may have changed since the last display.
        aboutDialog.pack();
        Dimension size = aboutDialog.getSize();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        // Each dimension is capped separately. For example, a packed size of 1200x900 within
        // bounds of 1024x740 becomes 1024x740, and 600x400 stays as it is.
        if (bounds != null) {
            size = new Dimension(Math.min(size.width, bounds.width),
                    Math.min(size.height, bounds.height));
        }
        aboutDialog.setSize(size);
        aboutDialog.setLocationRelativeTo(aboutDialog.getOwner());
        aboutDialog.setVisible(true);
    }

    /**
     * Sets the background properties of {@link AboutDialog}.
     * 
     * @param aboutImage The image to draw.
     * @param drawType The {@link DrawType}.
     * @param alpha The alpha value.
     * @param background The background {@link Color}.
     */
    public void setAboutBackground(ImageIcon aboutImage, DrawType drawType, double alpha,
            Color background) {
        this.aboutImage = aboutImage;
        this.drawType = drawType;
        this.alpha = alpha;
        this.background = background;
        updateAboutDialog();
    }

    /**
     * Sets the top logo {@link ImageIcon}.
     * 
     * @param topLogo The logo to draw.
     */
    public void setTopLogo(ImageIcon topLogo) {
        this.topLogo = topLogo;
        updateAboutDialog();
    }

    /**
     * Updates the {@link AboutDialog} properties.
     */
    protected void updateAboutDialog() {
        if (aboutDialog != null) {
            aboutDialog.setMainBackground(background);
            // Only an alpha in (0, 1] is applied. With 0.5 the alpha is set, while -1, 0 or 1.5
            // leave whatever alpha the dialog already has.
            if (alpha > 0 && alpha <= 1) {
                aboutDialog.setImageAlpha(alpha);
            }
            // A local copy is used so that a null field falls back to the dialog's current draw
            // type without changing the stored setting.
            DrawType type = drawType;
            if (type == null) {
                type = aboutDialog.getDrawType();
            }
            aboutDialog.setBackgroudImage(aboutImage, type);
            aboutDialog.setTopLogo(topLogo);
        }
    }

}
