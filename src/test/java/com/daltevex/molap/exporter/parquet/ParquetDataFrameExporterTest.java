/*
 * Checks that a DataFrame exported to Parquet reads back correctly with Parquet's own footer
 * reader and its example Group reader. Each test builds a frame, writes it into a JUnit temporary
 * folder, and then checks the footer schema, the "geo" key/value metadata or the row values.
 * Geometry values are compared after decoding their stored WKB bytes back into JTS objects. A
 * frame holding a Date column must make the export throw.
 */
package com.daltevex.molap.exporter.parquet;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.Example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

import static org.junit.jupiter.api.Assertions.*;

class ParquetDataFrameExporterTest {
    /**
     * JUnit injects a temporary directory here, so written files need no cleanup.
     */
    @TempDir
    File folder;

    private FileMetaData footer(File file) throws Exception {
        // Only the footer is read; try-with-resources closes the file after the metadata is
        // fetched.
        try (ParquetFileReader reader = ParquetFileReader.open(new LocalInputFile(file.toPath()))) {
            return reader.getFooter().getFileMetaData();
        }
    }

    @Test
    void fileAndStreamHoldRowsSchemaAndGeoMetadata() throws Exception {
        final DataFrame<Integer, String, Object> frame = Example.frame();
        final File file = new File(folder, "file.parquet");
        final File streamed = new File(folder, "stream.parquet");
        ParquetDataFrameExporter.exportParquet(frame, file);
        try (OutputStream stream = new FileOutputStream(streamed)) {
            ParquetDataFrameExporter.exportParquet(frame, stream);
        }
        // The same checks run on the file-path output and the stream output, so the two export
        // paths must write equivalent files.
        for (File written : List.of(file, streamed)) {
            final FileMetaData footer = footer(written);
            // The expected schema comes from DataFrameSchemaConverter, so the exporter must write
            // exactly the schema that converter builds.
            assertEquals(new DataFrameSchemaConverter().convert(frame), footer.getSchema());
            // This is a plain substring match on the JSON text, so the exact spacing around the
            // colon matters.
            assertTrue(footer.getKeyValueMetaData().get("geo").contains("\"primary_column\": \"geometry\""));
            try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(written.toString())).build()) {
                final Group first = reader.read();
                // Index 0 selects the single value each field holds in a row, and the geometry is
                // compared as a decoded object rather than as raw bytes.
                assertEquals(List.of(1, "Alpha", 2.5, true, frame.getValueAt(1, "geometry")),
                        List.of(first.getInteger("id", 0), first.getString("name", 0), first.getDouble("value", 0),
                                first.getBoolean("active", 0), new WKBReader().read(first.getBinary("geometry", 0).getBytes())));
                assertEquals(frame.getValueAt(2, "geometry"), new WKBReader().read(reader.read().getBinary("geometry", 0).getBytes()));
                // The third row's geometry field must hold no value at all.
                assertEquals(0, reader.read().getFieldRepetitionCount("geometry"));
                // After the last row the reader returns null, so the frame must export exactly
                // three rows.
                assertNull(reader.read());
            }
        }
    }

    @Test
    void frameWithoutGeometryHasNoGeoKeyAndWritesEnumsByName() throws Exception {
        final DataFrame<Integer, String, Object> frame = new DataFrame<>();
        frame.addColumn("count", "count", Long.class);
        frame.addColumn("unit", "unit", TimeUnit.class);
        frame.addRow(1);
        frame.setValueAt(1, "count", 5L);
        // The enum constant is stored in the frame, and the assertion below expects it to be
        // written out as its name string.
        frame.setValueAt(1, "unit", TimeUnit.SECONDS);
        final File file = new File(folder, "plain.parquet");
        ParquetDataFrameExporter.exportParquet(frame, file);
        final Map<String, String> metadata = footer(file).getKeyValueMetaData();
        // Without a geometry column, no geo metadata entry may be written.
        assertFalse(metadata.containsKey("geo"));
        try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(file.toString())).build()) {
            assertEquals("SECONDS", reader.read().getString("unit", 0));
        }
    }

    @Test
    void nullColumnNameIsTheKeyInSchemaAndGeoMetadata() throws Exception {
        final DataFrame<Integer, String, Object> frame = new DataFrame<>();
        // The column name is null, so the key "shape" must serve both as the schema field name and
        // as the geo primary column.
        frame.addColumn("shape", null, Geometry.class);
        frame.addRow(1);
        frame.setValueAt(1, "shape", new WKTReader().read("POINT (1 2)"));
        final File file = new File(folder, "unnamed.parquet");
        ParquetDataFrameExporter.exportParquet(frame, file);
        final FileMetaData footer = footer(file);
        assertEquals("shape", footer.getSchema().getFieldName(0));
        assertTrue(footer.getKeyValueMetaData().get("geo").contains("\"primary_column\": \"shape\""));
    }

    @Test
    void unsupportedColumnTypeStops() {
        final DataFrame<Integer, String, Object> frame = new DataFrame<>();
        frame.addColumn("when", "when", Date.class);
        frame.addRow(1);
        frame.setValueAt(1, "when", new Date());
        // Date has no Parquet mapping, so the export must throw instead of writing a file.
        assertThrows(UnsupportedOperationException.class, () -> ParquetDataFrameExporter.exportParquet(frame, new File(folder, "date.parquet")));
    }
}
