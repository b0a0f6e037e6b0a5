/*
 * Builds a Parquet MessageType schema from a data frame's columns. convert walks the columns in
 * the order columns() yields them and turns each into one primitive field through the convertField
 * overloads. Each field's name comes from the column name, and its physical type and any logical
 * annotation come from the column class. A column whose class has no mapping makes convert throw
 * UnsupportedOperationException, so no partial schema is returned.
 */
package com.daltevex.molap.exporter.parquet;

import com.daltevex.molap.dataframe.DataFrame;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;
import org.locationtech.jts.geom.Geometry;

/**
 * DataFrame to Parquet schema converter
 */
public class DataFrameSchemaConverter {

    private static final boolean ADD_LIST_ELEMENT_RECORDS_DEFAULT = true;

    public DataFrameSchemaConverter() {
    }

    public DataFrameSchemaConverter(Configuration conf) {
    }

    public <R, C, V> MessageType convert(DataFrame<R, C, V> dataFrame) {
        // The message type is named by the data frame's toString(), and its fields keep the column
        // order.
        return new MessageType(dataFrame.toString(), convertFields(dataFrame));
    }

    private <R, C, V> List<Type> convertFields(DataFrame<R, C, V> dataFrame) {
        List<Type> types = new ArrayList<>();
        for (C field : dataFrame.columns()) {
            types.add(convertField(dataFrame, field));
        }
        return types;
    }

    private <R, C, V> Type convertField(String fieldName, DataFrame<R, C, V> dataFrame, C column) {
        // Every field is made OPTIONAL, so a null cell can be stored as absent. Nothing in this
        // class makes a field REQUIRED or REPEATED.
        return convertField(fieldName, dataFrame, column, Type.Repetition.OPTIONAL);
    }

    private <R, C, V> Type convertField(String fieldName, DataFrame<R, C, V> dataFrame, C column, Type.Repetition repetition) {
        // Matching is by exact class for everything except enums and geometries. A subclass or a
        // primitive class such as int.class reaches the throw.
        final Class type = dataFrame.getColumnClass(column);
        // Each branch below assigns the builder exactly once; the final else throws instead.
        final Types.PrimitiveBuilder<PrimitiveType> builder;

        // Boolean
        if (type.equals(Boolean.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BOOLEAN, repetition);
        // Integer, Long
        } else if (type.equals(Integer.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition);
        } else if (type.equals(Long.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.INT64, repetition);
        // Float, Double
        } else if (type.equals(Float.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.FLOAT, repetition);
        } else if (type.equals(Double.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.DOUBLE, repetition);
        // byte[]
        } else if (type.equals(byte[].class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition);
        // String, Enum, URL
        } else if (type.equals(String.class)) {
            // String and URL columns get the same schema: BINARY annotated as a string, so readers
            // see both as text.
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType());
        } else if (Enum.class.isAssignableFrom(type)) {
            // isAssignableFrom matches any enum class, including the anonymous subclass of a
            // constant that has its own body, which an exact class check would miss.
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.enumType());
        } else if (type.equals(URL.class)) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType());
        // Geometry
        } else if (Geometry.class.isAssignableFrom(type)) {
            // Any Geometry subclass, such as Point or Polygon, maps to plain BINARY with no
            // logical annotation. The GeoParquet metadata the exporter adds tells readers that
            // these bytes are WKB.
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition);
        } else {
            // Classes such as int.class, java.util.Date or BigDecimal end here, and the whole
            // conversion fails.
            throw new UnsupportedOperationException("Cannot convert type " + type);
        }
        // Names are not checked for duplicates here, so two columns with the same name give two
        // fields with the same name.
        return builder.named(fieldName);
    }

    private <R, C, V> Type convertField(DataFrame<R, C, V> dataFrame, C field) {
        // Field names come from the column names; a null name falls back to field.toString(), as
        // the exporter's "geo" metadata does.
        final String name = dataFrame.getColumnName(field);
        return convertField(name != null ? name : field.toString(), dataFrame, field);
    }

    private boolean isElementType(Type repeatedType, String parentName) {
        return
                repeatedType.isPrimitive() ||
                        repeatedType.asGroupType().getFieldCount() > 1 ||
                        repeatedType.asGroupType().getType(0).isRepetition(Type.Repetition.REPEATED) ||
                        repeatedType.getName().equals("array") ||
                        repeatedType.getName().equals(parentName + "_tuple");
    }
}
