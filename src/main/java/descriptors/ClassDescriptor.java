package descriptors;

import types.SimpleType;

/**
 * A class declaration, with the type it gives when used without arguments.
 */
public interface ClassDescriptor {
    /**
     * The type this class gives when no arguments are supplied.
     */
    SimpleType getDefaultType();
}
