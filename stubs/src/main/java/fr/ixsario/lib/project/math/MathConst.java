// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

/**
 * Mathematical constants.
 */
public interface MathConst {

    /**
     * The value that stands for a missing (<code>null</code>) number.
     */
    public static final double NAN_FOR_NULL = Double.NaN;

}
