package fr.ixsario.fusion.image.manager;

import fr.ixsario.fusion.image.view.component.ParametersPanelContainer;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A basic class that manages {@link ParametersPanel}s
 */
public class ParametersPanelManager {
    
    protected final Map<Integer, ParametersPanelContainer> tabsMap;

    public ParametersPanelManager() {
        super();
        tabsMap = new ConcurrentHashMap<Integer, ParametersPanelContainer>();
    }
    
    /**
     * Saves a registered {@link ParametersPanel}
     * 
     * @param parametersPanel The {@link ParametersPanel} to save.
     */
    public void registerParametersPanel(ParametersPanel parametersPanel) {
        // Negative types are rejected. For a type already registered, the first container is kept
        // and later panels of that type are ignored.
        if ((parametersPanel != null) && (parametersPanel.getType() > -1)) {
            synchronized (tabsMap) {
                ParametersPanelContainer scroll = get(parametersPanel.getType());
                if (scroll == null) {
                    scroll = new ParametersPanelContainer(parametersPanel);
                    tabsMap.put(parametersPanel.getType(), scroll);
                }
            }
        }
    }
    
    /**
     * Returns the container associated to a {@link ParametersPanel} of given type.
     * 
     * @param type The {@link ParametersPanel} type.
     * @return The {@link ParametersPanelContainer}.
     */
    public ParametersPanelContainer get(int type) {
        // null when no panel of this type was registered.
        return tabsMap.get(type);
    }

    /**
     * Calls {@link ParametersPanelContainer#cancel()} for each stored {@link ParametersPanelContainer}.
     */
    public void cancel() {
        // The map is concurrent, so iterating here does not fail if panels are registered
        // meanwhile.
        for (ParametersPanelContainer scroll : tabsMap.values()) {
            scroll.cancel();
        }
    }
    
}
