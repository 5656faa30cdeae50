/*
 * Contract for objects told each time a chart has been refreshed.
 */
package fr.ixsario.fusion.image.listener;

public interface IChartListener {

    void chartRefreshed();
}
