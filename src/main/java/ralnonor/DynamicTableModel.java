/*
 * Stores table cells column by column, each column an ArrayList of rows, while Swing reads the row
 * and column counts from separate fields. setValueAt grows the storage on demand and raises the
 * counts to fit; clear empties every column and drops the row count to zero.
 */
package ralnonor;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Dynamic Table Model
 */
public final class DynamicTableModel extends AbstractTableModel {
    private int colSize;
    private int rowSize;
    // Product of colSize and rowSize is considered the size of the table model

    private ArrayList<ArrayList<Object>> tableData;
    private ArrayList<String> colNames;

    public DynamicTableModel(int rowSize, int colSize) {
        init(rowSize, colSize);
    }

    /**
     * Rebuilds rowSize by colSize cells, each an empty string, so every cell in range reads back
     * non-null.
     */
    public void init(int rowSize, int colSize) {
        this.rowSize = rowSize;
        this.colSize = colSize;
        tableData = new ArrayList<>(colSize);
        colNames = new ArrayList<>(colSize);
        for (int i = 0; i < colSize; i++) {
            ArrayList<Object> nextCol = new ArrayList<>(rowSize);
            tableData.add(nextCol);
            for (int j = 0; j < rowSize; j++) {
                nextCol.add(new String());
            }
            colNames.add(new String());
        }
    }

    @Override
    public String getColumnName(int column) {
        return colNames.get(column);
    }

    /**
     * Pads the names list with empty strings, so naming column 5 when only names 0 to 2 exist
     * first creates empty names for 3 and 4.
     */
    public void setColumnName(int column, String name) {
        while (column >= colNames.size()) {
            colNames.add(new String());
        }
        colNames.set(column, name);
    }

    @Override
    public int getColumnCount() {
        return colSize;
    }

    @Override
    public int getRowCount() {
        return rowSize;
    }

    public void setRowSize(int rowSize) {
        this.rowSize = rowSize;
    }

    public void setColSize(int colSize) {
        this.colSize = colSize;
    }

    /**
     * Only the rows go; colSize and the column names are kept.
     */
    public void clear() {
        for (int i = 0; i < getColumnCount(); i++) {
            tableData.get(i).clear();
        }
        setRowSize(0);
        fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column first, then row; a row beyond that column's list length throws
        // IndexOutOfBoundsException.
        return tableData.get(columnIndex).get(rowIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // On a model from init(0, 4), setValueAt(v, 2, 1) pads column 1 to three entries, stores v
        // at row 2 and raises rowSize to 3, while the other columns stay empty.
        while (columnIndex >= tableData.size()) {
            tableData.add(new ArrayList());
            colSize = columnIndex + 1;
        }
        ArrayList<Object> colData = tableData.get(columnIndex);
        while (rowIndex >= colData.size()) {
            colData.add(new String());
            rowSize = Math.max(rowSize, rowIndex + 1);
        }
        colData.set(rowIndex, value);
    }

    public ArrayList<ArrayList<Object>> getTableData() {
        return tableData;
    }

    /**
     * Replaces the storage without changing rowSize or colSize.
     */
    public void setTableData(ArrayList<ArrayList<Object>> tableData) {
        this.tableData = tableData;
    }
}
