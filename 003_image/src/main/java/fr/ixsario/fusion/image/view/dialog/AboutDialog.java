/*
 * Builds a non-modal about box with an Ok button. Its HTML text is assembled from message keys and
 * shown in a transparent viewer inside a scroll pane. That pane sits over a white main panel tiled
 * with a faint logo. The public accessors let callers change the background, its alpha and the top
 * logo afterwards.
 */
package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.comete.swing.HtmlFormattedTextViewer;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Class that represents the ImPro's about dialog
 */
public class AboutDialog extends ImProConsultDialog {

    private static final long serialVersionUID = 3469241869863554037L;

    /**
     * Loaded once when the class initializes. layoutComponents tiles it as the default background.
     */
    public static final ImageIcon DEFAULT_LOGO = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.About.Logo.Soleil");

    /**
     * Placed at the top of the main panel; it shows nothing until setTopLogo gives it an icon.
     */
    protected final JLabel topLogoLabel;

    /**
     * Constructor
     * 
     * @param parent
     * @param applicationName
     * @param messageManager
     */
    public AboutDialog(Window parent, String applicationName, MessageManager messageManager) {
        // The "ImPro.About" message is used as a String.format pattern with applicationName as its
        // argument. The false and true arguments make the dialog non-modal and give it an Ok
        // button.
        super(parent, String.format(messageManager.getMessage("ImPro.About"), applicationName),
                false, true, messageManager);
        setIconImage(GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.About").getImage());
        // The label must exist before layoutComponents adds it. mainPanelDialog is already built
        // by the superclass constructor at this point.
        topLogoLabel = new JLabel();
        layoutComponents();
        // okButtonDialog is non-null here because the Ok button was requested in the super call.
        okButtonDialog.setIcon(null);
        activeEscapeAction(true);
    }

    public void setMainBackground(Color bg) {
        mainPanelDialog.setBackground(bg);
    }

    public ImagePanel.DrawType getDrawType() {
        return mainPanelDialog.getDrawType();
    }

    public BufferedImage getBackgroudImage() {
        return mainPanelDialog.getBackgroundImage();
    }

    /**
     * Both overloads set the image first and then how it is drawn.
     */
    public void setBackgroudImage(ImageIcon icon, ImagePanel.DrawType drawType) {
        mainPanelDialog.setBackgroundImage(icon);
        mainPanelDialog.setDrawType(drawType);
    }

    public void setBackgroudImage(BufferedImage image, ImagePanel.DrawType drawType) {
        mainPanelDialog.setBackgroundImage(image);
        mainPanelDialog.setDrawType(drawType);
    }

    public void setImageAlpha(double alpha) {
        mainPanelDialog.setImageAlpha(alpha);
    }

    public void setTopLogo(Icon logo) {
        topLogoLabel.setIcon(logo);
        // Both the label and the main panel are revalidated so the layout accounts for the new
        // icon size.
        topLogoLabel.revalidate();
        mainPanelDialog.revalidate();
    }

    private void layoutComponents() {
        mainPanelDialog.add(topLogoLabel, BorderLayout.NORTH);
        HtmlFormattedTextViewer textViewer = new HtmlFormattedTextViewer();
        textViewer.setOpaque(false);
        textViewer.setEditable(false);
        StringBuilder htmlBuilder = new StringBuilder("<html><body>");
        htmlBuilder.append("<div color=\"blue\"><big>");
        htmlBuilder.append(messageManager.getMessage("ImPro.About.Description"));
        htmlBuilder.append("</big></div>");
        htmlBuilder.append("<table border=0>");
        htmlBuilder.append("<tr>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<b>").append(messageManager.getMessage("ImPro.About.Revision"))
                .append("</b>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<i>").append(messageManager.getAppMessage("project.version"));
        htmlBuilder.append("</i>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("</tr>");
        // The role count comes from a message. Any parse failure (missing or non-numeric text)
        // yields 0, so no role rows are written. For example, "3" reads Role.0, Role.1 and Role.2.
        int roles;
        try {
            roles = Integer.parseInt(messageManager.getMessage("ImPro.About.Team.Roles"));
        } catch (Exception e) {
            roles = 0;
        }
        for (int i = 0; i < roles; i++) {
            appendRole(htmlBuilder, "ImPro.About.Team.Role." + i);
        }
        htmlBuilder.append("<tr>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<b>").append(messageManager.getMessage("ImPro.About.Copyright"))
                .append("</b>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("<td>");
        // Facility names are comma-separated, and the i-th name is paired with the URL message
        // ending in ".i". "A,B" gives two links joined by ", ", while text without a comma gives a
        // single link.
        String[] facilities = messageManager.getMessage("ImPro.About.Facility").split(",");
        for (int i = 0; i < facilities.length; i++) {
            htmlBuilder.append("<a href=\"")
                    .append(messageManager.getMessage("ImPro.About.URL.Facility." + i))
                    .append("\"><i>").append(facilities[i]).append("</i></a>");
            // The separator is skipped after the last facility.
            if (i < facilities.length - 1) {
                htmlBuilder.append(", ");
            }
        }
        htmlBuilder.append("</td>");
        htmlBuilder.append("</tr>");
        htmlBuilder.append("<tr>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<b>").append(messageManager.getMessage("ImPro.About.Use"))
                .append("</b>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<ul>");
        htmlBuilder.append("<li>");
        htmlBuilder.append("<a href=\"")
                .append(messageManager.getMessage("ImPro.About.URL.Famfamfam")).append("\"><i>")
                .append(messageManager.getMessage("ImPro.About.Use.Famfamfam")).append("</i></a>");
        htmlBuilder.append("</li>");
        htmlBuilder.append("<li>");
        htmlBuilder.append("<a href=\"").append(messageManager.getMessage("ImPro.About.URL.Tango"))
                .append("\"><i>").append(messageManager.getMessage("ImPro.About.Use.Tango"))
                .append("</i></a>");
        htmlBuilder.append("</li>");
        htmlBuilder.append("</ul>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("</tr>");
        htmlBuilder.append("</body></html>");
        textViewer.setText(htmlBuilder.toString());
        // The viewer, scroll pane, scroll bars and viewport are all non-opaque so the tiled
        // background image shows through.
        JScrollPane scrollPane = new JScrollPane(textViewer);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getHorizontalScrollBar().setOpaque(false);
        scrollPane.getVerticalScrollBar().setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        setMainPanel(scrollPane);
        // White background with the default logo tiled at 10% opacity.
        setMainBackground(Color.WHITE);
        setBackgroudImage(DEFAULT_LOGO, ImagePanel.DrawType.MOSAIC);
        setImageAlpha(0.1);
    }

    /**
     * Writes one table row: the bold role label from key and the italic name from key + ".Name".
     */
    protected void appendRole(StringBuilder htmlBuilder, String key) {
        htmlBuilder.append("<tr>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<b>").append(messageManager.getMessage(key)).append("</b>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("<td>");
        htmlBuilder.append("<i>").append(messageManager.getMessage(key + ".Name")).append("</i>");
        htmlBuilder.append("</td>");
        htmlBuilder.append("</tr>");
    }

}
