/*
 * Base tree node that pairs a calculation data object with a name, which becomes the node's user
 * object when one is given. Equality and hashing depend on the exact runtime class, the name and
 * the data, so nodes of different subclasses never compare equal.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.cdma.box.view.tree.node.ObjectNode;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.lib.project.ObjectUtils;

public abstract class AbstractInfoNode<I extends CalculationData> extends ObjectNode<I> {

    private static final long serialVersionUID = 507369590264788706L;

    protected String name;

    public AbstractInfoNode(final I data) {
        super(data);
    }

    public AbstractInfoNode(final String name, final I data) {
        this(data);
        this.name = name;
        setUserObject(name);
    }

    public AbstractInfoNode(final String name, final I data, final boolean allowsChildren) {
        this(name, data);
        setAllowsChildren(allowsChildren);
    }

    @Override
    public void setData(final I data) {
        // Assigns the inherited field directly and does not call the superclass implementation.
        this.data = data;
    }

    public String getName() {
        return name;
    }

    @Override
    public void clean() {
        super.clean();
        name = null;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equals = false;
        if (obj == null) {
            equals = false;
        } else if (obj == this) {
            equals = true;
        } else if (obj.getClass().equals(getClass())) {
            final AbstractInfoNode<?> node = (AbstractInfoNode<?>) obj;
            equals = ObjectUtils.sameObject(name, node.getName())
                    && ObjectUtils.sameObject(data, node.getData());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Mixes the class, the name and the data in that order with multiplier 8414, and int
        // overflow wraps silently. Nodes that are equal share class, name and data, so they get
        // equal codes.
        int code = 4848;
        final int mult = 8414;
        code = code * mult + getClass().hashCode();
        code = code * mult + ObjectUtils.getHashCode(name);
        code = code * mult + ObjectUtils.getHashCode(data);
        return code;
    }

}
