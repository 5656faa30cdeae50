/*
 * Creates the charts that show operation results: each DataTransformationChart gets the inherited
 * message and transformation managers, this manager and the current chart number, then goes
 * through afterChartCreation before it is returned.
 */
package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Manages the charts that show the operation results.
 */
public class ChartManager extends AChartManager<DataTransformationChart> {

    public ChartManager(MessageManager messageManager, TransformationManager transformationManager) {
        super(messageManager, transformationManager);
    }

    @Override
    protected DataTransformationChart generateNewChart() {
        DataTransformationChart chart = new DataTransformationChart(messageManager, this, transformationManager,
                chartNumber);
        afterChartCreation(chart);
        return chart;
    }

}
