/*
 * Holds the working state of one image: the current flat data and the data it started with, scan
 * metadata read through ScanData, the ROI and mask managers, a mask, a sector with its derived
 * sector mask, and two atomic operation counters. Image dimensions come from the two-dimensional
 * shape of the current flat data, and setMask, setSector and setAsMask all size their masks
 * against those dimensions. When the clean flag was set at construction, replacing the data
 * through setFlatData wipes the ROIs and all mask state. Several getters forward to the context
 * manager, so it must be non-null when they are called.
 */
package fr.ixsario.fusion.image.data.context;

import fr.ixsario.cdma.box.data.SoftData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.Sensor;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.fusion.util.ContextDataUtils;
import fr.ixsario.lib.project.data.FlatData;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageContextData implements IImageContext {

	private final IAcquisitionDataManager acquisitionDataManager;

	private final ContextDataDelegate contextDataDelegate;

	private IContextManager contextManager;

	private IJRoiManager roiManager;
	private MaskManager maskManager;

	private final String contextName;
	private final String imageName;

	private final ScanData scanData;

	/**
	 * Data passed at construction. setFlatData replaces fData but never this field, so
	 * getFlatDataOrigin still returns the starting data.
	 */
	private final FlatData fDataOrig;
	private FlatData fData;
	private final boolean isLastPosition;
	private final int[] positions;
	/**
	 * Counter handed out by getNextOperationIndex. globalOperationIndex is a second counter seeded
	 * separately. Both are atomic, so concurrent callers each get a distinct value.
	 */
	private final AtomicInteger operationIndex;
	private final AtomicInteger globalOperationIndex;

	private Mask mask;
	private MathematicSector sector;
	private Mask sectorMask;

	private final String applicationId;

	/**
	 * When true, setFlatData clears the ROIs and mask state on every actual data replacement.
	 */
	private final boolean clean;

	private final int matrixOriginX;
	private final int matrixOriginZ;
	private final int originalWidth;
	private final int originalHeight;

	public ImageContextData(int matrixOriginX, int matrixOriginZ, int originalWidth, int originalHeight,
			IAcquisitionDataManager acquisitionDataManager, IContextManager contextManager, IJRoiManager roiManager,
			MaskManager maskManager, ScanData scanData, FlatData fData, String contextName, String imageName,
			boolean isLastPosition, String applicationId, int[] positions, int operationIndex,
			int globalOperationIndex, Mask mask, MathematicSector sector, Mask sectorMask, boolean clean) {
		this.matrixOriginX = matrixOriginX;
		this.matrixOriginZ = matrixOriginZ;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
		this.acquisitionDataManager = acquisitionDataManager;
		// A delegate exists only when an acquisition manager is given; otherwise
		// getContextDataDelegate returns null.
		contextDataDelegate = acquisitionDataManager == null ? null : new ContextDataDelegate();
		ContextDataUtils.analyzeAcquisitionDataManager(acquisitionDataManager, contextDataDelegate);
		this.contextManager = contextManager;
		this.roiManager = roiManager;
		this.maskManager = maskManager;
		this.scanData = scanData;
		this.fDataOrig = fData;
		this.fData = fData;
		this.contextName = contextName;
		this.imageName = imageName;
		this.isLastPosition = isLastPosition;
		this.applicationId = applicationId;
		this.positions = positions;
		this.operationIndex = new AtomicInteger(operationIndex);
		this.globalOperationIndex = new AtomicInteger(globalOperationIndex);

		this.mask = mask;
		this.sector = sector;
		this.sectorMask = sectorMask;
		this.clean = clean;
	}

	@Override
	public FlatData getFlatData() {
		return fData;
	}

	@Override
	public int[] getPositions() {
		return this.positions;
	}

	@Override
	public String getContextName() {
		return this.contextName;
	}

	@Override
	public Object getValue() {
		return fData == null ? null : fData.getValue();
	}

	@Override
	public int getDimX() {
		int dimX = 0;
		if (fData != null) {
			// The shape is read as {rows, columns}, so for a 480 by 640 image this returns 640.
			// Missing data, or a shape whose length is not two, gives 0.
			int[] shape = fData.getRealShape();
			if (shape != null && shape.length == 2) {
				dimX = shape[1];
			}
		}
		return dimX;
	}

	@Override
	public int getDimY() {
		int dimY = 0;
		if (fData != null) {
			// Returns the row count, shape[0]. It is 0 under the same conditions as getDimX.
			int[] shape = fData.getRealShape();
			if (shape != null && shape.length == 2) {
				dimY = shape[0];
			}
		}
		return dimY;
	}

	@Override
	public String getComments() {
		return this.scanData == null ? null : scanData.getComments();
	}

	@Override
	public int[] getStackShape() {
		return this.scanData == null ? null : scanData.getStackShape();
	}

	@Override
	public Object getXPositions() {
		SoftData<?> xSoft;
		Object xPositions = null;
		if (scanData != null) {
			xSoft = scanData.getPositionData(ScanData.Dimension.X);
			if (xSoft != null) {
				xPositions = xSoft.getData();
			}
		}
		return xPositions;
	}

	@Override
	public double[] getYPositions() {
		SoftData<?> ySoft;
		double[] yPositions = null;
		if (scanData != null) {
			ySoft = scanData.getPositionData(ScanData.Dimension.Y);
			if (ySoft != null) {
				// The cast assumes the Y position data holds a double array, whereas X positions
				// are returned untyped.
				yPositions = (double[]) ySoft.getData();
			}
		}
		return yPositions;
	}

	@Override
	public double getEnergy() {
		return this.scanData == null ? Double.NaN : scanData.getEnergy();
	}

	@Override
	public String getDetector() {
		String detector = null;
		if (scanData != null) {
			Acquisition acquisition = scanData.getParent();
			if (acquisition != null) {
				SensorConfig config = acquisition.getSensorConfig();
				if (config == null) {
					detector = null;
				} else {
					// Prefers the sensor's string form and falls back to the config's. It returns
					// null when there is no scan data, no parent acquisition or no sensor config.
					Sensor sensor = config.getSensor();
					if (sensor == null) {
						detector = config.toString();
					} else {
						detector = sensor.toString();
					}
				}
			}
		}
		return detector;
	}

	@Override
	public String getLocation() {
		return this.scanData == null ? null : scanData.getScanOrigin();
	}

	@Override
	public ScanData getScanData() {
		return this.scanData == null ? null : scanData;
	}

	@Override
	public boolean isLastPosition() {
		return isLastPosition;
	}

	@Override
	public int getOperationIndex() {
		return operationIndex.get();
	}

	@Override
	public int getNextOperationIndex() {
		// Returns the current value, then advances it: seeded with 3, successive calls give 3, 4,
		// 5.
		return this.operationIndex.getAndIncrement();
	}

	@Override
	public void setOperationIndex(int operationIndex) {
		this.operationIndex.getAndSet(operationIndex);
	}

	@Override
	public int getNextGlobalOperationIndex() {
		return this.globalOperationIndex.getAndIncrement();
	}

	@Override
	public void setFlatData(FlatData fDataReplacement) {
		// Reference comparison: passing the same instance again does nothing, even when the clean
		// flag is set.
		if (fData != fDataReplacement) {
			this.fData = fDataReplacement;
			if (isCleanOnDataSetting()) {
				if (roiManager != null) {
					// Drops the handled ROI, then every ROI except the special ones, before the
					// mask state is reset.
					roiManager.clearHandledRoi();
					roiManager.deleteAllRoisButSpecials(true);
				}
				// Mask, sector and sector mask are dropped because they were sized against the
				// previous data and might no longer match the new dimensions.
				mask = null;
				sector = null;
				sectorMask = null;
			}
		}
	}

	@Override
	public Mask getMask() {
		return mask;
	}

	@Override
	public boolean setMask(Mask mask) {
		boolean canSetMask = true;
		// Null is always accepted and clears the mask. Otherwise the height must equal getDimY and
		// the width getDimX: for data shaped {480, 640}, only a mask 640 wide and 480 high is
		// stored. With no data set, both dimensions are 0.
		if (mask != null) {
			if (mask.getHeight() == getDimY()) {
				if (mask.getWidth() != getDimX()) {
					canSetMask = false;
				}
			} else {
				canSetMask = false;
			}
		}
		if (canSetMask) {
			this.mask = mask;
		}
		return canSetMask;
	}

	@Override
	public String getImageName() {
		return this.imageName;
	}

	@Override
	public void loadMask(String path, boolean addToCurrentMask) {
		if (path != null) {
			// The file is read through the context manager's mask controller. When
			// addToCurrentMask is set, the mask manager is given the current mask to combine with
			// the loaded one.
			Mask maskPath = getMaskController().loadMaskFile(path);
			if (maskPath != null) {
				Mask maskNew = maskManager.loadMask(getMask(), addToCurrentMask, maskPath);
				if (maskNew != null) {
					// A null result from the mask manager falls back to the mask read from file.
					// The result of setMask is not checked, so a mask whose size differs from the
					// image leaves the current mask unchanged.
					setMask(maskNew);
				} else {
					setMask(maskPath);
				}
			}
		}
	}

	@Override
	public IJRoiManager getRoiManager() {
		return roiManager;
	}

	public void setRoiManager(final IJRoiManager roiManager) {
		this.roiManager = roiManager;
	}

	@Override
	public MaskController getMaskController() {
		return contextManager.getMaskController();
	}

	@Override
	public MathematicSector getSector() {
		return sector;
	}

	public Mask getSectorMask() {
		return sectorMask;
	}

	@Override
	public String getApplicationId() {
		return this.applicationId;
	}

	@Override
	public String getText() {
		return imageName;
	}

	@Override
	public void setText(String text) {
		// nothing to do
	}

	public void addMediator(Mediator<?> mediator) {
		// do nothing
	}

	public void removeMediator(Mediator<?> mediator) {
		// do nothing
	}

	@Override
	public ContextDataDelegate getContextDataDelegate() {
		return this.contextDataDelegate;
	}

	/**
	 * @return the acquisitionDataManager
	 */
	@Override
	public IAcquisitionDataManager getAcquisitionDataManager() {
		return acquisitionDataManager;
	}

	@Override
	public OperationManager getOperationManager() {
		return this.contextManager.getOperationManager();
	}

	@Override
	public IContextManager getContextManager() {
		return contextManager;
	}

	@Override
	public void setSector(MathematicSector sector) {
		// Reference comparison: the sector mask is rebuilt from the current dimensions only when a
		// different sector object is given. A null sector is also passed on to the mask manager.
		if (this.sector != sector) {
			this.sector = sector;
			sectorMask = maskManager.updateSectorMask(sector, getDimX(), getDimY(), false);
		}
	}

	@Override
	public void setAsMask() {
		// Builds a mask from the current ROIs at image size, tagged with the controller's next
		// mask id. setMask can still reject it if its size does not match.
		Mask mask = maskManager.setAsMask(getRoiManager(), getDimX(), getDimY(), getMaskController().getNextMaskId());
		setMask(mask);
	}

	@Override
	public ProcessorManager getProcessorManager() {
		return this.contextManager.getProcessorManager();
	}

	@Override
	public FlatData getFlatDataOrigin() {
		return fDataOrig;
	}

	public boolean isCleanOnDataSetting() {
		return clean;
	}

	@Override
	public int getMatrixOriginX() {
		return matrixOriginX;
	}

	@Override
	public int getMatrixOriginZ() {
		return matrixOriginZ;
	}

	@Override
	public int getOriginalWidth() {
		return originalWidth;
	}

	@Override
	public int getOriginalHeight() {
		return originalHeight;
	}

	@Override
	public double[] getBeamPoint() {
		// Returns a fresh two-element array {X0, Z0} on each call, or null when there is no
		// acquisition manager.
		return acquisitionDataManager == null ? null
				: new double[] { acquisitionDataManager.getX0(), acquisitionDataManager.getZ0() };
	}

	public void setBeamPoint(double... beamPoint) {
		// do nothing
	}

	public void clearBeamPoint() {
		// do nothing
	}

	@Override
	protected void finalize() throws Throwable {
		// On garbage collection, deletes every ROI held by the ROI manager and releases the held
		// references.
		contextManager = null;
		if (roiManager != null) {
			roiManager.deleteAllRois(true);
			roiManager = null;
		}
		fData = null;
		mask = null;
		sector = null;
		sectorMask = null;
		super.finalize();
	}
}
