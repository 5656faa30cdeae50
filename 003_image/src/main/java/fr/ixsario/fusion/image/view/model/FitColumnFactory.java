package fr.ixsario.fusion.image.view.model;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Builds the columns of the fit tables: each column is identified by its name and sized to fit its
 * header and values.
 */
public class FitColumnFactory extends ColumnFactory {

    protected static final int PACK_MARGIN = 6;

    @Override
    public void configureTableColumn(javax.swing.table.TableModel model, TableColumnExt columnExt) {
        super.configureTableColumn(model, columnExt);
        columnExt.setIdentifier(model.getColumnName(columnExt.getModelIndex()));
    }

    @Override
    public void configureColumnWidths(JXTable table, TableColumnExt columnExt) {
        super.configureColumnWidths(table, columnExt);
        packColumn(table, columnExt, PACK_MARGIN, -1);
    }

}
