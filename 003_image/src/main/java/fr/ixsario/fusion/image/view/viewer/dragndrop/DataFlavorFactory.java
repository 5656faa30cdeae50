package fr.ixsario.fusion.image.view.viewer.dragndrop;

import java.awt.datatransfer.DataFlavor;

/**
 * Creates the DataFlavor used for drag and drop.
 */
public class DataFlavorFactory {

    /**
     * A JVM-local object reference type, so the transferable object itself is handed over and
     * drops only work inside this JVM.
     */
    private static String mimeType = "application/x-java-jvm-local-objectref;class=" + DataTransferable.class.getName();
    private static DataFlavor dataFlavor = null;

    /**
     * Returns a DataFlavor definition.
     * 
     * @return The DataFlavor, or the previous one if it could not be created
     */
    public static DataFlavor getDataFlavor() {
	// A new flavor is built on every call, and equal flavors compare equal. On
	// ClassNotFoundException the previous value is returned, which is null on a first failure.
	try {
	    dataFlavor = new DataFlavor(mimeType);
	}
	catch (ClassNotFoundException ex) {
	}
	return dataFlavor;
    }
}
