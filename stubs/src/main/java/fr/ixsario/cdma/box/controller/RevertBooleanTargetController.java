// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands the opposite of a
// boolean to boolean targets.
package fr.ixsario.cdma.box.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.target.scalar.IBooleanTarget;

/**
 * Hands the opposite of the boolean of its sources to {@link IBooleanTarget}s (e.g. "loading"
 * disables a view), and the opposite of a target's choice back to the sources.
 */
public class RevertBooleanTargetController extends BasicTargetController<Boolean> {

    @Override
    protected Boolean generateDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    protected void setDataToTarget(ITarget target, Boolean data, AbstractDataSource<Boolean> source) {
        ((IBooleanTarget) target).setSelected(!(data != null && data.booleanValue()));
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof Boolean;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IBooleanTarget;
    }

    @Override
    public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
        if (targetInformation != null && targetInformation.getInformationData() instanceof Boolean) {
            boolean value = ((Boolean) targetInformation.getInformationData()).booleanValue();
            super.transmitTargetChange(new TargetInformation<Boolean>(targetInformation.getConcernedTarget(),
                    Boolean.valueOf(!value)));
        }
    }
}
