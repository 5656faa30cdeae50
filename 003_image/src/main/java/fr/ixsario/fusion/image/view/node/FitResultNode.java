/*
 * Result child node whose declared parent type is FitNode; it adds nothing else.
 */
package fr.ixsario.fusion.image.view.node;

public class FitResultNode extends AbstractMacroResultNode<FitNode> {

    private static final long serialVersionUID = 8284806824855664810L;

    public FitResultNode(final String displayedName, final String name, final int index) {
        super(displayedName, name, index);
    }

}
