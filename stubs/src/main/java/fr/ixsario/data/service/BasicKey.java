// Stand-in for the outside library fr.ixsario.data (data binding): the key that names a source.
package fr.ixsario.data.service;

import java.util.Objects;

/**
 * An {@link IKey} made of the id of a producer and a free information text.
 */
public class BasicKey implements IKey {

    private final String sourceProduction;
    private String informationKey;

    /**
     * @param sourceProduction The id of the producer the key is meant for
     */
    public BasicKey(String sourceProduction) {
        this.sourceProduction = sourceProduction;
    }

    @Override
    public String getSourceProduction() {
        return sourceProduction;
    }

    /**
     * Sets the text that tells what the key stands for.
     * 
     * @param informationKey The text
     */
    public void setInformationKey(String informationKey) {
        this.informationKey = informationKey;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == this) {
            equals = true;
        } else if ((obj != null) && obj.getClass().equals(getClass())) {
            BasicKey key = (BasicKey) obj;
            equals = Objects.equals(sourceProduction, key.sourceProduction)
                    && Objects.equals(informationKey, key.informationKey);
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceProduction, informationKey);
    }

    @Override
    public String toString() {
        return informationKey == null ? String.valueOf(sourceProduction) : sourceProduction + ":" + informationKey;
    }

}
