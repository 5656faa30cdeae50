/*
 * Points at one result of a CalculationData, either by a name path or by integer indexes. Each
 * constructor fills one identifier and leaves the other null. Equality compares the data by
 * reference and both arrays by content, and hashCode mirrors this, so links can serve as map keys.
 */
package fr.ixsario.fusion.data;

import java.util.Arrays;

/**
 * A link to a result of a {@link CalculationData}: an operation result, given by its name, or a
 * macro result, given by its indexes (result index, and index in a list result).
 */
public class ResultLink {

    protected final CalculationData data;
    protected final String[] resultNameIdentifier;
    protected final int[] resultIdentifier;

    public ResultLink(CalculationData data, String... resultNameIdentifier) {
        super();
        this.data = data;
        this.resultNameIdentifier = resultNameIdentifier;
        this.resultIdentifier = null;
    }

    public ResultLink(CalculationData data, int... resultIdentifier) {
        super();
        this.data = data;
        this.resultNameIdentifier = null;
        this.resultIdentifier = resultIdentifier;
    }

    public CalculationData getData() {
        return data;
    }

    public String[] getResultNameIdentifier() {
        return resultNameIdentifier;
    }

    public int[] getResultIdentifier() {
        return resultIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == this) {
            equals = true;
        } else if ((obj != null) && obj.getClass().equals(getClass())) {
            ResultLink link = (ResultLink) obj;
            equals = (data == link.data) && Arrays.equals(resultNameIdentifier, link.resultNameIdentifier)
                    && Arrays.equals(resultIdentifier, link.resultIdentifier);
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // The identity hash matches the == test on data in equals, and Arrays.hashCode gives 0 for
        // the identifier left null.
        int code = System.identityHashCode(data);
        code = code * 31 + Arrays.hashCode(resultNameIdentifier);
        code = code * 31 + Arrays.hashCode(resultIdentifier);
        return code;
    }

}
