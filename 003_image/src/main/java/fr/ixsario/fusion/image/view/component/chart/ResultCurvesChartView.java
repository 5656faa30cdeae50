/*
 * Adds per-point annotations to the chart's information panel. infoMap maps a data view id to an
 * array of strings indexed by point. When the panel text is built for a clicked point, the
 * matching string is inserted in italics as the second line.
 */
package fr.ixsario.fusion.image.view.component.chart;

import fr.ixsario.comete.definition.widget.util.ChartEventDelegate;
import fr.ixsario.comete.swing.chart.data.DataViewList;
import fr.ixsario.comete.swing.chart.data.SearchInfo;
import fr.ixsario.comete.swing.chart.view.component.ChartView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResultCurvesChartView extends ChartView {

    private static final long serialVersionUID = 6488704356695043474L;

    /**
     * A ConcurrentHashMap rejects null keys and values, which is why setInfo filters nulls.
     */
    protected final Map<String, String[]> infoMap;

    public ResultCurvesChartView(ChartEventDelegate chartEventDelegate, DataViewList dataViewList) {
        super(chartEventDelegate, dataViewList);
        infoMap = new ConcurrentHashMap<String, String[]>();
    }

    public void setInfo(String id, String[] info) {
        // A null id is ignored. A null info removes the entry instead of storing null.
        if (id != null) {
            if (info == null) {
                infoMap.remove(id);
            } else {
                infoMap.put(id, info);
            }
        }
    }

    public void clearInfo() {
        infoMap.clear();
    }

    @Override
    protected String[] buildPanelString(SearchInfo si, boolean nameOnly) {
        String[] panelInfo = super.buildPanelString(si, nameOnly);
        // Annotations are added only when the base text exists and a point of a known data view
        // was clicked; -1 means no point.
        if ((panelInfo != null) && (si != null) && (si.getDataView() != null)
                && (si.getClickIdx() > -1)) {
            String[] info = infoMap.get(si.getDataView().getId());
            // An index past the end of the array adds nothing, so arrays shorter than the curve
            // are allowed.
            if ((info != null) && (si.getClickIdx() < info.length)) {
                String toAdd = info[si.getClickIdx()];
                if ((toAdd != null) && (!toAdd.isEmpty())) {
                    // Example: base ["name","x","y"], clickIdx 1 with info[1]="peak" gives
                    // ["name","<i>peak</i>","x","y"].
                    String[] newPanelInfo = new String[panelInfo.length + 1];
                    newPanelInfo[0] = panelInfo[0];
                    newPanelInfo[1] = new StringBuilder("<i>").append(toAdd).append("</i>")
                            .toString();
                    System.arraycopy(panelInfo, 1, newPanelInfo, 2, panelInfo.length - 1);
                    panelInfo = newPanelInfo;
                }
            }
        }
        return panelInfo;
    }
}
