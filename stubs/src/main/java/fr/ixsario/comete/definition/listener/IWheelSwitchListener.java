// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): listener of wheel switch events.
package fr.ixsario.comete.definition.listener;

import fr.ixsario.comete.definition.event.WheelSwitchEvent;

import java.util.EventListener;

/**
 * Told when the value of a wheel switch changes.
 */
public interface IWheelSwitchListener extends EventListener {

    public void valueChange(WheelSwitchEvent evt);
}
