/*
 * Exercises IndexedTypeSubstitution and ClassDescriptorType through the caller's own anonymous
 * implementations of the library's interfaces. parameter builds a TypeParameterDescriptor from an
 * index and an identity. typeOf wraps any declaration in a TypeConstructor and a TypeReference, so
 * a test can ask the substitution about a parameter, a plain object or null alike. The
 * substitution tests expect a lookup to follow the parameter's index into the argument list, and
 * to give null for anything else. The class type test expects its default type, text form,
 * equality, hash code and original to follow its descriptor.
 */
package typeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.belvotix.IndexedTypeSubstitution;
import app.belvotix.TypeArgument;
import app.belvotix.TypeConstructor;
import app.belvotix.TypeReference;
import descriptors.ClassDescriptor;
import descriptors.TypeParameterDescriptor;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import types.SimpleType;

/**
 * The type library, used as a caller would: it hands in its own descriptors and types.
 */
public class TypesTest {
    /**
     * Both are empty anonymous subclasses with no content, so the tests tell them apart only by
     * reference, with assertSame.
     */
    private static final TypeArgument STRING = new TypeArgument() {
    };
    private static final TypeArgument NUMBER = new TypeArgument() {
    };

    /**
     * Each call returns a new object whose anonymous class defines no equals, so two descriptors
     * with equal index and identity still compare by reference.
     */
    private static TypeParameterDescriptor parameter(int index, Object identity) {
        return new TypeParameterDescriptor() {
            @Override
            public int getIndex() {
                return index;
            }

            @Override
            public Object getIdentity() {
                return identity;
            }
        };
    }

    private static TypeReference typeOf(Object declaration) {
        TypeConstructor constructor = () -> declaration;
        return () -> constructor;
    }

    @Test
    public void substitutionGivesTheArgumentAtTheParametersIndex() {
        TypeParameterDescriptor t = parameter(0, "Map.K");
        TypeParameterDescriptor u = parameter(1, "Map.V");
        // t sits at index 0 and u at index 1, so they line up with STRING and NUMBER by position
        // in the two lists.
        IndexedTypeSubstitution substitution = new IndexedTypeSubstitution(Arrays.asList(t, u), Arrays.asList(STRING, NUMBER));
        // Asking for u first shows that the answer follows the parameter's index, where 1 gives
        // NUMBER, and not the order of lookups.
        assertSame(NUMBER, substitution.get(typeOf(u)));
        assertSame(STRING, substitution.get(typeOf(t)));
        assertFalse(substitution.isEmpty());
        assertFalse(substitution.isNullable());
        // One parameter with no arguments and the third argument set to true is expected to count
        // as empty.
        assertTrue(new IndexedTypeSubstitution(new TypeParameterDescriptor[]{t}, new TypeArgument[0], true).isEmpty());
    }

    @Test
    public void substitutionLeavesOtherTypesAlone() {
        IndexedTypeSubstitution substitution = new IndexedTypeSubstitution(Collections.singletonList(parameter(0, "List.T")), Collections.singletonList(STRING));
        // A plain object and a null declaration are both expected to give null.
        assertNull(substitution.get(typeOf(new Object())));
        assertNull(substitution.get(typeOf(null)));
        // Each of these parameters shares only one of index and identity with the substituted one,
        // and each is expected to miss.
        assertNull(substitution.get(typeOf(parameter(1, "List.T"))));
        assertNull(substitution.get(typeOf(parameter(0, "Set.T"))));
    }

    @Test
    public void classTypeStandsForItsDescriptor() {
        SimpleType book = new SimpleType() {
            @Override
            public String toString() {
                return "Book";
            }
        };
        ClassDescriptor descriptor = () -> book;
        ClassDescriptorType type = new ClassDescriptorType(descriptor, null);
        // copy gets type as its second argument, and the test expects it to equal type, share its
        // hash code and report type as its original, as type built with null does.
        ClassDescriptorType copy = new ClassDescriptorType(descriptor, type);
        assertSame(book, type.getDefaultType());
        assertEquals("Class{Book}", type.toString());
        assertEquals(type, copy);
        assertEquals(type.hashCode(), copy.hashCode());
        // A second lambda that gives the same book is expected to be unequal, so equality is
        // expected to follow the descriptor object and not its default type.
        assertNotEquals(type, new ClassDescriptorType(() -> book, null));
        assertNotEquals(type, null);
        assertSame(type, type.original);
        assertSame(type, copy.original);
        // A descriptor that returns null is expected to fail only when getDefaultType is called,
        // while a null descriptor is expected to be refused by the constructor itself.
        assertThrows(NullPointerException.class, () -> new ClassDescriptorType(() -> null, null).getDefaultType());
        assertThrows(NullPointerException.class, () -> new ClassDescriptorType(null, null));
    }
}
