// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): a checkable tree node that
// carries an object.
package fr.ixsario.cdma.box.view.tree.node;

/**
 * A checkable tree node that carries an object, shown through its user object.
 * 
 * @param <I> The type of the carried object
 */
public class ObjectNode<I> extends AbstractCheckableNode {

    private static final long serialVersionUID = -1795958848522993962L;

    protected I data;

    public ObjectNode(I data) {
        super(data);
        this.data = data;
    }

    public I getData() {
        return data;
    }

    public void setData(I data) {
        this.data = data;
        setUserObject(data);
    }

    /**
     * Drops the carried object and the children, so nothing is kept alive by this node.
     */
    public void clean() {
        data = null;
        setUserObject(null);
        removeAllChildren();
    }
}
