/*
 * Abstract base for producers of calculation iterators; it keeps the single CalculationIterator
 * passed at construction in a protected field so subclasses can work with it.
 */
package fr.ixsario.fusion.iterator;

import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.data.iterator.producer.ICalculationIteratorProducer;

import java.util.concurrent.Callable;

public abstract class ADataCalculationIteratorProducer<V, C extends Callable<V>, E extends Exception>
	implements ICalculationIteratorProducer<V, C, E> {
    
    protected CalculationIterator<V, C, E> iterator;

    /**
     * @param iterator the iterator to set
     */
    public ADataCalculationIteratorProducer(CalculationIterator<V, C, E> iterator) {
	this.iterator = iterator;
    }

}
