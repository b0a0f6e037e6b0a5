package com.daltevex.molap.exporter.java;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.Example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.geojson.GeoJsonReader;

import static org.junit.jupiter.api.Assertions.*;

class SwingDataFrameExporterTest {
    private static final Date NOON_UTC = Date.from(Instant.parse("2024-03-01T12:00:00Z"));

    @TempDir
    File folder;

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    void delimitedWritesHeaderQuotedFieldsAndEmptyNulls() throws Exception {
        final File csv = new File(folder, "frame.csv");
        final File tsv = new File(folder, "frame.tsv");
        SwingDataFrameExporter.exportCSV(Example.frame(), csv);
        SwingDataFrameExporter.exportTSV(Example.frame(), tsv);
        assertEquals(List.of("id,name,value,active,geometry",
                "1,Alpha,2.5,true,POINT (1 2)",
                "2,\"Bravo \"\"B\"\"\",10000000000,false,\"POLYGON ((0 0, 4 0, 4 3, 0 0))\"",
                "3,Charlie's,7.0,true,"), lines(csv));
        assertEquals("2\t\"Bravo \"\"B\"\"\"\t10000000000\tfalse\tPOLYGON ((0 0, 4 0, 4 3, 0 0))", lines(tsv).get(2));
    }

    @Test
    void jsonIsAnArrayOfTypedObjects() throws Exception {
        final File file = new File(folder, "frame.json");
        SwingDataFrameExporter.exportJSON(Example.frame(), file);
        final String text = SwingDataFrameExporter.exportJSON(Example.frame());
        assertEquals(text, Files.readString(file.toPath()));
        assertEquals("{\"id\": 1, \"name\": \"Alpha\", \"value\": 2.5, \"active\": true, \"geometry\": \"POINT (1 2)\"},", text.split("\n")[1]);
        final JSONArray rows = (JSONArray) new JSONParser().parse(text);
        final JSONObject second = (JSONObject) rows.get(1);
        assertEquals(List.of(3, "Bravo \"B\"", 10000000000L, false), List.of(rows.size(), second.get("name"), second.get("value"), second.get("active")));
        assertTrue(((JSONObject) rows.get(2)).containsKey("geometry"));
        assertNull(((JSONObject) rows.get(2)).get("geometry"));

        final DataFrame<Integer, String, Object> empty = new DataFrame<>();
        empty.addColumn("id", "id", Integer.class);
        assertTrue(((JSONArray) new JSONParser().parse(SwingDataFrameExporter.exportJSON(empty))).isEmpty());
    }

    @Test
    void timeZoneChangesDatesInCsvAndJson() throws Exception {
        final DataFrame<Integer, String, Object> frame = new DataFrame<>();
        frame.addColumn("when", "when", Date.class);
        frame.addRow(1);
        frame.setValueAt(1, "when", NOON_UTC);
        final File csv = new File(folder, "dates.csv");
        try {
            SwingDataFrameExporter.exportCSV(frame, csv);
            assertEquals("2024-03-01T12:00:00Z", lines(csv).get(1));
            SwingDataFrameExporter.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            SwingDataFrameExporter.exportCSV(frame, csv);
            assertEquals("2024-03-01T13:00:00+01:00", lines(csv).get(1));
            assertTrue(SwingDataFrameExporter.exportJSON(frame).contains("{\"when\": \"2024-03-01T13:00:00+01:00\"}"));
        } finally {
            SwingDataFrameExporter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    @Test
    void sqlCreatesTableWithStandardTypesAndInsertsEachRow() throws Exception {
        final File file = new File(folder, "sales.sql");
        SwingDataFrameExporter.getInstance().exportSQL(Example.frame(), file);
        final List<String> lines = lines(file);
        assertEquals(List.of("CREATE TABLE \"sales\" (", "\t\"id\" INTEGER,", "\t\"name\" VARCHAR(256),",
                "\t\"value\" DOUBLE PRECISION,", "\t\"active\" BOOLEAN,", "\t\"geometry\" VARCHAR(256)", ");"), lines.subList(0, 7));
        assertEquals(10, lines.size());
        assertEquals("INSERT INTO \"sales\" (\"id\", \"name\", \"value\", \"active\", \"geometry\") VALUES (3, 'Charlie''s', 7.0, 'true', NULL);", lines.get(9));
        assertTrue(lines.get(8).contains("VALUES (2, 'Bravo \"B\"', 10000000000, 'false', 'POLYGON ((0 0, 4 0, 4 3, 0 0))');"));

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        SwingDataFrameExporter.getInstance().exportSQL(Example.frame(), "t", SQLDialectEnum.STANDARD, true, stream);
        assertTrue(stream.toString(StandardCharsets.UTF_8).startsWith("DROP TABLE IF EXISTS t;\nCREATE TABLE t ("));

        assertEquals(List.of("INTEGER", "INTEGER", "BIGINT", "REAL", "NUMERIC", "TIMESTAMP", "VARCHAR(9)"),
                Stream.of(Byte.class, Short.class, Long.class, Float.class, BigDecimal.class, Date.class, java.net.URL.class)
                        .map(type -> SQLDialectEnum.STANDARD.getColumnType(type, 9)).collect(Collectors.toList()));
    }

    @Test
    void serializedModelReadsBackWithNamesAndValues() throws Exception {
        final File file = new File(folder, "frame.ser");
        SwingDataFrameExporter.exportSerialize(Example.frame(), file);
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(file))) {
            final TableModel model = (TableModel) stream.readObject();
            assertEquals(List.of(3, 5, "name", "Bravo \"B\"", new WKTReader().read("POINT (1 2)")),
                    List.of(model.getRowCount(), model.getColumnCount(), model.getColumnName(1), model.getValueAt(1, 1), model.getValueAt(0, 4)));
            assertNull(model.getValueAt(2, 4));
        }
    }

