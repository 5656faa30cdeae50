/*
 * Configures and runs a CleverAverage selection over HPLC sample spectra and publishes the
 * resulting fits through IFitMacro. initCleverSelectParameters builds eight interactables whose
 * positions form a contract: computeSelectedIndexes reads slots 1 to 7 in the same order,
 * substituting defaults for missing values. It then passes the scale, the spectrum groups and
 * these settings to CleverAverage.cleverSelectHPLCSampleTerFrames. The fits that call adds to
 * generatedFits are paired, in list order, with a per-group table of parameter indexes in
 * fitParameters, and the fit's Q range is stored in fitMinValue and fitMaxValue. run clears the
 * fit list and map before the inherited run, but the Q range is only overwritten by a successful
 * selection.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.data.macro.IFitMacro;
import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.BooleanScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.fit.CleverAverage;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link ACleverAverageMacro} adapted for user data-average with HPLC samples
 */
public class CleverAverageHPLCSampleBisBisMacro extends ACleverAverageMacro implements IFitMacro {

    protected static final String NAME = "CleverSelectHPLCSampleBisBis"; 
    /**
     * Appended to "CleverAverage" by buildMacroName, giving "CleverAverageHPLCSample".
     */
    protected static final String MACRO_SUFFIX = "HPLCSample";

    /**
     * Message key rather than text: every description below is the translated key from
     * messageManager, followed by this translated default-value label and the default itself.
     */
    protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    protected static final String MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Min.Description";
    protected static final double MIN_DEFAULT_VALUE = 0.01;

    protected static final String MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Max.Description";
    protected static final double MAX_DEFAULT_VALUE = 0.03;

    protected static final String RG_COEFFICIENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Rg.Coefficient.Description";
    protected static final String RG_COEFFICIENT_DISPLAY_NAME = "Rg_StdCoef : ";
    protected static final String RG_COEFFICIENT_SHORT_NAME = "RgStdCoef: ";
    protected static final double RG_COEFFICIENT_DEFAULT_VALUE = 2.0;

    protected static final String GUINIER_QMAX_FACTOR_DESCRIPTION = "ImPro.Image.Macro.User.Fit.ZoneQMaxFactor.Description";
    protected static final String GUINIER_QMAX_FACTOR_DISPLAY_NAME = "Guinier Zone QMax Factor : ";
    protected static final String GUINIER_QMAX_FACTOR_SHORT_NAME = "Guinier_Zone_Qmax_Factor: ";
    protected static final double GUINIER_QMAX_FACTOR_DEFAULT_VALUE = 1.1;

    protected static final String GUINIER_QMIN_FACTOR_DESCRIPTION = "ImPro.Image.Macro.User.Fit.ZoneQMinFactor.Description";
    protected static final String GUINIER_QMIN_FACTOR_DISPLAY_NAME = "Guinier Zone QMin Factor : ";
    protected static final String GUINIER_QMIN_FACTOR_SHORT_NAME = "Guinier_Zone_Qmin_Factor: ";
    protected static final double GUINIER_QMIN_FACTOR_DEFAULT_VALUE = 3.0;

    protected static final String AGGREGATE_FLUCTUATION_WINDOW_DESCRIPTION = "ImPro.Image.Macro.User.Fit.AggregateFluctuationWindow.Description";
    protected static final String AGGREGATE_FLUCTUATION_WINDOW_DISPLAY_NAME = " Aggregate fluctuation window : ";
    protected static final String AGGREGATE_FLUCTUATION_WINDOW_SHORT_NAME = "Aggregate_fluctuation_window: ";
    /**
     * Held as an int but placed in the double defaults array; computeSelectedIndexes reads the
     * entered value back as a Double and truncates it with intValue.
     */
    protected static final int AGGREGATE_FLUCTUATION_WINDOW_DEFAULT_VALUE = 0;
    
