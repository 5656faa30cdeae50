// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that loads a mask file and adds it to the current mask.
package fr.ixsario.comete.swing.image.util.ij.plugin;

/**
 * Loads a mask file and adds it to the current mask: run("loadmaskAdd", "path").
 */
public class LoadMaskAddPlugin extends LoadMaskPlugin {

    public static final String COMMAND_NAME = "loadmaskAdd";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    protected boolean isAddToCurrentMask() {
        return true;
    }
}
