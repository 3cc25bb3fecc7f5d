// Stand-in for achartengine's CombinedXYChart (1.2.0 shape): which chart type draws which series.
package org.achartengine.chart;

/**
 * The library's CombinedXYChart is itself a chart that draws. Here the class only holds the
 * definitions.
 */
public class CombinedXYChart {

    public static class XYCombinedChartDef {
        private final String type;
        private final int[] seriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            this.type = type;
            this.seriesIndex = seriesIndex;
        }

        public String getType() {
            return type;
        }

        public boolean containsSeries(int index) {
            for (int i : seriesIndex) {
                if (i == index) return true;
            }
            return false;
        }
    }
}
