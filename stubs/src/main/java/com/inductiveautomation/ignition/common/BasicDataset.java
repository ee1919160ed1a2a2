// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import java.util.Arrays;
import java.util.List;

/**
 * A dataset held in memory by column.
 */
public class BasicDataset implements Dataset {

    private final List<String> columnNames;
    private final List<Class<?>> columnTypes;
    private final Object[][] data;

    /** A dataset with no columns and no rows. */
    public BasicDataset() {
        this(new String[0], new Class<?>[0], new Object[0][]);
    }

    /** A dataset of the given columns, data[column][row]. */
    public BasicDataset(String[] columnNames, Class<?>[] columnTypes, Object[][] data) {
        this.columnNames = Arrays.asList(columnNames);
        this.columnTypes = Arrays.asList(columnTypes);
        this.data = data;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getRowCount() {
        return data.length == 0 ? 0 : data[0].length;
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return columnTypes;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return data[column][row];
    }
}
