// Stand-in for the outside library fr.ixsario.data (data binding): the key that names a source.
package fr.ixsario.data.service;

/**
 * The key that names a source, and the producer of sources it comes from.
 */
public interface IKey {

    /**
     * @return The id of the producer the key is meant for
     */
    public String getSourceProduction();

}
