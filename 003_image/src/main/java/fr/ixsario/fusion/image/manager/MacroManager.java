/*
 * Holds one reference macro, given as text or as a file path, and runs it on the image viewer in
 * one of two ways: ImageJ's IJ.runMacro, or the inner MacroInterpreter, which splits the text into
 * run("key", "arg") and make... statements and runs the matching plugin filters itself. The target
 * setters connect it to the data mediator: matrix updates rerun the macro when auto-execution is
 * on, setText and setFile replace the macro, and setSelected switches auto-execution.
 * prepareMacroExecution fills the shared lastMacroFile/lastMacroText/lastModificationDate cache
 * that runMacro reads, and the canceled flag is checked between statements. setMacro or
 * setMacroFile must come before executeMacro, and setAcquisitionDataManager before any macro that
 * loads a context.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.IImageJPluginListManager;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.fusion.data.util.MacroUtils;
import fr.ixsario.fusion.image.data.context.ThreadContextImage;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.plugin.LoadContextPlugin;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.fusion.util.ContextDataUtils;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.IJ;
import ij.gui.Roi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * The four target interfaces give the mediator framework an image-data entry point that triggers
 * runs, a text entry point for macro text, a boolean entry point for the auto-execution switch and
 * a file entry point for the macro file; ICancelable lets a caller stop a running macro between
 * statements.
 */
