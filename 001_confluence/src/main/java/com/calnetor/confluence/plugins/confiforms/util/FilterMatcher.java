/*
 * Compiles a filter string into a tree of Node predicates and tests entries against it. Parser
 * reads the text with a cursor, building OR nodes over AND nodes over unary nodes. Each leaf term
 * becomes a closure that calls matchesFreeText or matchesField at match time, and one parsed tree
 * is reused for every entry of a list. matchesField collects the entry's candidate values through
 * fieldValues and compares them by wildcard pattern, by number through toNumber, or as text. The
 * settings fixed at construction are read by all these closures; the only mutable flag can turn
 * parallel list filtering off.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Matches entries against the filter language: terms "field:value" (value with "*" wildcards,
 * "field:*" = has a value, "field:" = empty), comparisons "field:>value", ":>=", ":<", ":<="
 * (numbers, or dates through the field's numeric form), free-text words (no field), "*" = all,
 * "!" negation, "( )" grouping, " AND " binding tighter than " OR " (upper case, between spaces;
 * terms side by side are joined by AND). Field names may be system fields (id, createdBy,
 * ownedBy, created, recordId), dotted paths ("iv.startDate") or "_fts_" (free text).
 * Multi-value fields match when any of their stored ids matches.
 */
public class FilterMatcher {
    /**
     * Lists shorter than this are always filtered on the calling thread.
     */
    private static final int PARALLEL_THRESHOLD = 1000;
    /**
     * Tried in order by parseTimestamp; a format wins only if it consumes the whole value.
     */
    private static final String[] TIMESTAMP_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"};

