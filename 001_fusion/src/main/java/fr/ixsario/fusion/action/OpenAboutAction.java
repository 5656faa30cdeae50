/*
 * Swing action that builds an about dialog the first time it fires, keeps it, and on each trigger
 * re-packs it, caps its size to the usable screen area, and shows it centered on its owner. Look
 * settings (top logo, background image, draw type, alpha, background color) live in fields.
 * configureDialog writes them and updateAboutDialog pushes them to the dialog. If no dialog exists
 * yet, they are applied when it is built, so configureDialog works before or after the first
 * display.
 */
package fr.ixsario.fusion.action;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.fusion.view.dialog.AboutDialog;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.ImagePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class OpenAboutAction extends AbstractAction {

    private static final long serialVersionUID = 1244542325022409012L;

    private final MessageManager messageManager;
    private AboutDialog aboutDialog;
    private ImageIcon aboutImage;
    private ImageIcon topLogo;
    private double alpha;
    private ImagePanel.DrawType drawType;
    private Color background;

    private final String descriptionTitle;
    private final String roleKey;
    private final String[] keys;
    private final String[] values;
    private final String[] combinedKeys;

    public OpenAboutAction(final MessageManager messageManager, final String applicationName, final String descriptionTitle, final String roleKey,
            final String[] keys, final String[] values, final String... combinedKeys) {
        super();
        this.messageManager = messageManager;

        // The localized "About" message is used as a format pattern with the application name as
        // its argument, and this NAME later becomes the dialog title.
        putValue(NAME, String.format(messageManager.getMessage("fr.ixsario.cdma.box.About"), applicationName));

        putValue(SMALL_ICON, GUIUtilities.DEFAULT_UTILITIES.getIcon("fr.ixsario.cdma.box.About"));

        // initialize
        aboutDialog = null;
        aboutImage = null;
        // -1 lies outside the accepted range (0, 1], so the dialog's own alpha stays untouched
        // until configureDialog supplies a valid value.
        alpha = -1;
        drawType = null;
        background = Color.WHITE;
        this.descriptionTitle = descriptionTitle;
        this.roleKey = roleKey;
        this.keys = keys;
        this.values = values;
        this.combinedKeys = combinedKeys;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // comp stays null when there is no event or its source is not a Component, and it is then
        // passed as-is to find the owner window.
        Component comp = null;
        if (actionEvent != null) {
            Object source = actionEvent.getSource();
            if (source instanceof Component) {
                comp = (Component) source;
            }
        }
        // The dialog is built only once, so the content arrays given to the constructor are read
        // on the first trigger only; later triggers reuse the same dialog.
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(WindowUtils.getWindowForComponent(comp), String.valueOf(getValue(NAME)), messageManager);
            aboutDialog.buildContent(descriptionTitle, roleKey, keys, values, combinedKeys);
            // Stored look settings are applied here because any earlier configureDialog call found
            // no dialog to update.
            updateAboutDialog();
        }

        // redefine the dialog size, to fit the content
        aboutDialog.pack();
        // Example: a packed size of 900x1200 with usable screen bounds of 1920x1040 becomes
        // 900x1040, so each dimension is capped on its own.
        Dimension size = aboutDialog.getSize();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (bounds != null) {
            // do not exceed screen bounds
            size = new Dimension(Math.min(size.width, bounds.width), Math.min(size.height, bounds.height));
        }
        aboutDialog.setSize(size);

        // When the owner is null, Swing centers the dialog on the screen instead.
        aboutDialog.setLocationRelativeTo(aboutDialog.getOwner());
        aboutDialog.setVisible(true);
    }

    /**
     * The values are kept in fields as well as applied, so a dialog created later still receives
     * them.
     */
    public void configureDialog(final ImageIcon topLogo, final ImageIcon aboutImage, final ImagePanel.DrawType drawType, final double alpha,
            final Color background) {
        this.topLogo = topLogo;
        this.aboutImage = aboutImage;
        this.drawType = drawType;
        this.alpha = alpha;
        this.background = background;
        updateAboutDialog();
    }

    protected void updateAboutDialog() {
        if (aboutDialog != null) {
            aboutDialog.setBackground(background);

            // Only alphas in (0, 1] are forwarded: 0.5 is applied, while 0, -1 or 1.5 leave the
            // dialog's current alpha in place.
            if ((alpha > 0) && (alpha <= 1)) {
                aboutDialog.setImageAlpha(alpha);
            }
            // A null drawType keeps the dialog's current type, which is read back and set again
            // after the background image is replaced.
            ImagePanel.DrawType type = drawType;
            if (type == null) {
                type = aboutDialog.getDrawType();
            }

            aboutDialog.setBackgroundImage(aboutImage);
            aboutDialog.setDrawType(type);

            aboutDialog.setTopLogo(topLogo);
        }
    }

}
