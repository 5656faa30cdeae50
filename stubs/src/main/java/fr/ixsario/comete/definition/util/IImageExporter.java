// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): exports and imports viewer images in a file format.
package fr.ixsario.comete.definition.util;

import fr.ixsario.comete.definition.widget.IImageViewer;
import fr.ixsario.comete.definition.widget.util.CometeImage;

import java.io.File;

/**
 * Exports the image of an {@link IImageViewer} to a file of one format, and imports it back.
 */
public interface IImageExporter {

    public String getFileExtension();

    public String getFileDescription();

    public String getFormatName();

    public CometeImage getExportIcon();

    public CometeImage getImportIcon();

    public void exportImage(IImageViewer imageViewer, File outputFile);

    public void importImage(IImageViewer imageViewer, File inputFile);
}
