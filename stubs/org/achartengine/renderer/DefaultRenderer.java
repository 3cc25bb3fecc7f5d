// Stand-in for achartengine's DefaultRenderer (library not served): chart-wide settings and the series
// renderers, in series order.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Most settings here are only stored, unlike in the library, where they change the chart.
 * GraphicalView reads just the margins, start angle, label colour, label size, label switch and
 * series renderers. The title, legend, grid, values, fit, pan and zoom settings therefore change
 * nothing on screen.
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int labelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int[] margins = new int[] { 20, 30, 10, 20 };
    private float startAngle;
    private boolean showLegend = true;
    private boolean fitLegend;
    private boolean showLabels = true;
    private boolean showGrid;
    private boolean displayValues;
    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private boolean zoomButtonsVisible;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public void setChartTitle(String title) { this.chartTitle = title; }
    public void setChartTitleTextSize(float textSize) { this.chartTitleTextSize = textSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float textSize) { this.labelsTextSize = textSize; }
    public void setLegendTextSize(float textSize) { this.legendTextSize = textSize; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsColor(int color) { this.labelsColor = color; }
    public void setGridColor(int color) { this.gridColor = color; }
    /** Margins in pixels: top, left, bottom, right. */
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public float getStartAngle() { return startAngle; }
    public void setStartAngle(float startAngle) { this.startAngle = startAngle; }
    public void setShowLegend(boolean show) { this.showLegend = show; }
    public void setFitLegend(boolean fit) { this.fitLegend = fit; }
    public boolean isShowLabels() { return showLabels; }
    public void setShowLabels(boolean show) { this.showLabels = show; }
    public void setShowGrid(boolean show) { this.showGrid = show; }
    public void setDisplayValues(boolean display) { this.displayValues = display; }
    public void setPanEnabled(boolean enabled) { this.panEnabled = enabled; }
    public void setZoomEnabled(boolean enabled) { this.zoomEnabled = enabled; }
    public void setZoomButtonsVisible(boolean visible) { this.zoomButtonsVisible = visible; }
}
