// Stand-in for the outside library org.cdma (Common Data Model Access): a group of a file.
package org.cdma.interfaces;

import java.util.List;

import org.cdma.exception.NoResultException;

/**
 * A group of a data file: holds sub-groups and data items.
 */
public interface IGroup extends IContainer {

    IGroup getGroup(String shortName);

    List<IGroup> getGroupList();

    IDataItem getDataItem(String shortName);

    List<IDataItem> getDataItemList();

    /**
     * Finds a group or data item by its path, absolute (from the root) or relative to this group.
     * 
     * @throws NoResultException if nothing lies at that path
     */
    IContainer findContainerByPath(String path) throws NoResultException;

    /**
     * Detaches a sub-group. What was already saved stays in the file.
     */
    boolean removeGroup(IGroup group);
}
