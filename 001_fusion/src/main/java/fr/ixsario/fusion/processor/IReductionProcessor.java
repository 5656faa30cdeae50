package fr.ixsario.fusion.processor;

import fr.ixsario.cdma.box.manager.IUriManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.plugin.IPluginConstants;
import fr.ixsario.fusion.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An interface to regroup all common {@link IReductionProcessor} methods.
 * 
 */
public interface IReductionProcessor extends IUriManager, IAcquisitionDataTarget, IPluginConstants {

    /**
     * Each title ends with a tab, so the value that follows is tab-separated from its label.
     * Through IPluginConstants, implementations also see the parameter separators without
     * qualification.
     */
    public static final String MASK_TITLE = "Mask:\t";
    public static final String SECTOR_TITLE = "Sector:\t";
    public static final String ROI_TITLE = "Roi:\t";

    /**
     * A {@link FusionConfiguration} attribute corresponding to the fact that this {@link IReductionProcessor} has or not a default action.
     * This action can be called throw {@link #doDefaultAction()}.
     * 
     * @return A {@code boolean}.
     */
    public boolean hasDefaultAction();

    /**
     * A default action for this {@link IReductionProcessor}. Depends of the current {@link FusionConfiguration} state.
     */
    public void doDefaultAction();

    /**
     * The macro text is exposed as a String data source.
     */
    public AbstractDataSource<String> getMacroSource();

    /**
     * Returns the {@link IRoiImageViewer} that displays masked images.
     * 
     * @return an {@link IRoiImageViewer}.
     */
    public IRoiImageViewer getMaskedImageViewer();

    /**
     * Returns the {@link MessageManager} used by this {@link IReductionProcessor}.
     * 
     * @return a {@link MessageManager}.
     */
    public MessageManager getMessageManager();

    /**
     * Sets the {@link MessageManager} used by this {@link IReductionProcessor}.
     * 
     * @param messageManager The {@link MessageManager} to set.
     */
    public void setMessageManager(MessageManager messageManager);

    /**
     * Returns the last returned name of the application that launched the operation.
     * 
     * @return A {@link String}.
     */
    public String getApplicationName();

    /**
     * Sets the last returned name of the application that launched the operation.
     * 
     * @param applicationName The {@link String} to set.
     */
    public void setApplicationName(String applicationName);

    /**
     * Returns the last returned version of the application that launched the operation.
     * 
     * @return A {@link String}.
     */
    public String getApplicationVersion();

    /**
     * Sets the last returned version of the application that launched the operation.
     * 
     * @param applicationVersion The {@link String} to set.
     */
    public void setApplicationVersion(String applicationVersion);

    /**
     * Returns the last returned application name and version that launched the operation.
     * 
     * @return A {@link String}.
     */
    public String getApplicationNameWithVersion();

    /**
     * Sets the last returned application name and version that launched the operation.
     * 
     * @param applicationNameWithVersion The {@link String} to set.
     */
    public void setApplicationNameWithVersion(String applicationNameWithVersion);

    /**
     * Returns this {@link IReductionProcessor} command name
     * 
     * @return A {@link String}.
     */
    public String getCommandName();

    /**
     * Returns whether this {@link IReductionProcessor} can process several image datas simultaneously in a specific thread
     * 
     * @return A {@code boolean} value. {@code true} if it is thread safe, <code>false</code> otherwise.
     */
    public boolean isThreadSafe();

    /**
     * Returns the name of this {@link IReductionProcessor} displayed in view widgets.
     * 
     * @return A {@link String}.
     */
    public String getDisplayableName();
}