    protected static final String AUTO_Q_RANGE_DESCRIPTION = "ImPro.Image.Macro.User.Fit.AutoQRange.Description";
	protected static final String AUTO_Q_RANGE_DISPLAY_NAME = "Auto Q range";
	protected static final String AUTO_Q_RANGE_SHORT_NAME = "Auto_Q_Range";
    
    /**
     * Filled by the CleverAverage call during computeSelectedIndexes; its order is what
     * updateFitParameters relies on to match each fit with its spectrum group.
     */
    protected final List<AbstractRunnableFit> generatedFits = new ArrayList<AbstractRunnableFit>();
    /**
     * Maps each generated fit to its seven-slot table of parameter indexes. A ConcurrentHashMap
     * rejects null keys, which is why getParametersIndexForFit checks for a null fit first.
     */
    protected final Map<AbstractRunnableFit, int[][]> fitParameters = new ConcurrentHashMap<AbstractRunnableFit, int[][]>();
    /**
     * Q range of the last successful fit, NaN until one succeeds; shared by every fit of a run.
     */
    protected double fitMinValue, fitMaxValue;
    
    /**
     * Positions of the min and max interactables in the parameters array built by
     * initCleverSelectParameters; also written into the fit tables unless auto Q range is on.
     */
    protected final int indexOfMin;
    protected final int indexOfMax;

