package com.calnetor.confluence.plugins.confiforms.util;

import java.util.Comparator;

/**
 * Compares two objects with each other. This covers cases like String/Integers and
 * String/Dates comparisons.
 * <p/>
 * This can be used with NULL values as well.
 *
 */
public class GenericComparator implements Comparator
{

    public int compare(Object obj, Object obj1)
    {
        if(obj == null && obj1 == null)
            return 0;
        if(obj == null)
            return -1;
        if(obj1 == null)
            return 1;
        // Equal or identical objects return 0 before any type-specific comparison.
        if(obj == obj1 || obj.equals(obj1))
            return 0;

        try
        {
            if(obj instanceof String)
            {

                // A String on the left compares case-insensitively with the other value's text, so
                // "10" and an Integer 10 can be ordered.
                return ((String)obj).compareToIgnoreCase(obj1.toString());
            } else
            if((obj instanceof Comparable) && (obj1 instanceof Comparable))
            {
                // Mismatched Comparable types usually throw ClassCastException, and the catch
                // below then falls back to comparing their text.
                return ((Comparable)obj).compareTo(obj1);
            }
        }
        catch(Exception e)
        {
            return obj.toString().compareToIgnoreCase(obj1.toString());
        }
        // Reached only when the left value is not a String and either side is not Comparable.
        throw new IllegalArgumentException((new StringBuilder()).append("Given objects [obj1=").append(obj).append(";obj2=").append(obj1).append("] are not comparable!").toString());
    }
}
