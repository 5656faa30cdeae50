package fr.ixsario.fusion.image.manager;

import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.lib.project.awt.ColorUtils;

import java.awt.Color;

public abstract class PlotPropertiesManager {

    private int colorIndex;
    private int markerStyle;
    protected Color[] defaultColor = null;

    private static final int[] defaultMarkerStyle = { 2, 9, 8, 4, 1, 7, 10, 5, 3, 6 };

    public static final int AXIS_Y1 = 0;
    public static final int AXIS_Y2 = 1;

    /**
     * Must run before getColor or getNextMarkerStyle, which index defaultColor.
     */
    public void initColors() {
        defaultColor = ColorUtils.generateDefaultColors();
        resetIndexes();
    }

    /**
     * @param increment Whether to move to the next color after this one
     */
    public Color getColor(boolean increment) {
        // Modulo cycles through the palette: with 10 colors, index 12 gives color 2.
        Color result = defaultColor[colorIndex % defaultColor.length];
        if (increment) {
            colorIndex++;
        }
        return result;
    }

    /**
     * @param increment Whether to move to the next marker style after this one
     */
    public int getMarkerStyle(boolean increment) {
        int style = defaultMarkerStyle[markerStyle % defaultMarkerStyle.length];
        if (increment) {
            markerStyle++;
        }
        return style;
    }

    public int getNextMarkerStyle() {
        // Marker style advances only when colorIndex is a multiple of the palette length,
        // including 0. Used with getColor(true), this gives a new marker each time the colors
        // start over.
        return getMarkerStyle(colorIndex % defaultColor.length == 0);
    }

    /**
     * Resets {@link #markerStyle} and {@link #colorIndex}
     */
    public void resetIndexes() {
        markerStyle = 0;
        colorIndex = 0;
    }

    public abstract PlotProperties getPlotProperties(int axis, String title, boolean... twinAxis);

}
