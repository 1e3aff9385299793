/*
 * Stateless static helpers that turn bracketed references into text. applyContextDataVars is the
 * main entry: it merges context variables into a copy of the entry, finds each reference with REF
 * and hands the name to lookupFieldValue. lookupFieldValue either reads the field directly or
 * fetches the root's typed value and passes the rest of the path to findFieldValue. findFieldValue
 * applies the path part by part through applyPart, which dispatches to collection operations,
 * functions, date formatting or property lookup. The later helpers format dates, numbers and
 * locales independently.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.ValuesList;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PasswordRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.DateHolder;
import com.calnetor.confluence.plugins.confiforms.util.Expression;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves field references against entries: "[entry.field]", "[entry.field.property]",
 * "[entry.field.function(args)]" and the context variables (_user, _now, _today, _page, ...).
 * A path is walked part by part: bean/JSON properties (ValueLookupHelper), functions
 * (replaceWith, formatDate, toUpperCase, toLowerCase, trim, substring, jiraDate, jiraDateTime)
 * and collection operations (sum, count, min, max, avg, join, distinct, first, last).
 */
public final class ValueFinder {
    /**
     * isContextVariable reads this set; hasEntryRef and hasRefsToLocalOnlyFieldDefs use it to tell
     * variables that resolve without an entry from real fields.
     */
    private static final Set<String> CONTEXT_VARIABLES = new HashSet<String>(Arrays.asList("_user", "_atl_token", "_page", "_storagePage",
            "_now", "_count", "_total", "_today", "_tzOffset", "_formName", "_iftttBody", "_iftttBodyPrepared"));
    /**
     * Only these names are routed to collectionOperation. Any other "name(args)" part goes to
     * function.
     */
    private static final Set<String> COLLECTION_OPERATIONS = new HashSet<String>(Arrays.asList("sum", "count", "min", "max", "avg", "join",
            "distinct", "first", "last"));
    /**
     * Matches one bracket pair with no bracket inside, so in "[a[0]]" the only match is "[0]".
     */
    private static final Pattern REF = Pattern.compile("\\[([^\\[\\]]+)\\]");
    /**
     * The greedy group runs to the last ")" and DOTALL lets arguments span lines.
     * "replaceWith(a,b)" gives name "replaceWith" and args "a,b"; "count()" gives empty args.
     */
    private static final Pattern FUNCTION = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\((.*)\\)", Pattern.DOTALL);
    private static final String ENTRY_PREFIX = "entry.";

    private ValueFinder() {
    }

    // ---- placeholders

    public static String applyContextDataVars(String text, RegEntry entry, User user, List<?> defs, boolean encodeValues, boolean forExpression, UserServiceContext usc) {
        // These overloads set the remaining flags to false and pass no callback.
        return applyContextDataVars(text, entry, user, defs, encodeValues, forExpression, usc, false, false, null);
    }

    /**
     * @param resolveFieldRefs also resolve bare "[field]" references whose root is a field of the
     *                         entry or of the definitions (formulas, bodies, URLs, SQL)
     */
    public static String applyContextDataVars(String text, RegEntry entry, User user, List<?> defs, boolean encodeValues, boolean forExpression, UserServiceContext usc, boolean resolveFieldRefs) {
        return applyContextDataVars(text, entry, user, defs, encodeValues, forExpression, usc, resolveFieldRefs, false, null);
    }

    /**
     * @param sqlQuoting single quotes in values are doubled for use inside SQL string literals
     */
    public static String applyContextDataVars(String text, RegEntry entry, User user, List<?> defs, boolean encodeValues, boolean forExpression, UserServiceContext usc, boolean resolveFieldRefs, boolean sqlQuoting) {
        return applyContextDataVars(text, entry, user, defs, encodeValues, forExpression, usc, resolveFieldRefs, sqlQuoting, null);
    }

