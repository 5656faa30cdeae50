// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): listens to key changes.
package fr.ixsario.cdma.box.listener;

import java.util.EventListener;

import fr.ixsario.cdma.box.event.KeyEvent;

public interface IKeyListener extends EventListener {

    void keyChanged(KeyEvent event);
}
