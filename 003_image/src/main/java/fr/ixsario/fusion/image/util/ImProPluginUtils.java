package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.fusion.action.PluginAction;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.image.view.viewer.tool.IUserEditableImageMode;
import fr.ixsario.fusion.manager.MenuBarManager;
import fr.ixsario.fusion.manager.OperationManager;
import fr.ixsario.fusion.manager.ProcessorManager;
import fr.ixsario.fusion.processor.IReductionProcessor;
import fr.ixsario.fusion.view.panel.ParametersPanel;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

import org.jdesktop.swingx.action.AbstractActionExt;

public interface ImProPluginUtils {

	/**
	 * Registers a {@link CometePlugInFilter} to allow ImPro to use it.
	 * 
	 * @param filter The {@link CometePlugInFilter} to register
	 * @param menuBarManager The {@link MenuBarManager} that will be used to manage actions
	 * @param messageManager The application {@link MessageManager}
	 * @param processorManager The {@link ProcessorManager} from which to recover a processor
	 * @param operationManager The {@link OperationManager} from which to recover a calculator
	 * @param applicationId The application id of the application
	 * @return An <code>int</code>:
	 *         <ul>
	 *         <li>-1 if no {@link ParametersPanel} was generated
	 *         from the {@link ImProPlugInFilter}</li>
	 *         <li>A {@link ParametersPanel} type that will help linking a {@link ImProImageViewer}
	 *         and possibly some other components with this {@link ImProPlugInFilter}</li>
	 *         </ul>
	 */
	public static int registerPluginCompatibility(CometePlugInFilter filter,
			MenuBarManager menuBarManager, MessageManager messageManager,
			ProcessorManager processorManager, OperationManager operationManager,
			String applicationId) {
		int panelId = -1;
		if (filter != null) {
			String commandName = filter.getCommandName();
			String className = filter.getClass().getName();
			String formerClassName = menuBarManager.getPluginClassName(commandName);
			// Only a class not yet registered under this command name goes further; registering
			// the same class again adds no menu action and returns -1.
			if (!ObjectUtils.sameObject(className, formerClassName)) {
				menuBarManager.registerPluginClassName(commandName, className);
				if (filter instanceof ImProPlugInFilter) {
					ImProPlugInFilter plugin = (ImProPlugInFilter) filter;
					if (plugin.hasOtherCommandNames()) {
						String[] names = plugin.getOtherCommandNames();
						if (names != null) {
							for (String name : names) {
								menuBarManager.registerPluginClassName(name, className);
							}
						}
					}
					String actionPath = plugin.getActionPath(messageManager);
					if (actionPath != null) {
						String actionName = plugin.getActionName(messageManager);
						Icon actionIcon = plugin.getActionIcon();
						ParametersPanel panel = plugin.createEditPanel(messageManager,
								applicationId);
						if (panel == null) {
							// Without an edit panel, a menu action is added only when the plugin
							// gives an action name.
							if (actionName != null) {
								Object operation = null;
								if (processorManager != null) {
									operation = processorManager.getProcessor(plugin.getClass());
								}
								// A processor takes precedence; the calculator is looked up only
								// when no processor was found for this plugin class.
								if (operation == null && operationManager != null) {
									operation = operationManager.getCalculator(plugin.getClass());
								}
								if (operation instanceof RoiGenerator) {
									menuBarManager.addMenuAction(actionPath,
											((RoiGenerator) operation).getRoiModeAction());
								} else {
									// A null operation is passed to the action as is.
									menuBarManager.addMenuAction(actionPath, new PluginAction(
											actionName, actionIcon, (IReductionProcessor) operation));
								}
							}
						} else {
							menuBarManager.registerParametersPanel(actionPath, actionName,
									actionIcon, panel);
							// The only place panelId is set, so it stays -1 unless a panel was
							// registered.
							panelId = panel.getType();
						}
					}
				}
			}
		}
		return panelId;
	}

	/**
	 * Updates this {@link ImProImageViewer}'s mode menu items
	 * 
	 * @param menuBarManager The {@link MenuBarManager} that manages this {@link ImProImageViewer}'s
	 *            menu bar
	 * @param messageManager The application {@link MessageManager}
	 * @param imageViewer The {@link ImProImageViewer} to update
	 * @param modesToRemove The 2D image modes that were removed from the potential modes
	 */
	public static void updateImageModeActions(MenuBarManager menuBarManager,
			MessageManager messageManager, ImProImageViewer imageViewer,
			IImageMode... modesToRemove) {
		String editLabel = messageManager.getMessage("ImPro.Menu.Edit");
		String menu2DLabel = messageManager.getMessage("ImPro.Menu.2D");
		String modesMenuLabel = messageManager.getMessage("ImPro.Menu.Image.View.Mode");
		// Menu path of the mode items, for example "2D/Mode" when the labels are "2D" and "Mode".
		String modePath = menu2DLabel + "/" + modesMenuLabel;
		// A null array skips removal; the remaining modes are still rebuilt.
		if (modesToRemove != null) {
			for (IImageMode mode : modesToRemove) {
				if (mode instanceof IUserEditableImageMode) {
					IUserEditableImageMode editableMode = (IUserEditableImageMode) mode;
					ParametersPanel panel = editableMode.getEditPanel();
					if (panel != null) {
						menuBarManager.removeItem(editLabel, panel.getTitle());
					}
				}
				menuBarManager.removeItem(modePath, mode.getActionName());
				imageViewer.unregisterMode(mode.getActionCommand());
			}
		}
		// Saved before modes are unregistered and registered again, then reapplied at the end so
		// the viewer keeps its mode.
		String selectedMode = imageViewer.getImageMode();
		for (String modeName : imageViewer.getPossibleImageModes()) {
			IImageMode mode = imageViewer.recoverMode(modeName);
			AbstractActionExt action = imageViewer.getAction(modeName);
			if (action != null) {
				menuBarManager.removeItem(modePath, action.getName());
				imageViewer.unregisterMode(modeName);
				imageViewer.registerMode(mode);
				// Read again after registerMode so the menu gets the action of the new
				// registration, not the removed one.
				action = imageViewer.getAction(modeName);
				menuBarManager.addMenuAction(modePath, action);
			}
			ParametersPanel editPanel = imageViewer.getModeEditPanel(modeName);
			if (editPanel != null) {
				// An existing edit item is moved to the end instead of added twice, so the Edit
				// menu follows the order of the possible modes.
				if (menuBarManager.hasMenuItem(editLabel, editPanel.getTitle())) {
					menuBarManager.setLastItem(editLabel, editPanel.getTitle());
				} else {
					menuBarManager.addMenuAction(editLabel,
							menuBarManager.createMenuAction(editPanel));
				}
			}
		}
		imageViewer.setImageMode(selectedMode);
	}
}
