// Stand-in for the outside library fr.ixsario.lib.project (data helpers): written from its callers.
package fr.ixsario.lib.project.data;

/**
 * A {@link FlatData} of <code>double</code> values.
 */
public class FlatDoubleData extends FlatData {

    /**
     * @param realShape The real shape
     * @param value The flat values
     */
    public FlatDoubleData(int[] realShape, double[] value) {
        super(realShape, value);
    }

    @Override
    public double[] getValue() {
        return (double[]) super.getValue();
    }

}
