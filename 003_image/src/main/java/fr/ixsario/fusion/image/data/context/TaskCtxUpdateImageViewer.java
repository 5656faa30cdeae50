/*
 * Publishes one image context to the image manager as a callable task: the context's image name
 * goes to the manager's image name source, then the context itself goes to its last-image context
 * source. If the manager is canceled, the task throws InterruptedException instead. Nothing
 * happens when either the context or the manager is null, and the call always returns null.
 */
package fr.ixsario.fusion.image.data.context;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.ImageManager;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskCtxUpdateImageViewer implements Callable<IImageContext> {

    private final ImageManager imgManager;
    private final IImageContext imageContext;
    private final String applicationId;
    private final String nameTask;

    public TaskCtxUpdateImageViewer(ImageManager imgManager, IImageContext context, String applicationId) {
        this.imgManager = imgManager;
        this.imageContext = context;
        // The application id names the logger; a null id falls back to a fixed name.
        this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
        this.nameTask = "UpdateImageViewer";
    }

    @Override
    public IImageContext call() throws Exception {
        if (imageContext != null && imgManager != null) {
            if (imgManager.isCanceled()) {
                throwInterruptedException();
            } else {
                AbstractDataSource<IImageContext> imageCtx = imgManager.getCtxLastImageSource();
                try {
                    imgManager.getImageNameSource().setData(imageContext.getImageName());
                } catch (Exception e) {
                    // A failure while setting the name is only logged, so the context is still
                    // published below.
                    Logger.getLogger(applicationId).log(Level.SEVERE, "Could not set imageNameSource", e);
                }
                imageCtx.setData(imageContext);
            }
        }
        return null;
    }

    protected void throwInterruptedException() throws InterruptedException {
        throw new InterruptedException("Task name interrupted : " + nameTask);
    }

}
