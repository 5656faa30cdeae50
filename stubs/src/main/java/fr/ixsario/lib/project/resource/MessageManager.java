// Stand-in for the outside library fr.ixsario.lib.project (resources): written from its callers.
package fr.ixsario.lib.project.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Gives the displayable texts of a package, read from properties bundles (UTF-8).
 * <p>
 * The base name given to the constructor is a package name. Its texts are read from the bundle
 * <code>&lt;base name&gt;.messages</code>, that is the class path resource
 * <code>&lt;base name with '.' replaced by '/'&gt;/messages.properties</code> (and its locale
 * variants, like <code>messages_fr.properties</code>). For example <code>"fr.ixsario.fusion"</code>
 * reads <code>fr/ixsario/fusion/messages.properties</code>; the empty base name reads
 * <code>messages.properties</code> at the class path root.
 * </p>
 * <p>
 * Application texts ({@link #getAppMessage(String)}, like the version) are read from
 * <code>&lt;base path&gt;/application.properties</code> the same way, then from the messages.
 * </p>
 * A missing bundle gives no text; a missing key gives the key itself.
 */
public class MessageManager {

    /** Name of the messages bundle in the base package. */
    public static final String MESSAGES_BUNDLE = "messages";
    /** Name of the application bundle in the base package. */
    public static final String APPLICATION_BUNDLE = "application";

    private static final ResourceBundle.Control UTF8_CONTROL = new Utf8Control();

    private final String baseName;
    private final ResourceBundle messages;
    private final ResourceBundle application;
    private final List<MessageManager> pushed;

    /**
     * @param baseName The package name whose bundles hold the texts
     */
    public MessageManager(String baseName) {
        this.baseName = baseName == null ? "" : baseName.trim();
        messages = loadBundle(this.baseName, MESSAGES_BUNDLE);
        application = loadBundle(this.baseName, APPLICATION_BUNDLE);
        pushed = new ArrayList<MessageManager>();
    }

    private static ResourceBundle loadBundle(String base, String name) {
        String bundleName = base.isEmpty() ? name : base + "." + name;
        ResourceBundle bundle;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MessageManager.class.getClassLoader();
        }
        try {
            bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader, UTF8_CONTROL);
        } catch (MissingResourceException e) {
            try {
                bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
                        MessageManager.class.getClassLoader(), UTF8_CONTROL);
            } catch (MissingResourceException e2) {
                bundle = null;
            }
        }
        return bundle;
    }

    /**
     * @return The package name this manager reads texts for
     */
    public String getBaseName() {
        return baseName;
    }

    /**
     * Adds the texts of another manager after this one's: a key this manager lacks is looked up
     * there, in the order managers were pushed.
     *
     * @param other The other manager
     */
    public void pushProperties(MessageManager other) {
        if ((other != null) && (other != this)) {
            synchronized (pushed) {
                if (!pushed.contains(other)) {
                    pushed.add(other);
                }
            }
        }
    }

    /**
     * @param key A message key
     * @return The text for that key, or the key itself when none is known
     */
    public String getMessage(String key) {
        String result = key == null ? null : lookup(key, false, new ArrayList<MessageManager>());
        return result == null ? key : result;
    }

    /**
     * @param key An application key (like <code>project.version</code>)
     * @return The text for that key, or the key itself when none is known
     */
    public String getAppMessage(String key) {
        String result = key == null ? null : lookup(key, true, new ArrayList<MessageManager>());
        return result == null ? key : result;
    }

    private String lookup(String key, boolean applicationFirst, List<MessageManager> visited) {
        String result = null;
        if (!visited.contains(this)) {
            visited.add(this);
            if (applicationFirst) {
                result = read(application, key);
            }
            if (result == null) {
                result = read(messages, key);
            }
            if (result == null) {
                MessageManager[] others;
                synchronized (pushed) {
                    others = pushed.toArray(new MessageManager[pushed.size()]);
                }
                for (MessageManager other : others) {
                    result = other.lookup(key, applicationFirst, visited);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static String read(ResourceBundle bundle, String key) {
        String result = null;
        if ((bundle != null) && bundle.containsKey(key)) {
            try {
                result = bundle.getString(key);
            } catch (MissingResourceException | ClassCastException e) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + baseName + "]";
    }

    /**
     * Reads properties bundles as UTF-8 text.
     */
    private static class Utf8Control extends ResourceBundle.Control {

        @Override
        public List<String> getFormats(String baseName) {
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                boolean reload) throws IllegalAccessException, InstantiationException, IOException {
            ResourceBundle bundle = null;
            String resource = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream stream = loader.getResourceAsStream(resource);
            if (stream != null) {
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    bundle = new PropertyResourceBundle(reader);
                }
            }
            return bundle;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return null;
        }

    }

}
