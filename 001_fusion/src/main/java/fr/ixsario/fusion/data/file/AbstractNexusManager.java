package fr.ixsario.fusion.data.file;

import fr.ixsario.lib.project.ICancelable;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the classes that read or write the program's NeXus files: the file, cancelation,
 * progress, and the short names given to macro parameters and results.
 */
public abstract class AbstractNexusManager implements ICancelable {

    protected volatile boolean canceled;

    public AbstractNexusManager() {
        super();
        canceled = false;
    }

    /**
     * Sets the file to read or write.
     * 
     * @param nexusFile The file.
     * @throws Exception If the file can not be used.
     */
    public abstract void setNexusFile(File nexusFile) throws Exception;

    /**
     * Forgets the data buffered for reading or writing.
     */
    public abstract void cleanBuffer();

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Tells, in the log, how far the work went.
     * 
     * @param progress The number of data done.
     * @param info An optional information, such as the total count.
     */
    protected void warnProgress(int progress, String info) {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append(": ").append(progress);
        if (info != null) {
            builder.append(" / ").append(info);
        }
        Logger.getLogger(getClass().getName()).log(Level.FINE, builder.toString());
    }

    /**
     * Returns the short name written for a macro parameter: "P" and its index.
     * 
     * @param index The parameter index.
     * @return A {@link String}.
     */
    protected String buildMacroParameterQuickName(int index) {
        return "P" + index;
    }

    /**
     * Returns the short name written for a macro result: "R" and its index.
     * 
     * @param index The result index.
     * @return A {@link String}.
     */
    protected String buildMacroResultQuickName(int index) {
        return "R" + index;
    }

}
