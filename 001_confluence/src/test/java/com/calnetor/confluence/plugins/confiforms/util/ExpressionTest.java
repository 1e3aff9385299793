/*
 * Checks Expression evaluation: operator precedence, division with decimals, comparisons and logic
 * that yield 1 or 0, built-in functions, and + joining a string with a number. It also covers
 * finding and binding variables through with, errors for unknown names and incomplete input, and
 * the NOW, RANDOM and USER functions.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ExpressionTest {
    private final UserServiceContext usc = new UserServiceContext();

    /**
     * BigDecimal results are printed with toPlainString so that no exponent form appears; other
     * results go through String.valueOf.
     */
    private String eval(String expression) {
        Object result = new Expression(expression, usc).eval();
        return result instanceof BigDecimal ? ((BigDecimal) result).toPlainString() : String.valueOf(result);
    }

    @Test
    void arithmeticPrecedenceAndComparisons() {
        assertEquals("14", eval("2+3*4"));
        assertEquals("20", eval("(2+3)*4"));
        // Ten divided by four gives 2.5, so division keeps the fraction.
        assertEquals("2.5", eval("10/4"));
        assertEquals("-1", eval("-(3-2)"));
        assertEquals("1", eval("7 % 3"));
        assertEquals("8", eval("2^3"));
        assertEquals("1", eval("3 > 2 && 1 == 1"));
        // "!1" is 0 and "3 < 2" is 0, so the OR gives 0.
        assertEquals("0", eval("3 < 2 || !1"));
        assertEquals("5", eval("IF(2 >= 2, MAX(1, 5), 0)"));
        assertEquals("3.14", eval("ROUND(3.14159, 2)"));
        assertEquals("ab1", eval("'ab' + 1"));
        // Printing with toString still gives "100", so the result of 100/1 does not come back in
        // exponent form.
        assertEquals("100", new Expression("100/1", usc).eval().toString());
    }

    @Test
    void variablesAsBoundByCallers() {
        Expression expression = new Expression("price*qty + price2", usc);
        assertTrue(expression.hasVariable("price"));
        assertTrue(expression.hasVariable("price2"));
        // hasVariable matches whole names only, so "pri" is not found inside "price"; a function
        // name such as NOW is not a variable either.
        assertFalse(expression.hasVariable("pri"));
        assertFalse(new Expression("NOW()", usc).hasVariable("NOW"));
        Object result = expression.with("price2", BigDecimal.ONE).with("price", new BigDecimal("2.5")).with("qty", new BigDecimal("4")).eval();
        // 2.5 * 4 + 1 = 11; stripTrailingZeros removes any scale the multiplication leaves.
        assertEquals("11", ((BigDecimal) result).stripTrailingZeros().toPlainString());
        assertThrows(IllegalArgumentException.class, () -> new Expression("unknown + 1", usc).eval());
        assertThrows(IllegalArgumentException.class, () -> new Expression("1 +", usc).eval());
    }

    @Test
    void functionsNowRandomUser() {
        long before = System.currentTimeMillis();
        long now = ((BigDecimal) new Expression("NOW()", usc).eval()).longValue();
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // Adding a day in milliseconds to a current-time value keeps every digit exact.
        assertEquals(86400000L + now, ((BigDecimal) new Expression(now + "+86400000", usc).eval()).longValue());
        BigDecimal random = (BigDecimal) new Expression("RANDOM()", usc).eval();
        // RANDOM() falls in the range from 0 inclusive to 1 exclusive.
        assertTrue(random.signum() >= 0 && random.compareTo(BigDecimal.ONE) < 0);
        assertTrue(new Expression("USER()", usc).eval() instanceof String);
    }
}
