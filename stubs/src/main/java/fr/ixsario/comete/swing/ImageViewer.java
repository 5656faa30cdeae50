// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): image viewer on ImageJ.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.util.IImageExporter;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.util.IValueConvertorListener;
import fr.ixsario.comete.definition.widget.IImageViewer;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.definition.widget.util.CometeImage;
import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.definition.widget.util.MathematicSectorException;
import fr.ixsario.comete.swing.chart.axis.view.AbstractAxisView;
import fr.ixsario.comete.swing.chart.axis.view.AxisView;
import fr.ixsario.comete.swing.image.exception.ApplicationIdException;
import fr.ixsario.comete.swing.image.ijviewer.IJCanvas;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.ImageScreenPositionCalculator;
import fr.ixsario.comete.swing.image.ijviewer.components.LineProfileDialog;
import fr.ixsario.comete.swing.image.util.ij.roi.AbstractRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.DualProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.Focus595RoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.LineProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ManagerDependentRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.image.util.ij.roi.PixelCenterMaskManager;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.SelectionRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ZoomRoiGenerator;
import fr.ixsario.comete.swing.util.CometeActionContainerFactory;
import fr.ixsario.comete.swing.util.ImageIconCometeImage;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.container.matrix.FlatMatrix;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;

import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.Wand;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.action.ActionManager;

/**
 * Shows a number matrix as an image with a colour scale (linear or logarithmic, automatic or fixed
 * bounds), axes (pixel values, or values given by convertors), the ImageJ ROIs of an
 * {@link IJRoiManager} (inner ROIs green, outer ROIs red, the handled ROI yellow), a mask, a sector
 * and the beam point. ROIs are drawn with the mouse in the current ROI mode (a {@link RoiGenerator}:
 * selection, zoom, contrast 5-95, line profile, dual profile, data ROIs) with the current shape
 * tool. Its actions are in a pop-up menu and are reachable by id through {@link #getAction(String)}.
 */
