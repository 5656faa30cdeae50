package fr.ixsario.fusion.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.iterator.producer.ICalculationIteratorProducer;
import fr.ixsario.data.metric.TaskMetric;
import fr.ixsario.data.target.IThreadConfigurationTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.data.context.IImageContext;
import fr.ixsario.fusion.exception.DataReductionException;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Besides running tasks, implementations are targets: boolean values and thread configuration can
 * be pushed into them through the inherited interfaces.
 */
public interface IContextManager extends IBooleanTarget, IThreadConfigurationTarget {

    public boolean isUseMultiThread();

    /**
     * Creates a manager for tasks on data, then if progression manager is not null, insert jobs in its internal thread
     * pool
     * 
     * @param scanData The {@link ScanData} to work on
     * @param position The flat position in the context
     * @param iteratorProducers The {@link ICalculationIteratorProducer}s that produce {@link CalculationIterator}s to
     *            turn into {@link Callable}s
     * @param imageContext The {@link IImageContext} to use
     * @param block Whether to block
     */
    public void createAndExecuteAllTasksAtPositions(ScanData scanData, int position,
	    ICalculationIteratorProducer<IImageContext, Callable<IImageContext>, DataReductionException>[] iteratorProducers,
	    IImageContext imageContext, boolean block);

    /**
     * Pre-compute data related stuff
     * 
     * @param scanData
     */
    public void prepare(ScanData scanData);

    public void setOperationManager(OperationManager operationManager);

    public void setMacroManager(IMacroManager macroManager);

    public void setProgressionManager(ProgressionManager progressionManager);

    public MaskController getMaskController();
    
    public void setMaskController(MaskController maskController);

    public IJRoiManager getRoiManager();
    
    public void setRoiManager(IJRoiManager roiManager);

    public MaskManager getMaskManager();
    
    public void setMaskManager(MaskManager maskManager);

    public OperationManager getOperationManager();

    public ProcessorManager getProcessorManager();

    public int getOperationCount();

    public void dataTreated();

    public void traceMetrics(Collection<TaskMetric> metrics, boolean adjusting);

}
