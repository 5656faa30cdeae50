// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): takes a URI.
package fr.ixsario.cdma.box.target;

import java.net.URI;

import fr.ixsario.data.target.ITarget;

public interface IUriTarget extends ITarget {

    URI getUri();

    String getUriToString();

    void setUri(URI uri);
}
