/*
 * Evaluates a formula string by recursive descent, parsing and computing in the same pass. Each
 * parse method handles one precedence level and calls the next tighter one: ||, then &&,
 * comparisons, + -, * / %, unary signs and !, ^, and finally literals, variables, function calls
 * and parentheses. The shared cursor pos walks the text, and eval resets it, so one instance can
 * be evaluated again after with has set more variables. Values are BigDecimal or String, and num,
 * truth and bool convert between numbers, text and 1/0 booleans as each operator needs.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Formula evaluator for calculated fields and rules: numbers, named variables, + - * / % ^,
 * comparisons (== != < <= > >=, giving 1 or 0), && || !, parentheses, quoted strings and the
 * functions NOW(), RANDOM(), USER(), IF, MIN, MAX, ABS, ROUND, FLOOR, CEILING, SQRT.
 * Numbers are BigDecimal; "+" with a string operand concatenates. Errors throw.
 */
public class Expression {
    /**
     * 34 significant digits with half-even rounding for the arithmetic, integer powers and square
     * roots; longer results are rounded.
     */
    private static final MathContext MC = MathContext.DECIMAL128;

    private final String expression;
    private final UserServiceContext userServiceContext;
    /**
     * Looked up by exact, case-sensitive name before TRUE and FALSE are checked, so a variable
     * called TRUE hides that literal.
     */
    private final Map<String, Object> variables = new HashMap<String, Object>();
    /**
     * Parse cursor shared by every parse method; only eval resets it to 0.
     */
    private int pos;

    public Expression(String expression, UserServiceContext userServiceContext) {
        this.expression = expression == null ? "" : expression;
        this.userServiceContext = userServiceContext;
    }

