/*
 * Builds and maintains the application's menu bar and keeps a command-name to plugin-class table
 * that is merged with ImageJ's own command table. The constructor stores its collaborators and
 * then calls initMenuBar, which creates the edit, directory, image-context and operation-index
 * panels and adds their display actions, the image-mode actions and the About entry under
 * localized menu paths. Later, registerPluginCompatibility records each plugin's command names
 * and, for ImPro plugins that give an action path, adds either a parameters-panel display action,
 * a ROI mode action or a PluginAction wrapping a processor. The operation, processor,
 * parameters-panel and panel-type managers are held weakly and recovered at each use, and work
 * that needs one is skipped when it comes back null. updateImageModeActions rebuilds the mode
 * entries after modes are removed or replaced.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.IImageJPluginListManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.fusion.image.action.OpenAboutAction;
import fr.ixsario.fusion.image.action.ParametersPanelDisplayAction;
import fr.ixsario.fusion.image.action.PluginAction;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.CancelableFileBrowserFieldButton;
import fr.ixsario.fusion.image.view.dialog.ParametersDialog;
import fr.ixsario.fusion.image.view.panel.DirectoriesPanel;
import fr.ixsario.fusion.image.view.panel.ImProEditContextDataPanel;
import fr.ixsario.fusion.image.view.panel.ImageContextExecutorPanel;
import fr.ixsario.fusion.image.view.panel.OperationIndexResetPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.image.view.viewer.tool.IUserEditableImageMode;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.panel.AbstractDataEditPanel;
import fr.ixsario.fusion.view.panel.AcquisitionDataEditPanel;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;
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

import org.jdesktop.swingx.action.AbstractActionExt;

/**
 * Also acts as the IImageJPluginListManager, so ImageJ command lookups see the plugins registered
 * here through getPossiblePlugins and registerPossibleActionsInIJ.
 */
public class MenuBarManager implements IImageJPluginListManager {

    private final QuickMenuBar menuBar;
    private final IContextManager contextManager;
    private final ImProImageViewer imageViewer;
    /**
     * Maps every known command name, aliases included, to the plugin class name. It is a
     * ConcurrentHashMap, so a null command name or class name throws NullPointerException on get
     * or put.
     */
    private final Map<String, String> pluginsMap;
    private final MessageManager messageManager;
    /**
     * Created on the first call to getParametersDialog and reused after that.
     */
    private ParametersDialog parametersDialog;
    private ImProEditContextDataPanel editPanel;
    /**
     * These editors and the panels below are built only by initMenuBar, so they stay null when no
     * menu bar was given.
     */
    private CancelableFileBrowserFieldButton maskDirectoryEditor, macrosDirectoryEditor;
    private CancelableFileBrowserFieldButton userMacrosDirectoryEditor, fitDirectoryEditor, formulaDirectoryEditor,
            userContextDataDirectoryEditor, userFitDirectoryEditor;
    private DirectoriesPanel directoriesPanel;
    private ImageContextExecutorPanel imageContextPanel;
    private final IAcquisitionDataManager menuAcquisitionManager;
    protected final String applicationId;
    private OperationIndexResetPanel operationIndexResetPanel;

    /**
     * Each reference is null when the matching constructor argument was null. Callers recover the
     * referent at each use and skip the dependent work when nothing comes back.
     */
    private final WeakReference<OperationManager> operationManagerReference;
    private final WeakReference<ProcessorManager> processorManagerReference;
    private final WeakReference<ParametersPanelManager> parametersPanelManagerReference;
    private final WeakReference<PanelTypeManager> panelTypeManagerReference;

    private final String applicationName, defaultContextDataResource, defaultContextDataFileName;

    public MenuBarManager(String applicationId, String applicationName, String defaultContextDataResource,
            String defaultContextDataFileName, MessageManager messageManager, ImProImageViewer imageViewer,
            QuickMenuBar menuBar, OperationManager operationManager, ProcessorManager processorManager,
            ParametersPanelManager parametersPanelManager, PanelTypeManager panelTypeManager,
            IAcquisitionDataManager acquisitionDataManager, IContextManager contextManager, String... visibleData) {
        // A null id falls back to a fixed default, so panels and plugins built from it always get
        // a non-null application id.
        this.applicationId = (applicationId == null ? "DataConnectionManagement" : applicationId);
        this.applicationName = applicationName;
        this.defaultContextDataResource = defaultContextDataResource;
        this.defaultContextDataFileName = defaultContextDataFileName;
        pluginsMap = new ConcurrentHashMap<String, String>();
        parametersDialog = null;
        this.messageManager = messageManager;
        this.imageViewer = imageViewer;
        this.menuBar = menuBar;
        this.operationManagerReference = operationManager == null ? null : new WeakReference<OperationManager>(
                operationManager);
        this.processorManagerReference = processorManager == null ? null : new WeakReference<ProcessorManager>(
                processorManager);
        this.parametersPanelManagerReference = parametersPanelManager == null ? null
                : new WeakReference<ParametersPanelManager>(parametersPanelManager);
        this.panelTypeManagerReference = panelTypeManager == null ? null : new WeakReference<PanelTypeManager>(
                panelTypeManager);
        menuAcquisitionManager = acquisitionDataManager;
        this.contextManager = contextManager;
        // Runs last because initMenuBar reads the message manager, image viewer, acquisition and
        // context managers and the manager references set above.
        initMenuBar(visibleData);
    }

