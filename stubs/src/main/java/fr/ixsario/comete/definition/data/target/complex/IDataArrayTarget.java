// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): target of named data arrays.
package fr.ixsario.comete.definition.data.target.complex;

import fr.ixsario.data.target.ITarget;

import java.util.Map;

/**
 * A target of named data arrays (for example the curves of a chart, by id).
 */
public interface IDataArrayTarget extends ITarget {

    /**
     * Replaces all data.
     */
    public void setData(Map<String, Object> data);

    /**
     * Adds or replaces the given data, keeping the others.
     */
    public void addData(Map<String, Object> data);
}
