/*
 * Indexed data item tying a ResultLink and an arbitrary value to the index field inherited from
 * AbstractIndexedData.
 */
package fr.ixsario.fusion.data;

public class ResultLinkIndexedData extends AbstractIndexedData {

    private static final long serialVersionUID = 5715325174605304555L;

    protected ResultLink link;
    protected Object value;

    public ResultLinkIndexedData(final ResultLink link, final Object value, final int index) {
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

    /**
     * Resets the index to -1 and drops the link and value references, so they are no longer held
     * by this item.
     */
    public void clean() {
	index = -1;
	link = null;
	value = null;
    }

}
