/*
 * Rebuilds a processing session from a NeXus file read through CDMA, in which experiment groups
 * hold image operations, user macros, fits and result curves. Each group becomes a data object
 * that is handed to the operation view, and the returned tree node is kept in operationNodes under
 * the group's full name. Callers set the file with setNexusFile, may call analyzeOperations for
 * counts, then call bufferOperations to walk the groups. A macro parameter that points at another
 * group's result makes that group be buffered first, so the node map both prevents duplicates and
 * answers link lookups. Reads and buffer changes run under readLock, and the inherited canceled
 * flag is checked between most steps.
 */
package fr.ixsario.fusion.image.file;

import fr.ixsario.cdma.box.manager.IKeyManager;
import fr.ixsario.cdma.box.reader.AbstractCDMAReader;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.file.AbstractNexusManager;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.data.macro.VirtualFilteredMacro;
import fr.ixsario.fusion.data.macro.VirtualPersistingMacro;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.data.manager.AbstractResultNamesManager;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.data.ResultLinkIndexedData;
import fr.ixsario.fusion.image.exception.ImportException;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.element.StringScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.exception.MacroHeaderException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.math.NumberMatrixUtils;
import fr.ixsario.lib.project.math.UnsignedConverter;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import org.cdma.Factory;
import org.cdma.exception.DataAccessException;
import org.cdma.exception.NoResultException;
import org.cdma.interfaces.IArray;
import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;
import org.cdma.utils.IArrayUtils;

/**
 * The canceled flag tested throughout comes from AbstractNexusManager. Setting it here, for
 * example when the view is gone, makes every later step return early without throwing.
 */
public class NexusImporter extends AbstractNexusManager {

    protected static final String ARRAY_START = "[";
    protected static final String ARRAY_END = "]";
    protected static final String ARRAY_SEPARATOR = ",";
    /**
     * Item names that start with this prefix are cut down to a single leading slash before they
     * are compared with the stored "path" attribute.
     */
    protected static final String DOUBLE_SLASH = "//";
    protected static final String PARAMETER_PREFIX = "parameter_";
    /**
     * Combined with a result index, for example "result_2", to find the data item whose attributes
     * carry the filter settings in a filtered macro.
     */
    protected static final String RESULT_PREFIX = "result_";

    /**
     * Keyed by an operation group's full name. A key that is present means the group is already
     * buffered, and its node is the target that ResultLinks point at. The map only grows until
     * cleanBuffer is called.
     */
    protected final Map<String, AbstractInfoNode<?>> operationNodes;
    /**
     * Scan context keyed by experiment group name, so that many operations of one experiment share
     * a single parsed ExperimentData.
     */
    protected final Map<String, ExperimentData> experimentMap;
    /**
     * Filled by analyzeOperations. getOperationCount is shown as the total in progress reports.
     */
    protected int operationCount;
    protected int dataCount;

    /**
     * The open CDMA dataset, or null when no file is set. Buffering methods open it when it is
     * closed and close it again when they finish.
     */
    protected IDataset reader;
    /**
     * Guards reader, the two maps and the counters, so that setting the file, counting, buffering
     * and clearing never overlap.
     */
    protected final Object readLock;

    protected final String applicationId;
    protected final String applicationName;

    protected String fileName;

    protected MessageManager messageManager;

    /**
     * Weak references keep the importer from holding the view, the manager and the controller
     * alive. The code reads them back through ObjectUtils.recoverObject on each use, and a null
     * view makes the import cancel itself.
     */
    protected final WeakReference<OperationManager> operationManagerReference;
    protected final WeakReference<OperationView> operationViewReference;
    protected final WeakReference<OperationController> operationControllerReference;
    /**
     * May be null. When present, it receives the names of persisting data found in image
     * operations, plus the keys collected during bufferOperations.
     */
    protected final IKeyManager persistingKeysManager;

    /**
     * A null view, manager or controller is stored as a null reference instead of a WeakReference.
     */
    public NexusImporter(final String applicationId, final String applicationName,
	    final MessageManager messageManager, final OperationView operationView,
	    final OperationManager operationManager, final OperationController operationController,
	    IKeyManager persistingKeysManager) {
	super();
	operationNodes = new HashMap<String, AbstractInfoNode<?>>();
	experimentMap = new HashMap<String, NexusImporter.ExperimentData>();
	operationCount = 0;
	dataCount = 0;
	reader = null;
	readLock = new Object();
	this.applicationId = applicationId;
	this.applicationName = applicationName;
	fileName = null;
	this.messageManager = messageManager;
	operationViewReference = operationView == null ? null : new WeakReference<OperationView>(operationView);
	operationManagerReference = operationManager == null ? null : new WeakReference<OperationManager>(
		operationManager);
	operationControllerReference = operationController == null ? null
		: new WeakReference<OperationController>(operationController);
	this.persistingKeysManager = persistingKeysManager;
    }

    /**
     * Returns the view through recoverObject. Callers treat a null result as a reason to cancel.
     */
    protected OperationView getOperationView() {
	return ObjectUtils.recoverObject(operationViewReference);
    }

    protected OperationController getOperationController() {
	return ObjectUtils.recoverObject(operationControllerReference);
    }

    /**
     * Opens the file as a CDMA dataset from its URI, or forgets the current file when given null.
     * The buffers are left as they are, so call cleanBuffer when a new import must not reuse nodes
     * from an earlier file.
     */
    public void setNexusFile(File nexusFile) throws Exception {
	synchronized (readLock) {
	    if (nexusFile == null) {
		reader = null;
		fileName = null;
	    } else {
		URI uri = nexusFile.toURI();
		reader = Factory.openDataset(uri);
		fileName = nexusFile.getName();
	    }
	}
    }

    /**
     * Resets the node map, the experiment cache and the counters. Without this, groups whose paths
     * were already imported would be skipped on the next bufferOperations.
     */
    public void cleanBuffer() {
	synchronized (readLock) {
	    operationNodes.clear();
	    experimentMap.clear();
	    operationCount = 0;
	    dataCount = 0;
	}
    }

    /**
     * Counts the operation groups and their data items without building anything. Each top-level
     * group must hold at least one child group, or an ImportException is raised. For example,
     * experiments with 3 and 2 operation groups give operationCount 5, and dataCount sums the data
     * items of those 5 groups.
     */
    public void analyzeOperations() throws DataAccessException, ImportException {
	synchronized (readLock) {
	    operationCount = 0;
	    dataCount = 0;
	    if (reader == null) {
		throw generateFileImportException();
	    }
	    if (!reader.isOpen()) {
		reader.open();
	    }
	    try {
		IGroup root = reader.getRootGroup();
		if (root == null) {
		    throw generateFileImportException();
		} else {
		    Collection<IGroup> groups = root.getGroupList();
		    if (groups == null || groups.isEmpty()) {
			throw generateFileImportException();
		    }
		    Collection<IGroup> operationGroups;
		    // An empty top-level group stops the count with an exception, even when other groups
		    // are well formed.
		    for (IGroup group : groups) {
			operationGroups = group.getGroupList();
			if (operationGroups == null || operationGroups.isEmpty()) {
			    throw generateFileImportException();
			} else {
			    operationCount += operationGroups.size();
			    for (IGroup operationGroup : operationGroups) {
				Collection<IDataItem> items = operationGroup.getDataItemList();
				if (items != null) {
				    dataCount += items.size();
				}
			    }
			}
		    }
		}
	    } finally {
		// The reader is closed even when counting fails, so bufferOperations has to reopen it.
		reader.close();
	    }
	}
    }

    /**
     * Returns the cached context for the group's name, or parses it once and caches it. A null
     * group yields null.
     */
    protected ExperimentData recoverExperimentData(IGroup group) {
	ExperimentData experimentData = null;
	if (group != null) {
	    experimentData = experimentMap.get(group.getName());
	    if (experimentData == null) {
		experimentData = buildExperimentData(group);
	    }
	}
	return experimentData;
    }

    /**
     * Reads xPositions, yPositions, stackShape, energy, detector and origin from the group's data
     * items, then caches the result under the group name. A missing energy gives NaN, and missing
     * strings give null.
     */
    protected ExperimentData buildExperimentData(IGroup group) {
	ExperimentData experimentData = null;
	if (group != null) {
	    Object xPositions = null;
	    // create xpositions according to how it is saved
	    IDataItem xItem = group.getDataItem("xPositions");
	    if (xItem != null) {
		int[] shape = xItem.getShape();
		if (shape != null) {
		    // A 2D array with any dimension of 1 is flattened. For example, shape [1,50] becomes a
		    // double[50], while [10,50] stays a double[10][50]. Any other rank is read as 1D, and
		    // a null shape leaves xPositions null.
		    if (shape.length == 2) {
			// detect [1][n] case
			boolean flat = false;
			for (int dim : shape) {
			    if (dim == 1) {
				flat = true;
				break;
			    }
			}
			if (flat) {
			    // save 2D array as 1D
			    xPositions = NumberArrayUtils
				    .extractDoubleArray(NexusUtils.extractArrayValue(xItem, true));
			} else {
			    // save 2D array as 2D
			    xPositions = NumberMatrixUtils.extractDoubleMatrix(NexusUtils.extractArrayValue(xItem,
				    false));
			}
		    } else {
			// save as 1D
			xPositions = NumberArrayUtils.extractDoubleArray(NexusUtils.extractArrayValue(xItem,
				true));
		    }
		}
	    }
	    // Unlike xPositions, these items are not checked for presence here, and their extraction
	    // goes through NexusUtils directly.
	    double[] yPositions = NumberArrayUtils.extractDoubleArray(NexusUtils.extractArrayValue(
		    group.getDataItem("yPositions"), true));
	    int[] stackShape = NumberArrayUtils.extractIntArray(NexusUtils.extractArrayValue(
		    group.getDataItem("stackShape"), true));
	    double energy = NexusUtils.getDoubleValue(group.getDataItem("energy"), Double.valueOf(Double.NaN))
		    .doubleValue();
	    String detector = NexusUtils.getStringValue(group.getDataItem("detector"), null);
	    String scanOrigin = NexusUtils.getStringValue(group.getDataItem("origin"), null);
	    experimentData = new ExperimentData(stackShape, xPositions, yPositions, energy, detector, scanOrigin);
	    // Cached even when some fields are empty, so later lookups for the same group name reuse
	    // this object instead of reading again.
	    experimentMap.put(group.getName(), experimentData);
	}
	return experimentData;
    }

