// Stand-in for achartengine's PointStyle: the marker drawn at each point of a line (POINT draws none).
package org.achartengine.chart;

public enum PointStyle {
    POINT, CIRCLE, SQUARE
}