    @Test
    void geoJsonWritesFeaturesWithGeometryAndProperties() throws Exception {
        final File file = new File(folder, "frame.geojson");
        SwingDataFrameExporter.exportGeoJSON(Example.frame(), file);
        final JSONObject collection = (JSONObject) new JSONParser().parse(Files.readString(file.toPath()));
        assertEquals("FeatureCollection", collection.get("type"));
        final JSONArray features = (JSONArray) collection.get("features");
        assertEquals(3, features.size());
        final JSONObject polygon = (JSONObject) features.get(1);
        assertEquals(new WKTReader().read("POLYGON ((0 0, 4 0, 4 3, 0 0))"), new GeoJsonReader().read(((JSONObject) polygon.get("geometry")).toJSONString()));
        final JSONObject properties = (JSONObject) polygon.get("properties");
        assertEquals(List.of(2L, "Bravo \"B\"", 10000000000L, false), List.of(properties.get("id"), properties.get("name"), properties.get("value"), properties.get("active")));
        assertFalse(properties.containsKey("geometry"));
        assertEquals(new WKTReader().read("POINT (1 2)"), new GeoJsonReader().read(((JSONObject) ((JSONObject) features.get(0)).get("geometry")).toJSONString()));
        assertNull(((JSONObject) features.get(2)).get("geometry"));
    }

    @Test
    void excelWorkbooksReadBackWithTypedCells() throws Exception {
        final DataFrame<Integer, String, Object> frame = Example.frame();
        frame.addColumn("when", "when", Date.class);
        frame.setValueAt(1, "when", NOON_UTC);
        final File xls = new File(folder, "frame.xls");
        final File xlsx = new File(folder, "frame.xlsx");
        SwingDataFrameExporter.exportExcel(frame, xls);
        SwingDataFrameExporter.exportExcelX(frame, xlsx);
        for (File file : List.of(xls, xlsx)) {
            try (Workbook workbook = WorkbookFactory.create(file)) {
                assertEquals(file == xls ? HSSFWorkbook.class : XSSFWorkbook.class, workbook.getClass());
                final Row header = workbook.getSheetAt(0).getRow(0);
                final Row first = workbook.getSheetAt(0).getRow(1);
                assertEquals(List.of("id", "when", 1.0, "Alpha", 2.5, true, "POINT (1 2)", NOON_UTC),
                        List.of(header.getCell(0).getStringCellValue(), header.getCell(5).getStringCellValue(),
                                first.getCell(0).getNumericCellValue(), first.getCell(1).getStringCellValue(),
                                first.getCell(2).getNumericCellValue(), first.getCell(3).getBooleanCellValue(),
                                first.getCell(4).getStringCellValue(), first.getCell(5).getDateCellValue()));
                assertTrue(DateUtil.isCellDateFormatted(first.getCell(5)));
                assertNull(workbook.getSheetAt(0).getRow(3).getCell(4));
            }
        }
    }
}