    /**
     * Builds a node for each operation group, top-level group by top-level group, passing a
     * running processing index from one call to the next. A closed reader is reopened, and a
     * failure to open it becomes an ImportException that names the file. Nothing happens when
     * canceled is already set or when no file is set.
     */
    public void bufferOperations() throws ImportException, MacroHeaderException {
	if (!canceled) {
	    synchronized (readLock) {
		int currentProcessingIndex = 0;
		if (reader != null) {
		    if (!reader.isOpen()) {
			try {
			    reader.open();
			} catch (DataAccessException e) {
			    throw new ImportException(String.format(messageManager
				    .getMessage("ImPro.Data.Import.Error"), fileName));
			}
		    }
		    // An ordered set, so each key is reported to persistingKeysManager once, in the order
		    // it was first added.
		    Collection<String> persistingKeys = new LinkedHashSet<String>();
		    try {
			if (!canceled) {
			    IGroup root = reader.getRootGroup();
			    if (root != null && !canceled) {
				Collection<IGroup> groups = root.getGroupList();
				if (groups != null) {
				    OperationType operationType;
				    for (IGroup group : groups) {
					if (canceled) {
					    break;
					}
					// The group kind is chosen from the group's own short name or its parent's.
					// "userMacros" gives MACRO, "fit" gives FIT, and "resultCurves" gives
					// RESULT_CURVES; these are checked in that order. Any other name is an
					// experiment holding image operations.
					if ("userMacros".equals(group.getShortName())
						|| (group.getParentGroup() != null && "userMacros".equals(group
							.getParentGroup().getShortName()))) {
					    operationType = OperationType.MACRO;
					} else if ("fit".equals(group.getShortName())
						|| (group.getParentGroup() != null && "fit".equals(group
							.getParentGroup().getShortName()))) {
					    operationType = OperationType.FIT;
					} else if ("resultCurves".equals(group.getShortName())) {
					    operationType = OperationType.RESULT_CURVES;
					} else {
					    operationType = OperationType.OPERATION;
					}
					String experiment = null;
					String comment = null;
					String groupOrigin = null;
					// Only experiment-like groups supply the experiment name, the comment and the
					// origin shared by their operations. Macro and fit groups pass nulls.
					if (operationType != OperationType.FIT
						&& operationType != OperationType.MACRO) {
					    experiment = group.getShortName();
					    comment = NexusUtils.getStringValue(group.getDataItem("comment"), null);
					    groupOrigin = getGroupOrigin(group);
					}
					// Parsed even for macro and fit groups. Those usually lack the position items,
					// so their context mostly holds nulls and NaN.
					ExperimentData experimentData = recoverExperimentData(group);
					Collection<IGroup> operationGroups = group.getGroupList();
					if (operationGroups == null) {
					    throw generateFileImportException();
					} else {
					    for (IGroup operationGroup : operationGroups) {
						if (canceled) {
						    break;
						}
						// The index comes back increased for each group buffered, including groups
						// reached through links, and it drives warnProgress.
						currentProcessingIndex = bufferOperation(operationGroup,
							currentProcessingIndex, experiment, comment, groupOrigin,
							experimentData, operationType, persistingKeys);
					    }
					}
				    }
				}
			    }
			}
		    } finally {
			try {
			    // Closes with the flag set to true whether the walk finished, was canceled or
			    // threw. A close error is only logged, so it never hides the real import outcome.
			    reader.close(true);
			} catch (DataAccessException e) {
			    Logger.getLogger(applicationName).log(
				    Level.SEVERE,
				    String.format(messageManager.getMessage("ImPro.Data.Import.Error.Close"),
					    fileName), e);
			}
			// The collected keys are handed over even after a failed import, then the set is
			// emptied.
			if (persistingKeysManager != null) {
			    persistingKeysManager.addKeys(persistingKeys.toArray(new String[persistingKeys.size()]));
			    persistingKeys.clear();
			}
		    }
		}
	    }
	}
    }

    /**
     * Writes a warning naming the file when an import is canceled.
     */
    protected void logCancelled() {
	Logger.getLogger(applicationId).log(Level.WARNING,
		String.format(messageManager.getMessage("ImPro.Data.Import.Canceled"), fileName));
    }

    /**
     * Logs a failed import as severe, with the file name and the cause.
     */
    protected void logImportError(Throwable t) {
	Logger.getLogger(applicationId).log(Level.SEVERE,
		String.format(messageManager.getMessage("ImPro.Data.Import.Error"), fileName), t);
    }

    protected String generateFileImportExceptionMessage() {
	return String.format(messageManager.getMessage("ImPro.Data.Import.Error.File"), fileName, applicationName);
    }

    protected String generateMacroExceptionMessage(final String macro) {
	return String.format(messageManager.getMessage("ImPro.Data.Import.Error.Macro"), macro, fileName);
    }

    /**
     * These factories build ImportExceptions whose messages are formatted from MessageManager with
     * the file name, and, for macros, the macro name.
     */
    protected ImportException generateFileImportException() {
	return new ImportException(generateFileImportExceptionMessage());
    }

    protected ImportException generateFileImportException(Throwable cause) {
	return new ImportException(generateFileImportExceptionMessage(), cause);
    }

    protected ImportException generateMacroException(final String macro) {
	return new ImportException(generateMacroExceptionMessage(macro));
    }

    protected ImportException generateMacroException(final String macro, Throwable cause) {
	return new ImportException(generateMacroExceptionMessage(macro), cause);
    }

    /**
     * Dispatches one operation group to its type-specific builder, unless canceled, the group is
     * null, the index is negative, or the group's full name is already in operationNodes. Macro,
     * fit and result-curve builders may buffer referenced groups themselves, which is why they
     * return the index. After any dispatch, the index is increased by one and progress is
     * reported.
     */
    protected int bufferOperation(final IGroup group, int currentProcessingIndex, final String experiment,
	    final String comment, final String groupOrigin, final ExperimentData experimentData,
	    OperationType operationType, final Collection<String> persistingKeys) throws ImportException,
	    MacroHeaderException {
	int processingIndex = currentProcessingIndex;
	if (!canceled && group != null && processingIndex > -1) {
	    String path = group.getName();
	    // This check lets a group reached first through a link be skipped when the main loop gets
	    // to it, so each group is built once.
	    if (!operationNodes.containsKey(path)) {
		switch (operationType) {
		case FIT:
		case MACRO:
		    processingIndex = bufferMacroOperation(group, processingIndex, path, persistingKeys);
		    break;
		case OPERATION:
		    bufferImageOperation(group, experiment, comment, groupOrigin, experimentData, path,
			    persistingKeys);
		    break;
		case RESULT_CURVES:
		    processingIndex = bufferResultCurves(group, experimentData, processingIndex, persistingKeys);
		    break;
		default:
		    break;
		}
		// Counted even for a group whose builder was canceled or found nothing of its type.
		processingIndex++;
		warnProgress(processingIndex, Integer.toString(getOperationCount()));
	    }
	}
	return processingIndex;
    }

    /**
     * Entry for a group reached by path rather than by the main loop. The kind is found from the
     * group and parent names with the same rules as bufferOperations. The parent supplies the
     * experiment, comment and origin, except for macro and fit groups.
     */
    protected int bufferOperation(final IGroup group, final ExperimentData experimentData,
	    int currentProcessingIndex, final Collection<String> persistingKeys) throws ImportException,
	    MacroHeaderException {
	int processingIndex = currentProcessingIndex;
	if (group != null && !operationNodes.containsKey(group.getName())) {
	    IGroup parent = group.getParentGroup();
	    String groupName = group.getShortName();
	    OperationType operationType;
	    if (!canceled && parent != null) {
		String parentName = parent.getShortName();
		operationType = OperationType.OPERATION;
		if ("userMacros".equals(groupName) || "userMacros".equals(parentName)) {
		    operationType = OperationType.MACRO;
		} else if ("fit".equals(groupName) || "fit".equals(parentName)) {
		    operationType = OperationType.FIT;
		} else if ("resultCurves".equals(groupName)) {
		    operationType = OperationType.RESULT_CURVES;
		}
		// Marks fit and macro groups, whose parent is not an experiment, so no experiment context
		// is read from it.
		boolean macroGroup = "userMacros".equals(groupName) || "fit".equals(groupName);
		if ("userMacros".equals(parentName) || "fit".equals(parentName)) {
		    macroGroup = true;
		}
		String experiment = null;
		String comment = null;
		String groupOrigin = null;
		if (!macroGroup) {
		    experiment = parentName;
		    comment = NexusUtils.getStringValue(parent.getDataItem("comment"), null);
		    groupOrigin = getGroupOrigin(parent);
		}
		processingIndex = bufferOperation(group, processingIndex, experiment, comment, groupOrigin,
			experimentData, operationType, persistingKeys);
	    }
	}
	return processingIndex;
    }

    /**
     * Takes the "url" of the "link_node_0" item when that lookup gives a value, and otherwise the
     * group's own location.
     */
    protected String getGroupOrigin(final IGroup group) {
	String groupOrigin = NexusUtils.getStringValue(group.getDataItem("link_node_0"), "url");
	if (groupOrigin == null) {
	    groupOrigin = group.getLocation();
	}
	return groupOrigin;
    }

