/*
 * Keeps curve-id indexes over fits so that a chart manager can tell what a curve id stands for.
 * Theoretical and error ids each point to one fit, while an experimental id points to every fit
 * made on that curve. registerFits fills the indexes, forgetFits empties them, and the queries
 * only read them and treat a null id as unknown.
 */
package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.fusion.data.macro.fit.Fit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the fits shown in a chart manager's charts, by the ids of their curves (experiment,
 * theoretical and error curves), so that a curve id can be told apart and linked to its fit.
 */
public class FitDataManagerDelegate {

    /**
     * A later fit registered with the same theoretical id replaces the earlier one; errorIds works
     * the same way.
     */
    protected final Map<String, Fit> theoricIds;
    protected final Map<String, Fit> errorIds;
    protected final Map<String, Collection<Fit>> experimentIds;

    public FitDataManagerDelegate() {
        theoricIds = new ConcurrentHashMap<String, Fit>();
        errorIds = new ConcurrentHashMap<String, Fit>();
        experimentIds = new ConcurrentHashMap<String, Collection<Fit>>();
    }

    public void registerFits(Fit... fits) {
        if (fits != null) {
            for (Fit fit : fits) {
                if (fit != null) {
                    if (fit.getTheoricId() != null) {
                        theoricIds.put(fit.getTheoricId(), fit);
                    }
                    if (fit.getErrorId() != null) {
                        errorIds.put(fit.getErrorId(), fit);
                    }
                    String experimentId = fit.getExperimentId();
                    if (experimentId != null) {
                        // The lock makes the get, create and put of a missing list one step, so
                        // two threads registering on the same new experiment id cannot each create
                        // a list and lose one.
                        synchronized (experimentIds) {
                            Collection<Fit> list = experimentIds.get(experimentId);
                            if (list == null) {
                                list = new ArrayList<Fit>();
                                experimentIds.put(experimentId, list);
                            }
                            // Registering the same fit twice, by equals, leaves one entry in the
                            // list.
                            if (!list.contains(fit)) {
                                list.add(fit);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forgets the given curve ids: a theoretical curve id forgets its fit.
     */
    public void forgetFits(String... ids) {
        if (ids != null) {
            for (String id : ids) {
                if (id != null) {
                    // The id is dropped from all three maps whatever its kind, but only a
                    // theoretical id leads to further cleanup of its fit. Forgetting an error id
                    // alone keeps the fit under its theoretical and experiment ids.
                    Fit fit = theoricIds.remove(id);
                    errorIds.remove(id);
                    experimentIds.remove(id);
                    if (fit != null) {
                        if (fit.getErrorId() != null) {
                            errorIds.remove(fit.getErrorId());
                        }
                        // Example: fit A has theoretical id t, error id e and experiment id x.
                        // forgetFits("t") removes t and e and takes A out of x's list. If A was
                        // its only fit, x keeps an empty list, which isExperimentalId reports as
                        // false.
                        synchronized (experimentIds) {
                            Collection<Fit> list = fit.getExperimentId() == null ? null
                                    : experimentIds.get(fit.getExperimentId());
                            if (list != null) {
                                list.remove(fit);
                            }
                        }
                    }
                }
            }
        }
    }

    public void forgetFits(Collection<String> ids) {
        if (ids != null) {
            forgetFits(ids.toArray(new String[ids.size()]));
        }
    }

    /**
     * @return The ids of the experimental curves the fit was made on (at most one).
     */
    public Collection<String> getExperimentalCurveFromFit(Fit fit) {
        Collection<String> result = new ArrayList<String>();
        if ((fit != null) && (fit.getExperimentId() != null)) {
            result.add(fit.getExperimentId());
        }
        return result;
    }

    public Fit getFitObjectFromFittheoricId(String id) {
        return id == null ? null : theoricIds.get(id);
    }

    public boolean isExperimentalId(String id) {
        Collection<Fit> list = id == null ? null : experimentIds.get(id);
        return (list != null) && !list.isEmpty();
    }

    public boolean isFitId(String id) {
        return (id != null) && (theoricIds.containsKey(id) || errorIds.containsKey(id));
    }

    public boolean isFitTheoricId(String id) {
        return (id != null) && theoricIds.containsKey(id);
    }

}
