/*
 * Writes one 2θ/ψ polar result into a NeXus file through the CDMA API, under a `lock` inherited
 * from the parent class. Each call opens a writer for the target file and reuses or creates an
 * NXentry group named after the experiment. It then adds a new NXdata node group holding
 * acquisition metadata, context items parsed from the context string, the 2θ and ψ axes and the
 * polar matrix, and finally saves and closes the writer. Experiment groups are cached in
 * `storedExperiments` across calls, and a cached group is reused only when it belongs to the
 * current writer.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.fusion.data.file.NexusConstants;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

public class Polar2ThetaPsiExportProcessor extends APolar2ThetaPsiExportProcessor implements NexusConstants {

    /**
     * Experiment groups keyed by experiment name, kept in insertion order; an entry is overwritten
     * when its cached group belongs to a writer of another call.
     */
    protected final Map<String, IGroup> storedExperiments;

    public Polar2ThetaPsiExportProcessor() {
        super();
        storedExperiments = new LinkedHashMap<String, IGroup>();
    }

    @Override
    protected void writeNexusData(File nexusFile, String filePath, String experimentName, String nodeName,
            String context, String uri, double pixelRealSize, double xBin, double distance, double exposureTime,
            double shutterCloseDelay, double waveLength, double gain, short bias, double deltaToUse, double delta0,
            double gamma0, double poniX, double poniZ, double psiStep, int width, int height, int[] position,
            double[] twoThetaArray, double[][] polarData) throws CDMAException {
        // Holds a failure from `close()` so it can be rethrown after the lock is released; if the
        // body itself throws, that exception leaves the method and a close failure stored here is
        // dropped.
        DataAccessException e = null;
        // The whole open/write/close sequence runs under the shared lock, so concurrent exports
        // never interleave writes or touch `storedExperiments` at the same time.
        synchronized (lock) {
            IFactory factory = null;
            IDataset writer = null;
            URI nexusUri = nexusFile.toURI();
            factory = Factory.getFactory(nexusUri);
            if (factory == null) {
                throw new CDMAException("No CDMA factory found for file " + nexusFile);
            }
            writer = factory.createDatasetInstance(nexusUri, true);
            if (writer == null) {
                throw new CDMAException("No CDMA IDataset (i.e. writer) found for file " + nexusFile);
            }
            try {
            // The creator attribute is added only when the file does not exist yet, since
            // `exists()` is checked before this call's `save()`; appending to an existing file
            // leaves its root attributes untouched.
            if (!nexusFile.exists() && (applicationVersion != null) && (!applicationVersion.isEmpty())) {
                writer.getRootGroup().addStringAttribute("creator", applicationVersion);
            }

            IGroup experimentGroup = storedExperiments.get(experimentName);
            // A group stored while writing another file is not one of this file
            if ((experimentGroup == null) || (experimentGroup.getDataset() != writer)) {
                // The new group replaces any stale cache entry, and the external link node is
                // written once per experiment group, not once per node.
                experimentGroup = factory.createGroup(writer.getRootGroup(), experimentName);
                experimentGroup.addStringAttribute("NX_class", "NXentry");
                storedExperiments.put(experimentName, experimentGroup);

                // Register link node
                NexusUtils.createDataItem(factory, experimentGroup, "link_node_0", "external_group", "url", uri);
            }
            // A node group is created on every call, so each exported image gets its own NXdata
            // group under the shared experiment entry.
            IGroup nodeGroup = factory.createGroup(experimentGroup, nodeName);
            nodeGroup.addStringAttribute("NX_class", "NXdata");
            // Save metadata
            NexusUtils.createDataItem(factory, nodeGroup, "pixelSize", pixelRealSize);
            NexusUtils.createDataItem(factory, nodeGroup, "bin", xBin);
            NexusUtils.createDataItem(factory, nodeGroup, "distance", distance);
            NexusUtils.createDataItem(factory, nodeGroup, "exposureTime", exposureTime);
            NexusUtils.createDataItem(factory, nodeGroup, "shutterCloseDelay", shutterCloseDelay);
            NexusUtils.createDataItem(factory, nodeGroup, "lambda", waveLength);
            NexusUtils.createDataItem(factory, nodeGroup, "gain", gain);
            NexusUtils.createDataItem(factory, nodeGroup, "bias", bias);
            NexusUtils.createDataItem(factory, nodeGroup, "encoderDelta", deltaToUse);
            NexusUtils.createDataItem(factory, nodeGroup, "delta0", delta0);
            NexusUtils.createDataItem(factory, nodeGroup, "gamma0", gamma0);
            NexusUtils.createDataItem(factory, nodeGroup, "x0", poniX);
            NexusUtils.createDataItem(factory, nodeGroup, "z0", poniZ);
            NexusUtils.createDataItem(factory, nodeGroup, "psiStep", psiStep);
            // The context holds pieces separated by " __ "; only pieces starting with "Mask:\t",
            // "Sector:\t" or "Roi:\t" produce an item, and any other piece is ignored. Example:
            // "Mask:\tm1 __ Roi:\tr\t1" yields mask "m1" and roi "r1".
            String[] splitContext = context.split(" __ ");
            // save context (image data, mask, sector, roi...)
            NexusUtils.createDataItem(factory, nodeGroup, "image", "external_data", "dimX", width,
                    "dimY", height, "position", Arrays.toString(position));
            for (String currentContext : splitContext) {
                if (currentContext.startsWith("Mask:\t")) {
                    String maskName = currentContext.substring("Mask:\t".length()).trim();
                    NexusUtils.createDataItem(factory, nodeGroup, "mask", maskName);
                } else if (currentContext.startsWith("Sector:\t")) {
                    String sectorToUse = currentContext.substring("Sector:\t".length())
                            .trim();
                    NexusUtils.createDataItem(factory, nodeGroup, "sector", sectorToUse);
                } else if (currentContext.startsWith("Roi:\t")) {
                    // For the ROI, every tab inside the text is removed, not only the leading tab
                    // and the outer whitespace.
                    String roiMacro = currentContext.substring("Roi:\t".length())
                            .replace("\t", "").trim();
                    NexusUtils.createDataItem(factory, nodeGroup, "roi", roiMacro);
                }
            }
            // save data
            NexusUtils.createDataItem(factory, nodeGroup, "twoTheta", twoThetaArray, "unit", "degrees");
            // one psi a row of polarData, by the step used
            NexusUtils.createDataItem(factory, nodeGroup, "psi", NumberArrayUtils.buildArray(0, psiStep, polarData.length),
                    "unit", "degrees");
            // The ψ axis above has one value per row of `polarData`, so the matrix rows and that
            // axis always have the same length.
            NexusUtils.createDataItem(factory, nodeGroup, "polarData", polarData);

            // Nothing reaches the file until `save()`; if any item creation above throws, only
            // `close()` runs and no save is attempted.
            writer.save();
            } finally {
                try {
                    // `close()` runs in `finally` so the file is released even when a write fails.
                    writer.close();
                } catch (DataAccessException e2) {
                    if (e == null) {
                        e = e2;
                    }
                }
            }
        }
        // A close failure is rethrown only here, outside the synchronized block, so the lock is
        // never held while the exception propagates.
        if (e != null) {
            throw e;
        }
    }

    @Override
    public String getCommandName() {
        return "Polar2ThetaPsiExport";
    }

}
