package fr.ixsario.fusion.data.manager;

/**
 * Something that knows the unit of the results it names.
 */
public interface IResultUnitManager {

    /**
     * Returns the unit of a result.
     * 
     * @param resultName The result name.
     * @return A {@link String}, <code>null</code> when the result has no unit.
     */
    public String getResultUnit(String resultName);

}
