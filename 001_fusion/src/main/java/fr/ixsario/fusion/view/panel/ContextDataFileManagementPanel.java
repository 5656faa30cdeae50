/*
 * Builds a row of four buttons (load, save as, save, reload) that move context data between an
 * acquisition data manager and files or an in-memory snapshot. Reads parse their stream through
 * ContextDataUtils on a new thread, then apply the result to the manager on the Swing event
 * thread. File writes run on their own thread and use a snapshot of dataToReload. quickSaveMemory
 * holds what reload re-applies, and either save or a default-parameter read fills it. Default
 * parameters are looked up at construction and again on the first non-null setFile call, which may
 * also copy a bundled resource into the chooser's directory.
 */
package fr.ixsario.fusion.view.panel;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.fusion.event.ContextDataEvent;
import fr.ixsario.fusion.listener.IContextDataListener;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.fusion.util.ContextDataUtils;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Default panel to manage context data files. This panel provides default buttons to read and write context files
 * 
 */
public class ContextDataFileManagementPanel extends JPanel implements IFileTarget {

    private static final long serialVersionUID = -625250713063560274L;

    protected static final String SPACE = " ";
    protected static final String OPEN = " (";
    protected static final String CLOSE = ")";
    /**
     * Prefix of the name given to each write thread; the target file's absolute path follows it.
     */
    protected static final String WRITE_CONTEXT_DATA_FILE_IN = "Write context data file in ";

    /**
     * Indicates that {@link #setFile(File)} was called for the first time. Useful to initialize
     * the default file name
     */
    private volatile boolean localDirectoryFirstSet = false;

    private final String applicationId;
    private final MessageManager messageManager;
    
    private final IAcquisitionDataManager dataManager;

    private final JFileChooser fileChooser;

    private final ContextDataDelegate contextDataDelegate;

    /**
     * Last context data applied by a read, or captured by saveAs; writeFile copies whatever it
     * holds at call time.
     */
    private String[] dataToReload;
    /**
     * Snapshot that reload re-applies. save sets it on the calling thread, and a default-parameter
     * read sets it on its worker thread, hence volatile.
     */
    private volatile String[] quickSaveMemory;
    
    private final JButton loadButton;
    private final JButton saveAsButton;
    private final JButton saveButton;
    private final JButton reloadButton;
    
    private final String fileResourceDirectory;
    private final String defaultFileName;
    
    /**
     * Backed by a ConcurrentHashMap, so each listener is kept once and the set can be iterated on
     * worker threads while other threads add or remove listeners.
     */
    private final Collection<IContextDataListener> listeners;


