package types;

/**
 * A type that is not flexible: one class or parameter with its arguments.
 */
public interface SimpleType extends KotlinType {
}
