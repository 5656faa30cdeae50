/*
 * Base class for plugin filters that run against an image viewer context. run takes the viewer
 * from the current thread's image context, or else from the active viewer. It then looks up a
 * processor keyed by the concrete plugin class, trying the operation manager's calculator before
 * the processor manager, and passes viewer and processor to the subclass's doRun. Inside a thread
 * context, doRun is skipped unless the processor reports itself thread-safe. The class also
 * supplies menu and toolbar defaults, loggers named after the viewer's application id, and lenient
 * parsers that turn macro argument text into typed values, using a fallback and a warning on
 * failure.
 */
package fr.ixsario.fusion.image.plugin;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.fusion.image.data.context.ThreadContextImage;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Implementing IPluginConstants lets subclasses use the argument tokens without qualification.
 */
public abstract class ImProPlugInFilter extends CometePlugInFilter implements IPluginConstants {

    /**
     * Returns the active {@link IRoiImageViewer}.
     * {@inheritDoc}
     * 
     * @see fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter#recoverImageContext()
     */
    @Override
    public final IRoiImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

    /**
     * An ImProImageViewer found by the base lookup is returned directly. Any other viewer is
     * replaced by the activated viewer of the same application id, and the result is null if
     * neither is an ImProImageViewer.
     */
    @Override
    public ImProImageViewer recoverImageViewer() {
        ImProImageViewer result = null;
        ImageViewer image = super.recoverImageViewer();
        if (image instanceof ImProImageViewer) {
            result = (ImProImageViewer) image;
        } else if (image != null) {
            image = ImageJManager.getActivatedImageViewer(image.getApplicationId());
            if (image instanceof ImProImageViewer) {
                result = (ImProImageViewer) image;
            }
        }
        return result;
    }

    /**
     * Both viewer kinds expose an OperationManager, and the calculator is keyed by getClass(), so
     * each subclass finds its own entry. A null viewer, another viewer type or a missing manager
     * yields null.
     */
    protected final IOperationCalculator recoverCalculator(IRoiImageViewer viewer) {
        IOperationCalculator calculator = null;
        OperationManager manager;
        if (viewer instanceof ImProImageViewer) {
            manager = ((ImProImageViewer) viewer).getOperationManager();
            if (manager != null) {
                calculator = manager.getCalculator(getClass());
            }
        } else if (viewer instanceof IImageContext) {
            manager = ((IImageContext) viewer).getOperationManager();
            if (manager != null) {
                calculator = manager.getCalculator(getClass());
            }
        }
        return calculator;
    }

    /**
     * Same type dispatch as recoverCalculator but returns the manager itself, or null for a null
     * viewer or another type.
     */
    protected OperationManager recoverOperationManager(IRoiImageViewer viewer) {
        OperationManager manager = null;
        if (viewer instanceof ImProImageViewer) {
            manager = ((ImProImageViewer) viewer).getOperationManager();
        } else if (viewer instanceof IImageContext) {
            manager = ((IImageContext) viewer).getOperationManager();
        }
        return manager;
    }

    /**
     * Prefers the processor manager's entry for this class and only then tries the operation
     * manager's calculator. If the processor manager itself is null, the operation manager is not
     * consulted and the result is null.
     */
    protected final IProcessor recoverProcessor(IRoiImageViewer viewer) {
        IProcessor processor = null;
        if (viewer != null) {
            if (viewer instanceof ImProImageViewer) {
                ProcessorManager manager = ((ImProImageViewer) viewer).getProcessorManager();
                if (manager != null) {
                    processor = manager.getProcessor(getClass());
                    if (processor == null) {
                        OperationManager operationManager = ((ImProImageViewer) viewer)
                                .getOperationManager();
                        if (operationManager != null) {
                            processor = operationManager.getCalculator(getClass());
                        }
                    }
                }
            } else if (viewer instanceof IImageContext) {
                ProcessorManager manager = ((IImageContext) viewer).getProcessorManager();
                if (manager != null) {
                    processor = manager.getProcessor(getClass());
                    if (processor == null) {
                        OperationManager operationManager = ((IImageContext) viewer)
                                .getOperationManager();
                        if (operationManager != null) {
                            processor = operationManager.getCalculator(getClass());
                        }
                    }
                }
            }
        }
        return processor;
    }

    /**
     * A null processor counts as not thread-safe, so a threaded run with no processor does
     * nothing.
     */
    protected boolean isThreadSafe(IProcessor processor) {
        return (processor != null) && (processor.isThreadSafe());
    }

