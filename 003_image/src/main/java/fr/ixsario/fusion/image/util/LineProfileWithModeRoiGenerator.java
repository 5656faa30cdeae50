/*
 * Before the line profile dialog is shown, retitles it and renames its "Line Profile" curve when
 * the viewer is an ImProImageViewer, then lets the parent class show it.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.components.LineProfileDialog;
import fr.ixsario.comete.swing.image.util.ij.roi.LineProfileRoiGenerator;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;

public class LineProfileWithModeRoiGenerator extends LineProfileRoiGenerator {

    public LineProfileWithModeRoiGenerator(String text, String description, ImageViewer viewer) {
        super(text, description, viewer);
    }

    @Override
    protected void doShowDataDialog(ImageViewer imageViewer) {
        if (imageViewer instanceof ImProImageViewer) {
            ImProImageViewer viewer = (ImProImageViewer) imageViewer;
            LineProfileDialog dialog = imageViewer.getLineProfilerDialog();
            if (dialog != null) {
                // The curve name below copies the dialog title, so the title must be set first;
                // the edited plot properties are then written back to the chart.
                dialog.setTitle(viewer.getLineProfileText("Line Profile"));
                PlotProperties plotProperties = dialog.getChart().getDataViewPlotProperties("Line Profile");
                plotProperties.getCurve().setName(dialog.getTitle());
                dialog.getChart().setDataViewPlotProperties("Line Profile", plotProperties);
            }
        }
        // Runs for every viewer type, after any relabelling, so other viewers get the parent
        // behaviour unchanged.
        super.doShowDataDialog(imageViewer);
    }

}
