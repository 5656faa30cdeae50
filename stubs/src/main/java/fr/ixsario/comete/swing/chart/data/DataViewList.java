// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): list of data views.
package fr.ixsario.comete.swing.chart.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The curves of a chart, by id, in the order they were added.
 */
public class DataViewList {

    private final Map<String, DataView> views;

    public DataViewList() {
        views = new LinkedHashMap<String, DataView>();
    }

    public synchronized DataView getDataView(String id) {
        return views.get(id);
    }

    public synchronized void addDataView(DataView view) {
        if (view != null) {
            views.put(view.getId(), view);
        }
    }

    public synchronized DataView removeDataView(String id) {
        return views.remove(id);
    }

    public synchronized boolean isEmpty() {
        return views.isEmpty();
    }

    public synchronized void clear() {
        views.clear();
    }

    public synchronized List<DataView> getDataViews() {
        return new ArrayList<DataView>(views.values());
    }
}
