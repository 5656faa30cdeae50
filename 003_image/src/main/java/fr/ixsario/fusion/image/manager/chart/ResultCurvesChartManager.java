package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.fusion.image.view.component.chart.ResultCurvesChart;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.Map;

/**
 * Manages the charts that show the result curves (fit results along the images).
 */
public class ResultCurvesChartManager extends AChartManager<ResultCurvesChart> {

    public ResultCurvesChartManager(MessageManager messageManager, TransformationManager transformationManager) {
        super(messageManager, transformationManager);
    }

    @Override
    protected ResultCurvesChart generateNewChart() {
        ResultCurvesChart chart = new ResultCurvesChart(messageManager, this, transformationManager, chartNumber);
        afterChartCreation(chart);
        return chart;
    }

    /**
     * Gives every chart the information of its curves (the curve ids a chart does not show are
     * ignored).
     * 
     * @param infoMap The information texts, by curve id.
     */
    public void setAllChartsInfo(Map<String, String[]> infoMap) {
        for (ResultCurvesChart chart : chartList.values()) {
            setInfo(chart, infoMap);
        }
    }

    /**
     * Gives a chart the information of its curves.
     * 
     * @param infoMap The information texts, by curve id.
     * @param chartNumber The chart number (0 or less: the main chart).
     */
    public void setChartInfo(Map<String, String[]> infoMap, int chartNumber) {
        setInfo(chartNumber > 0 ? getChartByNumber(chartNumber) : mainChart, infoMap);
    }

    protected void setInfo(ResultCurvesChart chart, Map<String, String[]> infoMap) {
        if ((chart != null) && (infoMap != null)) {
            for (Map.Entry<String, String[]> entry : infoMap.entrySet()) {
                chart.setInfo(entry.getKey(), entry.getValue());
            }
        }
    }

}
