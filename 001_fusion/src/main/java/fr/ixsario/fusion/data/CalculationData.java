package fr.ixsario.fusion.data;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A computed data (operation, macro, fit or result curves) that can be shown, exported and linked
 * to. Its full name is its name, then '_' and its index. It may carry persisting values: values
 * read for it from the acquisition (by key), their formats, and header values.
 */
public abstract class CalculationData extends AbstractIndexedData {

    private static final long serialVersionUID = -5113744006327566163L;

    protected static final char INDEX_SEPARATOR = '_';

    protected final Map<String, Object> persistingData;
    protected final Map<String, String> persistingDataFormat;
    protected final Map<String, Object> persistingHeader;

    public CalculationData() {
        this(null, null, null);
    }

    public CalculationData(Map<String, Object> persistingData, Map<String, String> persistingDataFormat,
            Map<String, Object> persistingHeader) {
        super();
        this.persistingData = copy(persistingData);
        this.persistingDataFormat = copy(persistingDataFormat);
        this.persistingHeader = copy(persistingHeader);
    }

    private static <V> Map<String, V> copy(Map<String, V> map) {
        Map<String, V> copy = new LinkedHashMap<String, V>();
        if (map != null) {
            copy.putAll(map);
        }
        return copy;
    }

    /**
     * Returns the name of this data, without index.
     * 
     * @return A {@link String}.
     */
    @Override
    public abstract String getName();

    /**
     * Returns the parameters this data was computed with.
     * 
     * @return An {@link Object} array.
     */
    public abstract Object[] getParameters();

    /**
     * Returns the name of this data followed by '_' and its index.
     * 
     * @return A {@link String}.
     */
    public String getFullName() {
        StringBuilder builder = new StringBuilder();
        try {
            appendNameAndIndexToAppendable(builder);
        } catch (IOException e) {
            // A StringBuilder throws none
        }
        return builder.toString();
    }

    /**
     * Appends the name of this data, then '_' and its index.
     * 
     * @param appendable The {@link Appendable}.
     * @return The {@link Appendable}.
     * @throws IOException If the {@link Appendable} fails.
     */
    public Appendable appendNameAndIndexToAppendable(Appendable appendable) throws IOException {
        appendable.append(String.valueOf(getName()));
        return appendSeparatorAndIndexToAppendable(appendable);
    }

    /**
     * Appends '_' and the index of this data.
     * 
     * @param appendable The {@link Appendable}.
     * @return The {@link Appendable}.
     * @throws IOException If the {@link Appendable} fails.
     */
    public Appendable appendSeparatorAndIndexToAppendable(Appendable appendable) throws IOException {
        return appendable.append(INDEX_SEPARATOR).append(String.valueOf(getIndex()));
    }

    public Collection<String> getPersistingKeys() {
        return persistingData.keySet();
    }

    public Object getPersistingData(String key) {
        return key == null ? null : persistingData.get(key);
    }

    public String getPersistingDataFormat(String key) {
        return key == null ? null : persistingDataFormat.get(key);
    }

    public Collection<String> getPersistingHeaderKeys() {
        return persistingHeader.keySet();
    }

    public Object getPersistingHeader(String key) {
        return key == null ? null : persistingHeader.get(key);
    }

    @Override
    public void clean() {
        persistingData.clear();
        persistingDataFormat.clear();
        persistingHeader.clear();
    }

}
