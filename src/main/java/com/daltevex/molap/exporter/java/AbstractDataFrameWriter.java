package com.daltevex.molap.exporter.java;

import com.daltevex.molap.exporter.DataFrameWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the data frame writers: keeps the time zone and turns values into text.
 */
public abstract class AbstractDataFrameWriter implements DataFrameWriter {
    protected TimeZone timeZone = TimeZone.getTimeZone("UTC");

    /**
     * Format a number as plain decimal text with no exponent: 1.0E10 gives 10000000000.
     *
     * @param number The number
     * @return The text
     */
    public static String numberToString(Number number) {
        return new BigDecimal(number.toString()).toPlainString();
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void start() throws IOException {
    }

    @Override
    public boolean includeType() {
        return false;
    }

    @Override
    public void writeType(Class type, boolean hasNext) throws IOException {
        writeColumnName(type.getSimpleName(), hasNext);
    }

    /**
     * Turn a cell value into text: numbers through numberToString, dates as ISO 8601 in the time
     * zone with its offset, anything else through toString().
     *
     * @param value The value, not null
     * @return The text
     */
    protected String toText(Object value) {
        if (value instanceof Number) {
            return numberToString((Number) value);
        } else if (value instanceof Date) {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(timeZone.toZoneId()).format(((Date) value).toInstant());
        }
        return value.toString();
    }
}
