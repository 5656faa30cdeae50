/*
 * Callback that gets the name of an image result that changed.
 */
package fr.ixsario.fusion.image.listener;

public interface IImageResultChangeListener {

    void imageResultChanged(String name);

}
