/*
 * Builds plot styles for fitted-result spectra, giving each new spectrum its color from a rainbow
 * palette of a size set in advance. Call setColorCount before initColors, because initColors reads
 * colorCount to generate the palette and then resets the color indexes inherited from the base
 * manager. getPlotProperties maps a type code to an axis choice and delegates to
 * getPlotPropertiesForNewSpectrumWithMarker, which calls getColor(true) for each spectrum it
 * styles.
 */
package fr.ixsario.fusion.image.manager.fit;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.properties.BarProperties;
import fr.ixsario.comete.definition.widget.properties.CurveProperties;
import fr.ixsario.comete.definition.widget.properties.ErrorProperties;
import fr.ixsario.comete.definition.widget.properties.MarkerProperties;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.fusion.image.manager.PlotPropertiesManager;
import fr.ixsario.lib.project.awt.ColorUtils;

public class FitResultChartPlotPropertiesManager extends PlotPropertiesManager {

    public static final int Y1_SPECTRUM = 0;
    public static final int Y2_SPECTRUM = 1;
    public static final int NONE_SPECTRUM = -1;

    /**
     * Palette size read by initColors; it defaults to 1.
     */
    private int colorCount = 1;

    @Override
    public void initColors() {
        defaultColor = ColorUtils.generateRainbowColors(colorCount);
        resetIndexes();
    }

    /**
     * The new count takes effect only on the next initColors call, because the current palette is
     * not regenerated here.
     */
    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public PlotProperties getPlotPropertiesForNewSpectrumWithMarker(boolean y2, String name) {
        final CometeColor fitColor = ColorTool.getCometeColor(getColor(true));
        // yAxis is passed as the second PlotProperties argument: 0 when y2 is false and 1 when y2
        // is true.
        int yAxis = 0;
        if (y2) {
            yAxis = 1;
        }

        final BarProperties barProperties = new BarProperties();
        final CurveProperties curveProperties = new CurveProperties(fitColor, 1, 0, name);
        final MarkerProperties markerProperties = new MarkerProperties(fitColor, 2, 2, true);
        // Error bars take the same color as the curve and markers, so one spectrum reads as one
        // color.
        final ErrorProperties error = new ErrorProperties(fitColor);

        final PlotProperties plotProperties = new PlotProperties(0,
                yAxis, null, "", barProperties, curveProperties, markerProperties, error, null, //$NON-NLS-1$
                null, null, null, null);
        return plotProperties;
    }

    @Override
    public PlotProperties getPlotProperties(int type, String name, boolean... params) {
        PlotProperties properties;
        // Only Y2_SPECTRUM selects the second axis; Y1_SPECTRUM, NONE_SPECTRUM and any other code,
        // for example 5, fall through to the first axis, and the params varargs are ignored.
        switch (type) {
            case Y2_SPECTRUM:
                properties = getPlotPropertiesForNewSpectrumWithMarker(true, name);
                break;
            case Y1_SPECTRUM:
            case NONE_SPECTRUM:
            default:
                properties = getPlotPropertiesForNewSpectrumWithMarker(false, name);
                break;
        }
        return properties;
    }
}
