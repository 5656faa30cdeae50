/*
 * Builds the image toolbar from four parts. A dynamic macro row has an operation combo and an
 * apply button. A file macro row has a single-apply button and a macro file browser carrying the
 * apply-to-all button. It is followed by a global result menu item and a load-all button next to a
 * delay field. Combo entries registered through registerOperationName are mapped to calculator
 * operation names, and both registration and combo selection push the mapped name into the
 * apply-text action. setSelected enables or disables the whole tree, acting on a button's Action
 * when it has one unless that Action was marked ignored, and delay edits in the precision panel
 * are written back to the load-all action.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.swing.chart.util.PrecisionPanel;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.action.ApplyMacroFileAllImagesAction;
import fr.ixsario.fusion.image.action.ApplyMacroTextAllImagesAction;
import fr.ixsario.fusion.image.action.ApplySingleAction;
import fr.ixsario.fusion.image.action.GlobalResultAction;
import fr.ixsario.fusion.image.action.LoadAllImagesAction;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseMacroFilePanel;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.action.ActionContainerFactory;

public class ImageToolbarPanel extends AbstractHidablePanel
        implements IBooleanTarget, ActionListener, PrecisionPanel.PrecisionPanelListener {

    private static final long serialVersionUID = 6100408982972445678L;
    /**
     * Component names set on the two macro sub-panels and the global menu item, and returned by
     * getHidableComponents.
     */
    public static final String DYNAMIC_MACRO_NAME = "DynamicMacro", FILE_MACRO_NAME = "FileMacro", //
	    GLOBAL_RESULT_NAME = "GlobalResult";

    /**
     * Actions that setSelected leaves untouched; access is guarded by synchronizing on the list
     * itself, and ignoreAction keeps it free of duplicates.
     */
    private final List<Action> actionsToIgnore;

    private JButton applyButton;
    private JButton applyWithMacroFileButton;
    protected JComboBox<String> applyWithMacroTextCombo;
    protected JButton applyWithMacroTextButton;
    protected ApplyMacroTextAllImagesAction applyMacroTextAllAction;
    private JButton loadAllImagesButton;
    private JMenuItem globalMenuItem;
    protected BrowseMacroFilePanel browseMacroPanel;
    private final ActionContainerFactory fact;
    private PrecisionPanel precisionPanel;
    /**
     * Maps each combo entry to its calculator's operation name. Registering the same entry again
     * overwrites the name but adds a second combo item.
     */
    private final HashMap<String, String> calculatorNameByMacroName;

    public ImageToolbarPanel(MessageManager messageManager, ActionContainerFactory fact,
            OperationManager operationManager, ApplySingleAction applyAction,
            ApplyMacroFileAllImagesAction applyMacroFileAllAction,
            ApplyMacroTextAllImagesAction applyMacroTextAllAction,
            LoadAllImagesAction loadAllImagesAction, GlobalResultAction globalAction) {
	super(messageManager);
	this.fact = fact;
	actionsToIgnore = new ArrayList<>();
	calculatorNameByMacroName = new HashMap<>();

	// The toolbar layout is installed before initComponents adds any child.
	initLayout();
	initComponents(applyAction, applyMacroFileAllAction, applyMacroTextAllAction, loadAllImagesAction,
		globalAction);
    }

    private void initComponents(ApplySingleAction applyAction, ApplyMacroFileAllImagesAction applyMacroFileAllAction,
            ApplyMacroTextAllImagesAction applyMacroTextAllAction, LoadAllImagesAction loadAllImagesAction,
            GlobalResultAction globalAction) {
	this.setBackground(ImProUtils.IMAGE_COLOR);
	this.add(ImProUtils.createGap());

	initMainTools(applyAction, applyMacroFileAllAction, applyMacroTextAllAction, loadAllImagesAction, globalAction);
    }

    protected void initMainTools(ApplySingleAction applyAction, ApplyMacroFileAllImagesAction applyMacroFileAllAction,
            ApplyMacroTextAllImagesAction applyMacroTextAllAction, LoadAllImagesAction loadAllImagesAction,
            GlobalResultAction globalAction) {
	JPanel fileMacroPanel = new JPanel(new GridBagLayout());
	fileMacroPanel.setBackground(this.getBackground());
	fileMacroPanel.setName(FILE_MACRO_NAME);
	JPanel dynamicMacroPanel = new JPanel(new GridBagLayout());
	dynamicMacroPanel.setName(DYNAMIC_MACRO_NAME);
	dynamicMacroPanel.setBackground(this.getBackground());
	applyButton = new JButton(applyAction);
	applyButton.setBackground(this.getBackground());
	applyButton.setMargin(BUTTON_MARGIN);
	Dimension prefSize;
	// Widens any button already in this panel to at least applyButton's preferred size in each
	// dimension and pins its minimum to match; for example, 60x20 measured against 80x24 becomes
	// 80x24. Only children added before this point are visited, so the buttons created below are
	// not yet among them.
	for (Component comp : this.getComponents()) {
	    if (comp instanceof AbstractButton) {
		prefSize = comp.getPreferredSize();
		Dimension refSize = applyButton.getPreferredSize();
		comp.setPreferredSize(new Dimension(Math.max(prefSize.width, refSize.width),
			Math.max(prefSize.height, refSize.height)));
		comp.setMinimumSize(comp.getPreferredSize());
	    }
	}
	applyWithMacroFileButton = new JButton(applyMacroFileAllAction);
	applyWithMacroFileButton.setMargin(BUTTON_MARGIN);
	applyWithMacroFileButton.setBackground(this.getBackground());
	this.applyMacroTextAllAction = applyMacroTextAllAction;
	applyWithMacroTextButton = new JButton(applyMacroTextAllAction);
	applyWithMacroTextButton.setMargin(BUTTON_MARGIN);
	applyWithMacroTextButton.setBackground(this.getBackground());
	loadAllImagesButton = new JButton(loadAllImagesAction);
	loadAllImagesButton.setMargin(BUTTON_MARGIN);
	loadAllImagesButton.setBackground(this.getBackground());
	applyWithMacroTextCombo = new JComboBox<>();
	applyWithMacroTextCombo.setFont(GUIUtilities.DEFAULT_FONT);
	applyWithMacroTextCombo.setBackground(this.getBackground());
	applyWithMacroTextCombo.addActionListener(this);
	// Created through the SwingX factory as a menu item. Its text sits left of the icon with a
	// 5-pixel gap, and it has no border or margin, so it lies flat in the toolbar.
	globalMenuItem = fact.createMenuItem(globalAction);
	globalMenuItem.setName(GLOBAL_RESULT_NAME);
	globalMenuItem.setMargin(new Insets(0, 0, 0, 0));
	globalMenuItem.setIconTextGap(5);
	globalMenuItem.setHorizontalTextPosition(SwingConstants.LEFT);
	globalMenuItem.setBackground(this.getBackground());
	globalMenuItem.setBorder(null);
	globalMenuItem.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	browseMacroPanel = new BrowseMacroFilePanel(".", messageManager); //$NON-NLS-1$
	browseMacroPanel.getBrowseButton().setMargin(BUTTON_MARGIN);
	browseMacroPanel.setDisplayLabel(false);
	// Index 0 puts the apply-to-all button before the browser's own contents.
	browseMacroPanel.add(applyWithMacroFileButton, 0);
	browseMacroPanel.setFile(null);
	browseMacroPanel.setBackground(this.getBackground());

	JLabel macroLabel = new JLabel(messageManager.getMessage("ImPro.Image.Macro.Title")); //$NON-NLS-1$
	macroLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);

	// One constraints object is reused for both sub-panels: gridy stays 0 and fill stays NONE, and
	// only gridx is reset and stepped.
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.fill = GridBagConstraints.NONE;
	fileMacroPanel.add(macroLabel, constraints);
	constraints.gridx++;
	fileMacroPanel.add(applyButton, constraints);
	constraints.gridx++;
	fileMacroPanel.add(browseMacroPanel, constraints);

	JLabel operationLabel = new JLabel(messageManager.getMessage("ImPro.Operation.Description.Operation.OnROI")); //$NON-NLS-1$
	operationLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	constraints.gridx = 0;
	dynamicMacroPanel.add(operationLabel, constraints);
	constraints.gridx++;
	dynamicMacroPanel.add(applyWithMacroTextCombo, constraints);
	constraints.gridx++;
	dynamicMacroPanel.add(applyWithMacroTextButton, constraints);

	precisionPanel = new PrecisionPanel();
	precisionPanel.setFonts(new Font[] { null, GUIUtilities.DEFAULT_FONT, GUIUtilities.DEFAULT_FONT_BOLD });
	precisionPanel.setDefaultTooltip(messageManager.getMessage("ImPro.Image.Load.All.Time")); //$NON-NLS-1$
	precisionPanel.setTimePrecisionTitle(""); //$NON-NLS-1$
	precisionPanel.setTimeScale(true);
	precisionPanel.setMaxPrecisionUnit(1000);
	precisionPanel.setTextColumns(4);
	precisionPanel.setTimePrecisionNames(new String[] {
		messageManager.getMessage("ImPro.Data.Time.Milliseconds"), //$NON-NLS-1$
		messageManager.getMessage("ImPro.Data.Time.Seconds") }); //$NON-NLS-1$
	// The panel starts from the action's current delay; the listener is added afterwards, and
	// precisionPanelChanged then copies each later change back.
	precisionPanel.setPrecision(loadAllImagesAction.getTimeBetweenLoads());
	precisionPanel.addPrecisionPanelListener(this);
	// Assumes PrecisionPanel uses a BorderLayout; with any other layout this cast throws
	// ClassCastException. A zero horizontal gap keeps its parts tight.
	BorderLayout layout = (BorderLayout) precisionPanel.getLayout();
	layout.setHgap(0);

	JPanel timePanel = new JPanel(new BorderLayout());
	timePanel.setOpaque(false);
	timePanel.add(loadAllImagesButton, BorderLayout.WEST);
	timePanel.add(precisionPanel, BorderLayout.CENTER);

	// The order of these add calls sets the toolbar order: dynamic macro row, gap, file macro row,
	// global item, gap, then load-all with its delay.
	this.add(dynamicMacroPanel);
	this.add(ImProUtils.createGap());
	this.add(fileMacroPanel);
	this.add(globalMenuItem);
	this.add(ImProUtils.createGap());
	this.add(timePanel);
    }

    /**
     * Registers a combo entry only for a non-empty name whose calculator has a default action;
     * calculator must be non-null whenever the name is non-empty. Afterwards the action is synced
     * to whichever entry is selected, even if nothing was added.
     */
    public void registerOperationName(IOperationCalculator calculator, String actionName) {
	if ((actionName != null) && (!actionName.isEmpty()) && calculator.hasDefaultAction()) {
	    // On an empty combo, adding the first item selects it and fires actionPerformed before the
	    // mapping is stored, so that lookup finds nothing; the sync below is what sets the
	    // operation.
	    applyWithMacroTextCombo.addItem(actionName);
	    calculatorNameByMacroName.put(actionName, calculator.getOperationName());
	}
	if (applyWithMacroTextCombo.getItemCount() > 0) {
	    String operationName = calculatorNameByMacroName.get(applyWithMacroTextCombo.getSelectedItem());
	    if ((operationName != null) && (!operationName.isEmpty())) {
		applyMacroTextAllAction.setOperationToUse(operationName);
	    }
	}
    }

    /**
     * Revalidates each {@link JComponent} of this panel before revalidating the panel itself.
     */
    @Override
    public void revalidate() {
	Component[] components = this.getComponents();
	if (components != null) {
	    for (Component comp : components) {
		if (comp instanceof JComponent) {
		    ((JComponent) comp).revalidate();
		}
	    }
	}
	super.revalidate();
    }

    protected void initLayout() {
	this.setLayout(ImProUtils.TOOLBAR_LAYOUT);
    }

    public BrowseMacroFilePanel getBrowseMacroPanel() {
	return browseMacroPanel;
    }

    /**
     * Ignores a particular {@link Action} when enabling/disabling this panel
     */
    public void ignoreAction(Action action) {
	if (action != null) {
	    synchronized (actionsToIgnore) {
		// The contains check keeps the list duplicate-free, so a single doNotIgnoreAction call
		// fully removes an action.
		if (!actionsToIgnore.contains(action)) {
		    actionsToIgnore.add(action);
		}
	    }
	}
    }

    /**
     * Removes a {@link Action} to ignore
     */
    public void doNotIgnoreAction(Action action) {
	if (action != null) {
	    synchronized (actionsToIgnore) {
		actionsToIgnore.remove(action);
	    }
	}
    }

    /**
     * A null Action is never ignored, so setSelected always toggles buttons that have no Action.
     */
    public boolean isIgnoredAction(Action action) {
	boolean result;
	if (action == null) {
	    result = false;
	} else {
	    synchronized (actionsToIgnore) {
		result = actionsToIgnore.contains(action);
	    }
	}
	return result;
    }

    /**
     * Recursive walk used by setSelected. For a button, its Action is toggled when present, which
     * also changes every other component sharing that Action; without one, the button itself is
     * toggled, and ignored Actions are skipped. Other components are toggled directly, and only
     * JPanel containers are descended into; the combo, for instance, is enabled or disabled as one
     * component.
     */
    private void setComponentEnaled(Component comp, boolean enabled) {
	if (comp != null) {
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
	// Returns a new list on each call, holding the three names set in initMainTools.
	List<String> hidable = new ArrayList<>();
	hidable.add(DYNAMIC_MACRO_NAME);
	hidable.add(FILE_MACRO_NAME);
	hidable.add(GLOBAL_RESULT_NAME);
	return hidable;
    }

    public void addMediator(Mediator<?> mediator) {
	// ignore
    }

    public void removeMediator(Mediator<?> mediator) {
	// ignore
    }

    @Override
    public boolean isSelected() {
	// Reports the enabled flag that setSelected writes on this panel through setComponentEnaled.
	return this.isEnabled();
    }

    public synchronized void setSelected(boolean selected) {
	setComponentEnaled(this, selected);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	// Only events from the macro combo are handled. An entry with no mapping, or with an empty
	// name, leaves the action's previous operation in place.
	if ((e != null) && (e.getSource() == applyWithMacroTextCombo)) {
	    String operationName = calculatorNameByMacroName.get(applyWithMacroTextCombo.getSelectedItem());
	    if ((operationName != null) && (!operationName.isEmpty())) {
		applyMacroTextAllAction.setOperationToUse(operationName);
	    }
	}
    }

    /**
     * Relies on the load-all button still holding the LoadAllImagesAction passed to the
     * constructor; otherwise the cast fails. The panel's precision is copied as the new delay
     * between loads.
     */
    public void precisionPanelChanged(PrecisionPanel.PrecisionPanelEvent event) {
	((LoadAllImagesAction) loadAllImagesButton.getAction()).setTimeBetweenLoads(precisionPanel.getPrecision());
    }

}
