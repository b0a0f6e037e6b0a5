package com.daltevex.molap.exporter.java;

/**
 * Names the SQL column types of a database.
 */
public interface SQLDialect {
    /**
     * @param type   The column class
     * @param length The length of a text column
     * @return The SQL type of the column
     */
    String getColumnType(Class type, int length);
}
