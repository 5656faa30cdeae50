/*
 * Checkable child node for one macro result that keeps an index and an internal name apart from
 * the displayed label passed to the superclass.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.cdma.box.view.tree.node.AbstractCheckableNode;

public abstract class AbstractMacroResultNode<M extends AbstractMacroNode<?>> extends
        AbstractCheckableNode {

    private static final long serialVersionUID = 7048679817997876877L;

    private final int index;
    private String name;

    public AbstractMacroResultNode(final String name, final int index) {
        this(name, name, index);
    }

    public AbstractMacroResultNode(final String displayedName, final String name, final int index) {
        super(displayedName);
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void clean() {
        name = null;
        setUserObject(null);
    }

    @Override
    public void setChecked(final boolean checked) {
        setChecked(checked, true);
    }

    /**
     * With warnParent true, the parent recomputes its checked state from its children. The parent
     * passes false when it pushes its own state down, so no call comes back to it. A null parent
     * is skipped.
     */
    public void setChecked(final boolean checked, final boolean warnParent) {
        super.setChecked(checked);
        if (warnParent) {
            @SuppressWarnings("unchecked")
            final M parent = (M) getParent();
            if (parent != null) {
                parent.updateCheked();
            }
        }
    }

}
