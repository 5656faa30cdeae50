package fr.ixsario.fusion.data.file.export;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.file.AbstractNexusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cdma.exception.CDMAException;

/**
 * Writes {@link CalculationData} to a NeXus file: data is first buffered (with the data its
 * parameters link to), then the whole buffer is written at once.
 */
public abstract class AbstractNexusExporter extends AbstractNexusManager {

    protected final String applicationVersion;
    protected final List<CalculationData> dataBuffer;

    public AbstractNexusExporter(String applicationVersion) {
        super();
        this.applicationVersion = applicationVersion;
        dataBuffer = new ArrayList<CalculationData>();
    }

    @Override
    public abstract void setNexusFile(File nexusFile);

    /**
     * Adds a data to the buffer, after the data its parameters link to.
     * 
     * @param data The data.
     */
    public abstract void bufferData(CalculationData data);

    /**
     * Buffers the data the parameters of a data link to.
     * 
     * @param data The data.
     */
    protected abstract void bufferDataParameters(CalculationData data);

    /**
     * Returns how many data are buffered.
     * 
     * @return An <code>int</code>.
     */
    public abstract int getBufferSize();

    /**
     * Writes the buffered data to the file, then empties the buffer.
     * 
     * @throws CDMAException If writing failed.
     */
    public abstract void flushBuffer() throws CDMAException;

    /**
     * Returns what is written in the file for a link: the written item of the linked result.
     * 
     * @param resultLink The link.
     * @return An {@link Object}.
     */
    protected abstract Object toNexusLink(ResultLink resultLink);

    /**
     * Returns the path at which a data is written.
     * 
     * @param data The data.
     * @return A {@link String}.
     */
    protected abstract String getPath(CalculationData data);

}
