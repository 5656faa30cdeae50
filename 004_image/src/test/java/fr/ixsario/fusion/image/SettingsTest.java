/*
 * Drives the already started image program through its menus and Parameters dialogs, as a user
 * would, and checks that directory, threading, operation-index and context-data settings reach the
 * program's sources and managers. Each test opens a dialog with showParameters, edits its
 * components on the event thread through onEdt, presses Apply with clickLater and then polls with
 * waitFor, because Apply and the dialogs it raises run later on the event thread. Component
 * lookups go through ToolsTest.find and findAll. All tests share one program instance from
 * StartedProgram, so each closes its dialog, and several put back the values they changed, such as
 * the context distance and the threading boxes.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.controller.BasicBooleanTargetController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.data.context.IContextExecutor;
import fr.ixsario.fusion.image.manager.ContextManager;
import fr.ixsario.fusion.image.manager.SettingsThreads;
import fr.ixsario.fusion.image.view.component.CancelableFileBrowserFieldButton;
import fr.ixsario.fusion.image.view.dialog.ParametersDialog;
import fr.ixsario.fusion.image.view.panel.DirectoriesPanel;
import fr.ixsario.fusion.image.view.panel.ImageContextExecutorPanel;
import fr.ixsario.fusion.image.view.panel.OperationIndexResetPanel;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;

/**
 * The Settings jobs, done in the started program through its menus and Parameters dialog.
 */
public class SettingsTest {

