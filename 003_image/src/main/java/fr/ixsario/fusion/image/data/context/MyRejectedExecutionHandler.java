package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements {@link RejectedExecutionHandler} which will be used when ThreadPoolExecutor refuses to accept
 * any operation on its executor.
 */
public class MyRejectedExecutionHandler implements RejectedExecutionHandler {

    /** The Application ID */
    private final String applicationId;

    /**
     * Constructor
     * 
     * @param applicationId the application id, used as logger name
     */
    public MyRejectedExecutionHandler(final String applicationId) {
        super();
        this.applicationId = applicationId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see RejectedExecutionHandler#rejectedExecution(Runnable, ThreadPoolExecutor)
     */
    @Override
    public void rejectedExecution(final Runnable worker, final ThreadPoolExecutor executor) {
        Logger.getLogger(this.applicationId)
                .log(Level.WARNING, worker.toString() + " is Rejected" + " and Retrying to Execute");
    }

}
