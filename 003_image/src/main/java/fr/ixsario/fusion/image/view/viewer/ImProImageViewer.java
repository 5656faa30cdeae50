/*
 * Swing image viewer that keeps its beam point in step with an acquisition data manager, tints
 * highlighted pixels, and tells ImPro data listeners when the image, mask, sector or validated ROI
 * changes. When the current acquisition manager reports a new X0 or Z0, the beam point moves. A
 * beam-point change made in the viewer goes back to a user-editable manager while beamPointAllowed
 * is false, so the center setters stay idle during that update. Registered pixel highlighters call
 * back into this viewer, which reapplies mask and sector on the event thread; buildMaskedPixels
 * then blends each valid highlighter's color into the pixels. An image context replaces ROIs,
 * matrix, mask and sector in one call.
 */
package fr.ixsario.fusion.image.view.viewer;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.definition.data.information.BooleanInformation;
import fr.ixsario.comete.definition.widget.util.AngularSector;
import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.definition.widget.util.MathematicSectorException;
import fr.ixsario.comete.swing.chart.axis.view.AbstractAxisView;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.comete.swing.image.exception.ApplicationIdException;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.DualProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.Focus595RoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ZoomRoiGenerator;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.event.ImProDataEvent;
import fr.ixsario.fusion.image.event.PixelHighlightEvent;
import fr.ixsario.fusion.image.listener.IPixelHighlightListener;
import fr.ixsario.fusion.image.listener.ImProDataListener;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.target.IContextImageTarget;
import fr.ixsario.fusion.image.util.AutoSelectRoiGenerator;
import fr.ixsario.fusion.image.util.LineProfileWithModeRoiGenerator;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.tool.IPixelHighlighter;
import fr.ixsario.fusion.image.view.viewer.tool.IUserEditableImageMode;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusTextField;
import fr.ixsario.fusion.view.viewer.ModeImageViewer;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.ColorUtils;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.panel.LogPanel;

import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.action.AbstractActionExt;

