package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.UnModifiableImageViewer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Base of the processors that compute an image from the current one (for example in polar
 * coordinates) and show it in a dialog. The image is computed again when the image position or the
 * acquisition data it depends on change while the dialog is shown.
 */
public abstract class AbstractImagePopupProcessor extends AbstractImageProcessor implements IPositionTarget {

    protected JDialog imageDialog;
    protected JPanel polarPanel;
    protected ImageViewer polarViewer;
    protected volatile int[] positions;
    private volatile SwingWorker<Object[], Void> lastWorker;

    public AbstractImagePopupProcessor() {
        super();
        imageDialog = null;
        positions = null;
    }

    protected abstract String getDialogTitle();

    /**
     * @return The acquisition properties the computed image depends on.
     */
    protected abstract String[] getPropertiesToCheck();

    /**
     * Computes the image, off the event dispatch thread.
     */
    protected abstract Object[] buildData(IRoiImageViewer source) throws Exception;

    /**
     * Shows the computed image, on the event dispatch thread.
     */
    protected abstract void transmitData(Object[] result);

    /**
     * @return The name of the computation, for messages.
     */
    protected abstract String getOperationName();

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    /**
     * Shows the dialog and computes the image.
     */
    @Override
    public void doDefaultAction() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JDialog dialog = getImageDialog();
                if (!dialog.isVisible()) {
                    dialog.setVisible(true);
                }
                asynchronBuildData(getMaskedImageViewer());
            }
        });
    }

    public JDialog getImageDialog() {
        if (imageDialog == null) {
            initImageDialog();
        }
        return imageDialog;
    }

    /**
     * Builds the dialog, with {@link #polarViewer} in the centre of {@link #polarPanel}.
     */
    protected void initImageDialog() {
        ImageViewer context = getGraphicalImageContext();
        imageDialog = new JDialog((Window) WindowUtils.getWindowForComponent(context), getDialogTitle());
        polarViewer = new UnModifiableImageViewer(messageManager);
        polarViewer.setAlwaysFitMaxSize(true);
        if (context != null) {
            polarViewer.setApplicationId(context.getApplicationId());
        }
        polarPanel = new JPanel(new BorderLayout(5, 5));
        polarPanel.add(polarViewer, BorderLayout.CENTER);
        imageDialog.setContentPane(polarPanel);
        imageDialog.setSize(700, 600);
        imageDialog.setLocationRelativeTo(context);
    }

    protected boolean isDialogShown() {
        JDialog dialog = imageDialog;
        return (dialog != null) && dialog.isVisible();
    }

    /**
     * Computes the image in the background, then shows it.
     */
    protected void asynchronBuildData(final IRoiImageViewer source) {
        if (source != null) {
            SwingWorker<Object[], Void> worker = new SwingWorker<Object[], Void>() {
                @Override
                protected Object[] doInBackground() throws Exception {
                    return buildData(source);
                }

                @Override
                protected void done() {
                    if (lastWorker != this) {
                        return;
                    }
                    try {
                        Object[] result = get();
                        if (result != null) {
                            transmitData(result);
                        }
                    } catch (InterruptedException e) {
                        Logger.getLogger(computeApplicationId()).log(Level.INFO, String.format(
                                messageManager.getMessage("ImPro.Calculation.Interrupted"), getOperationName()));
                    } catch (ExecutionException e) {
                        Logger.getLogger(computeApplicationId()).log(Level.SEVERE, String.format(
                                messageManager.getMessage("ImPro.Calculation.Error"), getOperationName()),
                                e.getCause());
                    }
                }
            };
            lastWorker = worker;
            worker.execute();
        }
    }

    /**
     * @param positions The new image position.
     * @return Whether the image must be computed again for that position.
     */
    protected boolean shouldApplyData(int[] positions) {
        return !ObjectUtils.sameObject(positions, this.positions);
    }

    @Override
    public int[] getPositions() {
        return positions;
    }

    @Override
    public void setPositions(int... positions) {
        boolean apply = shouldApplyData(positions);
        this.positions = positions;
        if (apply && isDialogShown()) {
            asynchronBuildData(getMaskedImageViewer());
        }
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
        int[] positions = this.positions;
        if ((positions != null) && (shapeIndex > -1) && (shapeIndex < positions.length)) {
            int[] changed = positions.clone();
            changed[shapeIndex] = position;
            setPositions(changed);
        }
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        if (isDialogShown() && FusionUtils.acquisitionDataChanged(event, getPropertiesToCheck())) {
            asynchronBuildData(getMaskedImageViewer());
        }
    }

    @Override
    public boolean isThreadSafe() {
        return false;
    }

}
