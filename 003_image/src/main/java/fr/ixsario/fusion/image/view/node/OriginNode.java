/*
 * Plain Swing tree node whose label is the simplified origin string; the full origin is kept
 * alongside for callers.
 */
package fr.ixsario.fusion.image.view.node;

import javax.swing.tree.DefaultMutableTreeNode;

public class OriginNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 5586539219227772198L;

    private final String origin;
    private final String simplifiedOrigin;

    public OriginNode(final String origin, final String simplifiedOrigin) {
        this.origin = origin;
        this.simplifiedOrigin = simplifiedOrigin;
        setUserObject(simplifiedOrigin);
    }

    public String getOrigin() {
        return origin;
    }

    public String getSimplifiedOrigin() {
        return simplifiedOrigin;
    }

}
