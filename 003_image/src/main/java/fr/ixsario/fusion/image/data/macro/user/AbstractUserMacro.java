package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.data.macro.IPersitingRelativeToResultsMacro;
import fr.ixsario.fusion.data.macro.PersistingIndexesDelegate;
import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.IPamatersTarget;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class AbstractUserMacro extends AbstractRunnableMacro implements IAcquisitionDataTarget,
	IBoundsParameters, IHiddenParameters, IPersitingRelativeToResultsMacro, IUpdateParameters {

    protected static final String DEFAULT_EXPERIMENT_NAME = "(Global)";

    protected static final String IMAGE_SEPARATOR = "img{";

    protected static final String HIDDEN = "hidden";
    protected static final String BOUNDS = "bounds";

    protected static final boolean TRUE = true;
    protected static final boolean FALSE = false;

    protected static final int KEY_HIDE_PARAMETER = 0;

    protected IAcquisitionDataManager acquisitionDataManager;

    protected OperationManager operationManager;

    protected UserMacrosManager userMacrosManager;

    protected final String applicationId;
    protected final MessageManager messageManager;
    protected String currentScale;
    protected final String defaultScale;
    protected boolean withChartBounds;
    protected final PersistingIndexesDelegate persistingIndexesDelegate;
    protected boolean hiddenParameters;

    protected int[] indexesParametersToHide;

    public AbstractUserMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager) {
	// Defaults: initialization on, chart bounds off, parameters hidden.
	this(applicationId, messageManager, userMacrosManager, true, FALSE, true);
    }

    public AbstractUserMacro(String applicationId, MessageManager messageManager,
	    boolean initialization, boolean isBoundsParameters) {
	// Without a UserMacrosManager the defaults file cannot be read, so the file-based initialisers
	// fall back to the supplied values.
	this(applicationId, messageManager, null, initialization, isBoundsParameters, true);
    }

    public AbstractUserMacro(String applicationId, MessageManager messageManager,
	    UserMacrosManager userMacrosManager, boolean isBoundsParameters) {
	this(applicationId, messageManager, userMacrosManager, true, isBoundsParameters, true);
    }

    public AbstractUserMacro(String applicationId, MessageManager messageManager,
	    UserMacrosManager userMacrosManager, boolean isBoundsParameters, boolean hiddenParameters) {
	this(applicationId, messageManager, userMacrosManager, true, isBoundsParameters, hiddenParameters);
    }

    /**
     * The macro name is set before init() so initParameters and initResults can rely on it. init()
     * runs inside this constructor, before subclass field initializers have run. Subclasses that
     * need their own fields first should pass initialization as false and call init() later.
     */
    public AbstractUserMacro(String applicationId, MessageManager messageManager,
	    UserMacrosManager userMacrosManager, boolean initialization, boolean isBoundsParameters,
	    boolean hiddenParameters) {
	super(null);
	this.applicationId = applicationId;
	this.messageManager = messageManager;
	this.userMacrosManager = userMacrosManager;
	defaultScale = this.messageManager.getMessage("ImPro.View.Mode.Index.Text");
	macro = getMacroName();
	withChartBounds = isBoundsParameters;
	this.hiddenParameters = hiddenParameters;
	this.acquisitionDataManager = null;
	persistingIndexesDelegate = new PersistingIndexesDelegate();
	if (initialization) {
	    init();
	}
    }

    /**
     * Failures are logged, not rethrown, so the macro still exists with whatever parameters were
     * set before the failure.
     */
    protected final void init() {
	try {
	    initParameters();
	    initResults();
	} catch (Exception e) {
	    Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to initialize " + getMacroName(), e);
	}
    }

    public OperationManager getOperationManager() {
	return operationManager;
    }

    public void setOperationManager(OperationManager operationManager) {
	this.operationManager = operationManager;
    }

    public UserMacrosManager getUserMacrosManager() {
	return userMacrosManager;
    }

    protected abstract void initParameters() throws MacroCompatibilityException;

    protected abstract void initResults() throws MacroCompatibilityException;

    /**
     * récupération dynamiquement du nom de la macro
     * 
     * @return
     */
    protected final String getMacroName() {
	// A null or blank name from buildMacroName falls back to the simple class name.
	String name = buildMacroName();
	if ((name == null) || name.trim().isEmpty()) {
	    name = buildDefaultMacroName();
	}
	return name;
    }

    protected String buildMacroName() {
	return buildDefaultMacroName();
    }

    protected final String buildDefaultMacroName() {
	return getClass().getSimpleName();
    }

    public final boolean isPersistingRelativeToResults() {
	return persistingIndexesDelegate.isPersistingRelativeToResults();
    }

    public final int getPersistingIndex(IMacroElement<?> element) {
	return persistingIndexesDelegate.getPersistingIndex(element);
    }

    public final int getPersistingInputIndex(IMacroElement<?> element) {
	return persistingIndexesDelegate.getPersistingInputIndex(element);
    }

    public final int getPersistingIndexesCount() {
	return persistingIndexesDelegate.getPersistingIndexesCount();
    }

    public void addMediator(Mediator<?> mediator) {
	// nothing by default
    }

    public void removeMediator(Mediator<?> mediator) {
	// nothing by default
    }

    public void acquisitionDataChanged(AcquisitionDataEvent event) {
	// nothing by default
    }

    @Override
    public boolean isHiddenParameters() {
	return hiddenParameters;
    }

    @Override
    public void setIndexesParametersToHide(int[] index) {
	indexesParametersToHide = index;
    }

    @Override
    public int[] getIndexesParametersToHide() {
	return indexesParametersToHide;
    }

    @Override
    public boolean isChartBoundsParameters() {
	return withChartBounds;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
	// nothing by default
	return null;
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
	// nothing by default
	return null;
    }

    /**
     * Listener registration follows the manager. Setting the same manager again does nothing.
     * Setting null detaches from the previous manager.
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
	if (this.acquisitionDataManager != acquisitionDataManager) {
	    if (this.acquisitionDataManager != null) {
		this.acquisitionDataManager.removeAcquisitionDataListener(this);
	    }
	    this.acquisitionDataManager = acquisitionDataManager;
	    if (this.acquisitionDataManager != null) {
		this.acquisitionDataManager.addAcquisitionDataListener(this);
	    }
	}
    }

    public void setCurrentScale(String name) {
	currentScale = name;
    }

    /**
     * A null result gives null; otherwise index must be within result.
     */
    protected double[] getValue(double[][] result, int index) {
	return result == null ? null : result[index];
    }

    protected DoubleSpectrumMacroElement addElement(List<DoubleSpectrumMacroElement> list, String[] names,
	    String operationName, double[][] result, int index) {
	DoubleSpectrumMacroElement element = null;
	String name = names[index];
	// A null name adds nothing and returns null.
	if (name != null) {
	    element = addElement(list, name + operationName, getValue(result, index));
	}
	return element;
    }

    protected DoubleSpectrumMacroElement addElement(List<DoubleSpectrumMacroElement> list, String name, double[] value) {
	DoubleSpectrumMacroElement element = createElement(list, name, value);
	list.add(element);
	return element;
    }

    protected DoubleSpectrumMacroElement createElement(List<DoubleSpectrumMacroElement> list, String name, double[] value) {
	DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
	element.setName(name);
	element.setValue(value);
	return element;
    }

    protected double[] getValue(DoubleSpectrumMacroElement element) {
	return element == null ? null : (double[]) element.getValue();
    }

    protected String getName(DoubleSpectrumMacroElement element, boolean nullAllowed) {
	String name = element == null ? null : element.getName();
	if ((name == null) && (!nullAllowed)) {
	    name = "";
	}
	return name;
    }

    /**
     * The list for a key is created on first use.
     */
    protected <U, V extends U> void addToMap(Map<String, List<U>> map, String key, V value) {
	List<U> list = map.get(key);
	if (list == null) {
	    list = new ArrayList<U>();
	    map.put(key, list);
	}
	list.add(value);
    }

    /**
     * Turns the bounds into a pair of indexes written to minMaxIndexes[0] and [1]. The caller only
     * sees these indexes if it passes an array of length 2 or more. Otherwise a local array is
     * filled and only the return value reaches the caller.
     */
    protected boolean computeMinMax(int[] minMaxIndexes, double[] xSpectrum, double minValue, double maxValue) {
	int minIndex, maxIndex;
	boolean usableBounds;
	if ((minMaxIndexes == null) || (minMaxIndexes.length < 2)) {
	    minMaxIndexes = new int[2];
	}
	// With the default scale, the bounds are indexes already. A NaN minimum gives 0. A NaN maximum
	// gives the last index, or Integer.MAX_VALUE when there is no X spectrum.
	if (isDefaultScale()) {
	    // use indexes as data
	    minIndex = Double.isNaN(minValue) ? 0 : (int) minValue;
	    if (Double.isNaN(maxValue)) {
		maxIndex = xSpectrum == null ? Integer.MAX_VALUE : xSpectrum.length - 1;
	    } else {
		maxIndex = (int) maxValue;
	    }
	    usableBounds = true;
	} else {
	    // Use X scale
	    if (xSpectrum == null) {
		// We can't notify minimum and maximum values, as current scale is not
		// the default one, and no X scale has been found.
		usableBounds = false;
		minIndex = -1;
		maxIndex = -1;
	    } else {
		// store the minimum and maximum indexes.
		// compute minimum
		if (Double.isNaN(minValue)) {
		    minIndex = 0;
		} else {
		    minIndex = CalculationTools.getClosestIndexToSuperiorValue(xSpectrum, minValue);
		}
		// compute maximum
		if (Double.isNaN(maxValue)) {
		    maxIndex = xSpectrum.length - 1;
		} else {
		    maxIndex = CalculationTools.getClosestIndexToInferiorValue(xSpectrum, maxValue);
		}
		// A negative index from either lookup marks the bounds as unusable, though both indexes
		// are still stored.
		usableBounds = (minIndex >= 0) && (maxIndex >= 0);
	    }
	}
	minMaxIndexes[0] = minIndex;
	minMaxIndexes[1] = maxIndex;
	return usableBounds;
    }

    protected boolean isDefaultScale() {
	// A null currentScale counts as the default index scale.
	return (currentScale == null) || currentScale.equals(defaultScale);
    }

    /**
     * Classifies one result against the last effective result received so far, so elements must
     * arrive in output order. An error element becomes that result's sigma only if none is
     * recorded yet, so the first one wins. Scale elements are appended to its list. Elements
     * before any effective result get an index only. Returns the next index to use.
     */
    protected int bufferSpectrum(DoubleSpectrumMacroElement element, List<DoubleSpectrumMacroElement> effectiveElements,
	    Map<DoubleSpectrumMacroElement, DoubleSpectrumMacroElement> sigmaMap,
	    Map<DoubleSpectrumMacroElement, List<DoubleSpectrumMacroElement>> scalesMap,
	    Map<IMacroElement<?>, Integer> indexMap, int index) {
	String effectiveName = ImProUtils.getEffectiveNameFromElement(element, operationManager);
	if (effectiveName != null) {
	    // effective name: effective result
	    effectiveElements.add(element);
	} else if (!effectiveElements.isEmpty()) {
	    // we have received an effective result before
	    DoubleSpectrumMacroElement lastEffective = effectiveElements.get(effectiveElements.size() - 1);
	    if (ImProUtils.isErrorElement(element, operationManager)) {
		// there may be a sigma result
		DoubleSpectrumMacroElement additionalResults = sigmaMap.get(lastEffective);
		if (additionalResults == null) {
		    sigmaMap.put(lastEffective, element);
		}
	    } else {
		// we may have received a scale result
		String scale = ImProUtils.getScaleNameFromElement(element, operationManager);
		if (scale != null) {
		    // there may be a scale result
		    List<DoubleSpectrumMacroElement> scales = scalesMap.get(lastEffective);
		    if (scales == null) {
			scales = new ArrayList<DoubleSpectrumMacroElement>();
			scales.add(element);
			scalesMap.put(lastEffective, scales);
		    } else {
			scales.add(element);
		    }
		}
	    }
	}
	// Post-increment: the element keeps the current index and the caller gets index + 1 for the
	// next element.
	indexMap.put(element, index++);
	return index;
    }

    protected int getIndex(Integer value) {
	return (value == null ? -1 : value.intValue());
    }

    /**
     * Returns the first scale whose name equals currentScale, with its position in the list. When
     * none matches, the spectrum is null and the index is size - 1. For a null or empty list the
     * index is -1.
     */
    protected IndexedSpectrum getCurrentSelectedScale(List<DoubleSpectrumMacroElement> scalesArray) {
	int index;

	double[] spectrum = null;
	index = -1;
	if (scalesArray != null) {
	    String scaleName;
	    for (DoubleSpectrumMacroElement scale : scalesArray) {
		index++;
		scaleName = ImProUtils.getScaleNameFromElement(scale, operationManager);
		if ((scaleName != null) && scaleName.equals(currentScale)) {
		    spectrum = (double[]) scale.getValue();
		    break;
		}
	    }
	}
	return new IndexedSpectrum(spectrum, index);
    }

    protected String getErrorTitle() {
	return String.format(messageManager.getMessage("ImPro.Macro.User.Error"), getMacroName());
    }

    protected String getWarningTitle() {
	return String.format(messageManager.getMessage("ImPro.Macro.User.Warning"), getMacroName());
    }

    /**
     * Transforme la valeur de type String en booléee
     * 
     * @param value : propriété à transformer
     * @return une valeur de type boolean (soit true soit false)
     */
    private Boolean transformToBooleanValue(String value) throws MacroCompatibilityException {
	// Null or empty text gives null rather than false. Boolean.valueOf maps any text other than
	// "true" (ignoring case) to false.
	Boolean result = null;
	if ((value != null) && (!value.isEmpty())) {
	    try {
		result = Boolean.valueOf(value);
	    } catch (Exception e) {
		throw new MacroCompatibilityException("Bad formatted string value", e);
	    }
	}
	return result;
    }

    /**
     * Récupération des propriétés d'une macro sauvegardées dans un fichier de propriétés
     * 
     * @param macro : nom de la macro dont on souhaite récupérer les propriétés
     * @param size : taille du tableau de double contenant les paramètres de la macro
     * @return un tableau de double contenant les paramètres de la macro
     * @throws MacroCompatibilityException : exception soulevé si les paramètres de la macro dans le fichier sont
     *             manquants ou ne sont pas sous le bon format
     */
    protected double[] getDoubleParametersMacro(String macro, int size) throws MacroCompatibilityException {
	double[] tabDefaultParam = null;
	Collection<String> listDefaultParameters = getDefaultParametersMacro(macro);
	if ((listDefaultParameters != null) && (!listDefaultParameters.isEmpty())
		&& listDefaultParameters.size() >= size) {
	    tabDefaultParam = new double[size];
	    int index = 0;
	    double value;
	    String strValue;
	    Iterator<String> iter = listDefaultParameters.iterator();
	    while (iter.hasNext()) {
		strValue = iter.next();
		// Flags do not take a slot, so index counts numeric entries only.
		if (!strValue.contains("true") && !strValue.contains("false")) {
		    value = transformToDoubleValue(strValue.trim(), macro);
		    if (index < size) {
			tabDefaultParam[index] = value;
		    }
		    index++;
		}
	    }
	    if (index != size) {
		throw new MacroCompatibilityException("Failed to initialize parameters macro with defaults properties : "
			+ macro);
	    }
	} else {
	    throw new MacroCompatibilityException("Failed to initialize parameters macro with defaults properties : "
		    + macro);
	}
	return tabDefaultParam;
    }

    /**
     * Récupération des propriétés d'une macro sauvegardées dans un fichier de propriétés
     * 
     * @param macro : nom de la macro dont on souhaite récupérer les propriétés
     * @param size : taille du tableau de float contenant les paramètres de la macro
     * @return un tableau de float contenant les paramètres de la macro
     * @throws MacroCompatibilityException : exception soulevé si les paramètres de la macro dans le fichier sont
     *             manquants ou ne sont pas sous le bon format
     */
    protected float[] getFloatParametersMacro(String macro, int size) throws MacroCompatibilityException {
	float[] tabDefaultParam = null;
	Collection<String> listDefaultParameters = getDefaultParametersMacro(macro);
	if ((listDefaultParameters != null) && (!listDefaultParameters.isEmpty())
		&& listDefaultParameters.size() >= size) {
	    tabDefaultParam = new float[size];
	    int index = 0;
	    float value;
	    String strValue;
	    Iterator<String> iter = listDefaultParameters.iterator();
	    while (iter.hasNext()) {
		strValue = iter.next();
		if (!strValue.contains("true") && !strValue.contains("false")) {
		    try {
			value = transformToFloatValue(strValue.trim(), macro);
			if (index < size) {
			    tabDefaultParam[index] = value;
			}
			index++;
		    } catch (MacroCompatibilityException e) {
			// On failure the exception propagates, so a partly filled array is never returned.
			tabDefaultParam = null;
			throw e;
		    }
		}
	    }
	    if (index != size) {
		throw new MacroCompatibilityException("Failed to initialize parameters macro with defaults properties : "
			+ macro);
	    }
	} else {
	    throw new MacroCompatibilityException("Failed to initialize parameters macro with defaults properties : "
		    + macro);
	}
	return tabDefaultParam;
    }

    /**
     * Génère l'exception dans le cas où la valeur de la propriété est mal formatée
     * 
     * @param value : la valeur de la propriété qui est mal formatée
     * @param macro : l'intitulé de la macro dont on souhaite récupérer la propriété
     * @param e : la cause éventuelle
     * @return Une MacroCompatibilityException
     */
    protected MacroCompatibilityException generateValueToFormatException(String value, String macro, Exception e) {
	String message = macro == null ? "Bad formatted string value"
		: "Bad formatted string value of parameter macro : " + macro;
	MacroCompatibilityException exception;
	if (e == null) {
	    exception = new MacroCompatibilityException(message);
	} else {
	    exception = new MacroCompatibilityException(message, e);
	}
	return exception;
    }

    /**
     * Transforme la valeur de type String en double
     * 
     * @param value : propriété à transformer
     * @return un double
     * @throw MacroCompatibilityException
     */
    private double transformToDoubleValue(String value, String macro) throws MacroCompatibilityException {
	// Null or empty text throws, so NaN is never returned.
	double result = Double.NaN;
	if ((value != null) && (!value.isEmpty())) {
	    try {
		result = Double.parseDouble(value);
	    } catch (Exception e) {
		throw generateValueToFormatException(value, macro, e);
	    }
	} else {
	    throw generateValueToFormatException(value, macro, null);
	}
	return result;
    }

    /**
     * Transforme la valeur de type String en float
     * 
     * @param value : propriété à transformer
     * @param macro : l'intitulé de la macro dont on souhaite récupérer la propriété
     * @return un float
     * @throw MacroCompatibilityException
     */
    private float transformToFloatValue(String value, String macro) throws MacroCompatibilityException {
	float result = Float.NaN;
	if ((value != null) && (!value.isEmpty())) {
	    try {
		result = Float.parseFloat(value);
	    } catch (Exception e) {
		throw generateValueToFormatException(value, macro, e);
	    }
	} else {
	    throw generateValueToFormatException(value, macro, null);
	}
	return result;
    }

    /**
     * Récupération de la liste des propriétés d'une macro à partir d'un fichier de paramètres par défaut
     * 
     * @param userMacro :l'intitulé de la macro dont on souhaite récupérer la propriétés
     * @return une collection de la liste des paramètres récupérer dans le fichier de propriété par défaut
     */
    private Collection<String> getDefaultParametersMacro(String userMacro) {
	Collection<String> parameters = null;
	if (userMacro != null && !userMacro.isEmpty()) {
	    IPamatersTarget macroManager = getUserMacrosManager();
	    if (macroManager != null) {
		parameters = macroManager.getDefaultParameters(userMacro);
	    }
	}
	return parameters;
    }

    /**
     * Construction de l'échelle des x de la macro à partir du ou des spectres d'entrée transmis
     * 
     * @param inputSpectra
     * @return un tableau de double contenant les entiers (de 0 à n) représentant l'échelle en x. Vérifier si la
     *         complexité est raisonnable selon la taille de n
     */
    protected double[] buildIndexScale(List<DoubleSpectrumMacroElement> inputSpectra) {
	double[] result = null;
	if (inputSpectra != null) {
	    double[] scale;
	    for (DoubleSpectrumMacroElement spectrum : inputSpectra) {
		if (ImProUtils.getScaleNameFromElement(spectrum, operationManager) != null) {
		    scale = spectrum.getValue();
		    if (scale != null) {
			int size = scale.length;
			result = new double[size];

			// création de l'échelle en x avec un index pour l'abscisse en X
			for (int i = 0; i < size; i++) {
			    result[i] = i;
			}
			break;
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Modifie la valeur de la propriété d'une macro (ici la valeur des bornes du chart)
     * 
     * @param parameter : récupération de l'intéractable au niveau du model (MacroInteractable<?>)
     * @param newValue : récupération de la nouvelle valeur que l'on souhaite affecter à la propriété de la macro
     * @param nameElement
     * @return true si la propriété a été modifié ( false si la modification a échouée ou bien parce que la nouvelle
     *         valeur est la même que la précédente)
     */
    public boolean updateMacroInteractable(MacroInteractable<?> parameter, Double newValue, String nameElement) {
	boolean updateParam = false;
	DoubleScalarMacroElement dsme;

	if ((parameter != null) && (parameter instanceof MacroInteractableSingle)
		&& (parameter.getExpectedElementType() == MacroElementType.SCALAR_FLOAT)) {
	    dsme = (DoubleScalarMacroElement) parameter.getValue();
	    if (dsme != null) {
		Double value = dsme.getValue();
		if ((value == null) ? (newValue != null) : !value.equals(newValue)) {
		    dsme.setValue(newValue);
		    updateParam = true;
		}
	    } else if (nameElement != null) {
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> adapted = (MacroInteractableSingle<DoubleScalarMacroElement>) parameter;
		dsme = new DoubleScalarMacroElement();
		dsme.setName(nameElement);
		dsme.setValue(newValue);
		try {
		    adapted.setValue(dsme);
		    updateParam = true;
		} catch (MacroCompatibilityException e) {
		    // When Scalar is not accepted, nothing can be done.
		}
	    }
	}
	return updateParam;
    }

    protected <T> T initialize(T NumberParameters) {
	T val = null;
	if ((NumberParameters instanceof Float[]) || (NumberParameters instanceof Double[])) {
	}
	return val;
    }

    /**
     * boolParameters needs at least two slots: slot 0 holds the hidden flag and slot 1 holds the
     * chart-bounds flag. Both are seeded from the current fields and may be overridden by the
     * defaults file. File numbers replace numberParameters only when they parse and have the same
     * length. Only float[] and double[] are handled; any other type returns null.
     */
    protected <T> T initializeParameters(boolean[] boolParameters, T numberParameters, int[] IndexesToHide) {
	T tabDefaultParam = null;

	// conversion des parametres booleans
	Map<String, Boolean> mapParameters = new HashMap<String, Boolean>();
	if (boolParameters != null) {
	    boolParameters[KEY_HIDE_PARAMETER] = isHiddenParameters();
	    boolParameters[1] = isChartBoundsParameters();
	    mapParameters.put(HIDDEN, boolParameters[KEY_HIDE_PARAMETER]);
	    mapParameters.put(BOUNDS, boolParameters[1]);
	    try {
		// If reading fails, the catch below puts back the seeds taken from the fields, so the
		// flags keep their current values.
		getFileBooleanParametersMacro(buildMacroName(), mapParameters);
	    } catch (MacroCompatibilityException e) {
		mapParameters.put(HIDDEN, boolParameters[KEY_HIDE_PARAMETER]);
		mapParameters.put(BOUNDS, boolParameters[1]);
	    }
	    Boolean tmp = mapParameters.get(HIDDEN);
	    if (tmp != null) {
		hiddenParameters = tmp;
	    }
	    tmp = mapParameters.get(BOUNDS);
	    if (tmp != null) {
		withChartBounds = tmp;
	    }
	}
	// Set even when boolParameters is null.
	setIndexesParametersToHide(IndexesToHide);

	// conversion des parametres numbers
	if (numberParameters instanceof float[]) {
	    float[] tmp = (float[]) numberParameters;
	    try {
		getFloatParametersMacro(buildMacroName(), tmp.length);
		tabDefaultParam = (T) getFloatParametersMacro(buildMacroName(), tmp.length);
		if (tabDefaultParam == null || Array.getLength(tabDefaultParam) != tmp.length) {
		    tabDefaultParam = numberParameters;
		}
	    } catch (MacroCompatibilityException e) {
		tabDefaultParam = numberParameters;
	    }

	} else if (numberParameters instanceof double[]) {
	    double[] tmp = (double[]) numberParameters;
	    try {
		tabDefaultParam = (T) getDoubleParametersMacro(buildMacroName(), tmp.length);
		if (tabDefaultParam == null || Array.getLength(tabDefaultParam) != tmp.length) {
		    tabDefaultParam = numberParameters;
		}
	    } catch (MacroCompatibilityException e) {
		tabDefaultParam = numberParameters;
	    }
	}

	return tabDefaultParam;
    }

    /**
     * Reads the boolean entries of the defaults, shaped as key, one separator character, then
     * "true" or "false". For example, "bounds=false" sets BOUNDS to false. An entry updates only
     * the first key it matches, ignoring case. Entries without either word are skipped. Throws
     * when there are no defaults or the map is null.
     */
    protected void getFileBooleanParametersMacro(String macro, Map<String, Boolean> mapParameters)
	    throws MacroCompatibilityException {
	Collection<String> listDefaultParameters = getDefaultParametersMacro(macro);
	if ((listDefaultParameters != null) && (!listDefaultParameters.isEmpty()) && (mapParameters != null)) {
	    Boolean value;
	    Set<String> setKeys = mapParameters.keySet();
	    String strValue;
	    Iterator<String> iteratorParameter = listDefaultParameters.iterator();
	    while (iteratorParameter.hasNext()) {
		strValue = iteratorParameter.next();
		if (strValue.contains("true") || strValue.contains("false")) {
		    Iterator<String> i = setKeys.iterator();
		    while (i.hasNext()) {
			String key = i.next();
			value = getBooleanValueOfFctParameters(key, strValue);
			if (value != null) {
			    mapParameters.put(key, value);
			    break;
			}
		    }
		}
	    }
	} else {
	    throw new MacroCompatibilityException("Failed to initialize parameters macro with defaults properties : "
		    + macro);
	}
    }

    /**
     * Returns null when the text before the word differs from the key. An entry containing "true"
     * is always read as true, even if it also contains "false".
     */
    private Boolean getBooleanValueOfFctParameters(String key, String strValue) throws MacroCompatibilityException {
	Boolean value = null;
	String strKey;
	String sub;
	if (strValue != null && key != null) {
	    if (strValue.contains("true")) {
		int beginIndex = strValue.indexOf("true");
		// Drops the single separator character before the value, so "hidden=true" gives "hidden".
		strKey = strValue.substring(0, beginIndex - 1);
		if (key.equalsIgnoreCase(strKey)) {
		    sub = strValue.substring(beginIndex, beginIndex + 4);
		    value = transformToBooleanValue(sub);
		}
	    } else if (strValue.contains("false")) {
		int beginIndex = strValue.indexOf("false");
		strKey = strValue.substring(0, beginIndex - 1);
		if (key.equalsIgnoreCase(strKey)) {
		    sub = strValue.substring(beginIndex, beginIndex + 5);
		    value = transformToBooleanValue(sub);
		}
	    }
	}
	return value;
    }

    @Override
    public boolean updateParameters() {
	return false;
    }

    protected int getHiddenParenmeterKey() {
	return KEY_HIDE_PARAMETER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<Integer, Collection<TreeNode>> getNodesFromSelection() {
	Map<Integer, Collection<TreeNode>> selectedNodes = new HashMap<Integer, Collection<TreeNode>>();
	UserMacrosManager manager = getUserMacrosManager();
	if (manager != null) {
	    OperationTree operationTree = manager.getOperationTree();
	    if (operationTree != null) {
		List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes();
		if ((nodes != null) && (!nodes.isEmpty())) {
		    Collection<TreeNode> collectionNodes = new ArrayList<TreeNode>(nodes);
		    selectedNodes.put(Integer.valueOf(getHiddenParenmeterKey()), collectionNodes);
		}
	    }
	}
	return selectedNodes;
    }
}
