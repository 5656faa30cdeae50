/*
 * Merges a flat list of spectrum elements into joined spectra, either averaged or summed, and
 * publishes them as the single result list. run passes the input list to mergeSpectra, which
 * groups each effective (intensity) element with the scale and error elements that follow it. The
 * group-level bufferTriplet sorts twoTheta/Q pairs, recovers one shared wavelength and stores
 * (scale, values, errors) triplets under an "effective(scale)" key through the array-level
 * bufferTriplet. A second pass then joins each key's triplets with
 * CalculationTools.joinSortedSpectra and rebuilds Q from the joined twoTheta where needed.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AMergeSpectra extends AbstractUserMacro {

	protected static final String OPEN_PARENTHESIS = "(";
	protected static final String CLOSE_PARENTHESIS = ")";
	protected static final String STR_ESPACE = " ";
	protected static final String BAD_SUFFIX = "/)Averaged";
	protected static final String GOOD_SUFFIX = ")Averaged";
	protected static final String TO_AVERAGE_DESCRIPTION = "Spectra to average";
	protected static final String TO_AVERAGE_SHORT_NAME = "A";
	protected static final String TO_AVERAGE_NAME = "Input";
	protected static final String AVERAGED_DESCRIPTION = "Averaged spectra";
	protected static final String AVERAGED_SHORT_NAME = "AS";
	protected static final String AVERAGED_NAME = "Averaged";
	protected static final String STEP_DESCRIPTION = "Custom step on x scale. Can be ignored.";
	protected static final String DEFAULT_OPERATION_NAME = "(Global)Averaged";

	/**
	 * Passed unchanged to every joinSortedSpectra call as its error and weighting options.
	 */
	protected boolean joinErrors;
	protected boolean useWeights;
	/**
	 * Scale name given to spectra whose group carries no scale element at all, paired with a
	 * generated index scale.
	 */
	protected final String defaultScaleName;

	protected AMergeSpectra(final String applicationId, final MessageManager messageManager,
			final UserMacrosManager userMacrosManager, final String defaultScaleName, final boolean joinErrors,
			final boolean useWeights, final boolean withChartBounds, final boolean hiddenParameter) {
		super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameter);
		this.joinErrors = joinErrors;
		this.useWeights = useWeights;
		this.defaultScaleName = defaultScaleName;
	}

	/**
	 * Leaves withChartBounds and hiddenParameter to the superclass's shorter constructor.
	 */
	protected AMergeSpectra(final String applicationId, final MessageManager messageManager,
			final UserMacrosManager userMacrosManager, final String defaultScaleName, final boolean joinErrors,
			final boolean useWeights) {
		super(applicationId, messageManager, userMacrosManager);
		this.joinErrors = joinErrors;
		this.useWeights = useWeights;
		this.defaultScaleName = defaultScaleName;
	}

	@Override
	protected void initParameters() throws MacroCompatibilityException {
		// The single input list built below becomes parameters[0], which run casts back without a
		// check.
		boolean[] keyFlags = new boolean[] { true, false };
		int[] indexesParametersToHide = new int[] { getHiddenParenmeterKey() };
		initializeParameters(keyFlags, null, indexesParametersToHide);
		MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge = new MacroInteractableList<>(
				TO_AVERAGE_DESCRIPTION, TO_AVERAGE_SHORT_NAME, TO_AVERAGE_NAME, MacroElementType.SPECTRUM_FLOAT);
		spectraToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());
		parameters = new MacroInteractable[] { spectraToMerge };
	}

	@Override
	protected void initResults() throws MacroCompatibilityException {
		MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = new MacroInteractableList<>(
				AVERAGED_DESCRIPTION, AVERAGED_SHORT_NAME, AVERAGED_NAME, MacroElementType.SPECTRUM_FLOAT);
		joinedSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());
		results = new MacroInteractable[] { joinedSpectra };
	}

	/**
	 * Relies on initParameters having placed the spectrum list at parameters[0].
	 */
	@Override
	public void run() throws MacroCompatibilityException {
		@SuppressWarnings("unchecked")
		MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0];
		averageSpectraToMerge(spectraToMerge);
	}

	/**
	 * Subclasses can override this hook to change how run merges, for example by calling
	 * mergeSpectra with summing on.
	 */
	protected void averageSpectraToMerge(final MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge)
			throws MacroCompatibilityException {
		mergeSpectra(spectraToMerge, false);
	}

	protected void mergeSpectra(final MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge,
			final boolean doSumInsteadOfAverage) throws MacroCompatibilityException {
		// A null input list skips all merging, so results[0] still receives an empty list.
		List<DoubleSpectrumMacroElement> spectra = spectraToMerge.getValue();
		List<DoubleSpectrumMacroElement> list = new ArrayList<>();
		if (spectra != null) {
			// Linked maps keep keys in first-seen order, so output elements follow input order and
			// a twoTheta key is usually handled before its Q key.
			Map<String, List<double[][]>> valueMap = new LinkedHashMap<>();
			List<DoubleSpectrumMacroElement[]> qOnlyCases = new ArrayList<>();
			List<DoubleSpectrumMacroElement[]> twoThetaOnlyCases = new ArrayList<>();
			List<DoubleSpectrumMacroElement[]> badCases = new ArrayList<>();
			Map<String, String> operationNameMap = new LinkedHashMap<>();
			Map<String, String[]> nameMap = new LinkedHashMap<>();
			DoubleSpectrumMacroElement lastEffective = null;
			// scale name -> scale element, for the current effective
			Map<String, DoubleSpectrumMacroElement> lastScales = new LinkedHashMap<>();
			DoubleSpectrumMacroElement lastError = null;
			double wavelength = Double.NaN;
			// An effective element closes the previous group and opens a new one; a scale element
			// is filed by its scale name, an error element replaces lastError, and any other
			// element is dropped. Elements seen before the first effective element are discarded
			// when it arrives, because bufferTriplet ignores a null effective.
			for (DoubleSpectrumMacroElement spectrum : spectra) {
				if (ImProUtils.isEffectiveElement(spectrum, operationManager)) {
					wavelength = bufferTriplet(lastEffective, lastError, lastScales, valueMap, operationNameMap,
							nameMap, twoThetaOnlyCases, qOnlyCases, badCases, wavelength);
					lastEffective = spectrum;
					lastError = null;
					lastScales.clear();
				} else {
					String name = ImProUtils.getScaleNameFromElement(spectrum, operationManager);
					if (name == null) {
						if (ImProUtils.isErrorElement(spectrum, operationManager)) {
							lastError = spectrum;
						}
					} else {
						lastScales.put(name, spectrum);
					}
				}
			}
			// Flushes the last group, which no later effective element would close.
			wavelength = bufferTriplet(lastEffective, lastError, lastScales, valueMap, operationNameMap, nameMap,
					twoThetaOnlyCases, qOnlyCases, badCases, wavelength);
			// Falls back to the acquisition wavelength only when no group had a twoTheta/Q pair
			// that gave a finite wavelength.
			if (Double.isNaN(wavelength) || Double.isInfinite(wavelength)) {
				wavelength = acquisitionDataManager.getWaveLength();
			}
			// Groups with twoTheta but no Q are only reported and never reach valueMap, so they
			// produce no output.
			for (DoubleSpectrumMacroElement[] toTreat : twoThetaOnlyCases) {
				Logger.getLogger(applicationId).log(
						Level.WARNING,
						String.format(
								messageManager.getMessage("ImPro.Macro.User.Merge.Error.Single.Theta"),
								getName(toTreat[0], false), getMacroName()));
			}
			for (DoubleSpectrumMacroElement[] toTreat : qOnlyCases) {
				// A Q-only group is merged on its own Q scale only for projection elements; index
				// length-1 is the error slot of the three-element array.
				lastEffective = toTreat[0];
				if (ImProUtils.isProjectionElement(lastEffective, operationManager)) {
					lastError = toTreat[toTreat.length - 1];
					DoubleSpectrumMacroElement qElement = toTreat[1];
					bufferTriplet(lastEffective, lastError, qElement, "Q", valueMap,
							operationNameMap, nameMap);
				} else {
					Logger.getLogger(applicationId).log(
							Level.WARNING,
							String.format(
									messageManager.getMessage("ImPro.Macro.User.Merge.Error.Single.Q"),
									getName(toTreat[0], false), getMacroName()));
				}
			}
			// Pairs whose wavelength could not be recovered get twoTheta rebuilt from Q with the
			// shared wavelength, so they join on the same grid as the others; a null Q drops the
			// group.
			for (DoubleSpectrumMacroElement[] toTreat : badCases) {
				lastEffective = toTreat[0];
				lastError = toTreat[toTreat.length - 1];
				DoubleSpectrumMacroElement qElement = toTreat[2];
				double[] q = getValue(qElement);
				double[] twoTheta = null;
				if (q == null) {
					twoTheta = null;
				} else {
					twoTheta = new double[q.length];
					for (int i = 0; i < q.length; i++) {
						twoTheta[i] = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(q[i], wavelength));
					}
					bufferTriplet(lastEffective, lastError, twoTheta, "twoTheta", valueMap,
							operationNameMap, nameMap);
					bufferTriplet(lastEffective, lastError, q, "Q", valueMap, operationNameMap,
							nameMap);
				}
			}
			lastEffective = null;
			lastError = null;
			lastScales.clear();
			twoThetaOnlyCases.clear();
			qOnlyCases.clear();
			badCases.clear();
			DoubleSpectrumMacroElement qElement;
			// The step stays NaN here and is handed to joinSortedSpectra as is.
			double step = Double.NaN;
			Map<String, DoubleSpectrumMacroElement> twoThetaMap = new HashMap<>();
			Map<String, DoubleSpectrumMacroElement> qMap = new HashMap<>();
			for (Map.Entry<String, List<double[][]>> entry : valueMap.entrySet()) {
				String key = entry.getKey();
				List<double[][]> triplets = entry.getValue();
				String[] names = nameMap.get(key);
				String operationName = operationNameMap.get(key);
				if ((names != null) && (operationName != null)) {
					// A name ending in "/)Averaged" loses the slash, as in "X(a/)Averaged" becoming
					// "X(a)Averaged".
					if (operationName.endsWith(BAD_SUFFIX)) {
						operationName = operationName.substring(0, operationName.length() - BAD_SUFFIX.length())
								+ GOOD_SUFFIX;
						operationNameMap.put(key, operationName);
					}
					String scaleName = names[0];
					// The joined result is read by the same indices as the buffered triplets: 0
					// scale, 1 values, 2 errors.
					if ("twoTheta".equals(scaleName)) {
						double[][] result = CalculationTools.joinSortedSpectra(step, joinErrors, useWeights,
								doSumInsteadOfAverage, triplets.toArray(new double[triplets.size()][][]));
						addElement(list, names, operationName, result, 1);
						addElement(list, names, operationName, result, 2);
						double[] value = getValue(result, 0);
						twoThetaMap.put(operationName,
								addElement(list, scaleName + operationName, value));
						// Fills any Q element that was deferred because its Q key came before this
						// twoTheta key.
						DoubleSpectrumMacroElement element = qMap.get(operationName);
						if (element != null) {
							adaptQElement(element, value, wavelength);
							list.add(element);
						}
					} else if ("Q".equals(scaleName)) {
						String name = names != null && names.length >= 2 ?
							names[1]
							:
							null;
						// Projection spectra are joined directly on Q. For the others, Q is
						// rebuilt from the joined twoTheta under the same operation name, so both
						// scales share one grid.
						if (ImProUtils.isProjectionElementName(name, operationManager)) {
							double[][] result = CalculationTools.joinSortedSpectra(step, joinErrors, useWeights,
									doSumInsteadOfAverage, triplets.toArray(new double[triplets.size()][][]));
							addElement(list, names, operationName, result, 1);
							addElement(list, names, operationName, result, 2);
							addElement(list, names, operationName, result, 0);
						} else {
							// Q is computed from the joined twoTheta scale
							qElement = createElement(list, scaleName + operationName, null);
							DoubleSpectrumMacroElement twoThetaElement = twoThetaMap.get(operationName);
							// Deferred until the matching twoTheta key is joined; a Q element
							// whose twoTheta never comes is not added to the output.
							if (twoThetaElement == null) {
								qMap.put(operationName, qElement);
							} else {
								adaptQElement(qElement, getValue(twoThetaElement), wavelength);
								list.add(qElement);
							}
						}
					} else {
						double[][] result = CalculationTools.joinSortedSpectra(step, joinErrors, useWeights,
								doSumInsteadOfAverage, triplets.toArray(new double[triplets.size()][][]));
						addElement(list, names, operationName, result, 1);
						addElement(list, names, operationName, result, 2);
						addElement(list, names, operationName, result, 0);
					}
				}
				// Each key's triplets are used once, so they are released right after joining.
				triplets.clear();
			}
			twoThetaMap.clear();
			qMap.clear();
			lastEffective = null;
			lastError = null;
			lastScales.clear();
			valueMap.clear();
			nameMap.clear();
			operationNameMap.clear();
		}
		@SuppressWarnings("unchecked")
		MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
		joinedSpectra.setValue(list);
	}

	/**
	 * Converts each twoTheta value from degrees to radians, then to Q with the given wavelength,
	 * and writes the array into the element; a null twoTheta leaves the element's value null.
	 */
	protected void adaptQElement(DoubleSpectrumMacroElement qElement, double[] twoTheta, double wavelength) {
		double[] convertedValue;
		if (twoTheta == null) {
			convertedValue = null;
		} else {
			convertedValue = new double[twoTheta.length];
			int index = 0;
			for (double val : twoTheta) {
				convertedValue[index++] = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(val), wavelength);
			}
		}
		qElement.setValue(convertedValue);
	}

	/**
	 * Flushes one effective group into the buffers and returns the wavelength, which is set from
	 * the first pair giving a finite one and kept unchanged after that. Does nothing when
	 * lastEffective is null.
	 */
	protected double bufferTriplet(DoubleSpectrumMacroElement lastEffective, DoubleSpectrumMacroElement lastError,
			Map<String, DoubleSpectrumMacroElement> lastScales, Map<String, List<double[][]>> valueMap,
			Map<String, String> operationNameMap, Map<String, String[]> nameMap,
			List<DoubleSpectrumMacroElement[]> twoThetaOnlyCases, List<DoubleSpectrumMacroElement[]> qOnlyCases,
			List<DoubleSpectrumMacroElement[]> badCases, double wavelength) {
		if (lastEffective != null) {
			// First we retrieve and remove twoThetaElement and qElement, and buffer them when possible.
			boolean empty = lastScales.isEmpty();
			DoubleSpectrumMacroElement twoThetaElement = lastScales.remove("twoTheta");
			DoubleSpectrumMacroElement qElement = lastScales.remove("Q");
			if (twoThetaElement == null) {
				if (qElement != null) {
					qOnlyCases.add(new DoubleSpectrumMacroElement[] { lastEffective, qElement, lastError });
				}
			} else {
				if (qElement == null) {
					twoThetaOnlyCases.add(new DoubleSpectrumMacroElement[] { lastEffective, twoThetaElement, lastError });
				} else {
					double[] twoTheta = (double[]) twoThetaElement.getValue();
					double[] q = (double[]) qElement.getValue();
					// A NaN or infinite recovered wavelength sends the whole pair to badCases, to
					// be converted later with the final wavelength.
					double currentWavelength = CalculationTools.recoverWaveLength(twoTheta, q, true);
					if (Double.isNaN(currentWavelength) || Double.isInfinite(currentWavelength)) {
						badCases.add(new DoubleSpectrumMacroElement[] { lastEffective, twoThetaElement, qElement,
								lastError });
					} else {
						// adapt twoTheta using q.
						if ((Double.isNaN(wavelength) || Double.isInfinite(wavelength))) {
							wavelength = currentWavelength;
						}
						// Allows a relative gap of 0.01%. With a shared 1.5406 and a current
						// 1.5410, the ratio is about 1.00026, so twoTheta is recomputed from Q at
						// 1.5406.
						if (currentWavelength != wavelength && (currentWavelength < wavelength * 0.9999
								|| currentWavelength > wavelength * 1.0001)) {
							twoTheta = new double[q.length];
							for (int i = 0; i < q.length; i++) {
								twoTheta[i] = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(q[i], wavelength));
							}
						}
						bufferTriplet(lastEffective, lastError, twoTheta, "twoTheta", valueMap,
								operationNameMap, nameMap);
						bufferTriplet(lastEffective, lastError, q, "Q", valueMap, operationNameMap,
								nameMap);
					}
				}
			}
			// if no scale was found, we add the "pure intensity" curve.
			if (empty) {
				double[] value = (double[]) lastEffective.getValue();
				if (value != null) {
					// Intensity with no scale is paired with an index scale of value.length points
					// built from 0.0 and 1.0 under defaultScaleName.
					bufferTriplet(lastEffective, lastError, NumberArrayUtils.buildArray(0.0, 1.0, value.length),
							defaultScaleName, valueMap, operationNameMap, nameMap);
				}
			} else {
				// Any scale other than twoTheta and Q is buffered as is, one triplet per scale
				// name.
				for (Map.Entry<String, DoubleSpectrumMacroElement> entry : lastScales.entrySet()) {
					bufferTriplet(lastEffective, lastError, entry.getValue(), entry.getKey(), valueMap, operationNameMap,
							nameMap);
				}
			}
		}
		return wavelength;
	}

	/**
	 * Reads the scale element's array and delegates to the array-level bufferTriplet.
	 */
	protected String bufferTriplet(DoubleSpectrumMacroElement lastEffective, DoubleSpectrumMacroElement lastError,
			DoubleSpectrumMacroElement scaleValue, String scaleName, Map<String, List<double[][]>> valueMap,
			Map<String, String> operationNameMap, Map<String, String[]> nameMap) {
		return bufferTriplet(lastEffective, lastError, getValue(scaleValue), scaleName, valueMap, operationNameMap,
				nameMap);
	}

	/**
	 * Subclasses can override these two hooks to change the fallback operation name and the suffix
	 * appended to experiment names.
	 */
	protected String getDefaultOperationName() {
		return DEFAULT_OPERATION_NAME;
	}

	protected String getNameExtension() {
		return "Averaged";
	}

	/**
	 * Appends one (scale, values, errors) triplet under the key "effectiveName(scaleName)" and
	 * records that key's operation name and names once. Returns the key.
	 */
	protected String bufferTriplet(DoubleSpectrumMacroElement lastEffective, DoubleSpectrumMacroElement lastError,
			double[] scaleValue, String scaleName, Map<String, List<double[][]>> valueMap,
			Map<String, String> operationNameMap, Map<String, String[]> nameMap) {
		String name = ImProUtils.getEffectiveNameFromElement(lastEffective, operationManager);
		StringBuilder builder = new StringBuilder(name);
		builder.append(OPEN_PARENTHESIS).append(scaleName).append(CLOSE_PARENTHESIS);
		double[][] triplet = new double[3][];
		triplet[0] = scaleValue;
		triplet[1] = getValue(lastEffective);
		triplet[2] = getValue(lastError);
		String key = builder.toString();
		addToMap(valueMap, key, triplet);
		String formerOperationName = operationNameMap.get(key);
		builder = new StringBuilder(ImProUtils.getExperimentNameFromElement(lastEffective, operationManager));
		builder.append(getNameExtension());
		String operationName = builder.toString();
		// When several experiments feed one key, the operation name shrinks to their common
		// prefix. For "run/a/img{1,2}Averaged" and "run/a/img{1,3}Averaged", the prefix
		// "run/a/img{1," keeps its "/", its all-numeric "img{" tail is cut, and the name becomes
		// "run/a/Averaged".
		if (formerOperationName == null) {
			operationNameMap.put(key, operationName);
		} else {
			int index = ImProUtils.indexOfFirstDifference(operationName, formerOperationName);
			if (index < operationName.length()) {
				// Once a key has fallen back to the default name it stays there.
				if (!getDefaultOperationName().equals(formerOperationName)) {
					operationName = operationName.substring(0, index);
					// Without a "/" past the first character no useful common part is left, so the
					// default "(Global)Averaged" is used.
					if (operationName.indexOf('/') <= 0) {
						operationName = getDefaultOperationName();
					} else {
						// drop a trailing "img{...}" part made only of numbers
						index = operationName.indexOf("img{");
						if (index > -1) {
							boolean shouldReplace = true;
							// Blank entries from split are skipped, so "img{1," counts as all
							// numeric; any entry that fails Long.parseLong keeps the img{ part.
							String[] tmp = operationName.substring(index + "img{".length()).split(",");
							for (String s : tmp) {
								s = s.trim();
								if (!s.isEmpty()) {
									try {
										Long.parseLong(s);
									} catch (Exception e) {
										shouldReplace = false;
										break;
									}
								}
							}
							if (shouldReplace) {
								operationName = operationName.substring(0, index);
							}
						}
						operationName = operationName + getNameExtension();
					}
					operationNameMap.put(key, operationName);
				}
			} else if (operationName.length() != formerOperationName.length()) {
				operationNameMap.put(key, operationName);
			}
		}
		// names holds the scale name, the effective name and the error name; an error name missing
		// in the first group is filled from a later group.
		String[] names = nameMap.get(key);
		if (names == null) {
			names = new String[3];
			names[0] = scaleName;
			names[1] = name;
			names[2] = ImProUtils.getErrorNameFromElement(lastError, operationManager);
			nameMap.put(key, names);
		} else if (names[2] == null) {
			names[2] = ImProUtils.getErrorNameFromElement(lastError, operationManager);
		}
		return key;
	}

	/**
	 * Narrows the return type of the superclass clone to AMergeSpectra.
	 */
	@Override
	public AMergeSpectra clone() {
		return (AMergeSpectra) super.clone();
	}
}
