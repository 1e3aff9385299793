/*
 * Contract for a fluent builder that collects named field values. Every method takes a field name
 * and value and returns a ToStringBuilder, so calls can be chained.
 */
package com.ixnolin.tools.tostring;

public interface ToStringBuilder {
    ToStringBuilder append(String fieldName, Object value);

    ToStringBuilder leftEncryptedAppend(String fieldName, Object value);

    ToStringBuilder rightEncryptedAppend(String fieldName, Object value);

    ToStringBuilder encryptedAppend(String fieldName, Object value);

    ToStringBuilder panEncryptedAppend(String fieldName, Object value);

    ToStringBuilder semiEncryptedAppend(String fieldName, Object value);

    /**
     * Overload of the two-argument semiEncryptedAppend that also takes an int count, shownChars.
     */
    ToStringBuilder semiEncryptedAppend(String fieldName, Object value, int shownChars);

    ToStringBuilder middleEncryptedAppend(String fieldName, Object value);

}
