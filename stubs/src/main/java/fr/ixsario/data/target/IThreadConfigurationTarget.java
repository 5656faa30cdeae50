// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a thread configuration.
package fr.ixsario.data.target;

import fr.ixsario.data.thread.IThreadConfiguration;

/**
 * A target that takes an {@link IThreadConfiguration}.
 */
public interface IThreadConfigurationTarget extends ITarget {

    public IThreadConfiguration getThreadConfiguration();

    public void setThreadConfiguration(IThreadConfiguration threadConfiguration);

}
