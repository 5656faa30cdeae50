/*
 * Shared base for image processors. It holds a weak link to the viewer, plus the message manager,
 * URI handlers and acquisition data manager. For each call it resolves context: when the current
 * thread is a ThreadContextImage, that thread's image context and acquisition manager take
 * priority over the stored ones. Subclasses use computeApplicationId to pick a logger name,
 * generateContext to describe the active mask, sector and ROI, and the addParameter overloads to
 * build "name=value" text for the macro source. Setting a new acquisition data manager moves this
 * processor's listener registration from the old manager to the new one.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.scalar.ITextTarget;
import fr.ixsario.fusion.image.data.context.ThreadContextImage;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.gui.Roi;

import java.lang.ref.WeakReference;

public abstract class AbstractProcessor implements IProcessor {

    /**
     * Receives the text of the last command run by a subclass; its duplication test is turned off
     * in the constructor.
     */
    protected final AbstractDataSource<String> macroSource;
    /**
     * Kept as a WeakReference so this processor does not keep the viewer reachable; it is read
     * back through ObjectUtils.recoverObject.
     */
    private WeakReference<ImProImageViewer> imageContext;
    protected MessageManager messageManager;
    private IUriTarget uriManager;
    private ITextTarget uriNameManager;
    protected IAcquisitionDataManager acquisitionDataManager;
	protected final Object lock = new Object();
    protected String applicationName;
    protected String applicationVersion;
    protected String applicationNameWithVersion;

    public AbstractProcessor() {
        super();
        macroSource = new BasicDataSource<String>(null);
        ((BasicDataSource<String>) macroSource).setIgnoreDuplicationTest(true);
        imageContext = null;
        uriManager = null;
        uriNameManager = null;
        acquisitionDataManager = null;
    }

    @Override
    public AbstractDataSource<String> getMacroSource() {
        return macroSource;
    }

    @Override
    public IRoiImageViewer getMaskedImageViewer() {
        // The thread's image context is tried first, because it is usable as an IRoiImageViewer
        // here; the stored viewer is only the fallback when the call is not on a
        // ThreadContextImage.
        IRoiImageViewer imageViewer = getCurrentImageContext();
        if (imageViewer == null) {
            imageViewer = ObjectUtils.recoverObject(imageContext);
        }
        return imageViewer;
    }

    @Override
    public ImProImageViewer getGraphicalImageContext() {
        return ObjectUtils.recoverObject(imageContext);
    }

    @Override
    public void setImageContext(ImProImageViewer imageContext) {
        // Passing null clears the link instead of wrapping null in a reference.
        this.imageContext = imageContext == null ? null
                : new WeakReference<ImProImageViewer>(imageContext);
    }

    /**
     * Returns the current {@link IImageContext} associated thread
     * 
     * @return A {@link IImageContext}. {@code null} if not accessed in a
     *         {@link ThreadContextImage}
     */
    protected IImageContext getCurrentImageContext() {
        IImageContext imgCtx = null;
        Thread curThread = Thread.currentThread();
        // Only threads of type ThreadContextImage carry an image context; on any other thread this
        // returns null.
        if (curThread instanceof ThreadContextImage) {
            ThreadContextImage threadCtx = (ThreadContextImage) curThread;
            imgCtx = threadCtx.getImageContextData();
        }
        return imgCtx;
    }

    /**
     * Returns the current {@link IAcquisitionDataManager} associated thread
     * 
     * @return A {@link IAcquisitionDataManager}
     */
    protected IAcquisitionDataManager getAcquisitionDataManager() {
        // This local variable shadows the field of the same name, so the fallback below has to
        // name the field through "this".
        IAcquisitionDataManager acquisitionDataManager = null;
        IImageContext context = getCurrentImageContext();
        // The manager of the thread's context wins; the manager stored through
        // setAcquisitionDataManager is used only when there is no context or the context has none.
        if (context != null) {
            acquisitionDataManager = context.getAcquisitionDataManager();
        }
        if (acquisitionDataManager == null) {
            acquisitionDataManager = this.acquisitionDataManager;
        }
        return acquisitionDataManager;
    }

    /**
     * Returns the current {@link ThreadContextImage} associated thread
     * 
     * @return A {@link ThreadContextImage}. {@code null} if not accessed in a
     *         {@link ThreadContextImage}
     */
    protected ThreadContextImage getCurrentImageThread() {
        Thread curThread = Thread.currentThread();
        ThreadContextImage threadCtxImg = null;
        if (curThread instanceof ThreadContextImage) {
            threadCtxImg = (ThreadContextImage) curThread;
        }
        return threadCtxImg;
    }

    /**
     * Returns the application Id of {@link #imageContext}
     * 
     * @return A {@link String}
     */
    protected String computeApplicationId() {
        String applicationId;
        // Falls back to "DataConnectionManagement" both when there is no viewer and when the
        // viewer has no id, so callers always get a non-null logger name.
        IRoiImageViewer viewer = getMaskedImageViewer();
        if (viewer == null) {
            applicationId = "DataConnectionManagement";
        } else {
            applicationId = viewer.getApplicationId();
            if (applicationId == null) {
                applicationId = "DataConnectionManagement";
            }
        }
        return applicationId;
    }

    @Override
    public MessageManager getMessageManager() {
        return messageManager;
    }

    @Override
    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public String getApplicationNameWithVersion() {
        return applicationNameWithVersion;
    }

    @Override
    public void setApplicationNameWithVersion(
            String applicationNameWithVersion) {
        this.applicationNameWithVersion = applicationNameWithVersion;
    }

    public IUriTarget getUriHandler() {
        return uriManager;
    }

    @Override
    public void setUriHandler(IUriTarget uriManager) {
        this.uriManager = uriManager;
    }

    public ITextTarget getUriNameHandler() {
        return uriNameManager;
    }

    @Override
    public void setUriNameHandler(ITextTarget uriNameManager) {
        this.uriNameManager = uriNameManager;
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // Identity comparison: setting the same manager again does nothing, so this processor is
        // never registered twice. The old manager is detached before the swap so that it stops
        // notifying this processor.
        if (acquisitionDataManager != this.acquisitionDataManager) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
        }
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        // nothing to do by default
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do by default
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do by default
    }

    @Override
    public boolean isThreadSafe() {
        // Not thread-safe by default; subclasses that can run off the event thread override this,
        // as AbsoluteTransmissionCalculator does.
        return false;
    }

    @Override
    public String getDisplayableName() {
        // No displayable name by default; subclasses may override.
        return null;
    }
    
    /**
     * Return the experiment uri from the uri handler.
     * 
     * @return the experiment uri. Return null if the uri handler has not been previously set.
     */
    protected String getExperimentUri() {
        String result = null;
        // Returns null until setUriHandler has given a handler.
        if (uriManager == null) {
            result = null;
        } else {
            result = uriManager.getUriToString();
        }
        return result;
    }

    /**
     * Computes an experiment display name based on the uri name target text.
     * 
     * @return the short application origin. {@code null} if no information could be found
     */
    protected String createShortOrigin() {
        String result;
        // Returns null when no name handler is set or its text is null; otherwise it returns the
        // handler's current text, which AbsoluteTransmissionCalculator puts in front of chart
        // keys.
        if (uriNameManager == null || uriNameManager.getText() == null) {
            result = null;
        } else {
            result = uriNameManager.getText();
        }
        return result;
    }

    protected String generateContext() {
        // Uses the viewer resolved by getMaskedImageViewer, so a thread image context is described
        // before the stored viewer.
        return generateContext(getMaskedImageViewer());
    }

    protected String generateContext(IRoiImageViewer imageViewer) {
        // Stays null only when there is no viewer; with a viewer that has no mask, sector or ROI,
        // the result is whatever remains of an empty builder after trimming.
        String context = null;
        if (imageViewer != null) {
            StringBuilder contextBuilder = new StringBuilder();
            Mask mask = imageViewer.getMask();
            // Each present item adds one line such as " __ Mask:\tm1\n" for a mask named m1.
            if (mask != null) {
                contextBuilder.append(' ').append("__").append(' ');
                contextBuilder.append("Mask:").append('\t');
                contextBuilder.append(mask.getName());
                contextBuilder.append("\n");
            }
            MathematicSector sector = imageViewer.getSector();
            // A sector still being drawn is left out, so only finished sectors are described.
            if ((sector != null) && (!sector.isConstructing())) {
                contextBuilder.append(' ').append("__").append(' ');
                contextBuilder.append("Sector:").append('\t');
                contextBuilder.append(sector.toString());
                contextBuilder.append("\n");
            }
            Roi activeRoi = imageViewer.getRoiManager().getValidatedRoi();
            if (activeRoi != null) {
                contextBuilder.append(' ').append("__").append(' ');
                contextBuilder.append("Roi:").append('\t');
                // The ROI text is trimmed, and its inner newlines gain a tab, so a multi-line ROI
                // description stays indented under its "Roi:" label.
                contextBuilder.append(RoiAndPluginUtil.roiToStringBuilder(imageViewer, activeRoi).toString()
                        .trim().replace("\n", "\n\t"));
            }
            // Trimming is left to FusionUtils, which runs on the whole text after all items are
            // added.
            FusionUtils.trimContextBuilder(contextBuilder);
            context = contextBuilder.toString();
        }
        return context;
    }

    /**
     * Returns null when the context is null, when it has no flat data, or when the value cannot be
     * turned into a double array. Otherwise it returns a new FlatData with the same real shape and
     * double values.
     */
    protected FlatData getDoubleFlatDataInContext(IImageContext ctx) {
        FlatData data = null;
        FlatData dataRet = null;
        if (ctx != null) {
            data = ctx.getFlatData();
            if (data != null) {
                Object value = data.getValue();
                // Converts the stored value to a double array through NumberArrayUtils, with its
                // boolean option set to true.
                double[] imageData = NumberArrayUtils.extractDoubleArray(value, true);
                if (imageData != null) {
                    int[] dataShape = data.getRealShape();
                    dataRet = new FlatData(dataShape, imageData);
                }
            }
        }
        return dataRet;
    }

    /* Plugin parameters logging */

    protected StringBuilder addParameter(String name, Object value, StringBuilder builder) {
        StringBuilder result = builder;
        // A null builder is replaced by a new one, so the returned builder is always non-null and
        // calls can be chained.
        if (result == null) {
            result = new StringBuilder();
        }
        // A null name or value appends nothing, yet the builder is still returned. A caller that
        // adds separators after each call, as in "(" + param + ",", then gets an empty slot
        // instead of an error.
        if (name != null && value != null) {
            // For example, addParameter("numerator", "mi1", builder) on a builder holding "("
            // leaves "(numerator=mi1".
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, boolean value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        // A boolean is always present, so only the name is checked; true gives "name=true".
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, char value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        // The char is appended as a character, not as its numeric code.
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, byte value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, short value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, int value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        // Like the other numeric overloads, this appends the decimal text, e.g. "bin=2".
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, long value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, float value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append('=').append(value);
        }
        return result;
    }

    protected StringBuilder addParameter(String name, double value, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            // Appends Java's default double text, e.g. rg 1.5 gives "rg=1.5"; NaN would appear as
            // "NaN", which callers such as AbsoluteTransmissionCalculator filter out beforehand.
            result.append(name).append('=').append(value);
        }
        return result;
    }

}
