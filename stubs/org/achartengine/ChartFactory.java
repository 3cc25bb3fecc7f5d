// Stand-in for achartengine's ChartFactory (library not served): builds a GraphicalView that keeps the
// dataset and renderer and draws them plainly.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart.XYCombinedChartDef;
import org.achartengine.chart.LineChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Arrays;

/**
 * Each factory hands its arguments straight to GraphicalView. The library throws
 * IllegalArgumentException when the dataset or renderer is null or their series counts differ.
 * None of these factories checks that, so a renderer with too few series renderers fails only when
 * the view draws.
 */
public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, null, renderer, allOf(dataset, LineChart.TYPE), BarChart.Type.DEFAULT);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, null, renderer, allOf(dataset, BarChart.TYPE), type);
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
        return new GraphicalView(context, null, series, renderer, null, BarChart.Type.DEFAULT);
    }

    /** Series i is drawn with the type of the definition that lists i (not drawn if none does). */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, XYCombinedChartDef[] types) {
        String[] seriesTypes = new String[dataset.getSeriesCount()];
        for (int i = 0; i < seriesTypes.length; i++) {
            for (XYCombinedChartDef def : types) {
                if (def.containsSeries(i)) seriesTypes[i] = def.getType();
            }
        }
        return new GraphicalView(context, dataset, null, renderer, seriesTypes, BarChart.Type.DEFAULT);
    }

    private static String[] allOf(XYMultipleSeriesDataset dataset, String type) {
        String[] seriesTypes = new String[dataset.getSeriesCount()];
        Arrays.fill(seriesTypes, type);
        return seriesTypes;
    }
}
