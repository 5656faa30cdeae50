/*
 * Shows fits in a Swing table. When axes are managed, model row 0 is an axis-selection row that
 * stays at the top while the other rows sort. A non-null delete action turns axis management on:
 * the constructor then builds a popup menu whose items are shown or hidden from the current
 * selection, installs an axis-selection cell editor, and hooks mouse listeners so the popup also
 * opens over that editor. Every sorter given to setRowSorter is wrapped in FitRowSorter, which
 * converts indexes around the pinned row, and the row, fit and axis methods convert between view
 * and model indexes before calling the shared FitTableModel. Axis edits save the row and column
 * selection first and restore it afterwards.
 */
package fr.ixsario.fusion.image.view.component;

import fr.ixsario.cdma.box.manager.IKeyManager;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.editor.AxisSelectionCellEditor;
import fr.ixsario.fusion.image.view.model.FitColumnFactory;
import fr.ixsario.fusion.image.view.model.FitTableModel;
import fr.ixsario.fusion.image.view.renderer.FitTableCellRenderer;
import fr.ixsario.fusion.image.view.renderer.NumberFormatRenderer;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.JTableUtils;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.sort.SortController;
import org.jdesktop.swingx.sort.StringValueProvider;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class FitTable extends JXTable {

    private static final long serialVersionUID = -9173082168250620271L;

    /**
     * Icons are loaded once by key when the class is initialized and are shared by every table
     * instance.
     */
    public final static ImageIcon CSV_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.File.CSV");
    public final static ImageIcon RESET_AXIS_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Axis.Reset");
    public final static ImageIcon CLEAR_AXIS_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Axis.Clear");
    /**
     * The clear-axis icon with the selected decoration drawn at its bottom-right corner, as set by
     * the static block below; it is used for the clear-selected-axis item.
     */
    public final static DecorableIcon CLEAR_SELECTED_AXIS_ICON = ImProUtils.GUI_UTILITIES
	    .getDecorableIcon("ImPro.View.Axis.Clear", "ImPro.View.Decoration.Selected");

    static {
	CLEAR_SELECTED_AXIS_ICON.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
	CLEAR_SELECTED_AXIS_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
	CLEAR_SELECTED_AXIS_ICON.setDecorated(true);
    }

    /**
     * Assigned in the constructor after super(), so any call made from the JXTable constructor
     * sees it as null; the null guards in the accessors below return their defaults in that case.
     */
    protected final FitTableModel model;
    protected final String applicationId;
    protected final MessageManager messageManager;
    private final ColumnFactory columnFactory;
    /**
     * When true, prepareRenderer paints infinite or NaN Double cells yellow; false by default.
     */
    protected boolean highlightInvalidValue;

    /**
     * The three axis actions, csvAction and noActionLabel exist only when axes are managed and are
     * null otherwise; the popup compares each menu item's action to these fields by identity to
     * decide what to show.
     */
    protected final Action resetAxisAction;
    protected final Action clearAxisAction;
    protected final Action clearSelectedAxisAction;
    protected final Action resultCurvesAction;
    protected final Action deleteFitsAction;
    protected final Action csvAction;
    protected final JLabel noActionLabel;

    public FitTable(String applicationId, MessageManager messageManager, IKeyManager persistingKeysManager,
	    Action resultCurvesAction, Action deleteFitsAction) {
	super();
	// Columns keep their own widths instead of being squeezed into the viewport.
	setAutoResizeMode(AUTO_RESIZE_OFF);
	this.applicationId = applicationId;
	this.messageManager = messageManager;
	this.resultCurvesAction = resultCurvesAction;
	this.deleteFitsAction = deleteFitsAction;
	// A non-null delete action is what enables the axis row, the popup menu, the axis editor and
	// the mouse handling; without it none of these are installed.
	boolean manageAxis = deleteFitsAction != null;
	model = new FitTableModel(applicationId, messageManager, persistingKeysManager, manageAxis);
	columnFactory = new FitColumnFactory();
	highlightInvalidValue = false;
	// The factory is set before the model so that the columns created when setModel runs come from
	// FitColumnFactory.
	setColumnFactory(columnFactory);
	setModel(model);
	setColumnControlVisible(true);
	if (manageAxis) {
	    // create popup menu
	    JPopupMenu popupMenu = new FitTablePopupMenu();

	    // reset axis
	    resetAxisAction = new AbstractAction() {
		private static final long serialVersionUID = 5282736610352244625L;

		@Override
		public void actionPerformed(ActionEvent e) {
		    resetAxis();
		}

	    };
	    resetAxisAction.putValue(Action.NAME, messageManager.getMessage("ImPro.Fit.Axis.Reset"));
	    resetAxisAction.putValue(Action.SMALL_ICON, RESET_AXIS_ICON);
	    // Every axis and fit item starts hidden; FitTablePopupMenu.updateItemsVisibility decides
	    // what shows each time the menu opens.
	    popupMenu.add(resetAxisAction).setVisible(false);

	    // clear axis
	    clearAxisAction = new AbstractAction() {
		private static final long serialVersionUID = 5282736610352244625L;

		@Override
		public void actionPerformed(ActionEvent e) {
		    clearAxis();
		}

	    };
	    clearAxisAction.putValue(Action.NAME, messageManager.getMessage("ImPro.Fit.Axis.Clear"));
	    clearAxisAction.putValue(Action.SMALL_ICON, CLEAR_AXIS_ICON);
	    popupMenu.add(clearAxisAction).setVisible(false);

	    // clear selected axis
	    clearSelectedAxisAction = new AbstractAction() {
		private static final long serialVersionUID = -8773613056033920818L;

		@Override
		public void actionPerformed(ActionEvent e) {
		    clearSelectedAxis();
		}

	    };
	    clearSelectedAxisAction.putValue(Action.NAME, messageManager.getMessage("ImPro.Fit.Axis.Clear.Selected"));
	    clearSelectedAxisAction.putValue(Action.SMALL_ICON, CLEAR_SELECTED_AXIS_ICON);
	    popupMenu.add(clearSelectedAxisAction).setVisible(false);

	    // add fit edition actions
	    checkMenuItem(popupMenu.add(resultCurvesAction));
	    checkMenuItem(popupMenu.add(deleteFitsAction));

	    // add fits to CSV action
	    csvAction = new FitsToCsvAction();
	    // only show on request
	    popupMenu.add(csvAction).setVisible(false);

	    // add "no action" warning
	    noActionLabel = new JLabel(messageManager.getMessage("ImPro.Fit.Action.No"));
	    noActionLabel.setFont(GUIUtilities.INFO_FONT);
	    // Visible only when the selection enables no other item, so the opened menu still shows
	    // something.
	    popupMenu.add(noActionLabel);

	    // finish popup menu configuration
	    setComponentPopupMenu(popupMenu);

	    // axis selection cell editor
	    AxisSelectionCellEditor cellEditor = new AxisSelectionCellEditor();
	    // Registered for Object.class, so it becomes the editor for every column whose class has
	    // no more specific editor.
	    setDefaultEditor(Object.class, cellEditor);
	    MouseManager manager = new MouseManager();
	    // The table, the editor's component and, for a combo box, its inner editor field share one
	    // MouseManager, because clicks over an active editor reach the editor's components rather
	    // than the table.
	    addMouseListener(manager);
	    Component comp = cellEditor.getComponent();
	    comp.addMouseListener(manager);
	    if (comp instanceof JComboBox<?>) {
		JComboBox<?> combo = (JComboBox<?>) comp;
		combo.getEditor().getEditorComponent().addMouseListener(manager);
	    }
	} else {
	    resetAxisAction = null;
	    clearAxisAction = null;
	    clearSelectedAxisAction = null;
	    csvAction = null;
	    noActionLabel = null;
	}

	// Cells are formatted by a NumberFormatRenderer wrapped in FitTableCellRenderer, for every
	// column without a more specific renderer.
	NumberFormatRenderer numberRenderer = new NumberFormatRenderer(true, 4);
	setDefaultRenderer(Object.class, new FitTableCellRenderer(numberRenderer));
    }

    /**
     * An item built from an action that has no name but has a tooltip gets the tooltip as its
     * text, so it does not show up blank; the item is then hidden until updateItemsVisibility
     * runs.
     */
    protected void checkMenuItem(JMenuItem item) {
	if (((item.getText() == null) || item.getText().trim().isEmpty()) && (item.getToolTipText() != null)) {
	    // complete menu items in order to get text
	    item.setText(item.getToolTipText());
	}
	item.setVisible(false);
    }

    @Override
    protected JComponent createDefaultColumnControl() {
	// Replaces the standard column control with one that adds show-all and hide-all entries.
	return new SelectAllColumnControlButton(this);
    }

    /**
     * Has an effect only when the selection model is a DefaultListSelectionModel; otherwise the
     * call is ignored. While true, selection listeners receive events flagged as adjusting until
     * it is set back to false.
     */
    public void setValueIsAdjusting(boolean adjusting) {
	ListSelectionModel model = getSelectionModel();
	if (model instanceof DefaultListSelectionModel) {
	    ((DefaultListSelectionModel) model).setValueIsAdjusting(adjusting);
	}
    }

    /**
     * Adds some fits to the table
     * 
     * @param fits
     *            The fits to add
     */
    public void addFits(Fit... fits) {
	model.addFits(fits);
    }

    /**
     * Removes some fits from the table
     * 
     * @param fits
     *            The fits to remove
     */
    public void removeFits(Fit... fits) {
	model.removeFits(fits);
    }

    /**
     * Removes some fits from the table
     * 
     * @param fitList
     *            The fits to remove
     */
    public void removeFits(List<Fit> fitList) {
	model.removeFits(fitList);
    }

    /**
     * Clear the whole table model
     */
    public void clearTable() {
	model.removeAllFits();
    }

    /**
     * Adds a {@link ListSelectionListener} to the internal {@link ListSelectionModel}
     * 
     * @param listener
     *            The {@link ListSelectionListener} to add
     */
    public void addListSelectionListener(ListSelectionListener listener) {
	if ((listener != null) && (getSelectionModel() != null)) {
	    getSelectionModel().addListSelectionListener(listener);
	}
    }

    /**
     * Removes a {@link ListSelectionListener} from the internal {@link ListSelectionModel}
     * 
     * @param listener
     *            The {@link ListSelectionListener} to remove
     */
    public void removeListSelectionListener(ListSelectionListener listener) {
	if ((listener != null) && (getSelectionModel() != null)) {
	    getSelectionModel().removeListSelectionListener(listener);
	}
    }

    public Collection<Fit> getSelectedFits() {
	return getSelectedFitsFromSelectedRows(getSelectedRows());
    }

    /**
     * Converts each view row to its model row before asking the model, so sorting does not change
     * which fits are returned; a null array yields an empty set.
     */
    public Collection<Fit> getSelectedFitsFromSelectedRows(int[] selectedRows) {
	Collection<Fit> result = new LinkedHashSet<Fit>();
	if (selectedRows != null) {
	    int[] realSelectedIndexes = new int[selectedRows.length];
	    for (int i = 0; i < selectedRows.length; i++) {
		int row = convertRowIndexToModel(selectedRows[i]);
		realSelectedIndexes[i] = row;
	    }
	    result = model.getSelectedFitsFromSelectedRows(realSelectedIndexes);
	}
	return result;
    }

    /**
     * Looks the fit up by id, converts its model row to a view row, then either makes it the only
     * selected row (exclusive) or toggles it (non-exclusive). Returns false and changes nothing
     * when no row has that id.
     */
    public boolean setSelectedRowFromSelectedId(String id, boolean exclusive) {
	int linkedRow = model.getRowIndexFromFitId(id);
	if (linkedRow != -1) {
	    int realIndex = convertRowIndexToView(linkedRow);
	    if (!exclusive) {
		if (!isRowSelected(realIndex)) {
		    addRowSelectionInterval(realIndex, realIndex);
		} else {
		    removeRowSelectionInterval(realIndex, realIndex);
		}
	    } else {
		setRowSelectionInterval(realIndex, realIndex);
	    }
	}
	return linkedRow != -1;
    }

    /**
     * Unlike setSelectedRowFromSelectedId, an already selected row is deselected even when
     * exclusive is true; only an unselected row is made the sole selection (exclusive) or added to
     * it.
     */
    public boolean setSelectedRowFromFit(Fit fit, boolean exclusive) {
	int linkedRow = getRowIndexfromFit(fit);
	if (linkedRow != -1) {
	    if (!isRowSelected(linkedRow)) {
		if (exclusive) {
		    setRowSelectionInterval(linkedRow, linkedRow);
		} else {
		    addRowSelectionInterval(linkedRow, linkedRow);
		}
	    } else {
		removeRowSelectionInterval(linkedRow, linkedRow);
	    }
	}
	return linkedRow != -1;
    }

    public boolean unselectRowFromFit(Fit fit) {
	int linkedRow = getRowIndexfromFit(fit);
	if (linkedRow != -1) {
	    removeRowSelectionInterval(linkedRow, linkedRow);
	}
	return linkedRow != -1;
    }

    public boolean selectRowFromFit(Fit fit) {
	int linkedRow = getRowIndexfromFit(fit);
	if (linkedRow != -1) {
	    addRowSelectionInterval(linkedRow, linkedRow);
	}
	return linkedRow != -1;
    }

    /**
     * Returns a view row index, or the model's negative result unchanged when the fit is absent,
     * so callers can test it against -1.
     */
    public int getRowIndexfromFit(Fit fit) {
	int index = model.getRowIndexfromFit(fit);
	if (index > -1) {
	    index = convertRowIndexToView(index);
	}
	return index;
    }

    public Collection<Fit> getPreviouslySelectedFits() {
	return model.getPreviouslySelectedFits();
    }

    public void setHighlightInvalidValue(boolean highlightInvalidValue) {
	this.highlightInvalidValue = highlightInvalidValue;
    }

    @Override
    public void setRowSorter(RowSorter<? extends TableModel> sorter) {
	// Any sorter installed through this method is wrapped so that the axis row stays at the top;
	// null stays null and removes the sorter.
	super.setRowSorter(generateSorter(sorter));
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
	Component component = super.prepareRenderer(renderer, row, column);
	// Applies only to unselected cells, so the selection color stays visible, and only to view
	// columns from index 3 on; the value is read through getValueAt, so it uses view indexes.
	if (highlightInvalidValue && (column >= 3) && !isCellSelected(row, column)) {
	    Object value = getValueAt(row, column);
	    if (value instanceof Double) {
		Double dVal = (Double) value;
		if (dVal.isInfinite() || dVal.isNaN()) {
		    component.setBackground(Color.YELLOW);
		}
	    }
	}
	return component;
    }

    public boolean isEmpty() {
	return model == null ? true : model.getRowCount() <= 0;
    }

    public Map<String, Axis> getAxisMap() {
	return model == null ? null : model.getAxisMap();
    }

    public boolean isManageAxis() {
	return model == null ? false : model.isManageAxis();
    }

    /**
     * Captures the selection before the model change and restores it afterwards with
     * resetSelection, so the selected rows and column survive the model's update.
     */
    public void clearAxis() {
	if (model != null) {
	    int[] selectedRows = getSelectedRows();
	    int selectedColumn = getSelectedColumn();
	    model.clearAxis();
	    resetSelection(selectedRows, selectedColumn);
	}
    }

    /**
     * Acts on the selected column: model column 0 clears every axis, and any other column whose
     * axis-row cell is editable gets Axis.NONE written to model row 0. Other columns are left
     * unchanged, and the selection is restored afterwards as in clearAxis.
     */
    public void clearSelectedAxis() {
	if (model != null) {
	    int[] selectedRows = getSelectedRows();
	    int selectedColumn = getSelectedColumn();
	    int modelColumn = convertColumnIndexToModel(selectedColumn);
	    if (modelColumn == 0) {
		model.clearAxis();
	    } else if (model.isCellEditable(0, modelColumn)) {
		model.setValueAt(Axis.NONE, 0, modelColumn);
	    }
	    resetSelection(selectedRows, selectedColumn);
	}
    }

    public void resetAxis() {
	if (model != null) {
	    int[] selectedRows = getSelectedRows();
	    int selectedColumn = getSelectedColumn();
	    model.resetAxis();
	    resetSelection(selectedRows, selectedColumn);
	}
    }

    /**
     * Selects the given view rows again one by one, then the column. Nothing happens when no row
     * was selected, so an empty selection is not cleared. The indexes are reused as they were, so
     * they must still be valid view indexes after the model change.
     */
    protected void resetSelection(int[] selectedRows, int selectedColumn) {
	if ((selectedRows != null) && (selectedRows.length > 0)) {
	    clearSelection();
	    for (int row : selectedRows) {
		addRowSelectionInterval(row, row);
	    }
	    if (selectedColumn > -1) {
		addColumnSelectionInterval(selectedColumn, selectedColumn);
	    }
	}
    }

    protected <M> RowSorter<M> generateSorter(RowSorter<M> sorter) {
	return sorter == null ? null : new FitRowSorter<M>(sorter);
    }

    public String[] getPersistingKeys() {
	return model == null ? null : model.getPersistingKeys();
    }

    /**
     * Same selection-saving pattern as the axis methods: if writing the value changes the selected
     * rows, as compared by ObjectUtils.sameObject, the old rows and column are selected again.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
	int[] rows = getSelectedRows();
	int selectedColumn = getSelectedColumn();
	super.setValueAt(aValue, row, column);
	if ((rows != null) && !ObjectUtils.sameObject(rows, getSelectedRows())) {
	    clearSelection();
	    for (int r : rows) {
		addRowSelectionInterval(r, r);
	    }
	    if (selectedColumn > -1) {
		addColumnSelectionInterval(selectedColumn, selectedColumn);
	    }
	}
    }

    /**
     * Exports the table's contents to a CSV file chosen by the user. The chooser is kept across
     * invocations, so it reopens in the last folder used, starting from the working directory.
     */
    protected class FitsToCsvAction extends AbstractAction {

	private static final long serialVersionUID = -6134002661618054502L;

	protected final JFileChooser fileChooser;

	protected static final String CSV_EXTENSION = "csv";

	public FitsToCsvAction() {
	    fileChooser = new JFileChooser(".");
	    FileFilter csvFilter = new ExtensionFileFilter(CSV_EXTENSION);
	    fileChooser.addChoosableFileFilter(csvFilter);
	    // Only the csv filter is offered in the chooser.
	    fileChooser.setAcceptAllFileFilterUsed(false);
	    fileChooser.setFileFilter(csvFilter);
	    putValue(SMALL_ICON, CSV_ICON);
	    putValue(NAME, messageManager.getMessage("ImPro.Fit.Export.CSV.Tooltip"));
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	    // The event source becomes the dialog parent; when it is not showing, for example a popup
	    // item after the menu closed, the table is used instead.
	    Component comp = (Component) evt.getSource();
	    if ((comp == null) || !comp.isShowing()) {
		comp = FitTable.this;
	    }
	    if (fileChooser.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION) {
		File file = fileChooser.getSelectedFile();
		// Appends the extension whenever FileUtils.getExtension does not report exactly "csv":
		// "fits" becomes "fits.csv". Because the comparison is case-sensitive, an extension
		// reported as "CSV" also gets ".csv" appended.
		if (!CSV_EXTENSION.equals(FileUtils.getExtension(file))) {
		    file = new File(file.getAbsolutePath() + "." + CSV_EXTENSION);
		}
		// 0 equals JOptionPane.YES_OPTION, so a new file is written without asking. For an
		// existing file only Yes continues, while No or closing the dialog (CLOSED_OPTION, -1)
		// cancels.
		int ok = 0;
		if (file.exists()) {
		    ok = JOptionPane.showConfirmDialog(comp,
			    String.format(messageManager.getMessage("ImPro.File.Exists.Warning"), file.getName()),
			    messageManager.getMessage("ImPro.Warning"), JOptionPane.YES_NO_OPTION);
		}
		if (ok == 0) {
		    try {
			// The whole table is rendered to text by JTableUtils with CRLF line endings and copied
			// into the file. Any failure is logged as SEVERE on the application's logger rather
			// than shown in a dialog, and success is logged as INFO.
			FileUtils
				.duplicateFileThrowingException(
					FileUtils.stringToInputStream(JTableUtils
						.tableToStringBuilder(FitTable.this, null, GUIUtilities.CRLF, null, true)
						.toString()), file, true);
			Logger.getLogger(applicationId).log(
				Level.INFO,
				String.format(messageManager.getMessage("ImPro.Fit.Export.CSV.Done"),
					file.getAbsolutePath()));
		    } catch (Exception e) {
			Logger.getLogger(applicationId).log(
				Level.SEVERE,
				String.format(messageManager.getMessage("ImPro.Fit.Export.CSV.Error"),
					file.getAbsolutePath()), e);
		    }
		}
	    }
	}
    }

    /**
     * Keeps model row 0, the axis row, at view row 0 when axes are managed, while the wrapped
     * sorter orders everything else. Counts, sort keys and model notifications pass straight
     * through. SortController calls reach the wrapped sorter only if it implements that interface;
     * otherwise getters return null or false and setters do nothing.
     */
    protected class FitRowSorter<M> extends RowSorter<M> implements SortController<M> {

	protected final RowSorter<M> sorter;
	protected final SortController<M> sortController;

	public FitRowSorter(RowSorter<M> sorter) {
	    super();
	    this.sorter = sorter;
	    // Unchecked cast; every SortController method below checks this field for null before
	    // delegating.
	    sortController = sorter instanceof SortController<?> ? (SortController<M>) sorter : null;
	    // The table listens to this wrapper: the wrapped sorter's changes are passed on, with the
	    // previous order given in this wrapper's rows.
	    sorter.addRowSorterListener(new RowSorterListener() {
		@Override
		public void sorterChanged(RowSorterEvent e) {
		    if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			fireSortOrderChanged();
		    } else {
			// Rebuilds the previous view-to-model mapping in this wrapper's order: slot 0 keeps
			// model row 0 (the default 0), then the other rows follow in the wrapped sorter's
			// previous order. E.g. a previous wrapped order of model rows [2, 0, 1] becomes [0, 2,
			// 1].
			int[] previous = new int[e.getPreviousRowCount()];
			int row = isManageAxis() && (previous.length > 0) ? 1 : 0;
			for (int i = 0; i < previous.length; i++) {
			    int modelIndex = e.convertPreviousRowIndexToModel(i);
			    if (!isManageAxis() || (modelIndex != 0)) {
				previous[row++] = modelIndex;
			    }
			}
			// An empty previous mapping is passed on as null.
			fireRowSorterChanged(previous.length == 0 ? null : previous);
		    }
		}
	    });
	}

	@Override
	public M getModel() {
	    return sorter.getModel();
	}

	@Override
	public void toggleSortOrder(int column) {
	    sorter.toggleSortOrder(column);
	}

	/**
	 * Rows the wrapped sorter places above model row 0 appear one view row lower, below the pinned
	 * row. E.g. with model row 0 at wrapped view 2, the wrapped order [a, b, 0, c] is shown as [0,
	 * a, b, c]: view 1 reads wrapped 0, view 2 reads wrapped 1, and view 3 reads wrapped 3.
	 */
	@Override
	public int convertRowIndexToModel(int index) {
	    int converted;
	    if (isManageAxis()) {
		if (index == 0) {
		    converted = 0;
		} else {
		    int ref = sorter.convertRowIndexToView(0);
		    int rowIndex = index <= ref ? index - 1 : index;
		    converted = sorter.convertRowIndexToModel(rowIndex);
		}
	    } else {
		converted = sorter.convertRowIndexToModel(index);
	    }
	    return converted;
	}

	@Override
	public int convertRowIndexToView(int index) {
	    int converted;
	    // Model row 0 always maps to view row 0 when axes are managed. The other rows are the
	    // inverse of convertRowIndexToModel: rows the wrapped sorter places above model row 0 move
	    // down by one.
	    if (isManageAxis()) {
		if (index == 0) {
		    converted = 0;
		} else {
		    int ref = sorter.convertRowIndexToView(0);
		    int rowIndex = sorter.convertRowIndexToView(index);
		    converted = rowIndex < ref ? rowIndex + 1 : rowIndex;
		}
	    } else {
		converted = sorter.convertRowIndexToView(index);
	    }
	    return converted;
	}

	@Override
	public void setSortKeys(List<? extends SortKey> keys) {
	    sorter.setSortKeys(keys);
	}

	@Override
	public List<? extends SortKey> getSortKeys() {
	    return sorter.getSortKeys();
	}

	@Override
	public int getViewRowCount() {
	    // Counts come from the wrapped sorter unchanged; the pinned row is counted among its rows,
	    // so no adjustment is made.
	    return sorter.getViewRowCount();
	}

	@Override
	public int getModelRowCount() {
	    return sorter.getModelRowCount();
	}

	@Override
	public void modelStructureChanged() {
	    sorter.modelStructureChanged();
	}

	@Override
	public void allRowsChanged() {
	    sorter.allRowsChanged();
	}

	@Override
	public void rowsInserted(int firstRow, int endRow) {
	    sorter.rowsInserted(firstRow, endRow);
	}

	@Override
	public void rowsDeleted(int firstRow, int endRow) {
	    sorter.rowsDeleted(firstRow, endRow);
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow) {
	    sorter.rowsUpdated(firstRow, endRow);
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow, int column) {
	    sorter.rowsUpdated(firstRow, endRow, column);
	}

	@Override
	public Comparator<?> getComparator(int column) {
	    return sortController == null ? null : sortController.getComparator(column);
	}

	@Override
	public RowFilter<? super M, ? super Integer> getRowFilter() {
	    return sortController == null ? null : sortController.getRowFilter();
	}

	@Override
	public SortOrder getSortOrder(int column) {
	    return sortController == null ? null : sortController.getSortOrder(column);
	}

	@Override
	public SortOrder[] getSortOrderCycle() {
	    return sortController == null ? null : sortController.getSortOrderCycle();
	}

	@Override
	public boolean getSortsOnUpdates() {
	    return sortController == null ? false : sortController.getSortsOnUpdates();
	}

	@Override
	public StringValueProvider getStringValueProvider() {
	    return sortController == null ? null : sortController.getStringValueProvider();
	}

	@Override
	public boolean isSortable() {
	    return sortController == null ? false : sortController.isSortable();
	}

	@Override
	public boolean isSortable(int column) {
	    return sortController == null ? false : sortController.isSortable(column);
	}

	@Override
	public void resetSortOrders() {
	    if (sortController != null) {
		sortController.resetSortOrders();
	    }
	}

	@Override
	public void setComparator(int column, Comparator<?> comparator) {
	    if (sortController != null) {
		sortController.setComparator(column, comparator);
	    }
	}

	@Override
	public void setRowFilter(RowFilter<? super M, ? super Integer> filter) {
	    if (sortController != null) {
		sortController.setRowFilter(filter);
	    }
	}

	@Override
	public void setSortOrder(int column, SortOrder sortOrder) {
	    if (sortController != null) {
		sortController.setSortOrder(column, sortOrder);
	    }

	}

	@Override
	public void setSortOrderCycle(SortOrder... cycle) {
	    if (sortController != null) {
		sortController.setSortOrderCycle(cycle);
	    }
	}

	@Override
	public void setSortable(boolean sortable) {
	    if (sortController != null) {
		sortController.setSortable(sortable);
	    }
	}

	@Override
	public void setSortable(int column, boolean sortable) {
	    if (sortController != null) {
		sortController.setSortable(column, sortable);
	    }

	}

	@Override
	public void setSortsOnUpdates(boolean sortsOnUpdates) {
	    if (sortController != null) {
		sortController.setSortsOnUpdates(sortsOnUpdates);
	    }
	}

	@Override
	public void setStringValueProvider(StringValueProvider provider) {
	    if (sortController != null) {
		sortController.setStringValueProvider(provider);
	    }
	}

    }

    /**
     * Column control that adds a show-all and a hide-all entry to the per-column checkboxes and
     * keeps their checkmarks in step with the column states.
     */
    protected class SelectAllColumnControlButton extends ColumnControlButton {

	private static final long serialVersionUID = -237812698376599719L;

	/**
	 * Dummy column that ShowColumnsAction and HideColumnsAction are bound to, because a
	 * ColumnVisibilityAction needs a column; it is never added to the table.
	 */
	protected TableColumn tableColumn;

	protected ShowColumnsAction showColumnsAction;
	protected HideColumnsAction hideColumnsAction;

	/**
	 * Stops checkVisibility from re-entering itself when a checkmark change it makes triggers
	 * another check.
	 */
	protected volatile boolean duringVisibilityCheck;

	public SelectAllColumnControlButton(JXTable table, Icon icon) {
	    super(table, icon);
	}

	public SelectAllColumnControlButton(JXTable table) {
	    super(table);
	}

	/**
	 * Scans only the per-column actions, skipping the two bulk entries. Show-all is checked when
	 * every column is visible, and hide-all when fewer than two are, because hiding all but one is
	 * as far as the hide action goes. E.g. with 5 columns and 1 visible, only hide-all is checked;
	 * with all 5 visible, only show-all. With no column actions, both are unchecked.
	 */
	protected void checkVisibility() {
	    if (!duringVisibilityCheck) {
		duringVisibilityCheck = true;
		boolean allSelected = true;
		boolean atLeastOne = false;
		int selectionCount = 0;
		List<ColumnVisibilityAction> actions = getColumnVisibilityActions();
		for (ColumnVisibilityAction action : actions) {
		    if ((action != showColumnsAction) && (action != hideColumnsAction)) {
			atLeastOne = true;
			if (action.isSelected()) {
			    selectionCount++;
			} else {
			    allSelected = false;
			}
		    }
		}
		if (atLeastOne) {
		    showColumnsAction.setSelected(allSelected);
		    // cannot hide first column
		    hideColumnsAction.setSelected(selectionCount < 2);
		} else {
		    showColumnsAction.setSelected(false);
		    hideColumnsAction.setSelected(false);
		}
		duringVisibilityCheck = false;
	    }
	}

	/**
	 * The two bulk actions are created once and reused across repopulations, and they are added to
	 * the list before the super call runs. checkVisibility then sets their initial checkmarks.
	 */
	@Override
	protected void createVisibilityActions() {
	    if (tableColumn == null) {
		tableColumn = new TableColumn();
	    }
	    if (showColumnsAction == null) {
		showColumnsAction = new ShowColumnsAction();
	    }
	    if (hideColumnsAction == null) {
		hideColumnsAction = new HideColumnsAction();
	    }
	    List<ColumnVisibilityAction> actions = getColumnVisibilityActions();
	    actions.add(showColumnsAction);
	    actions.add(hideColumnsAction);
	    super.createVisibilityActions();
	    checkVisibility();
	}

	@Override
	protected ColumnVisibilityAction createColumnVisibilityAction(TableColumn column) {
	    // Per-column actions use the checking subclass, so every toggle updates the bulk
	    // checkmarks.
	    return new ColumnVisibilityCheckAction(column);
	}

	@Override
	protected void clearColumnVisibilityActions() {
	    List<ColumnVisibilityAction> actions = getColumnVisibilityActions();
	    List<ColumnVisibilityAction> copy = new ArrayList<ColumnVisibilityAction>();
	    copy.addAll(actions);
	    super.clearColumnVisibilityActions();
	    copy.clear();
	}

	/**
	 * Keeps the first visible column in getColumns(true) order, which includes hidden columns, and
	 * hides every other extended column; nothing happens when no column is visible. E.g. with A
	 * hidden and B and C visible, B stays and C is hidden.
	 */
	protected void hideAllColumnsButFirst() {
	    TableColumn firstVisibleColumn = null;
	    List<TableColumn> columns = FitTable.this.getColumns(true);
	    if (columns != null) {
		for (TableColumn column : columns) {
		    if ((column instanceof TableColumnExt) && ((TableColumnExt) column).isVisible()) {
			firstVisibleColumn = column;
			break;
		    }
		}
		if (firstVisibleColumn != null) {
		    for (TableColumn column : columns) {
			if ((column != firstVisibleColumn) && (column instanceof TableColumnExt)) {
			    TableColumnExt columnExt = (TableColumnExt) column;
			    if (columnExt.isVisible()) {
				columnExt.setVisible(false);
			    }
			}
		    }
		}
	    }
	}

	/**
	 * Only TableColumnExt has a visibility flag, so plain TableColumns are skipped.
	 */
	protected void displayAllColumns() {
	    List<TableColumn> columns = FitTable.this.getColumns(true);
	    if (columns != null) {
		for (TableColumn column : columns) {
		    if (column instanceof TableColumnExt) {
			TableColumnExt columnExt = (TableColumnExt) column;
			if (!columnExt.isVisible()) {
			    columnExt.setVisible(true);
			}
		    }
		}
	    }
	}

	protected class ShowColumnsAction extends ColumnVisibilityAction {

	    private static final long serialVersionUID = -6028921647228328157L;

	    public ShowColumnsAction() {
		super(tableColumn);
		setSelected(false);
		if (messageManager != null) {
		    setName(messageManager.getMessage("ImPro.Fit.Table.Check.All"));
		}
	    }

	    /**
	     * Always enabled, regardless of the dummy column it is bound to.
	     */
	    @Override
	    public boolean isEnabled() {
		return true;
	    }

	    @Override
	    public void actionPerformed(ActionEvent e) {
		displayAllColumns();
	    }

	    /**
	     * Removes this action's listener from the shared dummy column, which both bulk actions are
	     * bound to.
	     */
	    @Override
	    public void releaseColumn() {
		tableColumn.removePropertyChangeListener(getColumnListener());
	    }

	}

	protected class HideColumnsAction extends ColumnVisibilityAction {

	    private static final long serialVersionUID = 2666647434659273890L;

	    public HideColumnsAction() {
		super(tableColumn);
		setSelected(false);
		if (messageManager != null) {
		    setName(messageManager.getMessage("ImPro.Fit.Table.Check.None"));
		}
	    }

	    @Override
	    public boolean isEnabled() {
		return true;
	    }

	    @Override
	    public void actionPerformed(ActionEvent e) {
		hideAllColumnsButFirst();
	    }

	    @Override
	    public void releaseColumn() {
		tableColumn.removePropertyChangeListener(getColumnListener());
	    }

	}

	protected class ColumnVisibilityCheckAction extends ColumnVisibilityAction {

	    private static final long serialVersionUID = 4923368979356139663L;

	    public ColumnVisibilityCheckAction(TableColumn column) {
		super(column);
	    }

	    /**
	     * Each change to a column's checkmark re-runs checkVisibility, so the show-all and
	     * hide-all checkmarks follow it.
	     */
	    @Override
	    public synchronized void setSelected(boolean newValue) {
		super.setSelected(newValue);
		checkVisibility();
	    }

	}

    }

    /**
     * Handles middle and right clicks. An active edit is committed first, and when the click
     * landed on an editor component rather than the table, the table's popup menu is opened here,
     * because that component is not the one the menu is attached to.
     */
    protected class MouseManager extends MouseAdapter {

	protected void treatMouseEvent(MouseEvent e) {
	    if ((e != null) && ((e.getButton() == MouseEvent.BUTTON2) || (e.getButton() == MouseEvent.BUTTON3))) {
		// stop editing first
		if (isEditing()) {
		    getCellEditor().stopCellEditing();
		}
		if (e.getSource() != FitTable.this) {
		    // Prefers the pointer position in the table's coordinates; when it is null, the
		    // event's coordinates are used, which are relative to the component that received the
		    // click.
		    Point mouse = getMousePosition();
		    int x, y;
		    if (mouse == null) {
			x = e.getX();
			y = e.getY();
		    } else {
			x = mouse.x;
			y = mouse.y;
		    }
		    getComponentPopupMenu().show(FitTable.this, x, y);
		}
	    }
	}

	@Override
	public void mousePressed(MouseEvent e) {
	    treatMouseEvent(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	    treatMouseEvent(e);
	}

    }

    /**
     * Popup that works out which items to show every time it opens.
     */
    protected class FitTablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -2297478584958944787L;

	public FitTablePopupMenu() {
	    super();
	}

	public FitTablePopupMenu(String label) {
	    super(label);
	}

	@Override
	public void show(Component invoker, int x, int y) {
	    updateItemsVisibility();
	    super.show(invoker, x, y);
	}

	protected void updateItemsVisibility() {
	    // update visibility of items according to current selection
	    int selectedRow = getSelectedRow();
	    // The decision is made from getSelectedRow, the lowest selected view row. If it maps to
	    // model row 0, the axis items apply, and clear-selected-axis also needs a selected column
	    // that is not model column 0 and is editable in row 0.
	    int[] selectedRows = getSelectedRows();
	    boolean allAxis, selectedAxis, fits;
	    if (selectedRow > -1) {
		int row = convertRowIndexToModel(selectedRow);
		if (row == 0) {
		    allAxis = true;
		    int column = getSelectedColumn();
		    if (column > -1) {
			column = convertColumnIndexToModel(column);
			if (column == 0) {
			    selectedAxis = false;
			} else {
			    // JPopupMenu has no getModel, so this call and the selection queries above go to
			    // the enclosing table.
			    selectedAxis = getModel().isCellEditable(0, column);
			}
		    } else {
			selectedAxis = false;
		    }
		} else {
		    selectedAxis = false;
		    allAxis = false;
		}
		fits = false;
		// Fit items apply when any row other than the lowest one is selected, or when the lowest
		// row is not the axis row. E.g. rows {0} show only axis items, {0, 3} show axis and fit
		// items, and {2} shows only fit items.
		for (int selected : selectedRows) {
		    if ((selected != selectedRow) || (!selectedAxis && !allAxis)) {
			fits = true;
			break;
		    }
		}
	    } else {
		allAxis = false;
		selectedAxis = false;
		fits = false;
	    }

	    for (Component comp : getComponents()) {
		if (comp instanceof JMenuItem) {
		    JMenuItem item = (JMenuItem) comp;
		    Action action = item.getAction();
		    // Reset appears in either axis case; since selectedAxis is only set when allAxis is,
		    // in practice it follows allAxis.
		    if (action == resetAxisAction) {
			item.setVisible(allAxis || selectedAxis);
		    } else if (action == clearAxisAction) {
			item.setVisible(allAxis);
		    } else if (action == clearSelectedAxisAction) {
			item.setVisible(selectedAxis);
		    } else if ((action == csvAction) || (action == deleteFitsAction) || (action == resultCurvesAction)) {
			item.setVisible(fits);
		    }
		} else if (comp == noActionLabel) {
		    comp.setVisible(!selectedAxis && !allAxis && !fits);
		}
	    }

	}

    }

}
