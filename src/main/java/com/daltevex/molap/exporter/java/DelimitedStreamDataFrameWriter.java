package com.daltevex.molap.exporter.java;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a data frame as delimited text (CSV, TSV): a line of column names, then a line a row.
 */
public class DelimitedStreamDataFrameWriter extends AbstractDataFrameWriter {
    private final Writer writer;
    private final String delimiter;
    private final String newLine;

    /**
     * @param writer      The stream to write to; close() closes it.
     * @param columnCount The number of columns
     * @param delimiter   The field delimiter
     * @param newLine     The line separator
     */
    public DelimitedStreamDataFrameWriter(Writer writer, int columnCount, String delimiter, String newLine) {
        this.writer = writer;
        this.delimiter = delimiter;
        this.newLine = newLine;
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        writeField(name);
        nextColumn(hasNext);
    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        writeField(value == null ? null : toText(value));
    }

    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        if (hasNext) {
            writer.write(delimiter);
        }
    }

    @Override
    public void nextRow() throws IOException {
        writer.write(newLine);
    }

    @Override
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }

    /**
     * Write a field, in double quotes with inner quotes doubled when it holds the delimiter, a
     * double quote, CR or LF; null gives an empty field.
     */
    private void writeField(String text) throws IOException {
        if (text == null) {
            return;
        }
        if (text.contains(delimiter) || text.contains("\"") || text.contains("\r") || text.contains("\n")) {
            text = '"' + text.replace("\"", "\"\"") + '"';
        }
        writer.write(text);
    }
}
