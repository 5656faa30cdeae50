// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): result of a search of the nearest point.
package fr.ixsario.comete.swing.chart.data;

/**
 * The chart point nearest to a click: its curve and index.
 */
public class SearchInfo {

    private final DataView dataView;
    private final int clickIdx;

    public SearchInfo(DataView dataView, int clickIdx) {
        this.dataView = dataView;
        this.clickIdx = clickIdx;
    }

    public DataView getDataView() {
        return dataView;
    }

    public int getClickIdx() {
        return clickIdx;
    }
}
