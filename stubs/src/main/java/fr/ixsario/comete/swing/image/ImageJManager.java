// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): application ids, activated viewers and plug-in list managers.
package fr.ixsario.comete.swing.image;

import fr.ixsario.comete.swing.ImageViewer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Links the ImageJ plug-ins to the application they run for: each application has an id, an
 * activated image viewer (the one plug-ins work on), a plug-in list manager, and a lock that
 * serializes its ImageJ work.
 */
public class ImageJManager {

    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Map<String, ImageViewer> VIEWERS = new ConcurrentHashMap<String, ImageViewer>();
    private static final Map<String, IImageJPluginListManager> PLUGIN_MANAGERS = new ConcurrentHashMap<String, IImageJPluginListManager>();
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<String, Semaphore>();
    private static volatile String lastApplicationId;

    private ImageJManager() {
    }

    /**
     * @param base The base of the id (e.g. the application class name)
     * @return A new application id
     */
    public static String generateApplicationId(String base) {
        return (base == null ? "Application" : base) + "_" + COUNTER.incrementAndGet();
    }

    public static void setActivatedImageViewer(String applicationId, ImageViewer viewer) {
        if (applicationId != null) {
            if (viewer == null) {
                VIEWERS.remove(applicationId);
            } else {
                VIEWERS.put(applicationId, viewer);
                lastApplicationId = applicationId;
            }
        }
    }

    public static ImageViewer getActivatedImageViewer(String applicationId) {
        return applicationId == null ? null : VIEWERS.get(applicationId);
    }

    /**
     * @return The viewer activated last, whatever its application
     */
    public static ImageViewer getLastActivatedImageViewer() {
        return getActivatedImageViewer(lastApplicationId);
    }

    public static void setActivatedPluginListManager(String applicationId, IImageJPluginListManager manager) {
        if (applicationId != null) {
            if (manager == null) {
                PLUGIN_MANAGERS.remove(applicationId);
            } else {
                PLUGIN_MANAGERS.put(applicationId, manager);
            }
        }
    }

    public static IImageJPluginListManager getActivatedPluginListManager(String applicationId) {
        return applicationId == null ? null : PLUGIN_MANAGERS.get(applicationId);
    }

    private static Semaphore getLock(String applicationId) {
        String key = applicationId == null ? "" : applicationId;
        Semaphore lock = LOCKS.get(key);
        if (lock == null) {
            Semaphore created = new Semaphore(1, true);
            lock = ((ConcurrentHashMap<String, Semaphore>) LOCKS).putIfAbsent(key, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }

    /**
     * Waits until the ImageJ lock of an application is free, and takes it. Any thread may release
     * it.
     * 
     * @throws InterruptedException If the thread is interrupted while waiting
     */
    public static void grabLock(String applicationId) throws InterruptedException {
        getLock(applicationId).acquire();
    }

    /**
     * Releases the ImageJ lock of an application, if taken.
     */
    public static void releaseLock(String applicationId) {
        Semaphore lock = getLock(applicationId);
        if (lock.availablePermits() == 0) {
            lock.release();
        }
    }
}
