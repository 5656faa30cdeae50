package fr.ixsario.fusion.image.target.info;

import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.view.OperationView;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A {@link TargetInformation} that is meant for displaying nodes following a preferred setting
 */
public class DisplayInformation extends TargetInformation<DefaultMutableTreeNode[]> {

    /**
     * Chart number used when a constructor receives none.
     */
    public final static int ALL_CHARTS = 0;
    public final static int REFRESH = -1;
    
    private final boolean show, exclusive;
    private final int chartNumber;

    /**
     * Displays display information
     * @param widget The {@link OperationView} on which display should be done
     * @param show Whether to show or hide data
     * @param information {@link DefaultMutableTreeNode} to display
     */
    public DisplayInformation(OperationView widget, boolean show, DefaultMutableTreeNode... information) {
        // Defaults: not exclusive, chart number ALL_CHARTS.
        this(widget, show, false, ALL_CHARTS, information);
    }

    /**
     * Displays display information
     * @param widget The {@link OperationView} on which display should be done
     * @param show Whether to show or hide data
     * @param exclusive Whether other displayed data should be hidden
     * @param information {@link DefaultMutableTreeNode} to display
     */
    public DisplayInformation(OperationView widget, boolean show, boolean exclusive, int chartNumber, DefaultMutableTreeNode... information) {
        // Called with no nodes, the varargs information is an empty array rather than null.
        super(widget, information);
        this.show = show;
        this.exclusive = exclusive;
        this.chartNumber=chartNumber;
    }
    
    public DisplayInformation(OperationView widget, boolean show,  int chartNumber, DefaultMutableTreeNode... information){
        // Not exclusive; only the chart number differs from the two-argument form.
        this(widget, show, false, chartNumber, information);
    }
    

    public boolean isShow() {
        return show;
    }

    /**
     * @return Whether other displayed data should be hidden
     */
    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public OperationView getConcernedTarget() {
        // The cast holds because every constructor takes an OperationView.
        return (OperationView) super.getConcernedTarget();
    }
    
    
    /**
     * ALL_CHARTS (0) unless a constructor was given another number, such as REFRESH (-1).
     */
    public int getChartNumber() {
        return chartNumber;
    }

}
