/*
 * Base for data stack treatment managers that build the array of calculation iterators that treat
 * one ScanData. setupTaskIterators runs in two steps. First, generateTaskIterators asks the
 * subclass whether the data is valid and how large a block to use, and creates one main iterator.
 * Then addIteratorsFromProducers appends the iterators that the producers given at construction
 * supply. getTaskIterators returns that array. blockReading and taskIterators are the state these
 * calls change, so isBlockReading is only meaningful after setup.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.data.iterator.producer.ICalculationIteratorProducer;
import fr.ixsario.data.manager.ATreatmentManager;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.task.ABlockTaskManagementIterator;
import fr.ixsario.fusion.task.AStackTreatmentTask;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

public abstract class ADataStackTreatmentManager<V, C extends Callable<V>>
	extends ATreatmentManager<V, C, DataReductionException> {

    protected final MessageManager messageManager;
    protected final IAcquisitionDataManager acquisitionDataManager;
    protected final String applicationId;
    protected final ScanData scanData;
    protected final ProgressionManager progressionManager;
    protected final int[] stackShape;
    protected CalculationIterator<V, C, DataReductionException>[] taskIterators;
    protected boolean blockReading;
    protected final ICalculationIteratorProducer<V, C, DataReductionException>[] iteratorProducers;

    public ADataStackTreatmentManager(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
	    String applicationId, ScanData scanData, ProgressionManager progressionManager, ICancelable cancelable,
	    ICalculationIteratorProducer<V, C, DataReductionException>[] iteratorProducers) {
	super(cancelable);
	this.messageManager = messageManager;
	this.acquisitionDataManager = acquisitionDataManager;
	this.applicationId = applicationId;
	this.scanData = scanData;
	this.progressionManager = progressionManager;
	// The stack shape is read once here; a null ScanData gives a null shape instead of throwing.
	this.stackShape = scanData == null ? null : scanData.getStackShape();
	this.iteratorProducers = iteratorProducers;
    }

    public final boolean isBlockReading() {
	return blockReading;
    }

    protected abstract boolean checkValidity();

    protected abstract int computeBlockSize();

    protected abstract ABlockTaskManagementIterator<V> generateBlockManagementTask(int blockSize);

    protected abstract AStackTreatmentTask<V> generateReadAndTreatTaskIterator();

    /**
     * Only null is rejected, so an empty array still counts as ok.
     */
    protected boolean areTaskIteratorsOk() {
	return taskIterators != null;
    }

    /**
     * The order matters: addIteratorsFromProducers copies the current taskIterators before
     * appending. If generation ran second, it would overwrite the array and drop the producers'
     * iterators.
     */
    protected final void setupTaskIterators() {
	generateTaskIterators();
	addIteratorsFromProducers();
    }

    @SuppressWarnings("unchecked")
    protected void generateTaskIterators() {
	// Example: a computed block size of 4 sets blockReading and uses one block management
	// iterator. A size of 1, 0 or a negative value uses a single read-and-treat iterator instead.
	if (checkValidity()) {
	    int blockSize = computeBlockSize();
	    if (blockSize > 1) {
		blockReading = true;
		taskIterators = new CalculationIterator[] { generateBlockManagementTask(blockSize) };
	    } else {
		blockReading = false;
		taskIterators = new CalculationIterator[] { generateReadAndTreatTaskIterator() };
	    }
	} else {
	    // When the data is invalid, no main iterator is made. After addIteratorsFromProducers,
	    // only the producers' iterators remain, in a possibly empty array.
	    blockReading = false;
	    taskIterators = null;
	}
    }

    @Override
    public CalculationIterator<V, C, DataReductionException>[] getTaskIterators() {
	return taskIterators;
    }

    @Override
    public boolean isSingleThreadOnly() {
	return false;
    }

    @Override
    public ICancelable getCancelable() {
	return cancelable;
    }

    /**
     * Null entries in taskIterators, null producers and null produced iterators are all skipped.
     * The result is always a new array, possibly of length zero. Calling this again invokes every
     * producer again and appends the new iterators after those already present.
     */
    public void addIteratorsFromProducers() {
	Collection<CalculationIterator<V, C, DataReductionException>> tmpList = new ArrayList<>();
	if (taskIterators != null) {
	    for (CalculationIterator<V, C, DataReductionException> iterator : taskIterators) {
		if (iterator != null) {
		    tmpList.add(iterator);
		}
	    }
	}
	if (iteratorProducers != null) {
	    for (ICalculationIteratorProducer<V, C, DataReductionException> producer : iteratorProducers) {
		if (producer != null) {
		    CalculationIterator<V, C, DataReductionException> iterator = producer.produceCalculationIterator();
		    if (iterator != null) {
			tmpList.add(iterator);
		    }
		}
	    }
	}
	// Java cannot create a generic array, so a raw array of the exact size is cast. toArray then
	// fills and returns that same array.
	@SuppressWarnings("unchecked")
	CalculationIterator<V, C, DataReductionException>[] tmpArray = new CalculationIterator[tmpList.size()];
	taskIterators = tmpList.toArray(tmpArray);
    }

}
