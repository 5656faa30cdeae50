/*
 * Indexed data entry that ties a ResultLink to an arbitrary value. The index it sets is inherited
 * from AbstractIndexedData rather than declared here.
 */
package fr.ixsario.fusion.image.data;

import fr.ixsario.fusion.data.AbstractIndexedData;
import fr.ixsario.fusion.data.ResultLink;

public class ResultLinkIndexedData extends AbstractIndexedData {

    private static final long serialVersionUID = 5715325174605304555L;

    protected ResultLink link;
    protected Object value;

    public ResultLinkIndexedData(ResultLink link, Object value, int index) {
        super();
        this.link = link;
        this.index = index;
        this.value = value;
    }

    public ResultLink getLink() {
        return link;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void clean() {
        // Resets index to -1 and drops both references, so the link and the value can be garbage
        // collected.
        index = -1;
        link = null;
        value = null;
    }

}
