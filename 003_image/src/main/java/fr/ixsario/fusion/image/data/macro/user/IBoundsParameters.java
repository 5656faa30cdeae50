/*
 * Declares accessors for a macro's minimum and maximum bound parameters, plus a chart-bounds flag.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.ij.macro.interactable.MacroInteractable;

public interface IBoundsParameters {

    public MacroInteractable<?> getMinBoundParameter();

    public MacroInteractable<?> getMaxBoundParameter();

    public boolean isChartBoundsParameters();

}