    /**
     * True when the name occurs as a variable (an identifier not followed by "(").
     */
    public boolean hasVariable(String name) {
        // Scans the raw text rather than parsing it, so it also works on formulas that would not
        // evaluate; TRUE and FALSE count as variables here.
        for (String token : identifiers()) {
            if (token.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public Expression with(String name, BigDecimal value) {
        // Setting a name again replaces its value; returns this for chaining.
        variables.put(name, value);
        return this;
    }

    public Object eval() {
        pos = 0;
        Object result = parseOr();
        skipSpaces();
        // Text left after a complete expression is an error: "1 2" throws Unexpected '2' at
        // position 3.
        if (pos < expression.length()) {
            throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' at position " + (pos + 1));
        }
        return result;
    }

    private List<String> identifiers() {
        List<String> result = new ArrayList<String>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            // Quoted text is skipped whole, so names inside strings are not variables; an unclosed
            // quote swallows the rest of the text.
            if (c == '"' || c == '\'') {
                int end = expression.indexOf(c, i + 1);
                i = end < 0 ? expression.length() : end + 1;
            } else if (isIdentStart(c)) {
                int start = i;
                while (i < expression.length() && isIdentPart(expression.charAt(i))) {
                    i++;
                }
                int j = i;
                while (j < expression.length() && expression.charAt(j) == ' ') {
                    j++;
                }
                if (j >= expression.length() || expression.charAt(j) != '(') {
                    result.add(expression.substring(start, i));
                }
            } else if (Character.isDigit(c) || c == '.') {
                // Letters attached to a number are skipped with it, so the e5 in 1e5 is not taken
                // as a variable.
                while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return result;
    }

    private Object parseOr() {
        Object left = parseAnd();
        // Both sides are always parsed and evaluated, because parsing and evaluation are one pass;
        // the result is 1 or 0, never an operand.
        while (take("||")) {
            boolean l = truth(left);
            Object right = parseAnd();
            left = bool(l || truth(right));
        }
        return left;
    }

    private Object parseAnd() {
        Object left = parseComparison();
        while (take("&&")) {
            boolean l = truth(left);
            Object right = parseComparison();
            left = bool(l && truth(right));
        }
        return left;
    }

    private Object parseComparison() {
        Object left = parseAdditive();
        while (true) {
            // Two-character operators are tried before their one-character prefixes, so "<=" is
            // not read as "<" then "="; "<>" and a single "=" stand for "!=" and "==". Operators
            // chain left to right: 1 < 2 < 3 compares the 1 from the first test with 3 and gives
            // 1.
            String op = take("==") ? "==" : take("!=") ? "!=" : take("<>") ? "!=" : take("<=") ? "<=" : take(">=") ? ">="
                    : take("<") ? "<" : take(">") ? ">" : take("=") ? "==" : null;
            if (op == null) {
                return left;
            }
            Object right = parseAdditive();
            // Only two numbers compare numerically; anything else compares as text, so the number
            // 10 against the string "9" is less, since "1" sorts before "9".
            int cmp = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).compareTo((BigDecimal) right)
                    : String.valueOf(left).compareTo(String.valueOf(right));
            boolean r = "==".equals(op) ? cmp == 0 : "!=".equals(op) ? cmp != 0 : "<".equals(op) ? cmp < 0
                    : "<=".equals(op) ? cmp <= 0 : ">".equals(op) ? cmp > 0 : cmp >= 0;
            left = bool(r);
        }
    }

    private Object parseAdditive() {
        Object left = parseMultiplicative();
        while (true) {
            if (take("+")) {
                Object right = parseMultiplicative();
                // A string on either side turns + into concatenation: "a" + 1 gives "a1", while 1
                // + 2 gives 3. Minus has no string form; num throws on text that is not a number.
                left = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).add((BigDecimal) right, MC)
                        : String.valueOf(left) + right;
            } else if (take("-")) {
                left = num(left).subtract(num(parseMultiplicative()), MC);
            } else {
                return left;
            }
        }
    }

    private Object parseMultiplicative() {
        Object left = parseUnary();
        while (true) {
            if (take("*")) {
                left = num(left).multiply(num(parseUnary()), MC);
            } else if (take("/")) {
                // The quotient has 34 digits and no trailing zeros; 100 / 1 would strip to 1E+2
                // with scale -2, so a negative scale is reset to give 100. Division by zero throws
                // ArithmeticException.
                BigDecimal quotient = num(left).divide(num(parseUnary()), MC).stripTrailingZeros();
                left = quotient.scale() < 0 ? quotient.setScale(0) : quotient;
            } else if (take("%")) {
                left = num(left).remainder(num(parseUnary()), MC);
            } else {
                return left;
            }
        }
    }

    private Object parseUnary() {
        // Unary signs bind looser than ^, so -2^2 parses as -(2^2) and gives -4.
        if (take("-")) {
            return num(parseUnary()).negate();
        }
        if (take("+")) {
            return num(parseUnary());
        }
        if (take("!")) {
            return bool(!truth(parseUnary()));
        }
        return parsePower();
    }

    private Object parsePower() {
        Object base = parsePrimary();
        if (take("^")) {
            // The exponent is parsed with parseUnary, which makes ^ right-associative: 2^3^2 is
            // 2^9 = 512.
            BigDecimal exponent = num(parseUnary());
            // Whole exponents of at most 999 in size, negative ones included, use exact
            // BigDecimal.pow. Others, such as 2^0.5 or 2^2.0 (scale 1), go through double Math.pow
            // and keep only double precision.
            return exponent.scale() <= 0 && exponent.abs().compareTo(BigDecimal.valueOf(999)) <= 0
                    ? num(base).pow(exponent.intValue(), MC)
                    : new BigDecimal(Math.pow(num(base).doubleValue(), exponent.doubleValue()), MC);
        }
        return base;
    }

    private Object parsePrimary() {
        skipSpaces();
        if (pos >= expression.length()) {
            throw new IllegalArgumentException("Unexpected end of expression");
        }
        char c = expression.charAt(pos);
        if (c == '(') {
            pos++;
            Object value = parseOr();
            expect(')');
            return value;
        }
        if (c == '"' || c == '\'') {
            int end = expression.indexOf(c, pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed string at position " + (pos + 1));
            }
            String s = expression.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Digits and dots are read greedily and checked only by the BigDecimal constructor, so
            // 1.2.3 throws NumberFormatException.
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
                pos++;
            }
            // An exponent needs e followed by a digit or sign, and pos += 2 steps over both before
            // the remaining digits: "1e-3" is read fully, while in "2e" the e stays unread and
            // eval rejects it.
            if (pos < expression.length() && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E')
                    && pos + 1 < expression.length() && (Character.isDigit(expression.charAt(pos + 1)) || expression.charAt(pos + 1) == '-' || expression.charAt(pos + 1) == '+')) {
                pos += 2;
                while (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
                    pos++;
                }
            }
            return new BigDecimal(expression.substring(start, pos));
        }
        if (isIdentStart(c)) {
            int start = pos;
            while (pos < expression.length() && isIdentPart(expression.charAt(pos))) {
                pos++;
            }
            String name = expression.substring(start, pos);
            skipSpaces();
            // Whitespace may separate a name from "(", so "MAX (1, 2)" is a call; arguments are
            // full expressions separated by commas.
            if (pos < expression.length() && expression.charAt(pos) == '(') {
                pos++;
                List<Object> args = new ArrayList<Object>();
                skipSpaces();
                if (!take(")")) {
                    do {
                        args.add(parseOr());
                    } while (take(","));
                    expect(')');
                }
                return function(name, args);
            }
            if (variables.containsKey(name)) {
                return variables.get(name);
            }
            if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                return bool("TRUE".equalsIgnoreCase(name));
            }
            // Any other bare name throws, so every variable the formula uses must be supplied
            // through with before eval.
            throw new IllegalArgumentException("Unknown variable " + name);
        }
        throw new IllegalArgumentException("Unexpected '" + c + "' at position " + (pos + 1));
    }

