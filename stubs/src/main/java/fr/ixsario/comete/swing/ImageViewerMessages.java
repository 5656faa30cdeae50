// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): texts of the image viewer.
package fr.ixsario.comete.swing;

import java.util.ListResourceBundle;

/**
 * The texts of the image viewer (ImageViewer.MESSAGES).
 */
public class ImageViewerMessages extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] { { "ImageJViewer.Action.SelectionMode.Text", "Selection" },
                { "ImageJViewer.Action.SelectionMode.Tooltip", "Selection mode: draw and select ROIs" },
                { "ImageJViewer.Action.ZoomMode.Text", "Zoom" },
                { "ImageJViewer.Action.ZoomMode.Tooltip", "Zoom mode: draw the region to show" },
                { "ImageJViewer.Action.Contrast.5-95.Text", "Contrast 5-95" },
                { "ImageJViewer.Action.Contrast.5-95.Tooltip",
                        "Contrast 5-95: colour scale from the 5th to the 95th percentile of a region" },
                { "ImageJViewer.Action.LineProfileMode.Text", "Line profile" },
                { "ImageJViewer.Action.LineProfileMode.Tooltip", "Line profile mode: draw a line to see its profile" },
                { "ImageJViewer.Action.DualProfile.Text", "Dual profile" },
                { "ImageJViewer.Action.DualProfile.Tooltip", "Dual profile mode: click to see the row and column" } };
    }
}