    /**
     * Uses the operation behind the fit's first input link to rebuild the fit's theoretical and
     * error names. A name is replaced only when the helper returns a non-null value, and links to
     * non-operation data are ignored.
     */
    protected void updateFitParamNames(ResultLink link, final Fit fit) {
	if (link != null && link.getData() instanceof OperationData) {
	    OperationData operation = (OperationData) link.getData();
	    String newTheoricName = ImProFitUtils.reformatFitNamesAccordingToJaviersWill(operation, fit);
	    if (newTheoricName != null) {
		fit.setTheoricName(newTheoricName);
	    }
	    String newErrorName = ImProFitUtils.reformatFitErrorNameAccordingToJaviersWill(operation, fit);
	    if (newErrorName != null) {
		fit.setErrorName(newErrorName);
	    }
	}
    }

    /**
     * Reads the number after the last underscore. For example, "gauss_3" gives 3, and a name
     * without an underscore gives -1. A non-numeric suffix throws NumberFormatException, which the
     * callers in this class wrap in try blocks where they expect it.
     */
    protected int getOperationIndex(String name) {
	int index = -1;
	if (name != null) {
	    index = name.lastIndexOf('_');
	    if (index > -1) {
		index = Integer.parseInt(name.substring(index + 1).trim());
	    }
	}
	return index;
    }

    /**
     * Rebuilds a user macro or a fit from its group. The "macro" item names the macro. The
     * parameter elements are read first, because they may buffer linked groups and advance the
     * index, and then the result elements. The group becomes a Fit when ImProFitUtils accepts the
     * macro and a MacroData otherwise. Its node is stored under path and passed to the controller.
     * A blank or missing macro name raises an ImportException.
     */
    protected int bufferMacroOperation(final IGroup group, int currentProcessingIndex, final String path,
	    final Collection<String> persistingKeys) throws ImportException, MacroHeaderException {
	int processingIndex = currentProcessingIndex;
	// Missing or blank macro names fall to the final else and throw.
	String macroPath = NexusUtils.getStringValue(group.getDataItem("macro"), null);
	if (macroPath != null && !macroPath.trim().isEmpty()) {
	    macroPath = NexusUtils.getMacroName(macroPath);
	    Object[] tempParameters = bufferMacroElements(macroPath, processingIndex, group, "parameter",
		    persistingKeys, null, null, false);
	    if (!canceled) {
		if (tempParameters == null) {
		    throw generateFileImportException();
		} else {
		    // bufferMacroElements returns {representations, interactables, processing index}. The
		    // index already includes any groups that the parameters caused to be buffered.
		    processingIndex = ((Integer) tempParameters[2]).intValue();
		    MacroInteractable<?>[] macroParameters = (MacroInteractable<?>[]) tempParameters[1];
		    Object[] parameters = (Object[]) tempParameters[0];
		    Map<IMacroElement<?>, Integer> persistingIndexes = null;
		    Map<IMacroElement<?>, Integer> persistingInputIndexes = null;
		    if (!canceled) {
			// Only a nonzero "persistingLinkedWithResults" attribute creates the persisting index
			// maps. When it is absent, the maps stay null and persisting stays false, so no code
			// tries to fill them.
			IAttribute tmpAttribute = group.getAttribute("persistingLinkedWithResults");
			final boolean persisting;
			if (tmpAttribute == null) {
			    persisting = false;
			} else {
			    persisting = tmpAttribute.getNumericValue().byteValue() != 0;
			    persistingIndexes = new HashMap<IMacroElement<?>, Integer>();
			    persistingInputIndexes = new HashMap<IMacroElement<?>, Integer>();
			}
			Object[] tempResults = bufferMacroElements(macroPath, processingIndex, group, "result",
				persistingKeys, persistingIndexes, persistingInputIndexes, persisting);
			if (!canceled) {
			    if (tempResults == null) {
				throw generateFileImportException();
			    }
			    MacroInteractable<?>[] macroResults = (MacroInteractable<?>[]) tempResults[1];
			    // A "filter" byte that is nonzero, or that cannot be read (read as false), selects
			    // the filtered macro variant.
			    boolean filter = false;
			    IDataItem item = group.getDataItem("filter");
			    if (item != null) {
				try {
				    filter = item.readScalarByte() != 0;
				} catch (Exception e) {
				    filter = false;
				}
			    }
			    AbstractMacro macro;
			    if (filter) {
				int count = macroResults == null ? 0 : macroResults.length;
				int[][] filteredIndexes = new int[macroParameters == null ? 0
					: macroParameters.length][];
				int[] resultFilter = new int[count];
				Arrays.fill(resultFilter, -1);
				int parameterIndex;
				IAttribute attribute;
				// For each result, the "parameter" attribute names the parameter it filters, with
				// -1 for none. The "filter" attribute lists that parameter's kept indexes. For
				// example, parameter=1 and filter="[0, 2, 5]" give resultFilter[i]=1 and
				// filteredIndexes[1]={0,2,5}. A bad list leaves null for that parameter.
				for (int i = 0; i < count; i++) {
				    item = group.getDataItem(RESULT_PREFIX + i);
				    if (item != null) {
					parameterIndex = -1;
					attribute = item.getAttribute("parameter");
					if (attribute != null) {
					    try {
						parameterIndex = attribute.getNumericValue().intValue();
					    } catch (Exception e) {
						parameterIndex = -1;
					    }
					}
					resultFilter[i] = parameterIndex;
					if (parameterIndex > -1 && parameterIndex < filteredIndexes.length) {
					    attribute = item.getAttribute("filter");
					    if (attribute != null) {
						try {
						    String[] strVal = attribute.getStringValue().replace("[", "")
							    .replace("]", "").trim().split(",");
						    int[] indexes = new int[strVal.length];
						    int strIndex;
						    for (strIndex = 0; strIndex < strVal.length; strIndex++) {
							indexes[strIndex] = Integer.parseInt(strVal[strIndex].trim());
						    }
						    filteredIndexes[parameterIndex] = indexes;
						} catch (Exception e) {
						    filteredIndexes[parameterIndex] = null;
						}
					    }
					}
				    }
				}
				// Both virtual macros receive the interactables rebuilt from the file. A null
				// script and a null map are passed, so nothing is loaded from disk.
				macro = new VirtualFilteredMacro(macroPath, (String) null, (Map) null, macroParameters,
					macroResults, persistingIndexes, persistingInputIndexes, filteredIndexes,
					resultFilter);
			    } else {
				macro = new VirtualPersistingMacro(macroPath, (String) null, (Map) null, macroParameters,
					macroResults, persistingIndexes, persistingInputIndexes);
			    }
			    String macroName = NexusUtils.getMacroName(group.getShortName());
			    // Missing "min" or "max" items are replaced with MathConst.NAN_FOR_NULL. Any
			    // failure while indexing or initialising the fit becomes an ImportException.
			    if (ImProFitUtils.isValidFitMacro(macro)) {
				Double min = NexusUtils.getDoubleValue(group.getDataItem("min"), null);
				Double max = NexusUtils.getDoubleValue(group.getDataItem("max"), null);
				String scale = NexusUtils.getStringValue(group.getDataItem("scale"), null);

				Fit fit = new Fit(applicationId, macro, min == null ? MathConst.NAN_FOR_NULL : min,
					max == null ? MathConst.NAN_FOR_NULL : max, scale, parameters);
				try {
				    int index = getOperationIndex(macroName);
				    if (index > -1) {
					fit.setIndex(index);
				    }
				    fit.initFromParameters((AbstractResultNamesManager) ObjectUtils
					    .recoverObject(operationManagerReference));
				    if (parameters != null) {
					boolean done = false;
					ResultLink link;
					// Only the first parameter that is a ResultLink, or the first entry of a
					// ResultLink array, is used to rename the fit. Later parameters are ignored.
					for (Object parameter : parameters) {
					    if (done) {
						break;
					    } else {
						if (parameter instanceof ResultLink) {
						    link = (ResultLink) parameter;
						    updateFitParamNames(link, fit);
						    done = true;
						} else if (parameter instanceof ResultLink[]) {
						    final ResultLink[] links = (ResultLink[]) parameter;
						    if (links.length > 0) {
							updateFitParamNames(links[0], fit);
						    }
						    done = true;
						}
					    }
					}
				    }
				} catch (Exception e) {
				    throw generateFileImportException();
				}
				OperationView operationView = getOperationView();
				OperationController operationController = getOperationController();
				// With no view left, nothing can be displayed, so the whole import is marked
				// canceled instead of failing.
				if (operationView == null) {
				    canceled = true;
				} else if (!canceled) {
				    operationNodes.put(path, operationView.bufferFit(fit, 1));
				    if (operationController != null) {
					operationController.treatData(path, fit);
				    }
				}
			    } else {
				// Non-fit macros keep their parameter representations, which may include
				// ResultLinks into other groups, and take the index read from the group name.
				MacroData macroData = new MacroData(macro, parameters);
				try {
				    int index = getOperationIndex(macroName);
				    if (index > -1) {
					macroData.setIndex(index);
				    }
				} catch (Exception e) {
				    throw generateFileImportException();
				}
				OperationView operationView = getOperationView();
				OperationController operationController = getOperationController();
				if (operationView == null) {
				    canceled = true;
				} else if (!canceled) {
				    operationNodes.put(path, operationView.bufferMacro(macroData));
				    if (operationController != null) {
					operationController.treatData(path, macroData);
				    }
				}
			    }
			}
		    }
		}
	    }
	} else {
	    throw generateFileImportException();
	}
	return processingIndex;
    }

    /**
     * Copies the named numeric attribute of the item into the map for this element, converting
     * non-Integer numbers with intValue, for example 2.0 to 2. Returns false when the item, the
     * attribute or its value is missing.
     */
    protected boolean extractPersistingIndex(final IDataItem item, final String attributeName,
	    final Map<IMacroElement<?>, Integer> persistingIndexes, final IMacroElement<?> element) {
	boolean persistingLinkDone = false;
	if (item != null) {
	    IAttribute attribute = item.getAttribute(attributeName);
	    if (attribute != null) {
		Number value = attribute.getNumericValue();
		if (value != null) {
		    if (value instanceof Integer) {
			persistingIndexes.put(element, (Integer) value);
		    } else {
			persistingIndexes.put(element, Integer.valueOf(value.intValue()));
		    }
		    persistingLinkDone = true;
		}
	    }
	}
	return persistingLinkDone;
    }

