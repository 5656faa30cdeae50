package fr.ixsario.fusion.image.view.viewer.dragndrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * It implements the Transferable.
 */
public class DataTransferable implements Transferable {

    /**
     * The list is kept by reference, not copied, so later changes to it are seen by whoever
     * receives the drop.
     */
    protected final List<DefaultMutableTreeNode> dataToTransfer;
    protected DataFlavor[] flavor;

    /**
     * The constructor.
     * 
     * @param dataToTransfer The nodes to transfer
     */
    public DataTransferable(List<DefaultMutableTreeNode> dataToTransfer) {
	this.dataToTransfer = dataToTransfer;
	flavor = new DataFlavor[1];
	// A single flavor is fixed at construction. It is null if DataFlavorFactory could not create
	// one.
	flavor[0] = DataFlavorFactory.getDataFlavor();
    }

    /**
     * Returns the supported data flavors.
     * 
     * @return A {@link DataFlavor} array
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
	return flavor;
    }

    /**
     * Returns whether or not the specified data flavor is supported.
     * 
     * @param flavor The flavor to check
     * @return A <code>boolean</code>
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
	if ((this.flavor != null) && (this.flavor.length >= 1)) {
	    return (this.flavor[0].equals(flavor));
	}
	return false;

    }

    /**
     * Returns an object which represents the data to be transferred.
     * 
     * @param flavor The requested flavor
     * @return The data to transfer
     * @throws UnsupportedFlavorException If the flavor is not supported
     * @throws IOException
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

	if ((this.flavor != null) && (this.flavor.length >= 1)) {
	    if (this.flavor[0].equals(flavor)) {
		return dataToTransfer;
	    }
	    // Any flavor other than the stored one is rejected with an exception rather than a null
	    // result.
	    throw new UnsupportedFlavorException(flavor);
	}
	// Reached only if the flavor array was replaced by a null or empty one.
	return null;
    }

    public List<DefaultMutableTreeNode> getDataToTransfer() {
	return dataToTransfer;
    }
}
