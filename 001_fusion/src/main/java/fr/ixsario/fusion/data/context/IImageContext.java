/*
 * Contract for an ROI-capable image viewer that also exposes its acquisition context: scan data,
 * positions, stack shape, energy, detector, location, original and current flat data, operation
 * indices, and the data, context, operation and processor managers. Only the current flat data and
 * the operation index can be set through it.
 */
package fr.ixsario.fusion.data.context;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.manager.IContextManager;
import fr.ixsario.fusion.manager.OperationManager;
import fr.ixsario.fusion.manager.ProcessorManager;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.fusion.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.data.FlatData;

public interface IImageContext extends IRoiImageViewer {

	public IAcquisitionDataManager getAcquisitionDataManager();

	public ContextDataDelegate getContextDataDelegate();

	public IContextManager getContextManager();

	public ScanData getScanData();

	public int[] getPositions();

	public String getContextName();

	public String getImageName();

	public FlatData getFlatData();

	public FlatData getFlatDataOrigin();

	public String getComments();

	public int[] getStackShape();

	public boolean isLastPosition();

	/**
	 * X positions are typed as Object, unlike the double[] Y positions, so callers have to check
	 * the runtime type before using them.
	 */
	public Object getXPositions();

	public double[] getYPositions();

	public double getEnergy();

	public String getDetector();

	public String getLocation();

	public int getOperationIndex();

	public int getNextOperationIndex();

	public int getNextGlobalOperationIndex();

	public void setFlatData(FlatData flatData);

	public void setOperationIndex(int operationIndex);

	public OperationManager getOperationManager();

	public ProcessorManager getProcessorManager();

}
