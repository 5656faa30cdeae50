// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): line profile dialog.
package fr.ixsario.comete.swing.image.ijviewer.components;

import fr.ixsario.comete.swing.Chart;

import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.util.Map;

import javax.swing.JDialog;

/**
 * A dialog that shows profiles of an image in a {@link Chart}.
 */
public class LineProfileDialog extends JDialog {

    private static final long serialVersionUID = -5170434466112364452L;

    protected final Chart chart;

    public LineProfileDialog(Window owner, String title) {
        super(owner, title, ModalityType.MODELESS);
        chart = new Chart();
        setContentPane(chart);
        setSize(500, 350);
    }

    public Chart getChart() {
        return chart;
    }

    /**
     * Shows profiles, by curve name.
     */
    public void showProfiles(Map<String, Object> profiles) {
        chart.setData(profiles);
        if (!isVisible()) {
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
    }
}
