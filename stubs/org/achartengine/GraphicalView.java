// Stand-in for achartengine's GraphicalView (library not served): a View that keeps its dataset and
// renderer and draws plain bars, lines and pie slices inside the margins, with the x text labels below.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Only bars, lines with circle or square markers, pie slices and the x text labels are drawn,
 * scaled to the data's own ranges. The library's view also draws the chart title, legend, axes,
 * grid, y labels and values, and it handles touch for pan and zoom. None of that happens here, so
 * those renderer settings have no visible effect.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final CategorySeries pieSeries;
    private final DefaultRenderer renderer;
    /** BarChart.TYPE or LineChart.TYPE for each series of the dataset. */
    private final String[] seriesTypes;
    private final BarChart.Type barType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, CategorySeries pieSeries,
            DefaultRenderer renderer, String[] seriesTypes, BarChart.Type barType) {
        super(context);
        this.dataset = dataset;
        this.pieSeries = pieSeries;
        this.renderer = renderer;
        this.seriesTypes = seriesTypes;
        this.barType = barType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        RectF area = new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
        if (area.width() <= 0 || area.height() <= 0) return;
        if (pieSeries != null) {
            drawPie(canvas, area);
        } else {
            drawXY(canvas, area, (XYMultipleSeriesRenderer) renderer);
        }
    }

    private void drawPie(Canvas canvas, RectF area) {
        double total = 0;
        for (int i = 0; i < pieSeries.getItemCount(); i++) total += pieSeries.getValue(i);
        if (total <= 0) return;
        float radius = Math.min(area.width(), area.height()) / 2;
        RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius,
                area.centerX() + radius, area.centerY() + radius);
        float angle = renderer.getStartAngle();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            float sweep = (float) (pieSeries.getValue(i) / total * 360);
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
    }

    private void drawXY(Canvas canvas, RectF area, XYMultipleSeriesRenderer r) {
        if (r.getMarginsColor() != 0) canvas.drawColor(r.getMarginsColor());
        // Ranges from the data; bars also reach zero and get half a slot of room at each end.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean hasBars = false;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            hasBars |= BarChart.TYPE.equals(seriesTypes[s]);
            for (int k = 0; k < series.getItemCount(); k++) {
                minX = Math.min(minX, series.getX(k));
                maxX = Math.max(maxX, series.getX(k));
                minY = Math.min(minY, series.getY(k));
                maxY = Math.max(maxY, series.getY(k));
            }
        }
        if (minX > maxX) return;
        if (hasBars) {
            minX -= 0.5;
            maxX += 0.5;
            minY = Math.min(minY, 0);
        }
        if (!Double.isNaN(r.getYAxisMin())) minY = r.getYAxisMin();
        if (!Double.isNaN(r.getYAxisMax())) maxY = r.getYAxisMax();
        if (maxX == minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        float sx = (float) (area.width() / (maxX - minX));
        float sy = (float) (area.height() / (maxY - minY));

        canvas.save();
        canvas.clipRect(area);
        Map<Double, Double> heaped = new HashMap<>();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = (XYSeriesRenderer) r.getSeriesRendererAt(s);
            paint.setColor(sr.getColor());
            for (int k = 0; k < series.getItemCount(); k++) {
                float px = area.left + (float) (series.getX(k) - minX) * sx;
                float py = area.bottom - (float) (series.getY(k) - minY) * sy;
                if (BarChart.TYPE.equals(seriesTypes[s])) {
                    double base = barType == BarChart.Type.HEAPED ? heaped.getOrDefault(series.getX(k), 0d) : 0;
                    double top = base + series.getY(k);
                    if (barType == BarChart.Type.HEAPED) heaped.put(series.getX(k), top);
                    float half = (float) (sx / (2 * (1 + r.getBarSpacing())));
                    float yBase = area.bottom - (float) (base - minY) * sy;
                    float yTop = area.bottom - (float) (top - minY) * sy;
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(px - half, Math.min(yBase, yTop), px + half, Math.max(yBase, yTop), paint);
                } else if (seriesTypes[s] != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(sr.getLineWidth());
                    if (k > 0) {
                        canvas.drawLine(area.left + (float) (series.getX(k - 1) - minX) * sx,
                                area.bottom - (float) (series.getY(k - 1) - minY) * sy, px, py, paint);
                    }
                    paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    float p = r.getPointSize();
                    if (sr.getPointStyle() == PointStyle.CIRCLE) canvas.drawCircle(px, py, p, paint);
                    if (sr.getPointStyle() == PointStyle.SQUARE) canvas.drawRect(px - p, py - p, px + p, py + p, paint);
                }
            }
        }
        canvas.restore();

        if (r.isShowLabels()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getLabelsColor());
            paint.setTextSize(r.getLabelsTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
                float px = area.left + (float) (label.getKey() - minX) * sx;
                canvas.drawText(label.getValue(), px, area.bottom + r.getLabelsTextSize(), paint);
            }
        }
    }
}
