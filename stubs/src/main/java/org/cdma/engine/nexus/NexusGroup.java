// Stand-in for the outside library org.cdma (Common Data Model Access): group of a NeXus file.
package org.cdma.engine.nexus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;

import org.cdma.exception.NoResultException;
import org.cdma.interfaces.IContainer;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

/**
 * A group of a NeXus file. Its children are read from the file on first use. A removed sub-group
 * that was already saved is kept aside and still written by later saves (so a writer can drop what
 * it has written from its tree); creating a group of the same name takes it back.
 */
public class NexusGroup extends NexusNode implements IGroup {

    private Map<String, NexusGroup> groups;
    private Map<String, NexusDataItem> items;
    private final Map<String, NexusGroup> savedAside;
    boolean saved;

    public NexusGroup(NexusDataset dataset, NexusGroup parent, String shortName, String sourcePath) {
        super(dataset, parent, shortName, sourcePath);
        savedAside = new LinkedHashMap<String, NexusGroup>();
    }

    private synchronized void loadChildren() {
        if (groups == null) {
            groups = new LinkedHashMap<String, NexusGroup>();
            items = new LinkedHashMap<String, NexusDataItem>();
            if (sourcePath != null) {
                Node node = dataset.node(sourcePath);
                if (node instanceof Group) {
                    for (Map.Entry<String, Node> entry : ((Group) node).getChildren().entrySet()) {
                        String name = entry.getKey();
                        String childPath = "/".equals(sourcePath) ? "/" + name : sourcePath + "/" + name;
                        try {
                            Node child = entry.getValue();
                            if (child.isGroup()) {
                                groups.put(name, new NexusGroup(dataset, this, name, childPath));
                            } else if (dataset.node(childPath) instanceof Dataset) {
                                items.put(name, new NexusDataItem(dataset, this, name, childPath));
                            }
                        } catch (RuntimeException e) {
                            // broken link or unreadable node: skipped
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized IGroup getGroup(String shortName) {
        loadChildren();
        return shortName == null ? null : groups.get(shortName);
    }

    @Override
    public synchronized List<IGroup> getGroupList() {
        loadChildren();
        return new ArrayList<IGroup>(groups.values());
    }

    @Override
    public synchronized IDataItem getDataItem(String shortName) {
        loadChildren();
        return shortName == null ? null : items.get(shortName);
    }

    @Override
    public synchronized List<IDataItem> getDataItemList() {
        loadChildren();
        return new ArrayList<IDataItem>(items.values());
    }

    @Override
    public IContainer findContainerByPath(String path) throws NoResultException {
        IContainer result = null;
        if (path != null) {
            NexusNode current = path.startsWith("/") ? dataset.root() : this;
            for (String part : path.split("/")) {
                if (part.isEmpty() || ".".equals(part)) {
                    continue;
                }
                if (!(current instanceof NexusGroup)) {
                    current = null;
                    break;
                }
                NexusGroup group = (NexusGroup) current;
                if ("..".equals(part)) {
                    current = group.parent;
                } else {
                    current = (NexusNode) group.getGroup(part);
                    if (current == null) {
                        current = (NexusNode) group.getDataItem(part);
                    }
                }
                if (current == null) {
                    break;
                }
            }
            result = current;
        }
        if (result == null) {
            throw new NoResultException("Nothing found at " + path);
        }
        return result;
    }

    /**
     * Gives the sub-group of that name, creating it (or taking back a saved one) if needed.
     */
    synchronized NexusGroup obtainGroup(String name) {
        loadChildren();
        NexusGroup group = groups.get(name);
        if (group == null) {
            group = savedAside.remove(name);
            if (group == null) {
                group = new NexusGroup(dataset, this, name, null);
            }
            groups.put(name, group);
        }
        return group;
    }

    /**
     * Adds an item, replacing the item of that name.
     */
    synchronized void addDataItem(IDataItem item) {
        if (item instanceof NexusDataItem) {
            loadChildren();
            NexusDataItem dataItem = (NexusDataItem) item;
            dataItem.parent = this;
            items.put(dataItem.getShortName(), dataItem);
        }
    }

    @Override
    public synchronized boolean removeGroup(IGroup group) {
        boolean removed = false;
        if (group != null) {
            loadChildren();
            NexusGroup known = groups.get(group.getShortName());
            if (known == group) {
                removed = removeGroup(group.getShortName());
            }
        }
        return removed;
    }

    private synchronized boolean removeGroup(String shortName) {
        loadChildren();
        NexusGroup group = groups.remove(shortName);
        if (group != null && group.saved) {
            savedAside.put(shortName, group);
        }
        return group != null;
    }

    /**
     * @return the sub-groups to write: the attached ones and those kept aside after a save
     */
    synchronized List<NexusGroup> groupsToWrite() {
        loadChildren();
        List<NexusGroup> result = new ArrayList<NexusGroup>(savedAside.values());
        for (NexusGroup group : groups.values()) {
            if (!savedAside.containsKey(group.getShortName())) {
                result.add(group);
            }
        }
        return result;
    }

    synchronized List<NexusDataItem> itemsToWrite() {
        loadChildren();
        return new ArrayList<NexusDataItem>(items.values());
    }

    /**
     * Marks this group and its sub-groups as saved.
     */
    synchronized void markSaved() {
        saved = true;
        for (NexusGroup group : groupsToWrite()) {
            group.markSaved();
        }
    }

    @Override
    protected synchronized void load() {
        attributes();
        loadChildren();
        for (NexusGroup group : groups.values()) {
            group.load();
        }
        for (NexusDataItem item : items.values()) {
            item.load();
        }
    }
}