public class ImProImageViewer extends ModeImageViewer implements IRoiImageViewer, IAcquisitionDataTarget,
        IPixelHighlightListener, IContextImageTarget {

    private static final long serialVersionUID = 5649748639327919321L;

    /**
     * Four-decimal pattern used to write the center into sector parameters, e.g. 512.123456
     * becomes "512.1235".
     */
    private static final String CENTER_FORMAT = "%.4f";

    /**
     * Acquisition properties checked in acquisitionDataChanged; only a change to one of these
     * moves the beam point.
     */
    protected static final String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0" };

    private OperationManager operationManager;
    private ProcessorManager processorManager;
    private final MessageManager messageManager;
    private final LogPanel logPanel;
    /**
     * Cleared only while setBeamPoint pushes the new center to the acquisition manager and
     * mediators; volatile so all threads see the current value.
     */
    private volatile boolean beamPointAllowed;
    private IAcquisitionDataManager acquisitionDataManager = null;
    private IImageRoiManager imageRoiManager = null;
    /**
     * Weakly keyed set: a listener that nothing else references can drop out without being
     * removed, and null is never added.
     */
    private final Collection<ImProDataListener> imProDataListeners = Collections
            .newSetFromMap(new WeakHashMap<ImProDataListener, Boolean>());
    /**
     * Last validated ROI seen by checkValidRoi, compared by identity to decide whether listeners
     * must be told.
     */
    private Roi lastValidRoi;

    protected JPanel xAxisPanel;
    protected JLabel xAxisFormatLabel;
    protected StateFocusTextField xAxisFormatField;
    protected JPanel yAxisPanel;
    protected JLabel yAxisFormatLabel;
    protected StateFocusTextField yAxisFormatField;
    /**
     * Weakly keyed, like the data listeners, so a highlighter held nowhere else stops being drawn
     * once it is collected.
     */
    protected final Collection<IPixelHighlighter> pixelHighlighters = Collections
            .newSetFromMap(new WeakHashMap<IPixelHighlighter, Boolean>());

    /**
     * Same as the full constructor but with no ROI manager passed to the superclass.
     */
    public ImProImageViewer(MessageManager messageManager, MessageManager defaultManager, LogPanel logPanel) {
        this(messageManager, defaultManager, logPanel, null);
    }

    public ImProImageViewer(MessageManager messageManager, MessageManager defaultManager, LogPanel logPanel,
            IJRoiManager roiManager) {
        super(defaultManager, roiManager);
        // The center label comes from the ImPro message bundle passed in, not from the default
        // manager given to the superclass.
        setCenterName(messageManager.getMessage("ImPro.Data.PONI"));
        // Must be set before the axis labels and fields below are built, since the generate
        // methods read this field.
        this.messageManager = messageManager;
        this.logPanel = logPanel;
        beamPointAllowed = true;
        setUseMaskManagement(true);
        setUseSectorManagement(true);
        registerSectorClass(AngularSector.class);
        operationManager = null;
        processorManager = null;
        lastValidRoi = null;
        xAxisPanel = new JPanel(new BorderLayout(1, 0));
        xAxisPanel.setOpaque(false);
        xAxisFormatLabel = generateAxisFormatLabel("ImPro.Image.Axis.X");
        xAxisFormatField = generateAxisFormatField(true);
        xAxisPanel.add(xAxisFormatLabel, BorderLayout.WEST);
        xAxisPanel.add(xAxisFormatField, BorderLayout.CENTER);
        yAxisPanel = new JPanel(new BorderLayout(1, 0));
        yAxisFormatLabel = generateAxisFormatLabel("ImPro.Image.Axis.Z");
        yAxisFormatField = generateAxisFormatField(false);
        yAxisPanel.add(yAxisFormatLabel, BorderLayout.WEST);
        yAxisPanel.setOpaque(false);
        yAxisPanel.add(yAxisFormatField, BorderLayout.CENTER);
        // Appends the pixel-mode hint to the line profile action name, for example "Line profile
        // (hint)".
        AbstractActionExt lineProfileAction = getAction("ModeLineProfileAction");
        lineProfileAction.setName(getLineProfileText(lineProfileAction.getName()));
        setAxisTitles(messageManager.getMessage("ImPro.Coordinate.X"), messageManager.getMessage("ImPro.Coordinate.Z"));
    }

    /**
     * Builds the ROI modes offered by the viewer from the superclass MESSAGES bundle; the line
     * profile and dual profile generators are also given this viewer.
     */
    protected void registerRoiGenerators() {
        registerRoiGenerator(new AutoSelectRoiGenerator(null, MESSAGES.getString(
                "ImageJViewer.Action.SelectionMode.Tooltip")));
        registerRoiGenerator(new ZoomRoiGenerator(null, MESSAGES.getString(
                "ImageJViewer.Action.ZoomMode.Tooltip")));
        registerRoiGenerator(new Focus595RoiGenerator(null, MESSAGES.getString(
                "ImageJViewer.Action.Contrast.5-95.Tooltip")));
        registerRoiGenerator(new LineProfileWithModeRoiGenerator(MESSAGES.getString(
                "ImageJViewer.Action.LineProfileMode.Text"), MESSAGES.getString(
                        "ImageJViewer.Action.LineProfileMode.Tooltip"), this));
        registerRoiGenerator(new DualProfileRoiGenerator(MESSAGES.getString(
                "ImageJViewer.Action.DualProfile.Text"), MESSAGES.getString(
                        "ImageJViewer.Action.DualProfile.Tooltip"), this));
    }

    /**
     * Wraps the pixel-mode tooltip in parentheses after the given text; with "Profile" and a
     * tooltip "px" it returns "Profile (px)".
     */
    public String getLineProfileText(String text) {
        return text + " (" + messageManager.getMessage("ImPro.View.Mode.Pixel.Tooltip") + ")";
    }

    @Override
    protected void initNameLabel() {
        super.initNameLabel();
        nameLabel.setHorizontalAlignment(JLabel.LEFT);
    }

    /**
     * The message under formatKey is a format string whose single placeholder receives the message
     * under valueKey.
     */
    protected JLabel generateLabel(String formatKey, String valueKey) {
        return new JLabel(String.format(messageManager.getMessage(formatKey), messageManager.getMessage(valueKey)));
    }

    protected JLabel generateAxisFormatLabel(String axisKey) {
        JLabel label = generateLabel("ImPro.Image.Axis.Format", axisKey);
        label.setFont(GUIUtilities.DEFAULT_FONT);
        return label;
    }

    /**
     * Builds the editable format field for the X axis when x is true, or for the Y axis otherwise.
     */
    protected StateFocusTextField generateAxisFormatField(final boolean x) {
        final StateFocusTextField textField = new StateFocusTextField(messageManager);
        textField.setNoValueText("");
        textField.setValidValue("");
        textField.setColumns(5);
        textField.setToolTipText(messageManager.getMessage("ImPro.Image.Axis.Format.Help"));
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object o = x ? xAxis : yAxis;
                if (o != null) {
                    String format = textField.getText();
                    // Remembers the typed text as the field's valid value before applying it, so
                    // the field shows it as the accepted format.
                    textField.setValidValue(format);
                    setAxisFormat((AbstractAxisView) o, format);
                }
            }
        });
        return textField;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public LogPanel getLogPanel() {
        return logPanel;
    }

    /**
     * Returns null when mode is null, is not in the mode map, or names a mode that is not user
     * editable.
     */
    public ParametersPanel getModeEditPanel(String mode) {
        ParametersPanel editPanel = null;
        if (mode != null) {
            IImageMode imageMode = modeMap.get(mode);
            if (imageMode instanceof IUserEditableImageMode) {
                editPanel = ((IUserEditableImageMode) imageMode).getEditPanel();
            }
        }
        return editPanel;
    }

    public OperationManager getOperationManager() {
        return operationManager;
    }

    public void setOperationManager(OperationManager operationManager) {
        this.operationManager = operationManager;
    }

    public ProcessorManager getProcessorManager() {
        return processorManager;
    }

    public void setProcessorManager(ProcessorManager processorManager) {
        this.processorManager = processorManager;
    }

    /**
     * Returns MathConst.NAN_FOR_NULL when there is no beam point or it does not hold exactly two
     * values; otherwise returns the X coordinate.
     */
    public double getCenterX() {
        double center;
        double[] point = getBeamPoint();
        if (point == null || point.length != 2) {
            center = MathConst.NAN_FOR_NULL;
        } else {
            center = beamPoint[0];
        }
        return center;
    }

    /**
     * Does nothing while beamPointAllowed is false. With no beam point a new zeroed pair is used,
     * so setCenterX(12.5) gives {12.5, 0}.
     */
    public void setCenterX(double centerX) {
        if (beamPointAllowed) {
            double[] point = getBeamPoint();
            if (point == null) {
                point = new double[2];
            } else {
                // Works on a copy, so the array returned by getBeamPoint is not changed before
                // setBeamPoint receives the new values.
                point = point.clone();
            }
            point[0] = centerX;
            setBeamPoint(point);
        }
    }

    /**
     * Same rules as getCenterX, returning the Z coordinate stored second.
     */
    public double getCenterZ() {
        double center;
        double[] point = getBeamPoint();
        if (point == null || point.length != 2) {
            center = MathConst.NAN_FOR_NULL;
        } else {
            center = beamPoint[1];
        }
        return center;
    }

    /**
     * Mirror of setCenterX for the second coordinate; without a beam point, setCenterZ(7) gives
     * {0, 7}.
     */
    public void setCenterZ(double centerZ) {
        if (beamPointAllowed) {
            double[] point = getBeamPoint();
            if (point == null) {
                point = new double[2];
            } else {
                point = point.clone();
            }
            point[1] = centerZ;
            setBeamPoint(point);
        }
    }

    /**
     * Posts the work to the Swing event thread, so highlighter changes reported from any thread
     * only redraw there; reapplying mask and sector rebuilds the tinted pixels.
     */
    protected void highlightLater() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                applyMaskAndSectorToImage();
                repaint();
            }
        });
    }

    /**
     * A duplicate add returns false from the set, so the viewer subscribes to each highlighter
     * only once and redraws only on a real change.
     */
    public void addPixelHighlighter(IPixelHighlighter highlighter) {
        if (highlighter != null) {
            boolean added = pixelHighlighters.add(highlighter);
            if (added) {
                highlighter.addPixelHighlightListener(this);
                highlightLater();
            }
        }
    }

    /**
     * Unsubscribes and redraws only when the highlighter was really registered.
     */
    public void removePixelHighlighter(IPixelHighlighter highlighter) {
        if (highlighter != null) {
            boolean removed = pixelHighlighters.remove(highlighter);
            if (removed) {
                highlighter.removePixelHighlightListener(this);
                highlightLater();
            }
        }
    }

    /**
     * A null highlighter is reported as absent instead of being looked up.
     */
    public boolean hasPixelHighlighter(IPixelHighlighter highlighter) {
        boolean contains;
        if (highlighter == null) {
            contains = false;
        } else {
            contains = pixelHighlighters.contains(highlighter);
        }
        return contains;
    }

    @Override
    protected void setBeamPoint(Point2D.Double point) {
        double[] former = getBeamPoint();
        super.setBeamPoint(point);
        if ((imageCanvas != null) && !ObjectUtils.sameObject(former, getBeamPoint())) {
            // The coordinates sent on come from the canvas, as it now holds them after the
            // superclass update.
            Point2D.Double beamPoint = imageCanvas.getBeamPoint();
            if (beamPoint != null) {
                // prevent recursivity
                beamPointAllowed = false;
                if (acquisitionDataManager instanceof UserEditableAcquisitionDataManager) {
                    ((UserEditableAcquisitionDataManager) acquisitionDataManager).applyNewCenterCoordinates(
                            beamPoint.x, beamPoint.y);
                }
                // notify BooleanInformation listeners
                warnMediators((TargetInformation) new BooleanInformation(this, true));
                beamPointAllowed = true;
            }
        }
    }

    /**
     * Writes the current center into the sector's x0 and z0 parameters. Values that are zero,
     * negative or NaN (including NAN_FOR_NULL) fail the greater-than-zero test and leave the
     * parameter unchanged.
     */
    protected void initSectorParameters(MathematicSector toInit) {
        double centerX = getCenterX();
        double centerZ = getCenterZ();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        if (centerX > 0) {
            try {
                toInit.setParameterWithString("x0", Format.format(CENTER_FORMAT, centerX), new double[0]);
            } catch (MathematicSectorException e1) {
                e1.printStackTrace();
            }
        }
        if (centerZ > 0) {
            try {
                toInit.setParameterWithString("z0", Format.format(CENTER_FORMAT, centerZ), new double[0]);
            } catch (MathematicSectorException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Reads the manager field once so the source check and the X0/Z0 reads use the same instance
     * even if the field is replaced meanwhile.
     */
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        IAcquisitionDataManager dataManager = acquisitionDataManager;
        // Events from a former manager, or with no change to X0 or Z0, are ignored.
        if ((event != null) && (event.getSource() == dataManager) && (dataManager != null)
                && FusionUtils.acquisitionDataChanged(event, PROPERTIES_TO_CHECK)) {
            setBeamPoint(new double[] { dataManager.getX0(), dataManager.getZ0() });
        }
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        if (acquisitionDataManager != this.acquisitionDataManager) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
            // A synthetic event from the new manager goes through the same checks, so the beam
            // point can follow its X0 and Z0 at once; with a null manager the event is rejected.
            acquisitionDataChanged(new AcquisitionDataEvent(this.acquisitionDataManager, false));
        }
    }

    @Override
    public void setFlatNumberMatrix(Object value, int width, int height) throws ApplicationIdException {
        super.setFlatNumberMatrix(value, width, height);
        ImageJManager.setActivatedImageViewer(getApplicationId(), this);
        warnImProDataListeners();
    }

    @Override
    public boolean setMask(Mask mask, String undoRepresentation) {
        boolean done = super.setMask(mask, undoRepresentation);
        if (done) {
            warnImProDataListeners();
        }
        return done;
    }

    @Override
    protected boolean checkSectorMaskChanged() {
        boolean changed = super.checkSectorMaskChanged();
        if (changed) {
            warnImProDataListeners();
        }
        return changed;
    }

    @Override
    protected void invalidateRoi() {
        super.invalidateRoi();
        checkValidRoi();
    }

    @Override
    protected void setInner() {
        super.setInner();
        checkValidRoi();
    }

    @Override
    protected void setOuter() {
        super.setOuter();
        checkValidRoi();
    }

    @Override
    public void deleteSelectedRois() {
        super.deleteSelectedRois();
        checkValidRoi();
    }

    @Override
    public void deleteAllRois(boolean resetRoiCounter) {
        super.deleteAllRois(resetRoiCounter);
        checkValidRoi();
    }

    @Override
    public void deleteAllRoisButSpecials(boolean resetRoiCounter) {
        super.deleteAllRoisButSpecials(resetRoiCounter);
        if (canDeleteAllRois()) {
            checkValidRoi();
        }
    }

    @Override
    protected int[] buildMaskedPixels() {
        int[] pixels = super.buildMaskedPixels();
        if (pixelHighlighters != null) {
            Color color;
            int highlightColor;
            // Highlighters are applied in set order, so pixels marked by several are blended once
            // per highlighter.
            for (IPixelHighlighter pixelHighlighter : pixelHighlighters) {
                if ((pixelHighlighter != null) && pixelHighlighter.isValid()) {
                    color = pixelHighlighter.getHighlightColor();
                    if (color == null) {
                        color = IPixelHighlighter.DEFAULT_HIGLIGHT_COLOR;
                    }
                    highlightColor = color.getRGB();
                    for (int y = 0; y < dimY; y++) {
                        for (int x = 0; x < dimX; x++) {
                            if (pixelHighlighter.isPixelHighlighted(x, y, dimX, dimY)) {
                                // Pixels are stored row by row; with dimX = 100, pixel (3, 2) is
                                // at index 2 * 100 + 3 = 203.
                                pixels[(y * dimX) + x] = ColorUtils.blend(pixels[(y * dimX) + x], highlightColor);
                            }
                        }
                    }
                }
            }
        }
        return pixels;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        checkValidRoi();
    }

    @Override
    public void pixelHighlightChanged(PixelHighlightEvent event) {
        highlightLater();
    }

    @Override
    public int getMatrixOriginX() {
        return imageRoiManager == null ? 0 : imageRoiManager.getRoiX();
    }

    @Override
    public int getMatrixOriginZ() {
        return imageRoiManager == null ? 0 : imageRoiManager.getRoiZ();
    }

    @Override
    public int getOriginalWidth() {
        return imageRoiManager == null ? 0 : imageRoiManager.getOriginalImageWidth();
    }

    @Override
    public int getOriginalHeight() {
        return imageRoiManager == null ? 0 : imageRoiManager.getOriginalImageHeight();
    }

    public void setImageRoiManager(IImageRoiManager imageRoiManager) {
        this.imageRoiManager = imageRoiManager;
    }

    /**
     * Identity comparison: a new ROI object triggers notification even if its shape is equal, and
     * a change from a ROI to none also counts.
     */
    protected void checkValidRoi() {
        Roi roi = getRoiManager().getValidatedRoi();
        if (roi != lastValidRoi) {
            lastValidRoi = roi;
            warnImProDataListeners();
        }
    }

    public void addImProDataListener(ImProDataListener listener) {
        if (listener != null) {
            synchronized (imProDataListeners) {
                imProDataListeners.add(listener);
            }
        }
    }

    public void removeImProDataListener(ImProDataListener listener) {
        if (listener != null) {
            synchronized (imProDataListeners) {
                imProDataListeners.remove(listener);
            }
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener can add or remove
     * listeners during the callback without blocking or breaking the iteration.
     */
    protected void warnImProDataListeners() {
        ImProDataEvent event = new ImProDataEvent(this);
        List<ImProDataListener> copy = new ArrayList<ImProDataListener>();
        synchronized (imProDataListeners) {
            copy.addAll(imProDataListeners);
        }
        for (ImProDataListener listener : copy) {
            if (listener != null) {
                listener.improDataChanged(event);
            }
        }
        copy.clear();
    }

    public JPanel getXAxisPanel() {
        return xAxisPanel;
    }

    public JPanel getYAxisPanel() {
        return yAxisPanel;
    }

    @Override
    public Object getContextImage() {
        return null;
    }

    @Override
    public void setContextImage(Object value) {
        IImageContext imageContext = null;
        FlatData data = null;
        int dimX;
        int dimY;
        Mask mask = null;
        MathematicSector sector = null;
        IJRoiManager roiManagerCtx = null;
        if ((value != null) && (value instanceof IImageContext)) {
            imageContext = (IImageContext) value;
            if (imageContext.isLastPosition()) {
                data = imageContext.getFlatData();
                dimX = imageContext.getDimX();
                dimY = imageContext.getDimY();
                mask = imageContext.getMask();
                sector = imageContext.getSector();
                // Works on a clone instead of the context's own manager.
                roiManagerCtx = imageContext.getRoiManager().clone();
                // The ROIs are taken first, so the ROI modes told of the new matrix find them; the
                // mask and sector are then applied to the new image.
                setRoiManager(roiManagerCtx);
                setFlatNumberMatrix(data.getValue(), dimX, dimY);
                if (mask != null) {
                    setMask(mask, null);
                }
                if (sector != null) {
                    setSector(sector);
                }
                // The reference size is refreshed only when the viewer always fits its maximum
                // size.
                if (isAlwaysFitMaxSize()) {
                    differedUpdateRefSize();
                }

            }

        }

    }

}
