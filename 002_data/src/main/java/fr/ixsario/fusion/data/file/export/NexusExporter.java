/*
 * Collects calculation results (image operations grouped by experiment, user macros, fits and
 * result-curve sets) in an inherited buffer and writes them as NeXus groups through the CDMA
 * factory that handles the target file's URI. bufferData first pulls in every calculation that a
 * macro's or curve set's ResultLink parameters point at, so one flush writes each link target
 * before the data that cites it. While a target's results are written, checkLinks records in
 * linkRecovery the data item each known link resolves to, and toNexusLink later reads that map
 * when the citing group stores the link. flushBuffer must follow setNexusFile and the bufferData
 * calls, and it empties all buffered state when it ends. writeOperation, writeUserMacro and
 * writeFit instead write into a dataset the caller already holds, without touching the buffer.
 */
package fr.ixsario.fusion.data.file.export;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.file.NexusTool;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.IPersitingRelativeToResultsMacro;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

/**
 * Writes bufferized {@link CalculationData}s in a Nexus file
 */
public class NexusExporter extends AbstractNexusExporter {

    /**
     * Origin that writeUserMacro uses when a result has none; it ends up between parentheses in
     * the result's full name, as in "mean(Global)" followed by the macro text.
     */
    protected static final String GLOBAL = "Global";

    /**
     * Target file; flushBuffer opens no dataset while it is null.
     */
    protected File nexusFile;
    /**
     * Maps the path of a linked calculation, as built by getPath, to every ResultLink buffered so
     * far that points at one of its results. A link is added each time its owner is buffered, so
     * one target may collect several links, and checkLinks visits all of them when that target's
     * results are written.
     */
    protected final Map<String, Collection<ResultLink>> knownLinks;
    /**
     * Filled by checkLinks as results are written during a flush, and read by toNexusLink when a
     * later group stores a link; a link whose target result was not matched earlier in the same
     * flush maps to nothing.
     */
    protected final Map<ResultLink, IDataItem> linkRecovery;

    /**
     * For each experiment name, the buffered operations not yet written; writeData removes each
     * one after writing it and detaches the experiment group from the root once the list is empty.
     */
    protected final Map<String, Collection<OperationData>> experimentAccumulator;

    /**
     * Supplies the message templates that are formatted with the file's absolute path when no
     * factory or dataset can be obtained.
     */
    protected final MessageManager messageManager;

    /**
     * applicationVersion goes to the parent class, and flushBuffer reads it back to set the root's
     * creator attribute; all maps start empty.
     */
    public NexusExporter(String applicationVersion, MessageManager messageManager) {
        super(applicationVersion);
        this.knownLinks = new HashMap<String, Collection<ResultLink>>();
        this.linkRecovery = new HashMap<ResultLink, IDataItem>();
        this.experimentAccumulator = new HashMap<String, Collection<OperationData>>();
        this.messageManager = messageManager;
    }

    /**
     * Only stores the file; nothing is opened until flushBuffer.
     */
    @Override
    public synchronized void setNexusFile(File nexusFile) {
        this.nexusFile = nexusFile;
    }

    /**
     * Synchronized like the other public buffer methods, so a call from another thread waits while
     * flushBuffer holds the lock.
     */
    @Override
    public synchronized void bufferData(CalculationData data) {
        // Data already buffered, and any call made after cancellation, are ignored; the contains
        // check also stops buffering when several links lead to the same target.
        if ((!isCanceled()) && (!dataBuffer.contains(data))) {
            // Parameters are buffered before the data itself, so every calculation it links to
            // sits earlier in dataBuffer and is written first during flushBuffer; toNexusLink
            // depends on that order. Example: buffering a macro whose parameter links to operation
            // O adds O first, then the macro.
            bufferDataParameters(data);
            dataBuffer.add(data);
            // Only operations are tallied per experiment; writeData relies on this tally to know
            // when the last operation of an experiment has been written.
            if (data instanceof OperationData) {
                OperationData operationData = (OperationData) data;
                String experiment = operationData.getExperiment();
                Collection<OperationData> list = experimentAccumulator.get(experiment);
                if (list == null) {
                    list = new ArrayList<OperationData>();
                    experimentAccumulator.put(experiment, list);
                }
                list.add(operationData);
            }
        }
    }

