// Stand-in for the outside library org.cdma (Common Data Model Access): common part of the groups
// and data items of the NeXus engine.
package org.cdma.engine.nexus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.jhdf.api.Attribute;
import io.jhdf.api.Node;

import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IContainer;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

/**
 * A node of a NeXus file: either read from the file (attributes loaded on first use) or created in
 * memory for writing.
 */
public abstract class NexusNode implements IContainer {

    protected final NexusDataset dataset;
    protected NexusGroup parent;
    protected String shortName;
    /** Path in the file this node is read from, <code>null</code> for a node created in memory */
    protected final String sourcePath;
    private Map<String, IAttribute> attributes;

    protected NexusNode(NexusDataset dataset, NexusGroup parent, String shortName, String sourcePath) {
        this.dataset = dataset;
        this.parent = parent;
        this.shortName = shortName;
        this.sourcePath = sourcePath;
    }

    @Override
    public String getName() {
        String name;
        if (parent == null) {
            name = "/";
        } else if (parent.parent == null) {
            name = "/" + shortName;
        } else {
            name = parent.getName() + "/" + shortName;
        }
        return name;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public String getLocation() {
        return getName();
    }

    protected synchronized Map<String, IAttribute> attributes() {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, IAttribute>();
            if (sourcePath != null) {
                Node node = dataset.node(sourcePath);
                if (node != null) {
                    for (Map.Entry<String, Attribute> entry : node.getAttributes().entrySet()) {
                        try {
                            attributes.put(entry.getKey(), new NexusAttribute(entry.getKey(), entry.getValue()
                                    .getData()));
                        } catch (RuntimeException e) {
                            // unreadable attribute type: skipped
                        }
                    }
                }
            }
        }
        return attributes;
    }

    @Override
    public IAttribute getAttribute(String name) {
        return name == null ? null : attributes().get(name);
    }

    @Override
    public List<IAttribute> getAttributeList() {
        return new ArrayList<IAttribute>(attributes().values());
    }

    @Override
    public void addStringAttribute(String name, String value) {
        addOneAttribute(new NexusAttribute(name, value));
    }

    @Override
    public void addOneAttribute(IAttribute attribute) {
        if (attribute != null && attribute.getName() != null) {
            attributes().put(attribute.getName(), attribute);
        }
    }

    @Override
    public IGroup getParentGroup() {
        return parent;
    }

    @Override
    public IGroup getRootGroup() {
        return dataset.getRootGroup();
    }

    @Override
    public IDataset getDataset() {
        return dataset;
    }

    /**
     * Reads all what this node holds in the file into memory.
     */
    protected abstract void load();

    @Override
    public String toString() {
        return getName();
    }
}
