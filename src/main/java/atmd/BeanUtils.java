/*
 * Reflects over bean classes to compare and copy their field values. BeanClass.getInstance builds
 * one BeanClass per class and keeps it in a cache guarded by a shared lock. That BeanClass maps
 * each declared field name to a BeanField, which holds the field's type, element type, public
 * getter and setter, and annotations. copyData, isIn and search read these maps and call the
 * stored getters and setters reflectively. isIn checks a child against a parent field by field and
 * recurses into nested values. search returns the first candidate that equals the probe or
 * contains every non-null probe field value.
 */
package atmd;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BeanUtils {
    private static Logger logger = Logger.getLogger(BeanUtils.class);

    /**
     * Reflected metadata for one field; load fills it once, and afterwards it is only read through
     * the accessors.
     */
    public static class BeanField {
        private String                                    name;
        private Class<?>                                  type;
        /**
         * Holds the component class of an array field or the first class type argument of a
         * parameterized field; stays null for other fields.
         */
        private Class<?>                                  itemType;
        /**
         * Public accessors found by the get/set naming convention; each stays null when its lookup
         * throws.
         */
        private Method                                    setMethod;
        private Method                                    getMethod;

        /**
         * Created on the first annotation, so has and getAnnotation check for null first.
         */
        private HashMap<Class<? extends Annotation>, Annotation> annotations;

        public boolean has(Class<? extends Annotation> annotation) {
            return annotations != null && annotations.containsKey(annotation);
        }

        public <T> T getAnnotation(Class<T> annotationType) {
            if (annotations == null) {
                return null;
            }
            // An absent key yields null from the map, and Class.cast passes null through.
            return annotationType.cast(annotations.get(annotationType));
        }

        BeanField(Field field) {
            load(field);
        }

        /**
         * Lets BeanClass.getFieldInstanse create an empty field that load fills afterwards.
         */
        protected BeanField() {
        }

        protected void load(Field field) {
            name = field.getName();
            type = field.getType();
            Class<?> declaringClass = field.getDeclaringClass();
            Type genericType = field.getGenericType();

            if (type.isArray()) {
                itemType = type.getComponentType();
            }

            if (genericType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) genericType;
                // Only the first type argument is kept, so a Map<K, V> field reports K. An argument
                // that is not a class, as in List<Map<K, V>>, List<?> or List<T>, leaves it null.
                Type typeArgument = pt.getActualTypeArguments()[0];
                if (typeArgument instanceof Class)
                    itemType = (Class<?>) typeArgument;
            }

            // Builds the accessor suffix, so field count gives getCount and setCount; an isX
            // getter for a boolean is not looked for.
            String capitalizedName = Character.toUpperCase(name.charAt(0)) + name.substring(1);

            try {
                // Class.getMethod finds only public methods, including inherited ones.
                this.getMethod = declaringClass.getMethod("get" + capitalizedName);
            } catch (Exception e) {
                logger.debug("未发现getter：" + declaringClass.getCanonicalName() + "." + this.name);
            }

            try {
                // The setter must take exactly the field's declared type as its single parameter.
                this.setMethod = declaringClass.getMethod("set" + capitalizedName, this.getType());
            } catch (Exception e) {
                logger.debug("未发现setter：" + declaringClass.getCanonicalName() + "." + this.name);
            }

            for (Annotation anno : field.getAnnotations()) {
                onResolveAnnotation(anno);
            }
        }

        /**
         * Protected hook; a subclass may override it to filter or transform annotations before
         * they are stored.
         */
        protected void onResolveAnnotation(Annotation anno) {
            if (annotations == null)
                annotations = new HashMap<Class<? extends Annotation>, Annotation>(3);
            this.annotations.put(anno.annotationType(), anno);
        }

        public Method getSetter() {
            return setMethod;
        }

        public Class<?> getType() {
            return type;
        }

        public Method getGetter() {
            return getMethod;
        }

        public Class<?> getItemType() {
            return itemType;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Field map and annotations for one class. Instances sit in the shared cache and are handed to
     * every caller, so callers read them after load.
     */
    public static class BeanClass {
        /**
         * Keyed by reflected class; holds whichever BeanClass subtype was stored last for that
         * class.
         */
        private static HashMap<Class<?>, BeanUtils.BeanClass> beanClasses   = new HashMap<Class<?>, BeanUtils.BeanClass>();
        /**
         * Stays empty for a class that declares no fields.
         */
        private HashMap<String, BeanField> nameFields = new HashMap<String, BeanField>();

        protected String name;

        private HashMap<Class<? extends Annotation>, Annotation> annotations;

        /**
         * getInstance creates resolver types through newInstance and then calls load, so
         * subclasses need an accessible no-argument constructor.
         */
        protected BeanClass() {
        }

        BeanClass(Class<?> beanClass) {
            load(beanClass);
        }

        private void load(Class<?> beanClass) {
            name = beanClass.getName();
            try {
                for (Annotation anno : beanClass.getAnnotations()) {
                    onResolveAnnotation(anno);
                }
                // getDeclaredFields covers only this class's own fields, static ones included, and
                // not inherited ones.
                for (Field field : beanClass.getDeclaredFields()) {
                    // Subclasses can supply a BeanField subtype here.
                    BeanField beanField = getFieldInstanse();

                    beanField.load(field);
                    onResolveField(beanField);
                }
            } catch (Exception e) {
                // The exception is logged and not rethrown, so fields resolved before the failure
                // stay in the map.
                logger.error(e.getMessage(), e);
            }
        }

        protected BeanField getFieldInstanse() {
            return new BeanField();
        }

        /**
         * A subclass can override this to decide which fields enter nameFields.
         */
        protected void onResolveField(BeanField beanField) {
            nameFields.put(beanField.name, beanField);
        }

        protected void onResolveAnnotation(Annotation anno) {
            if (annotations == null)
                annotations = new HashMap<Class<? extends Annotation>, Annotation>(3);
            this.annotations.put(anno.annotationType(), anno);
        }

        /**
         * Returns null for base classes. A cached entry is reused only when it is an instance of
         * the requested resolver type. Otherwise a fresh resolver instance is loaded and replaces
         * the entry, so alternating resolver types for one class rebuild it each time.
         */
        public static <B extends BeanClass> B getInstance(Class<?> beanClass, Class<B> beanClassResolver) {
            if (BeanUtils.isBaseClass(beanClass)) {
                return null;
            }

            B bean = null;
            // The shared cache is read and written under its lock.
            synchronized (beanClasses) {
                if (beanClasses.containsKey(beanClass) && beanClassResolver.isInstance(beanClasses.get(beanClass))) {
                    bean = beanClassResolver.cast(beanClasses.get(beanClass));
                } else {
                    try {
                        bean = beanClassResolver.newInstance();
                        ((BeanClass) bean).load(beanClass);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When newInstance throws, null is stored. The isInstance test rejects null on
                    // the next call, so creation is tried again then.
                    beanClasses.put(beanClass, bean);
                }
            }
            return bean;
        }

        public static BeanClass getInstance(Class<?> beanClass) {
            return getInstance(beanClass, BeanClass.class);
        }

        public HashMap<String, BeanField> getNameFields() {
            return nameFields;
        }
    }

    public static boolean isBaseClass(Class<?> clz) {
        // A null class loader marks a bootstrap class such as java.lang.Integer or java.util.Date.
        // Such classes get no BeanClass, so isIn and search compare them with equals.
        if (clz.getClassLoader() == null) {
            return true;
        }

        if (String.class.equals(clz) || clz.isPrimitive()) {
            return true;
        }
        return false;
    }

    /**
     * Copies values from data into obj for fields that share both name and exact declared type.
     * With shouldReplace each such field is overwritten; otherwise only fields whose current value
     * in obj is null are filled. A reflective failure is printed for that field and the loop goes
     * on.
     */
    public static void copyData(Object data, Object obj, boolean shouldReplace) {
        HashMap<String, BeanField> dataFields = BeanClass.getInstance(data.getClass()).getNameFields();
        HashMap<String, BeanField> objFields = BeanClass.getInstance(obj.getClass()).getNameFields();
        for (Map.Entry<String, BeanField> objFieldEntry : objFields.entrySet()) {
            if (dataFields.containsKey(objFieldEntry.getKey())
                    && dataFields.get(objFieldEntry.getKey()).getType().equals(objFieldEntry.getValue().getType())) {
                try {
                    if (shouldReplace) {
                        // 替换情况下
                        Object dataValue = dataFields.get(objFieldEntry.getKey()).getGetter().invoke(data);
                        objFieldEntry.getValue().getSetter().invoke(obj, dataValue);
                    } else {
                        // 补充情况下
                        Object objValue = objFieldEntry.getValue().getGetter().invoke(obj);
                        // Primitive fields come back boxed and never null, so fill mode leaves
                        // them unchanged.
                        if (objValue == null) {
                            Object dataValue = dataFields.get(objFieldEntry.getKey()).getGetter().invoke(data);
                            objFieldEntry.getValue().getSetter().invoke(obj, dataValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null child matches anything, and a null parent matches only a null child. Base values
     * match by identity or equals. For beans, every non-null readable child field must match the
     * same-named parent field, recursively, so a child with name=a and age=null matches a parent
     * with name=a and age=5.
     */
    public static boolean isIn(Object child, Object parent) {
        if (child == null)
            return true;
        if (parent == null)
            return false;

        BeanClass childClz = BeanClass.getInstance(child.getClass());
        if (childClz == null) {
            if (child == parent || child.equals(parent))
                return true;
            else
                return false;
        }

        BeanClass parentClz = BeanClass.getInstance(parent.getClass());
        if (parentClz == null) {
            // A bean child cannot be compared against a base-class parent; the exception carries
            // the parent's text.
            throw new IllegalArgumentException(parent.toString());
        }

        try {
            for (Map.Entry<String, BeanField> field : childClz.nameFields.entrySet()) {
                // A field without a public getter cannot be read and is skipped, as search does.
                if (field.getValue().getMethod == null)
                    continue;

                Object value = field.getValue().getMethod.invoke(child);
                if (value == null)
                    continue;

                BeanField parentField = parentClz.nameFields.get(field.getKey());
                // Fields are matched by name only, so parent can be of another class; a name that
                // parent lacks means no match.
                if (parentField == null)
                    return false;

                // A non-null child value against a null parent value gives false through the
                // recursive call.
                if (!isIn(value, parentField.getMethod.invoke(parent)))
                    return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A reflective failure counts as no match.
            return false;
        }
    }

    /**
     * Returns the first element of objs that is identical or equal to e, or whose fields contain,
     * by isIn, every non-null readable field of e. At least one such field is needed for a match.
     * Returns null when nothing matches or when reflection throws.
     */
    public static <E> E search(E e , E... objs){
        if(e == null || objs == null || objs.length == 0)
            return null;

        BeanClass probeClass = BeanClass.getInstance(e.getClass());
        // A base-class probe, such as a String, has no fields and matches by equals alone.
        HashMap<String, BeanField> fields = probeClass == null ? new HashMap<String, BeanField>() : probeClass.nameFields;
        E result = null;
        try {
            for(E obj: objs){
                // Equality is tried before any field comparison.
                if(e == obj || e.equals(obj)) {
                    return obj;
                }
                for(Map.Entry<String, BeanField> entry : fields.entrySet()){
                    if(entry.getValue().getMethod == null)
                        continue;

                    Object eGet = entry.getValue().getMethod.invoke(e);
                    if(eGet == null) {
                        continue;
                    } else if(isIn(eGet, (entry.getValue().getMethod.invoke(obj)))){
                        result = obj;
                    } else {
                        // Any candidate that leaves result non-null returns at once, so result is
                        // null again when the next candidate starts.
                        result = null;
                        break;
                    }
                }
                if(result != null)
                    return result;
            }
            return result;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }
    
    public static <E> E search(E e, List<E> objs){
        @SuppressWarnings("unchecked")
        E[] array = (E[])Array.newInstance(e.getClass(), objs.size());
        return BeanUtils.search(e, objs.toArray(array));
    }
}
