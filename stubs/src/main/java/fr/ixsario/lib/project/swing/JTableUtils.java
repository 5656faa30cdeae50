// Stand-in for the outside library fr.ixsario.lib.project (Swing helpers): written from its callers.
package fr.ixsario.lib.project.swing;

import javax.swing.JTable;

/**
 * Table helpers.
 */
public class JTableUtils {

    /** Column separator used when none is given. */
    public static final String DEFAULT_COLUMN_SEPARATOR = ";";

    private JTableUtils() {
    }

    /**
     * Writes a table as text, as it is shown (view order of rows and columns).
     *
     * @param table The table
     * @param builder The builder to append to (a new one when <code>null</code>)
     * @param lineSeparator The text written after each row (the system one when <code>null</code>)
     * @param columnSeparator The text written between cells ({@link #DEFAULT_COLUMN_SEPARATOR} when
     *            <code>null</code>)
     * @param withHeader Whether a first row holds the column names
     * @return The builder
     */
    public static StringBuilder tableToStringBuilder(JTable table, StringBuilder builder, String lineSeparator,
            String columnSeparator, boolean withHeader) {
        StringBuilder result = builder == null ? new StringBuilder() : builder;
        String lineEnd = lineSeparator == null ? System.lineSeparator() : lineSeparator;
        String separator = columnSeparator == null ? DEFAULT_COLUMN_SEPARATOR : columnSeparator;
        if (table != null) {
            int columns = table.getColumnCount();
            if (withHeader) {
                for (int col = 0; col < columns; col++) {
                    if (col > 0) {
                        result.append(separator);
                    }
                    result.append(table.getColumnName(col));
                }
                result.append(lineEnd);
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int col = 0; col < columns; col++) {
                    if (col > 0) {
                        result.append(separator);
                    }
                    Object value = table.getValueAt(row, col);
                    if (value != null) {
                        result.append(value);
                    }
                }
                result.append(lineEnd);
            }
        }
        return result;
    }

}
