package fr.ixsario.fusion;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import fr.ixsario.docking.ADockingManager;
import fr.ixsario.fusion.image.ImageReducer;

/**
 * Starts the image program once for the test JVM, as its main does, and hands it to the tests.
 */
public final class StartedProgram {

    private static ImageReducer program;
    private static JFrame frame;
    private static File workingDirectory;

    private StartedProgram() {
    }

    /**
     * The started program, with its main frame shown (its working path is an empty temporary
     * folder).
     */
    public static synchronized ImageReducer get() throws Exception {
        if (program == null) {
            workingDirectory = Files.createTempDirectory("image-reducer-test").toFile();
            program = AbstractDataProcessor.runMain(
                    new String[] { AbstractDataProcessor.WORKING_PATH_IDENTIFIER + workingDirectory }, ImageReducer.class,
                    null);
            long end = System.currentTimeMillis() + 120000;
            while ((frame == null) && (System.currentTimeMillis() < end)) {
                for (Frame candidate : Frame.getFrames()) {
                    if ((candidate instanceof JFrame) && candidate.isVisible()
                            && (((JFrame) candidate).getJMenuBar() == program.getMenuBar())) {
                        frame = (JFrame) candidate;
                    }
                }
                Thread.sleep(200);
            }
            // the layout applied after the frame is shown goes through the event queue
            for (int i = 0; i < 3; i++) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        return program;
    }

    public static JFrame getFrame() throws Exception {
        get();
        return frame;
    }

    public static File getWorkingDirectory() throws Exception {
        get();
        return workingDirectory;
    }

    public static ADockingManager getDockingManager() throws Exception {
        return get().dockingManager;
    }
}
