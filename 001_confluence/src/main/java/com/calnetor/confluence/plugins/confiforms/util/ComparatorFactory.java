package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.beanutils2.NestedNullException;
import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * TYPE_EMPTY_STRINGS_AS_NULLS makes "" compare as null, so empty values sort together with missing
 * ones.
 */
public class ComparatorFactory {

    private static final String EMPTY_STRING = "";
    public static final int TYPE_EMPTY_STRINGS_AS_NULLS = 1;
    public static final int TYPE_DEFAULT = 0;

    public static interface ValueExtractor {
        public Object getValue(Object obj, String field);
    }
    /**
     * Whether the object type parameter is the given type.
     * @param type The given object type parameter.
     * @param constType The given constant object type that will be used for
     * comparison with the first parameter.
     * @return <code>true</code> if the type is the same as the given one; <code>
     * false</code> otherwise.
     */
    private static boolean typeIs (int type, int constType)
    {
        return type == constType;
    }

    /**
     * A <code>Comparator</code> that compares two objects based on the value
     * of a single field, read with <code>ComparatorFactory.getValue</code>.
     */
    private static class FieldComparator extends GenericComparator
    {
        /**
         * The field name in which to compare.
         */
        protected String fieldName = null;
        private final int type;

        /**
         * Constructor the comparator with the name of the field to compare.
         */
        public FieldComparator (String fieldName, int type)
        {
            this.fieldName = fieldName;
            this.type = type;
        }

        /**
         * Compare with the generic comparator by extracting the <code>fieldName
         * </code> value of both objects.
         */
        @Override
        public int compare (Object o1, Object o2) {

            if(o1 == null && o2 == null)
                return 0;

            if(o1 == null)
                return -1;

            if(o2 == null)
                return 1;

            final Object value1 = ComparatorFactory.getValue (o1, fieldName);
            final Object value2 = ComparatorFactory.getValue (o2, fieldName);
            Object fieldValue = value1;
            Object fieldValue2 = value2;

            if (typeIs (type, TYPE_EMPTY_STRINGS_AS_NULLS) )
            {
                if ( EMPTY_STRING.equals (value1) )
                    fieldValue = null;

                if ( EMPTY_STRING.equals (value2) )
                    fieldValue2 = null;
            }

            return super.compare (fieldValue, fieldValue2);
        }

    }

    /**
     * Reverses the field comparison.
     */
    private static class ReverseFieldComparator extends FieldComparator
    {
        /**
         * Constructs the reverse comparator for the given field.
         */
        public ReverseFieldComparator (String fieldName, int type)
        {
            super (fieldName, type);
        }

        /**
         * A reverse comparison.
         */
        @Override
        public int compare (Object o1, Object o2)
        {
            // Negates the whole result, including the ordering of null objects.
            return (-1 * super.compare (o1, o2));
        }
    }

    public static Comparator getComparator(String fieldName)
    {
        return new FieldComparator (fieldName, TYPE_DEFAULT);
    }

    public static Comparator getReverseComparator(String fieldName)
    {
        return new ReverseFieldComparator (fieldName, TYPE_DEFAULT);
    }

