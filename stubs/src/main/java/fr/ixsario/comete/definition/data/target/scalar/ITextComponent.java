// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): a widget that shows an editable text.
package fr.ixsario.comete.definition.data.target.scalar;

import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * A widget that shows a text that can be set.
 */
public interface ITextComponent extends ITextTarget {
}
