package com.daltevex.molap.exporter.java;

import com.daltevex.data.dataframe.DataFrameTableModel;
import com.daltevex.data.table.TableHelper;
import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.DataFrameExporter;
import com.daltevex.molap.exporter.DataFrameWriter;
import com.daltevex.util.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.locationtech.jts.geom.Geometry;

/**
 * Convenience wrapper for exporting data frames to delimited, JSON, GeoJSON, Excel and SQL formats.
 */
public class SwingDataFrameExporter extends DataFrameExporter {
    /**
     * Static and shared by every export in the process; setTimeZone changes it for all later
     * calls, including ones on other threads.
     */
    private static TimeZone timeZone = TimeZone.getTimeZone("UTC");

    /**
     * The static singleton instance
     */
    private static SwingDataFrameExporter ourInstance = new SwingDataFrameExporter();

    private SwingDataFrameExporter() {
    }

    /**
     * Get singleton instance
     *
     * @return An instance
     */
    public static SwingDataFrameExporter getInstance() {
        return ourInstance;
    }

    /**
     * Set the time zone used for all exports
     *
     * @param tmz The time zone
     */
    public static void setTimeZone(TimeZone tmz) {
        timeZone = tmz;
    }

    /**
     * Serialize the TableModel to a binary file.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     */
    public static void exportSerialize(DataFrame dataFrame, File file) throws IOException {
        TableHelper.write(new DataFrameTableModel(dataFrame), file);
    }

