package typeinfo;

import types.KotlinType;

/**
 * Supplies the Kotlin type that stands for the implementing object.
 */
public interface TypeProvider {
    KotlinType getDefaultType();
}
