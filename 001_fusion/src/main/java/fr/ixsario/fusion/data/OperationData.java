package fr.ixsario.fusion.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data of an operation run on an image (or on a stack, for a global result): where it comes
 * from (experiment, image position, context), its parameters, and its results with their names.
 * <p>
 * The result is the value itself when there is one result name, and an array with one entry a name
 * otherwise. The full name of a result is its name, then between parentheses the experiment, the
 * image position and the full name of this operation, e.g. <code>Eff(exp/img{0,3}/Integral_4)</code>.
 * </p>
 */
public class OperationData extends CalculationData {

    private static final long serialVersionUID = 4283569226519457791L;

    protected final String operationName, experimentURI, experiment, imagePosition, comments, context, detector,
            location;
    protected final int dimX, dimY;
    protected final int[] stackShape;
    protected final Object xPositions;
    protected final double[] yPositions;
    protected final double energy;
    protected final long date;
    protected Object[] parameters;
    protected String[] parameterNames;
    protected Object result;
    protected String[] resultNames;

    public OperationData(String operationName, String experimentURI, String experiment, String imagePosition,
            String comments, int dimX, int dimY, String context, int[] stackShape, Object xPositions,
            double[] yPositions, double energy, String detector, String location, Object[] parameters,
            String[] parameterNames, Map<String, Object> persistingData, Map<String, String> persistingDataFormat,
            Map<String, Object> persistingDataHeader) {
        super(persistingData, persistingDataFormat, persistingDataHeader);
        this.operationName = operationName;
        this.experimentURI = experimentURI;
        this.experiment = experiment;
        this.imagePosition = imagePosition;
        this.comments = comments;
        this.dimX = dimX;
        this.dimY = dimY;
        this.context = context;
        this.stackShape = stackShape;
        this.xPositions = xPositions;
        this.yPositions = yPositions;
        this.energy = energy;
        this.detector = detector;
        this.location = location;
        this.parameters = parameters;
        this.parameterNames = parameterNames;
        date = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return operationName;
    }

    public String getExperimentURI() {
        return experimentURI;
    }

    public String getExperiment() {
        return experiment;
    }

    public String getImagePosition() {
        return imagePosition;
    }

    public String getComments() {
        return comments;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimY() {
        return dimY;
    }

    /**
     * Returns the description of the mask, sector and ROI the operation was run with.
     * 
     * @return A {@link String}.
     */
    public String getContext() {
        return context;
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

    public String getLocation() {
        return location;
    }

    /**
     * Returns when this data was created, in milliseconds since the epoch.
     * 
     * @return A <code>long</code>.
     */
    public long getDate() {
        return date;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    public String[] getParameterNames() {
        return parameterNames;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String[] getResultNames() {
        return resultNames;
    }

    public void setResultNames(String[] resultNames) {
        this.resultNames = resultNames;
    }

    /**
     * Returns the '_' and index that end the full name of this operation.
     * 
     * @return A {@link String}.
     */
    public String getSuffix() {
        return new StringBuilder().append(INDEX_SEPARATOR).append(getIndex()).toString();
    }

    /**
     * Returns what the result names are followed by: the experiment, the image position and the
     * full name of this operation, between parentheses.
     * 
     * @return A {@link String}.
     */
    protected String getOrigin() {
        StringBuilder builder = new StringBuilder("(");
        if (experiment != null) {
            builder.append(experiment);
        }
        if ((imagePosition != null) && !imagePosition.isEmpty()) {
            builder.append('/').append(imagePosition);
        }
        builder.append('/').append(getFullName()).append(')');
        return builder.toString();
    }

    /**
     * Returns the full names of the results: each result name followed by {@link #getOrigin()}.
     * 
     * @return A {@link String} array, <code>null</code> when there are no result names.
     */
    public String[] getResultFullNames() {
        String[] fullNames;
        if (resultNames == null) {
            fullNames = null;
        } else {
            String origin = getOrigin();
            fullNames = new String[resultNames.length];
            for (int i = 0; i < resultNames.length; i++) {
                fullNames[i] = resultNames[i] + origin;
            }
        }
        return fullNames;
    }

    /**
     * Returns the full names of the results with their blanks replaced by '_', so that they can be
     * used as names in macros.
     * 
     * @return A {@link String} array, <code>null</code> when there are no result names.
     */
    public String[] getResultMacroUsableNames() {
        String[] names = getResultFullNames();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                names[i] = names[i].replaceAll("\\s", "_");
            }
        }
        return names;
    }

    /**
     * Returns the shape of the result: its length in each dimension, following the first entry of
     * each level.
     * 
     * @return An <code>int[]</code>, empty for a single value or no result.
     */
    public int[] getResultShape() {
        List<Integer> shape = new ArrayList<Integer>();
        Object value = result;
        while ((value != null) && value.getClass().isArray()) {
            int length = Array.getLength(value);
            shape.add(length);
            value = length > 0 ? Array.get(value, 0) : null;
        }
        int[] resultShape = new int[shape.size()];
        for (int i = 0; i < resultShape.length; i++) {
            resultShape[i] = shape.get(i);
        }
        return resultShape;
    }

    @Override
    public void clean() {
        super.clean();
        index = -1;
        parameters = null;
        parameterNames = null;
        result = null;
        resultNames = null;
    }

}
