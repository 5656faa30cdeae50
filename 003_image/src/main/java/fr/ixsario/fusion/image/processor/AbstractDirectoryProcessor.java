/*
 * Base for processors that keep a working directory. The constructor fills a file data source with
 * the current directory, and getDirectorySource exposes it. setArgument hands the parsing of a
 * text argument to ImProUtils, along with this processor, its application id and its message
 * manager.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.fusion.image.util.ImProUtils;

import java.io.File;

/**
 * An abstract {@link IProcessor} which manages a directory
 */
public abstract class AbstractDirectoryProcessor extends AbstractProcessor implements IDirectoryProcessor {
    protected BasicDataSource<File> directorySource;

    public AbstractDirectoryProcessor() {
        super();
        directorySource = new BasicDataSource<File>(null);
        // The duplication test is turned off before the first setData, so the default directory
        // and every later value are set under that rule.
        directorySource.setIgnoreDuplicationTest(true);
        directorySource.setData(new File("."));
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {}

    @Override
    public AbstractDataSource<File> getDirectorySource() {
        return directorySource;
    }

    @Override
    public void setArgument(String argument) {
        ImProUtils.setArgumentToDirectoryProcessor(this, argument, computeApplicationId(), messageManager);
    }

}
