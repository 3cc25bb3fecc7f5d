// Stand-in for achartengine's LineChart (library not served): the chart type name. GraphicalView does the drawing.
package org.achartengine.chart;

public class LineChart {
    public static final String TYPE = "Line";
}
