// Stand-in for the outside library fr.ixsario.data (data binding): describes a type and its type parameters.
package fr.ixsario.data.service;

import java.util.Arrays;
import java.util.Objects;

/**
 * Describes a type with its type parameters, e.g. <code>Map&lt;String, Object&gt;</code> as
 * <code>new GenericDescriptor(Map.class, new GenericDescriptor(String.class), new GenericDescriptor(Object.class))</code>.
 */
public class GenericDescriptor {

    private final Class<?> type;
    private final GenericDescriptor[] parameters;

    public GenericDescriptor(Class<?> type, GenericDescriptor... parameters) {
        this.type = type;
        this.parameters = parameters == null ? new GenericDescriptor[0] : parameters.clone();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj instanceof GenericDescriptor) {
            GenericDescriptor descriptor = (GenericDescriptor) obj;
            equals = Objects.equals(type, descriptor.type) && Arrays.equals(parameters, descriptor.parameters);
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(type) + Arrays.hashCode(parameters);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(type == null ? "?" : type.getName());
        if (parameters.length > 0) {
            builder.append('<');
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(parameters[i]);
            }
            builder.append('>');
        }
        return builder.toString();
    }

}
