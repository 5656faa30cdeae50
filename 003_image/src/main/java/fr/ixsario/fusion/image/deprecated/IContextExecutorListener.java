/*
 * Callback that receives a ContextExecutorEvent when executor settings change.
 */
package fr.ixsario.fusion.image.deprecated;

import java.util.EventListener;

public interface IContextExecutorListener extends EventListener {

    void imageContextExecutorChanged(ContextExecutorEvent event);

}