    public ContextDataFileManagementPanel(String applicationId, MessageManager manager, IAcquisitionDataManager dataManager, String fileResourceDirectory, String defaultFileName) {
        super();

        // Initializing the attributes
        this.dataManager = dataManager == null ? new UserEditableAcquisitionDataManager() : dataManager;
        this.applicationId = applicationId;
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<IContextDataListener, Boolean>());
        this.messageManager = manager;
        contextDataDelegate = new ContextDataDelegate();
        // Starts browsing in the process working directory. The three filters affect
        // checkSelectedFile and setSelectedFile only when one of them is the chosen filter.
        fileChooser = new JFileChooser(".");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("properties", "properties files"));
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("ctx", "context files"));
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("txt", "text files"));

        // Initialize the buttons
        loadButton = new JButton(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.load.button.name"));
        loadButton.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.load.button.tooltip"));
        saveAsButton = new JButton(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.as.button.name"));
        saveAsButton.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.as.button.tooltip"));
        saveButton = new JButton(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.button.name"));
        saveButton.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.button.tooltip"));
        reloadButton = new JButton(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.reload.button.name"));
        reloadButton.setToolTipText(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.reload.button.tooltip"));
        // Stays disabled until save or a successful default-parameter read gives reload something
        // to re-apply.
        reloadButton.setEnabled(false);

        // Performing additional operations
        analyzeBean();
        // Create the layout
        layoutComponents();
        
        // Must be assigned before applyDefaultParameters runs below, because it builds its paths
        // from these two fields.
        this.fileResourceDirectory = fileResourceDirectory;
        this.defaultFileName = defaultFileName;
        // localDirectoryFirstSet is still false here, so the lookup succeeds only when
        // defaultFileName already exists in the working directory. The bundled resource is opened
        // and closed, but it is not copied or read.
        if ((fileResourceDirectory != null) && !fileResourceDirectory.trim().isEmpty() && applyDefaultParameters()) {
            Logger.getLogger(applicationId).log(Level.INFO, new StringBuilder(96).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default")).append(SPACE)
                    .append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default.ok")).append(OPEN).append(fileResourceDirectory).append(defaultFileName).append(CLOSE)
                    .toString());
        }
    }

    /**
     * Null is ignored, and adding an already registered listener changes nothing.
     */
    public void addContextDataListener(IContextDataListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeContextDataListener(IContextDataListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    protected void warnForDataLoaded(String file) {
        // Runs on the Swing event thread, since readResources calls it from invokeLater.
        ContextDataEvent event = new ContextDataEvent(this, file);
        for (IContextDataListener listener : listeners) {
            listener.contextDataLoaded(event);
        }
    }

    protected void warnForDataSaved(String file) {
        // Called from the write thread, so listeners receive this event off the Swing event
        // thread.
        ContextDataEvent event = new ContextDataEvent(this, file);
        for (IContextDataListener listener : listeners) {
            listener.contextDataSaved(event);
        }
    }

    /**
     * Absolute path of the chooser's current directory, or null when it has none;
     * getFileChooserPath returns the same value.
     */
    public String getContextDirectory() {
        File directory = fileChooser.getCurrentDirectory();
        return (directory == null) ? null : directory.getAbsolutePath();
    }

    /**
     * Appends the chosen filter's extension when the selected file's extension differs, ignoring
     * case. With the "ctx" filter, a file typed as "run1" becomes "<absolute dir>/run1.ctx". Any
     * filter that is not an ExtensionFileFilter leaves the selection unchanged.
     */
    private void checkSelectedFile() {
        File selectedFile = fileChooser.getSelectedFile();
        FileFilter filter = fileChooser.getFileFilter();
        if (filter instanceof ExtensionFileFilter) {
            ExtensionFileFilter extensionFilter = (ExtensionFileFilter) filter;
            if (!extensionFilter.getExtension().equalsIgnoreCase(FileUtils.getExtension(selectedFile))) {
                fileChooser.setSelectedFile(new File(selectedFile.getAbsoluteFile() + "." + extensionFilter.getExtension()));
            }
        }
    }

    // Takes care of the extension
    protected void setSelectedFile(File file) {
        // Applies the same extension rule to a caller-supplied file, and sets that file unchanged
        // when no extension has to be added.
        File selectedFile = file;
        FileFilter filter = fileChooser.getFileFilter();
        if (filter instanceof ExtensionFileFilter) {
            ExtensionFileFilter extensionFilter = (ExtensionFileFilter) filter;
            if (!extensionFilter.getExtension().equalsIgnoreCase(FileUtils.getExtension(selectedFile))) {
                fileChooser.setSelectedFile(new File(selectedFile.getAbsoluteFile() + "." + extensionFilter.getExtension()));
            } else {
                fileChooser.setSelectedFile(file);
            }
        } else {
            fileChooser.setSelectedFile(file);
        }
    }

    /**
     * Only starts the read. If FileInputStream cannot open the file, the exception is printed, and
     * nothing is applied or fired.
     */
    private void readFromFileChooser() {
        if (fileChooser.getSelectedFile() != null) {
            File file = fileChooser.getSelectedFile();
            try {
                readResources(new FileInputStream(file), file.getAbsolutePath(), false);
                // Logged as soon as the read thread starts, before the content has been parsed or
                // applied.
                Logger.getLogger(applicationId).log(
                        Level.INFO,
                        new StringBuilder(48).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.load.button.log")).append(SPACE).append(file.getName()).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the stream on a new thread and hands any non-null result to the event thread.
     * overrideQuickSaveMem is true only for default-parameter reads: these refresh the reload
     * snapshot and fire no loaded event, while user loads do the opposite.
     */
    private void readResources(final InputStream source, final String path, final boolean overrideQuickSaveMem) {
        Thread read = new Thread("Read context data file in " + path) {
            @Override
            public void run() {
                // A null result ends the thread with no effect: the manager, dataToReload and
                // listeners are all left untouched.
                final String[] result = ContextDataUtils.readResources(source);
                if (result != null) {
                    if (overrideQuickSaveMem) {
                        // Set on the worker thread before the UI update is queued, so reload can
                        // see this snapshot before the manager itself is updated.
                        quickSaveMemory = result;
                    }
                    // Update the UI
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Applies this read's own result, even if another read finished in
                            // between.
                            dataToReload = result;
                            applyContextDataToManager(result);
                            if (!overrideQuickSaveMem) {
                                warnForDataLoaded(path);
                            }
                        }
                    });
                }
            }
        };
        read.start();
    }

    /**
     * Returns true as soon as the write thread is started, not when the file is written. Writes
     * whatever dataToReload holds when this method is called, so callers must set it first. Returns
     * false when no file is selected or the user declines to overwrite.
     */
    private boolean writeFile() {
        // Check if the file was selected
        boolean cancelled = false;
        if (fileChooser.getSelectedFile() != null) {
            final File file = fileChooser.getSelectedFile();
            // Snapshot taken before the confirmation dialog, so the write uses the data present at
            // call time even if dataToReload changes afterwards.
            final String[] data = dataToReload;

            int choice = JOptionPane.OK_OPTION;
            // Check the existence of the file
            if (file.exists()) {
                // YES_OPTION has the same value as OK_OPTION, so "Yes" proceeds. "No" or closing
                // the dialog cancels.
                choice = JOptionPane.showConfirmDialog(this, messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.as.button.overwrite"), "", JOptionPane.YES_NO_OPTION);
            }

            // Check if the user wants to overwrite his file
            if (choice == JOptionPane.OK_OPTION) {
                // Start a Write Thread
                Thread write = new Thread(WRITE_CONTEXT_DATA_FILE_IN + file.getAbsolutePath()) {
                    @Override
                    public void run() {
                        ContextDataUtils.writeFile(file, data);
                        // Fired on the write thread once ContextDataUtils.writeFile returns.
                        warnForDataSaved(file.getAbsolutePath());
                    }
                };
                write.start();
            } else {
                cancelled = true;
            }
        } else {
            cancelled = true;
        }
        return !cancelled;
    }

    /**
     * Opens a dialog to select a context file and loads its content
     */
    public void load() {
        // The button is disabled only while the modal dialog is open; the read started below goes
        // on after it is re-enabled.
        loadButton.setEnabled(false);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The filter's extension is appended before reading, so the file actually opened may
            // differ from the name typed.
            checkSelectedFile();
            readFromFileChooser();
        }
        loadButton.setEnabled(true);
    }

    /**
     * Re-applies the in-memory snapshot synchronously on the calling thread, without touching any
     * file. With no snapshot it only toggles the button.
     */
    public void reload() {
        reloadButton.setEnabled(false);
        if (quickSaveMemory != null) {
            applyContextDataToManager(quickSaveMemory);
            Logger.getLogger(applicationId).log(
                    Level.INFO,
                    new StringBuilder(48).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.reload.button.log")).toString());
        }
        reloadButton.setEnabled(true);
    }

    public void save() {
        saveButton.setEnabled(false);
        // Captures the manager's current data in memory only: no file is written and dataToReload
        // is not changed.
        quickSaveMemory = getDataFromManager();

        if (quickSaveMemory != null) {
            Logger.getLogger(applicationId).log(Level.INFO, messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.button.ok"));
        } else {
            Logger.getLogger(applicationId).log(Level.WARNING, messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.button.ko"));
        }

        saveButton.setEnabled(true);
        // Reload is enabled even when the capture returned null; in that case reload does nothing.
        if (!reloadButton.isEnabled()) {
            reloadButton.setEnabled(true);
        }
    }

    /**
     * Order matters here: the extension is fixed first, then dataToReload is refreshed from the
     * manager, and only then does writeFile snapshot it. The reload snapshot is not changed by
     * this method.
     */
    public void saveAs() {
        saveAsButton.setEnabled(false);
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            checkSelectedFile();
            dataToReload = getDataFromManager();
            if (writeFile()) {
                // Logged once the write thread has started, not when the file has been written.
                Logger.getLogger(applicationId).log(
                        Level.INFO,
                        new StringBuilder(48).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.save.as.button.log")).append(SPACE).append(fileChooser.getSelectedFile().getName()).toString());
            }
        }
        saveAsButton.setEnabled(true);
    }

    /**
     * Uses the acquisition data manager to generate properties and associated format
     * @return A {@link String} array
     * @see {@link ContextDataUtils#getDataFromManager(IAcquisitionDataManager, ContextDataDelegate)}
     */
    private String[] getDataFromManager() {
        return ContextDataUtils.getDataFromManager(dataManager, contextDataDelegate);
    }

    /**
     * Takes a {@link String} array with the associate properties and formats them to be applied to the acquisition
     * data manager
     * @param contextData The string array containing the context properties and there associate formats
     * @see {@link ContextDataUtils#applyContextDataToManager(IAcquisitionDataManager, ContextDataDelegate, String...)}
     */
    private void applyContextDataToManager(String... contextData) {
        // A null array is ignored; an empty array is still passed on.
        if (contextData != null) {
            ContextDataUtils.applyContextDataToManager(dataManager, contextDataDelegate, contextData);
        }
    }

    private void layoutComponents() {
        // The no-argument GridLayout places every added button in a single row, one column each,
        // here with 40-pixel horizontal gaps.
        GridLayout layoutManager = new GridLayout();
        layoutManager.setHgap(40);

        setLayout(layoutManager);

        add(loadButton);
        add(saveAsButton);
        add(saveButton);
        add(reloadButton);
    }

    /**
     * Requests the bean for properties and setup this component properly
     */
    protected void analyzeBean() {
        ContextDataUtils.analyzeAcquisitionDataManager(dataManager, contextDataDelegate);
    }

    /**
     * Returns the reload button which reloads the last parameter file selected/saved.
     * @return the Reload {@link JButton}
     */
    public JButton getReloadButton() {
        return reloadButton;
    }

    /**
     * Returns the save button which saves the current parameters in a file.
     * @return the Save {@link JButton}
     */
    public JButton getSaveButton() {
        return saveButton;
    }

    /**
     * Returns the save as button which allows to save the current parameters in a selected file.
     * @return the Save As {@link JButton}
     */
    public JButton getSaveAsButton() {
        return saveAsButton;
    }

    /**
     * Returns the load button which opens a dialog to select a file containing acquisition parameters.
     * @return the Load {@link JButton}
     */
    public JButton getLoadButton() {
        return loadButton;
    }

    /**
     * No mediator is supported by this target.
     */
    @Override
    public void addMediator(Mediator<?> mediator) {
    }

    /**
     * No mediator is supported by this target.
     */
    @Override
    public void removeMediator(Mediator<?> mediator) {
    }

    /**
     * Moves the chooser to the given location, and JFileChooser uses the parent when this is a
     * plain file. Only the first non-null call retries the default-parameter lookup. The flag is
     * set before that call, so the lookup may now copy the bundled resource into that directory.
     * Null is ignored.
     */
    @Override
    public void setFile(File file) {
        if (file != null) {
            fileChooser.setCurrentDirectory(file);
            if (!localDirectoryFirstSet) {
                localDirectoryFirstSet = true;
                if (applyDefaultParameters()) {
                    Logger.getLogger(applicationId).log(
                            Level.INFO,
                            new StringBuilder(96).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default")).append(SPACE)
                                    .append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default.ok")).append(OPEN).append(fileResourceDirectory).append(defaultFileName).append(CLOSE)
                                    .toString());
                } else {
                    Logger.getLogger(applicationId).log(
                            Level.WARNING,
                            new StringBuilder(96).append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default")).append(SPACE)
                                    .append(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.export.default.ko")).append(OPEN).append(fileResourceDirectory).append(defaultFileName).append(CLOSE)
                                    .toString());
                }
            }
        }
    }

    /**
     * Looks for defaultFileName in the chooser's current directory first, then for the classpath
     * resource fileResourceDirectory + defaultFileName. Example: directory "/data",
     * fileResourceDirectory "/defaults/" and defaultFileName "ctx.properties" give
     * "/data/ctx.properties" and resource "/defaults/ctx.properties". The resource directory needs
     * its trailing separator because the strings are joined directly. Returns true only when a
     * stream is opened on a file on disk, which is then read with override on.
     */
    protected boolean applyDefaultParameters() {
        String fileToReadAbsoluteName;
        boolean result = false;
        if ((defaultFileName != null) && (!defaultFileName.trim().isEmpty())) {
            InputStream inputStream;
            try {
                File newFile = new File(fileChooser.getCurrentDirectory().getAbsolutePath() + '/' + defaultFileName);
                if (newFile.exists()) {
                    fileToReadAbsoluteName = newFile.getAbsolutePath();
                    inputStream = new FileInputStream(fileToReadAbsoluteName);
                    result = true;
                } else {
                    String resourceFileName = fileResourceDirectory + defaultFileName;
                    inputStream = getClass().getResourceAsStream(resourceFileName);
                    // Once setFile has run, the bundled resource is copied into the chooser's
                    // directory and read from that copy, so later lookups find it on disk.
                    if (localDirectoryFirstSet) {
                        if (FileUtils.duplicateFile(inputStream, newFile, false)) {
                            fileToReadAbsoluteName = newFile.getAbsolutePath();
                            inputStream = new FileInputStream(fileToReadAbsoluteName);
                            result = true;
                        } else {
                            fileToReadAbsoluteName = null;
                            result = false;
                        }
                    } else {
                        // The constructor case: the resource is only probed and then closed, and
                        // result stays false.
                        fileToReadAbsoluteName = resourceFileName;
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception leaves result false, because result becomes true only after the
                // last statement that can throw.
                fileToReadAbsoluteName = null;
                inputStream = null;
            }
            if ((inputStream != null) && result) {
                readResources(inputStream, fileToReadAbsoluteName, true);
                // Reload is enabled right away, before the background read has stored the new
                // snapshot.
                reloadButton.setEnabled(true);
            }
        }

        return result;
    }

    /**
     * Set the visible properties (only those will be shown in the manager panel)
     * @param newProperties the new visible properties
     * @see {@link ContextDataDelegate#getVisibleProperties()}
     */
    public void setVisibleProperties(String... newProperties) {
        // Replaces the visible set in one step while holding the collection's own lock. Null is
        // ignored, and an empty array clears the set.
        if (newProperties != null) {
            Collection<String> visibleProperties = contextDataDelegate.getVisibleProperties();
            synchronized (visibleProperties) {
                visibleProperties.clear();
                Collections.addAll(visibleProperties, newProperties);
            }
        }
    }

    public String getBeamline() {
        return contextDataDelegate.getBeamline();
    }

    public String getFileChooserPath() {
        String path = null;
        if (fileChooser != null) {
            File selectedFile = fileChooser.getCurrentDirectory();
            if (selectedFile != null) {
                path = selectedFile.getAbsolutePath();
            }
        }
        return path;
    }
}