    /**
     * Reads every "<nodeType>_<i>" element counted by "<nodeType>_count". An element with its own
     * "_count" item is a list of "<nodeType>_<i>_<j>" sub-elements. It returns {representation
     * values or links, MacroInteractable descriptors, updated processing index}. Slots 0 and 1
     * stay null when nothing was read because of cancellation or null input.
     */
    protected Object[] bufferMacroElements(final String macro, int currentProcessingIndex, final IGroup group,
	    final String nodeType, final Collection<String> persistingKeys,
	    final Map<IMacroElement<?>, Integer> persistingIndexes,
	    final Map<IMacroElement<?>, Integer> persistingInputIndexes, final boolean persisting)
	    throws ImportException, MacroHeaderException {
	final Object[] result = new Object[3];
	int processingIndex = currentProcessingIndex;
	if (!canceled && group != null && nodeType != null) {
	    StringBuilder countBuilder = new StringBuilder(nodeType);
	    countBuilder.append("_count");
	    IDataItem countItem = group.getDataItem(countBuilder.toString());
	    if (countItem == null) {
		throw generateFileImportException();
	    } else {
		try {
		    int count = countItem.readScalarInt();
		    // A negative count is rejected. A count of zero gives empty arrays and a valid macro
		    // with no elements.
		    if (count < 0) {
			throw generateFileImportException();
		    } else {
			Object[] representations = new Object[count];
			MacroInteractable<?>[] interactables = new MacroInteractable<?>[count];
			StringBuilder subCountBuilder;
			result[0] = representations;
			result[1] = interactables;
			ResultLinkIndexedData indexedData;
			Object idxVal;
			ResultLink link;
			IMacroElement<?> element;
			Object value;
			StringBuilder elementBuilder, builder2;
			String description, displayShortName, displayName;
			IDataItem elementItem, elementNameItem, subCountItem;
			// Declared outside the element loop, so once one list has linked a persisting index,
			// later lists in this group no longer try.
			boolean persistingLinkDone = false;
			for (int elementIndex = 0; elementIndex < count && !canceled; elementIndex++) {
			    elementBuilder = new StringBuilder(nodeType);
			    elementBuilder.append("_").append(elementIndex);
			    elementItem = group.getDataItem(elementBuilder.toString());
			    if (elementItem == null) {
				throw generateFileImportException();
			    } else {
				// Description, display names and the optional "_name" item are read leniently, so
				// a missing one becomes null instead of an error.
				elementNameItem = group.getDataItem(elementItem.getShortName() + "_name");
				builder2 = new StringBuilder(elementBuilder);
				builder2.append("_").append("description");
				description = readItem(group, builder2.toString());
				builder2 = new StringBuilder(elementBuilder);
				builder2.append("_").append("displayShortName");
				displayShortName = readItem(group, builder2.toString());
				builder2 = new StringBuilder(elementBuilder);
				builder2.append("_").append("displayName");
				displayName = readItem(group, builder2.toString());
				subCountBuilder = new StringBuilder(elementBuilder);
				subCountBuilder.append("_count");
				subCountItem = group.getDataItem(subCountBuilder.toString());
				// No "_count" item means a single element. A null result from bufferMacroElement
				// is treated as cancellation when canceled is set and as a broken file otherwise.
				if (subCountItem == null) {
				    indexedData = bufferMacroElement(macro, processingIndex, elementItem,
					    elementNameItem, persistingKeys);
				    if (indexedData == null) {
					if (canceled) {
					    break;
					} else {
					    throw generateFileImportException();
					}
				    }
				    processingIndex = indexedData.getIndex();
				    idxVal = indexedData.getValue();
				    link = indexedData.getLink();
				    // A value that is neither an element nor a known raw type is stored as null
				    // and gets no interactable.
				    if (idxVal == null) {
					if (canceled) {
					    break;
					} else {
					    representations[elementIndex] = idxVal;
					}
				    } else if (idxVal instanceof IMacroElement<?>) {
					element = (IMacroElement<?>) idxVal;
					// A linked element is represented by its ResultLink, so the value is taken
					// from the other operation when the macro runs. Otherwise the stored value is
					// used directly.
					if (link == null) {
					    representations[elementIndex] = element.getValue();
					} else {
					    representations[elementIndex] = link;
					}
					if (element instanceof StringScalarMacroElement) {
					    MacroInteractableSingle<StringScalarMacroElement> single = new MacroInteractableSingle<StringScalarMacroElement>(
						    description, displayShortName, displayName,
						    MacroElementType.SCALAR_STRING);
					    single.setValue((StringScalarMacroElement) element);
					    interactables[elementIndex] = single;
					} else if (element instanceof LongScalarMacroElement) {
					    MacroInteractableSingle<LongScalarMacroElement> single = new MacroInteractableSingle<LongScalarMacroElement>(
						    description, displayShortName, displayName,
						    MacroElementType.SCALAR_INT);
					    single.setValue((LongScalarMacroElement) element);
					    interactables[elementIndex] = single;
					} else if (element instanceof DoubleScalarMacroElement) {
					    MacroInteractableSingle<DoubleScalarMacroElement> single = new MacroInteractableSingle<DoubleScalarMacroElement>(
						    description, displayShortName, displayName,
						    MacroElementType.SCALAR_FLOAT);
					    single.setValue((DoubleScalarMacroElement) element);
					    interactables[elementIndex] = single;
					} else if (element instanceof LongSpectrumMacroElement) {
					    MacroInteractableSingle<LongSpectrumMacroElement> single = new MacroInteractableSingle<LongSpectrumMacroElement>(
						    description, displayShortName, displayName,
						    MacroElementType.SPECTRUM_INT);
					    single.setValue((LongSpectrumMacroElement) element);
					    interactables[elementIndex] = single;
					} else if (element instanceof DoubleSpectrumMacroElement) {
					    MacroInteractableSingle<DoubleSpectrumMacroElement> single = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
						    description, displayShortName, displayName,
						    MacroElementType.SPECTRUM_FLOAT);
					    DoubleSpectrumMacroElement doubleElement = (DoubleSpectrumMacroElement) element;
					    // For a weights parameter, the stored array is passed through the view's
					    // FitManager, and the weights it returns replace the stored values. When
					    // the view, the manager or the weights are missing, the stored values are
					    // kept.
					    if (ImProFitUtils.isWeightsParameter(single)) {
						OperationView view = getOperationView();
						if (view != null) {
						    FitManager fitManager = view.getFitManager();
						    if (fitManager != null) {
							double[] weights = fitManager
								.getWeights((double[]) doubleElement.getValue());
							if (weights != null) {
							    doubleElement.setValue(weights);
							}
						    }
						}
					    }

					    single.setValue(doubleElement);
					    interactables[elementIndex] = single;
					} else {
					    throw generateFileImportException();
					}
				    } else {
					representations[elementIndex] = idxVal;
					// Raw numbers keep their boxed value as the representation. Float becomes a
					// float interactable, and Integer, Short and Byte become int interactables.
					if (idxVal instanceof Number) {
					    Number nb = (Number) idxVal;
					    if (idxVal instanceof Float) {
						MacroInteractableSingle<DoubleScalarMacroElement> single = new MacroInteractableSingle<DoubleScalarMacroElement>(
							description, displayShortName, displayName,
							MacroElementType.SCALAR_FLOAT);
						DoubleScalarMacroElement newElement = new DoubleScalarMacroElement();
						newElement.setValue(nb.doubleValue());
						single.setValue(newElement);
						interactables[elementIndex] = single;
					    } else {
						MacroInteractableSingle<LongScalarMacroElement> single = new MacroInteractableSingle<LongScalarMacroElement>(
							description, displayShortName, displayName,
							MacroElementType.SCALAR_INT);
						LongScalarMacroElement newElement = new LongScalarMacroElement();
						newElement.setValue(nb.longValue());
						single.setValue(newElement);
						interactables[elementIndex] = single;
					    }
					} else if (idxVal != null && idxVal.getClass().isArray() && ObjectUtils
						.isNumberClass(idxVal.getClass().getComponentType())) {
					    if (idxVal instanceof float[] || idxVal instanceof Float[]) {
						MacroInteractableSingle<DoubleSpectrumMacroElement> single = new MacroInteractableSingle<DoubleSpectrumMacroElement>(
							description, displayShortName, displayName,
							MacroElementType.SPECTRUM_FLOAT);
						DoubleSpectrumMacroElement newElement = new DoubleSpectrumMacroElement();
						newElement.setValue(NumberArrayUtils.extractDoubleArray(idxVal));
						single.setValue(newElement);
						interactables[elementIndex] = single;
					    } else {
						MacroInteractableSingle<LongSpectrumMacroElement> single = new MacroInteractableSingle<LongSpectrumMacroElement>(
							description, displayShortName, displayName,
							MacroElementType.SPECTRUM_INT);
						LongSpectrumMacroElement newElement = new LongSpectrumMacroElement();
						newElement.setValue(NumberArrayUtils.extractLongArray(idxVal));
						single.setValue(newElement);
						interactables[elementIndex] = single;
					    }
					}
				    }
				} else {
				    // Every list entry must exist and have a value. Unlike the single case, a null
				    // from bufferMacroElement always throws here, even when canceled.
				    int subCount = subCountItem.readScalarInt();
				    if (subCount < 0) {
					throw generateFileImportException();
				    } else {
					boolean allLinks = true;
					IDataItem item, nameItem;
					List<Object> representationList = new ArrayList<Object>(subCount);
					List<IMacroElement<?>> elements = new ArrayList<IMacroElement<?>>(subCount);
					MacroElementType elementType, referentType = null;
					Class<?> elementClass = null;

					// Persisting indexes are read only for the first list to provide one, and only
					// when the macro group asked for persisting links.
					boolean tryToLink = persisting && !persistingLinkDone;
					for (int subIndex = 0; subIndex < subCount && !canceled; subIndex++) {
					    StringBuilder subElementBuilder = new StringBuilder(elementBuilder);
					    subElementBuilder.append("_").append(subIndex);
					    item = group.getDataItem(subElementBuilder.toString());
					    nameItem = item == null ? null
						    : group.getDataItem(item.getShortName() + "_name");
					    indexedData = bufferMacroElement(macro, processingIndex, item, nameItem,
						    persistingKeys);
					    if (indexedData == null) {
						throw generateFileImportException();
					    } else {
						processingIndex = indexedData.getIndex();
						idxVal = indexedData.getValue();
						link = indexedData.getLink();
						// Raw values become elements as for a single parameter: float values give
						// double elements, other numbers long elements.
						if (idxVal instanceof Number) {
						    if (idxVal instanceof Float) {
							DoubleScalarMacroElement newElement = new DoubleScalarMacroElement();
							newElement.setValue(((Number) idxVal).doubleValue());
							idxVal = newElement;
						    } else {
							LongScalarMacroElement newElement = new LongScalarMacroElement();
							newElement.setValue(((Number) idxVal).longValue());
							idxVal = newElement;
						    }
						} else if (idxVal != null && idxVal.getClass().isArray()) {
						    if (idxVal instanceof float[] || idxVal instanceof Float[]) {
							DoubleSpectrumMacroElement newElement = new DoubleSpectrumMacroElement();
							newElement.setValue(NumberArrayUtils.extractDoubleArray(idxVal));
							idxVal = newElement;
						    } else {
							LongSpectrumMacroElement newElement = new LongSpectrumMacroElement();
							newElement.setValue(NumberArrayUtils.extractLongArray(idxVal));
							idxVal = newElement;
						    }
						}
						if (idxVal == null) {
						    throw generateFileImportException();
						} else if (idxVal instanceof IMacroElement<?>) {
						    element = (IMacroElement<?>) idxVal;
						    if (tryToLink) {
							if (extractPersistingIndex(item, "persistingIndex", persistingIndexes,
								element)) {
							    persistingLinkDone = true;
							}
							if (extractPersistingIndex(item, "persistingInputIndex",
								persistingInputIndexes, element)) {
							    persistingLinkDone = true;
							}
						    }
						    if (link == null) {
							value = element.getValue();
							if (value != null) {
							    allLinks = false;
							}
							representationList.add(value);
						    } else {
							representationList.add(link);
						    }
						    elementType = element.getElementType();
						    // The first element fixes the list type. A later typed element can
						    // replace a string type, because string placeholders with null values
						    // are swapped for empty instances of the new class. A null string
						    // arriving after a typed element becomes an empty element of that
						    // type. Any other type mix is rejected.
						    if (referentType == null) {
							referentType = element.getElementType();
							elementClass = element.getClass();
							elements.add(element);
						    } else if (elementType == referentType) {
							elements.add(element);
						    } else if (referentType == MacroElementType.SCALAR_STRING) {
							referentType = element.getElementType();
							elementClass = element.getClass();
							IMacroElement<?> tmp;
							for (int i = 0; i < subIndex && !canceled; i++) {
							    tmp = elements.get(i);
							    if (tmp.getValue() == null) {
								try {
								    elements
									    .set(i,
										    (IMacroElement<?>) elementClass
											    .newInstance());
								} catch (Exception e) {
								    generateFileImportException(e);
								}
							    } else {
								generateFileImportException();
							    }
							}
							elements.add(element);
						    } else if (element.getValue() == null && element
							    .getElementType() == MacroElementType.SCALAR_STRING) {
							try {
							    element = (IMacroElement<?>) elementClass.newInstance();
							    elements.add(element);
							} catch (Exception e) {
							    generateFileImportException(e);
							}
						    } else {
							throw generateFileImportException();
						    }
						} else {
						    representationList.add(idxVal);
						}
					    }
					}
					if (canceled) {
					    break;
					}
					// Becomes a ResultLink[] when no entry has its own non-null value, for example
					// three linked entries. Otherwise it becomes a plain Object[] that mixes
					// values and links.
					if (allLinks) {
					    representations[elementIndex] = representationList
						    .toArray(new ResultLink[representationList.size()]);
					} else {
					    representations[elementIndex] = representationList.toArray();
					}
					representationList.clear();
					if (referentType == null) {
					    throw generateFileImportException();
					}
					// Each element type gets a list interactable of the matching class. Types
					// outside the five handled here throw.
					switch (referentType) {
					case SCALAR_STRING:
					    MacroInteractableList<StringScalarMacroElement> listScalarString = new MacroInteractableList<StringScalarMacroElement>(
						    description, displayShortName, displayName, referentType);
					    listScalarString.setValue(Arrays.asList(
						    elements.toArray(new StringScalarMacroElement[elements.size()])));
					    interactables[elementIndex] = listScalarString;
					    break;
					case SCALAR_INT:
					    MacroInteractableList<LongScalarMacroElement> listScalarLong = new MacroInteractableList<LongScalarMacroElement>(
						    description, displayShortName, displayName, referentType);
					    listScalarLong.setValue(
						    Arrays.asList(elements.toArray(new LongScalarMacroElement[elements.size()])));
					    interactables[elementIndex] = listScalarLong;
					    break;
					case SCALAR_FLOAT:
					    MacroInteractableList<DoubleScalarMacroElement> listScalarDouble = new MacroInteractableList<DoubleScalarMacroElement>(
						    description, displayShortName, displayName, referentType);
					    listScalarDouble.setValue(Arrays.asList(
						    elements.toArray(new DoubleScalarMacroElement[elements.size()])));
					    interactables[elementIndex] = listScalarDouble;
					    break;
					case SPECTRUM_INT:
					    MacroInteractableList<LongSpectrumMacroElement> listSpectrumLong = new MacroInteractableList<LongSpectrumMacroElement>(
						    description, displayShortName, displayName, referentType);
					    listSpectrumLong.setValue(Arrays.asList(
						    elements.toArray(new LongSpectrumMacroElement[elements.size()])));
					    interactables[elementIndex] = listSpectrumLong;
					    break;
					case SPECTRUM_FLOAT:
					    MacroInteractableList<DoubleSpectrumMacroElement> listSpectrumDouble = new MacroInteractableList<DoubleSpectrumMacroElement>(
						    description, displayShortName, displayName, referentType);
					    listSpectrumDouble.setValue(Arrays.asList(
						    elements.toArray(new DoubleSpectrumMacroElement[elements.size()])));
					    interactables[elementIndex] = listSpectrumDouble;
					    break;
					default:
					    throw generateFileImportException();
					}
					elements.clear();
				    }
				}
			    }
			}
		    }
		} catch (DataAccessException e) {
		    throw generateFileImportException(e);
		} catch (MacroCompatibilityException e) {
		    throw generateFileImportException(e);
		}
	    }
	}
	// Written even when nothing was read, so callers always get back the index they passed in or a
	// higher one.
	result[2] = Integer.valueOf(processingIndex);
	return result;
    }

    /**
     * Returns the attribute's string value, or null for missing input, a missing attribute or any
     * read error.
     */
    protected String readAttribute(final IDataItem item, final String attrName) {
	String attribute;
	if (item == null || attrName == null) {
	    attribute = null;
	} else {
	    try {
		IAttribute attr = item.getAttribute(attrName);
		if (attr == null) {
		    attribute = null;
		} else {
		    attribute = attr.getStringValue();
		}
	    } catch (Exception e) {
		attribute = null;
	    }
	}
	return attribute;
    }

    /**
     * Returns the named item's scalar string, or null when the group, the name or the item is
     * missing, or when reading fails.
     */
    protected String readItem(final IGroup group, final String itemName) {
	String value;
	if (group == null || itemName == null) {
	    value = null;
	} else {
	    try {
		IDataItem item = group.getDataItem(itemName);
		if (item == null) {
		    value = null;
		} else {
		    value = item.readScalarString();
		}
	    } catch (Exception e) {
		value = null;
	    }
	}
	return value;
    }

    /**
     * Turns one stored macro element into a typed IMacroElement or a raw boxed value, and builds a
     * ResultLink when its "path" points somewhere other than the item itself. A linked group that
     * is not yet in operationNodes is buffered here, which can advance the index. It returns null
     * when canceled.
     */
    protected ResultLinkIndexedData bufferMacroElement(final String macro, int currentProcessingIndex,
	    final IDataItem item, final IDataItem nameItem, final Collection<String> persistingKeys) throws ImportException,
	    MacroHeaderException {
	int processingIndex = currentProcessingIndex;
	ResultLinkIndexedData result = null;
	if (item == null) {
	    throw generateMacroException(macro);
	} else if (!canceled) {
	    try {
		IArray array = item.getData();
		if (array == null) {
		    throw generateMacroException(macro);
		} else if (!canceled) {
		    ResultLink link = null;
		    String path = NexusUtils.getStringValue(item, "path");
		    String realPath = item.getName();
		    // Item names may start with a double slash. This one is reduced to a single slash, so
		    // an item whose "path" names itself counts as unlinked.
		    if (realPath != null && realPath.startsWith(DOUBLE_SLASH)) {
			realPath = realPath.replaceFirst(DOUBLE_SLASH, "/");
		    }
		    // The "name" attribute is the default. A readable, non-null "_name" item overrides it.
		    String elementName = readAttribute(item, "name");
		    if (nameItem != null) {
			try {
			    String tmp = nameItem.readScalarString();
			    if (tmp != null) {
				elementName = tmp;
			    }
			} catch (Exception e) {
			    // do nothing, use name let in name attribute
			}
		    }
		    if (path == null) {
			throw generateFileImportException();
		    } else if (!canceled) {
			// A path that differs from the real one means the value belongs to another group's
			// result. An item with no "path" at all is rejected first.
			if (!path.equals(realPath)) {
			    IGroup root;
			    try {
				root = (IGroup) item.getRootGroup();
			    } catch (Exception e) {
				root = null;
			    }
			    if (root == null) {
				throw generateFileImportException();
			    } else if (!canceled) {
				// For path "/exp1/sum_2/mean", experimentPath is "/exp1", groupPath is
				// "/exp1/sum_2", and the result name is "mean".
				int experimentSeparatorIndex = path.indexOf("/", 1);
				int separatorIndex = path.lastIndexOf("/");
				String groupPath = path.substring(0, separatorIndex);
				String experimentPath = path.substring(0, experimentSeparatorIndex);
				ExperimentData experimentData = experimentMap.get(experimentPath);
				AbstractInfoNode<?> node = operationNodes.get(groupPath);
				// The referenced group is looked up and buffered here when its node is not known
				// yet, with the scan context of its experiment. The node is then read back from
				// operationNodes, and it must exist past this point.
				if (node == null) {
				    IGroup operationGroup;
				    try {
					operationGroup = (IGroup) root.findContainerByPath(groupPath);
				    } catch (NoResultException e) {
					throw generateFileImportException(e);
				    }
				    if (operationGroup == null) {
					throw generateFileImportException();
				    }
				    experimentData = recoverExperimentData(operationGroup.getParentGroup());
				    processingIndex = bufferOperation(operationGroup, experimentData, processingIndex,
					    persistingKeys);
				    node = operationNodes.get(groupPath);
				}
				if (canceled) {
				    // Nothing to do
				} else if (node == null) {
				    throw generateFileImportException();
				} else if (!canceled) {
				    if (separatorIndex > -1) {
					String name = path.substring(separatorIndex + 1);
					if (node instanceof OperationNode) {
					    link = new ResultLink((CalculationData) node.getData(),
						    new String[]{name});
					} else if (node instanceof MacroNode) {
					    // A macro result is addressed by the numbers after "result_". For example,
					    // "result_2_0" gives index {2,0}. A bare "result_" or a non-number suffix
					    // throws.
					    int length = "result".length() + 1;
					    if (name.length() > length) {
						try {
						    String[] splittedName = name.substring(length).split("_");
						    int[] index = new int[splittedName.length];
						    for (int i = 0; i < index.length; i++) {
							index[i] = Integer.parseInt(splittedName[i]);
						    }
						    link = new ResultLink((CalculationData) node.getData(), index);
						} catch (Exception e) {
						    throw generateFileImportException(e);
						}
					    } else {
						throw generateFileImportException();
					    }
					} else {
					    throw generateFileImportException();
					}
				    } else {
					throw generateFileImportException();
				    }
				}
			    }
			}
			Object o = null;
			Object value = null;
			// Long and double values become typed elements. Float, int, short and byte scalars
			// stay raw boxed values, and arrays of those types stay raw 1D arrays. The caller
			// turns all of them into elements. Non-numeric items are read as a string.
			Class<?> type = array.getElementType();
			if (ObjectUtils.isNumberClass(type)) {
			    if (item.isScalar()) {
				if (Long.class.equals(type) || long.class.equals(type)) {
				    LongScalarMacroElement tmp = new LongScalarMacroElement();
				    tmp.setValue(item.readScalarLong());
				    o = tmp;
				} else if (Double.class.equals(type) || double.class.equals(type)) {
				    DoubleScalarMacroElement tmp = new DoubleScalarMacroElement();
				    tmp.setValue(item.readScalarDouble());
				    o = tmp;
				} else if (Float.class.equals(type) || float.class.equals(type)) {
				    value = Float.valueOf(item.readScalarFloat());
				} else if (Integer.class.equals(type) || int.class.equals(type)) {
				    value = Integer.valueOf(item.readScalarInt());
				} else if (Short.class.equals(type) || short.class.equals(type)) {
				    value = Short.valueOf(item.readScalarShort());
				} else if (Byte.class.equals(type) || byte.class.equals(type)) {
				    value = Byte.valueOf(item.readScalarByte());
				}
			    } else {
				IArrayUtils utils = array.getArrayUtils();
				if (utils == null) {
				    throw generateFileImportException();
				} else {
				    if (Long.class.equals(type) || long.class.equals(type)) {
					LongSpectrumMacroElement tmp = new LongSpectrumMacroElement();
					tmp.setValue(NumberArrayUtils.extractLongArray(utils.copyTo1DJavaArray()));
					o = tmp;
				    } else if (Double.class.equals(type) || double.class.equals(type)) {
					DoubleSpectrumMacroElement tmp = new DoubleSpectrumMacroElement();
					double[] dblValue = NumberArrayUtils
						.extractDoubleArray(utils.copyTo1DJavaArray());
					tmp.setValue(dblValue);
					o = tmp;
				    } else {
					value = utils.copyTo1DJavaArray();
				    }
				}
			    }
			} else {
			    // The text "null" stands for a missing value. When the "valueType" attribute names
			    // an int, float, int-spectrum or float-spectrum type, an empty element of that
			    // type is returned instead of the string element.
			    StringScalarMacroElement tmp = new StringScalarMacroElement();
			    String strValue = item.readScalarString();
			    if ("null".equals(strValue)) {
				strValue = null;
			    }
			    tmp.setValue(strValue);
			    try {
				if (strValue == null) {
				    final IAttribute attr = item.getAttribute("valueType");
				    if (attr != null) {
					String typeToCheck = attr.getStringValue();
					if (typeToCheck == null) {
					    o = tmp;
					} else {
					    typeToCheck = typeToCheck.trim();
					    if (MacroElementType.SCALAR_INT.getName().equals(typeToCheck)) {
						o = new LongScalarMacroElement();
					    } else if (MacroElementType.SCALAR_FLOAT.getName().equals(typeToCheck)) {
						o = new DoubleScalarMacroElement();
					    } else if (MacroElementType.SPECTRUM_INT.getName().equals(typeToCheck)) {
						o = new LongSpectrumMacroElement();
					    } else if (MacroElementType.SPECTRUM_FLOAT.getName().equals(typeToCheck)) {
						o = new DoubleSpectrumMacroElement();
					    } else {
						o = tmp;
					    }
					}
				    }
				} else {
				    o = tmp;
				}
			    } catch (Exception e) {
				e.printStackTrace();
				o = tmp;
			    }
			}
			if (o != null) {
			    ((IMacroElement<?>) o).setName(elementName);
			}
			result = new ResultLinkIndexedData(link, o == null ? value : o, processingIndex);
		    }
		}
	    } catch (DataAccessException e) {
		generateFileImportException(e);
	    }
	}
	return result;
    }

    /**
     * Descends from root through every path node except the last, skipping empty nodes, so it
     * returns the group that holds the named item. For nodes fit, gauss_1 and result_0, it stops
     * at gauss_1. A null or blank path returns null, and any lookup failure throws.
     */
    protected IGroup findOperationGroup(IGroup root, String path) throws ImportException {
	IGroup group = null;
	try {
	    if (root != null && path != null && !path.trim().isEmpty()) {
		String[] nodes = NexusUtils.splitStringPath(path);
		group = root;
		int i = 0;
		while (i < nodes.length - 1) {
		    if (nodes[i] == null || nodes[i].trim().isEmpty()) {
			i++;
			continue;// filter empty node
		    } else {
			group = group.getGroup(nodes[i++]);
		    }
		}
	    }
	} catch (Exception e) {
	    throw generateFileImportException();
	}
	return group;
    }

    /**
     * Rebuilds result curves from parameters stored as "LIST" entries, each holding paths into fit
     * results. Every referenced fit is buffered first so its node exists. The curves are the 2D
     * double items whose column count equals the parameter count. The last fit name found labels
     * the curves, and the returned index includes the fits buffered here.
     */
    protected int bufferResultCurves(final IGroup group, final ExperimentData experimentData,
	    int processingIndex, final Collection<String> persistingKeys) throws ImportException, MacroHeaderException {
	int currentProcessingIndex = processingIndex;
	String fitName = "";
	StringBuilder parameterName = new StringBuilder("parameter_count");
	int numberOfParameters = NexusUtils.getIntValue(group, parameterName.toString(), Integer.valueOf(0))
		.intValue();
	ResultLink[][] parameters = new ResultLink[numberOfParameters][];
	String item;
	String info[] = null;
	for (int parametersIndex = 0; parametersIndex < numberOfParameters; parametersIndex++) {
	    parameterName = new StringBuilder("parameter");
	    parameterName.append("_").append(parametersIndex);
	    item = readItem(group, parameterName.toString());
	    if (!canceled) {
		// Parameters that are not "LIST" leave their slot in the parameters array null.
		if ("LIST".equals(item)) {
		    parameterName = new StringBuilder("parameter");
		    parameterName.append("_").append(parametersIndex).append("_count");
		    int numberOfSubParameters = NexusUtils.getIntValue(group, parameterName.toString(), Integer.valueOf(0))
			    .intValue();
		    ResultLink[] resultLinks = new ResultLink[numberOfSubParameters];
		    info = new String[numberOfSubParameters];
		    IDataItem parameterDataItem;
		    for (int subParametersIndex = 0; subParametersIndex < numberOfSubParameters; subParametersIndex++) {
			parameterName = new StringBuilder("parameter");
			parameterName.append("_").append(parametersIndex).append("_").append(subParametersIndex);
			parameterDataItem = group.getDataItem(parameterName.toString());
			if (parameterDataItem != null) {
			    String path = readAttribute(parameterDataItem, "path");

			    IGroup root = group.getRootGroup();
			    IGroup operationGroup = findOperationGroup(root, path);
			    if (operationGroup == null) {
				throw generateFileImportException();
			    } else if (!canceled) {
				currentProcessingIndex = bufferOperation(operationGroup, experimentData,
					currentProcessingIndex, persistingKeys);
				// Only FitNodes placed in a tree with a parseable result path get a link and an
				// info string. Other nodes leave null slots.
				AbstractInfoNode<?> node = operationNodes.get(operationGroup.getName());
				if (node == null) {
				    throw generateFileImportException();
				} else if (!canceled && node instanceof FitNode) {
				    FitNode fitNode = (FitNode) node;
				    int[] resultIdentifier = extractResultIndexesFromPath(path);
				    if (fitNode != null) {
					if (resultIdentifier != null && fitNode.getParent() instanceof DefaultMutableTreeNode) {
					    resultLinks[subParametersIndex] = new ResultLink(
						    (CalculationData) fitNode.getData(), resultIdentifier);
					    if (fitNode.getData() != null
						    && fitNode.getData().getMacro() != null) {
						fitName = fitNode.getData().getMacro().getMacro();
						info[subParametersIndex] = ImProFitUtils.extractInfo(fitNode.getData());
					    }
					}
				    }
				}
			    }
			}
		    }
		    parameters[parametersIndex] = resultLinks;
		}
	    }
	}
	Map<String, double[][]> data = new HashMap<String, double[][]>();
	Map<String, String> axisMap = new LinkedHashMap<String, String>();
	Collection<IDataItem> items = group.getDataItemList();
	String idSuffix = null;
	IDataItem suffixItem = group.getDataItem("idSuffix");
	if (suffixItem != null) {
	    try {
		idSuffix = suffixItem.readScalarString();
	    } catch (Exception e) {
		idSuffix = null;
	    }
	}
	// Without a stored suffix, one is built from the fit name and the index. For example, fit
	// "gauss" at index 7 gives " gauss_7".
	if (idSuffix == null) {
	    idSuffix = new StringBuilder(" ").append(fitName).append("_").append(currentProcessingIndex).toString();
	}
	if (items != null) {
	    for (IDataItem item1 : items) {
		String name = item1.getName();
		// An item becomes a curve only when it is a double 2D array with exactly one column per
		// parameter. Unreadable items are skipped quietly, and the "axis" attribute, when present,
		// is kept per curve name.
		if (!name.startsWith("parameter") && !"idSuffix".equals(name)) {
		    Class<?> type = item1.getType();
		    int[] shape = item1.getShape();
		    if (shape != null && shape.length == 2 && shape[1] == numberOfParameters
			    && (double.class.equals(type) || Double.class.equals(type))) {
			try {
			    IAttribute axisAttribute = item1.getAttribute("axis");
			    if (axisAttribute != null) {
				axisMap.put(name, axisAttribute.getStringValue());
			    }

			    data.put(name,
				    (double[][]) ArrayUtils.convertArrayDimensionFrom1ToN(
					    item1.getData().getArrayUtils().copyTo1DJavaArray(), shape));

			} catch (Exception e) {
			    // do nothing
			}
		    }
		}
	    }
	}
	OperationView operationView = ObjectUtils.recoverObject(operationViewReference);
	String resultCurvesName = group.getShortName();
	int index = getOperationIndex(resultCurvesName);
	if (operationView != null) {
	    // Curves are registered only while a view exists. Otherwise the group is read and dropped
	    // without cancelling the import.
	    ResultCurvesData resultCurvesData = new ResultCurvesData(messageManager, data, axisMap, info, fitName,
		    idSuffix, operationView.getResultCurvesMainChart().getNumber(), parameters);
	    if (index > -1) {
		resultCurvesData.setIndex(index);
	    }
	    operationView.addResultCurves(resultCurvesData);
	}

	return currentProcessingIndex;
    }

    /**
     * This method return the result coordinates of a {@link Fit} generated by a {@link Fit} node
     * 
     * @param path the path which represent the fit node
     *            <code>/fit/fitNameIndex/result_1</code>.
     * @return integer array <code>[1]</code>.
     */
    protected int[] extractResultIndexesFromPath(String path) {
	// Trace: "/fit/gauss_1/result_2_0" becomes "gauss_1/result_2_0", then "/result_2_0", then
	// "2_0", which gives {2,0}. A path outside "/fit/" or without a second slash gives null, and a
	// non-number part throws NumberFormatException.
	int[] resultIndexes = null;
	String fitPath = "/fit/";
	String resultName = "/result_";
	if (path != null && path.startsWith(fitPath)) {
	    String nodeName = path.replaceFirst(fitPath, "").trim();
	    int endOfFitNameIndex = nodeName.indexOf("/");
	    if (endOfFitNameIndex > -1) {
		nodeName = nodeName.substring(endOfFitNameIndex).trim();
		nodeName = nodeName.replaceFirst(resultName, "");
		String[] stringIndexes = nodeName.split("_");
		if (stringIndexes != null && stringIndexes.length > 0) {
		    resultIndexes = new int[stringIndexes.length];
		    for (int i = 0; i < stringIndexes.length; i++) {
			resultIndexes[i] = Integer.valueOf(stringIndexes[i]);

		    }
		}

	    }
	}

	return resultIndexes;
    }

    /**
     * An item persists only when its attribute's value equals the attribute's own name:
     * "persisting" for data and "persistingHeader" for headers.
     */
    public static boolean isPersistingData(IDataItem item, boolean header) {
	final boolean persisting;
	if (item == null) {
	    persisting = false;
	} else {
	    final String attr = header ? "persistingHeader" : "persisting";
	    IAttribute attribute = item.getAttribute(attr);
	    persisting = attribute != null && attr.equals(attribute.getStringValue());
	}
	return persisting;
    }

    /**
     * Header scalars are read as strings and data scalars as signed numbers, while arrays are read
     * whole. Values marked unsigned are converted after reading. Any read error gives null.
     */
    public static Object extractPersistingValue(final IDataItem item, final boolean header) {
	Object value = null;
	try {
	    if (item.isScalar()) {
		if (header) {
		    value = item == null ? null : item.readScalarString();
		} else {
		    value = AbstractCDMAReader.extractSignedNumber(item);
		}
	    } else {
		value = AbstractCDMAReader.extractArrayValue(item, item.getData(), false);
	    }
	    if (item.isUnsigned()) {
		value = UnsignedConverter.convertUnsigned(value);
	    }
	} catch (Exception e) {
	    value = null;
	}
	return value;
    }

    /**
     * Sorts one item into the data maps by its short name. The data mark wins over the header
     * mark, and only data items may add a "format". A null value is not stored, but its format
     * still is.
     */
    public static void checkPersistingData(Map<String, Object> xData, Map<String, String> xDataFormat,
	    Map<String, Object> xDataHeader, final IDataItem item) {
	if (isPersistingData(item, false)) {
	    Object value = extractPersistingValue(item, false);
	    if (value != null) {
		xData.put(item.getShortName(), value);
	    }
	    String format = getPersistingDataFormat(item);
	    if (format != null) {
		xDataFormat.put(item.getShortName(), format);
	    }
	} else if (isPersistingData(item, true)) {
	    Object value = extractPersistingValue(item, true);
	    if (value != null) {
		xDataHeader.put(item.getShortName(), value);
	    }
	}
    }

    /**
     * Applies checkPersistingData to each item. A null collection does nothing.
     */
    protected void fillPersistingData(Map<String, Object> xData, Map<String, String> xDataFormat,
	    Map<String, Object> xDataHeader, final Collection<IDataItem> items) {
	if (items != null) {
	    for (IDataItem item : items) {
		checkPersistingData(xData, xDataFormat, xDataHeader, item);
	    }
	}
    }

    /**
     * Builds an OperationData for an image operation group. The name and index come from the
     * group's short name, the image size and position from the "image" item, and the parameters
     * and results from the first calculator that recognizes the group. Scan context and persisting
     * data are added before the node is stored and the controller is told. A name without an
     * underscore, an empty group or an unrecognized group raises an ImportException.
     */
    protected void bufferImageOperation(final IGroup group, final String experiment, final String comment,
	    final String groupOrigin, final ExperimentData experimentData, final String path,
	    final Collection<String> persistingKeys) throws ImportException {
	String origin = groupOrigin;
	String nodeName;
	try {
	    // Restores encoded characters. For example, "img#_3___4_#_sum_5" becomes "img{3,4}_sum_5".
	    // The trailing 5 becomes index 5, "img{3,4}" becomes the image position, and "sum" becomes
	    // the operation name.
	    nodeName = group.getShortName().replace("_#", "}").replace("#_", "{").replace("___", ",");
	} catch (Exception e) {
	    nodeName = group.getShortName();
	}
	String operationName = nodeName;
	int idx = operationName.lastIndexOf('_');
	int index;
	if (idx > -1) {
	    try {
		index = Integer.parseInt(operationName.substring(idx + 1).trim());
		operationName = operationName.substring(0, idx);
		idx = operationName.indexOf('_');
	    } catch (Exception e) {
		index = -1;
	    }
	    String imagePosition = null;
	    // A bare position such as "img3" is wrapped as "img{3}". Without the "img" prefix, the
	    // position is taken later from the image item.
	    if (operationName.startsWith("img")) {
		imagePosition = nodeName.substring(0, idx);
		if (imagePosition.indexOf("{") < 0) {
		    StringBuilder imagePositionBuilder = new StringBuilder("img");
		    imagePositionBuilder.append("{");
		    imagePositionBuilder.append(imagePosition.substring("img".length()));
		    imagePositionBuilder.append("}");
		    imagePosition = imagePositionBuilder.toString();
		}
	    }
	    try {
		operationName = operationName.substring(idx + 1);
	    } catch (Exception e) {
		operationName = null;
		throw generateFileImportException();
	    }
	    Collection<IDataItem> items = group.getDataItemList();
	    if (items != null && !items.isEmpty()) {
		IDataItem imageItem = group.getDataItem("image");
		int[] imageSize = recoverImageSize(imageItem);
		// The exporter writes the image position as the "url" of the image item.
		if (imagePosition == null) {
		    imagePosition = NexusUtils.getStringValue(imageItem, "url");
		}
		if (origin == null) {
		    origin = NexusUtils.getStringValue(imageItem, "url");
		}
		if (!canceled) {
		    // recover parameters and results
		    String[] resultNames = null;
		    String[] parameterNames = null;
		    Object[] results = null;
		    Object[] parameters = null;
		    // A group with an "image" item is treated as a single-image operation, and that flag
		    // changes how "Q" and the calculator's values are read.
		    boolean singleImage = isSingleImageOperationGroup(group);
		    Object q = NexusUtils.extractArrayValue(group, "Q", singleImage);
		    // build operation Data
		    OperationManager operationManager = ObjectUtils.recoverObject(operationManagerReference);
		    if (operationManager != null && !canceled) {
			boolean unknown = true;
			Map<String, Object> xData = new LinkedHashMap<String, Object>();
			Map<String, String> xDataFormat = new HashMap<String, String>();
			Map<String, Object> xDataHeader = new HashMap<String, Object>();
			// Only the first calculator whose isMyOperationGroup accepts the group is used. An
			// empty operation name is replaced with the calculator's own name.
			for (IOperationCalculator calculator : operationManager.getOperationCalculators()) {
			    // use image operation calculator to compute operation data
			    if (!canceled && calculator.isMyOperationGroup(group)) {
				unknown = false;
				if (operationName == null || operationName.isEmpty()) {
				    operationName = calculator.getOperationName();
				}
				Object[][] parametersAndResults = calculator.recoverParametersAndResults(group, q,
					singleImage);
				// Expects {parameter names, parameters, result names, results}. Any other shape
				// leaves all four null, and the operation is still built.
				if (parametersAndResults != null && parametersAndResults.length == 4) {
				    parameterNames = (String[]) parametersAndResults[0];
				    parameters = parametersAndResults[1];
				    resultNames = (String[]) parametersAndResults[2];
				    results = parametersAndResults[3];
				}
				break;
			    }
			}
			if (canceled) {
			    // Nothing to do
			} else {
			    // No matching calculator means the operation type is unknown, so the file is
			    // rejected instead of creating a bare operation.
			    if (unknown) {
				throw generateFileImportException();
			    } else {
				int dimY;
				int dimX;
				if (imageSize == null) {
				    dimY = -1;
				    dimX = -1;
				} else {
				    dimY = imageSize[0];
				    dimX = imageSize[1];
				}
				if (!canceled) {
				    int[] stackShape = null;
				    Object xPositions = null;
				    double[] yPositions = null;
				    double energy = Double.NaN;
				    String detector = null;
				    String location = null;
				    if (experimentData != null) {
					stackShape = experimentData.getStackShape();
					xPositions = experimentData.getXPositions();
					yPositions = experimentData.getYPositions();
					energy = experimentData.getEnergy();
					detector = experimentData.getDetector();
					location = experimentData.getOrigin();
				    }
				    // Filled before the OperationData is built, so the persisting maps passed to
				    // it already hold every marked item of the group.
				    fillPersistingData(xData, xDataFormat, xDataHeader, items);
				    OperationData operationData = new OperationData(operationName, origin,
					    experiment, imagePosition, comment, dimX, dimY,
					    buildContext(group.getDataItem("mask"), group.getDataItem("mask_name"),
						    group.getDataItem("sector"), group.getDataItem("roi")),
					    stackShape, xPositions, yPositions, energy, detector, location,
					    parameters, parameterNames, xData, xDataFormat, xDataHeader);
				    if (index > -1) {
					operationData.setIndex(index);
				    }
				    operationData.setResultNames(resultNames);
				    // A single result is stored on its own instead of in a one-element array.
				    if (results != null && results.length == 1) {
					operationData.setResult(results[0]);
				    } else {
					operationData.setResult(results);
				    }
				    if (!canceled) {
					final OperationView operationView = getOperationView();
					OperationController operationController = getOperationController();
					if (operationView == null) {
					    canceled = true;
					} else if (!canceled) {
					    // The node is stored before the controller runs, so links resolved
					    // afterwards can find this operation.
					    operationNodes.put(path, operationView.bufferOperation(operationData));
					    if (persistingKeysManager != null) {
						persistingKeysManager.addKeys(xData.keySet().toArray(new String[xData.size()]));
					    }
					    if (operationController != null) {
						operationController.treatData(path, operationData);
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    } else {
		throw generateFileImportException();
	    }
	} else {
	    throw generateFileImportException();
	}
    }

    /**
     * Returns true only when the group has an "image" item. A null group returns false.
     */
    protected boolean isSingleImageOperationGroup(IGroup group) {
	boolean single;
	if (group == null) {
	    single = false;
	} else {
	    single = group.getDataItem("image") != null;
	}
	return single;
    }

    /**
     * Returns {dimY, dimX}, or null when the attributes are missing or unreadable.
     */
    protected int[] recoverImageSize(IDataItem imageItem) {
	int[] size = new int[2];
	if (!fillImageSize(size, imageItem, applicationId, messageManager)) {
	    size = null;
	}
	return size;
    }

    /**
     * Writes dimY to size[0] and dimX to size[1]. Returns false when the item or either attribute
     * is missing, and logs a warning only when reading a number fails. The size array must have at
     * least two slots.
     */
    public static boolean fillImageSize(int[] size, IDataItem imageItem, final String applicationId,
	    final MessageManager messageManager) {
	boolean sizeOk;
	if (imageItem == null) {
	    sizeOk = false;
	} else {
	    IAttribute yAttribute = imageItem.getAttribute("dimY");
	    IAttribute xAttribute = imageItem.getAttribute("dimX");
	    if (yAttribute == null || xAttribute == null) {
		sizeOk = false;
	    } else {
		try {
		    size[0] = yAttribute.getNumericValue().intValue();
		    size[1] = xAttribute.getNumericValue().intValue();
		    sizeOk = true;
		} catch (Exception e) {
		    sizeOk = false;
		    Logger.getLogger(applicationId).log(Level.WARNING,
			    String.format(messageManager.getMessage("ImPro.Data.Import.Error.Image.Size"),
				    imageItem.getName()),
			    e);
		}
	    }
	}
	return sizeOk;
    }

    /**
     * Builds a display text from the mask, sector and ROI values, which is read only when a mask
     * item exists. For mask "m1", sector "s" and ROI "a\nb", it gives " __ Mask:\tm1\n __
     * Sector:\ts\n __ Roi:\ta\n\tb" before FusionUtils trims it. The mask name from the "_name"
     * item overrides the mask item's "name".
     */
    public static String buildContext(IDataItem maskItem, IDataItem maskNameItem, IDataItem sectorItem,
	    IDataItem roiItem) {
	StringBuilder contextBuilder = new StringBuilder();
	if (maskItem != null) {
	    String maskName = NexusUtils.getStringValue(maskItem, "name");
	    if (maskNameItem != null) {
		String tmp = NexusUtils.getStringValue(maskNameItem, null);
		if (tmp != null) {
		    maskName = tmp;
		}
	    }
	    String sector = NexusUtils.getStringValue(sectorItem, null);
	    String roi = NexusUtils.getStringValue(roiItem, null);
	    if (maskName != null) {
		contextBuilder.append(" __ ");
		contextBuilder.append("Mask:\t");
		contextBuilder.append(maskName);
		contextBuilder.append("\n");
	    }
	    if (sector != null) {
		contextBuilder.append(" __ ");
		contextBuilder.append("Sector:\t");
		contextBuilder.append(sector);
		contextBuilder.append("\n");
	    }
	    if (roi != null) {
		contextBuilder.append(" __ ");
		contextBuilder.append("Roi:\t");
		contextBuilder.append(roi.trim().replace("\n", "\n\t"));
	    }
	}
	FusionUtils.trimContextBuilder(contextBuilder);
	return contextBuilder.toString();
    }

    /**
     * Zero until analyzeOperations has run, and again after cleanBuffer.
     */
    public int getOperationCount() {
	return operationCount;
    }

    public int getDataCount() {
	return dataCount;
    }

    /**
     * Returns the "format" attribute as a string, or null when it is absent or unreadable.
     */
    public static String getPersistingDataFormat(IDataItem item) {
	String format = null;
	if (item != null) {
	    IAttribute attribute = item.getAttribute("format");
	    if (attribute != null) {
		try {
		    format = attribute.getStringValue();
		} catch (Exception e) {
		    format = null;
		}
	    }
	}
	return format;
    }

    /**
     * Group kinds that decide which builder bufferOperation calls.
     */
    protected enum OperationType {

	OPERATION, MACRO, FIT, RESULT_CURVES;

    }

    /**
     * Immutable scan context shared by all operations of one experiment: stack shape, x positions
     * as a 1D or 2D double array, y positions, energy (NaN when unknown), detector and scan
     * origin. Arrays are returned exactly as they were stored.
     */
    protected class ExperimentData {

	private final int[] stackShape;
	private final Object xPositions;
	private final double[] yPositions;
	private final double energy;
	private final String detector;
	private final String origin;

	public ExperimentData(int[] stackShape, Object xPositions, double[] yPositions, double energy, String detector,
		String origin) {
	    super();
	    this.stackShape = stackShape;
	    this.xPositions = xPositions;
	    this.yPositions = yPositions;
	    this.energy = energy;
	    this.detector = detector;
	    this.origin = origin;
	}

	public int[] getStackShape() {
	    return stackShape;
	}

	public Object getXPositions() {
	    return xPositions;
	}

	public double[] getYPositions() {
	    return yPositions;
	}

	public double getEnergy() {
	    return energy;
	}

	public String getDetector() {
	    return detector;
	}

	public String getOrigin() {
	    return origin;
	}

    }

}
