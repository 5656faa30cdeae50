// Stand-in for the outside library org.cdma (Common Data Model Access): creates the objects of one
// data format.
package org.cdma;

import java.net.URI;

import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

/**
 * Opens files of one format and creates groups, items, attributes and arrays for writing.
 */
public interface IFactory {

    /**
     * @return the name of the format (e.g. "NeXus")
     */
    String getName();

    /**
     * @return whether this factory can open the file at that URI
     */
    boolean isMyFile(URI uri);

    /**
     * Opens a file for reading.
     */
    IDataset openDataset(URI uri) throws CDMAException;

    /**
     * Gives a dataset on a file, for reading or, when <code>writable</code>, for writing (the file
     * may not exist yet; what it holds is kept, and {@link IDataset#save()} writes the tree).
     */
    IDataset createDatasetInstance(URI uri, boolean writable) throws CDMAException;

    /**
     * Creates a group under a parent, or gives the parent's group of that name when it exists.
     */
    IGroup createGroup(IGroup parent, String shortName) throws CDMAException;

    /**
     * Creates a data item holding a value (boxed scalar, String, java array of any rank, an
     * {@link IArray} or another {@link IDataItem}, whose values and attributes are copied) and adds
     * it to the parent, replacing any item of that name.
     */
    IDataItem createDataItem(IGroup parent, String shortName, Object value) throws CDMAException;

    IAttribute createAttribute(String name, Object value);

    /**
     * Wraps a java array (any rank) or a boxed scalar.
     */
    IArray createArray(Object javaArray);
}
