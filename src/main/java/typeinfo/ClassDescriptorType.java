/*
 * Wraps a ClassDescriptor as a type provider whose default type, equality, hash and string form
 * all come from that descriptor. Two instances are equal exactly when Preconditions.areEqual says
 * their descriptors are, regardless of their original.
 */
package typeinfo;

import checks.Preconditions;

import descriptors.ClassDescriptor;

import types.SimpleType;

public class ClassDescriptorType implements ClassDescriptorProvider {
	public final ClassDescriptor classDescriptor;
	public final ClassDescriptorType original;
	public final ClassDescriptor descriptorRef;

	@Override
	public final ClassDescriptor getClassDescriptor() {
		return classDescriptor;
	}

	@Override
	public SimpleType getDefaultType() {
		SimpleType defaultType = classDescriptor.getDefaultType();
		// Fails if the descriptor returns a null default type, naming the expression in the error.
		Preconditions.checkNotNullExpression(defaultType, "classDescriptor.defaultType");
		return defaultType;
	}

	@Override
	public boolean equals(Object obj) {
		// A null or foreign object is compared as a null descriptor.
		ClassDescriptorType other = (obj instanceof ClassDescriptorType) ? (ClassDescriptorType) obj : null;
		ClassDescriptor otherDescriptor = (other != null) ? other.classDescriptor : null;
		return Preconditions.areEqual(classDescriptor, otherDescriptor);
	}

	@Override
	public int hashCode() {
		return classDescriptor.hashCode();
	}

	@Override
	public String toString() {
		return "Class{" + getDefaultType() + "}";
	}

	public ClassDescriptorType(ClassDescriptor classDescriptor, ClassDescriptorType original) {
		// Rejecting a null descriptor lets hashCode and getDefaultType call it without checks.
		Preconditions.checkNotNullParameter(classDescriptor, "classDescriptor");
		this.classDescriptor = classDescriptor;
		// Without an explicit original, this instance is its own original
		this.original = (original != null) ? original : this;
		this.descriptorRef = this.classDescriptor;
	}
}
