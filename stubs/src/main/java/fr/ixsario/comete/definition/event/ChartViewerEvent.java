// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): event of a chart viewer.
package fr.ixsario.comete.definition.event;

import java.util.EventObject;
import java.util.Map;

/**
 * Sent by a chart when its data change or the user selects a point.
 */
public class ChartViewerEvent extends EventObject {

    private static final long serialVersionUID = 2478561329940165201L;

    /**
     * Why the event is sent.
     */
    public static enum Reason {
        DATA, SELECTION
    }

    private final Reason reason;
    private final String viewId;
    private final Map<String, Object> concernedData;
    private final double[] selectedPoint;

    /**
     * @param source The chart
     * @param reason Why the event is sent
     * @param viewId The id of the concerned data view, or <code>null</code>
     * @param concernedData The concerned data, or <code>null</code>
     * @param selectedPoint For a selection: the selected x, y and the data index, then the x, y of
     *            the point and its index in the chart (6 values)
     */
    public ChartViewerEvent(Object source, Reason reason, String viewId, Map<String, Object> concernedData,
            double[] selectedPoint) {
        super(source);
        this.reason = reason;
        this.viewId = viewId;
        this.concernedData = concernedData;
        this.selectedPoint = selectedPoint;
    }

    public Reason getReason() {
        return reason;
    }

    public String getViewId() {
        return viewId;
    }

    public Map<String, Object> getConcernedData() {
        return concernedData;
    }

    public double[] getSelectedPoint() {
        return selectedPoint;
    }
}