    private Object function(String name, List<Object> args) {
        // Names are case-insensitive. A known name with the wrong argument count, such as ABS(1,
        // 2), falls through to the final throw.
        String fn = name.toUpperCase();
        if ("NOW".equals(fn)) {
            // Epoch milliseconds from the user service context when there is one, else from the
            // JVM clock.
            return BigDecimal.valueOf(userServiceContext == null ? System.currentTimeMillis() : userServiceContext.getServerCurrentTime());
        } else if ("RANDOM".equals(fn)) {
            return BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble());
        } else if ("USER".equals(fn)) {
            String username = AuthenticatedUserThreadLocal.getUsername();
            return username == null ? "" : username;
        } else if ("IF".equals(fn) && args.size() == 3) {
            // All three arguments are already evaluated when IF picks one, so an error in the
            // branch not taken still throws.
            return truth(args.get(0)) ? args.get(1) : args.get(2);
        } else if (("MIN".equals(fn) || "MAX".equals(fn)) && !args.isEmpty()) {
            // Seeding with the first argument and then looping over all of them compares it with
            // itself once, which leaves the result unchanged.
            BigDecimal result = num(args.get(0));
            for (Object arg : args) {
                result = "MIN".equals(fn) ? result.min(num(arg)) : result.max(num(arg));
            }
            return result;
        } else if ("ABS".equals(fn) && args.size() == 1) {
            return num(args.get(0)).abs();
        } else if ("ROUND".equals(fn) && args.size() == 2) {
            // The second argument is the number of decimal places, with halves rounded up:
            // ROUND(2.345, 2) gives 2.35.
            return num(args.get(0)).setScale(num(args.get(1)).intValue(), RoundingMode.HALF_UP);
        } else if ("FLOOR".equals(fn) && args.size() == 1) {
            // FLOOR(-1.5) gives -2; CEILING(-1.5) gives -1.
            return num(args.get(0)).setScale(0, RoundingMode.FLOOR);
        } else if ("CEILING".equals(fn) && args.size() == 1) {
            return num(args.get(0)).setScale(0, RoundingMode.CEILING);
        } else if ("SQRT".equals(fn) && args.size() == 1) {
            // BigDecimal.sqrt throws ArithmeticException for a negative number.
            return num(args.get(0)).sqrt(MC);
        }
        throw new IllegalArgumentException("Unknown function " + name + " with " + args.size() + " argument(s)");
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            // Text is trimmed before parsing, so " 12 " is 12; null becomes the text "null" and
            // throws.
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + o);
        }
    }

    private static boolean truth(Object o) {
        // Nonzero numbers are true; any other value is true only when its text is "true" in any
        // case, so "yes" and null are false.
        return o instanceof BigDecimal ? ((BigDecimal) o).signum() != 0 : Boolean.parseBoolean(String.valueOf(o));
    }

    private static BigDecimal bool(boolean b) {
        return b ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(String token) {
        // Leading whitespace is skipped even when the token does not match, leaving pos after the
        // spaces.
        skipSpaces();
        if (expression.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(String.valueOf(c))) {
            throw new IllegalArgumentException("Expected '" + c + "' at position " + (pos + 1));
        }
    }
}
