package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.lib.project.data.FlatData;

/**
 * The context of one image being treated: it acts as the image viewer the macros and operations
 * work on, and also exposes the image's acquisition, scan, flat data, mask, sector and operation
 * state.
 */
public interface IImageContext extends IRoiImageViewer {

    public IAcquisitionDataManager getAcquisitionDataManager();

    public ContextDataDelegate getContextDataDelegate();

    public IContextManager getContextManager();

    public OperationManager getOperationManager();

    public ProcessorManager getProcessorManager();

    public ScanData getScanData();

    /**
     * @return The position of the image in the stack.
     */
    public int[] getPositions();

    public String getContextName();

    public String getImageName();

    /**
     * @return The image data, as modified by the treatments done so far.
     */
    public FlatData getFlatData();

    /**
     * Replaces the flat data returned by {@link #getFlatData()}.
     */
    public void setFlatData(FlatData flatData);

    /**
     * @return The image data as read.
     */
    public FlatData getFlatDataOrigin();

    public int getDimX();

    public int getDimY();

    public String getComments();

    public int[] getStackShape();

    public boolean isLastPosition();

    public Object getXPositions();

    public double[] getYPositions();

    public double getEnergy();

    public String getDetector();

    public String getLocation();

    public int getOperationIndex();

    public void setOperationIndex(int operationIndex);

    public int getNextOperationIndex();

    public int getNextGlobalOperationIndex();

    public String getApplicationId();

    public Mask getMask();

    public boolean setMask(Mask mask);

    public void loadMask(String path, boolean addToCurrentMask);

    /**
     * Turns the current ROIs into the mask.
     */
    public void setAsMask();

    public MaskController getMaskController();

    public IJRoiManager getRoiManager();

    public MathematicSector getSector();

    public void setSector(MathematicSector sector);

    public double[] getBeamPoint();

}
