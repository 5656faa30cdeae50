/*
 * Tree node for operation data that holds one result link for each result name the data reports.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;

import java.util.ArrayList;
import java.util.List;

public class OperationNode extends AbstractInfoNode<OperationData> {

    private static final long serialVersionUID = -462737658256045573L;

    protected final List<ResultLink> resultLinks;

    public OperationNode(final String name, final OperationData info) {
        super(name, info, true);
        resultLinks = new ArrayList<ResultLink>();
    }

    /**
     * Returns true whatever was passed to setAllowsChildren.
     */
    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Cleared first, so null data or null names leave the list empty. Names keep their order, and
     * a repeated name gets its own link.
     */
    public void buildResultLinks() {
        resultLinks.clear();
        final OperationData data = getData();
        if (data != null) {
            final String[] names = data.getResultNames();
            if (names != null) {
                for (final String name : names) {
                    resultLinks.add(new ResultLink(data, name));
                }
            }
        }
    }

    public List<ResultLink> getResultLinks() {
        return resultLinks;
    }

}
