package fr.ixsario.fusion.image.data;

import fr.ixsario.comete.definition.util.IValueConvertor;

public class ScaledData {
    private final Object data;
    private final IValueConvertor[] convertors;

    /**
     * The array and data object are kept as given, without copying.
     */
    public ScaledData(Object data, IValueConvertor[] convertors) {
        super();
        this.data = data;
        this.convertors = convertors;
    }

    public Object getData() {
        return data;
    }

    public IValueConvertor[] getConvertors() {
        return convertors;
    }

}
