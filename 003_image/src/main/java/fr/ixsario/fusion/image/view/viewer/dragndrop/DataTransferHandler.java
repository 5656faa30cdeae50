package fr.ixsario.fusion.image.view.viewer.dragndrop;

import fr.ixsario.comete.swing.Chart;
import fr.ixsario.fusion.image.view.component.OperationTree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * It extends the TransferHandler.
 */
public class DataTransferHandler extends TransferHandler {

    private static final long serialVersionUID = -263926394405715854L;

    /**
     * Returns a Transferable instance containing the selected result nodes of the tree.
     * 
     * @param c The source {@link OperationTree}
     * @return A {@link DataTransferable}
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
	// The source must be an OperationTree; any other component throws ClassCastException.
	OperationTree tree = (OperationTree) c;
	List<DefaultMutableTreeNode> resultNodeList = tree.getSelectedResultNodes(false, true);

	return new DataTransferable(resultNodeList);
    }

    /**
     * Returns the supported source actions (copy only).
     * 
     * @param c The source component
     * @return {@link TransferHandler#COPY}
     */
    @Override
    public int getSourceActions(JComponent c) {
	// Copy only, so the dragged nodes stay in the tree.
	return TransferHandler.COPY;
    }

    /**
     * Determines whether the target can accept one of the given flavors.
     * 
     * @param c The target component
     * @param flavors The available flavors
     * @return Whether the data flavor is among the given flavors
     */
    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {

	// An empty flavor array means the drop is refused.
	for (int i = 0; i < flavors.length; i++) {
	    if (DataFlavorFactory.getDataFlavor().equals(flavors[i])) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Adds the transferred data to the target {@link Chart}.
     * 
     * @param c The target component
     * @param t The transferred data
     * @return Whether the data was imported
     */
    @Override
    public boolean importData(JComponent c, Transferable t) {

	if (hasDataFlavor(t.getTransferDataFlavors())) {
	    try {
		// The target must be a Chart. Only the two checked transfer exceptions are caught; they
		// are printed and the import reports false.
		Map<String, Object> data = (Map<String, Object>) t.getTransferData(DataFlavorFactory.getDataFlavor());
		Chart chart = (Chart) c;

		chart.addData(data);

		return true;
	    }
	    catch (UnsupportedFlavorException ufe) {
		ufe.printStackTrace();
	    }
	    catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	}

	return false;
    }

    /**
     * Tells whether the data flavor is among the given flavors.
     * 
     * @param flavors The available flavors
     * @return A <code>boolean</code>
     */
    protected boolean hasDataFlavor(DataFlavor[] flavors) {
	// If the flavor could not be created, nothing is accepted, and no comparison is made against
	// null.
	if (DataFlavorFactory.getDataFlavor() == null) {
	    return false;
	}
	for (int i = 0; i < flavors.length; i++) {
	    if (DataFlavorFactory.getDataFlavor().equals(flavors[i])) {
		return true;
	    }
	}
	return false;
    }
}
