package fr.ixsario.fusion.image.manager;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A basic class for all classes managing {@link IProcessor}s
 */
public class ProcessorManager {

    protected final Map<Class<? extends ImProPlugInFilter>, IProcessor> processorMap;

    /**
     * Basic constructor
     */
    public ProcessorManager() {
        super();
        // Concurrent map, so registration and lookup may happen on different threads.
        processorMap = new ConcurrentHashMap<Class<? extends ImProPlugInFilter>, IProcessor>();
    }

    public void registerProcessor(Class<? extends ImProPlugInFilter> pluginClass, IProcessor processor) {
        // null arguments are ignored. A second processor for the same plugin class replaces the
        // first.
        if ((pluginClass != null) && (processor != null)) {
            processorMap.put(pluginClass, processor);
        }
    }
    
    /**
     * Returns the {@link IProcessor} associated to a filter class.
     * 
     * @param pluginClass The plug in class.
     * @return A {@link IProcessor}. <code>null</code> if no {@link IProcessor} is associated to the plugin
     *         class.
     */
    public IProcessor getProcessor(Class<? extends ImProPlugInFilter> pluginClass) {
        return pluginClass == null ? null : processorMap.get(pluginClass);
    }

    /**
     * Returns all concerned {@link IProcessor}s
     * 
     * @return A {@link Collection} of {@link IProcessor}s
     */
    public Collection<IProcessor> getOperationProcessors() {
        // Live view of the map values, not a copy.
        return processorMap.values();
    }

}
