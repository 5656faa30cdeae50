// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): dispatches chart events.
package fr.ixsario.comete.definition.widget.util;

import fr.ixsario.comete.definition.event.ChartViewerEvent;
import fr.ixsario.comete.definition.listener.IChartViewerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a chart and sends them its events.
 */
public class ChartEventDelegate {

    private final List<IChartViewerListener> listeners;

    public ChartEventDelegate() {
        listeners = new CopyOnWriteArrayList<IChartViewerListener>();
    }

    public void addChartViewerListener(IChartViewerListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChartViewerListener(IChartViewerListener listener) {
        listeners.remove(listener);
    }

    public void fireChartViewerEvent(ChartViewerEvent event) {
        for (IChartViewerListener listener : listeners) {
            listener.chartViewerChanged(event);
        }
    }
}
