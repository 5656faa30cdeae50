package fr.ixsario.fusion.view.viewer;

import fr.ixsario.comete.swing.IMaskedImageViewer;

/**
* Interface pour les panels de visualisation et de selection d'images 
*/

public interface IRoiImageViewer extends IMaskedImageViewer 
{
	//Getter
	public int getMatrixOriginX();
	/**
	 * The second origin coordinate is named Z, not Y.
	 */
	public int getMatrixOriginZ();
	public int getOriginalWidth();
	public int getOriginalHeight();
}
