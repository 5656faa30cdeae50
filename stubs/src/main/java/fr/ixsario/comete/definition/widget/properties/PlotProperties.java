// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): drawing properties of a chart curve.
package fr.ixsario.comete.definition.widget.properties;

import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * How a chart curve is drawn: view type (0: line, 1: bar), axis (0: Y1, 1: Y2), value format and
 * unit, and the bar, curve, marker and error properties.
 */
public class PlotProperties {

    public static final int TYPE_LINE = 0;
    public static final int TYPE_BAR = 1;

    private int viewType;
    private int axisChoice;
    private String format;
    private String unit;
    private BarProperties bar;
    private CurveProperties curve;
    private MarkerProperties marker;
    private ErrorProperties error;

    public PlotProperties() {
        this(CometeColor.BLACK);
    }

    public PlotProperties(CometeColor color) {
        this(TYPE_LINE, 0, null, null, new BarProperties(color, 10, 0, 0), new CurveProperties(color, 1, 0, null),
                new MarkerProperties(color, 5, 0, true), new ErrorProperties(color), null, null, null, null, null);
    }

    /**
     * The last five arguments (transformation, interpolation, smoothing, math function and
     * offset settings) are not drawn by this chart and are ignored.
     */
    public PlotProperties(int viewType, int axisChoice, String format, String unit, BarProperties bar,
            CurveProperties curve, MarkerProperties marker, ErrorProperties error, Object transform,
            Object interpolation, Object smoothing, Object mathFunction, Object offset) {
        this.viewType = viewType;
        this.axisChoice = axisChoice;
        this.format = format;
        this.unit = unit;
        this.bar = bar == null ? new BarProperties() : bar;
        this.curve = curve == null ? new CurveProperties() : curve;
        this.marker = marker == null ? new MarkerProperties() : marker;
        this.error = error == null ? new ErrorProperties(this.curve.getColor()) : error;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getAxisChoice() {
        return axisChoice;
    }

    public void setAxisChoice(int axisChoice) {
        this.axisChoice = axisChoice;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BarProperties getBar() {
        return bar;
    }

    public void setBar(BarProperties bar) {
        this.bar = bar;
    }

    public CurveProperties getCurve() {
        return curve;
    }

    public void setCurve(CurveProperties curve) {
        this.curve = curve;
    }

    public MarkerProperties getMarker() {
        return marker;
    }

    public void setMarker(MarkerProperties marker) {
        this.marker = marker;
    }

    public ErrorProperties getError() {
        return error;
    }

    public void setError(ErrorProperties error) {
        this.error = error;
    }

    public PlotProperties copy() {
        return new PlotProperties(viewType, axisChoice, format, unit, bar.copy(), curve.copy(), marker.copy(),
                error.copy(), null, null, null, null, null);
    }
}