public class ImageViewer extends JPanel implements IMaskedImageViewer, IImageViewer, INumberMatrixTarget,
        MouseListener, MouseMotionListener, KeyListener, IValueConvertorListener {

    private static final long serialVersionUID = -3015387208745298370L;

    protected static final ResourceBundle MESSAGES = ResourceBundle.getBundle(ImageViewerMessages.class.getName());

    /** The icon of the contrast 5-95 mode. */
    public static final ImageIcon CONTRAST_DEFAULT = createContrastIcon();

    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();
    private static final String SHAPE_GROUP = "RoiShape";

    protected final TargetDelegate targetDelegate;
    protected final String instanceId;
    protected final Map<String, AbstractActionExt> actions;
    protected final Map<String, RoiGenerator> roiGenerators;
    protected final List<Class<? extends MathematicSector>> sectorClasses;
    protected final List<IImageExporter> imageExporters;
    protected final Deque<Mask[]> undoStack, redoStack;

    protected JPanel imageView;
    protected JPanel infoPanel;
    protected JLabel nameLabel;
    protected JLabel valueLabel;
    protected IJCanvas imageCanvas;
    protected JPopupMenu popupMenu;
    protected JMenu selectionMenu, actionMenu, colorMenu, importMenu, exportMenu;
    protected AbstractAxisView xAxis, yAxis;
    protected IValueConvertor xAxisConvertor, yAxisConvertor;
    protected CometeActionContainerFactory containerFactory;

    protected volatile IJRoiManager roiManager;
    protected volatile MaskManager maskManager;
    protected final MaskController maskController;
    protected volatile String applicationId;
    protected volatile String imageName;
    protected volatile double[] value;
    protected volatile int dimX, dimY;
    protected volatile Mask mask;
    protected volatile MathematicSector sector;
    protected volatile Mask sectorMask;
    private volatile MathematicSector sectorOfMask;
    protected volatile double[] beamPoint;
    protected volatile double[] beamAxisPoint;
    protected volatile String centerName;
    protected volatile RoiGenerator roiGenerator;
    protected volatile String roiShape;
    protected volatile boolean panMode;

    protected volatile int[] gradient;
    protected volatile double fitMin, fitMax;
    protected volatile boolean autoBestFit, logScale, useImageConverterMinimumInLogScale;
    protected volatile boolean useMaskManagement, useSectorManagement;
    protected volatile boolean drawBeamPosition, allowBeamPointByClick;
    protected volatile boolean alwaysFitMaxSize, paintAllowed, editable, manageActionsAvailability, altKeyCodes;
    protected volatile Color maskColor, roiColor, innerRoiColor, outerRoiColor, beamColor, sectorColor;
    protected volatile Rectangle2D.Double zoomRegion;

    protected LineProfileDialog lineProfilerDialog;
    protected ImageScreenPositionCalculator lastCalculator;
    protected BufferedImage cachedImage;
    protected Point2D.Double pressPoint, lastClickPoint;
    protected Roi drawnRoi;
    protected List<Point2D.Double> drawnPoints;
    protected Rectangle2D.Double panStart;

    public ImageViewer() {
        this(null);
    }

    public ImageViewer(IJRoiManager roiManager) {
        super(new BorderLayout());
        targetDelegate = new TargetDelegate();
        instanceId = "ImageViewer" + INSTANCE_COUNTER.incrementAndGet() + ".";
        actions = new LinkedHashMap<String, AbstractActionExt>();
        roiGenerators = new LinkedHashMap<String, RoiGenerator>();
        sectorClasses = new ArrayList<Class<? extends MathematicSector>>();
        imageExporters = new ArrayList<IImageExporter>();
        undoStack = new ArrayDeque<Mask[]>();
        redoStack = new ArrayDeque<Mask[]>();
        maskController = new MaskController();
        maskManager = PixelCenterMaskManager.DEFAULT_INSTANCE;
        this.roiManager = roiManager == null ? new IJRoiManager(this) : roiManager;
        this.roiManager.setImageViewer(this);
        gradient = buildGrayGradient();
        autoBestFit = true;
        drawBeamPosition = true;
        paintAllowed = true;
        editable = true;
        manageActionsAvailability = true;
        roiShape = "ModeRectangleAction";
        maskColor = new Color(255, 0, 255, 160);
        roiColor = Color.YELLOW;
        innerRoiColor = Color.GREEN;
        outerRoiColor = Color.RED;
        beamColor = Color.CYAN;
        sectorColor = new Color(0, 0, 0, 110);
        initComponents();
        registerRoiGenerators();
        if (isChangeRoiModeAtInitilization() && !roiGenerators.isEmpty()) {
            setRoiGenerator(roiGenerators.values().iterator().next());
        }
    }

    // initialization

    /**
     * Builds the image view, info panel, axes, actions and menus.
     */
    protected void initComponents() {
        xAxis = new AxisView();
        yAxis = new AxisView();
        yAxis.setReversed(true);
        imageCanvas = new IJCanvas(this);
        imageCanvas.addMouseListener(this);
        imageCanvas.addMouseMotionListener(this);
        imageCanvas.addKeyListener(this);
        imageView = new JPanel(new BorderLayout());
        imageView.add(imageCanvas, BorderLayout.CENTER);
        infoPanel = new JPanel(new BorderLayout(5, 0));
        initNameLabel();
        valueLabel = new JLabel(" ");
        infoPanel.add(nameLabel, BorderLayout.WEST);
        infoPanel.add(valueLabel, BorderLayout.CENTER);
        add(imageView, BorderLayout.CENTER);
        add(infoPanel, BorderLayout.SOUTH);
        containerFactory = new CometeActionContainerFactory(ActionManager.getInstance());
        initActions();
        popupMenu = new JPopupMenu();
        selectionMenu = new JMenu("Selection");
        actionMenu = new JMenu("Actions");
        colorMenu = new JMenu("Colors");
        importMenu = new JMenu("Import");
        exportMenu = new JMenu("Export");
        popupMenu.add(selectionMenu);
        popupMenu.add(actionMenu);
        popupMenu.add(colorMenu);
        popupMenu.add(importMenu);
        popupMenu.add(exportMenu);
        popupMenu.addSeparator();
        popupMenu.add(getAction("FitMaxAction"));
        popupMenu.add(getAction("ShowTableAction"));
        popupMenu.add(getAction("SnapshotAction"));
        popupMenu.add(getAction("PrintAction"));
        popupMenu.add(getAction("SaveSettings"));
        popupMenu.add(getAction("LoadSettings"));
        initSelectionMenu();
        initActionMenu();
        initColorMenu();
        importMenu.add(getAction("LoadMaskAction"));
        importMenu.add(getAction("LoadMaskAddAction"));
        exportMenu.add(getAction("SaveMaskAction"));
        exportMenu.add(getAction("SnapshotAction"));
        imageCanvas.setComponentPopupMenu(popupMenu);
    }

    protected void initNameLabel() {
        nameLabel = new JLabel(" ");
    }

    protected void initSelectionMenu() {
        for (String id : new String[] { "ModeRectangleAction", "ModeEllipseAction", "ModePolygonAction",
                "ModeFreeHandAction", "ModeLineAction", "ModePointAction", "ModeWandAction", "ModePanAction",
                "UnZoomAction" }) {
            selectionMenu.add(containerFactory.createMenuItem(getAction(id)));
        }
    }

    protected void initActionMenu() {
        for (String id : new String[] { "UndoAction", "RedoAction", "DeleteSelectedRoisAction", "DeleteAllRoisAction",
                "OrSelectedRoisAction", "AndSelectedRoisAction", "NotSelectedRoisAction", "XorSelectedRoisAction",
                "InnerRoisAction", "OuterRoisAction", "InvalidateRoisAction", "SetAsMaskAction", "AddToMaskAction",
                "RemoveFromMaskAction", "ClearMaskAction", "SaveMaskAction", "LoadMaskAction", "LoadMaskAddAction",
                "NewSectorAction", "EditSectorAction", "DeleteSectorAction", "DisplayBeamCenterAction",
                "AllowBeamCenterByClickAction" }) {
            actionMenu.add(containerFactory.createMenuItem(getAction(id)));
        }
    }

    protected void initColorMenu() {
        for (String id : new String[] { "DisplayRoiColorsMenuAction", "SetMaskColorAction",
                "SetBeamPositionColorAction", "DisplaySectorColorsMenuAction" }) {
            colorMenu.add(containerFactory.createMenuItem(getAction(id)));
        }
    }

    /**
     * Registers the default ROI modes: selection, zoom, contrast 5-95, line profile and dual
     * profile.
     */
    protected void registerRoiGenerators() {
        registerRoiGenerator(new SelectionRoiGenerator(null, MESSAGES.getString(
                "ImageJViewer.Action.SelectionMode.Tooltip")));
        registerRoiGenerator(new ZoomRoiGenerator(null, MESSAGES.getString("ImageJViewer.Action.ZoomMode.Tooltip")));
        registerRoiGenerator(new Focus595RoiGenerator(null, MESSAGES.getString(
                "ImageJViewer.Action.Contrast.5-95.Tooltip")));
        registerRoiGenerator(new LineProfileRoiGenerator(MESSAGES.getString(
                "ImageJViewer.Action.LineProfileMode.Text"), MESSAGES.getString(
                        "ImageJViewer.Action.LineProfileMode.Tooltip"), this));
        registerRoiGenerator(new DualProfileRoiGenerator(MESSAGES.getString("ImageJViewer.Action.DualProfile.Text"),
                MESSAGES.getString("ImageJViewer.Action.DualProfile.Tooltip"), this));
    }

    /**
     * @return Whether the first ROI mode is selected when the viewer is built
     */
    protected boolean isChangeRoiModeAtInitilization() {
        return true;
    }

    // actions

    /**
     * @return The id under which an action of this viewer is known to the ActionManager
     */
    protected String getTransformedActionCommand(String actionCommand) {
        return instanceId + actionCommand;
    }

    /**
     * @param id An action id (e.g. "SetAsMaskAction", "ModeZoomAction")
     * @return The action, or <code>null</code>
     */
    public AbstractActionExt getAction(String id) {
        AbstractActionExt action = id == null ? null : actions.get(id);
        if ((action == null) && (id != null)) {
            Action managed = ActionManager.getInstance().getAction(getTransformedActionCommand(id));
            if (managed instanceof AbstractActionExt) {
                action = (AbstractActionExt) managed;
            }
        }
        return action;
    }

    public CometeActionContainerFactory getContainerFactory() {
        return containerFactory;
    }

    /**
     * Creates a viewer action and registers it.
     */
    protected AbstractActionExt createAction(String id, String name, boolean state, String group, final Runnable run) {
        AbstractActionExt action = new AbstractActionExt(name) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        if (state) {
            action.setStateAction();
        }
        if (group != null) {
            action.setGroup(getTransformedActionCommand(group));
        }
        registerAction(id, action);
        return action;
    }

    protected void registerAction(String id, AbstractActionExt action) {
        action.setActionCommand(getTransformedActionCommand(id));
        actions.put(id, action);
        ActionManager.getInstance().addAction(action);
    }

    protected void initActions() {
        createAction("UndoAction", "Undo", false, null, this::undo);
        createAction("RedoAction", "Redo", false, null, this::redo);
        String[][] shapes = { { "ModeRectangleAction", "Rectangle" }, { "ModeEllipseAction", "Ellipse" },
                { "ModePolygonAction", "Polygon" }, { "ModeFreeHandAction", "Free hand" }, { "ModeLineAction", "Line" },
                { "ModePointAction", "Point" }, { "ModeWandAction", "Wand" } };
        for (final String[] shape : shapes) {
            createAction(shape[0], shape[1], true, SHAPE_GROUP, () -> setRoiShape(shape[0]));
        }
        getAction("ModeRectangleAction").setSelected(true);
        createAction("ModePanAction", "Pan", true, SHAPE_GROUP, () -> {
            panMode = getAction("ModePanAction").isSelected();
        });
        createAction("UnZoomAction", "Unzoom", false, null, this::fitMaxSize);
        createAction("DeleteSelectedRoisAction", "Delete selected ROI", false, null, this::deleteSelectedRois);
        createAction("DeleteAllRoisAction", "Delete all ROIs", false, null, () -> deleteAllRoisButSpecials(true));
        createAction("OrSelectedRoisAction", "Or", false, null, () -> combineRois("or"));
        createAction("AndSelectedRoisAction", "And", false, null, () -> combineRois("and"));
        createAction("NotSelectedRoisAction", "Subtract", false, null, () -> combineRois("not"));
        createAction("XorSelectedRoisAction", "Xor", false, null, () -> combineRois("xor"));
        createAction("InnerRoisAction", "Inner ROI", false, null, this::setInner);
        createAction("OuterRoisAction", "Outer ROI", false, null, this::setOuter);
        createAction("InvalidateRoisAction", "Invalidate ROI", false, null, this::invalidateRoi);
        createAction("SetAsMaskAction", "Set as mask", false, null, this::setAsMask);
        createAction("AddToMaskAction", "Add to mask", false, null, this::addToMask);
        createAction("RemoveFromMaskAction", "Remove from mask", false, null, this::removeFromMask);
        createAction("ClearMaskAction", "Clear mask", false, null, () -> setMask(null, "Clear mask"));
        createAction("SaveMaskAction", "Save mask", false, null, this::saveMaskWithChooser);
        createAction("LoadMaskAction", "Load mask", false, null, () -> loadMaskWithChooser(false));
        createAction("LoadMaskAddAction", "Load and add mask", false, null, () -> loadMaskWithChooser(true));
        createAction("NewSectorAction", "New sector", false, null, this::newSector);
        createAction("EditSectorAction", "Edit sector", false, null, this::editSector);
        createAction("DeleteSectorAction", "Delete sector", false, null, () -> setSector(null));
        createAction("DisplayRoiColorsMenuAction", "ROI color", false, null, () -> {
            Color color = chooseColor("ROI color", roiColor);
            roiColor = color == null ? roiColor : color;
            repaint();
        });
        createAction("SetMaskColorAction", "Mask color", false, null, () -> {
            Color color = chooseColor("Mask color", maskColor);
            maskColor = color == null ? maskColor : new Color(color.getRed(), color.getGreen(), color.getBlue(), 160);
            applyMaskAndSectorToImage();
        });
        createAction("SetBeamPositionColorAction", "Beam center color", false, null, () -> {
            Color color = chooseColor("Beam center color", beamColor);
            beamColor = color == null ? beamColor : color;
            repaint();
        });
        createAction("DisplaySectorColorsMenuAction", "Sector color", false, null, () -> {
            Color color = chooseColor("Sector color", sectorColor);
            sectorColor = color == null ? sectorColor : new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    110);
            applyMaskAndSectorToImage();
        });
        createAction("DisplayBeamCenterAction", "Show beam center", true, null, () -> {
            drawBeamPosition = getAction("DisplayBeamCenterAction").isSelected();
            repaint();
        });
        getAction("DisplayBeamCenterAction").setSelected(true);
        createAction("AllowBeamCenterByClickAction", "Beam center by click", true, null, () -> {
            allowBeamPointByClick = getAction("AllowBeamCenterByClickAction").isSelected();
        });
        createAction("FitMaxAction", "Fit max size", true, null, () -> {
            setAlwaysFitMaxSize(getAction("FitMaxAction").isSelected());
            fitMaxSize();
        });
        createAction("ShowTableAction", "Show table", false, null, this::showTable);
        createAction("SnapshotAction", "Snapshot", false, null, this::snapshotWithChooser);
        createAction("PrintAction", "Print", false, null, this::print);
        createAction("SaveSettings", "Save settings", false, null, () -> {
            File file = chooseFile(true, "properties");
            if (file != null) {
                saveSettings(file.getAbsolutePath());
            }
        });
        createAction("LoadSettings", "Load settings", false, null, () -> {
            File file = chooseFile(false, "properties");
            if (file != null) {
                loadSettings(file.getAbsolutePath());
            }
        });
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public JMenu getSelectionMenu() {
        return selectionMenu;
    }

    public JMenu getActionMenu() {
        return actionMenu;
    }

    /**
     * Registers an image exporter: adds to the export and import menus an action that asks for a file of its
     * extension and exports the image to it, or imports the image from it.
     */
    public void addImageExporter(final IImageExporter exporter) {
        imageExporters.add(exporter);
        for (final boolean export : new boolean[] { true, false }) {
            AbstractActionExt action = createAction((export ? "Export." : "Import.") + exporter.getFormatName(),
                    (export ? "Export " : "Import ") + exporter.getFormatName(), false, null, () -> {
                        File file = chooseFile(export, exporter.getFileExtension(), exporter.getFileDescription());
                        if ((file != null) && export) {
                            exporter.exportImage(this, file);
                        } else if (file != null) {
                            exporter.importImage(this, file);
                        }
                    });
            CometeImage icon = export ? exporter.getExportIcon() : exporter.getImportIcon();
            if (icon instanceof ImageIconCometeImage) {
                action.setSmallIcon(((ImageIconCometeImage) icon).getIcon());
            }
            (export ? exportMenu : importMenu).add(action);
        }
    }

    public List<IImageExporter> getImageExporters() {
        return imageExporters;
    }

    public JMenu getColorMenu() {
        return colorMenu;
    }

    public JButton createUndoButton(JComponent container) {
        return new JButton(getAction("UndoAction"));
    }

    public JButton createRedoButton(JComponent container) {
        return new JButton(getAction("RedoAction"));
    }

    public JToggleButton createFocusButton(JComponent container) {
        return new JToggleButton(getAction(Focus595RoiGenerator.ACTION_COMMAND));
    }

    public JButton createShowTableButton(JComponent container) {
        return new JButton(getAction("ShowTableAction"));
    }

    /**
     * Enables or disables the actions that change ROIs, masks and sectors.
     */
    public void setManageActionsAvailability(boolean available) {
        manageActionsAvailability = available;
        updateActionsAvailability();
    }

    protected void updateActionsAvailability() {
        boolean enabled = manageActionsAvailability && editable;
        for (String id : new String[] { "DeleteSelectedRoisAction", "DeleteAllRoisAction", "OrSelectedRoisAction",
                "AndSelectedRoisAction", "NotSelectedRoisAction", "XorSelectedRoisAction", "InnerRoisAction",
                "OuterRoisAction", "InvalidateRoisAction", "SetAsMaskAction", "AddToMaskAction", "RemoveFromMaskAction",
                "ClearMaskAction", "LoadMaskAction", "LoadMaskAddAction", "NewSectorAction", "EditSectorAction",
                "DeleteSectorAction", "UndoAction", "RedoAction" }) {
            AbstractActionExt action = getAction(id);
            if (action != null) {
                action.setEnabled(enabled);
            }
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateActionsAvailability();
    }

    public boolean isAltKeyCodes() {
        return altKeyCodes;
    }

    public void setAltKeyCodes(boolean altKeyCodes) {
        this.altKeyCodes = altKeyCodes;
    }

    // ROI modes

    /**
     * Adds a ROI mode; its action becomes reachable by its command.
     */
    public void registerRoiGenerator(RoiGenerator generator) {
        if (generator != null) {
            RoiGenerator former = roiGenerators.put(generator.getActionCommand(), generator);
            if ((former != null) && (former != generator)) {
                unregisterRoiGenerator(former);
            }
            generator.registerImageViewer(this);
            if (generator instanceof ManagerDependentRoiGenerator) {
                ((ManagerDependentRoiGenerator) generator).registerRoiManager(roiManager);
            }
            AbstractAction action = generator.getRoiModeAction();
            AbstractActionExt modeAction = null;
            if (action instanceof AbstractActionExt) {
                modeAction = (AbstractActionExt) action;
                actions.put(generator.getActionCommand(), modeAction);
            }
            if ((selectionMenu != null) && (modeAction != null)) {
                selectionMenu.add(containerFactory.createMenuItem(modeAction), 0);
            }
        }
    }

    public void unregisterRoiGenerator(RoiGenerator generator) {
        if (generator != null) {
            if (roiGenerators.get(generator.getActionCommand()) == generator) {
                roiGenerators.remove(generator.getActionCommand());
                actions.remove(generator.getActionCommand());
            }
            generator.unregisterImageViewer(this);
            if (generator instanceof ManagerDependentRoiGenerator) {
                ((ManagerDependentRoiGenerator) generator).unregisterRoiManager(roiManager);
            }
            if (roiGenerator == generator) {
                roiGenerator = null;
            }
        }
    }

    public List<RoiGenerator> getRoiGenerators() {
        return new ArrayList<RoiGenerator>(roiGenerators.values());
    }

    public RoiGenerator getRoiGenerator() {
        return roiGenerator;
    }

    /**
     * Makes a ROI mode the current one.
     */
    public void setRoiGenerator(RoiGenerator generator) {
        RoiGenerator former = roiGenerator;
        if (former != generator) {
            if (former != null) {
                former.setSelected(this, false);
            }
            roiGenerator = generator;
            if (generator != null) {
                generator.setSelected(this, true);
                IJRoiManager.setRoiMode(generator.getRoiMode());
                imageCanvas.setCursor(generator.getCursor());
                panMode = false;
            }
        }
    }

    /**
     * @return The current ROI mode: the registered generator of the shared ROI mode
     *         (IJRoiManager#getRoiMode()) when it changed, otherwise the current generator
     */
    protected RoiGenerator resolveRoiGenerator() {
        RoiGenerator generator = roiGenerator;
        int mode = IJRoiManager.getRoiMode();
        if ((generator == null) || (generator.getRoiMode() != mode)) {
            for (RoiGenerator registered : roiGenerators.values()) {
                if (registered.getRoiMode() == mode) {
                    setRoiGenerator(registered);
                    generator = registered;
                    break;
                }
            }
        }
        return generator;
    }

    protected void setRoiShape(String shape) {
        roiShape = shape;
        panMode = false;
        RoiGenerator selection = roiGenerators.get(SelectionRoiGenerator.ACTION_COMMAND);
        if (selection != null) {
            setRoiGenerator(selection);
        }
    }

    // ROIs

    public IJRoiManager getRoiManager() {
        return roiManager;
    }

    /**
     * Takes the ROIs of a manager (e.g. the one of a loaded image context): the viewer keeps its
     * own manager, which others (e.g. the context manager) hold, and its ROIs become those of the
     * given one.
     */
    public void setRoiManager(IJRoiManager roiManager) {
        if ((roiManager != null) && (this.roiManager != null)) {
            this.roiManager.takeRoisOf(roiManager);
        } else {
            IJRoiManager manager = roiManager == null ? new IJRoiManager(this) : roiManager;
            for (RoiGenerator generator : roiGenerators.values()) {
                if (generator instanceof ManagerDependentRoiGenerator) {
                    ((ManagerDependentRoiGenerator) generator).unregisterRoiManager(this.roiManager);
                    ((ManagerDependentRoiGenerator) generator).registerRoiManager(manager);
                }
            }
            this.roiManager = manager;
            manager.setImageViewer(this);
        }
        repaint();
    }

    /**
     * Validates the handled ROI as an inner ROI.
     */
    protected void setInner() {
        roiManager.setInner(roiManager.getRoi());
        repaint();
    }

    /**
     * Validates the handled ROI as an outer ROI.
     */
    protected void setOuter() {
        roiManager.setOuter(roiManager.getRoi());
        repaint();
    }

    /**
     * Takes back the validation of the handled ROI.
     */
    protected void invalidateRoi() {
        roiManager.invalidateRoi(roiManager.getRoi());
        repaint();
    }

    public void deleteSelectedRois() {
        Roi roi = roiManager.getRoi();
        if (roi != null) {
            roiManager.deleteRoi(roi);
        }
        repaint();
    }

    public void deleteAllRois(boolean resetRoiCounter) {
        roiManager.deleteAllRois(resetRoiCounter);
        repaint();
    }

    public void deleteAllRoisButSpecials(boolean resetRoiCounter) {
        if (canDeleteAllRois()) {
            roiManager.deleteAllRoisButSpecials(resetRoiCounter);
        }
        repaint();
    }

    protected boolean canDeleteAllRois() {
        return editable;
    }

    /**
     * Combines the ROIs that are neither inner nor outer, in creation order, into one.
     */
    protected void combineRois(String operation) {
        List<Roi> free = new ArrayList<Roi>();
        List<Roi> validated = roiManager.getInnerRois();
        validated.addAll(roiManager.getOuterRois());
        for (Roi roi : roiManager.getAllRois()) {
            boolean isValidated = false;
            for (Roi other : validated) {
                isValidated |= other == roi;
            }
            if (!isValidated) {
                free.add(roi);
            }
        }
        if (free.size() > 1) {
            ShapeRoi result = new ShapeRoi(free.get(0));
            for (int i = 1; i < free.size(); i++) {
                ShapeRoi other = new ShapeRoi(free.get(i));
                if ("and".equals(operation)) {
                    result = result.and(other);
                } else if ("not".equals(operation)) {
                    result = result.not(other);
                } else if ("xor".equals(operation)) {
                    result = result.xor(other);
                } else {
                    result = result.or(other);
                }
            }
            for (Roi roi : free) {
                roiManager.deleteRoi(roi);
            }
            roiManager.addRoi(result);
            repaint();
        }
    }

    /**
     * Selects the ROI under a screen point.
     */
    public void selectRoiAt(Point screenPoint) {
        ImageScreenPositionCalculator calculator = getImageScreenPositionCalculator();
        if ((calculator != null) && (screenPoint != null)) {
            double x = calculator.toImageX(screenPoint.x), y = calculator.toImageY(screenPoint.y);
            List<Roi> rois = roiManager.getAllRois();
            for (int i = rois.size() - 1; i > -1; i--) {
                Roi roi = rois.get(i);
                if (roi.containsPoint(x, y) || roi.getBounds().contains((int) x, (int) y)) {
                    roiManager.selectRoi(roi);
                    break;
                }
            }
            repaint();
        }
    }

    // data

    @Override
    public boolean isPreferFlatValues(Class<?> concernedDataClass) {
        return true;
    }

    @Override
    public int getMatrixDataWidth(Class<?> concernedDataClass) {
        return dimX;
    }

    @Override
    public int getMatrixDataHeight(Class<?> concernedDataClass) {
        return dimY;
    }

    @Override
    public Object[] getNumberMatrix() {
        double[] flat = value;
        double[][] rows = null;
        if (flat != null) {
            rows = new double[dimY][dimX];
            for (int y = 0; y < dimY; y++) {
                System.arraycopy(flat, y * dimX, rows[y], 0, dimX);
            }
        }
        return rows;
    }

    @Override
    public void setNumberMatrix(Object[] matrix) {
        int height = matrix == null ? 0 : matrix.length;
        int width = (height == 0) || (matrix[0] == null) ? 0 : Array.getLength(matrix[0]);
        double[] flat = null;
        if ((width > 0) && (height > 0)) {
            flat = new double[width * height];
            for (int y = 0; y < height; y++) {
                Object row = matrix[y];
                for (int x = 0; x < width; x++) {
                    flat[y * width + x] = (row != null) && (x < Array.getLength(row)) ? toDouble(Array.get(row, x))
                            : Double.NaN;
                }
            }
        }
        setFlatNumberMatrix(flat, width, height);
    }

    @Override
    public Object getFlatNumberMatrix() {
        return value;
    }

    /**
     * Shows a flat matrix (any number array, row after row); <code>null</code> clears the image.
     */
    @Override
    public void setFlatNumberMatrix(Object value, int width, int height) throws ApplicationIdException {
        if (value instanceof FlatMatrix) {
            value = ((FlatMatrix<?>) value).getValue();
        }
        double[] flat = null;
        if ((value != null) && value.getClass().isArray() && (width > 0) && (height > 0)
                && (Array.getLength(value) >= width * height)) {
            if (value instanceof double[]) {
                flat = (double[]) value;
            } else {
                flat = new double[width * height];
                for (int i = 0; i < flat.length; i++) {
                    flat[i] = toDouble(Array.get(value, i));
                }
            }
        }
        boolean sizeChanged = (flat == null ? 0 : width) != dimX || (flat == null ? 0 : height) != dimY;
        this.value = flat;
        dimX = flat == null ? 0 : width;
        dimY = flat == null ? 0 : height;
        if (sizeChanged) {
            zoomRegion = null;
            if ((mask != null) && ((mask.getWidth() != dimX) || (mask.getHeight() != dimY))) {
                mask = null;
            }
        }
        checkSectorMaskChanged();
        updateAxes();
        for (RoiGenerator generator : roiGenerators.values()) {
            generator.dataChanged(this);
        }
        applyMaskAndSectorToImage();
    }

    /**
     * Shows a matrix read from a file.
     */
    public void setLoadedMatrix(FlatMatrix<?> matrix) {
        if ((matrix == null) || (matrix.getValue() == null) || (matrix.getColumns() < 1)) {
            setFlatNumberMatrix(null, 0, 0);
        } else {
            int width = matrix.getColumns();
            setFlatNumberMatrix(matrix.getValue(), width, Array.getLength(matrix.getValue()) / width);
        }
    }

    private static double toDouble(Object number) {
        return number instanceof Number ? ((Number) number).doubleValue() : Double.NaN;
    }

    /**
     * @return The image values (a double[], row after row), or <code>null</code>
     */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int getDimX() {
        return dimX;
    }

    @Override
    public int getDimY() {
        return dimY;
    }

    @Override
    public String getText() {
        return imageName;
    }

    @Override
    public void setText(String text) {
        setImageName(text);
    }

    @Override
    public void setImageName(String name) {
        imageName = name;
        nameLabel.setText(name == null ? " " : name);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    /**
     * Sends a change made on this viewer's side to its mediators.
     */
    public void warnMediators(TargetInformation<?> information) {
        targetDelegate.warnMediators(information);
    }

    // masks

    public MaskController getMaskController() {
        return maskController;
    }

    public MaskManager getMaskManager() {
        return maskManager;
    }

    public void setMaskManager(MaskManager maskManager) {
        this.maskManager = maskManager == null ? PixelCenterMaskManager.DEFAULT_INSTANCE : maskManager;
    }

    public boolean isUseMaskManagement() {
        return useMaskManagement;
    }

    public void setUseMaskManagement(boolean useMaskManagement) {
        this.useMaskManagement = useMaskManagement;
    }

    @Override
    public Mask getMask() {
        return mask;
    }

    @Override
    public boolean setMask(Mask mask) {
        return setMask(mask, "Set mask");
    }

    /**
     * Sets the mask, which must fit the image (<code>null</code> clears it), keeping the former
     * one for undo.
     * 
     * @param mask The mask
     * @param undoRepresentation The undo label, <code>null</code> when the change is not undoable
     * @return Whether the mask was taken
     */
    public boolean setMask(Mask mask, String undoRepresentation) {
        boolean done = (mask == null) || ((mask.getWidth() == dimX) && (mask.getHeight() == dimY));
        if (done) {
            Mask former = this.mask;
            if (undoRepresentation != null) {
                undoStack.push(new Mask[] { former });
                redoStack.clear();
            }
            this.mask = mask;
            firePropertyChange("Mask", former, mask);
            applyMaskAndSectorToImage();
        }
        return done;
    }

    @Override
    public void setAsMask() {
        Mask newMask = maskManager.setAsMask(roiManager, dimX, dimY, maskController.getNextMaskId());
        if (newMask != null) {
            setMask(newMask, "Set as mask");
        }
    }

    /**
     * Masks the region of the validated ROIs, in addition to the current mask.
     */
    public void addToMask() {
        Mask newMask = maskManager.addToMask(mask, roiManager, dimX, dimY, maskController.getNextMaskId());
        if (newMask != null) {
            setMask(newMask, "Add to mask");
        }
    }

    /**
     * Unmasks the region of the validated ROIs.
     */
    public void removeFromMask() {
        Mask newMask = maskManager.removeFromMask(mask, roiManager, dimX, dimY, maskController.getNextMaskId());
        if (newMask != null) {
            setMask(newMask, "Remove from mask");
        }
    }

    @Override
    public void loadMask(String path, boolean addToCurrentMask) {
        Mask loaded = maskController.loadMaskFile(path);
        if (loaded != null) {
            Mask combined = maskManager.loadMask(mask, addToCurrentMask, loaded);
            if (setMask(combined == null ? loaded : combined, "Load mask")) {
                firePropertyChange(addToCurrentMask ? "MaskLoadedAdd" : "MaskLoaded", null, path);
            }
        }
    }

    protected void undo() {
        if (!undoStack.isEmpty()) {
            Mask former = undoStack.pop()[0];
            redoStack.push(new Mask[] { mask });
            setMask(former, null);
        }
    }

    protected void redo() {
        if (!redoStack.isEmpty()) {
            Mask next = redoStack.pop()[0];
            undoStack.push(new Mask[] { mask });
            setMask(next, null);
        }
    }

    protected void saveMaskWithChooser() {
        if (mask != null) {
            File file = chooseFile(true, MaskController.MASK_EXTENSION);
            if (file != null) {
                maskController.saveMaskFile(mask, file.getAbsolutePath());
            }
        }
    }

    protected void loadMaskWithChooser(boolean add) {
        File file = chooseFile(false, MaskController.MASK_EXTENSION);
        if (file != null) {
            loadMask(file.getAbsolutePath(), add);
        }
    }

    // sectors

    public void setUseSectorManagement(boolean useSectorManagement) {
        this.useSectorManagement = useSectorManagement;
    }

    public void registerSectorClass(Class<? extends MathematicSector> sectorClass) {
        if ((sectorClass != null) && !sectorClasses.contains(sectorClass)) {
            sectorClasses.add(sectorClass);
        }
    }

    public List<Class<? extends MathematicSector>> getSectorClasses() {
        return new ArrayList<Class<? extends MathematicSector>>(sectorClasses);
    }

    @Override
    public MathematicSector getSector() {
        return sector;
    }

    @Override
    public void setSector(MathematicSector sector) {
        MathematicSector former = this.sector;
        this.sector = sector;
        if (checkSectorMaskChanged()) {
            applyMaskAndSectorToImage();
        }
        if ((sector != null) && !sector.isConstructing()) {
            firePropertyChange("ValidSectorChanged", former, sector);
        }
    }

    public Mask getSectorMask() {
        return sectorMask;
    }

    /**
     * Computes the sector mask again when the sector or the image size changed.
     * 
     * @return Whether the sector mask changed
     */
    protected boolean checkSectorMaskChanged() {
        MathematicSector current = sector;
        Mask former = sectorMask;
        boolean changed = (current != sectorOfMask) || ((former != null) && ((former.getWidth() != dimX) || (former
                .getHeight() != dimY)));
        if (changed) {
            sectorOfMask = current;
            sectorMask = maskManager.updateSectorMask(current, dimX, dimY, true);
        }
        return changed;
    }

    /**
     * Hook to fill the parameters of a new sector (e.g. its centre).
     */
    protected void initSectorParameters(MathematicSector toInit) {
        double[] point = beamPoint;
        if (point != null) {
            try {
                toInit.setParameter(MathematicSector.X0, point[0]);
                toInit.setParameter(MathematicSector.Z0, point[1]);
            } catch (MathematicSectorException e) {
                // no centre parameter
            }
        }
    }

    protected void newSector() {
        if (!sectorClasses.isEmpty()) {
            try {
                MathematicSector newSector = sectorClasses.get(0).newInstance();
                initSectorParameters(newSector);
                if (editSector(newSector)) {
                    setSector(newSector);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot create sector", e);
            }
        }
    }

    protected void editSector() {
        MathematicSector current = sector;
        if ((current != null) && editSector(current)) {
            setSector(current);
            sectorOfMask = null;
            checkSectorMaskChanged();
            applyMaskAndSectorToImage();
            firePropertyChange("ValidSectorChanged", null, current);
        }
    }

    /**
     * Lets the user edit the parameters of a sector.
     * 
     * @return Whether the user validated and every field was read; when a field fails, the sector
     *         keeps its former values
     */
    protected boolean editSector(MathematicSector toEdit) {
        String[] names = toEdit.getParameterNames();
        JPanel panel = new JPanel(new java.awt.GridLayout(names.length, 2, 5, 5));
        JTextField[] fields = new JTextField[names.length];
        double[] former = new double[names.length];
        for (int i = 0; i < names.length; i++) {
            panel.add(new JLabel(names[i]));
            former[i] = toEdit.getParameter(names[i]);
            fields[i] = new JTextField(Double.toString(former[i]), 10);
            panel.add(fields[i]);
        }
        boolean ok = JOptionPane.showConfirmDialog(this, panel, toEdit.getTypeName(),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
        if (ok) {
            try {
                for (int i = 0; i < names.length; i++) {
                    toEdit.setParameterWithString(names[i], fields[i].getText(), new double[0]);
                }
            } catch (MathematicSectorException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Sector", JOptionPane.ERROR_MESSAGE);
                // a field that fails leaves the sector as it was
                ok = false;
                try {
                    for (int i = 0; i < names.length; i++) {
                        toEdit.setParameter(names[i], former[i]);
                    }
                } catch (MathematicSectorException unknown) {
                    // the names are the sector's own
                }
            }
        }
        return ok;
    }

    // colour scale

    public int[] getGradient() {
        return gradient;
    }

    /**
     * @param gradient The 256 RGB colours of the colour scale
     */
    public void setGradient(int[] gradient) {
        if ((gradient != null) && (gradient.length == 256)) {
            this.gradient = gradient;
            applyMaskAndSectorToImage();
        }
    }

    public double getFitMin() {
        return fitMin;
    }

    public double getFitMax() {
        return fitMax;
    }

    public void setFitMinMax(double min, double max) {
        fitMin = min;
        fitMax = max;
        applyMaskAndSectorToImage();
    }

    public boolean isAutoBestFit() {
        return autoBestFit;
    }

    public void setAutoBestFit(boolean autoBestFit) {
        this.autoBestFit = autoBestFit;
        applyMaskAndSectorToImage();
    }

    public boolean isLogScale() {
        return logScale;
    }

    public void setLogScale(boolean logScale) {
        this.logScale = logScale;
        applyMaskAndSectorToImage();
    }

    /**
     * @param use Whether, in logarithmic scale, values that are not positive take the colour of the
     *            smallest positive value (rather than none)
     */
    public void setUseImageConverterMinimumInLogScale(boolean use) {
        useImageConverterMinimumInLogScale = use;
        applyMaskAndSectorToImage();
    }

    protected static int[] buildGrayGradient() {
        int[] result = new int[256];
        for (int i = 0; i < 256; i++) {
            result[i] = (i << 16) | (i << 8) | i;
        }
        return result;
    }

    /**
     * @return The colour of each pixel from the values and the colour scale, computed on an ImageJ
     *         FloatProcessor (NaN pixels are black)
     */
    protected int[] buildPixels() {
        double[] data = value;
        int width = dimX, height = dimY;
        int[] pixels = new int[Math.max(0, width * height)];
        if ((data != null) && (pixels.length > 0)) {
            float[] floats = new float[pixels.length];
            double positiveMin = Double.POSITIVE_INFINITY;
            for (int i = 0; i < floats.length; i++) {
                double v = data[i];
                if (v > 0) {
                    positiveMin = Math.min(positiveMin, v);
                }
                floats[i] = (float) v;
            }
            if (logScale) {
                for (int i = 0; i < floats.length; i++) {
                    double v = data[i];
                    if ((v <= 0) && useImageConverterMinimumInLogScale && (positiveMin < Double.POSITIVE_INFINITY)) {
                        v = positiveMin;
                    }
                    floats[i] = v > 0 ? (float) Math.log10(v) : Float.NaN;
                }
            }
            FloatProcessor processor = new FloatProcessor(width, height, floats);
            double min, max;
            if (autoBestFit) {
                processor.resetMinAndMax();
                min = processor.getMin();
                max = processor.getMax();
            } else {
                min = logScale ? Math.log10(Math.max(fitMin, Double.MIN_VALUE)) : fitMin;
                max = logScale ? Math.log10(Math.max(fitMax, Double.MIN_VALUE)) : fitMax;
            }
            double range = max - min;
            int[] lut = gradient;
            for (int i = 0; i < pixels.length; i++) {
                float v = floats[i];
                if (Float.isNaN(v) || Float.isInfinite(v)) {
                    pixels[i] = 0;
                } else {
                    int index = range <= 0 ? 0 : (int) Math.round((v - min) * 255 / range);
                    pixels[i] = lut[Math.max(0, Math.min(255, index))];
                }
            }
        }
        return pixels;
    }

    /**
     * @return The pixels of {@link #buildPixels()} with the masked pixels tinted in the mask colour
     *         and the pixels outside the sector darkened
     */
    protected int[] buildMaskedPixels() {
        int[] pixels = buildPixels();
        Mask currentMask = mask;
        if ((currentMask != null) && (currentMask.getValue().length == pixels.length)) {
            boolean[] kept = currentMask.getValue();
            for (int i = 0; i < pixels.length; i++) {
                if (!kept[i]) {
                    pixels[i] = blend(pixels[i], maskColor);
                }
            }
        }
        Mask currentSectorMask = sectorMask;
        if ((currentSectorMask != null) && (currentSectorMask.getValue().length == pixels.length)) {
            boolean[] inside = currentSectorMask.getValue();
            for (int i = 0; i < pixels.length; i++) {
                if (!inside[i]) {
                    pixels[i] = blend(pixels[i], sectorColor);
                }
            }
        }
        return pixels;
    }

    private static int blend(int rgb, Color color) {
        double alpha = color.getAlpha() / 255.0;
        int r = (int) (((rgb >> 16) & 0xFF) * (1 - alpha) + color.getRed() * alpha);
        int g = (int) (((rgb >> 8) & 0xFF) * (1 - alpha) + color.getGreen() * alpha);
        int b = (int) ((rgb & 0xFF) * (1 - alpha) + color.getBlue() * alpha);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Builds the shown image again (values, colour scale, mask, sector) and repaints.
     */
    public void applyMaskAndSectorToImage() {
        BufferedImage image = null;
        if ((value != null) && (dimX > 0) && (dimY > 0)) {
            image = new BufferedImage(dimX, dimY, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, dimX, dimY, buildMaskedPixels(), 0, dimX);
        }
        cachedImage = image;
        repaint();
    }

    // axes and convertors

    public AbstractAxisView getXAxis() {
        return xAxis;
    }

    public AbstractAxisView getYAxis() {
        return yAxis;
    }

    public void setAxisFormat(AbstractAxisView axis, String format) {
        if (axis != null) {
            axis.getAttributes().setLabelFormat((format == null) || format.trim().isEmpty() ? null : format);
            repaint();
        }
    }

    public IValueConvertor getXAxisConvertor() {
        return xAxisConvertor;
    }

    public IValueConvertor getYAxisConvertor() {
        return yAxisConvertor;
    }

    @Override
    public void setXAxisConvertor(IValueConvertor convertor) {
        setXAxisConvertor(convertor, true);
    }

    @Override
    public void setYAxisConvertor(IValueConvertor convertor) {
        setYAxisConvertor(convertor, true);
    }

    public void setXAxisConvertor(IValueConvertor convertor, boolean repaint) {
        if (xAxisConvertor != null) {
            xAxisConvertor.removeValueConvertorListener(this);
        }
        xAxisConvertor = convertor;
        if (convertor != null) {
            convertor.addValueConvertorListener(this);
        }
        updateAxes();
        if (repaint) {
            repaint();
        }
    }

    public void setYAxisConvertor(IValueConvertor convertor, boolean repaint) {
        if (yAxisConvertor != null) {
            yAxisConvertor.removeValueConvertorListener(this);
        }
        yAxisConvertor = convertor;
        if (convertor != null) {
            convertor.addValueConvertorListener(this);
        }
        updateAxes();
        if (repaint) {
            repaint();
        }
    }

    @Override
    public void convertorChanged(IValueConvertor convertor) {
        updateAxes();
        repaint();
    }

    /**
     * Sets the bounds of the axes from the shown part of the image (the values of its first and last pixels), through
     * the convertors.
     */
    protected void updateAxes() {
        Rectangle2D.Double region = zoomRegion == null ? new Rectangle2D.Double(0, 0, dimX, dimY) : zoomRegion;
        xAxis.getAttributes().setMinimum(convert(xAxisConvertor, region.x));
        xAxis.getAttributes().setMaximum(convert(xAxisConvertor, region.x + region.width - 1));
        yAxis.getAttributes().setMinimum(convert(yAxisConvertor, region.y));
        yAxis.getAttributes().setMaximum(convert(yAxisConvertor, region.y + region.height - 1));
    }

    /**
     * @return The axis value of a pixel position, through the convertor when it is valid
     */
    protected double convert(IValueConvertor convertor, double pixel) {
        return (convertor != null) && convertor.isValid() ? convertor.convertValue(pixel) : pixel;
    }

    // beam point

    @Override
    public double[] getBeamPoint() {
        return beamPoint;
    }

    /**
     * Sets the beam point given by the program (e.g. read from the acquisition).
     */
    public void setBeamPoint(double[] point) {
        beamPoint = (point == null) || (point.length < 2) ? null : new double[] { point[0], point[1] };
        repaint();
    }

    /**
     * Sets the beam point the user chose by a click.
     */
    protected void setBeamPoint(Point2D.Double point) {
        beamPoint = point == null ? null : new double[] { point.x, point.y };
        repaint();
    }

    /**
     * @param centerName The name of the beam point, shown next to it
     */
    public void setCenterName(String centerName) {
        this.centerName = centerName;
        repaint();
    }

    public String getCenterName() {
        return centerName;
    }

    public boolean isDrawBeamPosition() {
        return drawBeamPosition;
    }

    public void setDrawBeamPosition(boolean drawBeamPosition) {
        this.drawBeamPosition = drawBeamPosition;
        repaint();
    }

    /**
     * Sets the beam point where the user clicked last.
     */
    protected void applyBeamPointFromClick() {
        Point2D.Double point = lastClickPoint;
        if (point != null) {
            setBeamPoint(point);
        }
    }

    /**
     * Keeps the beam point as axis values (shown in the info panel) and repaints.
     */
    protected void computeBeamPositionFromAxis(ImageScreenPositionCalculator calculator, double[] axisPoint) {
        beamAxisPoint = axisPoint;
        if ((axisPoint != null) && (axisPoint.length > 1)) {
            valueLabel.setText(String.format(Locale.US, "beam: %s, %s", xAxis.formatValue(axisPoint[0]), yAxis
                    .formatValue(axisPoint[1])));
        }
        repaint();
    }

    /**
     * @return How image and screen positions relate in the last drawing, or <code>null</code>
     */
    public ImageScreenPositionCalculator getImageScreenPositionCalculator() {
        ImageScreenPositionCalculator calculator = lastCalculator;
        if ((calculator == null) && (imageCanvas != null)) {
            calculator = computeCalculator(imageCanvas.getWidth(), imageCanvas.getHeight());
        }
        return calculator;
    }

    // size and zoom

    public boolean isAlwaysFitMaxSize() {
        return alwaysFitMaxSize;
    }

    @Override
    public void setAlwaysFitMaxSize(boolean alwaysFitMaxSize) {
        this.alwaysFitMaxSize = alwaysFitMaxSize;
        AbstractActionExt action = getAction("FitMaxAction");
        if ((action != null) && (action.isSelected() != alwaysFitMaxSize)) {
            action.setSelected(alwaysFitMaxSize);
        }
    }

    /**
     * Shows the whole image.
     */
    public void fitMaxSize() {
        zoomRegion = null;
        updateAxes();
        repaint();
    }

    public void differedUpdateRefSize() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                fitMaxSize();
                revalidate();
            }
        });
    }

    /**
     * Shows a part of the image.
     */
    public void zoomTo(Rectangle region) {
        if ((region != null) && (region.width > 0) && (region.height > 0)) {
            zoomRegion = new Rectangle2D.Double(region.x, region.y, region.width, region.height);
            updateAxes();
            repaint();
        }
    }

    public void setPaintAllowed(boolean paintAllowed) {
        this.paintAllowed = paintAllowed;
        if (paintAllowed) {
            repaint();
        }
    }

    @Override
    public void setCometeBackground(CometeColor color) {
        Color background = ColorTool.getColor(color);
        setBackground(background);
        if (imageView != null) {
            imageView.setBackground(background);
            infoPanel.setBackground(background);
        }
    }

    public JComponent getImagePanel() {
        return imageCanvas;
    }

    public IJCanvas getImageCanvas() {
        return imageCanvas;
    }

    /**
     * @return Whether the line profile dialog exists and is shown
     */
    public boolean isLineProfilerDialogVisible() {
        return (lineProfilerDialog != null) && lineProfilerDialog.isVisible();
    }

    public LineProfileDialog getLineProfilerDialog() {
        if (lineProfilerDialog == null) {
            lineProfilerDialog = new LineProfileDialog(SwingUtilities.getWindowAncestor(this), "Line Profile");
        }
        return lineProfilerDialog;
    }

    // drawing

    protected ImageScreenPositionCalculator computeCalculator(int width, int height) {
        ImageScreenPositionCalculator calculator = null;
        if ((dimX > 0) && (dimY > 0)) {
            Rectangle2D.Double region = zoomRegion == null ? new Rectangle2D.Double(0, 0, dimX, dimY) : zoomRegion;
            int left = 70, bottom = 40, top = 10, right = 15;
            int availableWidth = Math.max(1, width - left - right), availableHeight = Math.max(1, height - top - bottom);
            double scale = Math.min(availableWidth / region.width, availableHeight / region.height);
            int drawWidth = (int) Math.round(region.width * scale), drawHeight = (int) Math.round(region.height * scale);
            calculator = new ImageScreenPositionCalculator(new Rectangle(left, top, Math.max(1, drawWidth), Math.max(1,
                    drawHeight)), region);
        }
        return calculator;
    }

    /**
     * Draws the image, axes, ROIs and beam point in the canvas.
     */
    public void paintImage(Graphics2D g, IJCanvas canvas) {
        g.setColor(canvas.getBackground() == null ? Color.WHITE : canvas.getBackground());
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        BufferedImage image = cachedImage;
        ImageScreenPositionCalculator calculator = computeCalculator(canvas.getWidth(), canvas.getHeight());
        lastCalculator = calculator;
        if (paintAllowed && (image != null) && (calculator != null)) {
            Rectangle screen = calculator.getScreenBounds();
            Rectangle2D.Double region = calculator.getRegion();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, screen.x, screen.y, screen.x + screen.width, screen.y + screen.height, (int) region.x,
                    (int) region.y, (int) Math.ceil(region.x + region.width), (int) Math.ceil(region.y + region.height),
                    null);
            g.setColor(Color.BLACK);
            updateAxes();
            xAxis.draw(g, screen.x, screen.y + screen.height, screen.width, true, false);
            yAxis.draw(g, screen.x, screen.y + screen.height, screen.height, false, true);
            Graphics2D clip = (Graphics2D) g.create();
            clip.clipRect(screen.x, screen.y, screen.width, screen.height);
            clip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform transform = new AffineTransform();
            transform.translate(screen.x, screen.y);
            transform.scale(calculator.getScaleX(), calculator.getScaleY());
            transform.translate(-region.x, -region.y);
            List<Roi> inner = roiManager.getInnerRois();
            List<Roi> outer = roiManager.getOuterRois();
            for (Roi roi : roiManager.getAllRois()) {
                Color color = roiColor;
                if (contains(inner, roi)) {
                    color = innerRoiColor;
                } else if (contains(outer, roi)) {
                    color = outerRoiColor;
                }
                drawRoi(clip, roi, transform, roi == roiManager.getRoi() ? color.brighter() : color,
                        roi == roiManager.getRoi() ? 2 : 1);
            }
            for (Roi roi : roiManager.getSpecialRois()) {
                drawRoi(clip, roi, transform, roi.getStrokeColor() == null ? Color.ORANGE : roi.getStrokeColor(), 1);
            }
            if (drawnRoi != null) {
                drawRoi(clip, drawnRoi, transform, Color.WHITE, 1);
            }
            double[] point = beamPoint;
            if (drawBeamPosition && (point != null)) {
                int bx = (int) Math.round(calculator.toScreenX(point[0])), by = (int) Math.round(calculator.toScreenY(
                        point[1]));
                clip.setColor(beamColor);
                clip.setStroke(new BasicStroke(2));
                clip.drawLine(bx - 8, by, bx + 8, by);
                clip.drawLine(bx, by - 8, bx, by + 8);
                if (centerName != null) {
                    clip.drawString(centerName, bx + 10, by - 10);
                }
            }
            clip.dispose();
        }
    }

    private static boolean contains(List<Roi> list, Roi roi) {
        boolean found = false;
        for (Roi item : list) {
            found |= item == roi;
        }
        return found;
    }

    protected void drawRoi(Graphics2D g, Roi roi, AffineTransform transform, Color color, float width) {
        Shape shape;
        if (roi instanceof ShapeRoi) {
            shape = ((ShapeRoi) roi).getShape();
            Rectangle bounds = roi.getBounds();
            AffineTransform shift = AffineTransform.getTranslateInstance(bounds.x, bounds.y);
            shape = shift.createTransformedShape(shape);
        } else if (roi.getType() == Roi.OVAL) {
            Rectangle2D.Double bounds = roi.getFloatBounds();
            shape = new java.awt.geom.Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
        } else if (roi.getType() == Roi.RECTANGLE) {
            shape = roi.getFloatBounds();
        } else if (roi.isLine()) {
            java.awt.Polygon polygon = roi.getPolygon();
            java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
            for (int i = 0; i < polygon.npoints; i++) {
                if (i == 0) {
                    path.moveTo(polygon.xpoints[i] + 0.5, polygon.ypoints[i] + 0.5);
                } else {
                    path.lineTo(polygon.xpoints[i] + 0.5, polygon.ypoints[i] + 0.5);
                }
            }
            shape = path;
        } else {
            shape = roi.getPolygon();
        }
        g.setColor(color);
        g.setStroke(new BasicStroke(width));
        if (roi.getType() == Roi.POINT) {
            java.awt.Polygon polygon = roi.getPolygon();
            for (int i = 0; i < polygon.npoints; i++) {
                Point2D screen = transform.transform(new Point2D.Double(polygon.xpoints[i] + 0.5,
                        polygon.ypoints[i] + 0.5), null);
                g.drawRect((int) screen.getX() - 3, (int) screen.getY() - 3, 6, 6);
            }
        } else if (shape != null) {
            g.draw(transform.createTransformedShape(shape));
        }
    }

    @Override
    public void repaint() {
        super.repaint();
        if (imageCanvas != null) {
            imageCanvas.repaint();
        }
    }

    // mouse and keys

    protected Point2D.Double toImage(MouseEvent e) {
        ImageScreenPositionCalculator calculator = getImageScreenPositionCalculator();
        return calculator == null ? null : new Point2D.Double(calculator.toImageX(e.getX()), calculator.toImageY(e
                .getY()));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        imageCanvas.requestFocusInWindow();
        if ((e == null) || SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
            return;
        }
        RoiGenerator generator = resolveRoiGenerator();
        if (generator instanceof AbstractRoiGenerator) {
            e = ((AbstractRoiGenerator) generator).adaptMousePressedEvent(e);
        }
        Point2D.Double point = e == null ? null : toImage(e);
        pressPoint = point;
        drawnRoi = null;
        drawnPoints = null;
        if (point != null) {
            if (panMode) {
                panStart = zoomRegion == null ? new Rectangle2D.Double(0, 0, dimX, dimY) : zoomRegion;
            } else if (editable || !(generator instanceof SelectionRoiGenerator)) {
                int x = (int) Math.floor(point.x), y = (int) Math.floor(point.y);
                Roi created = generator == null ? null : generator.createNewRoi(x, y, roiManager);
                if (created != null) {
                    drawnRoi = created;
                } else if ((generator == null) || (generator instanceof SelectionRoiGenerator)) {
                    drawnRoi = createShapeRoi(point, point);
                    drawnPoints = new ArrayList<Point2D.Double>();
                    drawnPoints.add(point);
                }
            }
        }
    }

    /**
     * @return The ROI of the current shape tool between two image points
     */
    protected Roi createShapeRoi(Point2D.Double start, Point2D.Double end) {
        int x = (int) Math.floor(Math.min(start.x, end.x)), y = (int) Math.floor(Math.min(start.y, end.y));
        int width = (int) Math.round(Math.abs(end.x - start.x)), height = (int) Math.round(Math.abs(end.y - start.y));
        Roi roi;
        if ("ModeEllipseAction".equals(roiShape)) {
            roi = new OvalRoi(x, y, width, height);
        } else if ("ModeLineAction".equals(roiShape)) {
            roi = new Line(start.x, start.y, end.x, end.y);
        } else if ("ModePointAction".equals(roiShape) || "ModeWandAction".equals(roiShape)) {
            roi = new PointRoi((int) Math.floor(end.x), (int) Math.floor(end.y));
        } else if (("ModePolygonAction".equals(roiShape) || "ModeFreeHandAction".equals(roiShape))
                && (drawnPoints != null) && (drawnPoints.size() > 2)) {
            float[] xs = new float[drawnPoints.size()], ys = new float[drawnPoints.size()];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = (float) drawnPoints.get(i).x;
                ys[i] = (float) drawnPoints.get(i).y;
            }
            roi = new PolygonRoi(xs, ys, xs.length, "ModePolygonAction".equals(roiShape) ? Roi.POLYGON : Roi.FREEROI);
        } else {
            roi = new Roi(x, y, width, height);
        }
        return roi;
    }

    /**
     * @return A finished ROI of the same kind as a started one, between two points
     */
    protected Roi reshape(Roi started, Point2D.Double start, Point2D.Double end) {
        int x = (int) Math.floor(Math.min(start.x, end.x)), y = (int) Math.floor(Math.min(start.y, end.y));
        int width = (int) Math.round(Math.abs(end.x - start.x)), height = (int) Math.round(Math.abs(end.y - start.y));
        Roi roi;
        if (started instanceof Line) {
            roi = new Line(start.x, start.y, end.x, end.y);
        } else if (started instanceof PointRoi) {
            roi = new PointRoi((int) Math.floor(end.x), (int) Math.floor(end.y));
        } else if (started instanceof OvalRoi) {
            roi = new OvalRoi(x, y, width, height);
        } else {
            roi = new Roi(x, y, width, height);
        }
        roi.setName(started.getName());
        if (started.getStrokeColor() != null) {
            roi.setStrokeColor(started.getStrokeColor());
        }
        return roi;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        RoiGenerator generator = roiGenerator;
        if (generator instanceof AbstractRoiGenerator) {
            e = ((AbstractRoiGenerator) generator).adaptMouseDraggedEvent(e);
        }
        Point2D.Double point = e == null ? null : toImage(e);
        if ((point != null) && (pressPoint != null)) {
            if (panMode && (panStart != null)) {
                ImageScreenPositionCalculator calculator = getImageScreenPositionCalculator();
                double dx = (calculator.toImageX(e.getX()) - calculator.toImageX(calculator.toScreenX(pressPoint.x)));
                double dy = (calculator.toImageY(e.getY()) - calculator.toImageY(calculator.toScreenY(pressPoint.y)));
                zoomRegion = new Rectangle2D.Double(panStart.x - dx, panStart.y - dy, panStart.width, panStart.height);
            } else if (drawnRoi != null) {
                if (drawnPoints != null) {
                    drawnPoints.add(point);
                    drawnRoi = createShapeRoi(pressPoint, point);
                } else {
                    drawnRoi = reshape(drawnRoi, pressPoint, point);
                }
            }
            repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if ((e == null) || e.isPopupTrigger()) {
            return;
        }
        RoiGenerator generator = roiGenerator;
        Point2D.Double point = toImage(e);
        Point2D.Double start = pressPoint;
        Roi started = drawnRoi;
        drawnRoi = null;
        pressPoint = null;
        panStart = null;
        if ((point != null) && (start != null) && (started != null)) {
            boolean moved = (Math.abs(point.x - start.x) >= 1) || (Math.abs(point.y - start.y) >= 1);
            Roi roi = null;
            if (drawnPoints != null) {
                if ("ModeWandAction".equals(roiShape)) {
                    roi = createWandRoi((int) Math.floor(point.x), (int) Math.floor(point.y));
                } else if (moved || "ModePointAction".equals(roiShape)) {
                    roi = createShapeRoi(start, point);
                }
            } else if (moved || (started instanceof PointRoi)) {
                roi = reshape(started, start, point);
            }
            if (roi != null) {
                if (generator == null) {
                    roiManager.addRoi(roi);
                } else {
                    generator.roiDrawn(roi, this);
                }
            } else {
                lastClickPoint = point;
                if (allowBeamPointByClick) {
                    applyBeamPointFromClick();
                } else if (generator instanceof MouseListener) {
                    ((MouseListener) generator).mouseReleased(e);
                }
            }
        } else if (point != null) {
            lastClickPoint = point;
            if (allowBeamPointByClick) {
                applyBeamPointFromClick();
            }
        }
        drawnPoints = null;
        // the generator's release hook comes once the drawn ROI is handed to it: generators read
        // that ROI (and the dialog their roiDrawn shows) there
        if (generator instanceof AbstractRoiGenerator) {
            ((AbstractRoiGenerator) generator).adaptMouseReleasedEvent(e);
        }
        repaint();
    }

    /**
     * @return The ImageJ wand outline of the region of equal displayed values around a pixel
     */
    protected Roi createWandRoi(int x, int y) {
        Roi roi = null;
        if ((value != null) && (x > -1) && (y > -1) && (x < dimX) && (y < dimY)) {
            int[] pixels = buildPixels();
            ImageProcessor processor = new ij.process.ColorProcessor(dimX, dimY, pixels);
            Wand wand = new Wand(processor);
            wand.autoOutline(x, y);
            if (wand.npoints > 2) {
                roi = new PolygonRoi(wand.xpoints, wand.ypoints, wand.npoints, Roi.TRACED_ROI);
            }
        }
        return roi;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Point2D.Double point = toImage(e);
        if ((point != null) && (value != null)) {
            int x = (int) Math.floor(point.x), y = (int) Math.floor(point.y);
            if ((x > -1) && (y > -1) && (x < dimX) && (y < dimY)) {
                valueLabel.setText(String.format(Locale.US, "x=%s  y=%s  value=%s", xAxis.formatValue(convert(
                        xAxisConvertor, x)), yAxis.formatValue(convert(yAxisConvertor, y)), value[y * dimX + x]));
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        RoiGenerator generator = roiGenerator;
        if ((generator != null) && (imageCanvas != null)) {
            imageCanvas.setCursor(generator.getCursor());
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        RoiGenerator generator = roiGenerator;
        boolean treated = (generator instanceof AbstractRoiGenerator) && ((AbstractRoiGenerator) generator)
                .keyPressed(e);
        if (!treated && editable && ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e
                .getKeyCode() == KeyEvent.VK_BACK_SPACE))) {
            deleteSelectedRois();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        RoiGenerator generator = roiGenerator;
        if (generator instanceof AbstractRoiGenerator) {
            ((AbstractRoiGenerator) generator).keyReleased(e);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    // settings, table, snapshot, print

    /**
     * Saves the display settings (colour scale, colours, beam display) in a properties file.
     */
    public void saveSettings(String filename) {
        Properties properties = new Properties();
        properties.setProperty("autoBestFit", Boolean.toString(autoBestFit));
        properties.setProperty("fitMin", Double.toString(fitMin));
        properties.setProperty("fitMax", Double.toString(fitMax));
        properties.setProperty("logScale", Boolean.toString(logScale));
        properties.setProperty("drawBeamPosition", Boolean.toString(drawBeamPosition));
        properties.setProperty("maskColor", Integer.toString(maskColor.getRGB()));
        properties.setProperty("roiColor", Integer.toString(roiColor.getRGB()));
        properties.setProperty("beamColor", Integer.toString(beamColor.getRGB()));
        properties.setProperty("sectorColor", Integer.toString(sectorColor.getRGB()));
        try (OutputStream out = new FileOutputStream(filename)) {
            properties.store(out, "Image viewer settings");
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot save settings to " + filename, e);
        }
    }

    /**
     * Loads the display settings saved by {@link #saveSettings(String)}.
     */
    public void loadSettings(String filename) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(filename)) {
            properties.load(in);
            autoBestFit = Boolean.parseBoolean(properties.getProperty("autoBestFit", Boolean.toString(autoBestFit)));
            fitMin = Double.parseDouble(properties.getProperty("fitMin", Double.toString(fitMin)));
            fitMax = Double.parseDouble(properties.getProperty("fitMax", Double.toString(fitMax)));
            logScale = Boolean.parseBoolean(properties.getProperty("logScale", Boolean.toString(logScale)));
            drawBeamPosition = Boolean.parseBoolean(properties.getProperty("drawBeamPosition", Boolean.toString(
                    drawBeamPosition)));
            maskColor = new Color(Integer.parseInt(properties.getProperty("maskColor", Integer.toString(maskColor
                    .getRGB()))), true);
            roiColor = new Color(Integer.parseInt(properties.getProperty("roiColor", Integer.toString(roiColor
                    .getRGB()))), true);
            beamColor = new Color(Integer.parseInt(properties.getProperty("beamColor", Integer.toString(beamColor
                    .getRGB()))), true);
            sectorColor = new Color(Integer.parseInt(properties.getProperty("sectorColor", Integer.toString(
                    sectorColor.getRGB()))), true);
            applyMaskAndSectorToImage();
        } catch (IOException | NumberFormatException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot load settings from " + filename, e);
        }
    }

    protected void showTable() {
        final double[] data = value;
        final int width = dimX, height = dimY;
        if (data != null) {
            JTable table = new JTable(new AbstractTableModel() {

                private static final long serialVersionUID = 1L;

                @Override
                public int getRowCount() {
                    return height;
                }

                @Override
                public int getColumnCount() {
                    return width;
                }

                @Override
                public Object getValueAt(int row, int column) {
                    return Double.valueOf(data[row * width + column]);
                }
            });
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), imageName == null ? "Values"
                    : imageName);
            dialog.setContentPane(new JScrollPane(table));
            dialog.setSize(600, 400);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
    }

    /**
     * @return A picture of the image view
     */
    public BufferedImage createSnapshot() {
        int width = Math.max(1, imageView.getWidth()), height = Math.max(1, imageView.getHeight());
        BufferedImage snapshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = snapshot.createGraphics();
        imageView.paint(g);
        g.dispose();
        return snapshot;
    }

    protected void snapshotWithChooser() {
        File file = chooseFile(true, "png");
        if (file != null) {
            try {
                ImageIO.write(createSnapshot(), "png", file);
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot save snapshot to " + file, e);
            }
        }
    }

    protected void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        final BufferedImage snapshot = createSnapshot();
        job.setPrintable((graphics, format, page) -> {
            int result = java.awt.print.Printable.NO_SUCH_PAGE;
            if (page == 0) {
                Graphics2D g = (Graphics2D) graphics;
                g.translate(format.getImageableX(), format.getImageableY());
                double scale = Math.min(format.getImageableWidth() / snapshot.getWidth(), format.getImageableHeight()
                        / snapshot.getHeight());
                g.scale(scale, scale);
                g.drawImage(snapshot, 0, 0, null);
                result = java.awt.print.Printable.PAGE_EXISTS;
            }
            return result;
        });
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot print", e);
            }
        }
    }

    protected File chooseFile(boolean save, String extension) {
        return chooseFile(save, extension, extension);
    }

    protected File chooseFile(boolean save, String extension, String description) {
        JFileChooser chooser = new JFileChooser(maskController.getMaskDirectory());
        if (extension != null) {
            chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        }
        int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        File file = answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        if ((file != null) && save && (extension != null) && !file.getName().contains(".")) {
            file = new File(file.getParentFile(), file.getName() + "." + extension);
        }
        return file;
    }

    protected Color chooseColor(String title, Color initial) {
        return JColorChooser.showDialog(this, title, initial);
    }

    private static ImageIcon createContrastIcon() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 1; x < 15; x++) {
            int gray = x * 255 / 15;
            for (int y = 1; y < 15; y++) {
                image.setRGB(x, y, 0xFF000000 | (gray << 16) | (gray << 8) | gray);
            }
        }
        return new ImageIcon(image);
    }
}
