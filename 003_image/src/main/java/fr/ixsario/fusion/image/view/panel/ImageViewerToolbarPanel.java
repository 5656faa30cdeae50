/*
 * Builds a toolbar for an image viewer out of buttons, grouped combo boxes of menu items and the
 * viewer's axis panels, each wired to an action the viewer already owns. The constructor sets the
 * layout, adds undo and redo, sizes those buttons, adds the grouped tools, and then puts the image
 * mode buttons at the front. Each item built through createMenuItem or updateButton records its
 * name with an action id and a viewer container in two maps, and this panel listens for it being
 * shown or hidden. When that happens, treatVisibility shows or hides the viewer's own menu entries
 * for the same action. setSelected enables or disables every tool, except actions placed on the
 * ignore list.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.action.CircleRoiAction;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.view.component.VisibleQuickClickComboBox;
import fr.ixsario.fusion.view.ui.DarkBlueMetalToggleButtonUI;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicBorders;

/**
 * An {@link AbstractHidablePanel} designed to contain tools of a {@link ImProImageViewer}.
 * 
 */
public class ImageViewerToolbarPanel extends AbstractHidablePanel implements IBooleanTarget, ComponentListener {

    private static final long serialVersionUID = -4500552697447477406L;

    /**
     * Names given to toolbar components with setName; they are also the keys of the two lookup
     * maps and the entries that getHidableComponents returns.
     */
    public static final String SHOW_BEAM_CENTER_NAME = "ShowBeamCenter";
    public static final String ALLOW_BEAM_CENTER_BY_CLICK_NAME = "AllowBeamCenterByClick";

    public static final String RECTANGLE_ROI_NAME = "RectangleRoi";
    public static final String OVAL_ROI_NAME = "OvalRoi";
    public static final String POLYGON_ROI_NAME = "PolygonRoi";
    public static final String FREE_ROI_NAME = "FreeRoi";
    public static final String POINT_ROI_NAME = "PointRoi";
    public static final String LINE_ROI_NAME = "LineRoi";
    public static final String WAND_ROI_NAME = "WandRoi";
    public static final String BEAM_CIRCLE_ROI_NAME = "BeamCircleRoi";
    public static final String SELECTION_MODE_NAME = "SelectionMode";
    public static final String PAN_MODE_NAME = "PanMode";
    public static final String AND_ROI_NAME = "AndRoi";
    public static final String OR_ROI_NAME = "OrRoi";
    public static final String SUBTRACT_ROI_NAME = "SubstractRoi";
    public static final String XOR_ROI_NAME = "XorRoi";
    public static final String DELETE_ROI_NAME = "DeleteRoi";
    public static final String DELETE_ALL_ROI_NAME = "DeleteAllRoi";
    public static final String INNER_ROI_NAME = "InnerRoi";
    public static final String OUTER_ROI_NAME = "OuterRoi";
    public static final String INVALIDATE_ROI_NAME = "InvalidateRoi";
    public static final String SET_MASK_NAME = "SetMask";
    public static final String ADD_MASK_NAME = "AddMask";
    public static final String THRESHOLD_MASK_NAME = "ThresholdMask";
    public static final String REMOVE_FROM_MASK_NAME = "RemoveMask";
    public static final String CLEAR_MASK_NAME = "ClearMask";
    public static final String SAVE_MASK_NAME = "SaveMask";
    public static final String LOAD_MASK_NAME = "LoadMask";
    public static final String LOAD_MASK_ADD_NAME = "LoadMaskAdd";
    public static final String SHOW_TABLE_NAME = "ShowTable";
    public static final String ZOOM_NAME = "Zoom";
    public static final String UNZOOM_NAME = "Unzoom";
    public static final String FOCUS_NAME = "5%-95%Focus";
    public static final String BEAM_CENTER_COLOR_NAME = "BeamCenterColor";
    public static final String ROI_COLOR_NAME = "RoiColor";
    public static final String MASK_COLOR_NAME = "MaskColor";
    public static final String SECTOR_COLOR_NAME = "SectorColor";
    public static final String SNAPSHOT_NAME = "Snapshot";
    public static final String PRINT_NAME = "Print";
    public static final String UNDO_NAME = "Undo";
    public static final String REDO_NAME = "Redo";
    public static final String FIT_SIZE_NAME = "FitMaxSize";
    public static final String NEW_SECTOR_NAME = "NewSector";
    public static final String EDIT_SECTOR_NAME = "EditSector";
    public static final String REMOVE_SECTOR_NAME = "RemoveSector";
    public static final String X_AXIS_FORMAT_NAME = "xAxisFormat";
    public static final String Y_AXIS_FORMAT_NAME = "yAxisFormat";

