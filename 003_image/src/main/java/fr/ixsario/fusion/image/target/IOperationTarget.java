/*
 * Target that receives operations, macros, result curve data, and fits tagged with an integer fit
 * type, each through its own add method.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;

public interface IOperationTarget extends ITarget {

	public void addOperation(OperationData operation);

	public void addMacro(MacroData macro);

	public void addFit(Fit fit, int fitType);

	public void addResultCurves(ResultCurvesData resultCurves);
}