    /**
     * Returns the type of the parameters panel created and registered for the plugin, or -1 in
     * every other case: a null plugin, a command already mapped to the same class, a plugin that
     * is not an ImProPlugInFilter, no menu bar, no action path, or a panel-less action.
     */
    public int registerPluginCompatibility(CometePlugInFilter plugin) {
        int panelId = -1;
        if (plugin != null) {
            String commandName = plugin.getCommandName();
            String className = plugin.getClass().getName();
            String formerClassName = pluginsMap.get(commandName);
            // A repeat registration of the same class under the same command does nothing, so menu
            // entries are never added twice. For example, registering plugin class A as "Blur"
            // twice adds its menu action once and returns -1 the second time. A different class
            // under the same command replaces the mapping and adds a new entry.
            if (!ObjectUtils.sameObject(className, formerClassName)) {
                pluginsMap.put(commandName, className);
                if (plugin instanceof ImProPlugInFilter) {
                    ImProPlugInFilter improPlugin = ((ImProPlugInFilter) plugin);
                    // Aliases point to the same class name, so ImageJ can resolve any of them to
                    // this plugin. Only ImProPlugInFilter plugins can declare aliases.
                    if (improPlugin.hasOtherCommandNames()) {
                        String[] otherNames = improPlugin.getOtherCommandNames();
                        if (otherNames != null) {
                            for (String name : otherNames) {
                                pluginsMap.put(name, className);
                            }
                        }
                    }
                    if (menuBar != null) {
                        String actionPath = improPlugin.getActionPath(messageManager);
                        if (actionPath != null) {
                            String actionName = improPlugin.getActionName(messageManager);
                            Icon actionIcon = improPlugin.getActionIcon();
                            ParametersPanel parametersPanel = improPlugin.createEditPanel(applicationId, messageManager);
                            // Without a parameters panel the plugin gets a direct action instead
                            // of a panel display action, and only when it supplies a display name.
                            if (parametersPanel == null) {
                                if (actionName != null) {
                                    // The processor comes from the processor manager first; the
                                    // operation manager's calculator for the same plugin class is
                                    // used only when that gives nothing. If both managers are gone
                                    // or have no match, PluginAction receives a null processor.
                                    ProcessorManager processorManager = ObjectUtils
                                            .recoverObject(processorManagerReference);
                                    IProcessor processor = null;
                                    if (processorManager != null) {
                                        processor = processorManager.getProcessor(improPlugin.getClass());
                                    }
                                    if (processor == null) {
                                        OperationManager operationManager = ObjectUtils
                                                .recoverObject(operationManagerReference);
                                        if (operationManager != null) {
                                            processor = operationManager.getCalculator(improPlugin.getClass());
                                        }
                                    }
                                    // ROI generators supply their own ROI mode action, which goes
                                    // into the menu in place of a PluginAction.
                                    if (processor instanceof RoiGenerator) {
                                        menuBar.addAction(actionPath, ((RoiGenerator) processor).getRoiModeAction());
                                    } else {
                                        menuBar.addAction(actionPath,
                                                new PluginAction(actionName, actionIcon, processor));
                                    }
                                }
                            } else {
                                // The type is read after registration because
                                // registerParametersPanel assigns a fresh type to a panel whose
                                // type is still negative.
                                registerParametersPanel(actionPath, actionName, actionIcon, parametersPanel);
                                panelId = parametersPanel.getType();
                            }
                        }
                    }
                }
            }
        }
        return panelId;
    }