    /**
     * Export the data frame to the file in CSV format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static void exportCSV(DataFrame dataFrame, File file) throws IOException {
        exportDelimited(dataFrame, file, ",");
    }

    /**
     * Export the data frame to the file in TSV format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static void exportTSV(DataFrame dataFrame, File file) throws IOException {
        exportDelimited(dataFrame, file, "\t");
    }

    /**
     * Export the data frame to the file in delimited format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @param delimiter    The delimiter.
     * @throws java.io.IOException If an I/O error occurs.
     */
    protected static void exportDelimited(DataFrame dataFrame, File file, String delimiter) throws IOException {
        final String newLine = "\n";
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            final DataFrameWriter writer = new DelimitedStreamDataFrameWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), dataFrame.getColumnCount(), delimiter, newLine);
            export(dataFrame, writer);
        }
    }

    /**
     * Export the data frame to a character sequence in JSON format.
     *
     * @param dataFrame    The data frame to be exported.
     * @return             The character sequence written
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static String exportJSON(DataFrame dataFrame) throws IOException {
        final String newLine = "\n";
        final StringWriter stringWriter = new StringWriter();
        DataFrameWriter writer = new JSONDataFrameWriter(stringWriter, newLine);
        export(dataFrame, writer);
        return stringWriter.getBuffer().toString();
    }

    /**
     * Export the data frame to a file in JSON format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static void exportJSON(DataFrame dataFrame, File file) throws IOException {
        final String newLine = "\n";
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            final DataFrameWriter writer = new JSONDataFrameWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), newLine);
            export(dataFrame, writer);
        }
    }

    /**
     * Export the data frame to a file in GeoJSON (JSON with geometries) format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static void exportGeoJSON(DataFrame dataFrame, File file) throws IOException {
        final String newLine = "\n";
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            final DataFrameWriter writer = new GeoJSONDataFrameWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), dataFrame.getColumnCount(), newLine);
            export(dataFrame, writer);
        }
    }

    /**
     * Export the data frame to a stream.
     *
     * @param dataFrame The data frame.
     * @param writer The export writer to write to.
     * @throws java.io.IOException If an I/O error occurs.
     */
    @SuppressWarnings("CallToThreadDumpStack")
    protected static void export(DataFrame dataFrame, DataFrameWriter writer) throws IOException {
        // The time zone is set before start() so the writer already has it when the header and the
        // first cells are formatted.
        writer.setTimeZone(timeZone);

        writer.start();

        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            final String value = dataFrame.getColumnName(dataFrame.getColumnKey(column));
            // The second argument is true for every column except the last. With 3 columns it is
            // true, true, false, so writers can put a separator between names without a trailing
            // one.
            writer.writeColumnName(value, column < dataFrame.getColumnCount()-1);
        }

        // Ends the header row. It runs even when there are no columns, so the output always starts
        // with one (possibly empty) header row.
        writer.nextRow();

        // The type row is written only for writers that ask for it, and it sits between the header
        // and the data.
        if (writer.includeType()) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                final Class value = dataFrame.getColumnClass(dataFrame.getColumnKey(column));
                writer.writeType(value, column < dataFrame.getColumnCount()-1);
            }

            writer.nextRow();
        }

        // Rows are read by position and then turned into keys, so the output follows the frame's
        // row order.
        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    final Object rowKey = dataFrame.getRowKey(row);
                    final Object columnKey = dataFrame.getColumnKey(column);
                    Object value = dataFrame.getValueAt(rowKey, columnKey);
                    // Geometries are written as WKT
                    if (value instanceof Geometry) {
                        value = TableHelper.convertGeometryToWKT((Geometry) value);
                    }
                    writer.writeCell(value, dataFrame, rowKey, columnKey);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                     // Done in finally so the column cursor still moves past a failed cell.
                     // Without it the later cells of that row would shift one column to the left.
                     writer.nextColumn(column < dataFrame.getColumnCount()-1);
                 }
            }

            writer.nextRow();
        }

        // Closing the writer also closes the stream or file opened by the caller of export. Any
        // exception thrown before this line leaves it open, for that caller to close.
        writer.close();
    }

    /**
     * Export the data frame to a file in Excel format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public static void exportExcel(DataFrame dataFrame, File file) throws IOException {
        // The Excel path never calls setTimeZone and never writes a type row, unlike export().
        final DataFrameWriter writer = new ExcelDataFrameWriter(new FileOutputStream(file));

        writer.start();

        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            final String value = dataFrame.getColumnName(dataFrame.getColumnKey(column));
            writer.writeColumnName(value, column < dataFrame.getColumnCount()-1);
        }

        writer.nextRow();

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    final Object rowKey = dataFrame.getRowKey(row);
                    final Object columnKey = dataFrame.getColumnKey(column);
                    Object value = dataFrame.getValueAt(rowKey, columnKey);
                    // Geometries are written as WKT
                    if (value instanceof Geometry) {
                        value = TableHelper.convertGeometryToWKT((Geometry) value);
                    }
                    writer.writeCell(value, dataFrame, rowKey, columnKey);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                     writer.nextColumn(column < dataFrame.getColumnCount()-1);
                 }
            }

            writer.nextRow();
        }

        writer.close();
    }

    /**
     * Export the data frame to a stream in Excel (XLSX) format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param outputStream The stream to write to.
     * @throws java.io.IOException If an I/O error occurs.
     */
    @SuppressWarnings("CallToThreadDumpStack")
    public static void exportExcelX(DataFrame dataFrame, OutputStream outputStream) throws IOException {
        // This path also skips setTimeZone. The given stream is handed to the writer, and close()
        // at the end may close it.
        final DataFrameWriter writer = new ExcelXDataFrameWriter(outputStream);

        writer.start();

        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            final String value = dataFrame.getColumnName(dataFrame.getColumnKey(column));
            writer.writeColumnName(value, column < dataFrame.getColumnCount()-1);
        }

        writer.nextRow();

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    final Object rowKey = dataFrame.getRowKey(row);
                    final Object columnKey = dataFrame.getColumnKey(column);
                    Object value = dataFrame.getValueAt(rowKey, columnKey);
                    // Geometries are written as WKT
                    if (value instanceof Geometry) {
                        value = TableHelper.convertGeometryToWKT((Geometry) value);
                    }
                    writer.writeCell(value, dataFrame, rowKey, columnKey);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                     writer.nextColumn(column < dataFrame.getColumnCount()-1);
                 }
            }

            writer.nextRow();
        }

        writer.close();
    }

    /**
     * Export the data frame to a file in Excel (XLSX) format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public static void exportExcelX(DataFrame dataFrame, File file) throws IOException {
        // The FileOutputStream is closed through the writer's close() at the end of exportExcelX,
        // or here when that throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            exportExcelX(dataFrame, outputStream);
        }
    }

    /**
     * Returns the common type of all entries in a column. If not all entries of the column have the
     * same type, Geometry.class is returned.
     */
    protected static Class getCommonType(DataFrame dataFrame, Object column) {
        Class commonType = null;
        // Nulls are skipped, so a column that is empty or all null returns null.
        for (Object row: dataFrame.rows()) {
            Object value = dataFrame.getValueAt(row, column);
            if (value == null) { // ignore null elements
                continue;
            }
            Class cl = value.getClass();
            if (commonType == null) {
                // The comparison is by exact class, so two different subclasses count as different
                // types, even two subclasses of one base.
                commonType = cl;
            } else if (commonType != cl) {
                // Any mix of classes is reported as Geometry.class, not as a shared supertype.
                commonType = Geometry.class;
                break;
            }
        }
        return commonType;
    }

    /**
     * Export the data frame to a file in SQL format.
     *
     * @param dataFrame    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws IOException If an I/O error occurs.
     */
    public void exportSQL(DataFrame dataFrame, File file) throws IOException {
        // The table name is the file name without its suffix, wrapped in double quotes with inner
        // quotes doubled. For example, my"data.sql gives "my""data".
        String tableName = '"' + String.valueOf(FileHelper.removeSuffix(file.getName())).replace("\"", "\"\"") + '"';
        // Uses the STANDARD dialect and writes no DROP statement; the file's stream is closed by
        // the method called here, or here when that throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            exportSQL(dataFrame, tableName, SQLDialectEnum.STANDARD, false, outputStream);
        }
    }

    /**
     * Export the data frame to a stream in SQL format.
     *
     * @param dataFrame     The data frame to be exported.
     * @param tableName     The table name
     * @param dialect       The SQL dialect
     * @param drop          Drop the table first if it exists
     * @param outputStream  The stream to write to. It will be closed by the method.
     * @throws IOException  If an I/O error occurs.
     */
    public void exportSQL(DataFrame dataFrame, String tableName, SQLDialect dialect, boolean drop, OutputStream outputStream) throws IOException {
        final String newLine = "\n";

        final OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        if (drop) {
            writer.write("DROP TABLE IF EXISTS " + tableName + ";" + newLine);
        }
        writer.write("CREATE TABLE " + tableName + " (" + newLine);
        for (int column = 0; column < dataFrame.getColumnCount(); column++) {
            Object columnKey = dataFrame.getColumnKey(column);
            // 256 is passed to the dialect along with the column class for every column, whatever
            // the actual length of the data.
            String type = dialect.getColumnType(dataFrame.getColumnClass(columnKey), 256);
            String name = '"' + String.valueOf(dataFrame.getColumnName(columnKey)).replace("\"", "\"\"") + '"';
            writer.write("\t" + name + " " + type);
            // A comma follows every column definition except the last, which keeps the CREATE
            // TABLE list valid.
            if (column < dataFrame.getColumnCount()-1) {
                writer.write(",");
            }
            writer.write(newLine);
        }
        writer.write(");" + newLine);

        for (int row = 0; row < dataFrame.getRowCount(); row++) {
            // Each row gets its own INSERT that repeats the full quoted column list.
            writer.write("INSERT INTO " + tableName + " (");
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                Object columnKey = dataFrame.getColumnKey(column);
                String name = '"' + String.valueOf(dataFrame.getColumnName(columnKey)).replace("\"", "\"\"") + '"';
                writer.write(name);
                if (column < dataFrame.getColumnCount()-1) {
                    writer.write(", ");
                }
            }
            writer.write(") VALUES (");
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                try {
                    Object value = dataFrame.getValueAt(dataFrame.getRowKey(row), dataFrame.getColumnKey(column));
                    if (value instanceof Geometry) {
                        writer.write("'" + TableHelper.convertGeometryToWKT((Geometry) value) + "'");
                    } else if (value instanceof Number) {
                        writer.write(AbstractDataFrameWriter.numberToString((Number) value));
                    } else if (value instanceof String) {
                        String string = (String) value;
                        // Every "?" is removed from strings, and the NUL removal comes next. So
                        // "a?b" is written as 'ab'.
                        string = string.replaceAll("\\?", "");      // remove invalid characters
                        string = string.replaceAll("\000", "");     // remove invalid characters
                        // Single quotes are doubled first, then backslashes are doubled. For
                        // example, it's\x becomes 'it''s\\x'.
                        string = string.replace("\'", "\'\'");      // escape
                        string = string.replace("\\", "\\\\");      // escape
                        writer.write("'" + string + "'");
                    } else if (value instanceof URL) {
                        String string = value.toString();
                        string = string.replaceAll("\\?", "");      // remove invalid characters
                        string = string.replaceAll("\000", "");     // remove invalid characters
                        string = string.replace("\'", "\'\'");      // escape
                        string = string.replace("\\", "\\\\");      // escape
                        writer.write("'" + string + "'");
                    } else if (value != null) {
                        // Other types use toString() and only have their single quotes doubled;
                        // "?", NUL and backslashes are left as they are.
                        writer.write("'" + value.toString().replace("\'", "\'\'") + "'");
                    } else {
                        writer.write("NULL");
                    }
                } catch (Exception e) {
                    // A failed cell is written as NULL, so that slot is not empty between the commas.
                    e.printStackTrace();
                    writer.write("NULL");
                } finally {
                    // The separator is written in finally so the count of values still matches the
                    // column list when a cell fails.
                    if (column < dataFrame.getColumnCount() - 1) {
                        writer.write(", ");
                    }
                }

            }
            writer.write(");");
            writer.write(newLine);
        }
        // Closing this writer also closes the caller's outputStream, as the contract above says.
        writer.close();
    }
}
