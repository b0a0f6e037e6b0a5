package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.java.SwingDataFrameExporter;
import com.daltevex.molap.exporter.parquet.ParquetDataFrameExporter;

import java.io.File;
import java.io.IOException;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Example: fills a small data frame and writes it in every format into the folder named by the
 * first argument, then prints its JSON.
 */
public class Example {

    public static DataFrame<Integer, String, Object> frame() throws ParseException {
        final WKTReader wkt = new WKTReader();
        final DataFrame<Integer, String, Object> frame = new DataFrame<>();
        frame.addColumn("id", "id", Integer.class);
        frame.addColumn("name", "name", String.class);
        frame.addColumn("value", "value", Double.class);
        frame.addColumn("active", "active", Boolean.class);
        frame.addColumn("geometry", "geometry", Geometry.class);
        final Object[][] rows = {
                {1, "Alpha", 2.5, true, wkt.read("POINT (1 2)")},
                {2, "Bravo \"B\"", 1.0E10, false, wkt.read("POLYGON ((0 0, 4 0, 4 3, 0 0))")},
                {3, "Charlie's", 7.0, true, null},
        };
        for (Object[] row : rows) {
            frame.addRow((Integer) row[0]);
            for (int column = 0; column < row.length; column++) {
                frame.setValueAt((Integer) row[0], frame.getColumnKey(column), row[column]);
            }
        }
        return frame;
    }

    public static void main(String[] args) throws IOException, ParseException {
        final File folder = new File(args.length > 0 ? args[0] : "example-output");
        folder.mkdirs();
        final DataFrame<Integer, String, Object> frame = frame();
        SwingDataFrameExporter.exportCSV(frame, new File(folder, "frame.csv"));
        SwingDataFrameExporter.exportTSV(frame, new File(folder, "frame.tsv"));
        SwingDataFrameExporter.exportJSON(frame, new File(folder, "frame.json"));
        SwingDataFrameExporter.exportGeoJSON(frame, new File(folder, "frame.geojson"));
        SwingDataFrameExporter.exportExcel(frame, new File(folder, "frame.xls"));
        SwingDataFrameExporter.exportExcelX(frame, new File(folder, "frame.xlsx"));
        SwingDataFrameExporter.getInstance().exportSQL(frame, new File(folder, "frame.sql"));
        SwingDataFrameExporter.exportSerialize(frame, new File(folder, "frame.ser"));
        ParquetDataFrameExporter.exportParquet(frame, new File(folder, "frame.parquet"));
        System.out.println(SwingDataFrameExporter.exportJSON(frame));
    }
}
