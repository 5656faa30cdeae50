// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): number information sent by a target to its mediators.
package fr.ixsario.comete.definition.data.information;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

/**
 * A number change made on a target's side.
 */
public class NumberInformation extends TargetInformation<Number> {

    public NumberInformation(ITarget concernedTarget, Number value) {
        super(concernedTarget, value);
    }
}
