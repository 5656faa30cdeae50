/*
 * Image viewer that keeps a registry of image modes, keyed by action command. Each mode supplies
 * axis convertors, axis names and labels. Registering a mode adds a grouped toggle action to the
 * shared ActionManager; firing that action calls setImageMode. That call deselects the previous
 * mode, installs the new mode's convertors and axis titles, and moves the beam marker into the new
 * axis units. The pixel mode is always registered first by both constructors. A beam-point click
 * briefly switches to that mode and then restores the one that was active.
 */
package fr.ixsario.fusion.view.viewer;

import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;
import fr.ixsario.fusion.view.viewer.tool.PixelMode;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.action.ActionManager;

/**
 * An {@link ImageViewer} which allows to view data with a supplementary image mode
 */
public class ModeImageViewer extends ImageViewer {

    private static final long serialVersionUID = 8282631912883275116L;

    protected static final String IMAGE_MODE = "ImageMode";

    /**
     * Keys are action commands as given by the modes, before getTransformedActionCommand is
     * applied.
     */
    protected Map<String, IImageMode> modeMap;
    /**
     * Action command of the active mode, or null; it may name a mode that is no longer registered.
     */
    protected String imageMode;
    /**
     * Default axis titles set through setAxisTitles; computeAxisTitle combines them with the
     * mode's axis names.
     */
    protected String xAxisTitle;
    protected String yAxisTitle;

    public ModeImageViewer(final MessageManager messageManager) {
        super();
        registerMode(new PixelMode(messageManager));
    }

    public ModeImageViewer(final MessageManager messageManager, final IJRoiManager roiManager) {
        super(roiManager);
        registerMode(new PixelMode(messageManager));
    }

    @Override
    protected void initComponents() {
        // The map is created here rather than in a field initializer because the constructors call
        // registerMode as soon as super() returns. The insertion-ordered map makes
        // getPossibleImageModes list modes in registration order.
        modeMap = new LinkedHashMap<String, IImageMode>();
        super.initComponents();
    }

