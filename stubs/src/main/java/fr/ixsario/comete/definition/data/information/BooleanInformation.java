// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): boolean information sent by a target to its mediators.
package fr.ixsario.comete.definition.data.information;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

/**
 * A boolean change made on a target's side.
 */
public class BooleanInformation extends TargetInformation<Boolean> {

    public BooleanInformation(ITarget concernedTarget, Boolean value) {
        super(concernedTarget, value);
    }
}
