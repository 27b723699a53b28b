package org.cyletix.igg3.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a list of rows (Object[]), kept by reference: callers change the rows in place and
 * fire. The last column is the Boolean "Select" tick box, the only editable cell.
 */
public class ArrayListObjectArrayTableModel extends AbstractTableModel {

    private String[] titles = new String[0];

    private List<Object[]> dataList = new ArrayList<Object[]>();

    /**
     * No event is fired here. The last title is the one that becomes the tick-box column.
     */
    public void setTitle(String[] titles) {
        this.titles = titles;
    }

    /**
     * The caller's list itself is kept and no event is fired; the caller must fire one after
     * setting or changing it.
     */
    public void setDataList(List<Object[]> dataList) {
        this.dataList = dataList;
    }

    public int getRowCount() {
        return dataList.size();
    }

    public int getColumnCount() {
        return titles.length;
    }

    @Override
    public String getColumnName(int column) {
        return titles[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // With no titles, length - 1 is -1, so no column is Boolean or editable.
        return column == titles.length - 1 ? Boolean.class : Object.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == titles.length - 1;
    }

    public Object getValueAt(int row, int column) {
        // Each row array needs at least titles.length cells, or this throws
        // ArrayIndexOutOfBoundsException.
        return dataList.get(row)[column];
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Writes into the caller's row array.
        dataList.get(row)[column] = value;
        fireTableCellUpdated(row, column);
    }
}
