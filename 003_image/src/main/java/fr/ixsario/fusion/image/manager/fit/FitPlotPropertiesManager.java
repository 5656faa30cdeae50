package fr.ixsario.fusion.image.manager.fit;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.properties.BarProperties;
import fr.ixsario.comete.definition.widget.properties.CurveProperties;
import fr.ixsario.comete.definition.widget.properties.MarkerProperties;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.fusion.image.manager.PlotPropertiesManager;

import java.awt.Color;

/**
 * Builds plot styles for fit views. Each TYPE_ constant below selects one factory method in
 * getPlotProperties.
 */
public class FitPlotPropertiesManager extends PlotPropertiesManager {

    /**
     * These values are the switch keys in getPlotProperties. Any other value gets a
     * default-constructed PlotProperties.
     */
    public static final int TYPE_ERROR = 0;
    public static final int TYPE_EXPERIENCE = 1;
    public static final int TYPE_THEORIC = 2;
    public static final int TYPE_BOUNDS = 3;

    // **************************************************************************
    // ************** Experience-specific plot properties ****************
    // **************************************************************************

    /**
     * Gives a single {@link PlotProperties} (to indicate the new experience data to add)
     * 
     * @param name
     *            The spectrum's name
     * @return A {@link PlotProperties}
     */
    public PlotProperties getPlotPropertiesForExperience(boolean moveColor, String name) {
        // moveColor goes straight to the inherited getColor. Whether successive calls share a
        // color depends on that flag.
        Color experienceColor = getColor(moveColor);
        final CometeColor fitColor = ColorTool.getCometeColor(experienceColor);

        final BarProperties barProperties = new BarProperties();
        barProperties.setFillColor(fitColor);
        final CurveProperties curveProperties = new CurveProperties(fitColor, 0, 0, name);
        final MarkerProperties markerProperties = new MarkerProperties(fitColor, 3, 9, true);

        // One color fills the bar, curve and marker, so every part of the plot matches. The second
        // argument is the Y axis index, as in FitResultChartPlotPropertiesManager, and experience
        // data uses axis 0.
        final PlotProperties plotProperties = new PlotProperties(0,
                0, null, "", barProperties, curveProperties, //$NON-NLS-1$
                markerProperties, null, null, null, null, null, null);
        return plotProperties;
    }

    // **************************************************************************
    // ************** Error-specific plot properties ****************
    // **************************************************************************

    /**
     * Gives a single {@link PlotProperties} (to indicate the new error data to add)
     * 
     * @param name
     *            The spectrum's name
     * @param moveColor
     *            Whether to move to the next color
     * @return A {@link PlotProperties}
     */
    public PlotProperties getPlotPropertiesForError(boolean moveColor, String name) {
        Color errorColor = getColor(moveColor);
        final CometeColor fitColor = ColorTool.getCometeColor(errorColor);

        final BarProperties barProperties = new BarProperties();
        barProperties.setFillColor(fitColor);
        final CurveProperties curveProperties = new CurveProperties(fitColor, 1, 2, name);
        final MarkerProperties markerProperties = new MarkerProperties(fitColor, 3, 0, true);

        // Second argument 1 puts error plots on the other Y axis, while experience and theoric
        // plots stay on axis 0.
        final PlotProperties plotProperties = new PlotProperties(0,
                1, null, "", barProperties, curveProperties, markerProperties, //$NON-NLS-1$
                null, null, null, null, null, null);
        return plotProperties;
    }

    // **************************************************************************
    // ************** Theoric-specific plot properties ****************
    // **************************************************************************

    /**
     * Gives a single {@link PlotProperties} (to indicate the new theoric data to add)
     * 
     * @param name
     *            The spectrum's name
     * @param moveColor
     *            Whether to move to the next color
     * @return A {@link PlotProperties}
     */
    public PlotProperties getPlotPropertiesForTheoric(boolean moveColor, String name) {
        Color theoricColor = getColor(moveColor);
        final CometeColor fitColor = ColorTool.getCometeColor(theoricColor);

        final BarProperties barProperties = new BarProperties();
        barProperties.setFillColor(fitColor);
        final CurveProperties curveProperties = new CurveProperties(fitColor, 1, 0, name);
        final MarkerProperties markerProperties = new MarkerProperties(fitColor, 3, 0, true);

        final PlotProperties plotProperties = new PlotProperties(0,
                0, null, "", barProperties, curveProperties, markerProperties, //$NON-NLS-1$
                null, null, null, null, null, null);
        return plotProperties;
    }

    // **************************************************************************
    // ************** Bounds-specific plot properties ****************
    // **************************************************************************

    /**
     * Gives a single {@link PlotProperties} (to indicate the new bound to add)
     * 
     * @param name
     *            The spectrum's name
     * @return A {@link PlotProperties}
     */
    public PlotProperties getPlotPropertiesForBounds(String name) {
        // Bounds are always black and never call getColor, so they take no color from the palette.
        final BarProperties barProperties = new BarProperties(CometeColor.BLACK, 2, 0, 2);
        final CurveProperties curveProperties = new CurveProperties(CometeColor.BLACK, 1, 0, name);
        final MarkerProperties markerProperties = new MarkerProperties(CometeColor.BLACK, 3, 0, true);

        // Only bounds pass 1 as the first argument; the other fit types pass 0.
        final PlotProperties plotProperties = new PlotProperties(1,
                0, null, "", barProperties, curveProperties, markerProperties, //$NON-NLS-1$
                null, null, null, null, null, null);
        return plotProperties;
    }

    /**
     * params is optional and only its first flag is read, as moveColor. A null or empty array
     * means true.
     */
    @Override
    public PlotProperties getPlotProperties(int type, String name, boolean... params) {
        PlotProperties properties;
        boolean moveColor = true;
        if ((params != null) && (params.length > 0)) {
            moveColor = params[0];
        }
        switch (type) {
            case TYPE_ERROR:
                properties = getPlotPropertiesForError(moveColor, name);
                break;
            case TYPE_EXPERIENCE:
                properties = getPlotPropertiesForExperience(moveColor, name);
                break;
            case TYPE_THEORIC:
                properties = getPlotPropertiesForTheoric(moveColor, name);
                break;
            case TYPE_BOUNDS:
                // Bounds take no moveColor, so the flag has no effect for this type.
                properties = getPlotPropertiesForBounds(name);
                break;
            default:
                // Unknown types get a default PlotProperties instead of null.
                properties = new PlotProperties();
                break;
        }
        return properties;
    }
}
