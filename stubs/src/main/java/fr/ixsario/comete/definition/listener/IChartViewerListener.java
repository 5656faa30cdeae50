// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): listener of chart viewer events.
package fr.ixsario.comete.definition.listener;

import fr.ixsario.comete.definition.event.ChartViewerEvent;

import java.util.EventListener;

/**
 * Told of the changes and selections of a chart.
 */
public interface IChartViewerListener extends EventListener {

    public void chartViewerChanged(ChartViewerEvent event);
}
