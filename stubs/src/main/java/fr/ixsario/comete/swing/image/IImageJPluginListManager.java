// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): the plug-in list of an application.
package fr.ixsario.comete.swing.image;

import java.util.Map;

/**
 * Knows the ImageJ plug-ins an application can run.
 */
public interface IImageJPluginListManager {

    /**
     * @return The plug-in class names by command name
     */
    public Map<String, String> getPossiblePlugins();

    /**
     * Registers the plug-ins as ImageJ commands.
     */
    public void registerPossibleActionsInIJ();
}