    public void registerMode(IImageMode mode) {
        // Null modes and modes whose command is already registered are ignored, so the first
        // registration for a command wins.
        if ((mode != null) && (!modeMap.containsKey(mode.getActionCommand()))) {
            final AbstractActionExt modeAction = new AbstractActionExt() {

                private static final long serialVersionUID = -2555724048415590464L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    setImageMode(mode.getActionCommand());
                }
            };
            String name = mode.getActionName();
            if (name != null) {
                modeAction.putValue(Action.NAME, mode.getActionName());
            }
            String tooltip = mode.getActionShortDescription();
            if (tooltip != null) {
                modeAction.putValue(Action.SHORT_DESCRIPTION, tooltip);
            }
            ImageIcon icon = mode.getActionIcon();
            if (icon != null) {
                modeAction.putValue(Action.SMALL_ICON, icon);
            }
            // As a state action in the shared IMAGE_MODE group, the mode's buttons act as one
            // exclusive toggle set.
            modeAction.setStateAction();
            modeAction.setActionCommand(getTransformedActionCommand(mode.getActionCommand()));
            modeAction.setGroup(getTransformedActionCommand(IMAGE_MODE));
            ActionManager.getInstance().addAction(modeAction);
            modeMap.put(mode.getActionCommand(), mode);
        }
    }

    public void unregisterMode(String modeActionCommand) {
        if ((modeActionCommand != null) && (modeMap.containsKey(modeActionCommand))) {
            modeMap.remove(modeActionCommand);
            // The action is looked up and disabled while it is still in the ActionManager, before
            // it is removed.
            getAction(modeActionCommand).setEnabled(false);
            ActionManager.getInstance().remove(getTransformedActionCommand(modeActionCommand));
        }
    }

    public List<String> getPossibleImageModes() {
        // Returns a fresh copy, so callers can modify it without touching the registry.
        List<String> result = new ArrayList<String>();
        result.addAll(modeMap.keySet());
        return result;
    }

    public IImageMode recoverMode(String mode) {
        IImageMode result;
        if (mode == null) {
            result = null;
        }
        else {
            result = modeMap.get(mode);
        }
        return result;
    }

    public String getImageMode() {
        return imageMode;
    }

    public void setImageMode(String mode) {
        setImageMode(mode, true);
    }

    public void setImageMode(String mode, boolean repaint) {
        // Nothing happens when the requested mode equals the current one. An unregistered mode
        // still replaces imageMode, but only the deselection of the former mode runs.
        if (!ObjectUtils.sameObject(imageMode, mode)) {
            // The former mode must be fetched before the field is overwritten, otherwise it could
            // not be deselected.
            IImageMode formerMode = recoverMode(imageMode);
            imageMode = mode;
            IImageMode imageMode = recoverMode(mode);
            if (formerMode != null) {
                formerMode.setSelected(false);
            }
            if (imageMode != null) {
                String name = imageMode.getActionName();
                // The longer text becomes the title label. For example, a name "Px" and a
                // description "Pixel mode" give "Pixel mode". A null name always yields the
                // description.
                if ((imageMode.getActionShortDescription() != null)
                        && ((name == null) || (imageMode.getActionShortDescription().length() > name.length()))) {
                    name = imageMode.getActionShortDescription();
                }
                getAction(mode).setSelected(true);
                setXAxisConvertor(imageMode.getXAxisConvertor(), false);
                setYAxisConvertor(imageMode.getYAxisConvertor(), false);
                computeAxisTitles(name, imageMode);
                imageMode.setSelected(true);
                if (isDrawBeamPosition()) {
                    // The stored beam point is cloned so it stays in raw coordinates; only the
                    // copy is converted with the convertors just installed. Each axis is converted
                    // only if its convertor is non-null and valid.
                    double[] beamPoint = this.beamPoint;
                    if (beamPoint != null) {
                        beamPoint = beamPoint.clone();
                        IValueConvertor xAxisConvertor = this.xAxisConvertor;
                        IValueConvertor yAxisConvertor = this.yAxisConvertor;
                        if ((xAxisConvertor != null) && (xAxisConvertor.isValid())) {
                            beamPoint[0] = xAxisConvertor.convertValue(beamPoint[0]);
                        }
                        if ((yAxisConvertor != null) && (yAxisConvertor.isValid())) {
                            beamPoint[1] = yAxisConvertor.convertValue(beamPoint[1]);
                        }
                    }
                    computeBeamPositionFromAxis(getImageScreenPositionCalculator(), beamPoint);
                }
                if (repaint) {
                    // The info panel is revalidated before the viewer itself, and only when
                    // repaint was requested.
                    infoPanel.revalidate();
                    revalidate();
                    repaint();
                }
            }
        }
    }
    
    /**
     * Picks the mode's axis name, falling back to the label name, then prefixes the default title.
     * For example, default "X" with "Pixel" gives "X: Pixel", and "Energy:" with "Pixel" gives
     * "Energy: Pixel". A blank default returns the name alone; a blank name returns the default.
     */
    protected String computeAxisTitle(String name, String axisName, String axisDefaultTitle) {
        String title = axisName;
        if ((title == null) || (title.trim().isEmpty())) {
            title = name;
        }
        if ((axisDefaultTitle == null) || (axisDefaultTitle.trim().isEmpty())) {
            // no default => nothing more to do
        }
        else if ((title == null) || (title.trim().isEmpty())) {
            title = axisDefaultTitle;
        }
        else {
            if (axisDefaultTitle.trim().endsWith(":")) {
                title = axisDefaultTitle + " " + title;
            }
            else {
                title = axisDefaultTitle + ": " + title;
            }
        }
        return title;
    }
    
    protected void setAxisTitles(String xAxisTitle, String yAxisTitle) {
        this.xAxisTitle = xAxisTitle;
        this.yAxisTitle = yAxisTitle;
        String mode = imageMode;
        IImageMode imageMode = recoverMode(mode);
        // Here the label is the action name only, unlike setImageMode, which may prefer the short
        // description.
        String name = imageMode == null ? null : imageMode.getActionName();
        computeAxisTitles(name, imageMode);
    }

    protected void computeAxisTitles(String name, IImageMode imageMode) {
        String xAxisTitle = this.xAxisTitle;
        String yAxisTitle = this.yAxisTitle;
        String xName = computeAxisTitle(name, imageMode == null ? null : imageMode.getXName(), xAxisTitle); 
        String yName = computeAxisTitle(name, imageMode == null ? null : imageMode.getYName(), yAxisTitle);
        getXAxis().getAttributes().setTitle(xName);
        getYAxis().getAttributes().setTitle(yName);
    }

    @Override
    protected void applyBeamPointFromClick() {
        String mode = imageMode;
        // The superclass handler runs under pixel mode, whose convertors are null. No repaint is
        // done here, and the previous mode is restored afterwards, which reconverts the beam
        // point. If the previous mode was null, restoring leaves the pixel convertors installed.
        if (!PixelMode.MODE_PIXEL_ACTION.equals(mode)) {
            setImageMode(PixelMode.MODE_PIXEL_ACTION, false);
        }
        super.applyBeamPointFromClick();
        setImageMode(mode, false);
    }
}
