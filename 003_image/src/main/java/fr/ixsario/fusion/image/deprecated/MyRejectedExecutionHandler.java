/*
 * Handles tasks a ThreadPoolExecutor refuses by logging a warning with the task's text under the
 * logger named by applicationId; nothing is retried or thrown, so the task is not run and the
 * submitter sees no exception.
 */
package fr.ixsario.fusion.image.deprecated;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.LoggerFactory;

public class MyRejectedExecutionHandler implements RejectedExecutionHandler{

    private final String applicationId;
    
    public MyRejectedExecutionHandler(String applicationId){
    	this.applicationId = applicationId;
    	
    }

	    @Override
		public void rejectedExecution(Runnable worker, ThreadPoolExecutor executor) {
	    	LoggerFactory.getLogger(applicationId).warn(worker.toString() + " is Rejected and Retrying to Execute");
		}
	
}