    /**
     * JUnit gives each test a fresh temporary folder, removed after it, where the tests write
     * their sample NeXus and context files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls the condition every 50 ms for up to 30 seconds and fails with the given message if it
     * still does not hold; the condition runs on the calling thread, not on the event thread.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call()) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        // The condition is evaluated once more after the loop, so a condition that fills a holder
        // array, as in showParameters, sets it again here, and one that turned true just before
        // the deadline still passes.
        assertTrue(what, condition.call());
    }

    /**
     * Runs the task on the event thread and blocks until it has finished, so the Swing state it
     * sets is visible to the next line; SwingUtilities.invokeAndWait throws if called from the
     * event thread itself, so only the test thread may use this.
     */
    static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Clicks a button later on the event thread (it may open a modal dialog). */
    static void clickLater(final AbstractButton button) {
        // invokeLater returns at once: if the click opens a modal dialog, its setVisible(true)
        // holds the event thread until the dialog closes, and an invokeAndWait here would hold the
        // test thread with it, leaving nothing to drive the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Chooses a menu item as the user does and returns the Parameters dialog it shows.
     */
    static ParametersDialog showParameters(String menuName, String itemName) throws Exception {
        // Scans every menu of the main frame for the named menu and item; if several items share
        // the name, the last one wins.
        JMenuBar menuBar = StartedProgram.getFrame().getJMenuBar();
        JMenuItem item = null;
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if ((menu != null) && menuName.equals(menu.getText())) {
                for (int j = 0; j < menu.getItemCount(); j++) {
                    if ((menu.getItem(j) != null) && itemName.equals(menu.getItem(j).getText())) {
                        item = menu.getItem(j);
                    }
                }
            }
        }
        assertNotNull(menuName + " > " + itemName, item);
        clickLater(item);
        // A one-element array lets the anonymous Callable hand the dialog back, since it can only
        // capture final locals.
        final ParametersDialog[] dialog = new ParametersDialog[1];
        waitFor("the Parameters dialog is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Window.getWindows lists every window the JVM still knows, hidden ones included,
                // so isShowing filters out Parameters dialogs closed by earlier tests.
                for (Window window : Window.getWindows()) {
                    if ((window instanceof ParametersDialog) && window.isShowing()) {
                        dialog[0] = (ParametersDialog) window;
                    }
                }
                return dialog[0] != null;
            }
        });
        return dialog[0];
    }

    /**
     * Returns the last button with exactly that text, skipping any inside a JTabbedPane so that an
     * Apply on a tab is not taken for the dialog's own; fails the test when none is found.
     */
    static JButton button(Component parent, String text) {
        JButton result = null;
        for (JButton button : ToolsTest.findAll(parent, JButton.class, new ArrayList<JButton>())) {
            // the dialog's own buttons, not the ones of its tabs
            if (text.equals(button.getText())
                    && (SwingUtilities.getAncestorOfClass(JTabbedPane.class, button) == null)) {
                result = button;
            }
        }
        assertNotNull(text, result);
        return result;
    }

    /**
     * Hides the dialog, without disposing it, on the event thread and returns once that is done.
     */
    static void close(final JDialog dialog) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                dialog.setVisible(false);
            }
        });
    }

    /** Waits for a modal dialog holding a component of the given type. */
    static <T extends Component> T waitForDialogWith(final Class<T> type) throws Exception {
        // Polls all showing JDialogs for one containing a component of the type, searching each
        // window twice, once to test and once to keep; if several match, the last in window order
        // is returned, cast to the requested type.
        final Object[] found = new Object[1];
        waitFor("a dialog with a " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    if ((window instanceof JDialog) && window.isShowing() && (ToolsTest.find(window, type) != null)) {
                        found[0] = ToolsTest.find(window, type);
                    }
                }
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    /**
     * Answers the file chooser opened by the click queued just before: the file is selected and
     * approveSelection closes the chooser with the approve option, as the user's Open or Save
     * button does.
     */
    static void choose(final File file, boolean save) throws Exception {
        final JFileChooser chooser = waitForDialogWith(JFileChooser.class);
        onEdt(new Runnable() {
            @Override
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    @Test
    public void directoriesChosenInTheParametersDialogReachTheProgram() throws Exception {
        // Sets the macros, masks and user context-data directories through the Directories panel
        // and checks that Apply pushes each one into the matching program source.
        final ImageReducer program = StartedProgram.get();
        // folders kept for the program's whole run, as a user's directories are
        final File macros = directory("settings-macros"), masks = directory("settings-masks"),
                contexts = directory("settings-contexts");
        // The editors come from the menu bar manager rather than from the dialog; the first two
        // getters are cast so that all three share one array and its setText.
        final CancelableFileBrowserFieldButton[] editors = {
                (CancelableFileBrowserFieldButton) program.menuBarManager.getMacrosDirectoryEditor(),
                (CancelableFileBrowserFieldButton) program.menuBarManager.getMaskDirectoryEditor(),
                program.menuBarManager.getUserContextDataDirectoryEditor() };
        ParametersDialog dialog = showParameters("Edit", "Directories");
        try {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    editors[0].setText(macros.getAbsolutePath());
                    editors[1].setText(masks.getAbsolutePath());
                    editors[2].setText(contexts.getAbsolutePath());
                }
            });
            // the other directories of the panel (the plug-ins' ones) must be valid too
            final DirectoriesPanel panel = ToolsTest.find(dialog, DirectoriesPanel.class);
            final File others = directory("settings-others");
            onEdt(new Runnable() {
                @Override
                public void run() {
                    for (CancelableFileBrowserFieldButton editor : ToolsTest.findAll(panel,
                            CancelableFileBrowserFieldButton.class, new ArrayList<CancelableFileBrowserFieldButton>())) {
                        // Every editor of the panel whose text does not name an existing
                        // directory, including plug-in ones not set above, gets the extra folder,
                        // so that every entry is a directory when Apply is pressed.
                        if (!new File(editor.getText()).isDirectory()) {
                            editor.setText(others.getAbsolutePath());
                        }
                    }
                }
            });
            clickLater(button(dialog, "Apply"));
            waitFor("the directories are applied", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // File.equals compares abstract path names, so each source must hold the very
                    // absolute path typed above.
                    return macros.equals(program.macroDirectorySource.getData())
                            && masks.equals(program.maskDirectorySource.getData())
                            && contexts.equals(program.userContextDataDirectorySource.getData());
                }
            });
        } finally {
            // Error dialogs, that is any showing dialog holding a JOptionPane, are disposed before
            // the Parameters dialog is hidden, whether or not the wait succeeded.
            ToolsTest.closeErrorDialogs();
            close(dialog);
        }
    }

    /**
     * Creates or reuses a named folder under the program's working directory rather than in the
     * per-test temporary folder, so it outlives the test; the assertion fails only if the path is
     * neither a directory already nor creatable, since mkdirs returns false for an existing one.
     */
    static File directory(String name) throws Exception {
        File directory = new File(StartedProgram.getWorkingDirectory(), name);
        assertTrue(directory.isDirectory() || directory.mkdirs());
        return directory;
    }

    @Test
    public void imageContextExecutorSettingsChooseTheTreatmentThreads() throws Exception {
        // Applies the threading settings twice and counts, with treatAllImages, how many threads
        // treat the five images of a sample: one with multi-threading off, three with a core pool
        // size of 3.
        final ImageReducer program = StartedProgram.get();
        ToolsTest.openSample(folder, "threads.nxs", 5, 12, 14);
        final ImageContextExecutorPanel panel = program.menuBarManager.getImageContextPanel();
        ParametersDialog dialog = showParameters("Edit", panel.getTitle());
        // The first check box found in the panel is taken as the multi-threading one.
        final JCheckBox multiThread = ToolsTest.find(panel, JCheckBox.class);
        // multi-threading off: one thread treats the images
        onEdt(new Runnable() {
            @Override
            public void run() {
                if (multiThread.isSelected()) {
                    multiThread.doClick();
                }
            }
        });
        clickLater(button(dialog, "Apply"));
        waitFor("the settings are kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Apply was only queued, so this polls until the context manager exposes the new
                // executor settings; a null executor counts as not yet applied.
                IContextExecutor settings = ((ContextManager) program.contextManager).getContextExecutor();
                return (settings != null) && !settings.isUseMultiThread();
            }
        });
        assertEquals(1, treatAllImages(program));
        // three threads
        onEdt(new Runnable() {
            @Override
            public void run() {
                // doClick toggles, and the step above left the box unticked, so this one click
                // ticks it; the pool size is set through the panel rather than through a field.
                multiThread.doClick();
                panel.setNbCorePoolSize(3);
            }
        });
        clickLater(button(dialog, "Apply"));
        waitFor("the settings are kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                IContextExecutor settings = ((ContextManager) program.contextManager).getContextExecutor();
                return (settings != null) && settings.isUseMultiThread() && (settings.getNbCorePoolSize() == 3);
            }
        });
        assertEquals(3, treatAllImages(program));
        close(dialog);
    }

    /** With the system settings ticked, the core pool size stays the system's when multi-threading is turned on again. */
    @Test
    public void imageContextExecutorSystemSettingsKeepTheCorePoolSizeDisabled() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final ImageContextExecutorPanel panel = program.menuBarManager.getImageContextPanel();
        ParametersDialog dialog = showParameters("Edit", panel.getTitle());
        final JCheckBox multiThread = checkBox(panel, "Use several threads"),
                system = checkBox(panel, "Use the system settings");
        JTextField field = null;
        for (JTextField found : ToolsTest.findAll(panel, JTextField.class, new ArrayList<JTextField>())) {
            // The core pool size field is found by its tooltip; if several match, the last one is
            // kept.
            if ("Number of threads kept ready".equals(found.getToolTipText())) {
                field = found;
            }
        }
        final JTextField corePoolSize = field;
        assertNotNull(corePoolSize);
        // The initial multi-threading state is recorded so that the finally block can restore it
        // for the tests that follow in the same program.
        final boolean wasMultiThread = multiThread.isSelected();
        final boolean[] enabled = new boolean[1];
        try {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    if (!multiThread.isSelected()) {
                        multiThread.doClick();
                    }
                    // This click ticks the system settings box when it starts unticked; the
                    // finally block clicks it once more to undo it.
                    system.doClick();
                    // multi-threading off, then on again
                    multiThread.doClick();
                    multiThread.doClick();
                    // The enabled state is read inside the same event-thread task, right after the
                    // clicks, and carried out through the array because a Runnable cannot return a
                    // value.
                    enabled[0] = corePoolSize.isEnabled();
                }
            });
            assertFalse("the core pool size field is enabled", enabled[0]);
        } finally {
            // Restores both boxes even when the assertion failed: one click on the system box
            // undoes the one above, and the multi-threading box is clicked only if it now differs
            // from its recorded state.
            onEdt(new Runnable() {
                @Override
                public void run() {
                    system.doClick();
                    if (multiThread.isSelected() != wasMultiThread) {
                        multiThread.doClick();
                    }
                }
            });
            close(dialog);
        }
    }

    /**
     * Returns the last check box with exactly that text and fails the test when none matches.
     */
    static JCheckBox checkBox(Component parent, String text) {
        JCheckBox result = null;
        for (JCheckBox box : ToolsTest.findAll(parent, JCheckBox.class, new ArrayList<JCheckBox>())) {
            if (text.equals(box.getText())) {
                result = box;
            }
        }
        assertNotNull(text, result);
        return result;
    }

    /**
     * Applies an operation to all the images, as the toolbar button does, and returns how many
     * threads treated them.
     */
    static int treatAllImages(final ImageReducer program) throws Exception {
        // nextThreadNumber is read before and after the treatment; the result is the difference
        // minus one, so readings of 10 and then 14 give 3 threads.
        int before = SettingsThreads.nextThreadNumber(program.imageManager);
        // told when the stack loading starts and ends
        final CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
        // The target only observes the program's stack-loading flag: a true opens the latch
        // started, and a false opens done only after started has opened, so a false arriving
        // before any loading begins does not end the wait.
        IBooleanTarget stackLoading = new IBooleanTarget() {
            @Override
            public boolean isSelected() {
                return done.getCount() == 0;
            }

            @Override
            public void setSelected(boolean selected) {
                if (selected) {
                    started.countDown();
                } else if (started.getCount() == 0) {
                    done.countDown();
                }
            }

            @Override
            public void addMediator(Mediator<?> mediator) {
            }

            @Override
            public void removeMediator(Mediator<?> mediator) {
            }
        };
        // Linking the program's stack-loading source to the local target is what lets setSelected
        // hear the start and the end of the load.
        BasicBooleanTargetController controller = new BasicBooleanTargetController();
        controller.addLink(program.imageManager.getStackLoadingSource(), stackLoading);
        final Component source = StartedProgram.getFrame();
        // The apply-all action is given the integral2D operation before it fires; the event is
        // sent on the event thread with the main frame as its source.
        program.applyTextAllAction.setOperationToUse("integral2D");
        try {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    program.applyTextAllAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED,
                            "apply"));
                }
            });
            // await returns false when no load has ended within 30 seconds, which fails the test.
            assertTrue("the stack is treated", done.await(30, TimeUnit.SECONDS));
        } finally {
            // The link is removed and the macro cleared even on failure, so later image loads
            // neither reach this target nor run a macro still set in the macro manager.
            controller.removeLink(program.imageManager.getStackLoadingSource(), stackLoading);
            program.macroManager.setMacro(null);
        }
        return SettingsThreads.nextThreadNumber(program.imageManager) - before - 1;
    }

    @Test
    public void operationIndexResetSetsTheNextResultIndex() throws Exception {
        // Sets the operation index to 7 through its panel, confirms the program's question, and
        // checks that the next integral2D result moves the index on to 8.
        final ImageReducer program = StartedProgram.get();
        ToolsTest.openSample(folder, "index.nxs", 2, 10, 12);
        final OperationIndexResetPanel panel = program.menuBarManager.getOperationIndexResetPanel();
        ParametersDialog dialog = showParameters("Operations", panel.getTitle());
        onEdt(new Runnable() {
            @Override
            public void run() {
                ToolsTest.find(panel, JTextField.class).setText("7");
            }
        });
        clickLater(button(dialog, "Apply"));
        // the program asks for confirmation
        final JOptionPane question = waitForDialogWith(JOptionPane.class);
        onEdt(new Runnable() {
            @Override
            public void run() {
                // Setting the option pane's value is how a press on Yes answers it; a dialog built
                // by JOptionPane closes on that value change.
                question.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
            }
        });
        waitFor("the index is reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return program.operationController.getIndex() == 7;
            }
        });
        close(dialog);
        // The macro runs integral2D once; an index of 8 afterwards means that result took 7 and
        // the counter moved on by one.
        ToolsTest.runMacro(program, "run(\"integral2D\", \"\");");
        waitFor("the next result takes index 7", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return program.operationController.getIndex() == 8;
            }
        });
    }

    @Test
    public void contextDataIsEditedSavedAndLoadedAgain() throws Exception {
        // Edits the context distance, saves it to a file, overwrites it, loads the file back and
        // finally restores the value read from the sample file.
        final ImageReducer program = StartedProgram.get();
        ToolsTest.openSample(folder, "context.nxs", 2, 10, 16);
        final IAcquisitionDataManager manager = ((ContextManager) program.contextManager).getAcquisitionDataManager();
        // 150 is the distance the program reads from the freshly opened sample; it is checked at
        // the start and restored at the end.
        assertEquals(150, manager.getDistance(), 1e-9);
        ParametersDialog dialog = showParameters("Edit", "Context data");
        final AbstractDataEditPanel<?> editPanel = program.menuBarManager.getDataEditPanel();
        final ContextDataFileManagementPanel filePanel = program.menuBarManager.getContextDataFileManagementPanel();
        // exposure time and delta are given per image: those of the image shown, beside single values
        ToolsTest.moveTo(1);
        waitFor("image 1's exposure time and delta are shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(editPanel, "realExposureTime", 1.5) && shows(editPanel, "effectiveEncoderDelta", 11)
                        && shows(editPanel, "realDistance", 150);
            }
        });
        try {
            // With the overridden flag true, the typed 432.1 replaces the file's distance once
            // Apply has run.
            edit(dialog, editPanel, "432.1", true);
            waitFor("the edited distance is used", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return manager.getDistance() == 432.1;
                }
            });
            // save the context data in a file
            final File saved = new File(folder.getRoot(), "geometry.ctx");
            clickLater(filePanel.getSaveAsButton());
            choose(saved, true);
            waitFor("the context file is written", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Each saved line is name;value;overridden, so the overridden distance is
                    // written as Distance;432.1;true; both existence and content are polled, since
                    // the file may appear before it is complete.
                    return saved.isFile() && new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                            .contains("Distance;432.1;true");
                }
            });
            // Changing the distance to 99 first makes the later load observable: only reading the
            // file can bring 432.1 back.
            edit(dialog, editPanel, "99", true);
            waitFor("the edited distance is used", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return manager.getDistance() == 99;
                }
            });
            // load it again
            clickLater(filePanel.getLoadButton());
            choose(saved, false);
            waitFor("the loaded distance is used", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return manager.getDistance() == 432.1;
                }
            });
        } finally {
            // the file's own distance again
            edit(dialog, editPanel, "150", false);
            close(dialog);
        }
        // After the dialog closes, the distance must return to 150 because the last edit cleared
        // the overridden flag; the wavelength must still be a number, not NaN.
        waitFor("the file's distance is used", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getDistance() == 150;
            }
        });
        assertFalse(Double.isNaN(manager.getWaveLength()));
    }

    /** Whether the field of that name shows that number. */
    static boolean shows(Component panel, String name, double value) {
        // ORs over every text field of the panel, so any field with that name and value makes the
        // result true; blank fields are skipped because Double.parseDouble throws on them, and the
        // comparison is exact.
        boolean result = false;
        for (JTextField field : ToolsTest.findAll(panel, JTextField.class, new ArrayList<JTextField>())) {
            result |= name.equals(field.getName()) && !field.getText().trim().isEmpty()
                    && (Double.parseDouble(field.getText()) == value);
        }
        return result;
    }

    /** Types a distance in the context data panel, ticks (or not) its box and applies. */
    static void edit(ParametersDialog dialog, final AbstractDataEditPanel<?> editPanel, final String distance,
            final boolean overridden) throws Exception {
        // The Distance property gets the typed text and the overridden flag on the event thread;
        // Apply is only queued, so callers poll for the result.
        onEdt(new Runnable() {
            @Override
            public void run() {
                editPanel.setCustomDataForProperty("Distance", distance, overridden, false);
            }
        });
        clickLater(button(dialog, "Apply"));
    }
}
