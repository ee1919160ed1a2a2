// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import java.util.List;

/**
 * A table of typed columns.
 */
public interface Dataset {

    int getColumnCount();

    int getRowCount();

    List<String> getColumnNames();

    List<Class<?>> getColumnTypes();

    Object getValueAt(int row, int column);
}
