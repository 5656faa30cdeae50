/*
 * Backs a Swing table of Fit results with one row per fit, and takes its column layout from the
 * first fit in the list. The columns are three fixed ones (experiment name, min, max), then one
 * per fit-parameter result of the first fit's macro, then one per persisting key from the key
 * manager. When axis management is on and at least one fit is present, row 0 is an editable
 * axis-selection row whose cells read and write axisMap by column header, and every fit row moves
 * down by one. Adding or removing fits and changing the persisting keys fire table events; a
 * change that can alter the column count fires a structure change rather than a data change.
 */
package fr.ixsario.fusion.image.view.model;

import fr.ixsario.cdma.box.event.KeyEvent;
import fr.ixsario.cdma.box.listener.IKeyListener;
import fr.ixsario.cdma.box.manager.IKeyManager;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class FitTableModel extends AbstractTableModel implements IKeyListener {
    
    private static final long serialVersionUID = 2090297833337893488L;
    
    /**
     * Result column c maps to result-array index c - 3, and the persisting-key columns come after
     * all result columns.
     */
    public static final int NUMBER_OF_FIXED_COLUMNS = 3;

    public static final int FIT_NAME_COLUMN_INDEX = 0;
    public static final int FIT_MIN_COLUMN_INDEX = 1;
    public static final int FIT_MAX_COLUMN_INDEX = 2;
    
    /**
     * Fits in row order; every read and write synchronizes on this list, so it also serves as the
     * model's lock.
     */
    protected final List<Fit> data;
    /**
     * Last view-row selection passed to getSelectedFitsFromSelectedRows, stored as given with the
     * axis-row offset still included, and re-read by getPreviouslySelectedFits; it starts empty.
     */
    protected volatile int[] previouslySelectedRows;
    
    protected final String applicationId;
    protected final MessageManager messageManager;
    
    protected final boolean manageAxis;
    /**
     * Axis chosen per column header; it is null when manageAxis is false, so every use is guarded
     * by manageAxis, and as a ConcurrentHashMap it cannot hold null keys or values.
     */
    protected final Map<String, Axis> axisMap;
    protected final IKeyManager persistingKeysManager;
    /**
     * Stays true until autoFillAxisMap finds a first fit whose macro has at least one result, so
     * default axes are guessed once and not on every addition.
     */
    protected boolean firstFit;

    public FitTableModel(String applicationId, MessageManager messageManager, 
            IKeyManager persistingKeysManager, boolean manageAxis) {
        super();
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.persistingKeysManager = persistingKeysManager;
        // Registering here makes keyChanged run whenever the persisting keys change, which matters
        // because those keys add columns.
        if (persistingKeysManager != null) {
            persistingKeysManager.addKeyListener(this);
        }
        data = new ArrayList<>();
        previouslySelectedRows = new int[0];
        this.manageAxis = manageAxis;
        axisMap = manageAxis ? new ConcurrentHashMap<String, Axis>() : null;
        firstFit = true;
    }
    
    @Override
    public int getRowCount() {
        int size;
        synchronized (data) {
            size = data.size();
            // The axis row exists only when there is at least one fit: two fits with manageAxis
            // give three rows, and zero fits give zero rows.
            if (manageAxis && size > 0) {
                size++;
            }
        }
        return size;
    }

    @Override
    public int getColumnCount() {
        // Only the first fit sets the count; four results and two persisting keys give 3 + 4 + 2 =
        // 9 columns.
        int result = NUMBER_OF_FIXED_COLUMNS;
        synchronized (data) {
            if (!data.isEmpty()) {
                Fit fit = data.get(0);
                if (fit != null) {
                    MacroInteractable<?>[] resultArray = ImProFitUtils.getFitParamResults(
                            fit.getMacro());
                    // Persisting-key columns are counted only when the first fit has a result
                    // array, which matches the index arithmetic in getValueAt and getColumnName.
                    if (resultArray != null) {
                        result += resultArray.length;
                        String[] persistingKeys = getPersistingKeys();
                        if (persistingKeys != null) {
                            result += persistingKeys.length;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a display format only for persisting-key cells, by asking the row's fit for the
     * format of that key; the axis row, fixed columns, result columns and out-of-range indexes all
     * give null.
     */
    public String getFormatAt(int rowIndex, int columnIndex) {
        String format;
        if (manageAxis && rowIndex == 0) {
            format = null;
        } else {
            if (manageAxis) {
                // Turns the view row into a data index by skipping the axis row.
                rowIndex--;
            }
            Fit fit = null;
            synchronized (data) {
                // A row past the end of data, for example after a concurrent removal, finds no fit
                // and so gets a null format.
                if (rowIndex < data.size()) {
                    fit = data.get(rowIndex);
                }
            }
            if (fit == null) {
                format = null;
            } else {
                switch (columnIndex) {
                    case FIT_NAME_COLUMN_INDEX:
                        format = null;
                        break;
                    case FIT_MIN_COLUMN_INDEX:
                        format = null;
                        break;
                    case FIT_MAX_COLUMN_INDEX:
                        format = null;
                        break;
                    default:
                        MacroInteractable<?>[] resultArray = 
                                ImProFitUtils.getFitParamResults(fit.getMacro());
                        if (resultArray == null) {
                            format = null;
                        } else if (columnIndex - NUMBER_OF_FIXED_COLUMNS < resultArray.length
                                && resultArray[columnIndex - NUMBER_OF_FIXED_COLUMNS] != null) {
                            format = null;
                        } else {
                            String[] persistingKeys = getPersistingKeys();
                            if (persistingKeys == null) {
                                format = null;
                            } else {
                                // Column 7 with four results gives 7 - 3 - 4 = 0, the first key; a
                                // null result entry inside the result range gives a negative index
                                // here and so a null format.
                                int index = columnIndex - NUMBER_OF_FIXED_COLUMNS - resultArray.length;
                                if (index > -1 && index < persistingKeys.length) {
                                    format = fit.getPersistingDataFormat(persistingKeys[index]);
                                } else {
                                    format = null;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return format;
    }

    /**
     * In the axis row, result columns return the Axis stored under that column's header and the
     * name column returns the localized axis label; any null, including the min and max cells and
     * unmapped columns, becomes Axis.NONE.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object result = null;
        if (manageAxis && rowIndex == 0) {
            switch (columnIndex) {
                case FIT_NAME_COLUMN_INDEX:
                    result = getMessage("ImPro.Fit.Result.Curves.Axis");
                    break;
                case FIT_MIN_COLUMN_INDEX:
                    result = null;
                    break;
                case FIT_MAX_COLUMN_INDEX:
                    result = null;
                    break;
                default:
                    // The map is keyed by header text, the same string setValueAt and
                    // autoFillAxisMap use, so this lookup finds the stored axis.
                    result = axisMap.get(getColumnName(columnIndex));
                    break;
            }
            if (result == null) {
                result = Axis.NONE;
            }
        } else {
            if (manageAxis) {
                rowIndex--;
            }
            Fit fit = null;
            synchronized (data) {
                if (rowIndex < data.size()) {
                    fit = data.get(rowIndex);
                }
            }
            if (fit != null) {
                switch (columnIndex) {
                    case FIT_NAME_COLUMN_INDEX:
                        result = fit.getExperimentName();
                        break;
                    case FIT_MIN_COLUMN_INDEX:
                        result = fit.getMin();
                        break;
                    case FIT_MAX_COLUMN_INDEX:
                        result = fit.getMax();
                        break;
                    default:
                        // Values come from this row's own macro while headers come from the first
                        // fit, so a cell matches its header only when the rows share the first
                        // fit's result layout.
                        MacroInteractable<?>[] resultArray = ImProFitUtils.getFitParamResults(
                                fit.getMacro());
                        if (resultArray != null) {
                            if (columnIndex - NUMBER_OF_FIXED_COLUMNS < resultArray.length
                                    && resultArray[columnIndex - NUMBER_OF_FIXED_COLUMNS] != null) {
                                MacroInteractable<?> interactable = resultArray[
                                        columnIndex - NUMBER_OF_FIXED_COLUMNS];
                                // A single result gives the element's raw value; a list result
                                // gives a Number array of its element values in collection order,
                                // and the cast requires each of those values to be a Number or
                                // null.
                                if (interactable instanceof MacroInteractableSingle<?>) {
                                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) interactable;
                                    if (single.getValue() != null) {
                                        result = ((DefaultMacroElement<?>) single.getValue()).getValue();
                                    }
                                } else if (interactable instanceof MacroInteractableList<?>) {
                                    MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                    Collection<? extends DefaultMacroElement<?>> elements = list.getValue();
                                    if (elements != null) {
                                        Number[] value = new Number[elements.size()];
                                        int index = 0;
                                        for (DefaultMacroElement<?> element : elements) {
                                            value[index++] = (Number) element.getValue();
                                        }
                                        result = value;
                                    }
                                }
                            } else {
                                // Past the result columns the cell shows the fit's persisting data
                                // for the key at the shifted index; with no key manager the cell
                                // stays null.
                                String[] persistingKeys = getPersistingKeys();
                                if (persistingKeys != null) {
                                    int index = columnIndex - NUMBER_OF_FIXED_COLUMNS - resultArray.length;
                                    if (index > -1 && index < persistingKeys.length) {
                                        result = fit.getPersistingData(persistingKeys[index]);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Only the axis row accepts edits, and only an Axis value in a result or persisting-key
     * column; everything else is ignored, and requiring an Axis instance also keeps null out of
     * the ConcurrentHashMap.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (manageAxis && aValue instanceof Axis && rowIndex == 0) {
            Axis axis = (Axis) aValue;
            switch (columnIndex) {
                case FIT_NAME_COLUMN_INDEX:
                case FIT_MIN_COLUMN_INDEX:
                case FIT_MAX_COLUMN_INDEX:
                    break;
                default:
                    String name = getColumnName(columnIndex);
                    if (name != null && !name.isEmpty()) {
                        // put returns the previous axis, so choosing the same axis again leaves
                        // changed false and skips a redundant refresh.
                        boolean changed = axis != axisMap.put(name, axis);
                        if (changed) {
                            // X is exclusive: moving X from column A to column B resets A to NONE,
                            // and updating a ConcurrentHashMap while iterating its entries does
                            // not throw.
                            if (axis == Axis.X) {
                                for (Map.Entry<String, Axis> entry : axisMap.entrySet()) {
                                    if (entry.getValue() == Axis.X && !name.equals(entry.getKey())) {
                                        axisMap.put(entry.getKey(), Axis.NONE);
                                    }
                                }
                            }
                            // The whole table is refreshed because other axis cells may have
                            // changed along with the edited one.
                            fireTableDataChanged();
                        }                            
                    }
                    break;
            }
        }
    }

    /**
     * Fixed headers are localized messages; a result header is the element name of the first fit's
     * single result, or Arrays.toString of a list result's names such as "[a, b]"; a
     * persisting-key header is the key itself, and these strings are also the axisMap keys.
     */
    @Override
    public String getColumnName(int columnIndex) {
        String result = null;
        switch (columnIndex) {
            case FIT_NAME_COLUMN_INDEX:
                result = getMessage("ImPro.Fit.Input");
                break;
            case FIT_MIN_COLUMN_INDEX:
                result = getMessage("ImPro.Fit.Min.Title");
                break;
            case FIT_MAX_COLUMN_INDEX:
                result = getMessage("ImPro.Fit.Max.Title");
                break;
            default:
                Fit fit = null;
                synchronized (data) {
                    if (!data.isEmpty()) {
                        fit = data.get(0);
                    }
                }
                if (fit != null) {
                    MacroInteractable<?>[] resultArray = ImProFitUtils.getFitParamResults(
                            fit.getMacro());
                    if (resultArray != null) {
                        if (columnIndex - NUMBER_OF_FIXED_COLUMNS < resultArray.length) {
                            if (resultArray[columnIndex - NUMBER_OF_FIXED_COLUMNS] != null) {
                                MacroInteractable<?> interactable = resultArray[
                                        columnIndex - NUMBER_OF_FIXED_COLUMNS];
                                if (interactable instanceof MacroInteractableSingle<?>) {
                                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) interactable;
                                    if (single.getValue() != null) {
                                        result = ((DefaultMacroElement<?>) single.getValue()).getName();
                                    }
                                } else if (interactable instanceof MacroInteractableList<?>) {
                                    MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
                                    Collection<? extends DefaultMacroElement<?>> elements = list.getValue();
                                    if (elements != null) {
                                        String[] value = new String[elements.size()];
                                        int index = 0;
                                        for (DefaultMacroElement<?> element : elements) {
                                            value[index++] = element.getName();
                                        }
                                        result = Arrays.toString(value);
                                    }
                                }
                            }
                        } else {
                            String[] persistingKeys = getPersistingKeys();
                            if (persistingKeys != null) {
                                int index = columnIndex - NUMBER_OF_FIXED_COLUMNS - resultArray.length;
                                if (index > -1 && index < persistingKeys.length) {
                                    result = persistingKeys[index];
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Unknown or empty headers become "", which setValueAt then refuses as an axis key.
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Every column reports Object, so JTable uses its Object defaults unless the view installs its
     * own renderers and editors.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Object.class;
    }

    /**
     * Only axis-row cells beyond the fixed columns are editable, so the fit rows are read-only.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        boolean editable;
        if (manageAxis && rowIndex == 0) {
            switch (columnIndex) {
                case FIT_NAME_COLUMN_INDEX:
                case FIT_MIN_COLUMN_INDEX:
                case FIT_MAX_COLUMN_INDEX:
                    editable = false;
                    break;
                default:
                    // The default branch also catches negative indexes, which this check excludes.
                    editable = columnIndex > -1;
                    break;
            }
        } else {
            editable = false;
        }
        return editable;
    }

    /**
     * Guesses a default axis from a header: names containing "_StdDev" and empty names stay
     * unmapped, names with a Y2 prefix go to Y2, those with a NONE prefix go to NONE, and all
     * others go to Y1; Y2 prefixes are checked first, so a name matching both lists gets Y2.
     */
    protected void checkAxis(String resultName) {
        if (!(resultName == null || resultName.isEmpty() || resultName.contains("_StdDev"))) {
            // -1 : NONE, 0 : Y1 (default), 1 : Y2
            int type = 0;
            for (String y2 : ImProFitUtils.Y2_NAMES) {
                if (resultName.startsWith(y2)) {
                    type = 1;
                    break;
                }
            }
            if (type == 1) {
                axisMap.put(resultName, Axis.Y2);
            } else {
                for (String y1 : ImProFitUtils.NONE_NAMES) {
                    if (resultName.startsWith(y1)) {
                        type = -1;
                        break;
                    }
                }
                if (type == -1) {
                    axisMap.put(resultName, Axis.NONE);
                } else {
                    axisMap.put(resultName, Axis.Y1);
                }
            }
        }
    }
    
    /**
     * Builds default axes from the first fit's results, using the same header text getColumnName
     * produces so the keys line up; each header it visits is overwritten and other entries are
     * kept, which is why resetAxis clears the map first.
     */
    protected void autoFillAxisMap() {
        Fit fit = null;
        synchronized (data) {
            if (data.size() > 0) {
                fit = data.get(0);
            }
        }
        if (fit != null) {
            MacroInteractable<?>[] resultArray = ImProFitUtils.getFitParamResults(fit.getMacro());
            if (resultArray != null && resultArray.length > 0) {
                // Cleared only when results exist, so a first fit without results leaves auto-fill
                // pending for later additions.
                firstFit = false;
                MacroInteractableList<?> list;
                MacroInteractableSingle<?> single;
                Collection<? extends DefaultMacroElement<?>> elements;
                for (MacroInteractable<?> interactable : resultArray) {
                    if (interactable instanceof MacroInteractableSingle<?>) {
                        single = (MacroInteractableSingle<?>) interactable;
                        if (single.getValue() != null) {
                            checkAxis(((DefaultMacroElement<?>) single.getValue()).getName());
                        }
                    } else if (interactable instanceof MacroInteractableList<?>) {
                        list = (MacroInteractableList<?>) interactable;
                        elements = list.getValue();
                        if (elements != null) {
                            String[] value = new String[elements.size()];
                            int index = 0;
                            for (DefaultMacroElement<?> element : elements) {
                                value[index++] = element.getName();
                            }
                            checkAxis(Arrays.toString(value));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Maps the expected element type of the first fit's result at this column to a class: float to
     * Double, int to Integer, string to String; fixed columns, persisting columns, null entries
     * and other types give Object.
     */
    protected Class<?> getFitParamType(int columnIndex) {
        Class<?> result = Object.class;
        Fit fit = null;
        synchronized (data) {
            if (data.size() > 0) {
                fit = data.get(0);
            }
        }
        if (fit != null) {
            MacroInteractable<?>[] resultArray = ImProFitUtils.getFitParamResults(
                    fit.getMacro());
            if (resultArray != null && columnIndex >= NUMBER_OF_FIXED_COLUMNS
                    && columnIndex - NUMBER_OF_FIXED_COLUMNS < resultArray.length
                    && resultArray[columnIndex - NUMBER_OF_FIXED_COLUMNS] != null) {
                MacroElementType type = resultArray[
                        columnIndex - NUMBER_OF_FIXED_COLUMNS].getExpectedElementType();
                if (MacroElementType.SCALAR_FLOAT == type) {
                    result = Double.class;
                } else if (MacroElementType.SCALAR_INT == type) {
                    result = Integer.class;
                } else if (MacroElementType.SCALAR_STRING == type) {
                    result = String.class;
                }
            }
        }
        return result;
    }
    
    /**
     * Appends fits not already in the list by equals, skipping nulls and duplicates; the events
     * fire after the lock is released.
     */
    public void addFits(Fit... fits){
        boolean changed = false;
        int size;
        synchronized (data) {
            size = data.size();
            if (fits != null) {
                for(Fit fit : fits){
                    if(fit!=null && !data.contains(fit)){
                        data.add(fit);
                        changed = true;
                    }
                }
            }
        }
        if(changed){
            // Auto-fill runs before the event, so the axis row shows the guessed axes on first
            // paint.
            if(isManageAxis() && firstFit){
                autoFillAxisMap();
            }
            // Going from empty to non-empty creates the columns, which come from the first fit,
            // and adds the axis row, so a structure change is needed; otherwise only the data
            // changed.
            if (size == 0) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        }
    }
    
    /**
     * Remove Fit objects.
     * 
     * @param fitList {@link List} of {@link Fit} to be removed
     * @see #removeFits(Fit...)
     */
    public void removeFits(List<Fit> fitList){
        // Nothing fires if none of the fits was present; emptying the list drops back to the three
        // fixed columns, hence a structure change.
        if(fitList!=null && !fitList.isEmpty()){
            int oldSize, newSize;
            synchronized (data) {
                oldSize = data.size();
                data.removeAll(fitList);
                newSize = data.size();
            }
            if (newSize != oldSize) {
                if (newSize == 0) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        }
    }
    
    /**
     * Remove Fit objects from an array.
     * 
     * @param fits Removals to be made from this list of Fit.
     * @see #removeFits(List)
     */
    public void removeFits(Fit... fits){
        if(fits!=null){
            // A null element in the array matches nothing in the list because addFits never stores
            // null.
            removeFits(Arrays.asList(fits));
        }
    }
    
    /**
     * A structure change fires only when something was removed, since the column set then drops
     * back to the fixed three.
     */
    public void removeAllFits() {
        int oldSize, newSize;
        synchronized (data) {
            oldSize = data.size();
            if (!data.isEmpty()) {
                data.clear();
            }
            newSize = data.size();
        }
        if (newSize != oldSize) {
            fireTableStructureChanged();
        }
    }
    
    /**
     * Turns view rows into fits, dropping the axis row (which maps to -1) and out-of-range rows; a
     * null selection returns an empty list and keeps the remembered selection.
     */
    public List<Fit> getSelectedFitsFromSelectedRows(int[] selectedRows){
        List<Fit> result = new ArrayList<Fit>();
        if(selectedRows!=null){
            synchronized (data) {
                previouslySelectedRows = selectedRows;
                int row;
                for(int selectedRow : selectedRows){
                    row = manageAxis ? selectedRow - 1 : selectedRow;
                    if(row > -1 && row < data.size()){
                        result.add(data.get(row));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * For each id, adds the view row of every fit whose experiment, theoretical or error id equals
     * it, so the result can hold several rows per id and repeats rows when ids share a fit; the
     * list and its ids must be non-null.
     */
    public List<Integer> getRowIndexesFromFitIds(List<String> fitsId){
        List<Integer> result = new ArrayList<Integer>();
        int index;
        for(String idFromChart : fitsId){
            index = 0;
            synchronized (data) {
                for(Fit currentFit : data){
                    if(idFromChart.equals(currentFit.getExperimentId()) 
                            || idFromChart.equals(currentFit.getTheoricId()) 
                            || idFromChart.equals(currentFit.getErrorId())){
                        result.add(manageAxis ? index + 1 : index);
                    }
                    index++;
                }
            }
        }
        return result;
        
    }
    
    /** 
     * Allows to get the row index of the given Fit, corresponding to its id.
     * @param fitId The id of a {@link Fit} to get a row index from.
     * @return A row index as an <code>int</code>, -1 if no matching fit is found.
     * @see #getRowIndexfromFit(Fit)
     */
    public int getRowIndexFromFitId(String fitId) {
        // Only the first matching row is returned, shifted past the axis row when axes are
        // managed; fitId must be non-null.
        int result = -1;
        int index = 0;
        synchronized (data) {
            for (Fit currentFit : data) {
                if (fitId.equals(currentFit.getExperimentId()) || fitId.equals(currentFit.getTheoricId())
                        || fitId.equals(currentFit.getErrorId())) {
                    result = manageAxis ? index + 1 : index;
                    break;
                }
                index++;
            }
        }
        return result;
    }
    
    /**
     * Allows to get the row index of the given Fit.
     * @param fitToFetch The fit to get a row index from.
     * @return A row index as an <code>int</code>, -1 if the fit is not found.
     * @see #getRowIndexFromFitId(String)
     */
    public int getRowIndexfromFit(Fit fitToFetch) {
        int index;
        synchronized (data) {
            index = data.indexOf(fitToFetch);
        }
        // -1 stays -1, so a missing fit is not turned into the axis row's index 0.
        if (manageAxis && index > -1) {
            index++;
        }
        return index;
    }
    
    /**
     * The stored rows are resolved against the current list, so after additions or removals the
     * same row numbers can give different fits.
     */
    public List<Fit> getPreviouslySelectedFits(){
        List<Fit> result = new ArrayList<Fit>();
        synchronized (data) {
            if(previouslySelectedRows!=null){
                int row;
                for(int selectedRow : previouslySelectedRows){
                    row = manageAxis ? selectedRow - 1 : selectedRow;
                    if(row > -1 && row<data.size()){
                        result.add(data.get(row));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Falls back to the raw key when no message manager is given, so headers still show text.
     */
    protected String getMessage(String key){
        String result = key;
        if(messageManager!=null){
            result = messageManager.getMessage(key);
        }
        return result;
    }
    
    /**
     * Returns a copy, so callers cannot change the model's axes except through setValueAt.
     */
    public Map<String, Axis> getAxisMap() {
        return new ConcurrentHashMap<String, Axis>(axisMap);
    }
    
    public boolean isManageAxis() {
        return manageAxis;
    }
    
    /**
     * Leaves every column unmapped, which getValueAt shows as NONE, and does not guess again.
     */
    public void clearAxis() {
        if (manageAxis) {
            axisMap.clear();
            fireTableDataChanged();
        }
    }
    
    /**
     * Unlike clearAxis, this guesses the defaults again from the first fit, whatever the value of
     * firstFit.
     */
    public void resetAxis() {
        if (manageAxis) {
            axisMap.clear();
            autoFillAxisMap();
            fireTableDataChanged();
        }
    }
    
    /**
     * The keys are queried on each call, so the columns follow the manager's current keys; null
     * means no persisting columns.
     */
    public String[] getPersistingKeys() {
        return persistingKeysManager == null ? null : persistingKeysManager.getKeys();
    }
    
    /**
     * Persisting keys add or remove columns, so any key change fires a structure change; it runs
     * directly on the event dispatch thread or is queued there, because Swing listeners must be
     * notified on that thread.
     */
    @Override
    public void keyChanged(KeyEvent event) {
        Runnable changeRunnable = new Runnable() {
            @Override
            public void run() {
                fireTableStructureChanged();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            changeRunnable.run();
        } else {
            SwingUtilities.invokeLater(changeRunnable);
        }
    }
    
}
