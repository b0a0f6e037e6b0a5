package com.daltevex.molap.exporter.java;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.Writer;
import java.util.Objects;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

/**
 * Writes a data frame as a GeoJSON FeatureCollection with one Feature a row. The feature's geometry
 * is the row's first Geometry in the frame; the other cells are its properties.
 */
public class GeoJSONDataFrameWriter extends JSONDataFrameWriter {
    private final GeoJsonWriter geoJsonWriter = new GeoJsonWriter();
    private Object geometryColumn;

    /**
     * @param writer      The stream to write to; close() closes it.
     * @param columnCount The number of columns
     * @param newLine     The line separator
     */
    public GeoJSONDataFrameWriter(Writer writer, int columnCount, String newLine) {
        super(writer, newLine, "{\"type\": \"FeatureCollection\", \"features\": [", "]}");
        geoJsonWriter.setEncodeCRS(false);
    }

    @Override
    protected String startRow(DataFrame dataFrame, Object rowKey) {
        geometryColumn = null;
        String geometry = "null";
        for (Object columnKey : dataFrame.columns()) {
            final Object value = dataFrame.getValueAt(rowKey, columnKey);
            if (value instanceof Geometry) {
                geometryColumn = columnKey;
                geometry = geoJsonWriter.write((Geometry) value);
                break;
            }
        }
        return "{\"type\": \"Feature\", \"geometry\": " + geometry + ", \"properties\": {";
    }

    @Override
    protected String endRow() {
        return "}}";
    }

    @Override
    protected boolean isField(Object columnKey) {
        return !Objects.equals(columnKey, geometryColumn);
    }
}
