/*
 * Couples a data object with its array of value convertors. Both are stored and returned
 * unchanged.
 */
package fr.ixsario.fusion.data;

import fr.ixsario.comete.definition.util.IValueConvertor;

public class ScaledData {

    private final Object data;
    private final IValueConvertor[] convertors;

    public ScaledData(final Object data, final IValueConvertor[] convertors) {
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
