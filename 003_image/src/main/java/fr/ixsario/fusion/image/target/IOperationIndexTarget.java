/*
 * Number target type for operation indices, adding no methods of its own.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.scalar.INumberTarget;

public interface IOperationIndexTarget extends INumberTarget {
}
