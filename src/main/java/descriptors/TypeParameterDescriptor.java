package descriptors;

/**
 * A type parameter: its position among its declaration's parameters, and an identity that tells
 * parameters of different declarations apart.
 */
public interface TypeParameterDescriptor {
    int getIndex();

    /**
     * The index alone repeats across declarations, so compare identity as well.
     */
    Object getIdentity();
}
