package fr.ixsario.fusion.util;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The look shared by the program's screens (fonts, colours, borders), its icons by key, and a few
 * Swing helpers. An instance gives the icons of one package.
 */
public class GUIUtilities extends Icons {

    /** The program's icons, read from the package <code>fr.ixsario.fusion.icons</code>. */
    public static final Icons DEFAULT_UTILITIES = new Icons("fr.ixsario.fusion.icons");

    public static final String CRLF = "\r\n";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font DEFAULT_FONT_BOLD = DEFAULT_FONT.deriveFont(Font.BOLD);
    public static final Font BIG_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
    public static final Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 13);
    public static final Font HIGHLIGHT_FONT = DEFAULT_FONT.deriveFont(Font.BOLD | Font.ITALIC);
    public static final Font INFO_FONT = DEFAULT_FONT.deriveFont(Font.ITALIC);
    public static final Font DESCRITPION_FONT = new Font(Font.DIALOG, Font.ITALIC, 11);
    public static final Font NO_VALUE_FONT = DEFAULT_FONT.deriveFont(Font.ITALIC);
    public static final Font ERROR_FONT = DEFAULT_FONT.deriveFont(Font.BOLD | Font.ITALIC);

    public static final Color ERROR_COLOR = new Color(200, 0, 0);
    public static final Color KO_COLOR = new Color(255, 170, 170);
    public static final Color MESSAGE_COLOR = new Color(250, 250, 235);
    public static final Color HIGHLIGHT_COLOR = new Color(0, 90, 200);

    public static final Border DEFAULT_LINE_BORDER = BorderFactory.createLineBorder(Color.GRAY);
    public static final Border HIGHLIGHTED_LINE_BORDER = BorderFactory.createLineBorder(HIGHLIGHT_COLOR, 2);
    public static final Border ERROR_BORDER = BorderFactory.createLineBorder(ERROR_COLOR, 2);
    public static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    /**
     * @param iconsPackage The package that holds the icons and their <code>icons.properties</code>
     */
    public GUIUtilities(String iconsPackage) {
        super(iconsPackage);
    }

    /**
     * Creates a label that names a field, left aligned.
     * 
     * @param text The text.
     * @return A {@link JLabel}.
     */
    public static JLabel createNameLabel(String text) {
        return createNameLabel(text, SwingConstants.LEFT);
    }

    /**
     * Creates a label that names a field.
     * 
     * @param text The text.
     * @param horizontalAlignment The alignment, like {@link SwingConstants#RIGHT}.
     * @return A {@link JLabel}.
     */
    public static JLabel createNameLabel(String text, int horizontalAlignment) {
        JLabel label = new JLabel(text, horizontalAlignment);
        label.setFont(DEFAULT_FONT_BOLD);
        return label;
    }

    /**
     * Creates a label that names a field, from the texts of 2 keys: the name, then the separator.
     * 
     * @param messageManager The {@link MessageManager} that knows the texts.
     * @param key The key of the name.
     * @param separatorKey The key of the separator, may be <code>null</code>.
     * @param horizontalAlignment The alignment, like {@link SwingConstants#RIGHT}.
     * @return A {@link JLabel}.
     */
    public static JLabel createNameLabel(MessageManager messageManager, String key, String separatorKey,
            int horizontalAlignment) {
        StringBuilder builder = new StringBuilder();
        if (messageManager != null) {
            builder.append(messageManager.getMessage(key));
            if (separatorKey != null) {
                builder.append(messageManager.getMessage(separatorKey));
            }
        }
        return createNameLabel(builder.toString(), horizontalAlignment);
    }

    /**
     * Appends the application version (application key <code>project.version</code>) to a
     * {@link StringBuilder}.
     * 
     * @param messageManager The {@link MessageManager} that knows the application texts.
     * @param builder The {@link StringBuilder}.
     * @return The {@link StringBuilder}.
     */
    public static StringBuilder appendApplicationVersion(MessageManager messageManager, StringBuilder builder) {
        if (messageManager != null) {
            builder.append(messageManager.getAppMessage("project.version"));
        }
        return builder;
    }

    /**
     * Formats a date given in milliseconds since the epoch, as {@value #DATE_FORMAT}.
     * 
     * @param date The date.
     * @return A {@link String}.
     */
    public static String longToStringDate(long date) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(date));
    }

    /**
     * Shows or hides a component, and lays its parent out again when that changes.
     * 
     * @param component The component.
     * @param visible Whether to show it.
     */
    public static void setComponentVisible(Component component, boolean visible) {
        if ((component != null) && (component.isVisible() != visible)) {
            component.setVisible(visible);
            if (component.getParent() != null) {
                component.getParent().revalidate();
                component.getParent().repaint();
            }
        }
    }

    /**
     * Runs something in the event dispatch thread: at once when already in it, later otherwise.
     * 
     * @param runnable What to run.
     */
    public static void invokeInEDT(Runnable runnable) {
        if (runnable != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    }

    /**
     * Runs something in the event dispatch thread, and waits for it to end.
     * 
     * @param runnable What to run.
     */
    public static void invokeInEDTAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (runnable != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeAndWait(runnable);
            }
        }
    }

}
