package fr.ixsario.fusion.image.processor;

import fr.ixsario.cdma.box.manager.IUriManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.image.plugin.IPluginConstants;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Interface used by objects that would like to execute some operations (like numerical recipe), but can't be directly
 * related to a {@link ImProImageViewer} because they don't base their work on the image data.
 * 
 */
public interface IProcessor extends IUriManager, IAcquisitionDataTarget, IPluginConstants {

    /**
     * Title prefixes that every processor inherits as public static final constants. Each one ends
     * with a colon followed by a literal tab character, not a space. An editor that turns tabs
     * into spaces would change these strings without any visible sign, so keep the tab when
     * editing any of the three titles below.
     */
    String MASK_TITLE = "Mask:	";
    /**
     * Same colon-plus-tab ending as MASK_TITLE.
     */
    String SECTOR_TITLE = "Sector:	";
    /**
     * Same colon-plus-tab ending as MASK_TITLE.
     */
    String ROI_TITLE = "Roi:	";

    /**
     * @return true if object has default action.
     */
    public boolean hasDefaultAction();

    /**
     * Does the default action.
     */
    public void doDefaultAction();

    /**
     * Returns the {@link AbstractDataSource} that will send the macros that described the actions of this
     * {@link IProcessor}
     * 
     * @return an {@link AbstractDataSource} of {@link String}
     */
    public AbstractDataSource<String> getMacroSource();

    /**
     * Returns the {@link IRoiImageViewer} containing a mask.
     * 
     * @return a {@link IRoiImageViewer}
     */
    public IRoiImageViewer getMaskedImageViewer();

    /**
     * Returns the {@link ImProImageViewer} containing the graphics
     * 
     * @return a {@link ImProImageViewer}
     */
    public ImProImageViewer getGraphicalImageContext();

    /**
     * Sets the {@link ImProImageViewer} containing the graphics
     * 
     * @param imageContext
     */
    public void setImageContext(ImProImageViewer imageContext);

    /**
     * Returns the {@link MessageManager} inside this {@link IProcessor}
     * 
     * @return a {@link MessageManager}
     */
    public MessageManager getMessageManager();

    /**
     * Sets the {@link MessageManager} inside this {@link IProcessor}
     * 
     * @param messageManager
     */
    public void setMessageManager(MessageManager messageManager);

    /**
     * Returns the name of associated {@link IApplication}
     * 
     * @return A {@link String}
     */
    public String getApplicationName();

    /**
     * Sets the name of associated {@link IApplication}
     * 
     * @param applicationName
     */
    public void setApplicationName(String applicationName);

    /**
     * Returns the version of associated {@link IApplication}
     * 
     * @return A {@link String}
     */
    public String getApplicationVersion();

    /**
     * Sets the version of associated {@link IApplication}
     * 
     * @param applicationVersion
     */
    public void setApplicationVersion(String applicationVersion);

    /**
     * Returns the the name of associated {@link IApplication} with its version
     * 
     * @return A {@link String}
     */
    public String getApplicationNameWithVersion();

    /**
     * Sets the the name of associated {@link IApplication} with its version
     * 
     * @param applicationNameWithVersion
     */
    public void setApplicationNameWithVersion(String applicationNameWithVersion);

    /**
     * Returns this {@link IProcessor}'s command name.
     * 
     * @return A {@link String}. May be <code>null</code>.
     */
    public String getCommandName();

    /**
     * Returns whether this {@link IProcessor} is thread safe.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean isThreadSafe();

    /**
     * Returns this {@link IProcessor} corresponding displayable name.
     * 
     * @return A {@link String}.
     */
    public String getDisplayableName();

}
