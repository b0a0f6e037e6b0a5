package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.util.TimeZone;

/**
 * Receives a data frame cell by cell: the header row of column names, an optional type row, then
 * the data rows. Each cell is followed by nextColumn and each row by nextRow.
 */
public interface DataFrameWriter {
    void setTimeZone(TimeZone timeZone);

    void start() throws IOException;

    void writeColumnName(String name, boolean hasNext) throws IOException;

    void nextRow() throws IOException;

    /**
     * @return true if the writer wants a row of column types after the header
     */
    boolean includeType();

    void writeType(Class type, boolean hasNext) throws IOException;

    void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException;

    void nextColumn(boolean hasNext) throws IOException;

    void close() throws IOException;
}
