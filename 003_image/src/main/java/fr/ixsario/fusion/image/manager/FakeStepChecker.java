package fr.ixsario.fusion.image.manager;

/**
 * An {@link IStepChecker} that checks nothing: every step is taken as ended well.
 */
public class FakeStepChecker implements IStepChecker {

    public static final FakeStepChecker DEFAULT_STEP_CHEKER = new FakeStepChecker();

    @Override
    public boolean stepFinishedOk() {
        return true;
    }

}
