// Stand-in for the outside library fr.ixsario.data (data binding): something that makes sources from keys.
package fr.ixsario.data.service;

import fr.ixsario.data.source.AbstractDataSource;

/**
 * Makes sources for the keys meant for it, and tells about the data behind a key.
 */
public interface IDataSourceProducer {

    /**
     * @return The id that keys use to name this producer
     */
    public String getId();

    public String getName();

    /**
     * @param key The key
     * @return The key this producer uses for it, or <code>null</code> when the key is not for it
     */
    public IKey parseKey(IKey key);

    /**
     * @param key The key
     * @return The source for the key, or <code>null</code>
     */
    public AbstractDataSource<?> createDataSource(IKey key);

    public boolean isSourceCreatable(IKey key);

    public boolean isSourceSettable(IKey key);

    /**
     * @param key The key
     * @return The rank of the data behind the key, -1 when unknown
     */
    public int getRank(IKey key);

    /**
     * @param key The key
     * @return The shape of the data behind the key, or <code>null</code>
     */
    public int[] getShape(IKey key);

}
