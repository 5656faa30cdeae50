// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a file.
package fr.ixsario.data.target;

import java.io.File;

/**
 * A target that takes a {@link File}.
 */
public interface IFileTarget extends ITarget {

    public void setFile(File file);

}
