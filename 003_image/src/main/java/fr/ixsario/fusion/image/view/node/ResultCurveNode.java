/*
 * Tree node for result curves data that holds at most one result link, named by the data's full
 * name.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;

import java.util.ArrayList;
import java.util.List;

public class ResultCurveNode extends AbstractInfoNode<ResultCurvesData> {

    private static final long serialVersionUID = 6125551033143878935L;

    protected final List<ResultLink> resultLinks;

    public ResultCurveNode(final String name, final ResultCurvesData data) {
        super(name, data, true);
        resultLinks = new ArrayList<ResultLink>();
    }

    /**
     * Cleared before refilling, so a rebuild never adds a second link, and null data leaves the
     * list empty.
     */
    public void buildResultLinks() {
        resultLinks.clear();
        final ResultCurvesData data = getData();
        if (data != null) {
            resultLinks.add(new ResultLink(data, data.getFullName()));
        }
    }

}
