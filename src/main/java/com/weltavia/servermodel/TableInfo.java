/*
 * Pairs a table name with its column names. setColumns keeps the given list itself rather than a
 * copy, so later changes to that list show through getColumns.
 */
package com.weltavia.servermodel;

import java.util.List;

/**
 * Name and column names of a dependent-field table.
 */
public class TableInfo {
    private String name;
    private List<String> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
