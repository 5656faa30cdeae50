// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): takes a scan.
package fr.ixsario.cdma.box.target;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.data.target.ITarget;

public interface IScanTarget extends ITarget {

    void setScan(ScanData scan);
}