    private final List<RegEntryDef> defs;
    private final UserServiceContext userServiceContext;
    private final boolean ignoreCase;
    private final boolean enhanceFreeTextSearch;
    /**
     * Cleared by withDisabledParallelFiltering; while it is set, the plug-in setting can still
     * turn parallel filtering off.
     */
    private boolean parallelFiltering = true;

    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        this(defs, userServiceContext, false, false);
    }

    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean ignoreCase) {
        this(defs, userServiceContext, ignoreCase, false);
    }

    /**
     * @param enhanceFreeTextSearch free text with several words matches when every word is found,
     *                              in any order, instead of the words as one phrase
     */
    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean ignoreCase, boolean enhanceFreeTextSearch) {
        // A null definition list becomes an empty one, so later lookups need no null checks.
        this.defs = defs == null ? Collections.<RegEntryDef>emptyList() : defs;
        this.userServiceContext = userServiceContext;
        this.ignoreCase = ignoreCase;
        this.enhanceFreeTextSearch = enhanceFreeTextSearch;
    }

    public FilterMatcher withDisabledParallelFiltering() {
        this.parallelFiltering = false;
        return this;
    }

    public boolean isParallelFilteringEnabled() {
        if (!parallelFiltering) {
            return false;
        }
        try {
            // Without a context or storage manager parallel filtering stays on; any failure while
            // reading the setting turns it off.
            return userServiceContext == null || userServiceContext.getStorageManager() == null
                    || userServiceContext.getStorageManager().getConfiFormsSettingsManager().isParallelFilteringEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean matches(RegEntry entry, String filter) {
        // A null entry never matches and a blank filter matches every entry; the filter is parsed
        // anew on each call.
        return entry != null && (StringUtils.isBlank(filter) || parse(filter).matches(entry));
    }

    /**
     * New list of the matching entries in their original order. Evaluated in parallel for long
     * lists when enabled, but never for filters using _count.
     */
    public List<RegEntry> matches(List<RegEntry> entries, String filter) {
        if (entries == null) {
            return new ArrayList<RegEntry>();
        }
        if (StringUtils.isBlank(filter)) {
            return new ArrayList<RegEntry>(entries);
        }
        final Node node = parse(filter);
        // Filters containing _count stay sequential. The parallel stream keeps encounter order, so
        // both paths return entries in list order and drop nulls.
        if (entries.size() >= PARALLEL_THRESHOLD && !filter.contains("_count") && isParallelFilteringEnabled()) {
            return entries.parallelStream().filter(e -> e != null && node.matches(e)).collect(Collectors.toList());
        }
        List<RegEntry> result = new ArrayList<RegEntry>();
        for (RegEntry entry : entries) {
            if (entry != null && node.matches(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Last-resort date parse to epoch millis: a number as is, else ISO-like and common numeric
     * date formats in the user's (or the server's) time zone. Throws when nothing fits.
     */
    public static long parseTimestamp(String value, UserServiceContext userServiceContext, boolean useServerTimeZone) {
        String v = StringUtils.trimToEmpty(value);
        // A plain integer is taken as epoch milliseconds: "12345" gives 12345.
        if (v.matches("-?\\d+")) {
            return Long.parseLong(v);
        }
        // Without a context the JVM default zone is used; otherwise the server or the user zone,
        // as the flag asks.
        TimeZone timeZone = userServiceContext == null ? TimeZone.getDefault()
                : (useServerTimeZone ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone());
        for (String format : TIMESTAMP_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                // Non-lenient parsing rejects out-of-range parts such as month 13. The
                // ParsePosition check rejects trailing text that a shorter format would otherwise
                // accept.
                sdf.setLenient(false);
                sdf.setTimeZone(timeZone);
                ParsePosition position = new ParsePosition(0);
                Date date = sdf.parse(v, position);
                if (date != null && position.getIndex() == v.length()) {
                    return date.getTime();
                }
            } catch (Exception e) {
                // next format
            }
        }
        // toNumber turns this exception into null.
        throw new IllegalArgumentException("Cannot parse '" + value + "' as a date");
    }

    /**
     * Adds "*" on both sides of every value of a search text: "foo" gives "*foo*", "name:jo AND x"
     * gives "name:*jo* AND *x*". Values already starting or ending with "*" keep theirs.
     */
    public static String wrapInMultiCards(String filter) {
        if (StringUtils.isBlank(filter)) {
            return filter;
        }
        // Zero-width split before and after each " AND " or " OR ", so "a AND b" yields "a", " AND
        // ", "b" and the operators are copied back unchanged.
        String[] parts = filter.split("((?<= (AND|OR) )|(?= (AND|OR) ))");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (" AND ".equals(part) || " OR ".equals(part) || part.trim().isEmpty()) {
                sb.append(part);
                continue;
            }
            int start = 0;
            int end = part.length();
            // Leading brackets, "!" and spaces, and trailing brackets and spaces, are set aside
            // and appended again, so "!(name:jo)" becomes "!(name:*jo*)".
            while (start < end && (part.charAt(start) == '(' || part.charAt(start) == '!' || part.charAt(start) == ' ')) {
                start++;
            }
            while (end > start && (part.charAt(end - 1) == ')' || part.charAt(end - 1) == ' ')) {
                end--;
            }
            String term = part.substring(start, end);
            int colon = fieldSeparator(term);
            String field = colon < 0 ? "" : term.substring(0, colon + 1);
            String value = colon < 0 ? term : term.substring(colon + 1);
            // An empty value (as in "field:") and comparisons such as ">5" are left as they are.
            if (StringUtils.isNotEmpty(value) && !value.startsWith(">") && !value.startsWith("<")) {
                value = (value.startsWith("*") ? "" : "*") + value + (value.endsWith("*") ? "" : "*");
            }
            sb.append(part, 0, start).append(field).append(value).append(part.substring(end));
        }
        return sb.toString();
    }

    public static String wrapInMultiBrackets(String filter) {
        return "(" + filter + ")";
    }

    // ---- parsing

    private Node parse(String filter) {
        Parser parser = new Parser(filter.trim());
        Node node = parser.parseOr();
        // a stray ")" ends the expression; what follows it is read as one more AND condition
        while (parser.pos < parser.text.length()) {
            parser.pos++;
            if (parser.skipSpaces() < parser.text.length()) {
                node = and(node, parser.parseOr());
            }
        }
        return node;
    }

    private static Node and(final Node a, final Node b) {
        // When matching, b is tested only if a matched.
        return entry -> a.matches(entry) && b.matches(entry);
    }

    private static Node or(final Node a, final Node b) {
        // When matching, b is tested only if a did not match.
        return entry -> a.matches(entry) || b.matches(entry);
    }

    private interface Node {
        boolean matches(RegEntry entry);
    }

    private class Parser {
        final String text;
        /**
         * Cursor into text shared by all parse methods; readTerm and the operator checks save and
         * restore it to look ahead.
         */
        int pos;

        Parser(String text) {
            this.text = text;
        }

        int skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos;
        }

        Node parseOr() {
            Node node = parseAnd();
            while (takeOperator("OR")) {
                node = or(node, parseAnd());
            }
            return node;
        }

        Node parseAnd() {
            Node node = parseUnary();
            while (true) {
                // An OR is only peeked at. The cursor is put back so the enclosing parseOr
                // consumes it, which makes OR bind looser than AND.
                int save = pos;
                if (takeOperator("AND")) {
                    node = and(node, parseUnary());
                } else if (takeOperator("OR")) {
                    pos = save;
                    return node;
                } else if (skipSpaces() < text.length() && text.charAt(pos) != ')') {
                    node = and(node, parseUnary()); // conditions side by side
                } else {
                    return node;
                }
            }
        }

        Node parseUnary() {
            skipSpaces();
            if (pos >= text.length()) {
                // When nothing is left, as after a trailing operator, the node matches everything.
                return entry -> true;
            }
            char c = text.charAt(pos);
            // "!" means negation only when text follows it directly; "! x" is read as the
            // free-text term "! x".
            if (c == '!' && pos + 1 < text.length() && !Character.isWhitespace(text.charAt(pos + 1))) {
                pos++;
                final Node negated = parseUnary();
                return entry -> !negated.matches(entry);
            }
            if (c == '(') {
                pos++;
                Node node = parseOr();
                skipSpaces();
                // A missing ")" at the end of the text is tolerated.
                if (pos < text.length() && text.charAt(pos) == ')') {
                    pos++;
                }
                return node;
            }
            return term(readTerm());
        }

        boolean takeOperator(String op) {
            int p = pos;
            // An operator needs whitespace before and after it and must be upper case, so "a
            // ANDb", "a and b" and a trailing "a AND" contain no operator.
            if (p >= text.length() || !Character.isWhitespace(text.charAt(p))) {
                return false;
            }
            while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
                p++;
            }
            if (text.startsWith(op, p) && p + op.length() < text.length() && Character.isWhitespace(text.charAt(p + op.length()))) {
                pos = p + op.length();
                return true;
            }
            return false;
        }

        /**
         * A term runs to " AND ", " OR ", a ")" closing a group, or whitespace followed by the
         * next "field:" condition. Brackets opened inside the term belong to the value.
         */
        String readTerm() {
            int start = pos;
            int depth = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    // A ")" at depth 0 closes the enclosing group and is left for parseUnary to
                    // consume.
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                } else if (Character.isWhitespace(c) && depth == 0) {
                    int save = pos;
                    if (takeOperator("AND") || takeOperator("OR")) {
                        pos = save;
                        break;
                    }
                    int p = pos;
                    while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
                        p++;
                    }
                    // Splitting at whitespace before another "field:" happens only when the text
                    // read so far also starts with "field:". So "status:open name:jo" gives two
                    // terms, "name:john smith" keeps the value "john smith", and the free text "a
                    // b:c" stays one term.
                    if (p < text.length() && fieldSeparator(text.substring(p)) > 0
                            && fieldSeparator(text.substring(start, pos)) > 0) {
                        break;
                    }
                }
                pos++;
            }
            return text.substring(start, pos).trim();
        }
    }

    /**
     * Position of the ":" ending a field name at the start of the text, or -1 when the text does
     * not start with "name:".
     */
    private static int fieldSeparator(String term) {
        int colon = term.indexOf(':');
        // A colon at index 0, or no colon at all, means there is no field.
        if (colon <= 0) {
            return -1;
        }
        String field = term.substring(0, colon);
        // The name may contain letters, digits and _ $ - . [ ] ( ) = , but no spaces, and may not
        // start with "(": "iv.startDate:>5" gives 12, "a b:c" gives -1.
        return field.matches("[\\p{L}\\p{N}_$\\-\\.\\[\\]()=,]+") && !field.startsWith("(") ? colon : -1;
    }

    private Node term(String term) {
        // An empty term, as from "()", and "*" match every entry.
        if ("*".equals(term) || term.isEmpty()) {
            return entry -> true;
        }
        int colon = fieldSeparator(term);
        // Text without a field name, or with the free-text field name, searches the whole entry.
        if (colon < 0 || MacroUtils.FREE_TEXT_SEARCH_FIELD.equals(term.substring(0, colon))) {
            final String freeText = colon < 0 ? term : term.substring(colon + 1).trim();
            return entry -> matchesFreeText(entry, freeText);
        }
        final String field = term.substring(0, colon).trim();
        String rest = term.substring(colon + 1).trim();
        String op = "";
        // Two-character operators are checked first, so ">=5" is not taken as ">" with the value
        // "=5".
        for (String candidate : new String[]{">=", "<=", ">", "<"}) {
            if (rest.startsWith(candidate)) {
                op = candidate;
                rest = rest.substring(candidate.length()).trim();
                break;
            }
        }
        // One pair of surrounding double quotes is removed; a lone quote character stays as the
        // value.
        if (rest.length() > 1 && rest.startsWith("\"") && rest.endsWith("\"")) {
            rest = rest.substring(1, rest.length() - 1);
        }
        final String value = rest;
        final String comparator = op;
        return entry -> matchesField(entry, field, comparator, value);
    }

    // ---- matching

    private boolean matchesFreeText(RegEntry entry, String value) {
        String text = entry.expandAsString(defs, userServiceContext);
        // The entry's fields are expanded into one text, and each word must occur somewhere in it.
        String[] words = enhanceFreeTextSearch ? value.split("\\s+") : new String[]{value};
        for (String word : words) {
            // Stars around a word are dropped and then added on both sides, so each word matches
            // as a substring. A word made only of stars is skipped and matches. Stars inside a
            // word still work as wildcards.
            String w = StringUtils.strip(word, "*");
            if (!w.isEmpty() && !wildcardPattern("*" + w + "*").matcher(text).matches()) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesField(RegEntry entry, String field, String comparator, String value) {
        RegEntryDef def = RegEntry.findRegEntryDef(field, defs);
        List<String> candidates = fieldValues(entry, field, def);
        if (comparator.isEmpty()) {
            // "*" asks for any value and an empty value asks for none; the list is empty when
            // fieldValues found only a blank value.
            if ("*".equals(value)) {
                return !candidates.isEmpty();
            }
            if (value.isEmpty()) {
                return candidates.isEmpty();
            }
            Pattern pattern = wildcardPattern(value);
            for (String candidate : candidates) {
                if (pattern.matcher(candidate).matches()) {
                    return true;
                }
            }
            if (candidates.isEmpty()) {
                // An unset checkbox matches "false", in any case.
                return def instanceof CheckboxRegEntryDef && "false".equalsIgnoreCase(value);
            }
            // dates and other numeric types also match when both sides mean the same number
            if (def instanceof ConvertableToNumeric && !value.contains("*")) {
                BigDecimal expected = toNumber(value, def, true);
                for (String candidate : candidates) {
                    BigDecimal actual = toNumber(candidate, def, false);
                    if (expected != null && actual != null && expected.compareTo(actual) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        // With a comparator, numbers compare as numbers and two non-numbers compare as text,
        // honouring ignoreCase; a candidate where only one side is numeric is skipped. One passing
        // candidate is enough: stored 5 with ":>=10" fails, while "b" with ":>a" passes.
        BigDecimal expected = toNumber(value, def, true);
        for (String candidate : candidates) {
            BigDecimal actual = toNumber(candidate, def, false);
            int cmp;
            if (expected != null && actual != null) {
                cmp = actual.compareTo(expected);
            } else if (expected == null && actual == null) {
                cmp = ignoreCase ? candidate.compareToIgnoreCase(value) : candidate.compareTo(value);
            } else {
                continue;
            }
            if (">".equals(comparator) ? cmp > 0 : ">=".equals(comparator) ? cmp >= 0 : "<".equals(comparator) ? cmp < 0 : cmp <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The non-blank values of a field: the ids of a multi-value field, each owner of ownedBy,
     * otherwise the single value.
     */
    private List<String> fieldValues(RegEntry entry, String field, RegEntryDef def) {
        List<String> values = new ArrayList<String>();
        String raw;
        // Names that ValueFinder treats as complex, and formula fields, are computed only when the
        // entry holds no stored field under that exact name.
        if (ValueFinder.isComplexFieldName(field) && !entry.getFields().containsKey(field)) {
            raw = ValueFinder.lookupFieldValue(entry, field, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(field), true);
        } else if (def instanceof FormulaRegEntryDef && !entry.getFields().containsKey(field)) {
            raw = entry.getAdvancedFieldValue(field, def, defs, userServiceContext);
        } else {
            raw = entry.getFieldValue(field, def);
        }
        // A blank value gives an empty list, which is what "field:" and "field:*" test for.
        if (StringUtils.isBlank(raw)) {
            return values;
        }
        // Multi-value holders yield their ids, and each id is split again at commas; values stored
        // as holder markup are read this way even when the definition is not multi-value.
        if ((def instanceof MultiValueSupportRegEntryDef && def.getName().equals(field)) || raw.trim().startsWith("<values")) {
            for (String id : new MultiValueHolder(raw, def instanceof MultiUserSelectRegEntryDef).getIds()) {
                values.addAll(Arrays.asList(GeneralUtils.splitWithTrim(id, ",")));
            }
        } else if (RegEntry.SF_OWNED_BY.equals(field)) {
            // The owner list is comma-separated text.
            values.addAll(Arrays.asList(GeneralUtils.splitWithTrim(raw, ",")));
        } else {
            values.add(raw);
        }
        return values;
    }

    private BigDecimal toNumber(String value, RegEntryDef def, boolean filterSide) {
        String v = value.trim();
        // Plain numbers, as judged by GeneralUtils.isNumber, are used directly without the field's
        // conversion.
        if (GeneralUtils.isNumber(v)) {
            return new BigDecimal(v);
        }
        if (v.isEmpty()) {
            return null;
        }
        try {
            if (def instanceof ConvertableToNumeric) {
                BigDecimal n = ((ConvertableToNumeric) def).toNumeric(v, true);
                // A null or Long.MIN_VALUE result means the definition could not convert the text,
                // so it counts as no number.
                return n == null || n.longValue() == Long.MIN_VALUE ? null : n;
            }
            // Without a convertible definition, text is read as a date only on the filter side or
            // for the created field. Any other stored text stays non-numeric, and parse failures
            // give null.
            return filterSide || RegEntry.SF_CREATED_WHEN.equals(def == null ? null : def.getName()) ? BigDecimal.valueOf(parseTimestamp(v, userServiceContext, false)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Pattern wildcardPattern(String value) {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps the empty pieces left by leading and trailing stars, so "jo*" still
        // appends ".*" after its literal.
        String[] parts = value.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            // Literals are quoted so that regex characters in the value match themselves: "jo*n"
            // becomes \Qjo\E.*\Qn\E. Since matches() needs the whole value to fit, it matches
            // "john" but not "johnny".
            regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
        }
        // DOTALL lets "*" span line breaks; ignoreCase adds Unicode-aware case folding.
        return Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
    }
}