    // Category components
    public static final String ROI_CATEGORY = "Category:ROI";
    public static final String IMAGE_RECT_CATEGORY = "Category:ImageRect";
    public static final String ZOOM_CATEGORY = "Category:Zoom";
    public static final String ROI_COMBINATION_CATEGORY = "Category:ROICombination";
    public static final String ROI_VALIDATION_CATEGORY = "Category:ROIValidation";
    public static final String MASK_CATEGORY = "Category:Mask";
    public static final String SECTOR_CATEGORY = "Category:Sector";
    public static final String COLOR_CATEGORY = "Category:Color";
    public static final String SNAPSHOT_CATEGORY = "Category:Snapshot";
    public static final String PONI_CATEGORY = "Category:PONI";

    /**
     * Actions that setSelected must leave alone; every read and write synchronizes on the list
     * itself.
     */
    private final List<Action> actionsToIgnore;
    private final JPanel toolsPanel;
    private JButton undoButton, redoButton;
    private CircleRoiAction circleRoiAction;
    private final ImProImageViewer imageViewer;
    /**
     * Maps a component name to the viewer container (menu or popup) whose entries should follow
     * that component's visibility; names registered with a null container have no entry.
     */
    private final Map<String, Container> imageContainerMap;
    /**
     * Maps a component name to the id of the viewer action it triggers; treatVisibility uses that
     * id to find the matching entries in the container from imageContainerMap.
     */
    private final Map<String, String> imageActionMap;

    /**
     * Order matters: toolsPanel must exist before initLayout, because setUseFlowLayout removes it
     * and adds it again. initComponents must run before the last call, which hides the point-mode
     * entry in the viewer's selection menu. That menu is itself hidden when no visible entry
     * remains, although the toolbar keeps its own point ROI item.
     */
    public ImageViewerToolbarPanel(final MessageManager messageManager, ImProImageViewer imageViewer) {
        super(messageManager);
        this.imageViewer = imageViewer;
        toolsPanel = new JPanel();
        actionsToIgnore = new ArrayList<Action>();
        imageContainerMap = new HashMap<String, Container>();
        imageActionMap = new HashMap<String, String>();
        initLayout();
        initComponents();
        treatVisibility(false, imageViewer.getSelectionMenu(), "ModePointAction");
    }

    /**
     * Returns the {@link CircleRoiAction} used to create a Circle ROI on this
     * {@link ImageViewerToolbarPanel}
     * 
     * @return A {@link CircleRoiAction}
     */
    public CircleRoiAction getCircleRoiAction() {
        return circleRoiAction;
    }

    /**
     * The undo button is created first because its preferred size is the reference that
     * initMainTools and addImageModeButtons both use.
     */
    private void initComponents() {
        this.setBackground(ImProUtils.IMAGE_COLOR);
        toolsPanel.add(ImProUtils.createShortGap());
        undoButton = imageViewer.createUndoButton(this);
        updateButton(undoButton, UNDO_NAME, "UndoAction", imageViewer.getActionMenu());
        // The button is enabled explicitly after updateButton has set its name, margin, background
        // and map entries.
        undoButton.setEnabled(true);
        redoButton = imageViewer.createRedoButton(this);
        updateButton(redoButton, REDO_NAME, "RedoAction", imageViewer.getActionMenu());
        redoButton.setEnabled(true);
        toolsPanel.add(undoButton);
        toolsPanel.add(redoButton);
        toolsPanel.add(ImProUtils.createShortGap());
        // At this point toolsPanel holds only the gaps and the undo and redo buttons, so only
        // those are resized. Tools added later keep their own sizes.
        initMainTools();
        initImageViewerTools();
        // Must come last, since the mode buttons are sized against the undo button and inserted
        // ahead of everything already in the panel.
        addImageModeButtons();
    }

