package com.daltevex.molap.exporter.parquet;

import com.daltevex.molap.dataframe.DataFrame;

import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;

/**
 * Writes the rows of a data frame to Parquet, one record a row key.
 */
public class DataFrameParquetWriter {

    public static <R> Builder<R> builder(OutputFile file) {
        return new Builder<>(file);
    }

    public static class Builder<R> extends ParquetWriter.Builder<R, Builder<R>> {
        private DataFrame<R, ?, ?> dataFrame;

        private Builder(OutputFile file) {
            super(file);
        }

        /**
         * @param dataFrame The data frame whose rows are written
         * @return This builder
         */
        public <C, V> Builder<R> withSchema(DataFrame<R, C, V> dataFrame) {
            this.dataFrame = dataFrame;
            return this;
        }

        @Override
        protected Builder<R> self() {
            return this;
        }

        @Override
        protected WriteSupport<R> getWriteSupport(Configuration conf) {
            return new DataFrameWriteSupport<>(dataFrame);
        }
    }

    /**
     * Writes each row key handed to it by reading the row's cells from the frame; null cells are
     * left out.
     */
    private static class DataFrameWriteSupport<R, C, V> extends WriteSupport<R> {
        private final DataFrame<R, C, V> dataFrame;
        private final WKBWriter wkbWriter = new WKBWriter();
        private MessageType schema;
        private RecordConsumer recordConsumer;

        DataFrameWriteSupport(DataFrame<R, C, V> dataFrame) {
            this.dataFrame = dataFrame;
        }

        @Override
        public WriteContext init(Configuration configuration) {
            schema = new DataFrameSchemaConverter(configuration).convert(dataFrame);
            return new WriteContext(schema, new HashMap<>());
        }

        @Override
        public void prepareForWrite(RecordConsumer recordConsumer) {
            this.recordConsumer = recordConsumer;
        }

        @Override
        public void write(R row) {
            recordConsumer.startMessage();
            for (int column = 0; column < dataFrame.getColumnCount(); column++) {
                final V value = dataFrame.getValueAt(row, dataFrame.getColumnKey(column));
                if (value == null) {
                    continue;
                }
                final String field = schema.getFieldName(column);
                recordConsumer.startField(field, column);
                if (value instanceof Boolean) {
                    recordConsumer.addBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    recordConsumer.addInteger((Integer) value);
                } else if (value instanceof Long) {
                    recordConsumer.addLong((Long) value);
                } else if (value instanceof Float) {
                    recordConsumer.addFloat((Float) value);
                } else if (value instanceof Double) {
                    recordConsumer.addDouble((Double) value);
                } else if (value instanceof byte[]) {
                    recordConsumer.addBinary(Binary.fromConstantByteArray((byte[]) value));
                } else if (value instanceof Enum) {
                    recordConsumer.addBinary(Binary.fromString(((Enum<?>) value).name()));
                } else if (value instanceof Geometry) {
                    recordConsumer.addBinary(Binary.fromConstantByteArray(wkbWriter.write((Geometry) value)));
                } else {
                    // String and URL
                    recordConsumer.addBinary(Binary.fromString(value.toString()));
                }
                recordConsumer.endField(field, column);
            }
            recordConsumer.endMessage();
        }
    }
}
