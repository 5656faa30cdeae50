// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): reads the
// experiment of the file the URI view chose.
package fr.ixsario.cdma.box.reader;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.manager.IFileManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * Reads the experiment of a file when given its URI (or file), and the experiment of that name
 * when given a name (the text): with {@link #setApplyChangeOnNameChange(boolean)} set, a new name
 * reloads the current file at once; otherwise it is used at the next URI.
 */
public class CDMAUriReader extends AbstractCDMAReader implements IUriTarget, IFileTarget, ITextTarget, IFileManager {

    private final TargetDelegate targetDelegate;
    private volatile URI uri;
    private volatile String name;
    private volatile String readName;
    private volatile boolean applyChangeOnNameChange;

    public CDMAUriReader(String applicationId) {
        super(applicationId);
        targetDelegate = new TargetDelegate();
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    public void setApplyChangeOnNameChange(boolean applyChangeOnNameChange) {
        this.applyChangeOnNameChange = applyChangeOnNameChange;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getUriToString() {
        URI current = uri;
        return current == null ? null : current.toString();
    }

    @Override
    public void setUri(URI uri) {
        this.uri = uri;
        read();
    }

    @Override
    public void setFile(File file) {
        setUri(file == null ? null : file.toURI());
    }

    /**
     * @return The name of the experiment read (the first one of the file when no name was given),
     *         otherwise the name given
     */
    @Override
    public String getText() {
        String read = readName;
        return read == null ? name : read;
    }

    @Override
    public void setText(String text) {
        boolean changed = text == null ? name != null : !text.equals(name);
        name = text;
        if (changed && applyChangeOnNameChange && uri != null) {
            read();
        }
    }

    /**
     * Reads the current URI; a failure is logged and leaves no acquisition.
     */
    protected void read() {
        readName = null;
        try {
            Acquisition acquisition = readAcquisition(uri, name);
            readName = acquisition == null ? null : acquisition.getName();
        } catch (Exception e) {
            Logger.getLogger(applicationId == null ? getClass().getName() : applicationId).log(Level.SEVERE,
                    "Failed to read " + uri, e);
            acquisitionSource.setData(null);
        }
    }
}
