// Stand-in for the outside library fr.ixsario.data (data binding): makes calculation iterators.
package fr.ixsario.data.iterator.producer;

import fr.ixsario.data.iterator.CalculationIterator;

import java.util.concurrent.Callable;

/**
 * Makes a {@link CalculationIterator} for a calculation.
 */
public interface ICalculationIteratorProducer<V, C extends Callable<V>, E extends Exception> {

    /**
     * @return A new iterator, or <code>null</code> when there is nothing to calculate
     */
    public CalculationIterator<V, C, E> produceCalculationIterator();

}
