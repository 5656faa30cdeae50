// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): listener of value convertor changes.
package fr.ixsario.comete.definition.util;

/**
 * Told when the conversion of an {@link IValueConvertor} changes.
 */
public interface IValueConvertorListener {

    public void convertorChanged(IValueConvertor convertor);
}
