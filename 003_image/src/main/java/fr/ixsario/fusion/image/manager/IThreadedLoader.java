package fr.ixsario.fusion.image.manager;

/**
 * Something that loads images with several threads, and that may be told to use only one.
 */
public interface IThreadedLoader {

    public void setIgnoreMultiThread(boolean ignoreMultiThread);

}
