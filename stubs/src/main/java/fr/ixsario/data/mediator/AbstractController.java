// Stand-in for the outside library fr.ixsario.data (data binding): a mediator that links sources to targets.
package fr.ixsario.data.mediator;

import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * A {@link Mediator} that keeps links between sources and targets. Each new value of a linked source
 * is handed to the targets linked to it, through {@link #transmitDataToTarget(AbstractDataSource,
 * AbstractDataFilter, List)}, which subclasses write for the form their targets take.
 * 
 * @param <U> The type of the values of the sources
 */
public abstract class AbstractController<U> extends Mediator<U> {

    protected final Logger logger;
    /** The links, one entry per linked source, in link order. */
    private final List<Link<U>> links;
    private volatile boolean firstInitAllowed;

    public AbstractController() {
        logger = Logger.getLogger(getClass().getName());
        links = new ArrayList<Link<U>>();
        firstInitAllowed = true;
    }

    /**
     * Sets whether a new link hands the source's current value to the target at once.
     * 
     * @param firstInitAllowed Whether to do so
     */
    public void setFirstInitAllowed(boolean firstInitAllowed) {
        this.firstInitAllowed = firstInitAllowed;
    }

    /**
     * Links a source to a target: from then on each new value of the source goes to the target. A
     * target this controller cannot feed, a <code>null</code> or an existing link is ignored.
     * 
     * @param source The source
     * @param target The target
     */
    public void addLink(AbstractDataSource<U> source, ITarget target) {
        if ((source != null) && (target != null) && isTargetAssignable(target)) {
            boolean newSource, newTarget;
            synchronized (links) {
                Link<U> link = findLink(source);
                if ((link != null) && link.contains(target)) {
                    return;
                }
                newTarget = !isLinked(target);
                newSource = (link == null);
                if (newSource) {
                    link = new Link<U>(source);
                    links.add(link);
                }
                link.targets.add(target);
            }
            if (newSource) {
                registerAdapter(source);
                source.addMediator(this);
            }
            if (newTarget) {
                target.addMediator(this);
            }
            // A source that holds nothing yet has nothing to initialise its new target with.
            if (firstInitAllowed && (source.getData() != null)) {
                transmitDataToTarget(source, null, Collections.singletonList(target));
            }
        }
    }

    /**
     * Ends the link between a source and a target.
     * 
     * @param source The source
     * @param target The target
     */
    public void removeLink(AbstractDataSource<U> source, ITarget target) {
        if ((source != null) && (target != null)) {
            boolean lastOfSource = false, lastOfTarget = false;
            synchronized (links) {
                Link<U> link = findLink(source);
                if ((link != null) && link.remove(target)) {
                    if (link.targets.isEmpty()) {
                        links.remove(link);
                        lastOfSource = true;
                    }
                    lastOfTarget = !isLinked(target);
                }
            }
            if (lastOfSource) {
                source.removeMediator(this);
                unregisterAdapter(source);
            }
            if (lastOfTarget) {
                target.removeMediator(this);
            }
        }
    }

    /**
     * @param source The source
     * @param target The target
     * @return Whether the source is linked to the target
     */
    public boolean hasLink(AbstractDataSource<U> source, ITarget target) {
        boolean linked;
        synchronized (links) {
            Link<U> link = findLink(source);
            linked = (link != null) && link.contains(target);
        }
        return linked;
    }

    /**
     * @param target The target
     * @return The sources linked to the target (an empty collection for none)
     */
    public Collection<AbstractDataSource<U>> getAllRelatedSources(ITarget target) {
        List<AbstractDataSource<U>> sources = new ArrayList<AbstractDataSource<U>>();
        synchronized (links) {
            for (Link<U> link : links) {
                if (link.contains(target)) {
                    sources.add(link.source);
                }
            }
        }
        return sources;
    }

    /**
     * Ends every link to a target.
     * 
     * @param target The target
     */
    public void removeAllReferencesTo(ITarget target) {
        for (AbstractDataSource<U> source : getAllRelatedSources(target)) {
            removeLink(source, target);
        }
    }

    @Override
    public void transmitSourceChange(AbstractDataSource<?> source) {
        AbstractDataSource<U> linkedSource = null;
        List<ITarget> targets = null;
        synchronized (links) {
            Link<U> link = findLink(source);
            if (link != null) {
                linkedSource = link.source;
                targets = new ArrayList<ITarget>(link.targets);
            }
        }
        if (linkedSource != null) {
            transmitDataToTarget(linkedSource, null, targets);
        }
    }

    /** Call with the links locked. */
    private Link<U> findLink(AbstractDataSource<?> source) {
        Link<U> found = null;
        for (Link<U> link : links) {
            if (link.source == source) {
                found = link;
                break;
            }
        }
        return found;
    }

    /** Call with the links locked. */
    private boolean isLinked(ITarget target) {
        boolean linked = false;
        for (Link<U> link : links) {
            if (link.contains(target)) {
                linked = true;
                break;
            }
        }
        return linked;
    }

    /**
     * A source and the targets linked to it (compared by identity).
     */
    private static class Link<U> {
        private final AbstractDataSource<U> source;
        private final List<ITarget> targets;

        public Link(AbstractDataSource<U> source) {
            this.source = source;
            targets = new ArrayList<ITarget>();
        }

        public boolean contains(ITarget target) {
            boolean found = false;
            for (ITarget linked : targets) {
                if (linked == target) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        public boolean remove(ITarget target) {
            boolean removed = false;
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i) == target) {
                    targets.remove(i);
                    removed = true;
                    break;
                }
            }
            return removed;
        }
    }

    /**
     * Attaches a filter before a target.
     * 
     * @return Whether the filter was attached
     */
    protected abstract <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target);

    /**
     * Called when a source gets its first link.
     */
    protected abstract void registerAdapter(AbstractDataSource<U> source);

    /**
     * Called when a source loses its last link.
     */
    protected abstract void unregisterAdapter(AbstractDataSource<U> source);

    /**
     * Hands the value of a source (or of the filter standing before the targets, when there is one)
     * to targets.
     * 
     * @param source The source
     * @param associatedFilter The filter, or <code>null</code>
     * @param targets The targets
     */
    protected abstract void transmitDataToTarget(AbstractDataSource<U> source, AbstractDataFilter<U> associatedFilter,
            List<ITarget> targets);

    /**
     * @return The type of the values of the sources this controller takes
     */
    public abstract GenericDescriptor getSourceType();

}
