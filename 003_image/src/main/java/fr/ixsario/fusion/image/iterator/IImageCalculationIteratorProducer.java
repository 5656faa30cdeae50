package fr.ixsario.fusion.image.iterator;

import fr.ixsario.data.iterator.producer.ICalculationIteratorProducer;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.exception.DataReductionException;

import java.util.concurrent.Callable;

/**
 * An {@link ICalculationIteratorProducer} expected for instances of {@link IImageContext}
 */
public interface IImageCalculationIteratorProducer extends
        ICalculationIteratorProducer<IImageContext, Callable<IImageContext>, DataReductionException> {

}
