package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * The wrapped RunnableFuture is added to the completion queue when it is done
 */
public class InstrumentedQueueingFuture<V> extends FutureTask<V> {
    private final Future<V> task;
    private final BlockingQueue<Future<V>> completionQueue;

    public InstrumentedQueueingFuture(
            RunnableFuture<V> task,
            BlockingQueue<Future<V>> completionQueue) {
        super(task, null);
        this.completionQueue = completionQueue;
        this.task = task;

    }
    
    @Override
    protected void done() {
        completionQueue.add(task);
    }
    
    public Future<V> getTask() {
        return this.task;
    }
    
    /**
     * Get the position of the image
     * @return the position, or -1 if unknown
     */
    public int getTaskPosition(){
        int position = -1;
        if ((this.task != null) && (this.task instanceof InstrumentedRunnableFuture)) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) this.task;
            position = runnableFutur.getPositionFlatIndex();
        }
        return position;
    }
    
    /**
     * Get the name of Task
     * @return the name of Task
     */
    public String getNameTask(){
        String name = null;
        if ((this.task != null) && (this.task instanceof InstrumentedRunnableFuture)) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) this.task;
            name = runnableFutur.getNameTask();
        }
        return name;
    }
       
}
