package fr.ixsario.fusion.image.comparator;

import fr.ixsario.fusion.image.util.NexusUtils;

import java.text.Collator;
import java.util.Comparator;

import org.cdma.interfaces.IGroup;

/**
 * A {@link Comparator} to compare nexus {@link IGroup}s
 * 
 */
public class GroupComparator implements Comparator<IGroup> {

    /**
     * With no comparator given, the default-locale Collator is used.
     */
    protected final Comparator<? super String> nameComparator;
    protected final boolean macroCase;

    /**
     * Creates a {@link GroupComparator}. {@link Collator} will be used to compare names
     * 
     * @param macroCase Whether names should be converted to macro names before comparison
     */
    public GroupComparator(final boolean macroCase) {
        this(null, macroCase);
    }

    /**
     * Creates a {@link GroupComparator} with a specific {@link Comparator} to compare names when
     * operations should be compared together
     * 
     * @param nameComparator The {@link Comparator}
     * @param macroCase Whether names should be converted to macro names before comparison
     */
    public GroupComparator(final Comparator<? super String> nameComparator,
            final boolean macroCase) {
        super();
        if (nameComparator == null) {
            this.nameComparator = Collator.getInstance();
        } else {
            this.nameComparator = nameComparator;
        }
        this.macroCase = macroCase;
    }

    @Override
    public int compare(IGroup o1, IGroup o2) {
        int comp;
        // Null groups sort first. The same instance is equal without reading names.
        if (o1 == null) {
            if (o2 == null) {
                comp = 0;
            } else {
                comp = -1;
            }
        } else if (o2 == null) {
            comp = 1;
        } else if (o1 == o2) {
            comp = 0;
        } else {
            // Compare names
            String s1 = o1.getShortName();
            String s2 = o2.getShortName();
            // Null short names sort first. Identical names are equal before any macro conversion.
            if (s1 == null) {
                if (s2 == null) {
                    comp = 0;
                } else {
                    comp = -1;
                }
            } else if (s2 == null) {
                comp = 1;
            } else if (s1.equals(s2)) {
                comp = 0;
            } else {
                // With macroCase set, the converted names are used both for the operation index
                // and for the final name comparison.
                if (macroCase) {
                    // Recover name macro-case related
                    s1 = NexusUtils.getMacroName(s1);
                    s2 = NexusUtils.getMacroName(s2);
                }
                // Compare operation names
                int opIdx1 = NexusUtils.getOperationIndex(s1);
                int opIdx2 = NexusUtils.getOperationIndex(s2);
                // Names without an operation index (negative) sort before indexed ones. Indexed
                // names go in ascending order, so index 2 comes before 5, and ties fall back to
                // the name comparator.
                if (opIdx1 < 0) {
                    if (opIdx2 < 0) {
                        // No operation concerned: operate simple string comparison
                        comp = nameComparator.compare(s1, s2);
                    } else {
                        // o1 comes first
                        comp = -1;
                    }
                } else {
                    if (opIdx2 < 0) {
                        // o2 comes first
                        comp = 1;
                    } else if (opIdx1 > opIdx2) {
                        // o2 comes first
                        comp = 1;
                    } else if (opIdx1 < opIdx2) {
                        // o1 comes first
                        comp = -1;
                    } else {
                        // Same operation index: operate simple string comparison
                        comp = nameComparator.compare(s1, s2);
                    }
                }
            }
        }
        return comp;
    }

}
