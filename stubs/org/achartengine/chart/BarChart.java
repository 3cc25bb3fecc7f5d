// Stand-in for achartengine's BarChart (library not served): the chart type name and bar layouts.
// GraphicalView does the drawing.
package org.achartengine.chart;

public class BarChart {
    public static final String TYPE = "Bar";

    /** DEFAULT draws each bar from zero; HEAPED stacks the series that share an x value. */
    public enum Type {
        DEFAULT, HEAPED
    }
}
