package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.fusion.data.macro.fit.Fit;

import java.util.Collection;
import java.util.Map;

/**
 * Knows the curves shown in charts and the fits made on them: which ids are experimental curves,
 * fits or theoretical fit curves, and how they relate.
 */
public interface IFitDataManager {

    /**
     * @param id The id of a curve.
     * @return The last fit made on that curve, or <code>null</code>.
     */
    public Fit getLastCreatedFit(String id);

    /**
     * @param idList Curve ids.
     * @return The data of these curves, by id.
     */
    public Map<String, Object> getDataFromIds(Collection<String> idList);

    /**
     * @param fit A fit.
     * @return The ids of the experimental curves the fit was made on.
     */
    public Collection<String> getExperimentalCurveFromFit(Fit fit);

    /**
     * @param id The id of a theoretical fit curve.
     * @return The fit that curve comes from, or <code>null</code>.
     */
    public Fit getFitObjectFromFittheoricId(String id);

    public boolean isExperimentalId(String id);

    public boolean isFitId(String id);

    public boolean isFitTheoricId(String id);

}
