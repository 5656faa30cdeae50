package fr.ixsario.fusion.data.util;

import java.util.Map;

/**
 * The persisting values read for a result (by key) and their formats (by key).
 */
public class PersistingData {

    private final Map<String, Object> persistingData;
    private final Map<String, String> persistingDataFormat;

    public PersistingData(Map<String, Object> persistingData, Map<String, String> persistingDataFormat) {
        super();
        this.persistingData = persistingData;
        this.persistingDataFormat = persistingDataFormat;
    }

    public Map<String, Object> getPersistingData() {
        return persistingData;
    }

    public Map<String, String> getPersistingDataFormat() {
        return persistingDataFormat;
    }

}
