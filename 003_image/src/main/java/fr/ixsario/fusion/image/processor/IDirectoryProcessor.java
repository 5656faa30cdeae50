package fr.ixsario.fusion.image.processor;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;

/**
 * An {@link IArgumentProcessor} that needs a directory as argument.
 * 
 */
public interface IDirectoryProcessor extends IArgumentProcessor {

    /**
     * Returns this {@link IDirectoryProcessor}'s directory {@link AbstractDataSource}
     * 
     * @return an {@link AbstractDataSource} of {@link File}s
     */
    public AbstractDataSource<File> getDirectorySource();

    /**
     * Returns the text indicating the name that should be given to this {@link IDirectoryProcessor}'s directory
     * 
     * @param mng
     *            A {@link MessageManager};
     * @return A {@link String}; May be <code>null</code>.
     */
    public String getDirectoryTitle(MessageManager mng);

    /**
     * Redeclared with no default, so each directory processor still supplies its own identifier,
     * as LoadContextFromFileProcessor returns "ContextDirectory=".
     */
    @Override
    public String getArgumentIdentifier();

}
