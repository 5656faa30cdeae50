package fr.ixsario.fusion.image.manager;

/**
 * Reads how many threads the image treatment made so far.
 */
public final class SettingsThreads {

    private SettingsThreads() {
    }

    /**
     * @return The number the image treatment's thread factory gives its next thread (each call
     *         takes one number).
     */
    public static int nextThreadNumber(ImageManager imageManager) {
        String name = imageManager.threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                // never started
            }
        }).getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('-') + 1));
    }
}
