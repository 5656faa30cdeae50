// Stand-in for the outside library fr.ixsario.data (data binding): something that holds a value.
package fr.ixsario.data.container;

/**
 * Something that holds a value.
 * 
 * @param <T> The type of the value
 */
public interface IDataContainer<T> {

    public T getData();

}
