// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): converts a value (e.g. a pixel index into an axis value).
package fr.ixsario.comete.definition.util;

/**
 * Converts a value, for example a pixel index into the value an axis shows for it.
 */
public interface IValueConvertor {

    /**
     * @return Whether this convertor can convert values now
     */
    public boolean isValid();

    /**
     * @param value The value to convert
     * @return The converted value
     */
    public double convertValue(double value);

    /**
     * Tells the listeners that the conversion changed.
     */
    public void warnListeners();

    public void addValueConvertorListener(IValueConvertorListener listener);

    public void removeValueConvertorListener(IValueConvertorListener listener);
}
