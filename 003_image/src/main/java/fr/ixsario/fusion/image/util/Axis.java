/*
 * Maps axes to integer codes: Y1 is 0, Y2 is 1, X is 2 and NONE is -1.
 */
package fr.ixsario.fusion.image.util;

/**
 * Axis definition
 * 
 */
public enum Axis {

    Y1(0), Y2(1), X(2), NONE(-1);

    private final int axis;

    private Axis(int axis) {
        this.axis = axis;
    }

    public int getAxis() {
        return axis;
    }

    /**
     * Integer lookup that never returns null: any code other than 0, 1 or 2, for example -1 or 7,
     * yields NONE.
     */
    public static Axis valueOf(int axis) {
        Axis value;
        switch (axis) {
            case 0:
                value = Y1;
                break;
            case 1:
                value = Y2;
                break;
            case 2:
                value = X;
                break;
            default:
                value = NONE;
                break;
        }
        return value;
    }

    /**
     * Exact, case-sensitive match on the constant name. Returns null rather than NONE for null,
     * blank or unknown text, and untrimmed input such as " X" also gives null.
     */
    public static Axis parseAxis(String value) {
        Axis axis = null;
        if ((value != null) && (!value.trim().isEmpty())) {
            for (Axis a : Axis.values()) {
                if (a.toString().equals(value)) {
                    axis = a;
                    break;
                }
            }
        }
        return axis;
    }

}
