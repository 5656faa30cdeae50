/*
 * Fills and edits a QuickMenuBar for the application and also serves as the ImageJ plugin list
 * manager. The constructor fills the edit and help menus at once through initMenuBar. Later calls
 * add, remove or look up items by menu path and action name; most of them do nothing when no menu
 * bar was given. Parameters panels get a type from the PanelTypeManager and are registered with
 * the ParametersPanelManager, both held weakly and recovered at each use. A separate map of plugin
 * keys to class names is merged with ImageJ's command table on request or copied into it by
 * registerPossibleActionsInIJ.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.comete.swing.image.IImageJPluginListManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.action.OpenAboutAction;
import fr.ixsario.fusion.action.ParametersPanelDisplayAction;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.view.component.CancelableFileBrowserFieldButton;
import fr.ixsario.fusion.view.dialog.ParametersDialog;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.fusion.view.panel.AcquisitionDataEditPanel;
import fr.ixsario.fusion.view.panel.ContextDataEditPanel;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;
import fr.ixsario.fusion.view.panel.DirectoriesPanel;
import fr.ixsario.fusion.view.panel.ParametersPanel;
import fr.ixsario.fusion.view.panel.ThreadConfigurationPanel;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swingx.QuickMenuBar;

import ij.Menus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.border.TitledBorder;

/**
 * A class that helps managing a {@link JMenuBar}
 */
public class MenuBarManager implements IImageJPluginListManager {

    private final QuickMenuBar menuBar;
    /**
     * A ConcurrentHashMap, which rejects null keys and values; registerPluginClassName and
     * getPluginClassName guard against null for this reason.
     */
    private final Map<String, String> pluginsMap;
    private final MessageManager messageManager;
    private ParametersDialog parametersDialog;
    private ContextDataEditPanel editPanel;
    protected final ThreadConfigurationPanel threadConfigurationPanel;
    protected final OpenAboutAction aboutAction;
    private DirectoriesPanel directoriesPanel;
    private final IAcquisitionDataManager acquisitionDataManager;
    protected final String applicationId;
    private final String defaultContextDataResource;
    private final String defaultContextDataFileName;
    /**
     * These managers are held only weakly, so this object does not keep them alive. Each use
     * recovers them through ObjectUtils.recoverObject.
     */
    private final WeakReference<ParametersPanelManager> parametersPanelManagerReference;
    private final WeakReference<PanelTypeManager> panelTypeManagerReference;

    public MenuBarManager(String applicationId, String defaultContextDataResource, String defaultContextDataFileName,
	    MessageManager messageManager, QuickMenuBar menuBar, OpenAboutAction aboutAction,
	    ThreadConfigurationPanel threadConfigurationPanel, ParametersPanelManager parametersPanelManager,
	    PanelTypeManager panelTypeManager, IAcquisitionDataManager acquisitionDataManager) {
	super();
	// A null id falls back to a fixed default, so panels built later always get a non-null
	// application id.
	this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
	this.defaultContextDataResource = defaultContextDataResource;
	this.defaultContextDataFileName = defaultContextDataFileName;
	pluginsMap = new ConcurrentHashMap<String, String>();
	parametersDialog = null;
	this.messageManager = messageManager;
	this.menuBar = menuBar;
	this.aboutAction = aboutAction;
	this.threadConfigurationPanel = threadConfigurationPanel;
	parametersPanelManagerReference = parametersPanelManager == null ? null
		: new WeakReference<>(parametersPanelManager);
	panelTypeManagerReference = panelTypeManager == null ? null : new WeakReference<>(panelTypeManager);
	this.acquisitionDataManager = acquisitionDataManager;
	// This runs last because initMenuBar reads the fields set above. It is called with no
	// arguments, so noSendData is an empty array.
	initMenuBar();
    }

    @Override
    public Map<String, String> getPossiblePlugins() {
	Map<String, String> possiblePlugins = new HashMap<String, String>();
	if (Menus.getCommands() != null) {
	    possiblePlugins.putAll(Menus.getCommands());
	}
	possiblePlugins.putAll(pluginsMap);
	return possiblePlugins;
    }

    @Override
    public String getPluginClassName(String key) {
	String className;
	if (key == null) {
	    className = null;
	} else {
	    className = pluginsMap.get(key);
	}
	return className;
    }

    @Override
    public void registerPluginClassName(String key, String className) {
	if ((key != null) && (className != null)) {
	    pluginsMap.put(key, className);
	}
    }

