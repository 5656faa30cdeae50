/*
 * Applies fixed settings to a non-null chart: the control-key zoom option is switched off, and
 * data transformation charts also scale their axis names.
 */
package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.comete.swing.Chart;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;

public class FoxtrotChartConfigurator implements IChartConfigurator {

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(final Chart chart) {
        // A null chart is skipped without error.
        if (chart != null) {
            chart.getChartView().setUseControlKeyToZoom(false);
            if (chart instanceof DataTransformationChart) {
                ((DataTransformationChart) chart).setApplyScaleToAxisName(true);
            }
        }
    }

}