    public static Comparator getComparator(String fieldNames[], boolean descending[], ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, descending, TYPE_DEFAULT, extractor);
    }

    public static Comparator getComparator(String fieldNames[], ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, false), TYPE_DEFAULT, extractor);
    }

    public static Comparator getReverseComparator(String fieldNames[], ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, true), TYPE_DEFAULT, extractor);
    }


    public static Comparator getComparator(String fieldName, int type)
    {
        return new FieldComparator (fieldName, type);
    }

    public static Comparator getReverseComparator(String fieldName, int type)
    {
        return new ReverseFieldComparator (fieldName, type);
    }

    public static Comparator getComparator(String fieldNames[], boolean descending[], int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, descending, type, extractor);
    }

    public static Comparator getComparator(String fieldNames[], int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, false), type, extractor);
    }

    public static Comparator getReverseComparator(String fieldNames[], int type, ValueExtractor extractor)
    {
        return new FieldsComparator(fieldNames, createOrder(fieldNames, true), type, extractor);
    }


    /**
     * Comparator for comparing multiple fields. Comparison starts
     * on first fields and if they are equal returns results of comparison
     * of next field.
     */
    private static class FieldsComparator extends GenericComparator
    {

        /**
         * The names of the fields in which to compare.
         */
        private final String fieldNames[];
        private ValueExtractor extractor;

        /**
         * The order flags of the fields. TRUE reverses the natural order
         * of the field.
         */
        private final boolean descending[];
        private final int type;

        /**
         * Constructor for comparator.
         * @param fieldNames All fields names needed for comparation operations.
         * @param descending The order flags of the fields. TRUE reverses the
         *                   natural order of the field.
         */
        public FieldsComparator (String fieldNames[], boolean descending[], int type, ValueExtractor extractor)
        {
            this.fieldNames = fieldNames;
            this.descending = descending;
            this.type = type;
            this.extractor = extractor;
        }

        /**
         * Compare two objects with the objects` fields values.
         * @param s1 First object to compare.
         * @param s2 Second object to compare.
         * @return the result of the first field comparison that is not equal,
         *         or 0 if all fields are equal.
         */
        public int compare (Object s1, Object s2)
        {
            int result = 0;
            for (int i = 0; i < fieldNames.length; i++)
            {
                result = compareRecursive (s1, s2, fieldNames[i], descending[i]);
                if (result != 0)
                    return result;
            }
            return result;
        }

        /**
         * Compare two objects by the value of one field.
         * @param s1 First object to compare.
         * @param s2 Second object to compare.
         * @param fieldName Field to compare.
         * @param descending If TRUE the natural order of the field is reversed.
         * @return a negative value, zero or a positive value as the first object
         *         is ordered before, equal to or after the second one.
         */
        public int compareRecursive (Object s1, Object s2, String fieldName, boolean descending)
        {
            int result = 0;

            // A supplied extractor replaces the built-in property lookup entirely, including its
            // numeric conversion.
            Object s1_value =  (extractor==null) ? ComparatorFactory.getValue (s1, fieldName) : extractor.getValue (s1, fieldName);
            Object s2_value =  (extractor==null) ? ComparatorFactory.getValue (s2, fieldName) : extractor.getValue (s2, fieldName);

            if (typeIs (type, TYPE_EMPTY_STRINGS_AS_NULLS) ) {
                if (EMPTY_STRING.equals(s1_value)) {
                    s1_value = null;
                }
                if (EMPTY_STRING.equals(s2_value)) {
                    s2_value = null;
                }
            }
            result = super.compare (s1_value, s2_value);
            if (result != 0) {
                return descending ? -1 * result : result;
            }
            return result;
        }
    }

    private static boolean[] createOrder(String[] fieldNames, boolean order)
    {
        boolean[] descending = new boolean[fieldNames.length];
        Arrays.fill(descending, order);
        return descending;
    }

    /**
     * Numeric strings become Long, or Double when they are not whole numbers, so "10" sorts after
     * "9" instead of before it. A null in a nested property path yields null. Any other failure
     * becomes IllegalArgumentException.
     */
    private static Object getValue(Object obj, String fieldName)
    {
        try {
            if (obj instanceof RegEntry){
                RegEntry re = (RegEntry) obj;
                String fieldValue = re.getFieldValue(fieldName);
                if(!NumberUtils.isNumber(fieldValue)){
                    return fieldValue;
                }
                try {
                    return Long.parseLong(fieldValue);
                }catch (Exception e){
                    try {
                        return Double.parseDouble(fieldValue);
                    } catch (Exception e2){
                        return  fieldValue;
                    }
                }

            }
            Object property = PropertyUtils.getProperty (obj, fieldName);
            if(property == null || !NumberUtils.isNumber(property.toString())){
                return property;
            }
            try {
                return Long.parseLong(property.toString());
            }catch (Exception e){
                try {
                    return Double.parseDouble(property.toString());
                } catch (Exception e2){
                    return property;
                }
            }
        } catch (NestedNullException nex) {
            return null;
        } catch (Throwable e) {
            throw new IllegalArgumentException ("Could not get property value for object: " + obj
                    + " property: " + fieldName+" "+e.getMessage());
        }
    }
    /**
     * The sort string is a comma-separated list of "field [ASC|DESC]", for example "name, age
     * DESC". Any order word other than DESC means ascending. Extra spaces between the field and
     * its order leave an empty order, which also falls back to ascending. A null sort throws.
     */
    public static Comparator createComparator(String sort, ValueExtractor valueExtractor) {
        List<String> fieldNames = new ArrayList<String>();
        List<Boolean> orders = new ArrayList<Boolean>();
        String conditions[] = sort.split(",");
        if (conditions.length > 0) {
            for (String condition : conditions) {
                String fieldAndOrder[] = condition.trim().split(" ");
                if(fieldAndOrder.length > 0){
                    String field = fieldAndOrder[0];
                    String order = "ASC";
                    if(fieldAndOrder.length > 1){
                        order = fieldAndOrder[1];
                    }
                    fieldNames.add(field);
                    orders.add("DESC".equalsIgnoreCase(order.trim()));
                }
            }

        }
        boolean bo[] = new boolean[orders.size()];
        for (int i = 0; i < orders.size(); i++) {
            bo[i] = orders.get(i);
        }
        return getComparator(
                fieldNames.toArray(new String[fieldNames.size()]),
                bo,
                valueExtractor);
    }

    private ComparatorFactory(){}
}
