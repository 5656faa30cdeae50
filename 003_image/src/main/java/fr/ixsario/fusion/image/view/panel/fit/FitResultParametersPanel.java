/*
 * Shows fit results in a tabbed pane with one FitTable per macro, where the macro's simple name is
 * both the map key and the tab title. addFits groups the fits by macro and creates a table and tab
 * the first time a macro appears. removeFits drops the tables that become empty. A CardLayout
 * switches between a "no fit" label and the tabs, depending on whether any tab exists. Most
 * getters read from the table of the selected tab, found by looking up its title in fitTableList.
 * Registered listeners are told when a table is created or removed, and an inner action exports
 * the current table to a CSV file.
 */
package fr.ixsario.fusion.image.view.panel.fit;

import fr.ixsario.cdma.box.manager.IKeyManager;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.listener.IFitResultListener;
import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.FitTable;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.JTableUtils;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

/**
 * Panel with tabbed tables containing column where each row is a {@link Fit}. Each table is
 * identified by the macro shown in the name of its tab
 */
public class FitResultParametersPanel extends JPanel {

    /**
     * The static serial version UID value
     */
    private static final long         serialVersionUID      = -6829881633213263070L;
    /**
     * The decoration is set to show at the bottom right of the base icon. The icon is shared by
     * every instance because it is static.
     */
    protected static final DecorableIcon SELECT_ICON;
    static {
        SELECT_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Fit", "ImPro.View.Decoration.CheckAll");
        SELECT_ICON.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        SELECT_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
        SELECT_ICON.setDecorated(true);
    }
    /**
     * These are the card names given to the CardLayout: NO_FIT shows noDataLabel and FIT shows
     * subPanel.
     */
    protected static final String             NO_FIT                = "NoFit";
    protected static final String             FIT                   = "Fit";

    protected static final Insets             BUTTONS_INSETS        = new Insets(2, 0, 2, 0);
    protected static final Insets             GLUE_INSETS           = new Insets(0, 5, 0, 5);

    /**
     * The key is the macro simple name, which is also the tab title. Lookups by tab title only
     * find a table while the two stay equal.
     */
    protected final Map<String, FitTable>     fitTableList;
    protected final String                    applicationId;
    protected final MessageManager            messageManager;
    protected final List<IFitResultListener> fitResultListeners;
    /**
     * This is kept so that tables created after setComponentPopupMenu get the same menu. It stays
     * null until a non-null menu is given.
     */
    protected JPopupMenu                      popupMenu;
    protected final JTabbedPane               tabbedPane;
    protected final JLabel                    noDataLabel;
    protected final CardLayout                cardLayout;
    protected final JPanel                    subPanel;
    protected final JPanel                    buttonsPanel;
    protected final JButton                   resultCurvesButton;
    protected final JButton                   selectAllButton;
    protected final JButton                   deleteFitsButton;
    protected final JButton                   fitsToCsvButton;
    protected final IKeyManager               persistingKeysManager;

