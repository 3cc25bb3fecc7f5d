// Stand-in for achartengine's XYSeriesRenderer (library not served): line and point settings of one series.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The point style, fill and line width are read when drawing. The point stroke width and
 * annotations text size are stored but never used, unlike in the library.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;
    private float lineWidth = 1;
    private float pointStrokeWidth = 1;
    private float annotationsTextSize = 10;

    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle style) { this.pointStyle = style; }
    public boolean isFillPoints() { return fillPoints; }
    public void setFillPoints(boolean fill) { this.fillPoints = fill; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public void setPointStrokeWidth(float width) { this.pointStrokeWidth = width; }
    public void setAnnotationsTextSize(float textSize) { this.annotationsTextSize = textSize; }
}
