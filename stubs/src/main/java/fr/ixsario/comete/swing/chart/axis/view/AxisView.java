// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): axis view.
package fr.ixsario.comete.swing.chart.axis.view;

/**
 * A plain axis.
 */
public class AxisView extends AbstractAxisView {
}