    /**
     * Adds Image mode buttons at the beginning of the tools
     */
    protected void addImageModeButtons() {
        List<String> modes = imageViewer.getPossibleImageModes();
        AbstractButton modeButton;
        String mode;
        // The loop walks the list backwards and inserts each button at index 0, so the buttons end
        // up in list order. For modes [A, B, C], C goes in first, then B before it, then A, which
        // gives A, B, C, followed by the leading gap.
        for (int i = modes.size() - 1; i >= 0; i--) {
            mode = modes.get(i);
            modeButton = imageViewer.getContainerFactory().createButton(imageViewer.getAction(mode), this);
            modeButton.setUI(new DarkBlueMetalToggleButtonUI());
            modeButton.setName(mode);
            modeButton.setBackground(this.getBackground());
            modeButton.setMargin(ImProUtils.BUTTON_MARGIN);
            modeButton.setBorder(new BasicBorders.RadioButtonBorder(ImProUtils.IMAGE_DARK_BORDER_COLOR, Color.BLACK,
                    ImProUtils.IMAGE_BORDER_COLOR, Color.WHITE));
            // Only the button for the viewer's current image mode starts selected.
            if (ObjectUtils.sameObject(mode, imageViewer.getImageMode())) {
                modeButton.setSelected(true);
            }
            // set a preferred size to avoid resizing images when changing image
            // visualization mode
            Dimension refSize = undoButton.getPreferredSize();
            // The button is only widened or heightened, never shrunk. A 20x18 mode button next to
            // a 24x24 undo button becomes 24x24, and a 30x18 one becomes 30x24; the preferred size
            // is only set when a dimension changed.
            boolean change = false;
            Dimension preferredSize = modeButton.getPreferredSize();
            int width = preferredSize.width;
            int height = preferredSize.height;
            if (width < refSize.width) {
                width = refSize.width;
                change = true;
            }
            if (height < refSize.height) {
                height = refSize.height;
                change = true;
            }
            if (change) {
                modeButton.setPreferredSize(new Dimension(width, height));
            }
            toolsPanel.add(modeButton, 0);
        }
    }

    /**
     * Remove Image mode buttons
     */
    protected void cleanImageModeButtons() {
        // Removes the leading run of buttons, which addImageModeButtons placed at the front, and
        // stops at the first component that is not an AbstractButton. This relies on that run
        // being followed by a non-button, as the short gap added first in initComponents is meant
        // to be; otherwise later buttons would be removed too.
        List<AbstractButton> toRemove = new ArrayList<AbstractButton>();
        for (Component comp : toolsPanel.getComponents()) {
            if (comp instanceof AbstractButton) {
                toRemove.add((AbstractButton) comp);
            } else {
                break;
            }
        }
        for (AbstractButton button : toRemove) {
            FusionUtils.safelyRemoveFromParent(button);
        }
        toRemove.clear();
    }

    /**
     * Update the Image mode button group
     */
    public void updateImageModeButtons() {
        // Rebuilds the mode buttons, for instance after the viewer's list of modes or its current
        // mode has changed, so the new buttons match the current list and selection.
        cleanImageModeButtons();
        addImageModeButtons();
    }

    /**
     * Initializes main tools: equalize all of them
     */
    private void initMainTools() {
        for (Component comp : toolsPanel.getComponents()) {
            if (comp instanceof AbstractButton) {
                Dimension prefSize = comp.getPreferredSize();
                Dimension refSize = undoButton.getPreferredSize();
                // Each button takes, per dimension, the larger of its own size and the undo
                // button's. The minimum size is set to the same value so that the box layout
                // cannot make it smaller.
                comp.setPreferredSize(new Dimension(Math.max(prefSize.width, refSize.width), Math.max(prefSize.height,
                        refSize.height)));
                comp.setMinimumSize(comp.getPreferredSize());
            }
        }
    }

    @Override
    public void revalidate() {
        // toolsPanel is final but still null while the superclass constructor runs, so this check
        // keeps a revalidate call made then from failing.
        if (toolsPanel != null) {
            Component[] components = toolsPanel.getComponents();
            if (components != null) {
                // Child components are revalidated first, then toolsPanel, then this panel through
                // super, so the layout is recomputed from the innermost components outward.
                for (Component comp : components) {
                    if (comp instanceof JComponent) {
                        ((JComponent) comp).revalidate();
                    }
                }
            }
            toolsPanel.revalidate();
        }
        super.revalidate();
    }

    /**
     * Creates a {@link JMenuItem} using an action from the {@link ImProImageViewer}
     * 
     * @param itemName The name of the item
     * @param actionId The id of the action
     * @param imageContainer The Container in which the action is
     * @return A {@link JMenuItem}
     */
    protected JMenuItem createMenuItem(String itemName, String actionId, Container imageContainer) {
        // The component listener lets componentShown and componentHidden mirror this item's
        // visibility into the viewer. The action id is always recorded, but the container only
        // when one is given. Items built with a null container (Unzoom and the beam center items)
        // therefore never change any viewer entry, and a repeated name replaces the earlier
        // mapping.
        JMenuItem item = imageViewer.getContainerFactory().createMenuItem(imageViewer.getAction(actionId), this);
        item.setName(itemName);
        item.addComponentListener(this);
        imageActionMap.put(itemName, actionId);
        if (imageContainer != null) {
            imageContainerMap.put(itemName, imageContainer);
        }
        return item;
    }

