// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): event of a wheel switch.
package fr.ixsario.comete.definition.event;

import java.util.EventObject;

/**
 * Sent by a wheel switch when its value changes.
 */
public class WheelSwitchEvent extends EventObject {

    private static final long serialVersionUID = -2309453285436581312L;

    private final double value;

    public WheelSwitchEvent(Object source, double value) {
        super(source);
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
