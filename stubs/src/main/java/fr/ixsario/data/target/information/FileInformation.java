// Stand-in for the outside library fr.ixsario.data (data binding): a file chosen on a target's side.
package fr.ixsario.data.target.information;

import fr.ixsario.data.target.ITarget;

import java.io.File;

/**
 * A {@link TargetInformation} that carries a {@link File}.
 */
public class FileInformation extends TargetInformation<File> {

    public FileInformation(ITarget concernedTarget, File file) {
        super(concernedTarget, file);
    }

}
