// Stand-in for the outside library org.cdma (Common Data Model Access): an opened data file.
package org.cdma.interfaces;

import org.cdma.exception.DataAccessException;

/**
 * An opened data file, for reading or writing.
 */
public interface IDataset {

    IGroup getRootGroup();

    /**
     * @return the file's path
     */
    String getLocation();

    void open() throws DataAccessException;

    boolean isOpen();

    /**
     * Writes the whole tree to the file.
     */
    void save() throws DataAccessException;

    void close() throws DataAccessException;

    /**
     * Closes the file.
     * 
     * @param releaseTree Whether to also forget the groups and items read so far (a reading
     *            dataset reads them again after {@link #open()})
     */
    void close(boolean releaseTree) throws DataAccessException;
}
