package com.daltevex.molap.exporter.java;

import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a data frame as an Excel (.xlsx) workbook, as ExcelDataFrameWriter does for .xls.
 */
public class ExcelXDataFrameWriter extends ExcelDataFrameWriter {
    /**
     * @param outputStream The stream to write to; close() closes it.
     */
    public ExcelXDataFrameWriter(OutputStream outputStream) {
        super(outputStream, new XSSFWorkbook());
    }
}
