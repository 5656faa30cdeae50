/*
 * Adds a circular ImageJ ROI, centred on the beam centre read from the acquisition data, with a
 * radius the user enters in pixels or in Q. The action registers as a listener on its acquisition
 * data manager. It refreshes its cached centre, bin, wavelength, distance and pixel size when the
 * manager changes or when one of the listed beam properties changes. On each action, the shared
 * dialog asks for a radius and converts a Q value to pixels with those cached values. It rejects
 * negative or NaN results, and otherwise adds a named circle ROI to the displayed image in classic
 * ROI mode.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.CircleRoi;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.dialog.CircleEditionDialog;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CircleRoiAction extends AbstractAction implements IAcquisitionDataTarget {

	private static final long serialVersionUID = 869368352033038056L;

	/**
	 * Beam properties name
	 */
	protected static final String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0", "XBin", "WaveLength",
			"Distance", "PixelSize" };

	/**
	 * This is the manager this action listens to. It is replaced only through
	 * setAcquisitionDataManager.
	 */
	protected IAcquisitionDataManager acquisitionDataManager = null;

	/**
	 * These fields are volatile, so values written by updateData from a listener callback are
	 * visible to the thread running actionPerformed. After updateData, pixelSize holds the size
	 * already multiplied by bin.
	 */
	protected volatile double centerX = 0;
	protected volatile double centerZ = 0;
	protected volatile double pixelSize, wavelength, distance;
	protected volatile int bin;

	/**
	 * The dialog is created on the first action and reused afterwards.
	 */
	protected CircleEditionDialog circleEditionDialog = null;
	protected MessageManager messageManager;
	protected ImageViewer imageViewer;

	public CircleRoiAction(MessageManager messageManager, ImageViewer imageViewer) {
		super();
		this.messageManager = messageManager;
		this.imageViewer = imageViewer;
		putValue(SMALL_ICON, ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.CircleRoi"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e != null) {
			if (circleEditionDialog == null) {
				// The owner window comes from the first event's source only. Later events from
				// other windows reuse that owner.
				circleEditionDialog = new CircleEditionDialog(WindowUtils.getWindowForComponent((Component) e.getSource()), messageManager);
			}

			// Pack the dialog when needed
			if (!circleEditionDialog.isVisible()) {
				circleEditionDialog.pack();
				circleEditionDialog.setSize(350, circleEditionDialog.getHeight());
				circleEditionDialog.setLocationRelativeTo(circleEditionDialog.getOwner());
			}

			circleEditionDialog.setVisible(true);

			if (!circleEditionDialog.isCanceled()) {
				double radius = circleEditionDialog.getRadius();

				// Convert to pixel value
				if (circleEditionDialog.isQUnit()) {
					// The Q value is converted with the cached binned pixel size, wavelength and
					// distance.
					radius = calculatePixelValue(radius);
				}

				// Check radius
				if ((radius < 0) || Double.isNaN(radius)) {
					StringBuilder builder = new StringBuilder(messageManager.getMessage("ImPro.Image.CircleRoi.Radius.Error"));
					builder.append(radius).append(messageManager.getMessage("ImPro.View.Mode.Pixel.Text"));

					JOptionPane.showMessageDialog(circleEditionDialog.getOwner(), builder, messageManager.getMessage("ImPro.Error"),
							JOptionPane.ERROR_MESSAGE);
				} else {

					// Create ROI depending on unit
					if (imageViewer != null && imageViewer.getImageCanvas() != null && imageViewer.getImageCanvas().getImagePlus() != null) {
						StringBuilder roiStringRadius = new StringBuilder();
						// The ROI name uses the radius as typed, not the converted one. For
						// example, Q 0.05 gives the Q name, a space and "0.05", while 20 pixels
						// gives "20.0" followed by the pixel text.
						if (circleEditionDialog.isQUnit()) {
							roiStringRadius.append(messageManager.getMessage("ImPro.View.Mode.Q.RoiName")).append(" ")
									.append(circleEditionDialog.getRadius());
						} else {
							roiStringRadius.append(circleEditionDialog.getRadius()).append(messageManager.getMessage("ImPro.View.Mode.Pixel.Text"));
						}

						// Create a classic ROI, then restore the previous ROI mode
						IJRoiManager.storeRoiMode();

						IJRoiManager.setClassicRoiMode();

						imageViewer.getImageCanvas().getImagePlus()
								.addRoi(new CircleRoi(centerX, centerZ, (float) radius, roiStringRadius.toString()));

						IJRoiManager.restoreRoiMode();

						imageViewer.repaint();
					}
				}
			}
		}
	}

	public IAcquisitionDataManager getAcquisitionDataManager() {
		return acquisitionDataManager;
	}

	@Override
	public void setAcquisitionDataManager(IAcquisitionDataManager dataManager) {
		// Passing the current manager again does nothing: there is no re-registration and no data
		// refresh.
		if (dataManager != acquisitionDataManager) {
			if (acquisitionDataManager != null) {
				acquisitionDataManager.removeAcquisitionDataListener(this);
			}
			acquisitionDataManager = dataManager;
			if (acquisitionDataManager != null) {
				acquisitionDataManager.addAcquisitionDataListener(this);
			}
			// Cached values are refreshed on every change, including a switch to null, which
			// resets them.
			updateData();
		}
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterZ() {
		return centerZ;
	}

	/**
	 * Mediators are ignored: this method and removeMediator are empty.
	 */
	public void addMediator(Mediator<?> mediator) {

	}

	public void removeMediator(Mediator<?> mediator) {

	}

	public void acquisitionDataChanged(AcquisitionDataEvent event) {
		// A local copy is used, so the null check and the source comparison see the same manager
		// even if the field is replaced meanwhile.
		IAcquisitionDataManager acquisitionData = acquisitionDataManager;
		if ((event != null) && (event.getSource() == acquisitionData) && (acquisitionData != null)) {
			// Only events touching one of PROPERTIES_TO_CHECK trigger a refresh.
			if (FusionUtils.acquisitionDataChanged(event, PROPERTIES_TO_CHECK)) {
				updateData();
			}
		}

	}

	protected void updateData() {
		if (acquisitionDataManager == null) {
			// With no manager, bin is 0, so the multiplication at the end scales pixelSize by 0.
			bin = 0;
			wavelength = MathConst.NAN_FOR_NULL;
			distance = MathConst.NAN_FOR_NULL;
			pixelSize = MathConst.NAN_FOR_NULL;
			centerX = 0;
			centerZ = 0;
		} else {
			bin = acquisitionDataManager.getXBin();
			wavelength = acquisitionDataManager.getWaveLength();
			distance = acquisitionDataManager.getDistance();
			pixelSize = acquisitionDataManager.getPixelSize();
			centerX = acquisitionDataManager.getX0();
			// A NaN centre falls back to 0 on each axis.
			if (Double.isNaN(centerX)) {
				centerX = 0;
			}
			centerZ = acquisitionDataManager.getZ0();
			if (Double.isNaN(centerZ)) {
				centerZ = 0;
			}
		}
		// This runs in both branches. For example, a pixel size of 0.1 with bin 2 becomes 0.2.
		pixelSize *= bin;
	}

	protected double calculatePixelValue(double qValue) {
		return CalculationTools.getPixelRadiusFromQ(qValue, pixelSize, wavelength, distance);
	}

}