    /**
     * Final so that subclasses customize behavior only through doRun.
     */
    @Override
    public final void run(ImageProcessor ip) {
        IRoiImageViewer imgCtxViewer = null;

        // A non-null thread context marks a multi-threaded run and supplies the viewer. If that
        // viewer is null, the active viewer is used instead.
        ThreadContextImage threadCtx = ImProUtils.getThreadWithContext();
        boolean multiThread;
        if (threadCtx == null) {
            multiThread = false;
        } else {
            multiThread = true;
            imgCtxViewer = threadCtx.getImageContextData();
        }

        if (imgCtxViewer == null) {
            imgCtxViewer = recoverImageViewer();
        }
        // The calculator is tried first, so a plugin registered as an operation runs with its
        // calculator even when the processor manager also holds an entry for it.
        IProcessor processor = recoverCalculator(imgCtxViewer);
        if (processor == null) {
            processor = recoverProcessor(imgCtxViewer);
        }
        // Single-threaded runs always reach doRun, even with a null processor, so every doRun must
        // accept null. Threaded runs reach it only with a thread-safe processor.
        if (!multiThread || isThreadSafe(processor)) {
            doRun(ip, imgCtxViewer, processor);
        }
    }

    protected abstract void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc);

    /**
     * The subclasses ClearLog and DocumentFilePugin return a new processor of their own type on
     * each call.
     */
    public abstract IProcessor createProcessor();

    /**
     * null means the plugin has no edit panel.
     */
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return null;
    }

    /**
     * Gives the path of the action related to this plugin, as it should be displayed in the option
     * menu
     * 
     * @param messageManager
     *            The {@link MessageManager} to use. <code>null</code> by default
     * @return A {@link String}. <code>null</code> by default
     */
    public String getActionPath(MessageManager messageManager) {
        return null;
    }

    /**
     * null by default, like getActionPath.
     */
    public String getActionName(MessageManager messageManager) {
        return null;
    }

    /**
     * Returns this plugin action icon.
     * 
     * @return An {@link Icon} (<code>null</code> by default)
     */
    public Icon getActionIcon() {
        return null;
    }

    /**
     * Falls back to "DataConnectionManagement" when the viewer or its application id is null, so
     * the logger name is never null.
     */
    protected String getLoggerId(IRoiImageViewer imageViewer) {
        String id = (imageViewer == null ? "DataConnectionManagement" : imageViewer
                .getApplicationId());
        if (id == null) {
            id = "DataConnectionManagement";
        }
        return id;
    }

    protected void log(IRoiImageViewer imageViewer, Level level, String msg, Throwable thrown) {
        Logger.getLogger(getLoggerId(imageViewer)).log(level, msg, thrown);
    }

    protected void log(IRoiImageViewer imageViewer, Level level, String msg) {
        Logger.getLogger(getLoggerId(imageViewer)).log(level, msg);
    }

    /**
     * Takes the viewer, application name and message manager from the processor when there is one.
     * It falls back to "ImageReducer" for the application name and to the class's simple name for
     * the command. The result is logged at WARNING.
     */
    protected void logOldMacroWarningMessage(IProcessor processor) {
        String commandName = getCommandName();
        String applicationName;
        MessageManager messageManager;
        IRoiImageViewer imageViewer;
        if (processor == null) {
            imageViewer = null;
            applicationName = null;
            messageManager = null;
        } else {
            imageViewer = processor.getMaskedImageViewer();
            applicationName = processor.getApplicationName();
            messageManager = processor.getMessageManager();
        }
        if (applicationName == null) {
            applicationName = "ImageReducer";
        }
        if (commandName == null) {
            commandName = getClass().getSimpleName();
        }
        // Whichever text is chosen is formatted with two arguments: the application name first,
        // then the command name.
        String messageToFormat = (messageManager == null
                ? "Warning. You're trying to run an old version of %s's macro. %s will probably not return expected results."
                : messageManager.getMessage("ImPro.Image.Macro.Warning.Old"));
        Logger.getLogger(getLoggerId(imageViewer)).log(Level.WARNING,
                String.format(messageToFormat, applicationName, commandName));
    }

    /**
     * Returns whether this plugin's argument is mandatory
     * 
     * @return A <code>boolean</code>
     */
    protected abstract boolean isArgumentMandatory();

    /**
     * Tests whether {@link #argument} is valid
     * 
     * @return A <code>boolean</code>
     */
    protected boolean isValidArgument() {
        boolean valid;
        // For a mandatory plugin, "(minimum=1)" is valid while null or "(1,5)" is not. A plugin
        // without a mandatory argument accepts anything, including null.
        if (isArgumentMandatory()) {
            valid = (argument != null) && (argument.contains(VALUE_SEPARATOR));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns whether this plugin has got alternate command names
     * 
     * @return A <code>boolean</code>
     */
    public boolean hasOtherCommandNames() {
        return false;
    }

    /**
     * Gives the alternate command (macro) names corresponding to this {@link ImProPlugInFilter}.
     * 
     * @return An array of {@link String}
     */
    public String[] getOtherCommandNames() {
        return null;
    }

    /**
     * Returns whether this {@link CometePlugInFilter} is an action in the toolbar
     * 
     * @return A <code>boolean</code>
     */
    public boolean isImageToolbarAction() {
        return false;
    }

    /**
     * Returns this toolbar action index. Any number <code>< 0</code> means the index does not
     * matter.
     * 
     * @return An <code>int</code>. <code>-1</code> by default
     */
    public int getIndexInToolbar() {
        return -1;
    }

    /**
     * Returns this toolbar action category.
     * 
     * @return A {@link String}. <code>null</code> by default
     */
    public String getToolbarCategory() {
        return null;
    }

    /**
     * Whether to add a gap before this action in the toolbar
     * 
     * @return a <code>boolean</code>
     */
    public boolean insertGapBeforeActionInToolbar() {
        return true;
    }

    public boolean isDockableEditPanel() {
        return false;
    }

    /**
     * Splits on '=' and trims each part, so "minimum = 3 " gives ["minimum", "3"]. String.split
     * drops trailing empty parts, so "minimum=" gives one element, and null input gives null.
     */
    protected String[] recoverParameter(String value) {
        String[] result;
        if (value == null) {
            result = null;
        } else {
            result = value.split(VALUE_SEPARATOR);
            for (int i = 0; i < result.length; i++) {
                result[i] = result[i].trim();
            }
        }
        return result;
    }

    /**
     * Maps "null" in any case to null; any other value, null included, is returned as is.
     */
    protected String parseString(String value) {
        return (NULL.equalsIgnoreCase(value) ? null : value);
    }

    protected boolean parseBoolean(String value, boolean defaultValue, String errorFormat,
            IRoiImageViewer imageViewer) {
        return parseBoolean(value, defaultValue, false, errorFormat, imageViewer);
    }

    /**
     * Boolean.parseBoolean never throws and gives false for any text other than "true" in any
     * case. The fallback and the warning are therefore reached only when trim is true and value is
     * null.
     */
    protected boolean parseBoolean(String value, boolean defaultValue, boolean trim,
            String errorFormat, IRoiImageViewer imageViewer) {
        boolean result;
        try {
            result = Boolean.parseBoolean(trim ? value.trim() : value);
        } catch (Exception e) {
            result = defaultValue;
            if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
            }
        }
        return result;
    }

    protected double parseDouble(String value, double defaultValue, String errorFormat,
            IRoiImageViewer imageViewer) {
        return parseDouble(value, defaultValue, false, errorFormat, imageViewer);
    }

    /**
     * Null or malformed text yields defaultValue, plus a WARNING with the default filled into
     * errorFormat's %s when errorFormat is not blank. The parseFloat pair below follows the same
     * rule.
     */
    protected double parseDouble(String value, double defaultValue, boolean trim,
            String errorFormat, IRoiImageViewer imageViewer) {
        double result;
        try {
            result = Double.parseDouble(trim ? value.trim() : value);
        } catch (Exception e) {
            result = defaultValue;
            if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
            }
        }
        return result;
    }

    protected float parseFloat(String value, float defaultValue, String errorFormat,
            IRoiImageViewer imageViewer) {
        return parseFloat(value, defaultValue, false, errorFormat, imageViewer);
    }

    protected float parseFloat(String value, float defaultValue, boolean trim, String errorFormat,
            IRoiImageViewer imageViewer) {
        float result;
        try {
            result = Float.parseFloat(trim ? value.trim() : value);
        } catch (Exception e) {
            result = defaultValue;
            if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
            }
        }
        return result;
    }

    protected short parseShort(String value, short defaultValue, String errorFormat,
            IRoiImageViewer imageViewer) {
        return parseShort(value, defaultValue, false, errorFormat, imageViewer);
    }

    /**
     * Short.parseShort is tried first, then a double parse with a cast, so decimal text is
     * accepted: "12.7" gives 12. Out-of-range text wraps: "40000" fails as a short, parses as
     * 40000.0 and casts to -25536. The outer catch covers trim on a null value.
     */
    protected short parseShort(String value, short defaultValue, boolean trim, String errorFormat,
            IRoiImageViewer imageViewer) {
        short result;
        try {
            if (trim) {
                value = value.trim();
            }
            try {
                result = Short.parseShort(value);
            } catch (Exception e) {
                try {
                    result = (short) Double.parseDouble(value);
                } catch (Exception e1) {
                    result = defaultValue;
                    if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                        log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
                    }
                }
            }
        } catch (Exception e) {
            result = defaultValue;
            if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
            }
        }
        return result;
    }

    protected int parseInt(String value, int defaultValue, String errorFormat,
            IRoiImageViewer imageViewer) {
        return parseInt(value, defaultValue, false, errorFormat, imageViewer);
    }

    /**
     * Same two-step parse as parseShort. "3.9" gives 3, while a too-large value saturates instead
     * of wrapping: "1e10" gives 2147483647. "NaN" gives 0, because a double-to-int cast maps NaN
     * to zero.
     */
    protected int parseInt(String value, int defaultValue, boolean trim, String errorFormat,
            IRoiImageViewer imageViewer) {
        int result;
        try {
            if (trim) {
                value = value.trim();
            }
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                try {
                    result = (int) Double.parseDouble(value);
                } catch (Exception e1) {
                    result = defaultValue;
                    if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                        log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
                    }
                }
            }
        } catch (Exception e) {
            result = defaultValue;
            if ((errorFormat != null) && (!errorFormat.trim().isEmpty())) {
                log(imageViewer, Level.WARNING, String.format(errorFormat, defaultValue));
            }
        }
        return result;
    }
}
