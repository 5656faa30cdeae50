// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): keeps the names of the
// values kept with results.
package fr.ixsario.cdma.box.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.event.KeyEvent;
import fr.ixsario.cdma.box.listener.IKeyListener;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;

/**
 * Keeps the names of the persisting values (values kept with each result): those of each scan it
 * is given and those added (e.g. read back from a result file).
 */
public class PersistingKeysManager implements IKeyManager, IScanTarget {

    private final TargetDelegate targetDelegate;
    private final Set<String> keys;
    private final List<IKeyListener> listeners;

    public PersistingKeysManager() {
        targetDelegate = new TargetDelegate();
        keys = new LinkedHashSet<String>();
        listeners = new ArrayList<IKeyListener>();
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    @Override
    public void setScan(ScanData scan) {
        IAcquisitionDataManager manager = scan == null ? null : scan.getAcquisitionDataManager();
        if (manager != null) {
            String[] scanKeys = manager.getPersistingKeys();
            if (scanKeys != null) {
                addKeys(scanKeys);
            }
        }
    }

    @Override
    public void addKeys(String... newKeys) {
        boolean changed = false;
        String[] known;
        synchronized (keys) {
            if (newKeys != null) {
                for (String key : newKeys) {
                    if (key != null && !key.isEmpty()) {
                        changed |= keys.add(key);
                    }
                }
            }
            known = keys.toArray(new String[keys.size()]);
        }
        if (changed) {
            List<IKeyListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<IKeyListener>(listeners);
            }
            KeyEvent event = new KeyEvent(this, known);
            for (IKeyListener listener : copy) {
                listener.keyChanged(event);
            }
        }
    }

    @Override
    public String[] getKeys() {
        synchronized (keys) {
            return keys.toArray(new String[keys.size()]);
        }
    }

    @Override
    public void addKeyListener(IKeyListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeKeyListener(IKeyListener listener) {
        synchronized (listeners) {
            listeners.removeAll(Collections.singleton(listener));
        }
    }
}
