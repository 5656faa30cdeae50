package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.comete.swing.Chart;

/**
 * Sets up each chart a chart manager creates (the program may give its own).
 */
public interface IChartConfigurator {

    public void configure(Chart chart);

}
