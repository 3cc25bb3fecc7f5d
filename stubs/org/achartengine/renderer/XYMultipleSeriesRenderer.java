// Stand-in for achartengine's XYMultipleSeriesRenderer (library not served): axis settings of an XY chart.
package org.achartengine.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GraphicalView reads only the x text labels, the y axis bounds, bar spacing, point size and
 * margins colour. The x label count and angle, axis title size, grids, zoom, pan and orientation
 * are stored but have no effect, unlike in the library, where VERTICAL turns the chart.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private int xLabels = 5;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private double barSpacing;
    private float xLabelsAngle;
    private float axisTitleTextSize = 12;
    private float pointSize = 3;
    private int marginsColor;
    private boolean showCustomTextGridY;
    private boolean showGridX;
    private boolean showGridY;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private Orientation orientation = Orientation.HORIZONTAL;

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public Map<Double, String> getXTextLabels() { return xTextLabels; }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void setXLabels(int xLabels) { this.xLabels = xLabels; }
    /** NaN while not set: the axis then follows the data. */
    public double getYAxisMin() { return yAxisMin; }
    public void setYAxisMin(double min) { this.yAxisMin = min; }
    public double getYAxisMax() { return yAxisMax; }
    public void setYAxisMax(double max) { this.yAxisMax = max; }
    /** Space between bars, as a share of the bar width. */
    public double getBarSpacing() { return barSpacing; }
    public void setBarSpacing(double spacing) { this.barSpacing = spacing; }
    public void setXLabelsAngle(float angle) { this.xLabelsAngle = angle; }
    public void setAxisTitleTextSize(float textSize) { this.axisTitleTextSize = textSize; }
    public float getPointSize() { return pointSize; }
    public void setPointSize(float size) { this.pointSize = size; }
    /** 0 (no colour) while not set. */
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    public void setShowCustomTextGridY(boolean show) { this.showCustomTextGridY = show; }
    public void setShowGridX(boolean show) { this.showGridX = show; }
    public void setShowGridY(boolean show) { this.showGridY = show; }
    public void setZoomEnabled(boolean x, boolean y) { this.zoomXEnabled = x; this.zoomYEnabled = y; }
    public void setPanEnabled(boolean x, boolean y) { this.panXEnabled = x; this.panYEnabled = y; }
    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
}