    public void registerParametersPanel(String actionPath, String actionName, Icon actionIcon,
	    ParametersPanel parametersPanel) {
	// The panel is registered first. The action is then built, and its name and icon are replaced
	// only when a value is given. Finally it is filed under actionPath.
	if ((actionPath != null) && (parametersPanel != null) & (menuBar != null)) {
	    registerParametersPanel(parametersPanel);
	    AbstractAction action = createMenuAction(parametersPanel);
	    if (actionName != null) {
		action.putValue(Action.NAME, actionName);
	    }
	    if (actionIcon != null) {
		action.putValue(Action.SMALL_ICON, actionIcon);
	    }
	    menuBar.addAction(actionPath, action);
	}
    }

    public void registerParametersPanel(ParametersPanel parametersPanel) {
	// Registration needs the PanelTypeManager to still be reachable. Without it nothing happens,
	// even if the ParametersPanelManager is present.
	PanelTypeManager panelTypeManager = ObjectUtils.recoverObject(panelTypeManagerReference);
	ParametersPanelManager parametersPanelManager = ObjectUtils.recoverObject(parametersPanelManagerReference);
	if ((parametersPanel != null) && (panelTypeManager != null)) {
	    // A negative type means unassigned. Such a panel receives the next type number, while a
	    // panel that already has a type keeps it.
	    if (parametersPanel.getType() < 0) {
		parametersPanel.setType(panelTypeManager.nextType());
	    }
	    if (parametersPanelManager != null) {
		parametersPanelManager.registerParametersPanel(parametersPanel);
	    }
	}
    }

    /**
     * Panels made here have on-the-fly data sending turned on. The noSendData values are passed
     * through unchanged.
     */
    protected AcquisitionDataEditPanel createAcquisitionDataEditPanel(String... noSendData) {
	AcquisitionDataEditPanel tempPanel = new AcquisitionDataEditPanel(acquisitionDataManager, messageManager,
		noSendData);
	tempPanel.setOnTheFlyDataSendingAllowed(true);
	return tempPanel;
    }

    protected void initMenuBar(String... noSendData) {
	if (menuBar != null) {
	    String editLabel = messageManager.getMessage("fr.ixsario.fusion.Menu.Edit");
	    String helpLabel = messageManager.getMessage("fr.ixsario.fusion.Menu.Help");
	    String editContextLabel = messageManager.getMessage("fr.ixsario.fusion.Menu.Edit.Context");
	    AcquisitionDataEditPanel acquisitionDataEditPanel = createAcquisitionDataEditPanel(noSendData);
	    // The context edit panel, which wraps the acquisition panel and a context file panel,
	    // exists only when both default context resource and file name are known. Otherwise
	    // editPanel stays null, and the methods that use it return null or do nothing.
	    if ((defaultContextDataResource != null) && (defaultContextDataFileName != null)) {
		editPanel = new ContextDataEditPanel(messageManager, applicationId, editContextLabel,
			new ContextDataFileManagementPanel(applicationId, messageManager, acquisitionDataManager,
				defaultContextDataResource, defaultContextDataFileName),
			acquisitionDataEditPanel);
	    } else {
		editPanel = null;
	    }
	    // directoriesPanel is created only here, so registerDirectoryEditor and
	    // unregisterDirectoryEditor depend on this branch having run with a menu bar.
	    directoriesPanel = new DirectoriesPanel(messageManager, applicationId);
	    ImageIcon editIcon = FusionUtils.ICONS.getIcon("fr.ixsario.fusion.Menu.Edit");
	    ImageIcon helpIcon = GUIUtilities.DEFAULT_UTILITIES.getIcon("fr.ixsario.cdma.box.Menu.Help");
	    if (editPanel != null) {
		menuBar.addAction(editLabel, createMenuAction(editPanel));
	    }
	    if (threadConfigurationPanel != null) {
		menuBar.addAction(editLabel, createMenuAction(threadConfigurationPanel));
	    }
	    menuBar.addAction(editLabel, createMenuAction(directoriesPanel));
	    menuBar.setMenuIcon(editLabel, editIcon);
	    // The about action goes under the empty path, which also receives the help icon and help
	    // tooltip.
	    menuBar.addAction("", aboutAction);
	    menuBar.setMenuIcon("", helpIcon);
	    menuBar.setMenuToolTipText("", helpLabel);
	}

    }

    public void addSeparator(String path) {
	if (menuBar != null) {
	    menuBar.addSeparator(path);
	}
    }

