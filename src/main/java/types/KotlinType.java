package types;

/**
 * A type of the language.
 */
public interface KotlinType {
}
