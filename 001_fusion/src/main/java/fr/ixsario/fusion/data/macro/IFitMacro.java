package fr.ixsario.fusion.data.macro;

import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;

import java.util.List;

/**
 * A macro that runs fits on its results.
 */
public interface IFitMacro {

    /**
     * Returns the fits this macro generated during its last run.
     * 
     * @return A {@link List} of {@link AbstractRunnableFit}.
     */
    public List<AbstractRunnableFit> getGeneratedFits();

    /**
     * Returns, for a generated fit, the indexes of the macro parameters it was run on.
     * 
     * @param fit The fit.
     * @return An <code>int[][]</code>.
     */
    public int[][] getParametersIndexForFit(AbstractRunnableFit fit);

    /**
     * Returns whether the generated fits should be displayed.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean displayFits();

    /**
     * Returns the name to give to a fit result.
     * 
     * @param macroIndex The index of the macro.
     * @param experimentName The name of the fitted data.
     * @return A {@link String}.
     */
    public String getFormatedFitResultName(int macroIndex, String experimentName);

    /**
     * Returns the name to give to the error curve of a fit.
     * 
     * @param fitName The fit result name.
     * @return A {@link String}.
     */
    public String getFormatedErrorFitResultName(String fitName);

}
