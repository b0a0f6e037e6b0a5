package com.daltevex.molap.exporter.java;

import java.util.Date;

/**
 * The SQL dialects.
 */
public enum SQLDialectEnum implements SQLDialect {
    STANDARD;

    @Override
    public String getColumnType(Class type, int length) {
        if (type == Boolean.class) {
            return "BOOLEAN";
        } else if (type == Byte.class || type == Short.class || type == Integer.class) {
            return "INTEGER";
        } else if (type == Long.class) {
            return "BIGINT";
        } else if (type == Float.class) {
            return "REAL";
        } else if (type == Double.class) {
            return "DOUBLE PRECISION";
        } else if (Number.class.isAssignableFrom(type)) {
            return "NUMERIC";
        } else if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        return "VARCHAR(" + length + ")";
    }
}