    /**
     * Only macros (fits included, since a Fit is passed elsewhere as an AbstractMacroData) and
     * result-curve sets have their parameters scanned for links here.
     */
    @Override
    protected void bufferDataParameters(CalculationData data) {
        if (data instanceof AbstractMacroData || data instanceof ResultCurvesData) {
            Object[] parameters = data.getParameters();
            if (parameters != null) {
                for (Object parameter : parameters) {
                    // A parameter may be a single link or an array of links; any other value is
                    // ignored at this stage.
                    if (parameter instanceof ResultLink) {
                        bufferResultLink((ResultLink) parameter);
                    } else if (parameter instanceof ResultLink[]) {
                        ResultLink[] links = (ResultLink[]) parameter;
                        // bufferResultLink returns at once on a null link, so null entries in the
                        // array are skipped.
                        for (ResultLink link : links) {
                            bufferResultLink(link);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the link under its target's path, then buffers the target, which in turn buffers
     * that target's own links. Links with no target data, or arriving after cancellation, are
     * dropped.
     */
    protected void bufferResultLink(ResultLink link) {
        if ((link != null) && (!isCanceled())) {
            CalculationData data = link.getData();
            if (data != null) {
                // getPath returns null for data types it does not handle, so links to such data
                // all share the HashMap's null key.
                String dataPath = getPath(data);
                Collection<ResultLink> links = knownLinks.get(dataPath);
                if (links == null) {
                    links = new ArrayList<ResultLink>();
                    knownLinks.put(dataPath, links);
                }
                links.add(link);
                bufferData(data);
            }
        }
    }

    /**
     * Counts buffered calculations, including the link targets pulled in by bufferResultLink.
     */
    @Override
    public synchronized int getBufferSize() {
        return dataBuffer.size();
    }

    /**
     * All four collections are cleared together because they describe one batch: dataBuffer,
     * knownLinks and experimentAccumulator hold buffered data and its links, and linkRecovery
     * holds items of the dataset being written.
     */
    @Override
    public synchronized void cleanBuffer() {
        dataBuffer.clear();
        knownLinks.clear();
        linkRecovery.clear();
        experimentAccumulator.clear();
    }

    /**
     * Opens the dataset, writes every buffered calculation in buffer order with one progress
     * notice each, and throws CDMAException when no factory or dataset is obtained for the file's
     * URI. The monitor lock is held for the whole write.
     */
    @Override
    public synchronized void flushBuffer() throws CDMAException {
        IDataset writer = null;
        try {
            // When canceled or without a file, no dataset is opened and writer stays null, so the
            // finally block has nothing to close.
            if ((!isCanceled()) && (nexusFile != null)) {
                IFactory factory = null;
                URI nexusUri = nexusFile.toURI();
                // Factory.getFactory looks up a CDMA factory for this URI; a null answer aborts
                // the flush with a formatted message.
                factory = Factory.getFactory(nexusUri);
                if (factory == null) {
                    throw new CDMAException(String.format(
                            messageManager.getMessage("Data.Export.Factory.Error"),
                            nexusFile.getAbsolutePath()));
                }
                writer = factory.createDatasetInstance(nexusUri, true);
                if (writer == null) {
                    throw new CDMAException(String.format(
                            messageManager.getMessage("Data.Export.Dataset.Error"),
                            nexusFile.getAbsolutePath()));
                }
                // A null or empty version leaves the root without a creator attribute.
                if ((applicationVersion != null) && (!applicationVersion.isEmpty())) {
                    writer.getRootGroup().addStringAttribute("creator", applicationVersion);
                }
                int progress = 0;
                // Holds the top-level groups created during this flush (one per experiment, plus
                // fit, userMacros and resultCurves), so each is created at most once per flush.
                Map<String, IGroup> dedicatedGroups = new HashMap<String, IGroup>();
                for (CalculationData data : dataBuffer) {
                    writeData(factory, writer, data, dedicatedGroups);
                    progress++;
                    // warnProgress receives the count of calculations written so far, for example
                    // 3 after the third of ten.
                    warnProgress(progress, null);
                }
                dedicatedGroups.clear();
            }
        } finally {
            // The buffer, the link maps and the operations awaited per experiment are emptied even
            // when writing fails or is canceled, so a flush is never retried with the same data.
            cleanBuffer();
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Writes each named persisting value as an item of the data's group, with a path attribute, a
     * "persisting" marker attribute and a format attribute when one is given. Null or empty keys
     * and null values are skipped.
     */
    protected void writePersistingData(final IFactory factory, final IGroup dataGroup,
            final CalculationData data) throws CDMAException {
        Collection<String> keys = data.getPersistingKeys();
        if (keys != null) {
            for (String key : keys) {
                if ((key != null) && (!key.isEmpty())) {
                    Object value = data.getPersistingData(key);
                    if (value != null) {
                        IDataItem curveItem = createDataItem(factory, dataGroup, key, null, value,
                                true);
                        String format = data.getPersistingDataFormat(key);
                        if (format != null) {
                            curveItem.addStringAttribute("format", format);
                        }
                        curveItem.addStringAttribute("persisting", "persisting");
                    }
                }
            }
        }
    }

    /**
     * Same walk as writePersistingData for header values, marked "persistingHeader" instead and
     * with no format attribute.
     */
    protected void writePersistingDataHeader(final IFactory factory, final IGroup dataGroup,
            final CalculationData data) throws CDMAException {
        Collection<String> keys = data.getPersistingHeaderKeys();
        if (keys != null) {
            for (String key : keys) {
                if ((key != null) && (!key.isEmpty())) {
                    Object value = data.getPersistingHeader(key);
                    if (value != null) {
                        IDataItem curveItem = createDataItem(factory, dataGroup, key, null, value,
                                true);
                        curveItem.addStringAttribute("persistingHeader", "persistingHeader");
                    }
                }
            }
        }
    }

    /**
     * Routes a buffered calculation to its top-level NXentry group (its experiment name, fit,
     * userMacros or resultCurves), writes its subtree, saves, then removes that subtree from the
     * in-memory parent. Data of any other type is skipped without error.
     */
    protected void writeData(IFactory factory, IDataset writer, CalculationData data,
            Map<String, IGroup> dedicatedGroups) throws CDMAException {
        if (data instanceof OperationData) {
            OperationData operationData = (OperationData) data;
            IGroup experimentGroup = dedicatedGroups.get(operationData.getExperiment());
            if (experimentGroup == null) {
                experimentGroup = factory.createGroup(writer.getRootGroup(),
                        operationData.getExperiment());
                experimentGroup.addStringAttribute("NX_class", "NXentry");
                dedicatedGroups.put(operationData.getExperiment(), experimentGroup);
            }
            IGroup group = createFileStructure(factory, writer, operationData, experimentGroup);
            // The save comes before the group is removed, so the removed subtree has already been
            // passed to the writer; items kept in linkRecovery still reference its data items.
            writer.save();
            if (group != null) {
                experimentGroup.removeGroup(group);
            }
            // Once the last buffered operation of an experiment is written, the experiment group
            // itself is detached from the root; it stays in dedicatedGroups until flushBuffer
            // clears that map.
            Collection<OperationData> list = experimentAccumulator.get(operationData
                    .getExperiment());
            if (list != null) {
                list.remove(operationData);
                if (list.isEmpty()) {
                    experimentAccumulator.remove(operationData.getExperiment());
                    experimentGroup.getParentGroup().removeGroup(experimentGroup);
                }
            }
        } else if (data instanceof Fit) {
            // Fit is tested before AbstractMacroData because a Fit is also an AbstractMacroData
            // (it is passed to createMacroGroupStructure as one); with the branches swapped, fits
            // would be filed under userMacros.
            IGroup fitGroup = dedicatedGroups.get("fit");
            if (fitGroup == null) {
                fitGroup = factory.createGroup(writer.getRootGroup(), "fit");
                fitGroup.addStringAttribute("NX_class", "NXentry");
                dedicatedGroups.put("fit", fitGroup);
            }
            IGroup group = createFileStructure(factory, writer, (Fit) data, fitGroup);
            writer.save();
            if (group != null) {
                fitGroup.removeGroup(group);
            }
        } else if (data instanceof AbstractMacroData) {
            IGroup userMacrosGroup = dedicatedGroups.get("userMacros");
            if (userMacrosGroup == null) {
                userMacrosGroup = factory.createGroup(writer.getRootGroup(), "userMacros");
                userMacrosGroup.addStringAttribute("NX_class", "NXentry");
                dedicatedGroups.put("userMacros", userMacrosGroup);
            }
            IGroup group = createFileStructure(factory, writer, (AbstractMacroData) data,
                    userMacrosGroup);
            writer.save();
            if (group != null) {
                userMacrosGroup.removeGroup(group);
            }
        }
        else if (data instanceof ResultCurvesData) {
            // Unlike experiment groups, the fit, userMacros and resultCurves groups stay attached
            // to the root for the whole flush; only each calculation's own subgroup is removed
            // after its save.
            IGroup resultCurvesGroup = dedicatedGroups.get("resultCurves");
            if (resultCurvesGroup == null) {
                resultCurvesGroup = factory.createGroup(writer.getRootGroup(), "resultCurves");
                resultCurvesGroup.addStringAttribute("NX_class", "NXentry");
                dedicatedGroups.put("resultCurves", resultCurvesGroup);
            }
            IGroup group = createFileStructure(factory, writer, (ResultCurvesData) data,
            		resultCurvesGroup);
            writer.save();
            if (group != null) {
            	resultCurvesGroup.removeGroup(group);
            }
        }
    }

    /**
     * Builds the group of one buffered operation, named by its full name, under its experiment
     * group, and fills experiment metadata, the image reference, operation type, parameters,
     * results and persisting values. Returns the operation group so writeData can remove it after
     * saving.
     */
    protected IGroup createFileStructure(IFactory factory, IDataset writer, OperationData data,
            IGroup experimentGroup) throws CDMAException {
        String operationFullName = data.getFullName();
        IGroup operationGroup = createOperationGroup(factory, experimentGroup, operationFullName);
        operationGroup.addStringAttribute("NX_class", "NXdata");
        // Called for every operation, but writeExperimentAndComments writes only while the group
        // lacks its link_node_0 item, so the first operation written for an experiment sets its
        // metadata.
        writeExperimentAndComments(factory, experimentGroup, data.getExperiment(),
                data.getExperimentURI(), data.getComments(), data.getStackShape(),
                data.getXPositions(), data.getYPositions(), data.getEnergy(), data.getDetector(),
                data.getLocation());
        writeImage(factory, operationGroup, data.getImagePosition(), data.getDimX(),
                data.getDimY(), data.getContext());
        writeOperationType(factory, operationGroup, data.getName());
        writeOperationParameters(factory, operationGroup, data.getParameterNames(),
                data.getParameters());
        // The experiment name and full name give the same "/experiment/fullName" string that
        // getPath builds, so checkLinks finds the links buffered for this operation.
        writeOperationResults(factory, operationGroup, data.getExperiment(), operationFullName,
                data.getResultNames(), data.getResult());
        writePersistingData(factory, operationGroup, data);
        writePersistingDataHeader(factory, operationGroup, data);

        return operationGroup;
    }

    /**
     * Writes one operation straight into the caller's dataset and returns its result items, or
     * null when a check fails or the export is canceled. Nothing is written unless the factory,
     * writer and full name are given and both experiment and uri are non-blank.
     */
    public IDataItem[] writeOperation(IFactory factory, IDataset writer,
            Map<String, IGroup> dedicatedGroups, String experiment, String uri, String comments,
            int[] stackShape, Object xPositions, double[] yPositions, double energy,
            String detector, String scanOrigin, String imagePosition, int dimX, int dimY,
            String context, String operationFullName, String operationType, String[] parameterNames,
            Object[] parameters, String[] resultNames, Object result) throws CDMAException {
        IDataItem[] resultItems = null;
        if (!isCanceled() && factory != null && writer != null && operationFullName != null
                && experiment != null && !experiment.trim().isEmpty() && uri != null
                && !uri.trim().isEmpty()) {
            IGroup experimentGroup;
            if (dedicatedGroups == null) {
                // Without a map, the root is searched on each call, so an experiment group already
                // under the root is reused rather than created again.
                experimentGroup = writer.getRootGroup().getGroup(experiment);
                if (experimentGroup == null) {
                    experimentGroup = factory.createGroup(writer.getRootGroup(), experiment);
                    experimentGroup.addStringAttribute("NX_class", "NXentry");
                }
            } else {
                // With a map, lookup goes map, then root, then creation, and any group found or
                // created is cached for later calls.
                experimentGroup = dedicatedGroups.get(experiment);
                if (experimentGroup == null) {
                    experimentGroup = writer.getRootGroup().getGroup(experiment);
                    if (experimentGroup != null) {
                        dedicatedGroups.put(experiment, experimentGroup);
                    }
                }
                if (experimentGroup == null) {
                    experimentGroup = factory.createGroup(writer.getRootGroup(), experiment);
                    experimentGroup.addStringAttribute("NX_class", "NXentry");
                    dedicatedGroups.put(experiment, experimentGroup);
                }
            }
            // The experiment block is written only if the group has no link_node_0 yet, so a
            // reused group keeps the metadata it first received.
            writeExperimentAndComments(factory, experimentGroup, experiment, uri, comments,
                    stackShape, xPositions, yPositions, energy, detector, scanOrigin);
            if (!isCanceled()) {
                IGroup operationGroup = createOperationGroup(factory, experimentGroup,
                        operationFullName);
                writeImage(factory, operationGroup, imagePosition, dimX, dimY, context);
                writeOperationType(factory, operationGroup, operationType);
                writeOperationParameters(factory, operationGroup, parameterNames, parameters);
                resultItems = writeOperationResults(factory, operationGroup, experiment,
                        operationFullName, resultNames, result);
                // On cancellation no save is issued, yet the operation group is still removed from
                // the experiment group below.
                if (!isCanceled()) {
                    writer.save();
                }
                experimentGroup.removeGroup(operationGroup);
            }
        }
        return resultItems;
    }

    /**
     * Creates a named NXdata child; the callers in this class remove it from its parent after
     * saving.
     */
    protected IGroup createOperationGroup(IFactory factory, IGroup experimentGroup,
            String operationFullName) throws CDMAException {
        IGroup operationGroup = factory.createGroup(experimentGroup, operationFullName);
        operationGroup.addStringAttribute("NX_class", "NXdata");
        return operationGroup;
    }

    /**
     * Writes the experiment items: link_node_0 holding the text "external_group" with the
     * experiment URI as its url attribute, then comment, stackShape, positions, energy, detector
     * and origin. A blank experiment name, a null uri or an existing link_node_0 item writes
     * nothing, so the block exists once per experiment group.
     */
    protected void writeExperimentAndComments(IFactory factory, IGroup experimentGroup,
            String experiment, String uri, String comments, int[] stackShape, Object xPositions,
            double[] yPositions, double energy, String detector, String scanOrigin)
            throws CDMAException {
        if ((experiment != null) && (!experiment.trim().isEmpty()) && (!isCanceled())) {
            if (uri != null && experimentGroup.getDataItem("link_node_0") == null) {
                IDataItem dataItem = createDataItem(factory, experimentGroup, "link_node_0", null,
                        "external_group", false);
                dataItem.addStringAttribute("url", uri);
                createDataItem(factory, experimentGroup, "comment", null, comments, false);
                createDataItem(factory, experimentGroup, "stackShape", null, stackShape, false);
                createDataItem(factory, experimentGroup, "xPositions", null, xPositions, false);
                createDataItem(factory, experimentGroup, "yPositions", null, yPositions, false);
                createDataItem(factory, experimentGroup, "energy", null, energy, false);
                createDataItem(factory, experimentGroup, "detector", null, detector, false);
                createDataItem(factory, experimentGroup, "origin", null, scanOrigin, false);
            }
        }
    }

    /**
     * Writes the image reference, then the mask, sector and roi items parsed from the context
     * string.
     */
    protected void writeImage(IFactory factory, IGroup operationGroup, String imagePosition,
            int dimX, int dimY, String context) throws CDMAException {
        if (imagePosition != null && !isCanceled()) {
            // The item holds the literal "external_data"; the image location goes into its url
            // attribute and the dimensions into dimX and dimY attributes.
            IDataItem imageItem = createDataItem(factory, operationGroup, "image", null,
                    "external_data", false);
            imageItem.addStringAttribute("url", imagePosition);
            imageItem.addOneAttribute(factory.createAttribute("dimX", dimX));
            imageItem.addOneAttribute(factory.createAttribute("dimY", dimY));
        }
        if (context != null && !context.trim().isEmpty() && !isCanceled()) {
            // Context pieces are separated by " __ " and start with a label followed by a tab.
            // Example: "Mask:\tm1 __ Sector:\t3" gives a mask item "m1" plus a mask_name item
            // "m1", and a sector item "3"; pieces with any other label are dropped.
            String[] splittedContext = context.split(" __ ");
            for (String currentContext : splittedContext) {
                if (isCanceled()) {
                    // if export is cancelled, stop filling item.
                    break;
                }
                if (currentContext.startsWith("Mask:\t")) {
                    String maskName = currentContext.substring("Mask:\t".length()).trim();
                    createDataItem(factory, operationGroup, "mask", maskName, maskName, true);
                } else if (currentContext.startsWith("Sector:\t")) {
                    String sectorToUse = currentContext.substring("Sector:\t".length()).trim();
                    createDataItem(factory, operationGroup, "sector", null, sectorToUse, true);
                } else if (currentContext.startsWith("Roi:\t")) {
                    // Every tab is removed from the roi text, not only the one after the label, so
                    // "Roi:\ta\tb" yields "ab".
                    String roiMacro = currentContext.substring("Roi:\t".length()).replace("\t", "")
                            .trim();
                    createDataItem(factory, operationGroup, "roi", null, roiMacro, true);
                }
            }
        }
    }

    /**
     * Stores the operation type as the "operation" item unless the export is canceled.
     */
    protected void writeOperationType(IFactory factory, IGroup operationGroup, String operationType)
            throws CDMAException {
        if (!isCanceled()) {
            createDataItem(factory, operationGroup, "operation", null, operationType, false);
        }
    }

    /**
     * Each parameter becomes an item named by the entry at the same index, so parameterNames must
     * be at least as long as parameters or the loop throws ArrayIndexOutOfBoundsException. A null
     * array on either side writes nothing, and cancellation is checked only before the loop.
     */
    protected void writeOperationParameters(IFactory factory, IGroup operationGroup,
            String[] parameterNames, Object[] parameters) throws CDMAException {
        if (parameters != null && parameterNames != null && !isCanceled()) {
            for (int i = 0; i < parameters.length; i++) {
                createDataItem(factory, operationGroup, parameterNames[i], null, parameters[i],
                        false);
            }
        }
    }

    /**
     * Writes the result under the given names and returns the created items in name order, or null
     * if canceled or resultNames is null.
     */
    protected IDataItem[] writeOperationResults(IFactory factory, IGroup operationGroup,
            String experiment, String operationFullName, String[] resultNames, Object result)
            throws CDMAException {
        IDataItem[] resultItems = null;
        if (!isCanceled()) {
            String dataPath = new StringBuilder("/").append(experiment).append("/")
                    .append(operationFullName).toString();
            IDataItem item;
            String resultName;
            // shape[0] is compared below with the name count to decide whether the result is
            // split.
            int[] shape = ArrayUtils.recoverShape(result);
            if (resultNames != null) {
                // Splitting needs several names and shape[0] equal to their count. Example: two
                // names with shape[0] == 2 put element 0 of the result array under the first name
                // and element 1 under the second; two names with shape[0] == 3 store the whole
                // result under the first name alone.
                if (resultNames.length > 1 && shape != null && shape.length > 0
                        && resultNames.length == shape[0] && !isCanceled()) {
                    resultItems = new IDataItem[shape[0]];
                    // If cancellation stops the loop, the remaining entries of the returned array
                    // stay null.
                    for (int i = 0; i < shape[0] && (!isCanceled()); i++) {
                        resultName = resultNames[i];
                        item = createDataItem(factory, operationGroup, resultName, resultName,
                                Array.get(result, i), true);
                        checkLinks(item, dataPath, resultName);
                        resultItems[i] = item;
                    }
                } else {
                    // Only the first name is used here, so an empty resultNames array throws
                    // ArrayIndexOutOfBoundsException.
                    resultName = resultNames[0];
                    item = createDataItem(factory, operationGroup, resultName, resultName, result,
                            true);
                    resultItems = new IDataItem[] { item };
                    checkLinks(item, dataPath, resultName);
                }
            }
        }
        return resultItems;
    }

    /**
     * A macro's group takes its full name unchanged.
     */
    protected IGroup createFileStructure(IFactory factory, IDataset writer, AbstractMacroData data,
            IGroup parentGroup) throws CDMAException {
        return createMacroGroupStructure(factory, writer, data, data.getFullName(), parentGroup);
    }

    /**
     * Fits reuse the macro layout under a shortened name and add min, max and, when set, scale
     * items. The name is cut at the first space after the first underscore: "fit_2 gauss x"
     * becomes "fit_2". With no such space, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException; a null fit returns null and nothing is removed afterwards.
     */
    protected IGroup createFileStructure(IFactory factory, IDataset writer, Fit fit,
            IGroup parentGroup) throws CDMAException {
        IGroup fitGroup = null;
        if (fit != null) {
            String macroName = fit.getFullName();
            int indexOfFirstSpace = macroName.indexOf(' ', macroName.indexOf('_'));
            macroName = macroName.substring(0, indexOfFirstSpace);
            fitGroup = createMacroGroupStructure(factory, writer, fit, macroName, parentGroup);
            createDataItem(factory, fitGroup, "min", null, fit.getMin(), false);
            createDataItem(factory, fitGroup, "max", null, fit.getMax(), false);
            String scale = fit.getScale();
            if (scale != null) {
                createDataItem(factory, fitGroup, "scale", null, scale, false);
            }
        }
        return fitGroup;
    }

    /**
     * Creates an item through NexusTool and, when it is non-null, two optional extras: a sibling
     * "<shortName>_name" item holding name, and a "path" attribute from NexusTool.getPath.
     * Example: shortName "result_0" with name "mean" also adds "result_0_name" = "mean". The
     * NexusTool result is returned as is, null included.
     */
    protected IDataItem createDataItem(IFactory factory, IGroup parent, String shortName,
            String name, Object value, boolean addPathAttribute) throws CDMAException {
        IDataItem item = NexusTool.createDataItem(factory, parent, shortName, value);
        if (item != null) {
            if (name != null) {
                NexusTool.createDataItem(factory, parent, shortName + "_name", name);
            }
            if (addPathAttribute) {
                item.addStringAttribute("path", NexusTool.getPath(item));
            }
        }
        return item;
    }

    /**
     * Maps the item to every link buffered for dataPath whose result-name identifier ends with
     * resultName; earlier entries of the identifier are not compared. Used for operation results,
     * which are named.
     */
    protected void checkLinks(IDataItem item, String dataPath, String resultName) {
        if (dataPath != null && resultName != null && item != null) {
            Collection<ResultLink> links = knownLinks.get(dataPath);
            if (links != null) {
                for (ResultLink link : links) {
                    String[] names = link.getResultNameIdentifier();
                    if (names != null && names.length > 0 && resultName.equals(names[names.length - 1])) {
                        linkRecovery.put(link, item);
                    }
                }
            }
        }
    }

    /**
     * Index variant used for macro results: a link matches when ArrayUtils.equals reports its
     * result identifier equal to resultIndexes, for example {2} for result_2 or {2, 0} for that
     * result's first sub-result.
     */
    protected void checkLinks(IDataItem item, String dataPath, int... resultIndexes) {
        if (dataPath != null && resultIndexes != null && resultIndexes.length > 0 && item != null) {
            Collection<ResultLink> links = knownLinks.get(dataPath);
            if (links != null) {
                for (ResultLink link : links) {
                    if (ArrayUtils.equals(resultIndexes, link.getResultIdentifier())) {
                        linkRecovery.put(link, item);
                    }
                }
            }
        }
    }
    
    /**
     * Adds a "valueType" attribute only for a null value, so an item with no value still records
     * the type the interactable expects; non-null values get no such attribute.
     */
    protected void addTypeAttribute(IDataItem item, Object value, MacroInteractable<?> interactable) throws CDMAException {
        if (value == null && item != null && interactable != null
                && interactable.getExpectedElementType() != null) {
            item.addStringAttribute("valueType", interactable.getExpectedElementType().getName());
        }
    }
    
    /**
     * String variant used with the caller-supplied type arrays of writeMacroParameters and
     * writeMacroResults.
     */
    protected void addTypeAttribute(IDataItem item, Object value, String type) throws CDMAException {
        if (value == null && item != null && type != null) {
            item.addStringAttribute("valueType", type);
        }
    }

    /**
     * Writes the group of a buffered macro or fit: macro text, each parameter (links stored
     * through toNexusLink), each declared result with its sub-results, metadata from the macro's
     * interactables, and the persisting values. Returns null if no group was created; when the
     * data has no macro, only persisting values are written.
     */
    protected IGroup createMacroGroupStructure(IFactory factory, IDataset writer,
            AbstractMacroData data, String macroName, IGroup parentGroup) throws CDMAException {
        IGroup macroGroup = factory.createGroup(parentGroup, macroName);
        if (macroGroup != null) {
            macroGroup.addStringAttribute("NX_class", "NXdata");
            AbstractMacro macro = data.getMacro();
            if (macro != null) {
                IPersitingRelativeToResultsMacro persistingMacro;
                boolean linkWithPersisting;
                if (macro instanceof IPersitingRelativeToResultsMacro) {
                    persistingMacro = (IPersitingRelativeToResultsMacro) macro;
                    // Persisting macros get a byte attribute persistingLinkedWithResults of 1 or
                    // 0; other macros get none and skip persisting links below.
                    linkWithPersisting = persistingMacro.isPersistingRelativeToResults();
                    macroGroup.addOneAttribute(factory.createAttribute("persistingLinkedWithResults",
                            linkWithPersisting ? (byte) 1 : (byte) 0));
                } else {
                    persistingMacro = null;
                    linkWithPersisting = false;
                }
                createDataItem(factory, macroGroup, "macro", null, macro.getMacro(), false);
                Object[] parameters = data.getParameters();
                MacroInteractable<?>[] macroParameters = macro.getParameters();
                // Parameters are written only if both the data's values and the macro's declared
                // parameters exist; their lengths may differ, and type and metadata are added only
                // for indexes the macro declares.
                if (parameters != null && macroParameters != null) {
                    createDataItem(factory, macroGroup, "parameter_count", null,
                            parameters.length, false);
                    int index = 0;
                    String path;
                    StringBuilder pathBuilder;
                    for (Object parameter : parameters) {
                        if (isCanceled()) {
                            break;
                        }
                        pathBuilder = new StringBuilder("parameter");
                        pathBuilder.append("_").append(index);
                        path = pathBuilder.toString();
                        // A linked parameter stores the item recorded for its target earlier in
                        // this flush; when none was recorded, toNexusLink yields null and that
                        // null is handed to createDataItem.
                        if (parameter instanceof ResultLink) {
                            createDataItem(factory, macroGroup, path, null,
                                    toNexusLink((ResultLink) parameter), false);
                        } else if (parameter instanceof ResultLink[]) {
                            // A link array gives parameter_i = "LIST" with quick name and path,
                            // parameter_i_count and one parameter_i_j per link. Example: three
                            // links at index 1 give parameter_1, parameter_1_count = 3 and
                            // parameter_1_0 to parameter_1_2.
                            ResultLink[] links = (ResultLink[]) parameter;
                            createDataItem(factory, macroGroup, path,
                                    buildMacroParameterQuickName(index), "LIST", true);
                            createDataItem(factory, macroGroup,
                                    new StringBuilder(pathBuilder).append("_count").toString(),
                                    null, links.length, false);
                            StringBuilder fullPath;
                            for (int subIndex = 0; subIndex < links.length; subIndex++) {
                                Object nexusLink = toNexusLink(links[subIndex]);
                                fullPath = new StringBuilder(pathBuilder);
                                fullPath.append("_").append(subIndex);
                                createDataItem(factory, macroGroup, fullPath.toString(), null,
                                        nexusLink, false);
                            }
                        } else {
                            IDataItem parameterItem = createDataItem(factory, macroGroup, path,
                                    buildMacroParameterQuickName(index), parameter, true);
                            if (index < macroParameters.length) {
                                addTypeAttribute(parameterItem, parameter, macroParameters[index]);
                            }
                        }
                        if (index < macroParameters.length) {
                            createMetaDataItems(macroGroup, path, macroParameters[index], factory);
                        }
                        index++;
                    }
                }
                MacroInteractable<?>[] results = macro.getResults();
                IFilteredInputMacro filteredInputMacro;
                boolean checkFilter;
                if (macro instanceof IFilteredInputMacro) {
                    filteredInputMacro = (IFilteredInputMacro) macro;
                    checkFilter = true;
                } else {
                    filteredInputMacro = null;
                    checkFilter = false;
                }
                // The "filter" item records whether the macro filters its inputs; it is written
                // even when the macro declares no results.
                createDataItem(factory, macroGroup, "filter", null, checkFilter, false);
                if (results != null) {
                    // Same path key that bufferResultLink used for links into this data, so
                    // checkLinks can resolve them; for a fit it uses the full name although the
                    // group carries the shortened one.
                    String dataPath = getPath(data);
                    String path;
                    StringBuilder pathBuilder;
                    createDataItem(factory, macroGroup, "result_count", null, results.length, false);
                    int index = 0;
                    boolean treated;
                    boolean persistingLinkDone = false;
                    for (MacroInteractable<?> result : results) {
                        if (isCanceled()) {
                            break;
                        }
                        pathBuilder = new StringBuilder("result");
                        pathBuilder.append("_").append(index);
                        path = pathBuilder.toString();
                        treated = false;
                        // A result counts as filtered when some parameter's filter result equals
                        // this result index; the first such parameter is used.
                        if (checkFilter && parameters != null && parameters.length > 0) {
                            int paramIndex = -1;
                            for (int i = 0; i < parameters.length; i++) {
                                if (filteredInputMacro.getFilterResult(i) == index) {
                                    paramIndex = i;
                                    break;
                                }
                            }
                            if (paramIndex > -1) {
                                Object parameter = parameters[paramIndex];
                                // Only list results fed by an array of links are written as
                                // filtered. Each filter index inside the array writes result_k_n
                                // holding that link's item, with n counting valid indexes only.
                                // Example: indexes {2, 5, 0} over three links give result_k_0 from
                                // link 2 and result_k_1 from link 0, result_k_count = 2 and a
                                // filter attribute "[2, 5, 0]".
                                int[] indexes = filteredInputMacro.getFilteredInput(paramIndex);
                                if (indexes != null && indexes.length > 0
                                        && result instanceof MacroInteractableList
                                        && parameter instanceof ResultLink[]) {
                                    ResultLink[] links = (ResultLink[]) parameter;
                                    if (links.length > 0) {
                                        int subIndex = 0;
                                        StringBuilder fullPath;
                                        for (int filter : indexes) {
                                            if (filter > -1 && filter < links.length) {
                                                Object nexusLink = toNexusLink(links[filter]);
                                                fullPath = new StringBuilder(pathBuilder);
                                                fullPath.append("_").append(subIndex);
                                                createDataItem(factory, macroGroup,
                                                        fullPath.toString(), null, nexusLink, false);
                                                subIndex++;
                                            }
                                        }
                                        // If no index was valid, treated stays false and the
                                        // result is written by the unfiltered branch below.
                                        // Filtered sub-items are not passed to checkLinks, so they
                                        // record nothing in linkRecovery.
                                        if (subIndex > 0) {
                                            IDataItem filteredItem = createDataItem(factory, macroGroup,
                                                    path, buildMacroResultQuickName(index), "LIST", false);
                                            filteredItem.addOneAttribute(factory.createAttribute(
                                                    "parameter", paramIndex));
                                            filteredItem.addOneAttribute(factory.createAttribute(
                                                    "filter", Arrays.toString(indexes)));
                                            createDataItem(
                                                    factory, macroGroup, new StringBuilder(pathBuilder).append("_count").toString(),
                                                    null, subIndex, false);
                                            treated = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (!treated) {
                            // A single result becomes result_k with its element's name and value;
                            // a null element gives a null value and, through addTypeAttribute, a
                            // valueType attribute. Links to it match on the identifier {k}.
                            if (result instanceof MacroInteractableSingle) {
                                IMacroElement<?> element = ((MacroInteractableSingle<?>) result).getValue();
                                String name;
                                Object value;
                                if (element == null) {
                                    name = null;
                                    value = null;
                                } else {
                                    name = element.getName();
                                    value = element.getValue();
                                }
                                IDataItem resultItem = createDataItem(factory, macroGroup, path, name, value, true);
                                if (index < results.length) {
                                    addTypeAttribute(resultItem, value, result);
                                }
                                checkLinks(resultItem, dataPath, index);
                            } else if (result instanceof MacroInteractableList) {
                                // A list result writes result_k = "LIST" with its quick name and
                                // no path attribute, then, when the list is non-null,
                                // result_k_count and one result_k_j per element; sub-results match
                                // links on {k, j}.
                                List<? extends IMacroElement<?>> subResults = ((MacroInteractableList<?>) result).getValue();
                                createDataItem(factory, macroGroup, path, buildMacroResultQuickName(index), "LIST", false);
                                if (subResults != null) {
                                    createDataItem(factory, macroGroup, new StringBuilder(pathBuilder).append("_count").toString(),
                                            null, subResults.size(), false);
                                    StringBuilder fullPath;
                                    String name;
                                    Object value;
                                    int subIndex = 0;
                                    // tryToLink is fixed for the whole list, so every element of
                                    // the first list that yields a persisting index is still
                                    // checked, while later lists skip the check once
                                    // persistingLinkDone is set.
                                    final boolean tryToLink = linkWithPersisting && !persistingLinkDone;
                                    int persitingIndex;
                                    int persistingInputIndex;
                                    for (IMacroElement<?> element : subResults) {
                                        fullPath = new StringBuilder(pathBuilder);
                                        fullPath.append("_").append(subIndex);
                                        if (element == null) {
                                            name = null;
                                            value = null;
                                        } else {
                                            name = element.getName();
                                            value = element.getValue();
                                        }
                                        IDataItem subResultItem = createDataItem(factory, macroGroup,
                                                fullPath.toString(), name, value, true);
                                        if (tryToLink && (subResultItem != null)) {
                                            // Values above -1 are stored as attributes, and either
                                            // one marks the persisting link as done.
                                            persitingIndex = persistingMacro.getPersistingIndex(element);
                                            if (persitingIndex > -1) {
                                                subResultItem.addOneAttribute(factory.createAttribute("persistingIndex", persitingIndex));
                                                persistingLinkDone = true;
                                            }
                                            persistingInputIndex = persistingMacro.getPersistingInputIndex(element);
                                            if (persistingInputIndex > -1) {
                                                subResultItem.addOneAttribute(factory.createAttribute("persistingInputIndex", persistingInputIndex));
                                                persistingLinkDone = true;
                                            }
                                        }
                                        if (index < results.length) {
                                            addTypeAttribute(subResultItem, value, result);
                                        }
                                        checkLinks(subResultItem, dataPath, index, subIndex);
                                        subIndex++;
                                    }
                                }
                            }
                        }
                        // Result metadata comes from the interactable itself, so it is written
                        // whether or not the result was filtered.
                        createMetaDataItems(macroGroup, path, result, factory);
                        index++;
                    }
                }
            }
            // Persisting values are written even when the data has no macro.
            writePersistingData(factory, macroGroup, data);
            writePersistingDataHeader(factory, macroGroup, data);
        }
        return macroGroup;
    }

    /**
     * Gets or creates the top-level fit or userMacros NXentry group for the direct-write path,
     * with the same map-then-root-then-create lookup as writeOperation, and creates a new NXdata
     * child for the macro. Fit names are shortened as in the buffered fit path and need a space
     * after their first underscore.
     */
    protected IGroup createMacroGroup(IFactory factory, IDataset writer,
            Map<String, IGroup> dedicatedGroups, String macroFullName, boolean fit)
            throws CDMAException {
        String parentName = fit ? "fit" : "userMacros";
        IGroup parentGroup;
        if (dedicatedGroups == null) {
            parentGroup = writer.getRootGroup().getGroup(parentName);
            if (parentGroup == null) {
                parentGroup = factory.createGroup(writer.getRootGroup(), parentName);
                parentGroup.addStringAttribute("NX_class", "NXentry");
            }
        } else {
            parentGroup = dedicatedGroups.get(parentName);
            if (parentGroup == null) {
                parentGroup = writer.getRootGroup().getGroup(parentName);
                if (parentGroup != null) {
                    dedicatedGroups.put(parentName, parentGroup);
                }
            }
            if (parentGroup == null) {
                parentGroup = factory.createGroup(writer.getRootGroup(), parentName);
                parentGroup.addStringAttribute("NX_class", "NXentry");
                dedicatedGroups.put(parentName, parentGroup);
            }
        }
        if (fit) {
            int indexOfFirstSpace = macroFullName.indexOf(' ', macroFullName.indexOf('_'));
            macroFullName = macroFullName.substring(0, indexOfFirstSpace);
        }
        IGroup macroGroup = factory.createGroup(parentGroup, macroFullName);
        macroGroup.addStringAttribute("NX_class", "NXdata");
        return macroGroup;
    }

    /**
     * Writes parameters already resolved to data items: an IDataItem is passed as the item value,
     * an IDataItem[] becomes a LIST with count and indexed entries, and anything else a plain
     * value with quick name, path and a valueType attribute when null. Nothing is written unless
     * parameterTypes has exactly one entry per parameter.
     */
    protected void writeMacroParameters(IFactory factory, IGroup macroGroup, Object[] parameters,
            String[] parameterTypes, String[] parameterDisplayNames,
            String[] parameterDisplayShortNames, String[] parameterDescriptions)
            throws CDMAException {
        if (parameters != null && parameterTypes != null
                && parameterTypes.length == parameters.length) {
            createDataItem(factory, macroGroup, "parameter_count", null, parameters.length, false);
            int index = 0;
            String path;
            StringBuilder pathBuilder;
            for (Object parameter : parameters) {
                if (isCanceled()) {
                    break;
                }
                pathBuilder = new StringBuilder("parameter");
                pathBuilder.append("_").append(index);
                path = pathBuilder.toString();
                if (parameter instanceof IDataItem) {
                    createDataItem(factory, macroGroup, path, null, parameter, false);
                } else if (parameter instanceof IDataItem[]) {
                    IDataItem[] links = (IDataItem[]) parameter;
                    createDataItem(factory, macroGroup, path,
                            buildMacroParameterQuickName(index), "LIST", true);
                    createDataItem(factory, macroGroup,
                            new StringBuilder(pathBuilder).append("_count").toString(), null,
                            links.length, false);
                    StringBuilder fullPath;
                    for (int subIndex = 0; subIndex < links.length; subIndex++) {
                        fullPath = new StringBuilder(pathBuilder);
                        fullPath.append("_").append(subIndex);
                        createDataItem(factory, macroGroup, fullPath.toString(), null, links[subIndex],
                                false);
                    }
                } else {
                    IDataItem parameterItem = createDataItem(factory, macroGroup, path,
                            buildMacroParameterQuickName(index), parameter, true);
                    if (index < parameterTypes.length) {
                        addTypeAttribute(parameterItem, parameter, parameterTypes[index]);
                    }
                }
                // Metadata comes from parallel arrays; a missing or short array just skips that
                // item for this index.
                createMetaDataItems(factory, macroGroup, path, parameterDescriptions,
                        parameterDisplayNames, parameterDisplayShortNames, index);
                index++;
            }
        }
    }

    /**
     * Returns an array parallel to results holding, per index, the IDataItem for a String name, an
     * IDataItem[] for a String[] name with an Object[] value, or null otherwise. All three arrays
     * must have the same length, or nothing is written and null is returned.
     */
    protected Object[] writeMacroResults(IFactory factory, IGroup macroGroup, Object[] results,
            Object[] resultNames, String[] resultTypes, String[] resultDisplayNames,
            String[] resultDisplayShortNames, String[] resultDescriptions) throws CDMAException {
        Object[] items = null;
        if (!isCanceled() && results != null && resultNames != null && resultTypes != null) {
            if (results.length == resultNames.length && resultTypes.length == results.length) {
                items = new Object[results.length];
                createDataItem(factory, macroGroup, "result_count", null, results.length, false);
                int index = 0;
                String path;
                StringBuilder pathBuilder;
                for (Object result : results) {
                    if (isCanceled()) {
                        break;
                    }
                    Object resultName = resultNames[index];
                    pathBuilder = new StringBuilder("result");
                    pathBuilder.append("_").append(index);
                    path = pathBuilder.toString();
                    if (resultName instanceof String) {
                        IDataItem resultItem = createDataItem(factory, macroGroup, path, (String) resultName, result, true);
                        addTypeAttribute(resultItem, result, resultTypes[index]);
                        items[index] = resultItem;
                    } else if (resultName instanceof String[] && result instanceof Object[]) {
                        // A named list needs one value per name. Example: names {"x","y"} with
                        // values {1.0, 2.0} give result_k = "LIST", result_k_count = 2, and
                        // result_k_0 and result_k_1 with their name items; with unequal counts no
                        // LIST is written and the returned IDataItem[] stays all null.
                        String[] names = (String[]) resultName;
                        Object[] values = (Object[]) result;
                        IDataItem[] subItems = new IDataItem[names.length];
                        items[index] = subItems;
                        if (values.length == names.length) {
                            createDataItem(factory, macroGroup, path, null, "LIST", false);
                            createDataItem(
                                    factory,
                                    macroGroup,
                                    new StringBuilder(pathBuilder).append("_count").toString(),
                                    null, names.length, false);
                            int subIndex = 0;
                            StringBuilder fullPath;
                            Object value;
                            for (String name : names) {
                                fullPath = new StringBuilder(pathBuilder);
                                fullPath.append("_").append(subIndex);
                                value = values[subIndex];
                                IDataItem subResultItem = createDataItem(factory, macroGroup,
                                        fullPath.toString(), name, value, true);
                                // Every sub-result takes the type declared for its parent result.
                                addTypeAttribute(subResultItem, value, resultTypes[index]);
                                subItems[subIndex] = subResultItem;
                                subIndex++;
                            }
                        }
                    }
                    createMetaDataItems(factory, macroGroup, path, resultDescriptions,
                            resultDisplayNames, resultDisplayShortNames, index);
                    index++;
                }
            }
        }
        return items;
    }

    /**
     * Shared tail of writeUserMacro and writeFit: writes macro text, parameters and results into
     * the prepared group, then saves and detaches the group from its parent. On cancellation there
     * is no save and the group stays attached. The returned items have the IDataItem and
     * IDataItem[] forms that writeMacroParameters accepts as parameters.
     */
    protected Object[] writeMacro(IFactory factory, IDataset writer, IGroup macroGroup,
            String macroFullName, String macro, Object[] parameters, String[] parameterTypes,
            String[] parameterDisplayNames, String[] parameterDisplayShortNames,
            String[] parameterDescriptions, Object[] results, Object[] resultNames,
            String[] resultTypes, String[] resultDisplayNames, String[] resultDisplayShortNames,
            String[] resultDescriptions) throws CDMAException {
        createDataItem(factory, macroGroup, "macro", null, macro, false);
        writeMacroParameters(factory, macroGroup, parameters, parameterTypes, parameterDisplayNames,
                parameterDisplayShortNames, parameterDescriptions);
        Object[] resultItems = writeMacroResults(factory, macroGroup, results, resultNames, resultTypes,
                resultDisplayNames, resultDisplayShortNames, resultDescriptions);
        if (macroGroup != null && !isCanceled()) {
            writer.save();
            macroGroup.getParentGroup().removeGroup(macroGroup);
        }
        return resultItems;
    }

    /**
     * Writes a user macro into the caller's dataset after expanding each result name with
     * getResultRealName and the origin at the same index. Names stay untouched unless
     * resultOrigins has one entry per name; String[] entries are expanded element by element with
     * the same origin, and other entries are copied as they are.
     */
    public Object[] writeUserMacro(IFactory factory, IDataset writer,
            Map<String, IGroup> dedicatedGroups, String macroFullName, String macro,
            Object[] parameters, String[] parameterTypes, String[] parameterDisplayNames,
            String[] parameterDisplayShortNames, String[] parameterDescriptions, Object[] results,
            Object[] resultNames, String[] resultOrigins, String[] resultTypes,
            String[] resultDisplayNames, String[] resultDisplayShortNames, String[] resultDescriptions)
            throws CDMAException {
        Object[] resultFullNames = resultNames;
        if (resultNames != null && resultOrigins != null
                && resultNames.length == resultOrigins.length) {
            resultFullNames = new Object[resultNames.length];
            String origin;
            Object current;
            String[] names, realNames;
            for (int i = 0; i < resultNames.length; i++) {
                origin = resultOrigins[i];
                if (origin == null) {
                    // default origin is global
                    origin = GLOBAL;
                }
                current = resultNames[i];
                if (current instanceof String) {
                    resultFullNames[i] = getResultRealName((String) current, origin, macro);
                } else if (current instanceof String[]) {
                    names = (String[]) current;
                    realNames = new String[names.length];
                    for (int j = 0; j < names.length; j++) {
                        realNames[j] = getResultRealName(names[j], origin, macro);
                    }
                    resultFullNames[i] = realNames;
                } else {
                    resultFullNames[i] = current;
                }
            }
        }
        IGroup macroGroup = createMacroGroup(factory, writer, dedicatedGroups, macroFullName,
                false);
        return writeMacro(factory, writer, macroGroup, macroFullName, macro, parameters,
                parameterTypes, parameterDisplayNames, parameterDisplayShortNames,
                parameterDescriptions, results, resultFullNames, resultTypes, resultDisplayNames,
                resultDisplayShortNames, resultDescriptions);
    }

    /**
     * Appends "(origin)" and the macro text to a name containing no '('. Example: "mean" with
     * origin "Global" and macro "m()" gives "mean(Global)m()"; "mean(roi)" and null come back
     * unchanged.
     */
    protected String getResultRealName(String resultName, String origin, String macro) {
        String realName = resultName;
        if (resultName != null && resultName.indexOf('(') < 0) {
            realName = new StringBuilder(resultName).append('(').append(origin).append(')')
                    .append(macro).toString();
        }
        return realName;
    }

    /**
     * Fit counterpart of writeUserMacro: the fit group gets min and max items first, then
     * writeMacro runs with the result names used as given.
     */
    public Object[] writeFit(IFactory factory, IDataset writer,
            Map<String, IGroup> dedicatedGroups, String fitFullName, String fitFunction,
            double min, double max, Object[] parameters, String[] parameterTypes,
            String[] parameterDisplayNames, String[] parameterDisplayShortNames,
            String[] parameterDescriptions, Object[] results, Object[] resultNames,
            String[] resultTypes, String[] resultDisplayNames, String[] resultDisplayShortNames,
            String[] resultDescriptions) throws CDMAException {
        IGroup fitGroup = createMacroGroup(factory, writer, dedicatedGroups, fitFullName, true);
        createDataItem(factory, fitGroup, "min", null, min, false);
        createDataItem(factory, fitGroup, "max", null, max, false);
        return writeMacro(factory, writer, fitGroup, fitFullName, fitFunction, parameters,
                parameterTypes, parameterDisplayNames, parameterDisplayShortNames,
                parameterDescriptions, results, resultNames, resultTypes, resultDisplayNames,
                resultDisplayShortNames, resultDescriptions);
    }

    /**
     * Writes a {@link ResultCurvesData} group: its linked parameters and its axis curves.
     */
    protected IGroup createFileStructure(IFactory factory, IDataset writer, ResultCurvesData data,
            IGroup parentGroup) throws CDMAException {
        // The group takes the full name; it is not shortened as fit names are.
        IGroup resultCurveGroup = factory.createGroup(parentGroup, data.getFullName());
        if (resultCurveGroup != null) {
            if (data.getIdSuffix() != null) {
                createDataItem(factory, resultCurveGroup, "idSuffix", null, data.getIdSuffix(), false);
            }
            resultCurveGroup.addStringAttribute("NX_class", "NXdata");
            Object[] parameters = data.getParameters();
            // parameter_count covers every parameter, but only links and link arrays produce
            // items. Example: {link, 4.0, two links} give parameter_count = 3, parameter_0,
            // nothing for index 1, parameter_2 = "LIST", parameter_2_count = 2, parameter_2_0 and
            // parameter_2_1.
            if (parameters != null) {
                createDataItem(factory, resultCurveGroup, "parameter_count", null,
                        parameters.length, false);
                for (int i = 0; i < parameters.length && !isCanceled(); i++) {
                    StringBuilder pathBuilder = new StringBuilder("parameter");
                    pathBuilder.append("_").append(i);
                    if (parameters[i] instanceof ResultLink) {
                        Object nexusLink = toNexusLink((ResultLink) parameters[i]);
                        createDataItem(factory, resultCurveGroup, pathBuilder.toString(), null,
                                nexusLink, false);
                    } else if (parameters[i] instanceof ResultLink[]) {
                        ResultLink[] links = (ResultLink[]) parameters[i];
                        createDataItem(factory, resultCurveGroup, pathBuilder.toString(), null,
                                "LIST", false);
                        createDataItem(factory, resultCurveGroup,
                                pathBuilder.toString() + "_count", null, links.length, false);
                        for (int j = 0; j < links.length; j++) {
                            Object nexusLink = toNexusLink(links[j]);
                            StringBuilder fullPath = new StringBuilder(pathBuilder).append("_")
                                    .append(j);
                            createDataItem(factory, resultCurveGroup, fullPath.toString(),
                                    null, nexusLink, false);
                        }
                    }
                }
            }

            // Axis curves reuse the persisting-data lookups: each non-empty key with a value
            // becomes an item with a path attribute plus format and axis attributes when given.
            Collection<String> keys = data.getAxisKeys();
            if (keys != null) {
                for (String key : keys) {
                    if ((key != null) && (!key.isEmpty())) {
                        Object value = data.getPersistingData(key);
                        if (value != null) {
                            IDataItem curveItem = createDataItem(factory, resultCurveGroup, key, null, value,
                                    true);
                            String format = data.getPersistingDataFormat(key);
                            if (format != null) {
                                curveItem.addStringAttribute("format", format);
                            }
                            String axis = data.getAxis(key); 
                            if (axis != null) {
                            	curveItem.addStringAttribute("axis", axis);
                            }
                        }
                    }
                }
            }
        }
        return resultCurveGroup;
    }

    /**
     * Writes path_description, path_displayName and path_displayShortName from the interactable,
     * each only when non-blank. Example: path "parameter_0" with display name "Radius" adds
     * "parameter_0_displayName" = "Radius".
     */
    protected void createMetaDataItems(IGroup macroGroup, String path,
            MacroInteractable<?> interactable, IFactory factory) throws CDMAException {
        if (macroGroup != null && path != null && interactable != null) {
            String description = interactable.getDescription();
            String displayName = interactable.getDisplayName();
            String displayShortName = interactable.getDisplayShortName();
            if (description != null && !description.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("description").toString(), null,
                        description, false);
            }
            if (displayName != null && !displayName.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("displayName").toString(), null,
                        displayName, false);
            }
            if (displayShortName != null && !displayShortName.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("displayShortName").toString(), null,
                        displayShortName, false);
            }
        }
    }

    /**
     * Array variant: the entry at index is used when its array exists and is long enough,
     * otherwise that item is skipped; a negative index writes nothing.
     */
    protected void createMetaDataItems(IFactory factory, IGroup macroGroup, String path,
            String[] descriptions, String[] displayNames, String[] displayShortNames, int index)
            throws CDMAException {
        if (macroGroup != null && path != null && index > -1) {
            String description = descriptions != null && index < descriptions.length ? descriptions[index] : null;
            String displayName = displayNames != null && index < displayNames.length ? displayNames[index] : null;
            String displayShortName = displayShortNames != null && index < displayShortNames.length
                    ? displayShortNames[index] : null;
            if (description != null && !description.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("description").toString(), null,
                        description, false);
            }
            if (displayName != null && !displayName.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("displayName").toString(), null,
                        displayName, false);
            }
            if (displayShortName != null && !displayShortName.trim().isEmpty()) {
                createDataItem(factory, macroGroup,
                        new StringBuilder().append(path).append("_").append("displayShortName").toString(), null,
                        displayShortName, false);
            }
        }
    }

    /**
     * Returns the item checkLinks recorded for this link during the current flush, or null if no
     * matching result of its target was written. cleanBuffer empties linkRecovery, so no link
     * resolves across flushes.
     */
    @Override
    protected Object toNexusLink(ResultLink resultLink) {
        return linkRecovery.get(resultLink);
    }

    /**
     * Builds "/<top group>/<full name>", the top group being the experiment name for operations,
     * or fit, userMacros or resultCurves. Example: operation "sum_1" of experiment "exp" gives
     * "/exp/sum_1", the string writeOperationResults builds. Fit is tested before
     * AbstractMacroData for the same reason as in writeData; other types give null.
     */
    @Override
    protected String getPath(CalculationData data) {
        String path;
        if (data instanceof OperationData) {
            OperationData operationData = (OperationData) data;
            path = new StringBuilder("/").append(operationData.getExperiment()).append("/")
                    .append(data.getFullName()).toString();
        } else if (data instanceof Fit) {
            path = new StringBuilder("/").append("fit").append("/").append(data.getFullName())
                    .toString();
        } else if (data instanceof AbstractMacroData) {
            path = new StringBuilder("/").append("userMacros").append("/")
                    .append(data.getFullName()).toString();
        }
        else if (data instanceof ResultCurvesData) {
            path = new StringBuilder("/").append("resultCurves").append("/")
                    .append(data.getFullName()).toString();
        }
        else {
            path = null;
        }
        return path;
    }

}
