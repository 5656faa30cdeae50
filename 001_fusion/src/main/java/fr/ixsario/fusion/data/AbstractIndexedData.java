package fr.ixsario.fusion.data;

/**
 * {@link AbstractData} that has an index, -1 while it has none.
 */
public abstract class AbstractIndexedData extends AbstractData {

    private static final long serialVersionUID = 6318400425178063658L;

    protected int index;

    public AbstractIndexedData() {
        super();
        index = -1;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
