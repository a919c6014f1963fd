/* Replacement for the hedan pie chart library's slice entry: a colour, a value and a label. */
package com.hedan.piechart_library;

public class PieChartBean {
    public final int color;
    public final int value;
    public final String label;

    public PieChartBean(int color, int value, String label) {
        this.color = color;
        this.value = value;
        this.label = label;
    }
}
