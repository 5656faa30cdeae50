package fr.ixsario.fusion.data.macro.fit;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Curves of fit results (one curve a fit parameter), stored as persisting data by curve name, with
 * the axis each curve goes on, the information on the fits, and for each fit the
 * {@link ResultLink}s to its results.
 */
public class ResultCurvesData extends CalculationData {

    private static final long serialVersionUID = -4302488331412960163L;

    protected transient MessageManager messageManager;
    protected final Map<String, String> axisMap;
    protected String[] info;
    protected final String name, idSuffix;
    protected final int chartNumber;
    protected ResultLink[][] parameters;

    public ResultCurvesData(MessageManager messageManager, Map<String, double[][]> data, Map<String, String> axisMap,
            String[] info, String name, String idSuffix, int chartNumber, ResultLink[][] parameters) {
        super(data == null ? null : new LinkedHashMap<String, Object>(data), null, null);
        this.messageManager = messageManager;
        this.axisMap = new LinkedHashMap<String, String>();
        if (axisMap != null) {
            this.axisMap.putAll(axisMap);
        }
        this.info = info;
        this.name = name;
        this.idSuffix = idSuffix;
        this.chartNumber = chartNumber;
        this.parameters = parameters;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    public String getIdSuffix() {
        return idSuffix;
    }

    public String[] getInfo() {
        return info;
    }

    public int getChartNumber() {
        return chartNumber;
    }

    /**
     * Returns the names of the curves that have an axis.
     * 
     * @return A {@link Collection} of {@link String}.
     */
    public Collection<String> getAxisKeys() {
        return axisMap.keySet();
    }

    public String getAxis(String key) {
        return key == null ? null : axisMap.get(key);
    }

    @Override
    public void clean() {
        super.clean();
        axisMap.clear();
        info = null;
        parameters = null;
        messageManager = null;
    }

}
