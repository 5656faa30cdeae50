// Stand-in for the outside library fr.ixsario.data (data binding): the registry of source producers.
package fr.ixsario.data.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the {@link IDataSourceProducer}s by id.
 */
public class DataSourceProducerProvider {

    private static final Map<String, IDataSourceProducer> PRODUCERS = new ConcurrentHashMap<String, IDataSourceProducer>();

    private DataSourceProducerProvider() {
    }

    /**
     * Registers a producer under its id, in place of any producer of that id.
     * 
     * @param producer The producer
     */
    public static void pushNewProducer(IDataSourceProducer producer) {
        if ((producer != null) && (producer.getId() != null)) {
            PRODUCERS.put(producer.getId(), producer);
        }
    }

    /**
     * Forgets the producer of an id.
     * 
     * @param id The id
     */
    public static void forgetProducer(String id) {
        if (id != null) {
            PRODUCERS.remove(id);
        }
    }

}
