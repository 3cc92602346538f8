/*
 * Adds access to a class descriptor on top of a default type.
 */
package typeinfo;

import descriptors.ClassDescriptor;

public interface ClassDescriptorProvider extends TypeProvider {
    ClassDescriptor getClassDescriptor();
}
