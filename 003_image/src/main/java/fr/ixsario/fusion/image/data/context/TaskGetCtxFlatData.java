/*
 * Loads the image data for one scan position and runs the macro on it. The constructor derives the
 * position's flat index, context name, image name and global operation index. Unless the image
 * manager is cancelled, call reads the region of interest from the scan, builds an
 * ImageContextData and attaches it to the running ThreadContextImage. It then executes the macro
 * and reports progress. The returned context goes back to TaskGetAllImagesPositions, which uses
 * its last-position flag to schedule the viewer update.
 */
package fr.ixsario.fusion.image.data.context;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.ProgressionManager;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskGetCtxFlatData implements IContextCallable<IImageContext> {

	private final IAcquisitionDataManager acquisitionDataManager;
	private final boolean warnForContextLoading;
	private final IContextManager contextManager;
	private final String contextName;
	private final ImageManager imgManager;
	private final MacroManager macroManager;
	private final ProgressionManager progressionManager;
	private final ScanData scanData;
	private final IImageRoiManager imageRoiManager;
	private final boolean isLastPosition;
	private final int[] positions;
	private final int operationIndex;
	private final int positionFlatIndex;
	private final String imageName;
	private final String applicationId;
	private final int globalOperationIndex;

	public TaskGetCtxFlatData(final IAcquisitionDataManager acquisitionDataManager, final IContextManager contextManager, final int startPosition,
			final ScanData scanData, final IImageRoiManager imageRoiManager, final ImageManager imgManager,
			final MacroManager macroManager, final ProgressionManager progressionManager, final boolean isLastPosition, final String applicationId,
			int[] shape, final int... positions) {
		super();
		this.acquisitionDataManager = acquisitionDataManager;
		this.contextManager = contextManager;
		this.scanData = scanData;
		this.imageRoiManager = imageRoiManager;
		this.imgManager = imgManager;
		this.macroManager = macroManager;
		this.progressionManager = progressionManager;
		this.positions = positions;
		// The flag is true only for a non-null, non-empty, all-zero position. For example, [0,0]
		// gives true, [0,1] gives false and an empty array gives false.
		boolean tmp;
		if (positions != null) {
			tmp = positions.length > 0;
			for (final int pos : positions) {
				if (pos != 0) {
					tmp = false;
					break;
				}
			}
		} else {
			tmp = false;
		}
		this.warnForContextLoading = tmp;
		this.isLastPosition = isLastPosition;
		this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
		// The operation index is fixed at 0; only the global index varies by position.
		this.operationIndex = 0;
		this.positionFlatIndex = ArrayUtils.getFlatIndex(this.positions, shape);
		this.contextName = "ImgPos" + ArrayUtils.toString(positions);
		this.imageName = this.imgManager.computeImageName(this.positions);
		// Example: startPosition 10, flat index 3 and 4 operations give 10 + 3*4 = 22.
		this.globalOperationIndex = startPosition + this.positionFlatIndex * contextManager.getOperationCount();
	}

	@Override
	public IImageContext call() throws Exception {
		IImageContext ctx = null;
		ThreadContextImage threadContextImage = null;
		FlatData fData = null;

		// A cancel before start fails the future with InterruptedException, which makes the
		// parent's get throw.
		if (this.imgManager.isCanceled()) {
			throwInterruptedException();
		} else {

			final int matrixOriginX = this.imageRoiManager.getRoiX();
			final int matrixOriginZ = this.imageRoiManager.getRoiZ();
			final int originalWidth = this.imageRoiManager.getOriginalImageWidth();
			final int originalHeight = this.imageRoiManager.getOriginalImageHeight();

			// Without scan data, fData stays null in the context.
			if (this.scanData != null) {
				fData = this.scanData.getImageROIAt(this.imageRoiManager.getRoiX(), this.imageRoiManager.getRoiZ(),
						this.imageRoiManager.getRoiWidth(), this.imageRoiManager.getRoiHeight(), this.positions);
			}

			try {
				this.imgManager.getImageNameSource().setData(imageName);
			} catch (Exception e) {
				Logger.getLogger(applicationId).log(
						Level.SEVERE, "Could not set imageNameSource", e);
			}

			final Thread th = Thread.currentThread();
			// Only a ThreadContextImage gets a context. On any other thread, ctx stays null and
			// call returns null, which the parent treats as not the last position.
			if (th instanceof ThreadContextImage) {
				// attach the context to the worker thread
				threadContextImage = (ThreadContextImage) th;
				// The ROI manager is cloned for each position, while the mask manager is shared. A
				// null acquisition manager stays null; otherwise it is wrapped.
				ctx = new ImageContextData(matrixOriginX, matrixOriginZ, originalWidth, originalHeight, this.acquisitionDataManager == null ? null
						: new UserEditableAcquisitionDataManager(this.acquisitionDataManager), contextManager, contextManager.getRoiManager().clone(), contextManager.getMaskManager(), scanData,
						fData, this.contextName, imageName,
						this.isLastPosition, this.applicationId, this.positions, this.operationIndex, this.globalOperationIndex, null, null, null,
						true);
				threadContextImage.setCtx(ctx);
			}

			try {
				// A cancel here is thrown and caught below without logging, so call still returns
				// the context instead of failing.
				if (this.imgManager.isCanceled()) {
					throwInterruptedException();
				} else {
					// set  input,output,macros on manager using ctx
					macroManager.executeMacro(warnForContextLoading);
					progressionManager.notifyProsessFirstIfPossible();
				}
			} catch (final Exception e) {
				if (!(e instanceof InterruptedException)) {
					Logger.getLogger(applicationId).log(
							Level.SEVERE, "Could not set imageSource", e);
				}
			} finally {
				// The loading flag is cleared whether the macro ran, failed or was skipped.
				imgManager.getImageLoadingSouce().setLoading(false);
			}

			try {
				// Only the task built with the last position records it on the image manager.
				if (isLastPosition) {
					this.imgManager.setLastPosition(this.positions);
				}
			} catch (final Exception e) {
				Logger.getLogger(applicationId).log(
						Level.SEVERE, "Could not set imageViewer", e);
			}
		}

		return ctx;
	}

	protected void throwInterruptedException() throws InterruptedException {
		throw new InterruptedException("Task name interrupted : " + this.contextName);
	}

	@Override
	public String getTaskName() {
		return this.contextName;
	}

	@Override
	public int getPositionFlatIndex() {
		return this.positionFlatIndex;
	}
}
