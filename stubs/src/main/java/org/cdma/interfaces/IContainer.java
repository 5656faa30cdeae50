// Stand-in for the outside library org.cdma (Common Data Model Access): a node of a data file
// (group or data item).
package org.cdma.interfaces;

import java.util.List;

/**
 * A node of a data file: a group or a data item, with its attributes.
 */
public interface IContainer {

    /**
     * @return the full path of this node in its file, e.g. <code>/entry/data/image</code>
     */
    String getName();

    /**
     * @return the name of this node in its parent group
     */
    String getShortName();

    /**
     * @return the full path of this node (same as {@link #getName()})
     */
    String getLocation();

    IAttribute getAttribute(String name);

    List<IAttribute> getAttributeList();

    /**
     * Adds (or replaces) a string attribute.
     */
    void addStringAttribute(String name, String value);

    /**
     * Adds (or replaces) an attribute.
     */
    void addOneAttribute(IAttribute attribute);

    IGroup getParentGroup();

    IGroup getRootGroup();

    IDataset getDataset();
}
