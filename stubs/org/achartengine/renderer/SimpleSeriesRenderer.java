// Stand-in for achartengine's SimpleSeriesRenderer (library not served): how one series or slice is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

/**
 * Only the colour is read when drawing. The legend item, value format, value display and
 * bounding-point settings are kept but never used, whereas the library applies them.
 */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean showLegendItem = true;
    private NumberFormat chartValuesFormat;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private boolean displayBoundingPoints = true;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public void setShowLegendItem(boolean showLegendItem) { this.showLegendItem = showLegendItem; }
    public void setChartValuesFormat(NumberFormat format) { this.chartValuesFormat = format; }
    public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }
    public void setChartValuesTextSize(float textSize) { this.chartValuesTextSize = textSize; }
    public void setDisplayBoundingPoints(boolean display) { this.displayBoundingPoints = display; }
}
