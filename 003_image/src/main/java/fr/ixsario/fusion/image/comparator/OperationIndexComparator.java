/*
 * Concrete comparator that keeps the inherited node ordering unchanged and only passes the message
 * manager through.
 */
package fr.ixsario.fusion.image.comparator;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Default concrete {@link AOperationIndexComparator}.
 * 
 */
public class OperationIndexComparator extends AOperationIndexComparator {

    public OperationIndexComparator(final MessageManager messageManager) {
        super(messageManager);
    }

}
