/*
 * Keeps one parameters panel per non-negative type; the first panel registered for a type stays,
 * and later ones for that type are ignored. Cancel is forwarded to each stored panel.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.fusion.view.panel.ParametersPanel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParametersPanelManager {

    protected final Map<Integer, ParametersPanel> tabsMap;
    
    public ParametersPanelManager() {
        super();
        tabsMap = new ConcurrentHashMap<>();
    }
    
    public void registerParametersPanel(ParametersPanel parametersPanel) {
        if (parametersPanel != null && parametersPanel.getType() > -1) {
            // Makes the lookup and put atomic among registering callers, so two panels racing for
            // one type cannot both be stored.
            synchronized (tabsMap) {
                ParametersPanel tmp = get(parametersPanel.getType());
                if (tmp == null) {
                    tmp = parametersPanel;
                    tabsMap.put(parametersPanel.getType(), tmp);
                }
            }
        }
    }
    
    public ParametersPanel get(int type) {
        return tabsMap.get(type);
    }
    
    public void cancel() {
        for (ParametersPanel scroll : tabsMap.values()) {
            scroll.cancel();
        }
    }
}
