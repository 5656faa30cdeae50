/*
 * Result child node whose declared parent type is MacroNode; it adds nothing else.
 */
package fr.ixsario.fusion.image.view.node;

public class MacroResultNode extends AbstractMacroResultNode<MacroNode> {

    private static final long serialVersionUID = -6454660847930838444L;

    public MacroResultNode(final String displayedName, final String name, final int index) {
        super(displayedName, name, index);
    }

}