    /**
     * The two actions passed in are reused by every FitTable created later, through the buttons'
     * getAction. The panel starts on the NO_FIT card.
     */
    public FitResultParametersPanel(String applicationId, MessageManager messageManager,
            IKeyManager persistingKeysManager, AbstractAction resultCurvesAction, AbstractAction removeFitAction) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.persistingKeysManager = persistingKeysManager;
        fitTableList = new HashMap<String, FitTable>();
        fitResultListeners = new ArrayList<IFitResultListener>();
        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(ImProUtils.OPERATION_COLOR);
        noDataLabel = new JLabel(messageManager.getMessage("ImPro.Fit.No"), SwingConstants.CENTER);
        noDataLabel.setOpaque(true);
        noDataLabel.setBackground(ImProUtils.OPERATION_COLOR);
        subPanel = new JPanel(new BorderLayout());
        resultCurvesButton = new JButton(resultCurvesAction);
        resultCurvesButton.setMargin(BUTTONS_INSETS);
        resultCurvesButton.setMinimumSize(new Dimension(35, resultCurvesButton.getPreferredSize().height));
        // Selects rows 1 to count-1 of the current table and leaves row 0 out. For example, with 4
        // rows it selects rows 1, 2 and 3. A table with 0 or 1 row gets no new selection.
        AbstractAction selectAllAction = new AbstractAction() {
            private static final long serialVersionUID = 2874946417163665536L;

            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = tabbedPane.getSelectedIndex();
                String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
                FitTable currentTable = fitTableList.get(selectedTitle);
                if (currentTable != null) {
                    int count = currentTable.getRowCount();
                    if (count > 1) {
                        currentTable.setRowSelectionInterval(1, count - 1);
                    }
                }
                // Clearing every other table keeps the selection inside the visible tab, so
                // getSelectedFitsOnAllTables then only reports fits from that tab.
                for (FitTable otherTable : fitTableList.values()) {
                    if (!otherTable.equals(currentTable)) {
                        otherTable.clearSelection();
                    }
                }
            }
        };
        selectAllAction.putValue(Action.SMALL_ICON, SELECT_ICON);
        selectAllAction.putValue(Action.NAME, messageManager.getMessage("ImPro.Fit.Select.All.Text"));
        selectAllAction.putValue(Action.SHORT_DESCRIPTION, messageManager.getMessage("ImPro.Fit.Select.All.Tooltip"));
        selectAllButton = new JButton(selectAllAction);
        selectAllButton.setMargin(BUTTONS_INSETS);
        selectAllButton.setMinimumSize(new Dimension(35, selectAllButton.getPreferredSize().height));
        deleteFitsButton = new JButton(removeFitAction);
        deleteFitsButton.setMargin(BUTTONS_INSETS);
        fitsToCsvButton = new JButton(new FitsToCsvAction());
        buttonsPanel = new JPanel(new VerticalFlowLayout(1, 10, 5));
        buttonsPanel.add(selectAllButton);
        buttonsPanel.add(deleteFitsButton);
        buttonsPanel.add(resultCurvesButton);
        buttonsPanel.add(fitsToCsvButton);
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        subPanel.add(tabbedPane, BorderLayout.CENTER);
        subPanel.add(buttonsPanel, BorderLayout.SOUTH);
        // When the buttons panel changes size, the buttons panel and subPanel are revalidated and
        // repainted so the layout follows the new size.
        buttonsPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                buttonsPanel.revalidate();
                subPanel.revalidate();
                subPanel.repaint();
            }
        });
        add(noDataLabel, NO_FIT);
        add(subPanel, FIT);
        cardLayout.show(this, NO_FIT);
    }

    public void addFits(Fit... fits) {
        if (fits != null) {
            // group fits by their macro
            Map<String, Collection<Fit>> fitMap = new LinkedHashMap<String, Collection<Fit>>();
            for (Fit fit : fits) {
                // Null fits and fits without a macro are ignored, so they never create a tab.
                if ((fit != null) && (fit.getMacro() != null)) {
                    String name = ImProFitUtils.getMacroSimpleName(fit.getMacro());
                    Collection<Fit> fitList = fitMap.get(name);
                    if (fitList == null) {
                        fitList = new ArrayList<Fit>();
                        fitMap.put(name, fitList);
                    }
                    fitList.add(fit);
                }
            }
            // manage each macro
            for (Entry<String, Collection<Fit>> entry : fitMap.entrySet()) {
                String name = entry.getKey();
                Collection<Fit> fitList = entry.getValue();
                FitTable fitTable = fitTableList.get(name);
                // A new table is created, registered in the map, wrapped in a scroll pane and
                // added as a tab. The FIT card is then shown, listeners are notified, and the
                // stored popup menu is applied if one was set.
                if (fitTable == null) {
                    fitTable = new FitTable(applicationId, messageManager, persistingKeysManager,
                            resultCurvesButton.getAction(), deleteFitsButton.getAction());
                    fitTableList.put(name, fitTable);
                    JScrollPane scrollPane = new JScrollPane(fitTable);
                    scrollPane.setOpaque(false);
                    tabbedPane.addTab(name, scrollPane);
                    cardLayout.show(this, FIT);
                    notifyAddTable(fitTable);
                    if (popupMenu != null) {
                        fitTable.setComponentPopupMenu(popupMenu);
                    }
                }
                // All fits of one macro are passed to its table in a single call.
                fitTable.addFits(fitList.toArray(new Fit[fitList.size()]));
            }
        }
    }

    /**
     * This works in two passes. It first strips the fits from every table and collects the ones
     * left empty, then removes them. Removing entries from fitTableList while iterating over its
     * entrySet would break that iteration. Listeners are notified after the tab is gone.
     */
    public void removeFits(Fit... fits) {
        Map<String, FitTable> toRemove = new LinkedHashMap<String, FitTable>();
        for (Entry<String, FitTable> entry : fitTableList.entrySet()) {
            FitTable fitTable = entry.getValue();
            fitTable.removeFits(fits);
            if (fitTable.isEmpty()) {
                toRemove.put(entry.getKey(), fitTable);
            }
        }
        for (Entry<String, FitTable> entry : toRemove.entrySet()) {
            removeTabAndTable(entry.getKey());
            notifyRemoveTable(entry.getValue());
        }
        toRemove.clear();
    }

    /**
     * The tab is found by title, which relies on the title being the macro name used as the map
     * key. When the last tab goes, the panel falls back to the NO_FIT card.
     */
    private void removeTabAndTable(String macro) {
        if (macro != null) {
            fitTableList.remove(macro);
            int index = tabbedPane.indexOfTab(macro);
            if (index > -1) {
                tabbedPane.removeTabAt(index);
                if (tabbedPane.getTabCount() < 1) {
                    cardLayout.show(this, NO_FIT);
                }
                repaint();
            }
        }
    }
    
    public void addFitResultsListener(IFitResultListener listener) {
        if (listener != null) {
            fitResultListeners.add(listener);
        }
    }

    private void notifyAddTable(FitTable fitTable) {
        for (IFitResultListener listener : fitResultListeners) {
            if (listener != null) {
                listener.fitTableAdded(fitTable);
            }
        }
    }

    private void notifyRemoveTable(FitTable fitTable) {
        for (IFitResultListener listener : fitResultListeners) {
            if (listener != null) {
                listener.fitTableRemoved(fitTable);
            }
        }
    }

    /**
     * The collection returned by the first table with a selection becomes the result, and the
     * selections of the later tables are appended into it. The tables are visited in HashMap
     * order, not tab order. The method returns null when there is no table.
     */
    public Collection<Fit> getSelectedFitsOnAllTables() {
        Collection<Fit> subResult = null;
        Collection<Fit> result = null;
        for (String macro : fitTableList.keySet()) {
            FitTable fitTable = fitTableList.get(macro);
            if (fitTable != null) {
                subResult = fitTable.getSelectedFits();
                if (result != null) {
                    result.addAll(subResult);
                } else {
                    result = subResult;
                }
            }
        }
        return result;
    }

    /**
     * Only the selected tab is used. The fits come from that table's selected rows, and the result
     * is null when no table matches the tab title.
     */
    public Collection<Fit> getSelectedFits() {
        Collection<Fit> result = null;
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        if (fitTable != null) {
            result = fitTable.getSelectedFitsFromSelectedRows(fitTable.getSelectedRows());
        }
        return result;
    }

    /**
     * Returns the keys of the table in the selected tab, or null when no table matches.
     */
    public String[] getPersistingKeys() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        String[] keys;
        if (fitTable == null) {
            keys = null;
        } else {
            keys = fitTable.getPersistingKeys();
        }
        return keys;
    }

    public int[] getSelectedRows() {
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        return fitTable == null ? null : fitTable.getSelectedRows();
    }

    /**
     * Never returns null. A selected index of -1 gives a null title, HashMap.get(null) finds
     * nothing, and an empty map is returned. An empty map is also returned when the table itself
     * has no axis map.
     */
    public Map<String, Axis> getAxisMap() {
        Map<String, Axis> axisMap = null;
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = selectedIndex < 0 ? null : tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        if (fitTable != null) {
            axisMap = fitTable.getAxisMap();
        }
        if (axisMap == null) {
            axisMap = new HashMap<String, Axis>();
        }
        return axisMap;
    }

    /**
     * The table is looked up directly by its macro name, not through the tab, so it works for any
     * tab. The result is null for an unknown name.
     */
    public Collection<Fit> getSelectedFitForTable(String tableKey) {
        Collection<Fit> result = null;
        FitTable fitTable = fitTableList.get(tableKey);
        if (fitTable != null) {
            result = fitTable.getSelectedFits();
        }
        return result;
    }

    public Collection<Fit> getPreviouslySelectedFits() {
        Collection<Fit> result = null;
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        if (fitTable != null) {
            result = fitTable.getPreviouslySelectedFits();
        }
        return result;
    }

    /**
     * Collects the header text of the columns returned by getColumns(false) for the selected tab's
     * table. Columns with a null header are skipped. The list is empty when no table matches.
     */
    public Collection<String> getVisibleFitParameters() {
        List<String> result = new ArrayList<String>();
        int selectedIndex = tabbedPane.getSelectedIndex();
        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
        FitTable fitTable = fitTableList.get(selectedTitle);
        if (fitTable != null) {
            List<TableColumn> visibleColumnsList = fitTable.getColumns(false);
            for (TableColumn tableColumn : visibleColumnsList) {
                if ((tableColumn != null) && (tableColumn.getHeaderValue() != null)) {
                    result.add(tableColumn.getHeaderValue().toString());
                }
            }
        }
        return result;
    }

    /**
     * This does not call the superclass method. It stores the menu for tables created later and
     * applies it to every existing table. A null menu is ignored, so the menu cannot be removed
     * this way.
     */
    @Override
    public void setComponentPopupMenu(JPopupMenu popup) {
        if (popup != null) {
            popupMenu = popup;
            for (FitTable fitTable : fitTableList.values()) {
                if (fitTable != null) {
                    fitTable.setComponentPopupMenu(popup);
                }
            }
        }
    }

    /**
     * It first tries the table named after the fit's macro. If no such table exists, it offers the
     * fit to each table in turn and stops at the first one that accepts it.
     */
    public void setSelectedFits(Fit[] fits, boolean exclusive) {
        for (Fit fit : fits) {
            String macro = ImProFitUtils.getMacroSimpleName(fit.getMacro());
            FitTable table = fitTableList.get(macro);
            if (table == null) {
                // if macro not found, try to find the tab accepting this fit
                for (String macroName : fitTableList.keySet()) {
                    table = fitTableList.get(macroName);
                    if (table.setSelectedRowFromFit(fit, exclusive)) {
                        break;
                    }
                }
            } else {
                table.setSelectedRowFromFit(fit, exclusive);
            }
        }
    }

    /**
     * The tabs are scanned in order and the first tab whose title matches is selected. If no title
     * matches, the selection does not change.
     */
    public void setActivePane(String title) {
        int nbOfTab = tabbedPane.getTabCount();
        int i = 0;
        while (i < nbOfTab) {
            if (tabbedPane.getTitleAt(i).equals(title)) {
                tabbedPane.setSelectedIndex(i);
                break;
            }
            i = i + 1;
        }
    }

    /**
     * Nothing happens unless the old and new selections both exist and differ. An empty new list
     * clears every table. Otherwise each table that held an old selection, plus each table that
     * gets a new fit, has its selection replaced by the rows of the new fits it contains.
     */
    public void updateFitSelection(Collection<Fit> newList) {
        Collection<Fit> oldList = getSelectedFitsOnAllTables();
        if (oldList != null && newList != null && !newList.equals(oldList)) {
            if (newList.isEmpty()) {
                clearSelectionOnAllTables();
            } else {
                // The map is seeded with the tables of the old selection, each with an empty row
                // set. A table whose fits were all deselected still gets an entry and is therefore
                // cleared. For example, if the old fits were in tables A and B and the new fits
                // are only in A, B ends up with no selected rows.
                Map<FitTable, Collection<Integer>> tableRowSelectionMap = new LinkedHashMap<FitTable, Collection<Integer>>();
                for (Fit oldSelectedFit : oldList) {
                    String macro = ImProFitUtils.getMacroSimpleName(oldSelectedFit.getMacro());
                    FitTable table = fitTableList.get(macro);
                    Collection<Integer> list = tableRowSelectionMap.get(table);
                    if (list == null) {
                        list = new LinkedHashSet<Integer>();
                        tableRowSelectionMap.put(table, list);
                    }
                }
                // This records whether every new fit that has a table shares one macro. With fits
                // from M1, M1, M1 the flag stays true and macroMemory is M1. A later M2 sets the
                // flag to false.
                boolean onlyOneMacroSelected = true;
                String macroMemory = "";
                for (Fit fitToSelect : newList) {
                    String macro = ImProFitUtils.getMacroSimpleName(fitToSelect.getMacro());
                    FitTable table = fitTableList.get(macro);

                    if (table != null) {
                        Collection<Integer> list = tableRowSelectionMap.get(table);
                        if (list == null) {
                            list = new LinkedHashSet<Integer>();
                            tableRowSelectionMap.put(table, list);
                        }
                        // A fit that its table cannot locate gives -1 and adds no row. Its macro
                        // still counts for the tab-switch check.
                        int index = table.getRowIndexfromFit(fitToSelect);
                        if (index > -1) {
                            list.add(index);
                        }

                        if (onlyOneMacroSelected) {
                            if (!macroMemory.isEmpty()) {
                                if (!macroMemory.equals(macro)) {
                                    onlyOneMacroSelected = false;
                                }
                            } else {
                                macroMemory = macro;
                            }
                        }
                    }
                }

                for (Entry<FitTable, Collection<Integer>> entry : tableRowSelectionMap.entrySet()) {
                    FitTable table = entry.getKey();
                    Collection<Integer> rows = entry.getValue();
                    // The selection is marked as adjusting while it is cleared and rebuilt row by
                    // row, then released, so that selection listeners can wait for the final
                    // state.
                    table.setValueIsAdjusting(true);
                    table.clearSelection();
                    for (int row : rows) {
                        table.addRowSelectionInterval(row, row);
                    }
                    rows.clear();
                    table.setValueIsAdjusting(false);
                }

                // The tab is switched only when all the newly selected fits come from one macro
                // and that macro's tab is not already shown.
                if (onlyOneMacroSelected) {
                    if (!macroMemory.isEmpty()) {
                        String currentMacro = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                        if (!currentMacro.equals(macroMemory)) {
                            setActivePane(macroMemory);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the selection on every table without changing the selected tab.
     */
    public void clearSelectionOnAllTables() {
        for (String macroName : fitTableList.keySet()) {
            FitTable table = fitTableList.get(macroName);
            table.clearSelection();
        }
    }

    /**
     * Returns true only when a table exists for that name and has been cleared.
     */
    public boolean clearSelectionOnTable(String macroName) {
        boolean clearDone;
        FitTable table = fitTableList.get(macroName);
        if (table != null) {
            table.clearSelection();
            clearDone = true;
        } else {
            clearDone = false;
        }
        return clearDone;
    }

    /**
     * The {@link AbstractAction} used by the button allowing to export current table to CSV
     */
    protected class FitsToCsvAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /**
         * A single chooser per action keeps the last folder between exports. It starts in the
         * working directory and only shows CSV files.
         */
        protected final JFileChooser                   fileChooser  = new JFileChooser(".");
        protected static final String                     CSV_EXTENSION = "csv";

        public FitsToCsvAction() {
            FileFilter csvFilter = new ExtensionFileFilter(CSV_EXTENSION);
            fileChooser.addChoosableFileFilter(csvFilter);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(csvFilter);
            putValue(Action.SMALL_ICON, FitTable.CSV_ICON);
            putValue(Action.SHORT_DESCRIPTION, messageManager.getMessage("ImPro.Fit.Export.CSV.Tooltip"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (fileChooser.showSaveDialog(fitsToCsvButton) == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // A name whose extension is not csv gets ".csv" added, so "results" becomes
                // "results.csv".
                if (!CSV_EXTENSION.equals(FileUtils.getExtension(file))) {
                    file = new File(file.getAbsolutePath() + "." + CSV_EXTENSION);
                }
                // ok starts at 0, which is JOptionPane.YES_OPTION, so a new file is written
                // without asking. For an existing file, the write goes ahead only if the user
                // answers Yes. No or closing the dialog skips it.
                int ok = 0;
                if (file.exists()) {
                    ok = JOptionPane.showConfirmDialog(fitsToCsvButton, String.format(
                            messageManager.getMessage("ImPro.File.Exists.Warning"), file.getName()),
                            messageManager.getMessage("ImPro.Warning"), JOptionPane.YES_NO_OPTION);
                }
                if (ok == 0) {
                    try {
                        int selectedIndex = tabbedPane.getSelectedIndex();
                        String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
                        FitTable currentTable = fitTableList.get(selectedTitle);
                        // The table is turned into text through JTableUtils and then copied into
                        // the file through an input stream.
                        FileUtils.duplicateFileThrowingException(FileUtils.stringToInputStream(
                                JTableUtils.tableToStringBuilder(currentTable, null, GUIUtilities.CRLF, null, true)
                                        .toString()), file, true);
                        Logger.getLogger(applicationId).log(
                                Level.INFO,
                                String.format(messageManager.getMessage("ImPro.Fit.Export.CSV.Done"),
                                        file.getAbsolutePath()));
                    } catch (Exception e) {
                        // Any failure during lookup or writing is logged at SEVERE with the target
                        // path, and the action then ends.
                        Logger.getLogger(applicationId).log(
                                Level.SEVERE,
                                String.format(messageManager.getMessage("ImPro.Fit.Export.CSV.Error"),
                                        file.getAbsolutePath()), e);
                    }
                }
            }
        }
    }

}