    public void addSeparator(String path, String actionName) {
	if (menuBar != null) {
	    menuBar.addSeparator(path, actionName);
	}
    }

    public void setMenuIcon(String path, ImageIcon icon) {
	if (menuBar != null) {
	    menuBar.setMenuIcon(path, icon);
	}
    }

    public void addMenuAction(String path, AbstractAction action) {
	if (menuBar != null) {
	    menuBar.addAction(path, action);
	}
    }

    public void removeItem(String path, String actionName) {
	if (menuBar != null) {
	    menuBar.removeItem(path, actionName);
	}
    }

    /**
     * Returns false when there is no menu bar, as well as when no item matches.
     */
    public boolean hasMenuItem(String path, String actionName) {
	JMenuItem item = null;
	if (menuBar != null) {
	    item = menuBar.getMenuItem(path, actionName);
	}
	return item != null;
    }

    public void setLastItem(String path, String actionName) {
	if (menuBar != null) {
	    menuBar.setLastItem(path, actionName);
	}
    }

    public void removeAcquisitionDataEditPanelAction() {
	if ((menuBar != null) && (editPanel != null)) {
	    // The item is found by the edit panel's title under the localized edit menu label.
	    menuBar.removeItem(messageManager.getMessage("fr.ixsario.fusion.Menu.Edit"), editPanel.getTitle());
	}
    }

    public Action getAction(String actionPath, String actionName) {
	Action action = null;
	if (menuBar != null) {
	    JMenuItem item = menuBar.getMenuItem(actionPath, actionName);
	    if (item != null) {
		action = item.getAction();
	    }
	}
	return action;
    }

    public ParametersDialog getParametersDialog() {
	// Created lazily and then reused. The parent window comes from the menu bar, and the panel
	// manager is the one reachable at first call.
	if (parametersDialog == null) {
	    parametersDialog = new ParametersDialog(WindowUtils.getWindowForComponent(menuBar), messageManager,
		    ObjectUtils.recoverObject(parametersPanelManagerReference), applicationId);
	}
	return parametersDialog;
    }

    public ThreadConfigurationPanel getThreadConfigurationPanel() {
	return threadConfigurationPanel;
    }

    public AbstractDataEditPanel<?> getDataEditPanel() {
	return editPanel == null ? null : editPanel.getDataEditPanel();
    }

    public ContextDataFileManagementPanel getContextDataFileManagementPanel() {
	return editPanel == null ? null : editPanel.getDataFilePanel();
    }

    /**
     * The parameter shadows the editPanel field. A null panel gives a null action. The panel is
     * registered here only while the ParametersPanelManager is still reachable.
     */
    public AbstractAction createMenuAction(ParametersPanel editPanel) {
	AbstractAction action = null;
	if (editPanel != null) {
	    ParametersPanelManager manager = ObjectUtils.recoverObject(parametersPanelManagerReference);
	    if (manager != null) {
		registerParametersPanel(editPanel);
	    }
	    action = new ParametersPanelDisplayAction(editPanel, this);
	}
	return action;
    }

    public void registerDirectoryEditor(CancelableFileBrowserFieldButton editor) {
	directoriesPanel.addEditor(editor);
    }

    public void unregisterDirectoryEditor(CancelableFileBrowserFieldButton editor) {
	directoriesPanel.removeEditor(editor);
    }

    public CancelableFileBrowserFieldButton generateCancelableFileBrowserFieldButton(String title) {
	CancelableFileBrowserFieldButton result = new CancelableFileBrowserFieldButton();
	// directory browser
	result.setBrowserType(2);
	result.setBrowseText(messageManager.getMessage("fr.ixsario.fusion.File.Choose.Directory"));
	result.setBrowseIcon(FusionUtils.ICONS.getIcon("fr.ixsario.fusion.File.Directories"));
	result.setSendButtonVisible(false);
	// A title border is added only for a non-blank title, so "  " leaves the button without a
	// border.
	if ((title != null) && !title.trim().isEmpty()) {
	    result.setBorder(new TitledBorder(null, title, TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
		    GUIUtilities.TITLE_FONT));
	}
	return result;
    }

    public void registerPossibleActionsInIJ() {
	// The default plugins are registered first. Then this object's plugin map is copied into
	// ImageJ's command table; nothing is copied when ImageJ has no command table.
	RoiAndPluginUtil.registerDefaultPlugins();
	// adds own plugins
	if (Menus.getCommands() != null) {
	    Menus.getCommands().putAll(pluginsMap);
	}
    }

}
