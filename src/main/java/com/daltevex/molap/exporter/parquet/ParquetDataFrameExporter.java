package com.daltevex.molap.exporter.parquet;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.exporter.DataFrameExporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.io.OutputFile;
import org.locationtech.jts.geom.Geometry;

/**
 * Convenience wrapper for exports of data frame to Parquet files.
 */
public class ParquetDataFrameExporter extends DataFrameExporter {

    /**
     * Export the data frame to the file in Parquet format.
     *
     * @param df    The data frame to be exported.
     * @param file         The file to write to. If it exists, it will be overwritten.
     * @throws IOException If an I/O error occurs.
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> df, File file) throws IOException {
        // A fresh Configuration points the path at the default Hadoop file system; an existing
        // file is replaced through OVERWRITE mode.
        exportParquetUsingOutputFile(df, HadoopOutputFile.fromPath(new Path(file.toString()), new Configuration()));
    }

    /**
     * Export the data frame to a stream in Parquet format.
     *
     * @param df    The data frame to be exported.
     * @param outputStream The stream to write to.
     * @throws IOException If an I/O error occurs.
     */
    public static <R, C, V> void exportParquet(DataFrame<R, C, V> df, OutputStream outputStream) throws IOException {
        exportParquetUsingOutputFile(df, new ParquetOutputFile(outputStream));
    }

    private static <R, C, V> void exportParquetUsingOutputFile(DataFrame<R, C, V> df, OutputFile file) throws IOException {
        CompressionCodecName compressionCodecName = CompressionCodecName.UNCOMPRESSED;
        // This is 65,536 bytes per page, and the data is written uncompressed.
        int pageSize = 64 * 1024; // 64k

        // --- 检测并收集所有 Geometry 字段 ---
        List<String> geoColumns = new ArrayList<>();
        for (C field : df.columns()) {
            Class<?> type = df.getColumnClass(field);
            if (Geometry.class.isAssignableFrom(type)) {
                // 优先用列名，若为空则用 field.toString()
                String name = df.getColumnName(field);
                if (name == null) {
                    // This fallback has to match the name the schema uses, and the schema
                    // converter applies the same one.
                    name = field.toString();
                }
                geoColumns.add(name);
            }
        }

        // --- 构造 Builder ---
        ParquetWriter.Builder<R, ?> builder = DataFrameParquetWriter.<R>builder(file)
                .<C, V>withSchema(df)
                .withCompressionCodec(compressionCodecName)
                .withPageSize(pageSize)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE);

        // --- 如果有 Geometry 字段，写 geo 元数据 ---
        if (!geoColumns.isEmpty()) {
            // 直接用 JSON 字符串写法
            String geoMetadataJson = buildGeoParquetMetadata(geoColumns);

            Map<String, String> extraMetadata = new HashMap<>();
            extraMetadata.put("geo", geoMetadataJson);

            // The "geo" key-value is added only when at least one geometry column exists, so files
            // without geometry carry no such entry.
            builder.withExtraMetaData(extraMetadata);
        }

        // --- 构建 Writer ---
        // Close writes the footer, metadata included; it also runs when a write throws.
        try (ParquetWriter<R> parquetWriter = builder.build()) {
            // Each row key is handed to the writer, which has to read its cells from the frame itself.
            for (R row : df.rows()) {
                parquetWriter.write(row);
            }
        }
    }

    // 构造 GeoParquet 元数据 JSON 字符串
    private static String buildGeoParquetMetadata(List<String> geoColumns) {
        // Quotes and backslashes in the column names are escaped, so the metadata stays valid JSON.
        geoColumns = geoColumns.stream().map(name -> name.replace("\\", "\\\\").replace("\"", "\\\"")).collect(Collectors.toList());
        String columnsJson = geoColumns.stream()
                .map(colName -> String.format(
                        "\"%s\": {\n" +
                                "  \"encoding\": \"WKB\",\n" +
                                "  \"geometry_types\": [\"Geometry\"]\n" +
                                "}", colName))
                .collect(Collectors.joining(",\n"));
        // The first geometry column in frame order becomes the primary column; the list has at
        // least one entry whenever this method is called.
        String primaryColumn = geoColumns.get(0);
        return String.format(
                "{\n" +
                        "  \"version\": \"1.0.0\",\n" +
                        "  \"primary_column\": \"%s\",\n" +
                        "  \"columns\": {\n" +
                        "    %s\n" +
                        "  }\n" +
                        "}", primaryColumn, columnsJson
        );
    }
}
