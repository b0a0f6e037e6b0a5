package com.daltevex.molap.dataframe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows and columns of typed values, addressed by row and column keys and kept in the order added.
 *
 * @param <R> The row key type
 * @param <C> The column key type
 * @param <V> The value type
 */
public class DataFrame<R, C, V> implements Serializable {
    private final List<R> rowKeys = new ArrayList<>();
    private final List<C> columnKeys = new ArrayList<>();
    private final Map<C, String> columnNames = new HashMap<>();
    private final Map<C, Class<?>> columnClasses = new HashMap<>();
    private final Map<R, Map<C, V>> values = new HashMap<>();

    public DataFrame() {
    }

    public void addColumn(C key, String name, Class<?> type) {
        columnKeys.add(key);
        columnNames.put(key, name);
        columnClasses.put(key, type);
    }

    public void addRow(R key) {
        rowKeys.add(key);
        values.put(key, new HashMap<>());
    }

    public void setValueAt(R rowKey, C columnKey, V value) {
        values.get(rowKey).put(columnKey, value);
    }

    /**
     * @return The value of the cell, or null for a cell never set
     */
    public V getValueAt(R rowKey, C columnKey) {
        return values.get(rowKey).get(columnKey);
    }

    public int getColumnCount() {
        return columnKeys.size();
    }

    public int getRowCount() {
        return rowKeys.size();
    }

    public C getColumnKey(int column) {
        return columnKeys.get(column);
    }

    public R getRowKey(int row) {
        return rowKeys.get(row);
    }

    public String getColumnName(C columnKey) {
        return columnNames.get(columnKey);
    }

    public Class<?> getColumnClass(C columnKey) {
        return columnClasses.get(columnKey);
    }

    public Iterable<R> rows() {
        return rowKeys;
    }

    public Iterable<C> columns() {
        return columnKeys;
    }
}
