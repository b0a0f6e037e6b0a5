package com.daltevex.molap.exporter;

/**
 * Base of the data frame exporters.
 */
public abstract class DataFrameExporter {
}
