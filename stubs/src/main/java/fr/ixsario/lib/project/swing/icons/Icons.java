// Stand-in for the outside library fr.ixsario.lib.project (Swing icons): written from its callers.
package fr.ixsario.lib.project.swing.icons;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons of a package, found by key.
 * <p>
 * The package (given as <code>a.b.c</code>) holds a file <code>a/b/c/icons.properties</code> that
 * maps each key to an image file name, relative to the package (e.g.
 * <code>ImPro.Fit=fit.png</code>). An unknown key, or an image that can't be read, gives a blank
 * (transparent) 16x16 placeholder icon.
 * </p>
 */
public class Icons {

    /** Name of the file that maps keys to image files in the icons package. */
    public static final String ICONS_FILE = "icons.properties";
    /** Size of the placeholder icon. */
    public static final int PLACEHOLDER_SIZE = 16;

    private final String packagePath;
    private final Properties keys;
    private final Map<String, ImageIcon> cache;

    /**
     * @param iconsPackage The package that holds the icons and their <code>icons.properties</code>
     */
    public Icons(String iconsPackage) {
        String path = iconsPackage == null ? "" : iconsPackage.trim().replace('.', '/');
        if (!path.isEmpty() && !path.endsWith("/")) {
            path = path + "/";
        }
        packagePath = path;
        keys = new Properties();
        cache = new ConcurrentHashMap<String, ImageIcon>();
        InputStream stream = getResourceAsStream(packagePath + ICONS_FILE);
        if (stream != null) {
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                keys.load(reader);
            } catch (IOException e) {
                keys.clear();
            }
        }
    }

    private static InputStream getResourceAsStream(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader == null ? null : loader.getResourceAsStream(path);
        if (stream == null) {
            stream = Icons.class.getClassLoader().getResourceAsStream(path);
        }
        return stream;
    }

    private static URL getResource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(path);
        if (url == null) {
            url = Icons.class.getClassLoader().getResource(path);
        }
        return url;
    }

    /**
     * @param key An icon key
     * @return The image file name that key names, or <code>null</code>
     */
    public String getIconFileName(String key) {
        return key == null ? null : keys.getProperty(key);
    }

    /**
     * @param key An icon key
     * @return The icon (a blank placeholder when the key or its image is unknown)
     */
    public ImageIcon getIcon(String key) {
        ImageIcon icon = key == null ? null : cache.get(key);
        if (icon == null) {
            icon = null;
            String fileName = getIconFileName(key);
            if (fileName != null) {
                URL url = getResource(packagePath + fileName.trim());
                if (url != null) {
                    ImageIcon read = new ImageIcon(url);
                    if ((read.getIconWidth() > 0) && (read.getIconHeight() > 0)) {
                        icon = read;
                    }
                }
            }
            if (icon == null) {
                icon = createPlaceholder();
            }
            if (key != null) {
                cache.put(key, icon);
            }
        }
        return icon;
    }

    /**
     * @param key The key of the icon
     * @param decorationKey The key of its decoration
     * @return A new decorable icon made of both
     */
    public DecorableIcon getDecorableIcon(String key, String decorationKey) {
        return new DecorableIcon(getIcon(key), getIcon(decorationKey));
    }

    /**
     * @return A new blank (transparent) icon of {@link #PLACEHOLDER_SIZE} pixels
     */
    public static ImageIcon createPlaceholder() {
        return new ImageIcon(new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * Builds a mouse cursor that looks like an icon, its hot spot at the icon's center.
     *
     * @param icon The icon
     * @param name The cursor name
     * @return The cursor, the default one when the icon is missing or custom cursors are not
     *         supported (e.g. headless)
     */
    public static Cursor generateCursorFromIcon(Icon icon, String name) {
        Cursor cursor;
        try {
            if ((icon == null) || (icon.getIconWidth() < 1) || (icon.getIconHeight() < 1)) {
                cursor = Cursor.getDefaultCursor();
            } else {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension size = toolkit.getBestCursorSize(icon.getIconWidth(), icon.getIconHeight());
                if ((size.width < 1) || (size.height < 1)) {
                    cursor = Cursor.getDefaultCursor();
                } else {
                    BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = image.createGraphics();
                    Image iconImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D ig = ((BufferedImage) iconImage).createGraphics();
                    icon.paintIcon(null, ig, 0, 0);
                    ig.dispose();
                    g.drawImage(iconImage, 0, 0, Math.min(size.width, icon.getIconWidth()),
                            Math.min(size.height, icon.getIconHeight()), null);
                    g.dispose();
                    Point hotSpot = new Point(Math.min(size.width, icon.getIconWidth()) / 2,
                            Math.min(size.height, icon.getIconHeight()) / 2);
                    cursor = toolkit.createCustomCursor(image, hotSpot, name);
                }
            }
        } catch (RuntimeException | java.awt.AWTError e) {
            cursor = Cursor.getDefaultCursor();
        }
        return cursor;
    }

}