    /**
     * Replaces each reference with the entry's value (stored value when forExpression, display
     * value otherwise); every replaced value is handed to valueCallback last, and its result is
     * what goes into the text. A reference without a value gives ""; other bracketed text stays as
     * written.
     */
    public static String applyContextDataVars(String text, RegEntry entry, User user, List<?> fieldDefs, boolean encodeValues, boolean forExpression, UserServiceContext usc,
                                              boolean resolveFieldRefs, boolean sqlQuoting, UnaryOperator<String> valueCallback) {
        // Text without "[" cannot contain a reference, so it is returned as is; null stays null.
        if (StringUtils.isBlank(text) || text.indexOf('[') < 0) {
            return text;
        }
        // some callers hand in an empty list of another element type when there are no definitions
        @SuppressWarnings("unchecked")
        List<RegEntryDef> defs = (List<RegEntryDef>) fieldDefs;
        // A null entry becomes an empty RegEntry so lookups still have a target.
        RegEntry source = entry == null ? new RegEntry() : entry;
        // The context copy is built only when the text could name a variable, that is when it
        // contains an underscore or a bare [now] or [today]; otherwise the entry is used directly.
        // The copy keeps any context value the entry already holds.
        source = text.contains("_") || text.contains("[now]") || text.contains("[today]") ? withMissingContext(source, user, usc) : source;
        Matcher m = REF.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1).trim();
            String name = null;
            // Names resolve in a fixed order: an "entry." prefix wins, then a bare known field
            // when resolveFieldRefs is set, then now and today. For example, "[entry.total]" gives
            // total and "[now]" gives _now, while "[x]" for an unknown x matches none.
            if (ref.startsWith(ENTRY_PREFIX)) {
                name = ref.substring(ENTRY_PREFIX.length());
            } else if (resolveFieldRefs && isKnownField(extractRoot(ref), source, defs)) {
                name = ref;
            } else if ("now".equals(ref) || "today".equals(ref)) {
                name = "_" + ref;
            }
            if (name == null) {
                // Unrecognised bracketed text is put back verbatim. quoteReplacement stops "$" or
                // "\" in it from being read as group references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            RegEntryDef def = RegEntry.findRegEntryDef(name, defs);
            // The collection-operation flag is taken from the name itself, so
            // "[entry.items.sum()]" is looked up with it set.
            String value = lookupFieldValue(source, name, def, defs, usc, isFieldWithCollectionOperation(name), forExpression);
            value = value == null ? "" : value;
            // The steps run in order: SQL quoting, then URL encoding, then the callback. With both
            // flags set, "O'Neil" becomes "O''Neil" and then "O%27%27Neil", and the callback sees
            // that encoded form.
            if (sqlQuoting) {
                value = StringUtils.replace(value, "'", "''");
            }
            if (encodeValues) {
                value = URLEncoder.encode(value, StandardCharsets.UTF_8);
            }
            if (valueCallback != null) {
                value = valueCallback.apply(value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isKnownField(String root, RegEntry entry, List<RegEntryDef> defs) {
        // A root counts only if the entry holds a field of that name or the definitions contain
        // one; a blank root never counts.
        return StringUtils.isNotBlank(root) && (entry.getFields().containsKey(root) || RegEntryDef.findDefinition(defs, root) != null);
    }

    private static RegEntry withMissingContext(RegEntry entry, User user, UserServiceContext usc) {
        // An explicit user overrides the thread's user for _user in the context map. The entry's
        // own _user, if it has one, still wins in createCopyWithContext.
        Map<String, String> context = getWorkingContext(usc);
        if (user != null) {
            context.put("_user", user.getName());
        }
        return createCopyWithContext(entry, context, usc);
    }

    public static boolean hasEntryRef(String text) {
        return hasEntryRef(text, false);
    }

    /**
     * @param ignoreContextRefs references to context variables ([entry._page.id]) do not count,
     *                          since they resolve without an entry
     */
    public static boolean hasEntryRef(String text, boolean ignoreContextRefs) {
        // Without the literal "[entry." no entry reference can exist, so the scan is skipped.
        if (text == null || !text.contains("[" + ENTRY_PREFIX)) {
            return false;
        }
        if (!ignoreContextRefs) {
            return true;
        }
        Matcher m = REF.matcher(text);
        while (m.find()) {
            String ref = m.group(1).trim();
            // "[entry._page.id]" has the context root _page and does not count, while
            // "[entry.total]" does.
            if (ref.startsWith(ENTRY_PREFIX) && !isContextVariable(extractRoot(ref.substring(ENTRY_PREFIX.length())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every prefix + name + suffix by resolver(name); null results give "".
     */
    public static String processPlaceHolders(String text, String prefix, String suffix, Function<String, String> resolver) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int start;
        // Each match appends the text since the last match followed by the resolved value. With
        // prefix "${" and suffix "}", "a${x}b" and x resolving to "1" gives "a1b".
        while ((start = text.indexOf(prefix, from)) > -1) {
            int end = text.indexOf(suffix, start + prefix.length());
            // A prefix without a closing suffix ends the scan, and the final append keeps the rest
            // of the text verbatim.
            if (end < 0) {
                break;
            }
            String value = resolver.apply(text.substring(start + prefix.length(), end));
            sb.append(text, from, start).append(value == null ? "" : value);
            from = end + suffix.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    // ---- context

    /**
     * A new mutable map of the context variables known without a page: _user, _now, _today,
     * _tzOffset and, when known, _formName.
     */
    public static Map<String, String> getWorkingContext(UserServiceContext usc) {
        // Each call returns a fresh map, so callers may add _page or _user without affecting other
        // calls.
        Map<String, String> context = new LinkedHashMap<String, String>();
        // A single clock reading feeds _now, _today and _tzOffset, so the three agree.
        long now = System.currentTimeMillis();
        String username = AuthenticatedUserThreadLocal.getUsername();
        context.put("_user", username == null ? "" : username);
        context.put("_now", String.valueOf(now));
        // _today is midnight of the current day in the user's time zone, or in the JVM default
        // zone without a context, as epoch milliseconds.
        Calendar today = Calendar.getInstance(usc == null ? TimeZone.getDefault() : usc.getUserTimeZone());
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        context.put("_today", String.valueOf(today.getTimeInMillis()));
        // The offset is 0 when there is no context.
        context.put("_tzOffset", String.valueOf(usc == null ? 0 : usc.getTimeZoneOffset(now)));
        ConfiFormsPage page = usc == null ? null : usc.getConfiFormsPage();
        if (page != null && page.getFormName() != null) {
            context.put("_formName", page.getFormName());
        }
        return context;
    }

    public static RegEntry createCopyWithContext(RegEntry entry, UserServiceContext usc) {
        return createCopyWithContext(entry, getWorkingContext(usc), usc);
    }

    /**
     * Copy of the entry (a working copy stays one) with the context values added; values the
     * entry already has are kept.
     */
    public static RegEntry createCopyWithContext(RegEntry entry, Map<String, String> context, UserServiceContext usc) {
        // Context values are added to the result of createCopy, not to the entry that was passed
        // in. A null entry yields a copy of an empty one.
        RegEntry copy = createCopy(entry == null ? new RegEntry() : entry);
        if (context != null) {
            for (Map.Entry<String, String> kv : context.entrySet()) {
                // Keys the entry already has win; an entry carrying its own "_now" keeps that
                // value.
                if (!copy.getFields().containsKey(kv.getKey())) {
                    copy.addFieldValue(kv.getKey(), kv.getValue());
                }
            }
        }
        return copy;
    }

    /**
     * As createCopyWithContext, plus _page (the page being viewed) and _storagePage (the page
     * storing the form).
     */
    public static RegEntry createCopyWithExtendedContext(RegEntry entry, UserServiceContext usc) {
        Map<String, String> context = getWorkingContext(usc);
        ConfiFormsPage page = usc == null ? null : usc.getConfiFormsPage();
        if (page != null) {
            if (page.getPageId() != null) {
                context.put("_page", String.valueOf(page.getPageId()));
            }
            if (page.getStoragePageId() != null) {
                context.put("_storagePage", String.valueOf(page.getStoragePageId()));
            }
        }
        return createCopyWithContext(entry, context, usc);
    }

    private static RegEntry createCopy(RegEntry entry) {
        // A working copy is recreated as a working copy. Any other entry is converted through a
        // working copy back to a RegEntry, and its id is set explicitly on the result.
        if (entry instanceof WorkingCopyRegEntry) {
            return WorkingCopyRegEntry.create(entry);
        }
        RegEntry copy = WorkingCopyRegEntry.create(entry).toRegEntry();
        copy.setId(entry.getId());
        return copy;
    }

    public static boolean isContextVariable(String name) {
        return CONTEXT_VARIABLES.contains(name);
    }

    public static void ensureContextDefsAreLoaded(List<RegEntryDef> defs, UserServiceContext usc) {
        addMissing(defs, MacroUtils.getContextRegEntryDefs(usc));
    }

    public static void ensureSystemDefsAreLoaded(List<RegEntryDef> defs, UserServiceContext usc) {
        addMissing(defs, MacroUtils.getSystemRegEntryDefs(usc));
    }

    /**
     * Definitions are appended only if no definition of the same name is already in defs, so
     * existing ones win. A null defs list is left untouched and null entries in toAdd are skipped.
     */
    private static void addMissing(List<RegEntryDef> defs, List<RegEntryDef> toAdd) {
        if (defs != null) {
            for (RegEntryDef def : toAdd) {
                if (def != null && RegEntryDef.findDefinition(defs, def.getName()) == null) {
                    defs.add(def);
                }
            }
        }
    }

    // ---- names

    /**
     * The part before the first "." (outside brackets) and before any "[index]".
     */
    public static String extractRoot(String fieldName) {
        // A root that begins with "[" (index 0) is kept whole. A function root such as
        // "join(a[0])" keeps its bracket, while "items[2]" becomes "items".
        String root = FieldProperty.create(fieldName == null ? "" : fieldName.trim()).getRootName();
        int index = root.indexOf('[');
        return index > 0 && !isFunction(root) ? root.substring(0, index) : root;
    }

    /**
     * The names inside "[...]", without a leading "entry.": "[a]+[entry.b.c]" gives a, b.c.
     */
    public static String[] extractFields(String expression) {
        List<String> fields = new ArrayList<String>();
        if (expression != null) {
            Matcher m = REF.matcher(expression);
            while (m.find()) {
                String name = m.group(1).trim();
                // Order and duplicates are kept, so "[a]+[a]" gives a, a.
                fields.add(name.startsWith(ENTRY_PREFIX) ? name.substring(ENTRY_PREFIX.length()) : name);
            }
        }
        return fields.toArray(new String[0]);
    }

    public static boolean isComplexFieldName(String fieldName) {
        return FieldProperty.create(fieldName).isComplex();
    }

    public static boolean isFieldWithCollectionOperation(String fieldName) {
        return FieldProperty.create(fieldName).isWithCollectionOperation();
    }

    public static boolean isCollectionOperation(String part) {
        // A null part becomes "", which does not match the function pattern.
        Matcher m = FUNCTION.matcher(StringUtils.defaultString(part));
        return m.matches() && COLLECTION_OPERATIONS.contains(m.group(1));
    }

    public static boolean isFunction(String part) {
        return part != null && FUNCTION.matcher(part).matches();
    }

    public static boolean hasHtmlFunctions(String fieldName) {
        FieldProperty fp = FieldProperty.create(fieldName);
        return fp.isComplex() && (fp.endsWithFunction("asHtml") || fp.endsWithFunction("html"));
    }

    public static boolean isFunctionOf(String func, String name) {
        // For example, isFunctionOf("sum", "sum(x)") is true and
        // extractFunctionParameter("sum(x)", "sum") gives "x". Call extractFunctionParameter only
        // on names that passed isFunctionOf, because it cuts by length alone.
        return name != null && name.startsWith(func + "(") && name.endsWith(")");
    }

    public static String extractFunctionParameter(String name, String func) {
        return name.substring(func.length() + 1, name.length() - 1);
    }

    /**
     * True when every "[field]" reference of the expression is a field of these definitions, so
     * the value depends on the entry alone.
     */
    public static boolean hasRefsToLocalOnlyFieldDefs(String expression, List<RegEntryDef> defs) {
        for (String field : extractFields(expression)) {
            String root = extractRoot(field);
            // A context root or a root without a definition makes the result false. An expression
            // with no references returns true.
            if (isContextVariable(root) || RegEntryDef.findDefinition(defs, root) == null) {
                return false;
            }
        }
        return true;
    }

    // ---- values

    /**
     * Value of a plain or dotted field name: stored value when forExpression, else the display
     * value of the field's definition. Dotted names are resolved against the typed value of the
     * root (see findFieldValue).
     */
    public static String lookupFieldValue(RegEntry entry, String fieldName, RegEntryDef rootDef, List<RegEntryDef> defs, UserServiceContext usc, boolean collectionOp, boolean forExpression) {
        // A null entry or blank name gives "", never null.
        if (entry == null || StringUtils.isBlank(fieldName)) {
            return "";
        }
        FieldProperty fp = FieldProperty.create(fieldName.trim());
        String root = fp.getRootName();
        // The given rootDef is reused only if its name equals the root; otherwise the definition
        // is looked up by root name.
        RegEntryDef def = rootDef != null && root.equals(rootDef.getName()) ? rootDef : RegEntry.findRegEntryDef(root, defs);
        // Dotted context names such as "_page.id" have no definition among the form's own. One is
        // taken from the context definitions and added to a new list, so the caller's list is not
        // changed.
        if (def == null && fp.isComplex() && isContextVariable(root) && usc != null) {
            def = RegEntryDef.findDefinition(MacroUtils.getContextRegEntryDefs(usc), root);
            defs = defs == null ? new ArrayList<RegEntryDef>() : new ArrayList<RegEntryDef>(defs);
            if (def != null) {
                defs.add(def);
            }
        }
        // Plain names are read directly, and so are dotted names stored literally as a field key,
        // such as a field actually called "a.b". Only other dotted names take the path walk below.
        if (!fp.isComplex() || entry.getFields().containsKey(fieldName)) {
            String name = fp.isComplex() ? fieldName : root;
            // A formula with no stored value is computed through getAdvancedFieldValue; every
            // other case reads the stored value.
            String raw = def instanceof FormulaRegEntryDef && !entry.getFields().containsKey(name)
                    ? entry.getAdvancedFieldValue(name, def, defs, usc) : entry.getFieldValue(name, def);
            // The display form from getValueForExport is used only when not evaluating an
            // expression, a definition exists and the value is non-null; otherwise the stored
            // value is returned, with null as "".
            return forExpression || def == null || raw == null ? StringUtils.defaultString(raw) : def.getValueForExport(raw);
        }
        Object source;
        // The root's value is chosen in this order: a formula's computed value, a working copy's
        // previous state for _previousState, or else the original field value.
        if (def instanceof FormulaRegEntryDef) {
            source = entry.getAdvancedFieldValue(root, def, defs, usc);
        } else if ("_previousState".equals(root) && entry instanceof WorkingCopyRegEntry) {
            source = ((WorkingCopyRegEntry) entry).getPreviousState();
        } else {
            source = entry.getOriginalFieldValue(root, defs);
        }
        return findFieldValue(entry, defs, source, fp.getRemaining(), def, usc, collectionOp, forExpression);
    }

    /**
     * Resolves a path against a value: a RegEntry (its fields), JSON text or objects, beans, lists.
     */
    public static String findFieldValue(RegEntry entry, List<RegEntryDef> defs, Object source, String path, RegEntryDef def, UserServiceContext usc, boolean collectionOp, boolean forExpression) {
        // For a nested entry, the remaining path is looked up as a field name of that entry, with
        // its definition taken from the same defs list.
        if (source instanceof RegEntry) {
            RegEntry sourceEntry = (RegEntry) source;
            return lookupFieldValue(sourceEntry, path, RegEntry.findRegEntryDef(path, defs), defs, usc, collectionOp, forExpression);
        }
        // Text that looks like a JSON object or array is parsed so that its properties can be
        // walked; other values pass through unchanged.
        Object current = source instanceof String ? parseJson((String) source) : source;
        if (StringUtils.isNotBlank(path)) {
            // The parts run in order, each taking the previous part's output as input.
            for (String part : FieldProperty.create(path).getParts()) {
                current = applyPart(current, part.trim(), usc);
            }
        }
        // The final value goes through asString: null gives "", numbers print in plain form and
        // collections are joined with ", ".
        return asString(current);
    }

    private static Object applyPart(Object current, String part, UserServiceContext usc) {
        // Dispatch order matters. Collection operations come first, then the bare parts jiraDate
        // and jiraDateTime, then other functions, then property lookup, so a property literally
        // named jiraDate is always formatted rather than read.
        if (isCollectionOperation(part)) {
            Matcher m = FUNCTION.matcher(part);
            // matches() must run before group() can be read; its result is already known from
            // isCollectionOperation.
            m.matches();
            return collectionOperation(asList(current), m.group(1), m.group(2));
        }
        if ("jiraDate".equals(part) || "jiraDateTime".equals(part)) {
            Long ts = asTimestamp(current, usc);
            // jiraDate formats the day only. jiraDateTime adds time, milliseconds and a numeric
            // zone offset in the user's zone. A value that is not a date gives "".
            return ts == null ? "" : formatDate(ts, "jiraDate".equals(part) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ", usc);
        }
        if (isFunction(part)) {
            Matcher m = FUNCTION.matcher(part);
            m.matches();
            return function(current, m.group(1), m.group(2), usc);
        }
        if (current instanceof RegEntry) {
            return ((RegEntry) current).getFieldValue(part);
        }
        // Non-empty text is parsed as JSON here too, so a property can be read from JSON stored as
        // text.
        if (current instanceof String && !((String) current).isEmpty()) {
            current = parseJson((String) current);
        }
        return ValueLookupHelper.getProperty(current, part, null);
    }

    private static Object function(Object current, String name, String args, UserServiceContext usc) {
        String value = asString(current);
        // The -1 limit keeps trailing empty strings, so "replaceWith(a,)" has two parameters and
        // replaces "a" with "".
        String[] params = args.isEmpty() ? new String[0] : args.split(",", -1);
        if ("replaceWith".equals(name) && params.length >= 2) {
            // The replacement is everything after the first comma, so commas in it survive;
            // "replaceWith(a,b,c)" replaces "a" with "b,c".
            return StringUtils.replace(value, params[0], args.substring(params[0].length() + 1));
        } else if ("formatDate".equals(name)) {
            Long ts = asTimestamp(current, usc);
            // The whole argument text is the date pattern, so it may contain commas.
            return ts == null ? "" : formatDate(ts, args, usc);
        } else if ("toUpperCase".equals(name)) {
            return value.toUpperCase();
        } else if ("toLowerCase".equals(name)) {
            return value.toLowerCase();
        } else if ("trim".equals(name)) {
            return value.trim();
        } else if ("substring".equals(name) && params.length > 0) {
            // Both ends are clamped to the length, so on "hello", "substring(1,10)" gives "ello",
            // and a start at or after the end gives "". Non-numeric arguments throw
            // NumberFormatException.
            int from = Math.min(value.length(), Integer.parseInt(params[0].trim()));
            int to = params.length > 1 ? Math.min(value.length(), Integer.parseInt(params[1].trim())) : value.length();
            return from < to ? value.substring(from, to) : "";
        }
        // An unknown name, a replaceWith with fewer than two parameters or a substring without
        // parameters all end here.
        throw new IllegalArgumentException("Unknown function " + name + "(" + args + ")");
    }

    private static Object collectionOperation(List<Object> values, String name, String args) {
        if ("count".equals(name)) {
            // count counts every item, numeric or not.
            return BigDecimal.valueOf(values.size());
        } else if ("first".equals(name)) {
            return values.isEmpty() ? "" : values.get(0);
        } else if ("last".equals(name)) {
            return values.isEmpty() ? "" : values.get(values.size() - 1);
        } else if ("distinct".equals(name)) {
            // distinct keeps the first occurrence of each item in its original order, comparing
            // items with equals.
            return new ArrayList<Object>(new LinkedHashSet<Object>(values));
        } else if ("join".equals(name)) {
            List<String> strings = new ArrayList<String>();
            for (Object value : values) {
                strings.add(asString(value));
            }
            // With empty args, join uses ", ".
            return StringUtils.join(strings, args.isEmpty() ? ", " : args);
        }
        // Only sum, min, max and avg reach this point, because the other collection names have
        // returned already.
        BigDecimal result = null;
        int counted = 0;
        for (Object value : values) {
            String s = asString(value).trim();
            // One leading "-" and the first "." are stripped before the digit test, so "-3.5"
            // passes while "1e3", "+2" and "1,5" are skipped. StringUtils.isNumeric accepts "", so
            // the isEmpty check is what skips blank items.
            if (!StringUtils.isNumeric(s.replaceFirst("^-", "").replaceFirst("\\.", "")) || s.isEmpty()) {
                continue;
            }
            BigDecimal n = new BigDecimal(s);
            counted++;
            result = result == null ? n : "min".equals(name) ? result.min(n) : "max".equals(name) ? result.max(n) : result.add(n);
        }
        // With no numeric item, sum, min, max and avg all give 0.
        if (result == null) {
            return BigDecimal.ZERO;
        }
        // avg divides by the numeric items only, at 16-digit DECIMAL64 precision. Items "1", "2"
        // and "x" give sum 3, counted 2 and 1.5. For "10" and "10", stripping zeros gives 1E+1,
        // which asString prints as "10".
        return "avg".equals(name) ? result.divide(BigDecimal.valueOf(counted), MathContext.DECIMAL64).stripTrailingZeros() : result;
    }

    private static List<Object> asList(Object o) {
        List<Object> list = new ArrayList<Object>();
        // Text that is not a list is split at commas and trimmed: "3, 4,5" gives "3", "4" and "5".
        // Null or blank text gives an empty list.
        if (o instanceof ValuesList) {
            list.addAll(Arrays.asList(((ValuesList) o).getValues()));
        } else if (o instanceof Collection) {
            list.addAll((Collection<?>) o);
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                list.add(((JSONArray) o).get(i));
            }
        } else if (o instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) o));
        } else if (o != null && StringUtils.isNotBlank(o.toString())) {
            for (String s : o.toString().split(",")) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static Object parseJson(String s) {
        String t = s.trim();
        try {
            // Only text starting with "{" or "[" after trimming is parsed. A parse failure returns
            // the original, untrimmed string.
            if (t.startsWith("{")) {
                return new JSONObject(t);
            }
            if (t.startsWith("[")) {
                return new JSONArray(t);
            }
        } catch (Exception e) {
            // plain text
        }
        return s;
    }

    private static String asString(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof BigDecimal) {
            // toPlainString avoids exponent notation in results such as avg.
            return ((BigDecimal) o).toPlainString();
        }
        // Nested collections are flattened recursively with ", ". A JSONArray is not a Collection,
        // so it prints as JSON text.
        if (o instanceof Collection || o instanceof Object[]) {
            List<String> strings = new ArrayList<String>();
            for (Object item : asList(o)) {
                strings.add(asString(item));
            }
            return StringUtils.join(strings, ", ");
        }
        return o.toString();
    }

    private static Long asTimestamp(Object o, UserServiceContext usc) {
        // DateHolder is tried first. Text is then parsed with the user's context. Blank text or a
        // parse failure gives null, which callers turn into "" or leave the value unchanged.
        DateHolder holder = DateHolder.create(o);
        if (holder != null) {
            return holder.getTimestamp();
        }
        try {
            return StringUtils.isBlank(asString(o)) ? null : FilterMatcher.parseTimestamp(asString(o), usc, false);
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatDate(long ts, String pattern, UserServiceContext usc) {
        // Formatting uses the user's locale (not the server's) and the user's time zone, falling
        // back to the JVM default zone without a context.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, getLocale(usc, false));
        sdf.setTimeZone(usc == null ? TimeZone.getDefault() : usc.getUserTimeZone());
        return sdf.format(new Date(ts));
    }

    /**
     * Value for the full-text index: the display value, nothing for passwords.
     */
    public static String extractValueForIndex(List<RegEntryDef> defs, UserServiceContext usc, RegEntry entry, RegEntryDef def) {
        if (def == null || def instanceof PasswordRegEntryDef || entry == null) {
            return "";
        }
        try {
            // The computed value, which includes formulas, is converted to its display form. If
            // that fails, the plain field value is indexed instead.
            return def.getValueForExport(entry.getAdvancedFieldValue(def.getName(), def, defs, usc));
        } catch (Exception e) {
            return entry.getFieldValue(def.getName());
        }
    }

    /**
     * Fills the references, then evaluates the result as a formula when isExpression; a formula
     * that cannot be evaluated gives the filled text.
     */
    public static String tryToCalculateTheValue(RegEntry entry, List<RegEntryDef> defs, String value, boolean isExpression, UserServiceContext usc) {
        // This overload resolves bare field references by default.
        return tryToCalculateTheValue(entry, defs, value, isExpression, true, usc);
    }

    public static String tryToCalculateTheValue(RegEntry entry, List<RegEntryDef> defs, String value, boolean isExpression, boolean resolveFieldRefs, UserServiceContext usc) {
        // The thread's current user fills _user. Values are stored values for expressions and
        // display values otherwise, and they are never URL-encoded.
        String filled = applyContextDataVars(value, entry, AuthenticatedUserThreadLocal.get(), defs, false, isExpression, usc, resolveFieldRefs);
        if (!isExpression || StringUtils.isBlank(filled)) {
            return filled;
        }
        try {
            Object result = new Expression(filled, usc).eval();
            // Numbers print in plain form; any other result goes through String.valueOf. An
            // evaluation failure returns the filled text.
            return result instanceof BigDecimal ? ((BigDecimal) result).toPlainString() : String.valueOf(result);
        } catch (Exception e) {
            return filled;
        }
    }

    // ---- definitions of nested fields

    /**
     * Definition of the last part of a dotted path whose root refers to another form
     * ("ref.field"), read from that form; null when there is none.
     */
    public static RegEntryDef findFieldDef(String path, RegEntryDef rootDef, UserServiceContext usc) {
        FieldProperty fp = FieldProperty.create(path);
        // A missing root definition or a non-dotted path returns the root definition itself.
        if (rootDef == null || !fp.isComplex()) {
            return rootDef;
        }
        RegEntryValueReference ref = rootDef.getSmartDefRef();
        // The root must reference another form by name, and a context is needed to load that
        // form's page.
        if (ref == null || StringUtils.isBlank(ref.getFormName()) || usc == null) {
            return null;
        }
        try {
            // A non-numeric page id throws here and ends in null through the catch.
            AbstractPage page = usc.getAbstractPage(Long.parseLong(ref.getPageId()));
            if (page == null) {
                return null;
            }
            // The target form's definitions are read from the body of the referenced page.
            List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), ref.getFormName(), page.getBodyAsString(), usc);
            String remaining = fp.getRemaining();
            RegEntryDef next = RegEntryDef.findDefinition(defs, extractRoot(remaining));
            // Deeper paths recurse. For "a.b.c", b is found among the definitions of a's form,
            // then "b.c" is resolved through b's own reference.
            return FieldProperty.create(remaining).isComplex() ? findFieldDef(remaining, next, usc) : next;
        } catch (Exception e) {
            return null;
        }
    }

    public static RegEntryDef transformRegEntryDefIfRequired(UserServiceContext usc, RegEntryDef def, FieldProperty fieldProperty) {
        if (def == null || fieldProperty == null || !fieldProperty.isComplex()) {
            return def;
        }
        // Paths with a function or collection operation never use a nested definition.
        RegEntryDef nested = fieldProperty.isWithFunction() || fieldProperty.isWithCollectionOperation() ? null : findFieldDef(fieldProperty.toString(), def, usc);
        // The nested definition is used only when the path ends with its name, as with "ref.title"
        // and a nested "title". Otherwise the root's text form is used.
        return nested != null && fieldProperty.toString().endsWith(nested.getName()) ? nested : def.toTextRegEntryDef(false);
    }

    /**
     * The entries of the referenced form whose ids are in the raw value (comma list or multi-value
     * storage).
     */
    public static List<RegEntry> loadReferencedRegEntry(String rawValue, RegEntryDef def) {
        List<RegEntry> result = new ArrayList<RegEntry>();
        UserServiceContext usc = def == null ? null : def.getUserServiceContext();
        RegEntryValueReference ref = def == null ? null : def.getSmartDefRef();
        // A blank raw value, a missing reference, context or storage manager each give an empty
        // list.
        if (StringUtils.isBlank(rawValue) || ref == null || usc == null || usc.getStorageManager() == null) {
            return result;
        }
        // A non-numeric page id in the reference throws NumberFormatException, which this method
        // does not catch.
        AbstractPage page = usc.getAbstractPage(Long.parseLong(ref.getPageId()));
        if (page != null) {
            Collection<String> ids = new MultiValueHolder(rawValue, true).getIds();
            // All entries of the form are loaded and filtered by id. The result follows storage
            // order, not the order of the ids, and a repeated id adds its entry only once.
            for (RegEntry entry : usc.getStorageManager().findAll(page, ref.getFormName()).getEntries()) {
                if (ids.contains(entry.getId())) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    // ---- formatting

    public static String try2ConvertAndFormatToDate(String value, String format, UserServiceContext usc, boolean useServerLocale, String timeZoneId) {
        Long ts = asTimestamp(value, usc);
        // A value that is not a date, or a blank format, is returned unchanged.
        if (ts == null || StringUtils.isBlank(format)) {
            return value;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, getLocale(usc, useServerLocale));
            // A blank zone id means the server default. An unknown id gives GMT, as
            // TimeZone.getTimeZone does.
            sdf.setTimeZone(StringUtils.isBlank(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
            return sdf.format(new Date(ts));
        } catch (Exception e) {
            return value;
        }
    }

    public static String try2ConvertAndFormatToNumber(String value, String format, Locale locale) {
        try {
            // For example, "1234.5" with "#,##0.00" and Locale.GERMANY gives "1.234,50". A null or
            // non-numeric value, or a bad pattern, returns the input unchanged.
            return new DecimalFormat(format, DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale)).format(new BigDecimal(value.trim()));
        } catch (Exception e) {
            return value;
        }
    }

    public static Locale getLocale(UserServiceContext usc, boolean serverLocale) {
        try {
            ConfiFormFieldValuesFormatter formatter = new ConfiFormFieldValuesFormatter(usc.getFormatSettingsManager(), usc.getLocaleManager());
            Locale locale = serverLocale ? formatter.getServerLocale() : formatter.getUserLocale();
            return locale == null ? Locale.getDefault() : locale;
        } catch (Exception e) {
            // Any failure, including a null context, falls back to the JVM default locale.
            return Locale.getDefault();
        }
    }

    /**
     * Milliseconds to add to a server-zone time to get the user-zone wall time at that instant.
     */
    public static long getTZOffsets(TimeZone serverTimeZone, TimeZone userTimeZone, long date) {
        // Both offsets are taken at the given instant, so daylight saving time is included. With a
        // server at UTC and a user at UTC+2, the result is 7200000.
        return userTimeZone.getOffset(date) - serverTimeZone.getOffset(date);
    }

    public static String replaceAccents(String text) {
        // NFD splits "é" into "e" plus a combining accent, which the pattern removes, so "Café"
        // becomes "Cafe". Letters with no decomposition, such as "ø", stay as they are.
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