    /**
     * Returns the list of possible plugins based on its command name.
     * 
     * @return A {@link Map} of {@link String}s:<br>
     *         {@link Map#keySet()}: Refers to the possible command names<br>
     *         {@link Map#values()}: Refers to the possible plugin class names
     */
    @Override
    public Map<String, String> getPossiblePlugins() {
        // Builds a new map on each call, so callers may change it without touching ImageJ's table
        // or pluginsMap.
        Map<String, String> possiblePlugins = new HashMap<String, String>();
        if (Menus.getCommands() != null) {
            possiblePlugins.putAll(Menus.getCommands());
        }
        // Copied after ImageJ's commands, so an entry registered here wins over an ImageJ command
        // of the same name.
        possiblePlugins.putAll(pluginsMap);
        return possiblePlugins;
    }

    /**
     * Does nothing unless both the path and the panel are given. The name and icon, when not null,
     * replace those set by the display action, which is added under the given path.
     */
    public void registerParametersPanel(String actionPath, String actionName, Icon actionIcon,
            ParametersPanel parametersPanel) {
        if ((actionPath != null) && (parametersPanel != null)) {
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

    /**
     * Nothing happens when the panel is null or the panel type manager is gone. A negative type
     * counts as unassigned and gets the next free type; an existing type is kept. The panel is
     * then registered with the parameters panel manager when that manager is still alive.
     */
    public void registerParametersPanel(ParametersPanel parametersPanel) {
        PanelTypeManager panelTypeManager = ObjectUtils.recoverObject(panelTypeManagerReference);
        ParametersPanelManager parametersPanelManager = ObjectUtils.recoverObject(parametersPanelManagerReference);
        if ((parametersPanel != null) && (panelTypeManager != null)) {
            if (parametersPanel.getType() < 0) {
                parametersPanel.setType(panelTypeManager.nextType());
            }
            if (parametersPanelManager != null) {
                parametersPanelManager.registerParametersPanel(parametersPanel);
            }
        }
    }

    /**
     * Protected, so subclasses can supply a different acquisition data panel. The panel is allowed
     * to send edited data as it changes.
     */
    protected AcquisitionDataEditPanel createAcquisitionDataEditPanel(String... visibleData) {
        AcquisitionDataEditPanel tempPanel = new AcquisitionDataEditPanel(menuAcquisitionManager, messageManager,
                visibleData);
        tempPanel.setOnTheFlyDataSendingAllowed(true);
        return tempPanel;
    }

    /**
     * Fills four menus in order. Edit gets the context-data, directories and image-context panels
     * and then one entry per image mode with an edit panel. The 2D menu gets a mode submenu with
     * one action per possible mode. Operations gets the index reset panel and a separator. The
     * menu with the empty label gets About, with the help icon and tooltip.
     */
    protected void initMenuBar(String... visibleData) {
        if (menuBar != null) {
            String editLabel = messageManager.getMessage("ImPro.Menu.Edit");
            String helpLabel = messageManager.getMessage("ImPro.Menu.Help");
            String operationLabel = messageManager.getMessage("ImPro.Menu.Operations");
            String menu2DLabel = messageManager.getMessage("ImPro.Menu.2D");
            String modesMenuLabel = messageManager.getMessage("ImPro.Menu.Image.View.Mode");
            String editContextLabel = messageManager.getMessage("ImPro.Menu.Edit.Context");
            AcquisitionDataEditPanel acquisitionDataEditPanel = createAcquisitionDataEditPanel(visibleData);

            // The context panel combines file management for the default context data resource
            // with the acquisition data edit panel built just above.
            editPanel = new ImProEditContextDataPanel(messageManager, editContextLabel,
                    new ContextDataFileManagementPanel(applicationId, messageManager, menuAcquisitionManager,
                            defaultContextDataResource, defaultContextDataFileName), acquisitionDataEditPanel);

            operationIndexResetPanel = new OperationIndexResetPanel(messageManager);

            maskDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Mask.Directory"));
            macrosDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Macro.Directory"));
            userMacrosDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Macro.User.Directory"));
            fitDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Macro.Fit.Directory"));
            userFitDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Macro.UserFit.Directory"));
            formulaDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Operation.Description.Formula.Directory"));
            userContextDataDirectoryEditor = generateCancelableFileBrowserFieldButton(
                    messageManager.getMessage("ImPro.Data.Meta.Export.Directory"));

            // Only the macros, mask and user context-data editors go into the directories panel.
            // The fit, user-fit and formula editors are only exposed through getters.
            directoriesPanel = new DirectoriesPanel(messageManager, macrosDirectoryEditor, maskDirectoryEditor,
                    userContextDataDirectoryEditor);

            imageContextPanel = new ImageContextExecutorPanel(messageManager);

            // The context manager is notified of this panel's image context executor events.
            imageContextPanel.addImageContextExecutorListener(contextManager);

            userFitDirectoryEditor.setVisible(false);
            ImageIcon editIcon = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Edit");
            ImageIcon operationIcon = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Operation");
            ImageIcon helpIcon = GUIUtilities.DEFAULT_UTILITIES.getIcon("Fusion.Menu.Help");
            ImageIcon menu2DIcon = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Image");

            menuBar.addAction(editLabel, createMenuAction(editPanel));
            menuBar.addAction(editLabel, createMenuAction(directoriesPanel));
            menuBar.addAction(editLabel, createMenuAction(imageContextPanel));
            for (String mode : imageViewer.getPossibleImageModes()) {
                // This local variable shadows the editPanel field, which keeps the context data
                // panel.
                ParametersPanel editPanel = imageViewer.getModeEditPanel(mode);
                if (editPanel != null) {
                    menuBar.addAction(editLabel, createMenuAction(editPanel));
                }
            }
            menuBar.setMenuIcon(editLabel, editIcon);
            // Menu paths are joined with '/', so modes sit in a submenu named by the mode label
            // inside the 2D menu.
            String modePath = menu2DLabel + "/" + modesMenuLabel;
            for (String mode : imageViewer.getPossibleImageModes()) {
                menuBar.addAction(modePath, imageViewer.getAction(mode));
            }
            menuBar.setMenuIcon(menu2DLabel, menu2DIcon);
            menuBar.addAction(operationLabel, createMenuAction(operationIndexResetPanel));
            menuBar.setMenuIcon(operationLabel, operationIcon);
            menuBar.addSeparator(operationLabel);
            menuBar.addAction("", new OpenAboutAction(messageManager, applicationName));
            menuBar.setMenuIcon("", helpIcon);
            menuBar.setMenuToolTipText("", helpLabel);
        }
    }

    /**
     * Removes the given modes' edit and mode entries and unregisters them from the viewer. It then
     * re-registers each remaining mode so its refreshed action is re-added at the end of the mode
     * submenu, and makes sure each mode edit panel appears in the Edit menu. A null argument only
     * refreshes the remaining modes.
     */
    public void updateImageModeActions(IImageMode... modesToRemove) {
        String editLabel = messageManager.getMessage("ImPro.Menu.Edit");
        String menu2DLabel = messageManager.getMessage("ImPro.Menu.2D");
        String modesMenuLabel = messageManager.getMessage("ImPro.Menu.Image.View.Mode");
        String modePath = menu2DLabel + "/" + modesMenuLabel;
        if (modesToRemove != null) {
            for (IImageMode mode : modesToRemove) {
                // Only user-editable modes have an edit panel entry to remove, matched by the
                // panel title.
                if (mode instanceof IUserEditableImageMode) {
                    IUserEditableImageMode editableMode = (IUserEditableImageMode) mode;
                    ParametersPanel panel = editableMode.getEditPanel();
                    if (panel != null) {
                        menuBar.removeItem(editLabel, panel.getTitle());
                    }
                }
                menuBar.removeItem(modePath, mode.getActionName());
                imageViewer.unregisterMode(mode.getActionCommand());
            }
        }
        // Saved before the loop because unregistering and re-registering modes can change the
        // viewer's current mode. It is restored at the end.
        String selectedMode = imageViewer.getImageMode();
        for (String modeName : imageViewer.getPossibleImageModes()) {
            IImageMode mode = imageViewer.recoverMode(modeName);
            AbstractActionExt action = imageViewer.getAction(modeName);
            // A mode without an action is not re-registered, but its edit panel is still checked
            // below.
            if (action != null) {
                menuBar.removeItem(modePath, action.getName());
                imageViewer.unregisterMode(modeName);
                imageViewer.registerMode(mode);
                // The action is fetched again after re-registration, since registerMode may build
                // a new action object.
                action = imageViewer.getAction(modeName);
                menuBar.addAction(modePath, action);
            }
            ParametersPanel editPanel = imageViewer.getModeEditPanel(modeName);
            if (editPanel != null) {
                JMenuItem item = menuBar.getMenuItem(editLabel, editPanel.getTitle());
                if (item == null) {
                    menuBar.addAction(editLabel, createMenuAction(editPanel));
                } else {
                    // An entry already present is moved to the end, so mode edit panels follow the
                    // fixed Edit items in the viewer's mode order.
                    menuBar.setLastItem(editLabel, editPanel.getTitle());
                }
            }
        }
        imageViewer.setImageMode(selectedMode);
    }

    /**
     * Removes the context data entry from the Edit menu by its title. editPanel exists whenever
     * the menu bar is non-null, because initMenuBar builds it in that case.
     */
    public void removeAcquisitionDataEditPanelAction() {
        if (menuBar != null) {
            menuBar.removeItem(messageManager.getMessage("ImPro.Menu.Edit"), editPanel.getTitle());
        }
    }

    /**
     * Returns null when no item matches the path and label, or when the item has no action.
     */
    public Action getAction(String actionPath, String actionName) {
        Action action = null;
        JMenuItem item = menuBar.getMenuItem(actionPath, actionName);
        if (item != null) {
            action = item.getAction();
        }
        return action;
    }

    /**
     * The About entry is looked up in the empty-label menu by its formatted title, the one
     * OpenAboutAction is expected to use. A null result is passed through by the cast.
     */
    public OpenAboutAction getAboutAction() {
        return (OpenAboutAction) getAction("", String.format(messageManager.getMessage("ImPro.About"), applicationName));
    }

    /**
     * The dialog's owner is the window holding the menu bar, found on the first call. Later
     * changes to that window or to the manager reference do not affect the cached dialog.
     */
    public ParametersDialog getParametersDialog() {
        if (parametersDialog == null) {
            parametersDialog = new ParametersDialog(WindowUtils.getWindowForComponent(menuBar), messageManager,
                    ObjectUtils.recoverObject(parametersPanelManagerReference));
        }
        return parametersDialog;
    }

    /**
     * Returns null for a null panel. The panel is registered only when the parameters panel
     * manager is still alive; registerParametersPanel also needs the panel type manager before it
     * assigns a type.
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

    /**
     * Needs initMenuBar to have built directoriesPanel, which happens only with a non-null menu
     * bar.
     */
    public void disableUserMacroDirectoryChooser() {
        directoriesPanel.remove(userMacrosDirectoryEditor);
    }

    /**
     * Adds an extra editor to the directories panel from the Edit menu; same precondition as
     * above.
     */
    public void registerDirectoryEditor(CancelableFileBrowserFieldButton editor) {
        directoriesPanel.addEditor(editor);
    }

    /**
     * Each editor picks directories only, hides its send button, and gets a titled border only
     * when the title has non-blank text.
     */
    public CancelableFileBrowserFieldButton generateCancelableFileBrowserFieldButton(String title) {
        CancelableFileBrowserFieldButton result = new CancelableFileBrowserFieldButton();
        // 2: directories only
        result.setBrowserType(2);
        result.setBrowseText(messageManager.getMessage("ImPro.File.Choose.Directory"));
        result.setBrowseIcon(ImProUtils.GUI_UTILITIES.getIcon("ImPro.File.Directories"));
        result.setSendButtonVisible(false);
        if ((title != null) && !title.trim().isEmpty()) {
            result.setBorder(
                    new TitledBorder(null, title, TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT));
        }
        return result;
    }

    @Override
    public void registerPossibleActionsInIJ() {
        // ImageJ's default plugins are registered first. Then every mapping here is copied into
        // ImageJ's command table, overriding commands with the same name.
        RoiAndPluginUtil.registerDefaultPlugins();
        if (Menus.getCommands() != null) {
            Menus.getCommands().putAll(pluginsMap);
        }
    }

    /**
     * Exposed only as IFileTarget. This and the other getters return null when no menu bar was
     * given, since the editors are then never built.
     */
    public IFileTarget getMaskDirectoryEditor() {
        return maskDirectoryEditor;
    }

    public IFileTarget getMacrosDirectoryEditor() {
        return macrosDirectoryEditor;
    }

    public IFileTarget getUserMacrosDirectoryEditor() {
        return userMacrosDirectoryEditor;
    }

    public CancelableFileBrowserFieldButton getFitDirectoryEditor() {
        return fitDirectoryEditor;
    }

    public CancelableFileBrowserFieldButton getFormulaDirectoryEditor() {
        return formulaDirectoryEditor;
    }

    public CancelableFileBrowserFieldButton getUserFitDirectoryEditor() {
        return userFitDirectoryEditor;
    }

    public CancelableFileBrowserFieldButton getUserContextDataDirectoryEditor() {
        return userContextDataDirectoryEditor;
    }

    /**
     * Delegates to the context edit panel built in initMenuBar.
     */
    public AbstractDataEditPanel<?> getDataEditPanel() {
        return editPanel.getDataEditPanel();
    }

    public OperationIndexResetPanel getOperationIndexResetPanel() {
        return operationIndexResetPanel;
    }

    /**
     * Delegates to the same context edit panel, giving its file management part.
     */
    public ContextDataFileManagementPanel getContextDataFileManagementPanel() {
        return editPanel.getDataFilePanel();
    }

    /**
     * The executor panel whose events go to the context manager.
     */
    public ImageContextExecutorPanel getImageContextPanel() {
        return imageContextPanel;
    }
}
