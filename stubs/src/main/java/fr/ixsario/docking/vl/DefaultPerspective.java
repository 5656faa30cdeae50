// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a named layout kept as
// XML bytes.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.perspective.IPerspective;

/**
 * A named layout, kept as the XML bytes of a {@link DockingLayout}.
 */
public class DefaultPerspective implements IPerspective {

    protected final String name;
    protected byte[] data;

    public DefaultPerspective(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized byte[] getByteArray() {
        return data == null ? null : data.clone();
    }

    @Override
    public synchronized void setByteArray(byte[] data) {
        this.data = data == null ? null : data.clone();
    }

    @Override
    public String toString() {
        return name;
    }

}
