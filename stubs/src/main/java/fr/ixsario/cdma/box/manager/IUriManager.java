// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): something that is told where
// to send a URI and its name.
package fr.ixsario.cdma.box.manager;

import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * Something that may open another data file: it is given the target that opens a URI and the one
 * that takes the experiment name.
 */
public interface IUriManager {

    void setUriHandler(IUriTarget uriHandler);

    void setUriNameHandler(ITextTarget uriNameHandler);
}
