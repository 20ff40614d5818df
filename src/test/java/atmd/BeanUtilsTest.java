/*
 * Tests BeanUtils through small beans whose fields cover a plain value, a nested bean, an array, a
 * generic list and fields without accessors. BeanClass.getInstance describes a class's declared
 * fields, and a subclass passed with it decides the field description type. The remaining tests
 * use those descriptions indirectly through copyData, isIn and search, which compare objects field
 * by field by name. The person helper builds partial probes, so each test can leave fields null
 * and check how null is treated.
 */
package atmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import atmd.BeanUtils.BeanClass;
import atmd.BeanUtils.BeanField;

public class BeanUtilsTest {
    public static class Address {
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    /**
     * Each field kind checks one branch of the field description: accessor lookup, annotation
     * reading and item type for arrays and lists.
     */
    public static class Person {
        /** Has no getter, and its type argument is not a class. */
        private List<Map<String, String>> rows;
        @Deprecated
        private String       name;
        private Integer      age;
        private Address      address;
        private String[]     tags;
        private List<String> notes;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }

        public String[] getTags() {
            return tags;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }

        public List<String> getNotes() {
            return notes;
        }

        public void setNotes(List<String> notes) {
            this.notes = notes;
        }
    }

    /** Has a field named like Person's age, of another type. */
    public static class Label {
        private String age;

        public String getAge() {
            return age;
        }

        public void setAge(String age) {
            this.age = age;
        }
    }

    /** Declares no fields. */
    public static class Plain {
    }

    /** Has a field named like Person's name, without a getter. */
    public static class Named {
        private String name;
    }

    /**
     * Marker subclass with no members; the resolver test checks it only with instanceof.
     */
    public static class MarkedField extends BeanField {
    }

    /**
     * Overrides getFieldInstanse so that getInstance(Address.class, MarkedClass.class) builds its
     * field descriptions from MarkedField.
     */
    public static class MarkedClass extends BeanClass {
        @Override
        protected BeanField getFieldInstanse() {
            return new MarkedField();
        }
    }

    /**
     * Leaves the address null when city is null, so a probe can omit the whole nested bean, not
     * just the city.
     */
    private static Person person(String name, Integer age, String city) {
        Person person = new Person();
        person.setName(name);
        person.setAge(age);
        if (city != null) {
            person.setAddress(new Address());
            person.getAddress().setCity(city);
        }
        return person;
    }

    @Test
    public void describesDeclaredFields() throws Exception {
        Map<String, BeanField> fields = BeanClass.getInstance(Person.class).getNameFields();
        // The rows field has no getter but is still listed, so every declared field appears, not
        // only those with accessors.
        assertEquals(new HashSet<String>(Arrays.asList("rows", "name", "age", "address", "tags", "notes")), fields.keySet());

        BeanField name = fields.get("name");
        assertEquals(Person.class.getMethod("getName"), name.getGetter());
        assertEquals(Person.class.getMethod("setName", String.class), name.getSetter());
        assertTrue(name.has(Deprecated.class));
        assertEquals(Deprecated.class, name.getAnnotation(Deprecated.class).annotationType());
        assertFalse(fields.get("age").has(Deprecated.class));
        assertNull(fields.get("age").getAnnotation(Deprecated.class));
        // The item type is the component type of an array or the class type argument of a list; it
        // is null for a non-container and for an argument like Map<String, String> that is itself
        // parameterized.
        assertEquals(String.class, fields.get("tags").getItemType());
        assertEquals(String.class, fields.get("notes").getItemType());
        assertNull(fields.get("age").getItemType());
        assertNull(fields.get("rows").getItemType());

        // JDK value types give null rather than a description.
        assertNull(BeanClass.getInstance(String.class));
        assertNull(BeanClass.getInstance(Integer.class));
    }

    @Test
    public void resolverSuppliesItsOwnFieldType() throws Exception {
        MarkedClass marked = BeanClass.getInstance(Address.class, MarkedClass.class);
        BeanField city = marked.getNameFields().get("city");
        assertTrue(city instanceof MarkedField);
        // The custom field instance still gets its getter filled in, so the override changes only
        // the type created.
        assertEquals(Address.class.getMethod("getCity"), city.getGetter());
    }

    @Test
    public void isBaseClassTellsJdkTypesFromBeans() {
        assertTrue(BeanUtils.isBaseClass(Integer.class));
        assertFalse(BeanUtils.isBaseClass(Person.class));
    }

    @Test
    public void copyDataReplacesOrFillsFieldsOfTheSameType() {
        Person data = person("a", 3, "x");
        Person target = person("b", null, null);

        // With overwrite false only the target's null fields are filled: name keeps "b", age takes
        // 3 and address takes the same Address reference, not a copy.
        BeanUtils.copyData(data, target, false);
        assertEquals("b", target.getName());
        assertEquals(Integer.valueOf(3), target.getAge());
        assertSame(data.getAddress(), target.getAddress());

        // With overwrite true the non-null name "b" is replaced by "a".
        BeanUtils.copyData(data, target, true);
        assertEquals("a", target.getName());

        Label label = new Label();
        label.setAge("old");
        // Label's age is a String and Person's is an Integer, so a field with the same name but
        // another type is skipped even when overwriting.
        BeanUtils.copyData(data, label, true);
        assertEquals("old", label.getAge());
    }

    @Test
    public void isInMatchesNonNullFieldsRecursively() {
        Person full = person("a", 3, "x");
        // The probe's null name is ignored, and the nested address is compared field by field, so
        // city "x" matches.
        assertTrue(BeanUtils.isIn(person(null, 3, "x"), full));
        assertFalse(BeanUtils.isIn(person(null, 3, "y"), full));
        assertFalse(BeanUtils.isIn(person("b", null, null), full));
        // Address's city has no field of that name in Person.
        assertFalse(BeanUtils.isIn(full.getAddress(), full));
        // A null probe matches any target and a null target matches no probe.
        assertTrue(BeanUtils.isIn(null, full));
        assertFalse(BeanUtils.isIn(full, null));
        // A probe with no fields matches, while a target lacking the probe's fields fails,
        // including Named, whose name field has no getter.
        assertTrue(BeanUtils.isIn(new Plain(), full));
        assertFalse(BeanUtils.isIn(full, new Plain()));
        assertFalse(BeanUtils.isIn(person("a", null, null), new Named()));
        assertThrows(IllegalArgumentException.class, () -> BeanUtils.isIn(full, "a"));
    }

    @Test
    public void searchGivesTheFirstMatchOrNull() {
        Person a = person("a", 1, "x");
        Person b = person("b", 2, "y");
        Person c = person("c", 2, "y");

        // Both b and c have age 2; the first in argument order is returned.
        assertSame(b, BeanUtils.search(person(null, 2, null), a, b, c));
        assertSame(c, BeanUtils.search(person("c", null, "y"), Arrays.asList(a, b, c)));
        assertSame(b, BeanUtils.search(b, a, b, c));
        assertNull(BeanUtils.search(person("d", 2, null), Arrays.asList(a, b, c)));
        // A probe with every field null finds nothing here, although isIn alone accepts a probe
        // with no fields.
        assertNull(BeanUtils.search(new Person(), a, b, c));
        // Plain strings are found too, since the equal element "b" is returned.
        assertEquals("b", BeanUtils.search("b", "a", "b"));
    }
}
