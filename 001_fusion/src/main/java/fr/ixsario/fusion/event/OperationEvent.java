package fr.ixsario.fusion.event;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.processor.operation.IReductionOperationCalculator;

import java.util.EventObject;

/**
 * An {@link EventObject} concerning the modification of an {@link IReductionOperationCalculator}.
 * 
 * @see EventListener
 */
public class OperationEvent extends EventObject {

    private static final long serialVersionUID = -6163735458382606749L;

    /**
     * The data file modified.
     */
    private OperationData data;

    /**
     * Constructor.
     * 
     * @param source The {@link IReductionOperationCalculator} source of the event.
     * @param data The data file modified.
     */
    public OperationEvent(final IReductionOperationCalculator source, final OperationData data) {
        // EventObject rejects a null source with an IllegalArgumentException, so source must be
        // non-null. data is stored as given and may be null.
        super(source);
        this.data = data;
    }

    @Override
    public IReductionOperationCalculator getSource() {
        // The cast cannot fail, because the only constructor takes an
        // IReductionOperationCalculator as source.
        return (IReductionOperationCalculator) super.getSource();
    }

    /**
     * Returns the modified data file.
     * 
     * @return An {@link OperationData}.
     */
    public OperationData getData() {
        return data;
    }

}
