/*
 * Selects frame indexes with CleverAverage.cleverSelectHPLCSampleFrames, using a scale range and
 * an Rg percent taken from macro parameters. initCleverSelectParameters builds the slots in the
 * order spectra input, min, max, percent. Both computeSelectedIndexes overloads rely on that
 * order. The IndexedSpectrum overload unwraps each group's spectra into plain arrays and hands
 * them, with the raw scale, to the array overload. The array overload reads slots 1 to 3, maps min
 * and max onto scale indexes, appends the values to the inherited macro text and runs the
 * selection.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.CleverAverage;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class CleverAverageHPLCSampleMacro extends ACleverAverageMacro{

	// Parameters :
	protected static final String NAME = "CleverSelectHPLCSample";
	/**
	 * These are message keys resolved through messageManager.getMessage, not text shown as is.
	 */
	protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";
    protected static final String MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Min.Description";
    protected static final double MIN_DEFAULT_VALUE = 0.01;
    protected static final String MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Max.Description";
    protected static final double MAX_DEFAULT_VALUE = 0.03;
    protected static final String RG_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Rg.Percent.Description";
    protected static final String RG_PERCENT_DISPLAY_NAME = "Rg Percent : ";
    protected static final String RG_PERCENT_SHORT_NAME = "Rg%: ";
    /**
     * This is the declared default for the percent slot, and the fallback used by
     * computeSelectedIndexes when that slot holds no value.
     */
    protected static final double RG_PERCENT_DEFAULT_VALUE = 2;

	/**
	 * @param applicationId
	 * @param messageManager
	 */
	public CleverAverageHPLCSampleMacro(String applicationId, MessageManager messageManager) {
		// With this constructor there is no user macros manager and no chart bounds, and
		// parameters are hidden.
		super(applicationId, messageManager, null, false, true);
	}

	/**
	 * @param applicationId
	 * @param messageManager
	 * @param userMacrosManager
	 * @param withChartBounds
	 */
	public CleverAverageHPLCSampleMacro(String applicationId, MessageManager messageManager,
		    UserMacrosManager userMacrosManager, boolean withChartBounds) {
        // Parameters are hidden unless the five-argument constructor is used.
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
	}

	/**
	 * @param applicationId
	 * @param messageManager
	 * @param userMacrosManager
	 * @param withChartBounds
	 * @param hiddenParameters
	 */
	public CleverAverageHPLCSampleMacro(String applicationId, MessageManager messageManager,
		    UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
        super(applicationId, messageManager, userMacrosManager, withChartBounds,hiddenParameters);
	}

	@Override
	protected int getCleverAverageIndex() {
		return 4;
	}

	@Override
	public MacroInteractable<?> getMinBoundParameter() {
		// Slot 1 holds min and slot 2 holds max, matching the array returned by
		// initCleverSelectParameters.
		return parameters[1];
	}

	@Override
	public MacroInteractable<?> getMaxBoundParameter() {
		return parameters[2];
	}
	
	@Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // default parameters
        double[] doubleParameters = { MIN_DEFAULT_VALUE, MAX_DEFAULT_VALUE, RG_PERCENT_DEFAULT_VALUE };
        boolean[] boolParameters = { true, false};
        int[] indexesParametersToHide = { 0 };
        // The defaults go in as min, max, percent, and the three reads of tabDefaultParam below
        // follow that same order through parameterIdx.
        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
        int parameterIdx = 0;
        StringBuilder aParamMinBuilder = new StringBuilder();
        aParamMinBuilder.append(messageManager.getMessage(MIN_DESCRIPTION)).append(" ");
        // Each description is the localized text, a space, the localized default-value label, a
        // space and the default number.
        aParamMinBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> minParameter = new MacroInteractableSingle(aParamMinBuilder.toString(),
        		"min: ", "Min : ", MacroElementType.SCALAR_FLOAT);
        
        StringBuilder aParamMaxBuilder = new StringBuilder();
        aParamMaxBuilder.append(messageManager.getMessage(MAX_DESCRIPTION)).append(" ");
        aParamMaxBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> maxParameter = new MacroInteractableSingle(aParamMaxBuilder.toString(),
        		"max: ", "Max : ", MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamPercentBuilder = new StringBuilder();
        aParamPercentBuilder.append(messageManager.getMessage(RG_PERCENT_DESCRIPTION)).append(" ");
        aParamPercentBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> percentParameter = new MacroInteractableSingle(aParamPercentBuilder.toString(),
                RG_PERCENT_SHORT_NAME, RG_PERCENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
 
        // computeSelectedIndexes starts reading at slot 1 and casts slots 1 to 3 to scalar
        // parameters, so this order must not change.
        return new MacroInteractable[] { createSpectraInputElement(), minParameter, maxParameter, percentParameter};
	}

	/**
	 * Computes the method and return the result. 
	 * 
	 * @param usableScale double[]
	 * @param usableSpectra double[][][]
	 * @return int[]
	 * @throws MacroCompatibilityException
	 */
	protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra) throws MacroCompatibilityException {
		int[] result = null;
		int parameterIdx = 1;
		// Both inputs must be present; otherwise one of the exceptions below is thrown, checking
		// spectra first.
		if ((usableScale != null) && (usableSpectra != null)) {
			final double minValue, rgPercentValue, maxValue;
			final int minIndex, maxIndex;
	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        if ((minMacroInteractable == null) || (minMacroInteractable.getValue() == null) ||
	        	(minMacroInteractable.getValue().getValue() == null)
	        	) {
	        	// An unset min uses the first scale entry. For a scale {0.0, 0.01, 0.02}, this
	        	// gives minIndex 0 and minValue 0.0.
	        	minIndex = 0;
	        	minValue = usableScale[minIndex];
	        }
	        else {
	        	minValue = minMacroInteractable.getValue().getValue();
	        	// A user-set min is mapped to a scale index by getClosestIndexToSuperiorValue;
	        	// only that index reaches the selection.
	        	minIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, minValue);
	        }
	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        if ((maxMacroInteractable == null) || (maxMacroInteractable.getValue() == null) ||
	        	(maxMacroInteractable.getValue().getValue() == null)
	        	) {
	        	// An unset max uses the last entry. For the same scale, this gives maxIndex 2 and
	        	// maxValue 0.02.
	        	maxIndex = usableScale.length - 1;
	        	maxValue = usableScale[maxIndex];
	        }
	        else {
	        	maxValue = maxMacroInteractable.getValue().getValue();
	        	maxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, maxValue);
	        }

	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> percentMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        if ((percentMacroInteractable == null) || (percentMacroInteractable.getValue() == null) ||
	            	(percentMacroInteractable.getValue().getValue() == null)
	            	) {
	        	// Without a user value the percent is 2.
	        	rgPercentValue = RG_PERCENT_DEFAULT_VALUE;
	        }
	        else {
	        	rgPercentValue = percentMacroInteractable.getValue().getValue();
	        }
			// The name is updated before the selection runs, so the suffix is added even if the
			// selection fails.
			updateMacroName(minValue, maxValue, rgPercentValue);
            CleverAverage ca = new CleverAverage();
            // The selection receives index bounds, not the typed min and max values.
            result = ca.cleverSelectHPLCSampleFrames(minIndex, maxIndex, rgPercentValue, usableScale, usableSpectra);
		}
		else if (usableSpectra == null) {
		    throw new MacroCompatibilityException("Wrong spectra input");
		}
		else if (usableScale == null) {
		    throw new MacroCompatibilityException("Selected Scale not found on input spectra");
		}
		return result;
	}
	
	/**
	 * Appends the min, max and Rg percent values to the macro name
	 */
	protected void updateMacroName(double minValue, double maxValue, double percent) {
		// Each call appends to the current macro text. From "M" with 0.01, 0.03 and 2, the result
		// is "M min: 0.01 max: 0.03 Rg%: 2.0".
		StringBuilder sb = new StringBuilder(macro);
        // min
        sb.append(" ").append("min: ");
        sb.append(String.format("%s", minValue));
        // max
        sb.append(" ").append("max: ");
        sb.append(String.format("%s", maxValue));
        // Rg Percent
        sb.append(" ").append(RG_PERCENT_SHORT_NAME);
        sb.append(String.format("%s", percent));
        macro = sb.toString();
    }

	@Override
	protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
			throws MacroCompatibilityException, FitException {
		// A missing scale spectrum is not rejected here: usableScale stays null, and the array
		// overload then throws the scale exception.
		final double[] usableScale;
		double[][][] spectraToUse = null;
        if (usableScaleSpectrum == null) {
        	usableScale = null;
        }
        else {
        	usableScale = usableScaleSpectrum.getSpectrum();
        }
		// Only null spectra are rejected at this point; an empty group array passes through and
		// yields an empty spectraToUse.
		if ((usableSpectra == null) || (usableSpectra  == null)) {
		    throw new MacroCompatibilityException("Wrong spectra input");
		}
		// spectraToUse gets one entry per group. Null groups stay null, and null spectra leave
		// null entries inside their group.
		spectraToUse = new double[usableSpectra.length][][];
	    String[][] spectraNameToUse = new String[usableSpectra.length][];
		int[][][] fitParam = new int[usableSpectra.length][7][];
		final int[] scaleParam;
		if (usableScaleSpectrum == null) {
			scaleParam = new int[] {-1};
		}
		else {
			scaleParam = new int[] {0, usableScaleSpectrum.getIndex()};
		}
		int[] minParam = {1};
		int[] maxParam = {2};
		int[] i0Param = {-1};
		int[] rgParam = {3};
		for (int i = 0; i < usableSpectra.length; i++) {
			IndexedSpectrum[] spectrumArray = usableSpectra[i];
			int[][] param = fitParam[i];
			param[0] = scaleParam;
			param[2] = minParam;
			param[3] = maxParam;
			param[4] = i0Param;
			param[5] = rgParam;
	    	if (spectrumArray != null) {
	    		double[][] spectrumList = new double[spectrumArray.length][];	    		
	    		int[] spectrumIndexList = new int[spectrumArray.length];
	    		String[] spectrumNameList = new String[spectrumArray.length];
	    		for (int j = 0; j < spectrumArray.length; j++) {
	    			IndexedSpectrum spectrum = spectrumArray[j];
	    			final int index;
	    			if (spectrum == null) {
	    				index = -1;
	    			}
	    			else {
	    				// Only the raw values are kept for the selection; a null spectrum gets
	    				// index -1 and a null name.
	    				spectrumList[j] = spectrum.getSpectrum();
	    				index = spectrum.getIndex();
	    			}
					final int[] spectrumParam = {0, index};
	            	if (j % 2 == 0) {
	            		param[1] = spectrumParam;
	            	}
	            	else {
	            		param[6] = spectrumParam;
	            	}
	    			spectrumIndexList[j] = index;
	    			spectrumNameList[j] = spectrum == null ? null : spectrum.getName();
	    		}
	    		spectraToUse[i] = spectrumList;
	    		spectraNameToUse[i] = spectrumNameList;
	    	}
	    }
		// spectraToUse is never null here, so the array overload can only fail on a null scale.
		return computeSelectedIndexes(usableScale, spectraToUse);
	}
}