    /**
     * C'tor
     * @param applicationId The application id
     * @param messageManager The {@link MessageManager} to use to translate all macro-related messages
     * @param userMacrosManager Manager to the user macro
     */
    public CleverAverageHPLCSampleBisBisMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager, boolean withChartBounds) {
        // Delegates with hiddenParameters set to true.
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }

    public CleverAverageHPLCSampleBisBisMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
        super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameters);

        // Set appropriate indexes of min and max for zoom selection
        this.indexOfMin = 1;
        this.indexOfMax = 2;

        // Change name
        this.inputShortName = "CAHPLCSample";
        this.resultSuffix = "CAHPLCSample";
        // Appends to the name set by the superclass constructor instead of replacing it.
        this.resultName += "HPLCSample";
        
        // NaN marks that no fit has run yet; getScalarResultElements and the fit getters report it
        // as is until a selection succeeds.
        this.fitMinValue = Double.NaN; this.fitMaxValue = Double.NaN;
        
        this.displayFits = true;
    }

    @Override
    protected int getCleverAverageIndex() {
        return 5;
    }

    @Override
    protected String buildMacroName() {
        return ("CleverAverage" + MACRO_SUFFIX);
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        return this.parameters[indexOfMin];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        return this.parameters[indexOfMax];
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Clearing before the inherited run keeps fits and index tables from an earlier run out of
        // the new results.
        generatedFits.clear();
        fitParameters.clear();
        super.run();
    }
    
    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // Init default values
        double[] doubleParameters = {MIN_DEFAULT_VALUE, MAX_DEFAULT_VALUE, RG_COEFFICIENT_DEFAULT_VALUE, GUINIER_QMAX_FACTOR_DEFAULT_VALUE, GUINIER_QMIN_FACTOR_DEFAULT_VALUE, AGGREGATE_FLUCTUATION_WINDOW_DEFAULT_VALUE};
        boolean[] boolParameters = {true, false, true};
        int[] indexesParametersToHide = {0};
        // The six defaults are consumed from the returned array in the same order as
        // doubleParameters, one per builder below, so reordering either side mislabels the
        // defaults shown to the user.
        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters,
        		indexesParametersToHide);

        // Advanced once per numeric parameter, so it ends at 6 after the window parameter.
        int parameterIdx = 0;
        // Create a parameter for the min value used by fit
        StringBuilder aParamMinBuilder = new StringBuilder();
        aParamMinBuilder.append(messageManager.getMessage(MIN_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        // "min: " is the same short name that updateMacroName writes before the min value.
        MacroInteractableSingle<DoubleScalarMacroElement> minParameter =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamMinBuilder.toString(), "min: ", "Min : ", MacroElementType.SCALAR_FLOAT);

        // Create a parameter for the max value used by fit
        StringBuilder aParamMaxBuilder = new StringBuilder();
        aParamMaxBuilder.append(messageManager.getMessage(MAX_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> maxParameter =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamMaxBuilder.toString(), "max: ", "Max : ", MacroElementType.SCALAR_FLOAT);

        // Create a parameter for the percentage of the attempted Rg to keep
        StringBuilder aParamPercentBuilder = new StringBuilder();
        aParamPercentBuilder.append(messageManager.getMessage(RG_COEFFICIENT_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> percentParameter =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                        aParamPercentBuilder.toString(), RG_COEFFICIENT_SHORT_NAME, RG_COEFFICIENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Create a parameter for the coefficient to obtain the fit zone from the Guinier Qmax
        StringBuilder guinierZoneQmaxBuilder = new StringBuilder();
        guinierZoneQmaxBuilder.append(messageManager.getMessage(GUINIER_QMAX_FACTOR_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> guinierZoneQmaxParameter =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                guinierZoneQmaxBuilder.toString(), GUINIER_QMAX_FACTOR_SHORT_NAME, GUINIER_QMAX_FACTOR_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Create a parameter for the coefficient to obtain the fit zone from the Guinier Qmin
        StringBuilder guinierZoneQminBuilder = new StringBuilder();
        guinierZoneQminBuilder.append(messageManager.getMessage(GUINIER_QMIN_FACTOR_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> guinierZoneQminParameter =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                guinierZoneQminBuilder.toString(), GUINIER_QMIN_FACTOR_SHORT_NAME, GUINIER_QMIN_FACTOR_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
        
        // Create a parameter for the aggregate fluctuation window
        StringBuilder aggregateFluctuationWindowBuilder = new StringBuilder();
        aggregateFluctuationWindowBuilder.append(messageManager.getMessage(AGGREGATE_FLUCTUATION_WINDOW_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
        .append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> aggregateFluctuationWindow =
                new MacroInteractableSingle<DoubleScalarMacroElement>(
                		aggregateFluctuationWindowBuilder.toString(), AGGREGATE_FLUCTUATION_WINDOW_SHORT_NAME, AGGREGATE_FLUCTUATION_WINDOW_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
        
        StringBuilder autoQRangeBuilder = new StringBuilder();
        // The default shown here comes from the inherited doAutoQRange field, not from
        // tabDefaultParam.
        autoQRangeBuilder.append(messageManager.getMessage(AUTO_Q_RANGE_DESCRIPTION)).append(" ")
        .append(messageManager.getMessage(DEFAULT_VALUE))
        .append(Boolean.toString(this.doAutoQRange));

        MacroInteractableSingle<BooleanScalarMacroElement> doAutoQRange = new MacroInteractableSingle<BooleanScalarMacroElement>(
        		autoQRangeBuilder.toString(), AUTO_Q_RANGE_SHORT_NAME,
                AUTO_Q_RANGE_DISPLAY_NAME, MacroElementType.SCALAR_BOOLEAN);
        
        BooleanScalarMacroElement booleanMacro = new BooleanScalarMacroElement();
		// Pre-fills the checkbox with the current auto Q range state; the other parameters are
		// created without a value.
		booleanMacro.updateFromStringRepresentation(Boolean.toString(this.doAutoQRange));
        
        doAutoQRange.setValue(booleanMacro);

        // Slot order is relied on elsewhere: 0 spectra input, 1 min (indexOfMin), 2 max
        // (indexOfMax), 3 Rg coefficient, 4 Qmax factor, 5 Qmin factor, 6 fluctuation window, 7
        // auto Q range.
        return new MacroInteractable[] {createSpectraInputElement(),
        		minParameter, maxParameter, percentParameter,
        		guinierZoneQmaxParameter, guinierZoneQminParameter, aggregateFluctuationWindow, doAutoQRange};
    }

    @Override
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra) throws MacroCompatibilityException, FitException {
        // The single-flag overload is reached with displayFit false.
        return computeSelectedIndexes(usableScaleSpectrum, usableSpectra, false);
    }

    /**
     * Reads slots 1 to 7 of parameters, builds one seven-slot index table per spectrum group, runs
     * the HPLC sample selection and returns its indexes, or null when the calculation rejects its
     * input.
     */
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra, boolean displayFit) throws MacroCompatibilityException, FitException {
        int[] result = null;
        // Récupération des paramètres
        int parameterIdx = 1;
        int scaleIndex;
        double[] usableScale;
        // A missing scale spectrum leaves usableScale null, which leads to the exception below.
        if (usableScaleSpectrum == null) {
            scaleIndex = -1;
            usableScale = null;
        } else {
            scaleIndex = usableScaleSpectrum.getIndex();
            usableScale = usableScaleSpectrum.getSpectrum();
        }
        // Spectra are checked first, so when both inputs are missing the message is "Wrong spectra
        // input".
        if (usableScale == null || usableSpectra == null) {
        	if (usableSpectra == null) {
        		throw new MacroCompatibilityException("Wrong spectra input");
			}
        	if (usableScale == null) {
        		throw new MacroCompatibilityException("Selected Scale not found on input spectra");
			}
        } else {
            // A negative scale index yields the one-element table {index}; otherwise the table is
            // {0, index}, for example {0, 3} for scale index 3.
            int[] scaleParam = scaleIndex < 0 ? new int[] {scaleIndex} : new int[] {0, scaleIndex};
            
            MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            double minValue;
            // With no min entered, the first scale point is used, so the zone starts at the
            // scale's beginning.
            if (minMacroInteractable == null || minMacroInteractable.getValue() == null || minMacroInteractable.getValue().getValue() == null) {
            	int minIndex = 0;
            	minValue = usableScale[minIndex];
            } else {
            	minValue = (Double) minMacroInteractable.getValue().getValue();
            	CalculationTools.getClosestIndexToSuperiorValue(usableScale, minValue);
            }
            
            MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            double maxValue;
            if (maxMacroInteractable == null || maxMacroInteractable.getValue() == null || maxMacroInteractable.getValue().getValue() == null) {
            	// With no max entered, the last scale point is used, e.g. usableScale[99] for a
            	// 100-point scale.
            	int maxIndex = usableScale.length - 1;
            	maxValue = usableScale[maxIndex];
            } else {
            	maxValue = (Double) maxMacroInteractable.getValue().getValue();
            	CalculationTools.getClosestIndexToInferiorValue(usableScale, maxValue);
            }
            
            // rgCoef
            MacroInteractableSingle<DoubleScalarMacroElement> rgCoefMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            double rgCoef;
            if (rgCoefMacroInteractable == null || rgCoefMacroInteractable.getValue() == null || rgCoefMacroInteractable.getValue().getValue() == null) {
            	// Each numeric setting falls back to its declared default when the interactable or
            	// its value is absent.
            	rgCoef = RG_COEFFICIENT_DEFAULT_VALUE;
            } else {
            	rgCoef = (Double) rgCoefMacroInteractable.getValue().getValue();
            }
            
            // Qmax Factor
            MacroInteractableSingle<DoubleScalarMacroElement> qMaxFactorMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            double qMaxFactor;
            if (qMaxFactorMacroInteractable == null || qMaxFactorMacroInteractable.getValue() == null || qMaxFactorMacroInteractable.getValue().getValue() == null) {
            	qMaxFactor = GUINIER_QMAX_FACTOR_DEFAULT_VALUE;
            } else {
            	qMaxFactor = (Double) qMaxFactorMacroInteractable.getValue().getValue();
            }
            
            // Qmin Factor
            MacroInteractableSingle<DoubleScalarMacroElement> qMinFactorMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            double qMinFactor;
            if (qMinFactorMacroInteractable == null || qMinFactorMacroInteractable.getValue() == null || qMinFactorMacroInteractable.getValue().getValue() == null) {
            	qMinFactor = GUINIER_QMIN_FACTOR_DEFAULT_VALUE;
            } else {
            	qMinFactor = (Double) qMinFactorMacroInteractable.getValue().getValue();
            }
            
            MacroInteractableSingle<DoubleScalarMacroElement> windowFluctuationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>)parameters[parameterIdx++];
            int windowLength;
            if (windowFluctuationMacroInteractable == null || windowFluctuationMacroInteractable.getValue() == null || windowFluctuationMacroInteractable.getValue().getValue() == null) {
            	windowLength = AGGREGATE_FLUCTUATION_WINDOW_DEFAULT_VALUE;
            } else {
            	// Truncated toward zero: an entered 2.7 gives a window of 2 points.
            	windowLength = ((Double) windowFluctuationMacroInteractable.getValue().getValue()).intValue();
            }
            
            MacroInteractableSingle<BooleanScalarMacroElement> doAutoQRangeInteractable = (MacroInteractableSingle<BooleanScalarMacroElement>)parameters[parameterIdx++];
            // An absent value disables auto Q range, whatever the inherited doAutoQRange field
            // holds.
            boolean doAutoQRange = false;
            if (doAutoQRangeInteractable != null && doAutoQRangeInteractable.getValue() != null && doAutoQRangeInteractable.getValue().getValue() != null) {
            	doAutoQRange = (Boolean)doAutoQRangeInteractable.getValue().getValue();
            }

            int[] minParam;
            int[] maxParam;
            // on ne met pas de paramètre pour le calcul si l'option "Auto Q range" est cochée.
			minParam = new int[] {doAutoQRange ? -1 : indexOfMin};
			maxParam = new int[] {doAutoQRange ? -1 : indexOfMax};

            // Mettre à jour le nom de la macro
            updateMacroName(minValue, maxValue, rgCoef, qMaxFactor, qMinFactor);

            // Auto Q range is given both to the constructor and to the selection call below.
            CleverAverage ca = new CleverAverage(doAutoQRange);
            // Récupération des spectres à utiliser
            double[][][] spectraToUse = new double[usableSpectra.length][][];
            // Groups with a null spectrum array keep null entries here and in spectraToUse.
            String[][] spectraNameToUse = new String[usableSpectra.length][];
            // Seven slots per group: 0 scale, 1 and 5 spectra, 2 min, 3 max, 4 and 6 fixed at
            // {-1}. Slots 0, 2, 3, 4 and 6 share the same array instances across all groups.
            int[][][] fitParam = new int[usableSpectra.length][7][];
            int[] i0Param = new int[] {-1};
            int[] rgParam = new int[] {-1};
            for (int i = 0; i < usableSpectra.length; i++) {
                IndexedSpectrum[] spectrumArray = usableSpectra[i];
                // param is filled in place, so fitParam[i] receives these assignments directly.
                int[][] param = fitParam[i];
                param[0] = scaleParam;
                param[2] = minParam;
                param[3] = maxParam;
                param[4] = i0Param;
                param[6] = rgParam;
                // For a null group, slots 1 and 5 stay null while the shared slots are still set.
                if (spectrumArray != null) {
                    double[][] spectrumList = new double[spectrumArray.length][];
                    int[] spectrumIndexList = new int[spectrumArray.length];
                    String[] spectrumNameList = new String[spectrumArray.length];
                    for (int j = 0; j < spectrumArray.length; j++) {
                        int index;
                        IndexedSpectrum spectrum = spectrumArray[j];
                        // A null spectrum keeps a null entry in spectrumList, is recorded with
                        // index -1 and gets a null name.
                        if (spectrum == null) {
                            index = -1;
                        } else {
                            spectrumList[j] = spectrum.getSpectrum();
                            index = spectrum.getIndex();
                        }
                        int[] spectrumParam = new int[] {0, index};
                        // Slot 1 ends with the last even-position spectrum and slot 5 with the
                        // last odd-position one: a group with indexes 10, 11, 12, 13 gives {0, 12}
                        // and {0, 13}. A single-spectrum group leaves slot 5 null.
                        if (j % 2 == 0) {
                            param[1] = spectrumParam;
                        } else {
                            param[5] = spectrumParam;
                        }
                        spectrumIndexList[j] = index;
                        spectrumNameList[j] = spectrum == null ? null : spectrum.getName();
                    }
                    spectraToUse[i] = spectrumList;
                    spectraNameToUse[i] = spectrumNameList;
                }
            }
            try {
                // Note the argument order here is qMinFactor before qMaxFactor, the reverse of
                // updateMacroName.
                result = ca.cleverSelectHPLCSampleTerFrames(minValue, maxValue, rgCoef, qMinFactor, qMaxFactor,
                    usableScale, generatedFits, spectraNameToUse, doAutoQRange, windowLength, spectraToUse);

                // Only reached on success, so a failed calculation leaves the previous Q range in
                // place.
                this.fitMinValue = ca.getFit().getQMinValue();
                this.fitMaxValue = ca.getFit().getQMaxValue();
            } catch (CalculationInputException e) {
                // The failure is only printed; result stays null and execution continues.
                e.printStackTrace();
            }
            // Runs even after a failure, pairing whatever fits were added to generatedFits with
            // the tables.
            updateFitParameters(fitParam, ca.getFit());
        }

        return result;
    }

    /**
     * Updates the parameters of the generated fits
     * @param spectraIndexes An array that records all done spectra indexes
     * @param macro The {@link AbstractMacro} that performed the fit
     */
    private void updateFitParameters (int[][][] spectraIndexes, AbstractMacro macro)
    {
        // Fit number k receives spectraIndexes[k], so fits must be added one per group in group
        // order; more fits than groups makes the index run past the array and throw.
        if ((generatedFits != null) && (spectraIndexes != null))
        {
            int index = 0;
            for (AbstractRunnableFit myFit : generatedFits)
            {
                // Tables are stored by reference, so the shared slot arrays are common to every
                // stored entry.
                fitParameters.put(myFit, spectraIndexes[index]);
                index++;
            }
        }
    }

    /**
     * Retrieves an array of doubles stored in a {@link MacroInteractableSingle}
     * @param interactable The {@link MacroInteractableSingle} which contains a {@link DoubleSpectrumMacroElement}
     * @return An array of double, possibly <code>null</code>
     */
    protected double[] getDoubleValue (MacroInteractableSingle<DoubleSpectrumMacroElement> interactable)
    {
        // Null is returned both for a missing interactable and for a missing element.
        double[] value = null;
        if (interactable != null)
        {
            DoubleSpectrumMacroElement element = interactable.getValue();
            if (element != null)
            {
                value = (double[]) element.getValue();
            }
        }
        return value;
    }

    /**
     * Updates the name of the macro with the used parameters
     * @param minValue The minimal value of the selected zone
     * @param maxValue The maximal value of the selected zone
     * @param coefficient The Rg coefficient
     * @param qMaxFactor The Guinier zone Qmax factor
     * @param qMinFactor The Guinier zone Qmin factor
     */
    protected void updateMacroName (double minValue, double maxValue, double coefficient, double qMaxFactor, double qMinFactor)
    {
        // Builds on the current macro string, so the parameter text is appended to whatever macro
        // already holds. Example: min 0.01, max 0.03, defaults elsewhere give " min: 0.01 max:
        // 0.03 RgStdCoef: 2.0 Guinier_Zone_Qmax_Factor: 1.1 Guinier_Zone_Qmin_Factor: 3.0" added
        // to the end.
        StringBuilder sb = new StringBuilder(macro);

        sb.append(" ").append("min: ");
        sb.append(String.format("%s", minValue));

        sb.append(" ").append("max: ");
        sb.append(String.format("%s", maxValue));

        sb.append(" ").append(RG_COEFFICIENT_SHORT_NAME);
        sb.append(String.format("%s", coefficient));

        sb.append(" ").append(GUINIER_QMAX_FACTOR_SHORT_NAME);
        sb.append(String.format("%s", qMaxFactor));

        sb.append(" ").append(GUINIER_QMIN_FACTOR_SHORT_NAME);
        sb.append(String.format("%s", qMinFactor));

        macro = sb.toString();
    }

    @Override
    public int[][] getParametersIndexForFit(AbstractRunnableFit fit) {
        // Returns null for a null fit or one not produced by the last run.
        return fit == null ? null : fitParameters.get(fit);
    }

    public double getMinValueForFit(AbstractRunnableFit fit) {
        // The fit argument is ignored: every fit of a run shares the same Q range, NaN before any
        // success.
        return this.fitMinValue;
    }

    public double getMaxValueForFit(AbstractRunnableFit fit) {
        return this.fitMaxValue;
    }

    @Override
    public List<AbstractRunnableFit> getGeneratedFits() {
        // Callers receive a copy of the list, so changing it leaves generatedFits untouched.
        return new ArrayList<AbstractRunnableFit>(this.generatedFits);
    }
    
    @Override
    public boolean hasScalarResults() {
    	return true;
    }
    
    @Override
    public DoubleSpectrumMacroElement[] getScalarResultElements() {
    	// Two one-element arrays named "Min : " and "max: " holding the current Q range, NaN if no
    	// fit has succeeded.
    	DoubleSpectrumMacroElement[] scalarInputs = new DoubleSpectrumMacroElement[2];
		DoubleSpectrumMacroElement tmpScalar = new DoubleSpectrumMacroElement();
		tmpScalar.setName("Min : ");
		tmpScalar.setValue(new double[] {this.fitMinValue});
		DoubleSpectrumMacroElement tmpScalar2 = new DoubleSpectrumMacroElement();
		tmpScalar2.setName("max: ");
		tmpScalar2.setValue(new double[] {this.fitMaxValue});
		scalarInputs[0] = tmpScalar;
		scalarInputs[1] = tmpScalar2;
		return scalarInputs;
    }

    /**
     * Assigned true by the constructor and not changed in this class.
     */
    private boolean displayFits;

    @Override
    public boolean displayFits() {
        return displayFits;
    }

    @Override
    public String getFormatedFitResultName(final int macroIndex, final String experimentName) {
        String resultName = null;
        // Without a hyphen after position 0 the method returns null.
        final int endIndex = experimentName.lastIndexOf("-");

        if(endIndex > 0){
            final String tmpName = experimentName.substring(0, endIndex);

            final int startIndexSmple = tmpName.lastIndexOf("(");
            // The text before the last hyphen must contain "(" followed by "HPLC" and a "{...}"
            // pair; otherwise one of the substring calls throws StringIndexOutOfBoundsException.
            final String tmpNameSample= tmpName.substring(startIndexSmple, tmpName.length());
            final int endIndexSample = tmpNameSample.lastIndexOf("HPLC");

            final int startIndexImage = tmpNameSample.lastIndexOf("{");
            final int endIndexImage = tmpNameSample.lastIndexOf("}");

            // Keeps the braces: for "(Lyso_HPLC{12})" this is "{12}".
            final String imageName = tmpNameSample.substring(startIndexImage, endIndexImage + 1);

            // Skips "(" and also drops the one character just before "HPLC": "(Lyso_HPLC{12})"
            // gives "Lyso".
            final String sampleName = tmpNameSample.substring(1, endIndexSample - 1);

            // Example: experimentName "exp(Lyso_HPLC{12})-3" with macroIndex 2 gives
            // "Lyso{12}_HPLC_2".
            resultName  = (sampleName+imageName+"_"+"HPLC"+"_"+macroIndex);
        }
        return resultName;
    }

    @Override
    public String getFormatedErrorFitResultName(final String fitName){
        String resultName = null;
        StringBuilder builder = new StringBuilder();
        // A null fitName still yields "error[]"; "Lyso{12}_HPLC_2" yields
        // "error[Lyso{12}_HPLC_2]".
        builder.append("error").append("[");
        if(fitName != null){
            builder.append(fitName);
        }
        builder.append("]");
        resultName = builder.toString();
        return resultName;
    }

}
