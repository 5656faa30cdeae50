/*
 * Keeps one rectangular region of interest on the image viewer in step with an
 * ImageRoiParametersPanel, working in both directions. When the panel fires an "ROI" property
 * change carrying a Rectangle, propertyChange passes it to updateRoi, which replaces this
 * processor's special ROI in the viewer's roi manager. When the user drags or releases the mouse,
 * the inner ImageRoiTransmitter reads that ROI back and writes its bounds into the panel. The
 * shared silentRoi flag, and detaching the listener during panel updates, stop each direction from
 * triggering the other. The factory and the panel are held only through weak references and may be
 * gone at any call.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.DataRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.image.view.panel.ImageRoiParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;

import ij.gui.Roi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public class ImageRoiProcessor extends AbstractImageRoiProcessor<ImageRoiProcessor.ImageRoiTransmitter>
        implements IBooleanTarget, PropertyChangeListener {

    public static final String COMMAND_NAME = "RoiImage";

    protected static final String ROI_NAME = "ROI-Image";
    protected static final Stroke STROKE = new BasicStroke();
    /**
     * Same hue as Color.ORANGE with alpha 190 out of 255, so the image stays visible through the
     * outline.
     */
    protected static final Color ROI_COLOR = new Color(Color.ORANGE.getRed(), Color.ORANGE.getGreen(),
            Color.ORANGE.getBlue(), 190);
    protected static final Cursor CURSOR = Icons.generateCursorFromIcon(ImageRoiParametersPanel.ICON, COMMAND_NAME);

    /**
     * Weak references do not keep the factory or the panel alive. Each use reads them back through
     * ObjectUtils.recoverObject and checks the result for null.
     */
    protected final WeakReference<IViewFactory> factoryReference;
    protected WeakReference<ImageRoiParametersPanel> panelReference;
    /**
     * Set to true only while updateRoi changes the ROI, so updatePanelFields does not push the
     * same bounds back to the panel that sent them. It is volatile, so mouse callbacks read the
     * latest value.
     */
    protected volatile boolean silentRoi;

    public ImageRoiProcessor(IViewFactory factory) {
        super();
        factoryReference = factory == null ? null : new WeakReference<IViewFactory>(factory);
        panelReference = null;
        silentRoi = false;
    }

    @Override
    public void setMessageManager(MessageManager messageManager) {
        super.setMessageManager(messageManager);
        // messageManager is dereferenced here, so it must not be null. roiGenerator is the
        // ImageRoiTransmitter built by generateRoiGenerator.
        roiGenerator.setText(messageManager.getMessage("ImPro.Image.Roi"));
    }

    /**
     * Detaches from the previous panel before attaching to the new one, so at most one panel feeds
     * propertyChange. A null panel only detaches.
     */
    public void setPanel(ImageRoiParametersPanel panel) {
        ImageRoiParametersPanel previous = ObjectUtils.recoverObject(panelReference);
        if (previous != null) {
            previous.removePropertyChangeListener(this);
        }
        if (panel == null) {
            panelReference = null;
        } else {
            panelReference = new WeakReference<ImageRoiParametersPanel>(panel);
            panel.addPropertyChangeListener(this);
        }
    }

    @Override
    public boolean isDataDependent() {
        return true;
    }

    @Override
    public void dataChanged(ImageViewer viewer) {
        // An ROI drawn for the previous data no longer applies, so it is removed whenever the
        // viewer's data changes.
        clearRoi();
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        ImageViewer viewer = getGraphicalImageContext();
        if (viewer != null) {
            // Switches the viewer-wide ROI mode to this generator's mode, but only when there is
            // an image context to draw in.
            IJRoiManager.setRoiMode(getRoiMode());
        }
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    protected ImageRoiTransmitter generateRoiGenerator() {
        return new ImageRoiTransmitter();
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    /**
     * Selecting the command disables the panel's fields and deselecting enables them. isSelected
     * still reports false.
     */
    public void setSelected(boolean b) {
        ImageRoiParametersPanel panel = ObjectUtils.recoverObject(panelReference);
        if (panel != null) {
            panel.setEnabled(!b);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "ROI" events from a parameters panel that carry a Rectangle are handled. Any other
        // property change is ignored.
        if ((evt != null) && (evt.getSource() instanceof ImageRoiParametersPanel)
                && "ROI".equals(evt.getPropertyName())
                && (evt.getNewValue() instanceof Rectangle)) {
            updateRoi((Rectangle) evt.getNewValue());
        }
    }

    protected void updateRoi(Rectangle bounds) {
        ImProImageViewer viewer = getGraphicalImageContext();
        if ((bounds != null) && (viewer != null)) {
            // A rectangle covering the whole image is ignored and the current ROI stays. For a 512
            // by 256 image, (0, 0, 512, 256) does nothing, while (10, 0, 512, 256) replaces the
            // ROI.
            if ((bounds.x != 0) || (bounds.y != 0) || (bounds.width != viewer.getDimX())
                    || (bounds.height != viewer.getDimY())) {
                // Flagged before the roi manager is touched, because the delete, set and repaint
                // steps can reach updatePanelFields.
                silentRoi = true;
                // The old ROI is deleted before the new one is set, so this processor never owns
                // more than one special ROI.
                viewer.getRoiManager().deleteSpecialRoi(this);
                viewer.getRoiManager().setSpecialRoi(this, createNewRoi(bounds.x, bounds.y, bounds.width, bounds.height));
                viewer.repaint();
                silentRoi = false;
            }
        }
    }

    protected void clearRoi() {
        IRoiImageViewer viewer = getGraphicalImageContext();
        if (viewer instanceof ImProImageViewer) {
            ImProImageViewer imageViewer = (ImProImageViewer) viewer;
            imageViewer.getRoiManager().deleteSpecialRoi(this);
            imageViewer.repaint();
        }
    }

    protected Roi getCurrentRoi(ImageViewer source) {
        Roi result = null;
        if (source != null) {
            result = source.getRoiManager().getSpecialRoi(this);
        }
        return result;
    }

    public Roi createNewRoi(int x, int y, int width, int height) {
        Roi result;
        // Zero width or height is accepted. -1 or any lower value gives null, which is then handed
        // to setSpecialRoi as is.
        if ((width > -1) && (height > -1)) {
            result = new Roi(x, y, width, height);
            result.setName(ROI_NAME);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Roi generator the viewer uses for mouse drawing. It names its ROIs ROI_NAME, reports mouse
     * changes to the panel, and delegates creation and context back to the enclosing processor.
     */
    protected class ImageRoiTransmitter extends DataRoiGenerator {

        public ImageRoiTransmitter() {
            super(null, null, ImageRoiParametersPanel.ICON, null);
        }

        protected ImageViewer getImageViewer() {
            return ImageRoiProcessor.this.getGraphicalImageContext();
        }

        @Override
        public void setText(String text) {
            super.setText(text);
        }

        @Override
        public void setDescription(String description) {
            super.setDescription(description);
        }

        /**
         * updatePanelFields compares this value with IJRoiManager.getRoiMode(), and
         * doDefaultAction installs it through the processor's getRoiMode.
         */
        @Override
        public int getRoiMode() {
            return 329703937;
        }

        @Override
        public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
            // Mouse-drawn ROIs get the same name as panel-built ones, so isCompatibleWithRoi
            // accepts both.
            Roi result = new Roi(sx, sy, roiManager);
            result.setName(ROI_NAME);
            return result;
        }

        public Roi createNewRoi(int x, int y, int width, int height) {
            return ImageRoiProcessor.this.createNewRoi(x, y, width, height);
        }

        @Override
        public boolean isCompatibleWithRoi(Roi roi) {
            // Requires the exact Roi class, so subclasses of Roi are rejected even when they carry
            // ROI_NAME.
            return ((roi != null) && Roi.class.equals(roi.getClass()) && ROI_NAME.equals(roi.getName()));
        }

        @Override
        public boolean needsNoHandledRoi() {
            return false;
        }

        @Override
        public boolean isSilentRoi() {
            return false;
        }

        @Override
        public int getRoiModeMenu() {
            return 0;
        }

        @Override
        public int getPreferredPositionInMenu() {
            return 7;
        }

        @Override
        public Cursor getCursor() {
            return CURSOR;
        }

        @Override
        public String getActionCommand() {
            return COMMAND_NAME;
        }

        protected int getTool() {
            return 0;
        }

        protected Stroke generateRoiStroke() {
            return STROKE;
        }

        protected Color generateRoiColor() {
            return ROI_COLOR;
        }

        protected RoiGenerator getReferentRoiGenerator() {
            return ImageRoiProcessor.this;
        }

        protected boolean isDialogVisible(ImageViewer viewer) {
            return true;
        }

        /**
         * Brings up the view registered under COMMAND_NAME if it is hidden. Nothing happens if the
         * factory has been collected or has no such view.
         */
        protected void doShowDataDialog(ImageViewer viewer) {
            IViewFactory factory = ObjectUtils.recoverObject(factoryReference);
            if (factory != null) {
                IView view = factory.getView(COMMAND_NAME);
                if ((view != null) && (!view.isVisible())) {
                    view.setVisible(true);
                }
            }
        }

        protected void doHideDataDialog(ImageViewer viewer) {
            // Nothing to do
        }

        protected void updateDataBounds(ImageViewer viewer) {
            // Nothing to do
        }

        protected void updateData(IMaskedImageViewer viewer) {
            updatePanelFields();
        }

        @Override
        public MouseEvent adaptMouseDraggedEvent(MouseEvent evt) {
            updatePanelFields();
            // The panel is updated before the superclass adapts the event.
            return super.adaptMouseDraggedEvent(evt);
        }

        @Override
        public MouseEvent adaptMouseReleasedEvent(MouseEvent evt) {
            updatePanelFields();
            return super.adaptMouseReleasedEvent(evt);
        }

        /**
         * Copies the current ROI bounds into the panel. This happens only when silentRoi is off,
         * the panel still exists and this generator's mode is the active one. If there is no ROI,
         * null bounds are passed. The processor stops listening while updateFields runs, so events
         * the panel raises from this update do not loop back into updateRoi.
         */
        protected void updatePanelFields() {
            if (!silentRoi) {
                ImageRoiParametersPanel panel = ObjectUtils.recoverObject(panelReference);
                if (panel != null) {
                    ImProImageViewer imageViewer = ImageRoiProcessor.this.getGraphicalImageContext();
                    if (IJRoiManager.getRoiMode() == getRoiMode()) {
                        Roi currentRoi = ImageRoiProcessor.this.getCurrentRoi(imageViewer);
                        Rectangle bounds = currentRoi == null ? null : currentRoi.getBounds();
                        panel.removePropertyChangeListener(ImageRoiProcessor.this);
                        panel.updateFields(bounds);
                        panel.addPropertyChangeListener(ImageRoiProcessor.this);
                    }
                }
            }
        }

    }

}
