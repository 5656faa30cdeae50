/*
 * Selects frame indexes from groups of spectra by calling
 * CleverAverage.cleverSelectHPLCSampleBisFrames with a scale range and a coefficient taken from
 * macro parameters. initCleverSelectParameters builds the parameter slots in a fixed order:
 * spectra input, min, max, coefficient. computeSelectedIndexes later casts slots 1 to 3 of the
 * inherited parameters array, so that array must already hold what initCleverSelectParameters
 * returned. In computeSelectedIndexes the min and max values become indexes on the scale, the
 * chosen values are appended to the inherited macro text, and each group's spectra are unwrapped
 * into plain arrays before the selection runs.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.CleverAverage;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class CleverAverageHPLCSampleBisMacro extends ACleverAverageMacro{

	// Parameters :
	protected static final String NAME = "CleverSelectHPLCSampleBis";
	/**
	 * These are message keys, not display text: each *_DESCRIPTION key and DEFAULT_VALUE is
	 * resolved through messageManager.getMessage when the parameter descriptions are built.
	 */
	protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";
    protected static final String MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Min.Description";
    protected static final double MIN_DEFAULT_VALUE = 0.01;
    protected static final String MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Max.Description";
    protected static final double MAX_DEFAULT_VALUE = 0.03;
    protected static final String RG_COEFFICIENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Rg.Coefficient.Description";
    /**
     * The short name is also the label that updateMacroName writes before the coefficient value.
     */
    protected static final String RG_COEFFICIENT_DISPLAY_NAME = "Rg_StdCoef : ";
    protected static final String RG_COEFFICIENT_SHORT_NAME = "RgStdCoef: ";
    /**
     * This is the declared default for the coefficient slot. It is also the value
     * computeSelectedIndexes falls back to when that slot, its element or the element's value is
     * null.
     */
    protected static final double RG_COEFFICIENT_DEFAULT_VALUE = 2;
    
    
    /**
     * These are positions in the parameters array as built by initCleverSelectParameters, where 0
     * is the spectra input, 1 is min, 2 is max and 3 is the coefficient.
     */
    protected final int indexOfMin ;
    protected final int indexOfMax ;

	/**
	 * @param applicationId
	 * @param messageManager
	 * @param userMacrosManager
	 * @param withChartBounds
	 */
	public CleverAverageHPLCSampleBisMacro(String applicationId, MessageManager messageManager,
		    UserMacrosManager userMacrosManager, boolean withChartBounds) {
        // Parameters are hidden by default; use the five-argument constructor to choose otherwise.
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
	}

	/**
	 * @param applicationId
	 * @param messageManager
	 * @param userMacrosManager
	 * @param withChartBounds
	 * @param hiddenParameters
	 */
	public CleverAverageHPLCSampleBisMacro(String applicationId, MessageManager messageManager,
		    UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
        super(applicationId, messageManager, userMacrosManager, withChartBounds,hiddenParameters);
        // The positions are fixed after super returns, and the bound getters read them, so they
        // must match the array order in initCleverSelectParameters.
        indexOfMin = 1 ;
        indexOfMax = 2 ;
	}

	@Override
	protected int getCleverAverageIndex() {
		return 5;
	}

	@Override
	public MacroInteractable<?> getMinBoundParameter() {
		// This is the same slot that computeSelectedIndexes reads first, starting its parameterIdx
		// at 1.
		return parameters[indexOfMin];
	}

	@Override
	public MacroInteractable<?> getMaxBoundParameter() {
		return parameters[indexOfMax];
	}
	
	@Override
	public void run() throws MacroCompatibilityException {
		super.run() ;
	}
	
	@Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // default parameters
        double[] doubleParameters = { MIN_DEFAULT_VALUE, MAX_DEFAULT_VALUE, RG_COEFFICIENT_DEFAULT_VALUE };
        boolean[] boolParameters = { true, false};
        int[] indexesParametersToHide = { 0 };
        // The defaults go in as min, max, coefficient and are read back in that order through
        // parameterIdx. Adding a parameter therefore means extending doubleParameters and the
        // read-back sequence together.
        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
        int parameterIdx = 0;
        
        StringBuilder aParamMinBuilder = new StringBuilder();
        aParamMinBuilder.append(messageManager.getMessage(MIN_DESCRIPTION)).append(" ");
        // Each description is the localized description, a space, the localized default-value
        // label, a space, then the number read from tabDefaultParam.
        aParamMinBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> minParameter = new MacroInteractableSingle(aParamMinBuilder.toString(),
        		"min: ", "Min : ", MacroElementType.SCALAR_FLOAT);
        
        StringBuilder aParamMaxBuilder = new StringBuilder();
        aParamMaxBuilder.append(messageManager.getMessage(MAX_DESCRIPTION)).append(" ");
        aParamMaxBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> maxParameter = new MacroInteractableSingle(aParamMaxBuilder.toString(),
        		"max: ", "Max : ", MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamPercentBuilder = new StringBuilder();
        aParamPercentBuilder.append(messageManager.getMessage(RG_COEFFICIENT_DESCRIPTION)).append(" ");
        aParamPercentBuilder.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> percentParameter = new MacroInteractableSingle(aParamPercentBuilder.toString(),
                RG_COEFFICIENT_SHORT_NAME, RG_COEFFICIENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
 
        // Slot order matters: indexOfMin, indexOfMax and computeSelectedIndexes all assume min at
        // 1, max at 2 and coefficient at 3.
        return new MacroInteractable[] { createSpectraInputElement(), minParameter, maxParameter, percentParameter};
	}

	/**
	 * Computes the method and return the result. 
	 * 
	 * @return int[]
	 * @throws MacroCompatibilityException
	 * @throws FitException
	 */
    @Override
	protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
		    throws MacroCompatibilityException, FitException {
		final double[] usableScale;
		final int scaleIndex;
		int[] result = null;
		int parameterIdx = 1;
        // A missing scale spectrum leaves usableScale null. This ends in the scale exception
        // below, unless usableSpectra is also null, in which case the spectra message wins.
        if (usableScaleSpectrum == null) {
        	scaleIndex = -1;
        	usableScale = null;
        }
        else {
        	scaleIndex = usableScaleSpectrum.getIndex();
        	usableScale = usableScaleSpectrum.getSpectrum();
        }
		if ((usableScale != null) && (usableSpectra != null)) {
			final int[] scaleParam;
			// A negative scale index yields a one-element array; otherwise the array is {0,
			// index}.
			if (scaleIndex < 0) {
				scaleParam = new int[] {scaleIndex};
			}
			else {
				scaleParam = new int[] {0, scaleIndex};
			}
			
			int[] minParam = {-1};
			int[] maxParam = {-1};
			int[] i0Param = {-1};
			int[] rgParam = {3};	
			final double minValue;
			final int minIndex;
	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        // An unset min falls back to the first scale entry. With usableScale {0.0, 0.01,
	        // 0.02}, this gives minIndex 0 and minValue 0.0.
	        if ((minMacroInteractable == null) || (minMacroInteractable.getValue() == null) ||
	        	(minMacroInteractable.getValue().getValue() == null)
	        	) {
	        	minIndex = 0;
	        	minValue = usableScale[minIndex];
	        }
	        else {
	        	minValue = minMacroInteractable.getValue().getValue();
	        	// A user-set min keeps the typed value for the macro name, but the selection
	        	// receives only the index of usableScale that getClosestIndexToSuperiorValue maps
	        	// it to.
	        	minIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, minValue);
	        }
			final double maxValue;
			final int maxIndex;
	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        if ((maxMacroInteractable == null) || (maxMacroInteractable.getValue() == null) ||
	        	(maxMacroInteractable.getValue().getValue() == null)
	        	) {
	        	// An unset max falls back to the last scale entry. With the three-entry scale
	        	// above, this gives maxIndex 2 and maxValue 0.02.
	        	maxIndex = usableScale.length - 1;
	        	maxValue = usableScale[maxIndex];
	        }
	        else {
	        	maxValue = maxMacroInteractable.getValue().getValue();
	        	// The max value is mapped with getClosestIndexToInferiorValue, the counterpart of
	        	// the call used for min.
	        	maxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, maxValue);
	        }

			final double rgCoef;
	        @SuppressWarnings("unchecked")
	        MacroInteractableSingle<DoubleScalarMacroElement> rgCoefMacroInteractable =
	        (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
	        if ((rgCoefMacroInteractable == null) || (rgCoefMacroInteractable.getValue() == null) ||
	            	(rgCoefMacroInteractable.getValue().getValue() == null)
	            	) {
	        	// Without a user value the coefficient is 2.
	        	rgCoef = RG_COEFFICIENT_DEFAULT_VALUE;
	        }
	        else {
	        	rgCoef = rgCoefMacroInteractable.getValue().getValue();
	        }
			// The name is updated before the selection runs, so it carries the values even if
			// cleverSelectHPLCSampleBisFrames throws FitException.
			updateMacroName(minValue, maxValue, rgCoef);
            CleverAverage ca = new CleverAverage();
			// spectraToUse has one entry per group. A null group stays null, and a null spectrum
			// inside a group leaves a null entry in that group's array.
			double[][][] spectraToUse = new double[usableSpectra.length][][];
		    String[][] spectraNameToUse = new String[usableSpectra.length][];
			int[][][] fitParam = new int[usableSpectra.length][7][];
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
		    				// Only the raw values and the index are taken from each
		    				// IndexedSpectrum; a null spectrum gets index -1.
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
		   // The selection receives indexes, not the typed min and max values, together with the
		   // coefficient, the scale and the unwrapped spectra.
		   result = ca.cleverSelectHPLCSampleBisFrames(minIndex, maxIndex, rgCoef, usableScale, 
				   spectraToUse);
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
     * Returns a double[] value stored in a MacroInteractable<double[]>.
     * Returns null if value is not found
     * @param interactable The MacroInteractable<double[]>
     * @return A double[]
     */
    protected double[] getDoubleValue(MacroInteractableSingle<DoubleSpectrumMacroElement> interactable) {
    	final double[] value;
    	if (interactable == null) {
    		value = null;
    	}
    	else {
    		DoubleSpectrumMacroElement element = interactable.getValue();
    		if (element == null) {
    			value = null;
    		}
    		else {
        		value = element.getValue();
    		}
    	}
    	return value;
    }
	
	protected void updateMacroName(double minValue, double maxValue, double coefficient) {
		// Each call appends to the current macro text instead of replacing a previous suffix.
		// Starting from "M" with min 0.01, max 0.03 and coefficient 2, the result is "M min: 0.01
		// max: 0.03 RgStdCoef: 2.0".
		StringBuilder sb = new StringBuilder(macro);
        // min
        sb.append(" ").append("min: ");
        sb.append(String.format("%s", minValue));
        // max
        sb.append(" ").append("max: ");
        sb.append(String.format("%s", maxValue));
        // coefficient
        sb.append(" ").append(RG_COEFFICIENT_SHORT_NAME);
        sb.append(String.format("%s", coefficient));
        macro = sb.toString();
    }
}
