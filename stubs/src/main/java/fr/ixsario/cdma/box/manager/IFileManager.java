// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): something that opens a file.
package fr.ixsario.cdma.box.manager;

import java.io.File;

public interface IFileManager {

    void setFile(File file);
}