    /**
     * Puts the text to the left of the icon, 5 pixels apart, matches the panel background, and
     * removes the border and margin so that the item sits flat inside the toolbar.
     */
    protected void updateCheckBoxMenuItem(JMenuItem item) {
        item.setIconTextGap(5);
        item.setHorizontalTextPosition(JMenuItem.LEFT);
        item.setBackground(getBackground());
        item.setBorder(null);
        item.setMargin(new Insets(0, 0, 0, 0));
    }

    private void initImageViewerTools() {
        // The circle ROI action is built here rather than taken from the viewer;
        // getCircleRoiAction exposes it.
        circleRoiAction = new CircleRoiAction(messageManager, imageViewer);
        circleRoiAction.putValue(Action.SHORT_DESCRIPTION,
                messageManager.getMessage("ImPro.Image.CircleRoi.New"));
        VisibleQuickClickComboBox roisComboBox = new VisibleQuickClickComboBox();
        roisComboBox.setName(ROI_CATEGORY);
        JMenuItem roisRectangle = createMenuItem(RECTANGLE_ROI_NAME, "ModeRectangleAction",
                imageViewer.getSelectionMenu());
        JMenuItem roisOval = createMenuItem(OVAL_ROI_NAME, "ModeEllipseAction",
                imageViewer.getSelectionMenu());
        JMenuItem roisPolygon = createMenuItem(POLYGON_ROI_NAME, "ModePolygonAction",
                imageViewer.getSelectionMenu());
        JMenuItem roisFree = createMenuItem(FREE_ROI_NAME, "ModeFreeHandAction",
                imageViewer.getSelectionMenu());
        JMenuItem roisLine = createMenuItem(LINE_ROI_NAME, "ModeLineAction",
                imageViewer.getSelectionMenu());
        JMenuItem roisOneClick = createMenuItem(WAND_ROI_NAME, "ModeWandAction",
                imageViewer.getSelectionMenu());
        // Unlike the other entries, this item is not built through createMenuItem, so it has no
        // map entries and no component listener. Hiding it does not change any viewer menu.
        JMenuItem circleRoi = new JMenuItem(circleRoiAction);
        circleRoi.setName(BEAM_CIRCLE_ROI_NAME);
        JMenuItem roisDeleteSelected = createMenuItem(DELETE_ROI_NAME, "DeleteSelectedRoisAction",
                imageViewer.getActionMenu());
        JMenuItem roisDeleteAll = createMenuItem(DELETE_ALL_ROI_NAME, "DeleteAllRoisAction",
                imageViewer.getActionMenu());
        JMenuItem roisPoint = createMenuItem(POINT_ROI_NAME, "ModePointAction",
                imageViewer.getSelectionMenu());
        // The order of the list passed here, not the order of creation, sets the order of the
        // entries; the point item is placed after the polygon item.
        roisComboBox.addItems(
                new JMenuItem[] { roisRectangle, roisOval, roisPolygon, roisPoint, roisFree, roisLine, roisOneClick,
                        circleRoi, roisDeleteSelected, roisDeleteAll });

        // Choose the image mode
        VisibleQuickClickComboBox imComboBox = new VisibleQuickClickComboBox();
        imComboBox.setName(IMAGE_RECT_CATEGORY);
        JMenuItem imSelectionMode = createMenuItem(SELECTION_MODE_NAME, "ModeSelectionAction",
                imageViewer.getSelectionMenu());
        JMenuItem imPanMode = createMenuItem(PAN_MODE_NAME, "ModePanAction",
                imageViewer.getSelectionMenu());
        imComboBox.addItems(new JMenuItem[] { imSelectionMode, imPanMode });

        // Zoom in the image, unzoom, and set
        // focus values to 5% and 95%
        VisibleQuickClickComboBox zoomComboBox = new VisibleQuickClickComboBox();
        zoomComboBox.setName(ZOOM_CATEGORY);
        JMenuItem zoomZoom = createMenuItem(ZOOM_NAME, "ModeZoomAction",
                imageViewer.getSelectionMenu());
        JMenuItem zoomUnzoom = createMenuItem(UNZOOM_NAME, "UnZoomAction", null);
        zoomComboBox.addItems(new JMenuItem[] { zoomZoom, zoomUnzoom });
        // The focus toggle comes from the viewer and gets the same toggle look as the mode
        // buttons. It is registered through updateButton so that its visibility follows the
        // selection menu entry for the focus mode.
        JToggleButton zoomFocus = imageViewer.createFocusButton(this);
        zoomFocus.setUI(new DarkBlueMetalToggleButtonUI());
        updateButton(zoomFocus, FOCUS_NAME, "ModeFocusAction", imageViewer.getSelectionMenu());

        // Combine Rois
        VisibleQuickClickComboBox combineRoisComboBox = new VisibleQuickClickComboBox();
        combineRoisComboBox.setName(ROI_COMBINATION_CATEGORY);
        JMenuItem roiActionsOr = createMenuItem(OR_ROI_NAME, "OrSelectedRoisAction", imageViewer.getActionMenu());
        JMenuItem roiActionsAnd = createMenuItem(AND_ROI_NAME, "AndSelectedRoisAction", imageViewer.getActionMenu());
        JMenuItem roiActionsNot = createMenuItem(SUBTRACT_ROI_NAME, "NotSelectedRoisAction", imageViewer.getActionMenu());
        JMenuItem roiActionsXor = createMenuItem(XOR_ROI_NAME, "XorSelectedRoisAction", imageViewer.getActionMenu());
        combineRoisComboBox.addItems(new JMenuItem[] { roiActionsOr, roiActionsAnd, roiActionsNot, roiActionsXor });

        // Table visualization
        JButton showXY = imageViewer.createShowTableButton(this);
        // The table button is tied to the viewer's popup menu rather than to one of its menus.
        updateButton(showXY, SHOW_TABLE_NAME, "ShowTableAction", imageViewer.getPopupMenu());

        // ROI validation
        VisibleQuickClickComboBox validateRoiComboBox = new VisibleQuickClickComboBox();
        validateRoiComboBox.setName(ROI_VALIDATION_CATEGORY);
        JMenuItem roiActionsValidateIn = createMenuItem(INNER_ROI_NAME, "InnerRoisAction", imageViewer.getActionMenu());
        JMenuItem roiActionsValidateOut = createMenuItem(OUTER_ROI_NAME, "OuterRoisAction", imageViewer.getActionMenu());
        JMenuItem invalidateRoi = createMenuItem(INVALIDATE_ROI_NAME, "InvalidateRoisAction", imageViewer.getActionMenu());
        validateRoiComboBox.addItems(new JMenuItem[] { roiActionsValidateIn, roiActionsValidateOut, invalidateRoi });

        // Mask managing
        VisibleQuickClickComboBox maskComboBox = new VisibleQuickClickComboBox();
        maskComboBox.setName(MASK_CATEGORY);
        JMenuItem maskSet = createMenuItem(SET_MASK_NAME, "SetAsMaskAction", imageViewer.getActionMenu());
        JMenuItem maskAdd = createMenuItem(ADD_MASK_NAME, "AddToMaskAction", imageViewer.getActionMenu());
        JMenuItem maskRemove = createMenuItem(REMOVE_FROM_MASK_NAME, "RemoveFromMaskAction",
                imageViewer.getActionMenu());
        JMenuItem maskClear = createMenuItem(CLEAR_MASK_NAME, "ClearMaskAction", imageViewer.getActionMenu());
        JMenuItem maskSave = createMenuItem(SAVE_MASK_NAME, "SaveMaskAction", imageViewer.getActionMenu());
        JMenuItem maskLoad = createMenuItem(LOAD_MASK_NAME, "LoadMaskAction", imageViewer.getActionMenu());
        JMenuItem maskLoadAdd = createMenuItem(LOAD_MASK_ADD_NAME, "LoadMaskAddAction",
                imageViewer.getActionMenu());
        maskComboBox.addItems(
                new JMenuItem[] { maskSet, maskAdd, maskRemove, maskClear, maskSave, maskLoad, maskLoadAdd });

        // Save how the Viewer looks like
        VisibleQuickClickComboBox saveComboBox = new VisibleQuickClickComboBox();
        saveComboBox.setName(SNAPSHOT_CATEGORY);
        JMenuItem saveSnapshot = createMenuItem(SNAPSHOT_NAME, "SnapshotAction", imageViewer.getPopupMenu());
        JMenuItem savePrint = createMenuItem(PRINT_NAME, "PrintAction", imageViewer.getPopupMenu());
        saveComboBox.addItems(new JMenuItem[] { saveSnapshot, savePrint });

        // Sector managing
        VisibleQuickClickComboBox sectorComboBox = new VisibleQuickClickComboBox();
        sectorComboBox.setName(SECTOR_CATEGORY);
        JMenuItem sectorNew = createMenuItem(NEW_SECTOR_NAME, "NewSectorAction", imageViewer.getActionMenu());
        JMenuItem sectorEdit = createMenuItem(EDIT_SECTOR_NAME, "EditSectorAction", imageViewer.getActionMenu());
        JMenuItem sectorRemove = createMenuItem(REMOVE_SECTOR_NAME, "DeleteSectorAction", imageViewer.getActionMenu());
        sectorComboBox.addItems(new JMenuItem[] { sectorNew, sectorEdit, sectorRemove });

        // Colors managing
        VisibleQuickClickComboBox colorComboBox = new VisibleQuickClickComboBox();
        colorComboBox.setName(COLOR_CATEGORY);
        JMenuItem colorRois = createMenuItem(ROI_COLOR_NAME, "DisplayRoiColorsMenuAction",
                imageViewer.getColorMenu());
        JMenuItem colorMask = createMenuItem(MASK_COLOR_NAME, "SetMaskColorAction", imageViewer.getColorMenu());
        JMenuItem colorBeamPosition = createMenuItem(BEAM_CENTER_COLOR_NAME, "SetBeamPositionColorAction",
                imageViewer.getColorMenu());
        JMenuItem colorSector = createMenuItem(SECTOR_COLOR_NAME, "DisplaySectorColorsMenuAction",
                imageViewer.getColorMenu());
        colorComboBox.addItems(new JMenuItem[] { colorRois, colorMask, colorBeamPosition, colorSector });

        // PONI settings
        VisibleQuickClickComboBox poniSettingsComboBox = new VisibleQuickClickComboBox();
        poniSettingsComboBox.setName(PONI_CATEGORY);
        // Both beam center items are registered with a null container, so showing or hiding them
        // changes nothing in the viewer.
        JMenuItem showBeamCenter = createMenuItem(SHOW_BEAM_CENTER_NAME, "DisplayBeamCenterAction", null);
        JMenuItem allowBeamCenterClick = createMenuItem(ALLOW_BEAM_CENTER_BY_CLICK_NAME,
                "AllowBeamCenterByClickAction", null);
        poniSettingsComboBox.addItems(new JMenuItem[] { showBeamCenter, allowBeamCenterClick });

        // Fit max action
        JMenuItem fitMaxSizeItem = createMenuItem(FIT_SIZE_NAME, "FitMaxAction",
                imageViewer.getPopupMenu());
        // This item is added to the toolbar on its own instead of inside a combo box, so it gets
        // flat styling with the text before the icon.
        updateCheckBoxMenuItem(fitMaxSizeItem);

        // Format the axes of the viewer
        JPanel xAxisFormat = imageViewer.getXAxisPanel();
        xAxisFormat.setName(X_AXIS_FORMAT_NAME);
        JPanel yAxisFormat = imageViewer.getYAxisPanel();
        yAxisFormat.setName(Y_AXIS_FORMAT_NAME);

        // The add order here sets the left-to-right order of the toolbar, and short gaps separate
        // the groups.
        toolsPanel.add(poniSettingsComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(fitMaxSizeItem);
        toolsPanel.add(roisComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(imComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(zoomComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(zoomFocus);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(combineRoisComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(validateRoiComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(maskComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(sectorComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(saveComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(showXY);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(colorComboBox);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(xAxisFormat);
        toolsPanel.add(ImProUtils.createShortGap());
        toolsPanel.add(yAxisFormat);
    }

    /**
     * The action id and container are recorded only when non-null. The component listener is added
     * in every case, so a button without a map entry still triggers treatVisibility, which then
     * finds no container and does nothing.
     */
    private void updateButton(AbstractButton button, String name, String actionId, Container container) {
        button.setName(name);
        button.setMargin(BUTTON_MARGIN);
        button.setBackground(getBackground());
        button.addComponentListener(this);
        if (actionId != null) {
            imageActionMap.put(name, actionId);
        }
        if (container != null) {
            imageContainerMap.put(name, container);
        }
    }

    private void initLayout() {
        // A horizontal box layout is the default; callers can switch to the vertical flow layout
        // afterwards.
        setUseFlowLayout(false);
    }

    /**
     * Returns tools of this {@link ImageViewerToolbarPanel}
     * 
     * @return A {@link Component} array
     */
    @Override
    public Component[] getTools() {
        return toolsPanel.getComponents();
    }

    /**
     * Choose if one wants to keep a flow layout (actually, it uses a vertical flow layout)
     * 
     * @param flowLayout Whether to use a flow layout.
     */
    public void setUseFlowLayout(boolean flowLayout) {
        // toolsPanel is removed and added again because its position constraint changes along with
        // its layout. The vertical flow fills the center, while the horizontal box is placed at
        // the west edge so the tools keep their preferred widths and stay left-aligned.
        remove(toolsPanel);
        if (flowLayout) {
            toolsPanel.setLayout(new VerticalFlowLayout(0, 0, 3));
            add(toolsPanel, BorderLayout.CENTER);
        } else {
            toolsPanel.setLayout(new BoxLayout(toolsPanel, BoxLayout.X_AXIS));
            add(toolsPanel, BorderLayout.WEST);
        }
        revalidate();
    }

    /**
     * Prevents this {@link ImageViewerToolbarPanel} to disable a given {@link Action} when
     * {@link #setSelected(boolean)} is called.
     * 
     * @param action the {@link Action} to ignore.
     */
    public void ignoreAction(Action action) {
        // A null action is ignored, and an action already on the list is not added again, so the
        // list holds no duplicates.
        if (action != null) {
            synchronized (actionsToIgnore) {
                if (!actionsToIgnore.contains(action)) {
                    actionsToIgnore.add(action);
                }
            }
        }
    }

    /**
     * Removes an ignored {@link Action} from the action to ignore list. See {@link #ignoreAction(Action)}.
     * 
     * @param action the {@link Action} to be potentially managed by {@link #setSelected(boolean)}.
     */
    public void doNotIgnoreAction(Action action) {
        // Removing an action that is not on the list, or a null action, leaves the list unchanged.
        if (action != null) {
            synchronized (actionsToIgnore) {
                actionsToIgnore.remove(action);
            }
        }
    }

    /**
     * Returns whether an {@link Action} is to be ignored by this {@link ImageViewerToolbarPanel} to disable a given
     * {@link Action} when {@link #setSelected(boolean)} is called.
     * See {@link #ignoreAction(Action)}.
     * 
     * @param action The {@link Action} to test.
     * @return A <code>boolean</code> value.
     */
    public boolean isIgnoredAction(Action action) {
        boolean ignored;
        // A null action is never reported as ignored, so buttons without an action are always
        // enabled or disabled by setComponentEnaled.
        if (action == null) {
            ignored = false;
        } else {
            synchronized (actionsToIgnore) {
                ignored = actionsToIgnore.contains(action);
            }
        }
        return ignored;
    }

    private void setComponentEnaled(Component comp, boolean enabled) {
        if (comp != null) {
            // A button bound to an action has the action itself enabled or disabled. The new state
            // therefore reaches every other component bound to that action, including the viewer's
            // own menu entries. A button without an action is changed directly.
            if (comp instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) comp;
                Action action = button.getAction();
                if (!isIgnoredAction(action)) {
                    if (action == null) {
                        button.setEnabled(enabled);
                    } else {
                        action.setEnabled(enabled);
                    }
                }
            } else {
                // Any other component is changed directly, and only a JPanel is walked into
                // recursively; other containers keep their children as they are.
                comp.setEnabled(enabled);
                if (comp instanceof JPanel) {
                    JPanel panel = (JPanel) comp;
                    for (int i = 0; i < panel.getComponentCount(); i++) {
                        setComponentEnaled(panel.getComponent(i), enabled);
                    }
                }
            }
        }
    }

    @Override
    public List<String> getHidableComponents() {
        // Lists the names that can be hidden. The viewer's image modes come first, because the
        // mode buttons are named after them, followed by the tool names. The category names of the
        // combo boxes are not included.
        List<String> hidable = new ArrayList<String>();
        hidable.addAll(imageViewer.getPossibleImageModes());
        hidable.add(SHOW_BEAM_CENTER_NAME);
        hidable.add(ALLOW_BEAM_CENTER_BY_CLICK_NAME);
        hidable.add(RECTANGLE_ROI_NAME);
        hidable.add(OVAL_ROI_NAME);
        hidable.add(POLYGON_ROI_NAME);
        hidable.add(POINT_ROI_NAME);
        hidable.add(FREE_ROI_NAME);
        hidable.add(LINE_ROI_NAME);
        hidable.add(WAND_ROI_NAME);
        hidable.add(BEAM_CIRCLE_ROI_NAME);
        hidable.add(SELECTION_MODE_NAME);
        hidable.add(PAN_MODE_NAME);
        hidable.add(AND_ROI_NAME);
        hidable.add(OR_ROI_NAME);
        hidable.add(SUBTRACT_ROI_NAME);
        hidable.add(XOR_ROI_NAME);
        hidable.add(DELETE_ROI_NAME);
        hidable.add(DELETE_ALL_ROI_NAME);
        hidable.add(INNER_ROI_NAME);
        hidable.add(OUTER_ROI_NAME);
        hidable.add(INVALIDATE_ROI_NAME);
        hidable.add(SET_MASK_NAME);
        hidable.add(ADD_MASK_NAME);
        hidable.add(REMOVE_FROM_MASK_NAME);
        hidable.add(CLEAR_MASK_NAME);
        hidable.add(SAVE_MASK_NAME);
        hidable.add(LOAD_MASK_NAME);
        hidable.add(LOAD_MASK_ADD_NAME);
        hidable.add(NEW_SECTOR_NAME);
        hidable.add(EDIT_SECTOR_NAME);
        hidable.add(REMOVE_SECTOR_NAME);
        hidable.add(SHOW_TABLE_NAME);
        hidable.add(ZOOM_NAME);
        hidable.add(UNZOOM_NAME);
        hidable.add(FOCUS_NAME);
        hidable.add(BEAM_CENTER_COLOR_NAME);
        hidable.add(ROI_COLOR_NAME);
        hidable.add(MASK_COLOR_NAME);
        hidable.add(SECTOR_COLOR_NAME);
        hidable.add(SNAPSHOT_NAME);
        hidable.add(PRINT_NAME);
        hidable.add(UNDO_NAME);
        hidable.add(REDO_NAME);
        hidable.add(FIT_SIZE_NAME);
        hidable.add(X_AXIS_FORMAT_NAME);
        hidable.add(Y_AXIS_FORMAT_NAME);
        return hidable;
    }

    /**
     * No mediator bookkeeping is done; both methods are empty.
     */
    @Override
    public void addMediator(Mediator<?> mediator) {}

    @Override
    public void removeMediator(Mediator<?> mediator) {}

    @Override
    public boolean isSelected() {
        // The selection state is read back as this panel's enabled state.
        return isEnabled();
    }

    @Override
    public synchronized void setSelected(boolean selected) {
        if (imageViewer != null) {
            imageViewer.setManageActionsAvailability(selected);
        }
        setComponentEnaled(this, selected);
    }

    protected void treatVisibility(boolean visible, Container container, String actionId) {
        // Entries are matched by the identity of the Action instance, not by name or id.
        Action action = imageViewer.getAction(actionId);
        if (container instanceof JMenu) {
            JMenu menu = (JMenu) container;
            boolean atLeastOneVisible = false;
            // Null entries returned by getItem, such as separators, are skipped. The menu stays
            // visible as long as any entry is visible. For example, in a menu of two entries,
            // hiding the first keeps the menu shown, but hiding the second as well hides the whole
            // menu.
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null) {
                    if (item.getAction() == action) {
                        item.setVisible(visible);
                    }
                    atLeastOneVisible = atLeastOneVisible || item.isVisible();
                }
            }
            menu.setVisible(atLeastOneVisible);
        } else if (container != null) {
            for (Component comp : container.getComponents()) {
                if (comp instanceof JMenuItem) {
                    if (((JMenuItem) comp).getAction() == action) {
                        comp.setVisible(visible);
                    }
                }
            }
        }
    }

    protected void treatVisibility(Component component, Container container, String actionId) {
        // Uses the current visibility of the given component.
        treatVisibility(component.isVisible(), container, actionId);
    }

    protected void treatVisibility(Component component) {
        if (component != null) {
            String name = component.getName();
            // The component's name is the key into both maps. A component that was never
            // registered finds a null container, so nothing changes.
            treatVisibility(component.isVisible(), imageContainerMap.get(name), imageActionMap.get(name));
        }
    }

    /**
     * A null event is ignored; otherwise the source component's current visibility is mirrored.
     */
    protected void treatDisplayEvent(ComponentEvent e) {
        if (e != null) {
            treatVisibility(e.getComponent());
        }
    }

    /**
     * Size and position changes do not affect which viewer entries are shown, so these two events
     * are ignored.
     */
    @Override
    public void componentResized(ComponentEvent e) {}

    @Override
    public void componentMoved(ComponentEvent e) {}

    /**
     * Showing a registered toolbar item shows the viewer entries for the same action.
     */
    @Override
    public void componentShown(ComponentEvent e) {
        treatDisplayEvent(e);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        treatDisplayEvent(e);
    }

}
