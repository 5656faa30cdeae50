// Stand-in for the outside library fr.ixsario.data (data binding): a change made on a target's side.
package fr.ixsario.data.target.information;

import fr.ixsario.data.target.ITarget;

/**
 * A change made on a target's side (for example a value chosen by the user), sent to the target's
 * mediators.
 * 
 * @param <I> The type of the changed value
 */
public class TargetInformation<I> {

    private final ITarget concernedTarget;
    private final I informationData;

    /**
     * @param concernedTarget The target that changed
     * @param informationData The new value
     */
    public TargetInformation(ITarget concernedTarget, I informationData) {
        this.concernedTarget = concernedTarget;
        this.informationData = informationData;
    }

    public ITarget getConcernedTarget() {
        return concernedTarget;
    }

    public I getInformationData() {
        return informationData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + concernedTarget + " -> " + informationData + "}";
    }

}