public class MacroManager extends MacroUtils implements INumberMatrixTarget, ITextTarget, IBooleanTarget, IFileTarget,
        ICancelable {

    public static final String MACRO_COMMENT = "#";
    public static final String MACRO_PARAMETER_SEPARATOR = "#####";

    /**
     * A ';' ends a statement only when the character before it is this closer, so the ';' in
     * run("x", "a;b") stays inside the argument.
     */
    private static final char MACRO_CLOSER = ')';
    private static final char MACRO_SEPARATOR = ';';
    /**
     * Carriage return and line feed always end a statement in treatMacro, whatever character comes
     * before them.
     */
    private static final char MACRO_SEPARATOR_2 = 13;// \r
    private static final char MACRO_SEPARATOR_3 = 10;// \n
    private static final char[] MACRO_SEPARATORS = { MACRO_SEPARATOR, MACRO_SEPARATOR_2, MACRO_SEPARATOR_3 };
    /**
     * Prefix of statements that create a ROI; the whole statement goes to
     * RoiAndPluginUtil.parseRoi.
     */
    private static final String MAKE = "make";
    /**
     * Prefix of plugin calls; the text between the first two double quotes is looked up in the
     * plugin map.
     */
    private static final String RUN = "run(";

    /**
     * Key inside a run argument list whose value is a context file path, as in
     * ctxPath=some/ctx.xml; it is handled only for LoadContextPlugin filters and only when context
     * modification is enabled.
     */
    public static final String CONTEXT_PATH_IDENTIFIER = "ctxPath";

    /**
     * Cache filled by prepareMacroExecution: the file path last read (null for inline text), the
     * text to run, and the file date read (0 for inline text).
     */
    protected String lastMacroFile = null;
    protected String lastMacroText = "";
    protected long lastModificationDate = 0l;
    /**
     * The macro used by executeMacro and countOperationIndexIncrements; referenceMacro holds the
     * text, which is reloaded from referenceMacroFile whenever file mode is switched on.
     */
    protected String referenceMacroFile = null;
    protected String referenceMacro = null;
    protected IImageJPluginListManager pluginListManager = null;
    /**
     * Read by setNumberMatrix and setFlatNumberMatrix to decide whether a new image triggers a
     * run; volatile makes writes from one thread visible to the thread that delivers images.
     */
    protected volatile boolean executeOnImageChange = false;
    protected volatile boolean useMacroFile = true;

    protected final ImProImageViewer imageViewer;
    protected final String applicationId;
    protected final MacroInterpreter interpreter;
    protected final MessageManager messageManager;
    /**
     * Checked before each statement and inside treatLine; it is cleared again only by
     * setCanceled(false) or setUseMacroFile.
     */
    protected volatile boolean canceled;
    /**
     * When true, the dry run in countOperationIndexIncrements collects plugins whose processor is
     * not thread-safe and warns about them.
     */
    protected volatile boolean multiThread;
    /**
     * Set by setExecuteOnImageChange and cleared after the next automatic run, so only that first
     * run logs context-loading messages.
     */
    protected volatile boolean warnForContextLoading;
    /**
     * Enables both the ctxPath handling and the choice of an acquisition data manager in
     * treatMacro.
     */
    protected boolean contextModificationInMacrosEnabled;

    protected UserEditableAcquisitionDataManager acquisitionDataManager;
    protected final ContextDataDelegate contextDataDelegate;

    /**
     * applicationId names the logger used for every message; "DataConnectionManagement" is the
     * fallback when no viewer is given.
     */
    public MacroManager(ImProImageViewer imageViewer, MessageManager messageManager) {
        super();
        applicationId = imageViewer == null ? "DataConnectionManagement" : imageViewer.getApplicationId();
        this.imageViewer = imageViewer;
        this.messageManager = messageManager;
        canceled = false;
        interpreter = new MacroInterpreter();
        contextModificationInMacrosEnabled = false;
        contextDataDelegate = new ContextDataDelegate();
    }

    public void setAcquisitionDataManager(UserEditableAcquisitionDataManager acquisitionDataManager) {
        this.acquisitionDataManager = acquisitionDataManager;
        // The delegate is passed together with the manager, so it must be analyzed before macros
        // apply context data through it.
        ContextDataUtils.analyzeAcquisitionDataManager(acquisitionDataManager, contextDataDelegate);
    }

    public void setMultiThread(boolean multiThread) {
        this.multiThread = multiThread;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isExecuteOnImageChange() {
        return executeOnImageChange;
    }

    /**
     * Switching auto-execution also re-arms both warnings: the context-loading messages for the
     * next automatic run and the interpreter's error dialogs, which logError turns off after the
     * first error.
     */
    public void setExecuteOnImageChange(boolean executeOnImageChange) {
        this.executeOnImageChange = executeOnImageChange;
        warnForContextLoading = true;
        interpreter.setWarnForErrors(true);
    }

    public boolean isContextModificationInMacrosEnabled() {
        return contextModificationInMacrosEnabled;
    }

    public void setContextModificationInMacrosEnabled(boolean contextModificationInMacrosEnabled) {
        this.contextModificationInMacrosEnabled = contextModificationInMacrosEnabled;
    }

    public IImageJPluginListManager getPluginListManager() {
        return pluginListManager;
    }

    public void setPluginListManager(IImageJPluginListManager pluginListManager) {
        this.pluginListManager = pluginListManager;
    }

    /**
     * The path is replaced only when it points to a different file, but setUseMacroFile(true)
     * rereads the file on every call, so calling again with the same path picks up edits made on
     * disk.
     */
    public void setMacroFile(String macroFile) {
        if (!FileUtils.samePath(macroFile, referenceMacroFile)) {
            referenceMacroFile = macroFile;
        }
        setUseMacroFile(true);
    }

    /**
     * Switching file mode off afterwards keeps setUseMacroFile from overwriting this text with the
     * file content.
     */
    public void setMacro(String macro) {
        if (!ObjectUtils.sameObject(macro, referenceMacro)) {
            referenceMacro = macro;
        }
        setUseMacroFile(false);
    }

    public boolean isUseMacroFile() {
        return useMacroFile;
    }

    public void setUseMacroFile(boolean useMacroFile) {
        this.useMacroFile = useMacroFile;
        canceled = false;
        // When no file path is set, referenceMacro keeps whatever text it had.
        if (useMacroFile && (referenceMacroFile != null)) {
            referenceMacro = FileUtils.readTextFile(referenceMacroFile);
        }
    }

    /**
     * alternate is true, so the inner interpreter runs the text instead of ImageJ; file is false
     * because referenceMacro already holds the text, even in file mode.
     */
    public void executeMacro(boolean warnForContextLoading) {
        runMacro(referenceMacro, null, false, true, warnForContextLoading);
    }

    /**
     * Reads the field into a local once, so the text that is checked is the same text that is
     * counted; a null or blank macro gives 0.
     */
    public int countOperationIndexIncrements() {
        String macro = referenceMacro;
        int count;
        if (prepareMacroExecution(macro, null, false, true)) {
            count = interpreter.countOperationIndexIncrements(macro);
        } else {
            count = 0;
        }
        return count;
    }

    /**
     * Rewrites the text line by line with BufferedWriter.newLine, so every line, the last one
     * included, ends with the platform line separator; "a\r\nb" is saved as a, separator, b,
     * separator.
     */
    public boolean saveMacro(final String path, String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        boolean result;
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new CharArrayReader(chars));
            bw = new BufferedWriter(new FileWriter(path));
            String s = null;
            while ((s = br.readLine()) != null) {
                bw.write(s, 0, s.length());
                bw.newLine();
            }
            // Closing inside the try means a failure while flushing on close makes the method
            // return false; the finally block then closes both streams again, ignoring errors.
            bw.close();
            br.close();
            // On success the saved text becomes the cached text, but lastModificationDate is left
            // as it was.
            lastMacroFile = path;
            lastMacroText = text;
            result = true;
        } catch (IOException e) {
            result = false;
        } finally {
            closeQuietly(bw);
            closeQuietly(br);
        }
        return result;
    }

    /**
     * Closes a stream and ignores both null and a failing close, so cleanup cannot replace the
     * result of saveMacro.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done here
            }
        }
    }

    /**
     * Runs a macro file through ImageJ; the file is read again only when the path or its
     * modification date changed since the last run.
     */
    public String runMacroFile(String path, String arg) {
        return runMacro(path, arg, true, false, true);
    }

    /**
     * Runs inline macro text through ImageJ and clears the file cache.
     */
    public String runMacro(String macro, String arg) {
        return runMacro(macro, arg, false, false, true);
    }

    /**
     * Returns the text from IJ.runMacro only in ImageJ mode; interpreter mode and a macro that
     * cannot be prepared both give null.
     */
    public String runMacro(String macro, String arg, boolean file, boolean alternate, boolean warnForContextLoading) {
        String result = null;
        if (prepareMacroExecution(macro, arg, file, alternate)) {
            if (alternate) {
                interpreter.runMacro(lastMacroText, warnForContextLoading);
            } else {
                result = IJ.runMacro(lastMacroText, arg);
            }
        }
        return result;
    }

    protected boolean prepareMacroExecution(String macro, String arg, boolean file, boolean alternate) {
        // The plugin list's actions are registered in ImageJ only before an ImageJ run; the inner
        // interpreter looks plugins up in its own map.
        if (!alternate && (pluginListManager != null)) {
            pluginListManager.registerPossibleActionsInIJ();
        }
        boolean canRun;
        if ((macro == null) || macro.trim().isEmpty()) {
            canRun = false;
        } else if (file) {
            File macroFile = new File(macro);
            if (macroFile.isFile()) {
                // Rereads when the path differs or the file changed on disk; running the same
                // unchanged file twice reuses lastMacroText without reading the file again.
                if (!FileUtils.samePath(macro, lastMacroFile) || (lastModificationDate != macroFile.lastModified())) {
                    lastModificationDate = macroFile.lastModified();
                    lastMacroFile = macro;
                    lastMacroText = FileUtils.readTextFile(lastMacroFile);
                }
                canRun = true;
            } else {
                canRun = false;
            }
        } else {
            // Inline text clears the file cache, so a later runMacroFile with the previous path
            // reads that file again.
            lastModificationDate = 0l;
            lastMacroFile = null;
            lastMacroText = macro;
            canRun = true;
        }
        return canRun;
    }

    /**
     * Returns the plain names of the files in dir that end in .txt, in any letter case; when dir
     * is not a directory the result is an empty array.
     */
    public static String[] getMacroFileNames(String dir) {

        File listOfMacros = new File(dir);

        String[] listOfFiles = null;

        if ((listOfMacros != null) && listOfMacros.isDirectory()) {
            listOfFiles = listOfMacros.list();
        }
        ArrayList<String> fileList = new ArrayList<String>();
        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                // Select only txt files and FileFilter.FILES
                if (listOfFiles[i].toLowerCase().endsWith(".txt") && !FileUtils.isDirectory(dir + File.separator + listOfFiles[i])) {
                    fileList.add(listOfFiles[i]);
                }
            }
        }

        listOfFiles = fileList.toArray(new String[fileList.size()]);

        fileList.clear();
        fileList = null;

        return listOfFiles;
    }

    /**
     * Same filter as getMacroFileNames but returns File objects listed through the Swing file
     * system view; useFileHiding is false, so hidden files are kept.
     */
    public static File[] getMacroFiles(String dir) {

        FileSystemView fileSystemView = FileSystemView.getFileSystemView();

        File dirFile = new File(dir);

        File[] listOfFiles = null;
        if ((dirFile != null) && dirFile.isDirectory()) {
            listOfFiles = fileSystemView.getFiles(dirFile, false);
        }
        ArrayList<File> fileList = new ArrayList<File>();
        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                // Select only txt files and FileFilter.FILES
                if (listOfFiles[i].getName().toLowerCase().endsWith(".txt") && !listOfFiles[i].isDirectory()) {
                    fileList.add(listOfFiles[i]);
                }
            }
        }
        listOfFiles = fileList.toArray(new File[fileList.size()]);
        fileList.clear();
        fileList = null;

        return listOfFiles;
    }

    @Override
    public boolean isPreferFlatValues(Class<?> concernedDataClass) {
        return true;
    }

    @Override
    public int getMatrixDataWidth(Class<?> concernedDataClass) {
        return 0;
    }

    @Override
    public int getMatrixDataHeight(Class<?> concernedDataClass) {
        return 0;
    }

    @Override
    public Object[] getNumberMatrix() {
        return null;
    }

    @Override
    public void setNumberMatrix(Object[] value) {
        // Each non-null image runs the reference macro while auto-execution is on; only the first
        // run after switching it on carries the context-loading warnings, and null images are
        // ignored.
        if (isExecuteOnImageChange() && (value != null)) {
            executeMacro(warnForContextLoading);
            warnForContextLoading = false;
        }

    }

    @Override
    public Object getFlatNumberMatrix() {
        return null;
    }

    @Override
    public void setFlatNumberMatrix(Object value, int width, int height) {
        if (isExecuteOnImageChange() && (value != null)) {
            executeMacro(warnForContextLoading);
            warnForContextLoading = false;
        }
    }

    @Override
    public String getText() {
        return referenceMacroFile;
    }

    @Override
    public void setText(String text) {
        setMacro(text);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // no need to do anything here
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // no need to do anything here
    }

    @Override
    public boolean isSelected() {
        return isExecuteOnImageChange();
    }

    @Override
    public void setSelected(boolean selected) {
        setExecuteOnImageChange(selected);
    }

    @Override
    public void setFile(File file) {
        setMacroFile(file == null ? null : file.getAbsolutePath());
    }

    /**
     * Interprets macro text without ImageJ: statements are split on separators and each run(...)
     * is matched to a plugin class through pluginsMap, so the filters run with the viewer's ROI
     * manager; the same walk also serves as a dry run that counts operations.
     */
    protected class MacroInterpreter {

        private static final String LIST_SEPARATOR = ", ";
        private static final String ARG_LIST_SEPARATOR = ",";
        private static final String ARG_VALUE_SEPARATOR = "=";

        /**
         * Maps the quoted key of a run statement to a plugin class name; it is fetched once from
         * the plugin list manager and not fetched again while it is non-null.
         */
        protected Map<String, String> pluginsMap;
        /**
         * Every logError call is guarded by this flag and logError clears it, so after the first
         * error further errors are neither logged nor shown until setExecuteOnImageChange turns it
         * on again.
         */
        protected volatile boolean warnForErrors = true;

        public boolean isWarnForErrors() {
            return warnForErrors;
        }

        public void setWarnForErrors(boolean warnForErrors) {
            this.warnForErrors = warnForErrors;
        }

        /**
         * Logs the message at WARNING under the application's logger and shows it in a modal error
         * dialog over the image viewer.
         */
        protected void logError(String message) {
            setWarnForErrors(false);
            Logger.getLogger(applicationId).log(Level.WARNING, message);
            JOptionPane.showMessageDialog(imageViewer, message, messageManager.getMessage("ImPro.Error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        /**
         * With an exception, the message is logged at SEVERE with its stack trace; without one it
         * falls back to WARNING as in the method above.
         */
        protected void logError(String message, Exception error) {
            setWarnForErrors(false);
            if (error == null) {
                Logger.getLogger(applicationId).log(Level.WARNING, message);
            } else {
                Logger.getLogger(applicationId).log(Level.SEVERE, message, error);
            }
            JOptionPane.showMessageDialog(imageViewer, message, messageManager.getMessage("ImPro.Error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Uses the image context that ImProUtils reports as current, or falls back to this
         * manager's viewer; nothing runs without a plugin map or a viewer, and the count from
         * treatMacro is discarded.
         */
        public void runMacro(String macro, boolean warnForContextLoading) {
            if (macro != null) {
                if ((pluginsMap == null) && (pluginListManager != null)) {
                    pluginsMap = pluginListManager.getPossiblePlugins();
                }
                if (pluginsMap != null) {
                    IRoiImageViewer viewer = ImProUtils.getCurrentImageContext();
                    if (viewer == null) {
                        viewer = imageViewer;
                    }
                    if (viewer != null) {
                        treatMacro(viewer, macro, true, 0, null, warnForContextLoading);
                    }
                }
            }
        }

        /**
         * Dry run: treatMacro with execute false creates no filter and only counts operations; in
         * multi-thread mode it also collects plugins whose processor is not thread-safe.
         */
        public int countOperationIndexIncrements(String macro) {
            int count = 0;
            if (macro != null) {
                if ((pluginsMap == null) && (pluginListManager != null)) {
                    pluginsMap = pluginListManager.getPossiblePlugins();
                }
                if (pluginsMap != null) {
                    IRoiImageViewer viewer = ImProUtils.getCurrentImageContext();
                    if (viewer == null) {
                        viewer = imageViewer;
                    }
                    if (viewer != null) {
                        Collection<String> riskyPlugins;
                        if (multiThread) {
                            riskyPlugins = new ArrayList<String>();
                        } else {
                            riskyPlugins = null;
                        }
                        count = treatMacro(viewer, macro, false, count, riskyPlugins, false);
                        if ((riskyPlugins != null) && !riskyPlugins.isEmpty()) {
                            StringBuilder builder = new StringBuilder(messageManager
                                    .getMessage("ImPro.Image.Context.MultiThread.Compatibility.Warning"));
                            for (String plugin : riskyPlugins) {
                                builder.append(plugin).append(LIST_SEPARATOR);
                            }
                            // Removes the trailing ", " after the last name, so plugins A and B
                            // give "A, B" followed by a newline and the info text.
                            builder.delete(builder.length() - LIST_SEPARATOR.length(), builder.length());
                            builder.append('\n').append(
                                    messageManager.getMessage("ImPro.Image.Context.MultiThread.Compatibility.Info"));
                            String message = builder.toString();
                            Logger.getLogger(applicationId).log(Level.CONFIG, message);
                            JOptionPane.showMessageDialog(imageViewer, message,
                                    messageManager.getMessage("ImPro.Warning"), JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Splits the macro into statements and hands each one to treatLine, threading the running
         * count through; it stops early once canceled.
         */
        protected int treatMacro(IRoiImageViewer viewer, String macro, boolean execute, int currentCount,
                Collection<String> riskyPlugins, boolean warnForContextLoading) {
            int count = currentCount;
            if ((macro != null) && !macro.isEmpty()) {
                int index = -1;

                IAcquisitionDataManager dataManager;
                ContextDataDelegate delegate;

                // Context data is applied only while executing with context modification on: the
                // image context of a ThreadContextImage thread is used when it has one, otherwise
                // this class's own manager and delegate.
                if (contextModificationInMacrosEnabled && execute) {
                    IImageContext imgCtx = null;
                    Thread curThread = Thread.currentThread();
                    if (curThread instanceof ThreadContextImage) {
                        ThreadContextImage threadCtx = (ThreadContextImage) curThread;
                        imgCtx = threadCtx.getImageContextData();
                    }
                    if (imgCtx == null) {
                        dataManager = acquisitionDataManager;
                        delegate = contextDataDelegate;
                    } else {
                        dataManager = imgCtx.getAcquisitionDataManager();
                        delegate = imgCtx.getContextDataDelegate();
                    }
                } else {
                    dataManager = null;
                    delegate = null;
                }

                while ((index != macro.length()) && !isCanceled()) {
                    // For run("A","p");run("B","q") the first ';' at 12 follows ')', so the first
                    // statement is run("A","p"); the second search finds no separator and the rest
                    // of the text up to its length becomes the last statement.
                    int start = index + 1;
                    index = indexOf(macro, start, MACRO_SEPARATORS);
                    // Skips a ';' that does not follow ')' and an empty statement where the
                    // separator sits at start, as with consecutive \r\n.
                    while (((index > 0) && (macro.charAt(index) == MACRO_SEPARATOR)
                            && (macro.charAt(index - 1) != MACRO_CLOSER)) || (start == index)) {
                        index = indexOf(macro, index + 1, MACRO_SEPARATORS);
                    }
                    // No more separators means the statement runs to the end of the text, and this
                    // value also ends the outer loop.
                    if (index < 0) {
                        index = macro.length();
                    }
                    count = treatLine(viewer, macro.substring(start, index), execute, count, riskyPlugins, dataManager,
                            delegate, warnForContextLoading);
                }

                // After an executed run that used this class's own manager, unEdit is called on
                // it; a manager taken from a thread's image context is left as it is.
                if ((execute) && (dataManager == acquisitionDataManager) && (acquisitionDataManager != null)) {
                    acquisitionDataManager.unEdit();
                }
            }
            return count;
        }

        /**
         * Handles one statement: run calls a plugin, make sets a ROI, and anything else is
         * reported as invalid only while executing; a dry run ignores it.
         */
        protected int treatLine(IRoiImageViewer viewer, String line, boolean execute, int currentCount,
                Collection<String> riskyPlugins, IAcquisitionDataManager dataManager,
                ContextDataDelegate contextDataDelegate, boolean warnForContextLoading) {
            int count = currentCount;
            if (!isCanceled() && (line != null)) {
                line = line.trim();
                if (!line.isEmpty() && !isCanceled()) {
                    if (!isCanceled() && line.startsWith(RUN)) {
                        // Syntax : run("plugin", "argument")
                        int open = line.indexOf('\"');
                        int close;
                        if (open > -1) {
                            close = line.indexOf('\"', open + 1);
                            if (close > open) {
                                String key = line.substring(open + 1, close);
                                // An unknown key is reported only while executing; the dry run
                                // skips it quietly.
                                String className = pluginsMap.get(key);
                                if (className == null) {
                                    if (execute && isWarnForErrors()) {
                                        logError(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Unknown"),
                                                key));
                                    }
                                } else {
                                    try {
                                        Class<?> filterClass = Class.forName(className);
                                        if (execute) {
                                            CometePlugInFilter filter = (CometePlugInFilter) filterClass.newInstance();
                                            String arg = "";
                                            // The argument is the quoted text after the first
                                            // comma that follows the key's closing quote; a comma
                                            // found after the next separator belongs to a later
                                            // statement and is ignored, so run("Blur", "radius=2")
                                            // gives key Blur and arg radius=2.
                                            int index = line.indexOf(',', close);
                                            int end = indexOf(line, close, MACRO_SEPARATORS);
                                            if (end < 0) {
                                                end = line.length();
                                            }
                                            if (end < index) {
                                                index = -1;
                                            }
                                            if (index > -1) {
                                                open = line.indexOf('\"', index);
                                                if (open > -1) {
                                                    int closeSaved = close;
                                                    close = line.indexOf('\"', open + 1);
                                                    if (close > open) {
                                                        arg = line.substring(open + 1, close);
                                                    } else {
                                                        if (execute && isWarnForErrors()) {
                                                            logError(String.format(
                                                                    messageManager.getMessage("ImPro.Image.Macro.Error.Invalid"),
                                                                    line));
                                                        }
                                                        // With no closing quote for the argument, close is
                                                        // put back to the key's closing quote, so treatNext
                                                        // resumes right after the key.
                                                        close = closeSaved;
                                                    }
                                                }
                                            }
                                            if (!isCanceled()) {
                                                // ctxPath loading needs the option enabled, a
                                                // LoadContextPlugin filter and ctxPath somewhere in
                                                // the argument.
                                                if (contextModificationInMacrosEnabled && (arg != null)
                                                        && arg.contains(CONTEXT_PATH_IDENTIFIER)
                                                        && (filter instanceof LoadContextPlugin)) {
                                                    String[] split = arg.split(ARG_LIST_SEPARATOR);
                                                    File contextFile = null;
                                                    // The argument is split on commas; each part
                                                    // containing ctxPath must split on = into exactly
                                                    // two pieces whose trimmed key equals ctxPath, and
                                                    // the first value naming an existing file is used.
                                                    for (String subArg : split) {
                                                        if (subArg.contains(CONTEXT_PATH_IDENTIFIER)) {
                                                            String[] idValue = subArg.split(ARG_VALUE_SEPARATOR);
                                                            if (idValue.length == 2) {
                                                                String id = idValue[0].trim();
                                                                String value = idValue[1].trim();
                                                                if (CONTEXT_PATH_IDENTIFIER.equals(id)) {
                                                                    File tmp = new File(value);
                                                                    if (tmp.isFile()) {
                                                                        contextFile = tmp;
                                                                        break;
                                                                    } else if (value.charAt(value.length() - 1) == MACRO_CLOSER) {
                                                                        value = value.substring(0, value.length() - 1)
                                                                                .trim();
                                                                        tmp = new File(value);
                                                                        if (tmp.isFile()) {
                                                                            contextFile = tmp;
                                                                            break;
                                                                        } else if (warnForContextLoading) {
                                                                            Logger.getLogger(applicationId)
                                                                                    .warning(String.format(
                                                                                            messageManager.getMessage(
                                                                                                    "ImPro.Data.Context.Argument.Error.Invalid"),
                                                                                            value));
                                                                        }
                                                                    }
                                                                }
                                                            } else if (warnForContextLoading) {
                                                                Logger.getLogger(applicationId)
                                                                        .warning(String.format(messageManager.getMessage(
                                                                                "ImPro.Data.Context.Argument.Error.Malformed"),
                                                                                arg));
                                                            }
                                                        }
                                                    }
                                                    // The context resources read from the file are
                                                    // applied to the manager and delegate chosen in
                                                    // treatMacro, before the filter itself runs.
                                                    if (contextFile != null) {
                                                        if (warnForContextLoading) {
                                                            Logger.getLogger(applicationId).log(Level.INFO,
                                                                    String.format(messageManager
                                                                            .getMessage("ImPro.Data.Context.Load"),
                                                                            contextFile.getAbsolutePath()));
                                                        }
                                                        ContextDataUtils.applyContextDataToManager(dataManager,
                                                                contextDataDelegate,
                                                                ContextDataUtils.readResources(new FileInputStream(contextFile)));
                                                    }
                                                }
                                                // The filter is set up and run whether or not a
                                                // context file was found.
                                                filter.setup(arg, viewer.getRoiManager());
                                                filter.run(null);
                                            }
                                        } else {
                                            // In the dry run only ImProPlugInFilter subclasses
                                            // count: one with a calculator in the operation
                                            // manager adds 1.
                                            if (ImProPlugInFilter.class.isAssignableFrom(filterClass)) {
                                                Class<? extends ImProPlugInFilter> operationClass = filterClass
                                                        .asSubclass(ImProPlugInFilter.class);
                                                boolean checkPlugin = riskyPlugins != null;
                                                IProcessor processor = imageViewer.getOperationManager()
                                                        .getCalculator(operationClass);
                                                if (processor != null) {
                                                    count++;
                                                } else if (checkPlugin) {
                                                    processor = imageViewer.getProcessorManager()
                                                            .getProcessor(operationClass);
                                                }
                                                // A processor that is not thread-safe is listed
                                                // under its display name, or under the key when it
                                                // has none; if it is an operation calculator the
                                                // earlier increment is undone, so two operations
                                                // with one risky gives 1.
                                                if (checkPlugin && (processor != null) && !processor.isThreadSafe()) {
                                                    String name = processor.getDisplayableName();
                                                    if (name == null) {
                                                        name = key;
                                                    }
                                                    riskyPlugins.add(name);
                                                    if (processor instanceof IOperationCalculator) {
                                                        count--;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (execute && isWarnForErrors()) {
                                            logError(
                                                    String.format(
                                                            messageManager.getMessage("ImPro.Image.Macro.Error.Unexpected"),
                                                            e.getMessage()),
                                                    e);
                                        }
                                    }
                                }
                                // Processing goes on after the key's closing quote whether the
                                // plugin ran, failed or was unknown.
                                if (!isCanceled()) {
                                    count = treatNext(viewer, line, close + 1, execute, count, riskyPlugins,
                                            dataManager, contextDataDelegate, warnForContextLoading);
                                }
                            } else if (execute && isWarnForErrors()) {
                                logError(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Invalid"), line));
                            }
                        } else if (execute && isWarnForErrors()) {
                            logError(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Invalid"), line));
                        }
                    } else if (!isCanceled() && line.startsWith(MAKE)) {
                        if (execute) {
                            // The dry run skips ROI parsing; while executing, an unparsable
                            // statement is reported and a parsed ROI is set only when the viewer
                            // has a ROI manager.
                            Roi roi = RoiAndPluginUtil.parseRoi(line);
                            if (roi == null) {
                                if (execute && isWarnForErrors()) {
                                    logError(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Roi"), line));
                                }
                            } else {
                                IJRoiManager roiManager = viewer.getRoiManager();
                                if (roiManager != null) {
                                    roiManager.setRoi(roi);
                                }
                            }
                        }
                        if (!isCanceled()) {
                            count = treatNext(viewer, line, MAKE.length(), execute, count, riskyPlugins, dataManager,
                                    contextDataDelegate, warnForContextLoading);
                        }
                    } else if (!isCanceled() && execute && isWarnForErrors()) {
                        logError(String.format(messageManager.getMessage("ImPro.Image.Macro.Error.Invalid"), line));
                    }
                }
            }
            return count;
        }

        /**
         * Looks for a separator that directly follows ')' from start onward and passes the text
         * after it to treatLine, so a further statement in the same piece is handled too; without
         * one nothing more is done.
         */
        protected int treatNext(IRoiImageViewer viewer, String line, int start, boolean execute, int currentCount,
                Collection<String> riskyPlugins, IAcquisitionDataManager dataManager,
                ContextDataDelegate contextDataDelegate, boolean warnForContextLoading) {
            int count = currentCount;
            if (!isCanceled()) {
                int index = indexOf(line, start, MACRO_SEPARATORS);
                while ((index > -1) && (line.charAt(index - 1) != MACRO_CLOSER)) {
                    index = indexOf(line, index + 1, MACRO_SEPARATORS);
                }
                if (index > -1) {
                    count = treatLine(viewer, line.substring(index + 1), execute, count, riskyPlugins, dataManager,
                            contextDataDelegate, warnForContextLoading);
                }
            }
            return count;
        }

        /**
         * Returns the first position at or after start that holds any of the given characters, or
         * -1 when none is found or start is past the end.
         */
        protected int indexOf(String text, int start, char... separator) {
            int index = -1;
            for (int i = start; (i < text.length()) && (index == -1); i++) {
                char c = text.charAt(i);
                for (char s : separator) {
                    if (c == s) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

    }

}
