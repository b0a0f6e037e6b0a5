package com.daltevex.molap.exporter.java;

import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes a data frame as an Excel (.xls) workbook of one sheet: a row of column names, then a row
 * a data row.
 */
public class ExcelDataFrameWriter extends AbstractDataFrameWriter {
    private final OutputStream outputStream;
    private final Workbook workbook;
    private Sheet sheet;
    private CellStyle dateStyle;
    private int row = 0;
    private int column = 0;

    /**
     * @param outputStream The stream to write to; close() closes it.
     */
    public ExcelDataFrameWriter(OutputStream outputStream) {
        this(outputStream, new HSSFWorkbook());
    }

    protected ExcelDataFrameWriter(OutputStream outputStream, Workbook workbook) {
        this.outputStream = outputStream;
        this.workbook = workbook;
    }

    @Override
    public void start() throws IOException {
        sheet = workbook.createSheet();
        dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        createCell().setCellValue(name);
        column++;
    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        if (value == null) {
            return;
        }
        final Cell cell = createCell();
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(dateStyle);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        column++;
    }

    @Override
    public void nextRow() throws IOException {
        row++;
        column = 0;
    }

    @Override
    public void close() throws IOException {
        try {
            workbook.write(outputStream);
            workbook.close();
        } finally {
            outputStream.close();
        }
    }

    private Cell createCell() {
        final Row sheetRow = sheet.getRow(row);
        return (sheetRow == null ? sheet.createRow(row) : sheetRow).createCell(column);
    }
}
