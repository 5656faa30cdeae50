// Stand-in for the outside library org.cdma (Common Data Model Access): an attribute of a node.
package org.cdma.interfaces;

/**
 * A named value attached to a group or a data item.
 */
public interface IAttribute {

    String getName();

    /**
     * @return the value as a string (numbers are converted)
     */
    String getStringValue();

    /**
     * @return the value as a number (strings are parsed), <code>null</code> if it is none
     */
    Number getNumericValue();

    /**
     * @return the raw value (boxed scalar, String or java array)
     */
    Object getValue();
}
