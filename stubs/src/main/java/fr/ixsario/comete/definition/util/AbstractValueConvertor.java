// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): base of value convertors.
package fr.ixsario.comete.definition.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of {@link IValueConvertor}s: keeps the listeners and warns them.
 */
public abstract class AbstractValueConvertor implements IValueConvertor {

    private final List<IValueConvertorListener> listeners;

    public AbstractValueConvertor() {
        listeners = new CopyOnWriteArrayList<IValueConvertorListener>();
    }

    @Override
    public void addValueConvertorListener(IValueConvertorListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeValueConvertorListener(IValueConvertorListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void warnListeners() {
        for (IValueConvertorListener listener : listeners) {
            listener.convertorChanged(this);
        }
    }
}
