/*
 * Keeps a per-curve set of annotation strings in step with the chart's data. setInfo and clearInfo
 * forward to the ResultCurvesChartView built by generateChartView. removeData, setData and
 * resetAll first drop the annotations of curves that leave the chart, then hand over to the
 * superclass.
 */
package fr.ixsario.fusion.image.view.component.chart;

import fr.ixsario.comete.swing.chart.view.component.ChartView;
import fr.ixsario.fusion.image.manager.chart.IFitDataManager;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ResultCurvesChart extends DataTransformationChart {

    private static final long serialVersionUID = -4420336226799379273L;

    public ResultCurvesChart(MessageManager messageManager, IFitDataManager fitDataManager,
            TransformationManager transformationManager, int chartNumber) {
        super(messageManager, fitDataManager, transformationManager, chartNumber);
    }

    @Override
    protected ChartView generateChartView() {
        // setInfo and clearInfo cast chartView to ResultCurvesChartView, so this factory must keep
        // returning that type.
        return new ResultCurvesChartView(chartEventDelegate, dataViewList);
    }

    /**
     * A null info array removes the annotations stored for id.
     */
    public void setInfo(String id, String[] info) {
        ResultCurvesChartView view = (ResultCurvesChartView) chartView;
        view.setInfo(id, info);
    }

    public void clearInfo() {
        ResultCurvesChartView view = (ResultCurvesChartView) chartView;
        view.clearInfo();
    }

    @Override
    public void removeData(Collection<String> idsToRemove) {
        // A null collection skips the annotation cleanup but is still passed to the superclass.
        if (idsToRemove != null) {
            for (String id : idsToRemove) {
                setInfo(id, null);
            }
        }
        super.removeData(idsToRemove);
    }

    @Override
    public void setData(Map<String, Object> data) {
        // Collects the ids present now but absent from the new map: with current keys {a, b} and
        // new keys {b, c}, only a is cleared, and b keeps its annotations. A null map throws
        // NullPointerException at data.keySet().
        List<String> infoToClear = new ArrayList<String>(this.data.size());
        infoToClear.addAll(this.data.keySet());
        infoToClear.removeAll(data.keySet());
        for (String id : infoToClear) {
            setInfo(id, null);
        }
        infoToClear.clear();
        super.setData(data);
    }

    @Override
    public void resetAll(boolean clearConfiguration) {
        // All annotations are dropped before the reset, whatever clearConfiguration says.
        clearInfo();
        super.resetAll(clearConfiguration);
    }

}
