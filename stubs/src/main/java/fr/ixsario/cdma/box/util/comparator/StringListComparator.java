// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): orders strings as a list
// does.
package fr.ixsario.cdma.box.util.comparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders strings by their place in a reference list; strings out of the list come after, in
 * natural order.
 */
public class StringListComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = -2519087930373271093L;

    private final List<String> order;

    public StringListComparator(List<String> order) {
        this.order = order == null ? new ArrayList<String>() : new ArrayList<String>(order);
    }

    @Override
    public int compare(String s1, String s2) {
        int result;
        int i1 = s1 == null ? -1 : order.indexOf(s1);
        int i2 = s2 == null ? -1 : order.indexOf(s2);
        if (i1 > -1 && i2 > -1) {
            result = Integer.compare(i1, i2);
        } else if (i1 > -1) {
            result = -1;
        } else if (i2 > -1) {
            result = 1;
        } else if (s1 == null) {
            result = s2 == null ? 0 : -1;
        } else if (s2 == null) {
            result = 1;
        } else {
            result = s1.compareTo(s2);
        }
        return result;
    }
}
