package com.daltevex.data.table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.table.TableModel;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;

/**
 * Table model helpers.
 */
public class TableHelper {
    /**
     * Serialize the table model to the file; ObjectInputStream reads it back.
     *
     * @param model The table model
     * @param file  The file to write to. If it exists, it will be overwritten.
     * @throws IOException If an I/O error occurs.
     */
    public static void write(TableModel model, File file) throws IOException {
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file))) {
            outputStream.writeObject(model);
        }
    }

    /**
     * @param geometry The geometry
     * @return The geometry as WKT
     */
    public static String convertGeometryToWKT(Geometry geometry) {
        return new WKTWriter().write(geometry);
    }
}
