package fr.ixsario.fusion.manager;

import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.fusion.processor.IReductionProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorManager {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why registration and lookup check
     * for null first. A later registration for the same plugin class replaces the earlier
     * processor.
     */
    protected final Map<Class<? extends CometePlugInFilter>, IReductionProcessor> processorMap;

    public ProcessorManager() {
        super();
        processorMap = new ConcurrentHashMap<>();
    }

    /**
     * Registers a new {@link IReductionProcessor} to this manager.
     * 
     * @param pluginClass The plugin corresponding to the {@link IReductionProcessor}.
     * @param processor The {@link IReductionProcessor} to register.
     */
    public void registerProcessor(Class<? extends CometePlugInFilter> pluginClass, IReductionProcessor processor) {
        if (pluginClass != null && processor != null) {
            processorMap.put(pluginClass, processor);
        }
    }

    /**
     * Returns the {@link IReductionProcessor} associated to the given plugin.
     * 
     * @param pluginClass The plugin corresponding to the {@link IReductionProcessor} to treat.
     * @return An {@link IReductionProcessor}.
     */
    public IReductionProcessor getProcessor(Class<? extends CometePlugInFilter> pluginClass) {
        IReductionProcessor processor;
        // The lookup is skipped for a null class because ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        if (pluginClass == null) {
            processor = null;
        } else {
            processor = processorMap.get(pluginClass);
        }
        return processor;
    }

    public Collection<IReductionProcessor> getOperationProcessors() {
        // This is a live view of the map. Iteration reflects concurrent changes without failing.
        return processorMap.values();
    }
}
