/*
 * Reads and writes global ConfiForms switches and limits kept by ConfiFormsAppSettingsManager,
 * each under a key made by prefixing a short name with this package's name. Every getter fetches
 * the raw stored object, turns it into text and applies its own default, range check or inversion.
 * No value is cached in this class, so each call sees whatever was saved last. loadSettings
 * gathers the boolean switches into ConfiFormsSettings rows, and saveSettings writes a value back
 * under the same key scheme. Field types, field rules and IFTTT actions are checked against
 * comma-separated allow lists, where an absent list means that everything is allowed.
 */
package com.calnetor.confluence.plugins.confiforms.service.settings;

import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsAppSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed singleton that holds no mutable state of its own; all values live in the injected
 * settings store.
 */
@Component
public class ConfiFormsSettingsManager {

    /**
     * Used both as the default space limit and as the fallback when a negative limit is stored.
     */
    public static final int MAX_SPACES_COUNT_SUPPORTED = 1000;
    /**
     * Server address returned by getConfiFormsServer when no server has been saved; it equals the
     * first entry offered by getAvailableConfiFormsServers.
     */
    private static final String CONFISERVER = "https://app.forms-service.example";

    /**
     * Full storage keys, computed once at class load by toFullParameter, so a stored key is the
     * package name, an underscore and the short name given here.
     */
    private static final String javaScriptEnabled = toFullParameter("js");
    private static final String velocitySupportEnabled = toFullParameter("velocity");
    private static final String isAccountsOnly = toFullParameter("acconly");
    private static final String isMigrationAssistantEnabled = toFullParameter("migrationAssistant");
    private static final String isWhitelistEnforced = toFullParameter("whitelistEnforcement");
    private static final String isRecordsLimitsEnforced = toFullParameter("recordsLimitsEnforcement");
    private static final String isBypassReadOnlyMode = toFullParameter("bypassReadOnlyMode");
    private static final String isTurnOffFlatteningLimits = toFullParameter("turnOffFlatteningLimits");
    private static final String isSenderRestricted = toFullParameter("senderRestricted");
    private static final String allowedSpacesConfig = toFullParameter("allowedSpaces");
    private static final String enabledFieldTypes = toFullParameter("enabledFieldTypes");
    private static final String enabledFieldRules = toFullParameter("enabledFieldRules");
    private static final String enabledIFTTTs = toFullParameter("enabledIFTTTs");
    private static final String maxIFTTTsPerAction = toFullParameter("maxIFTTTs");
    private static final String maxSpacesCount = toFullParameter("maxSpacesCount");
    private static final String apiToken = toFullParameter("apiToken");
    private static final String maxRecordsInView = toFullParameter("maxRecordsInView");
    private static final String defaultSender = toFullParameter("defaultSender");
    private static final String storageEditors = toFullParameter("storageEditors");
    private static final String defaultFooter = toFullParameter("defaultFooter");
    private static final String mustEscapeValue = toFullParameter("mustEscapeValue");
    private static final String allowReadsDisabled = toFullParameter("allowReadsDisabled");
    private static final String bypassAttachmentCreatePermission = toFullParameter("bypassAttachmentCreatePermission");
    private static final String maxAcceptedSize = toFullParameter("maxAcceptedSize");
    private static final String contentIndexing = toFullParameter("contentIndexing");
    private static final String strictFormValidation = toFullParameter("strictFormValidation");
    private static final String maxInsightObjectsPerRequest = toFullParameter("insightObjectsMaxCountPerRequest");
    private static final String maxIssuesPerRequest = toFullParameter("issuesMaxCountPerRequest");
    private static final String connectionTimeout = toFullParameter("connectionTimeout");
    private static final String allowUsersToDefineOwnConnections = toFullParameter("allowUserConnections");
    /**
     * These three keys are public, so other code can read or write them directly in the store
     * under the same prefixed form.
     */
    public static final String parallelLoadingEnabled = toFullParameter("parallelLoadingEnabled");
    public static final String storageEditorEnabled = toFullParameter("storageEditorEnabled");
    public static final String actualDeleteSupportEnabled = toFullParameter("actualDeleteSupportEnabled");
    private static final String parallelFilteringEnabled = toFullParameter("parallelFilteringEnabled");

    /**
     * Key for the selected remote server address; it is read by getConfiFormsServer and accepted
     * by isKnownParameter.
     */
    private static final String confiformsServerURL = toFullParameter("confiServerUrl");

    /**
     * Backing store for every getter and for saveSettings; this class only builds keys and
     * interprets the values.
     */
    private final ConfiFormsAppSettingsManager confiFormsAppSettingsManager;

    /**
     * Constructor injection; the class never works without a settings store.
     */
    @Autowired
    public ConfiFormsSettingsManager(
            @Autowired ConfiFormsAppSettingsManager confiFormsAppSettingsManager
    ) {
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    /**
     * Takes the short name (for example "js"), not the full key, and stores paramState unchanged.
     * This method does no check of its own, and isKnownParameter accepts the same short form.
     */
    public void saveSettings(String parameterName, String paramState) {
        confiFormsAppSettingsManager.setValue(toFullParameter(parameterName), paramState);
    }

    /**
     * Example: "js" becomes "com.calnetor.confluence.plugins.confiforms.service.settings_js".
     * Changing this format would orphan every value that is already stored under the old keys.
     */
    public static String toFullParameter(String parameterName) {
        return ConfiFormsSettingsManager.class.getPackage().getName() + "_" + parameterName;
    }

    /**
     * Inverted storage: the method returns false only when the stored text parses as true,
     * ignoring case. Absent, "false" or any other text means enabled. The matching loadSettings
     * row is flagged reverse for this reason.
     */
    public boolean isJavaScriptEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(javaScriptEnabled);
        return value == null || !Boolean.parseBoolean(value.toString());
    }

    /**
     * Same inversion as isJavaScriptEnabled: a stored "true" turns Velocity support off, and no
     * value leaves it on.
     */
    public boolean isVelocitySupportEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(velocitySupportEnabled);
        return value == null || !Boolean.parseBoolean(value.toString());
    }

    /**
     * Both sides carry the same prefix, so this is in effect a comparison of short names, and null
     * returns false before any key is built. All 35 key constants declared above are listed, so a
     * new key must be added here or callers will treat its name as unknown.
     */
    public boolean isKnownParameter(String parameter) {
        return parameter != null && (
                javaScriptEnabled.equals(toFullParameter(parameter))
                        || velocitySupportEnabled.equals(toFullParameter(parameter))
                        || isMigrationAssistantEnabled.equals(toFullParameter(parameter))
                        || isWhitelistEnforced.equals(toFullParameter(parameter))
                        || isAccountsOnly.equals(toFullParameter(parameter))
                        || isRecordsLimitsEnforced.equals(toFullParameter(parameter))
                        || maxRecordsInView.equals(toFullParameter(parameter))
                        || maxInsightObjectsPerRequest.equals(toFullParameter(parameter))
                        || maxIssuesPerRequest.equals(toFullParameter(parameter))
                        || connectionTimeout.equals(toFullParameter(parameter))
                        || maxIFTTTsPerAction.equals(toFullParameter(parameter))
                        || maxSpacesCount.equals(toFullParameter(parameter))
                        || apiToken.equals(toFullParameter(parameter))
                        || isBypassReadOnlyMode.equals(toFullParameter(parameter))
                        || isSenderRestricted.equals(toFullParameter(parameter))
                        || defaultSender.equals(toFullParameter(parameter))
                        || storageEditors.equals(toFullParameter(parameter))
                        || defaultFooter.equals(toFullParameter(parameter))
                        || isTurnOffFlatteningLimits.equals(toFullParameter(parameter))
                        || mustEscapeValue.equals(toFullParameter(parameter))
                        || bypassAttachmentCreatePermission.equals(toFullParameter(parameter))
                        || allowReadsDisabled.equals(toFullParameter(parameter))
                        || allowedSpacesConfig.equals(toFullParameter(parameter))
                        || enabledFieldTypes.equals(toFullParameter(parameter))
                        || enabledFieldRules.equals(toFullParameter(parameter))
                        || enabledIFTTTs.equals(toFullParameter(parameter))
                        || allowUsersToDefineOwnConnections.equals(toFullParameter(parameter))
                        || contentIndexing.equals(toFullParameter(parameter))
                        || strictFormValidation.equals(toFullParameter(parameter))
                        || parallelLoadingEnabled.equals(toFullParameter(parameter))
                        || actualDeleteSupportEnabled.equals(toFullParameter(parameter))
                        || storageEditorEnabled.equals(toFullParameter(parameter))
                        || maxAcceptedSize.equals(toFullParameter(parameter))
                        || confiformsServerURL.equals(toFullParameter(parameter))
                        || parallelFilteringEnabled.equals(toFullParameter(parameter))
        );
    }

    /**
     * Builds one row per boolean switch (19 rows); the numeric and text settings are not included.
     * Each call re-reads every switch from the store. Arrays.asList returns a fixed-size list, so
     * callers cannot add or remove rows. The rows for "js", "velocity" and "contentIndexing" pass
     * reverse as true, matching their getters, which return the opposite of the stored flag.
     */
    public List<ConfiFormsSettings> loadSettings() {
        return Arrays.asList(
                new ConfiFormsSettings("js", "JavaScript support (Enable/Disable custom JavaScript in ConfiForms)", isJavaScriptEnabled(), true),
                new ConfiFormsSettings("velocity", "Velocity templates inside IFTTT macros support (Enable/Disable Velocity templating)", isVelocitySupportEnabled(), true),
                new ConfiFormsSettings("acconly", "Force ConfiForms to use accounts only for recipients/senders in IFTTT rules", isAccountsOnly(), false),
                new ConfiFormsSettings("migrationAssistant", "Enable/Disable Migration Assistant (option in form's Admin UI)", isMigrationAssistantEnabled(), false),
                new ConfiFormsSettings("whitelistEnforcement", "Whitelist check for outbound connection is enforced", isWhitelistEnforced(), false),
                new ConfiFormsSettings("recordsLimitsEnforcement", "Enforce limits on ConfiForms views created by users (Restrict 'NO LIMIT' option)", isRecordsLimitsEnforced(), false),
                new ConfiFormsSettings("bypassReadOnlyMode", "Bypass Confluence readonly mode (ConfiForms will continue to operate even if the readonly mode for Confluence is enabled)", isBypassReadOnlyMode(), false),
                new ConfiFormsSettings("bypassAttachmentCreatePermission", "Bypass Confluence page permissions when uploading attachments through the form (This can also be set on each form individually)", isBypassAttachmentCreatePermission(), false),
                new ConfiFormsSettings("turnOffFlatteningLimits", "By default, flattening entries works for records having maximum 3 multi-value fields, " +
                        "and also for the forms having less than 5000 records. You can turn these limits off, but be aware that " +
                        "it might dramatically load your system", isTurnOffFlatteningLimits(), false),
                new ConfiFormsSettings("senderRestricted", "Restrict senders to current user account only (users are not allowed " +
                        "to override this in their configurations). By default, users are allowed to set sender's in ConfiForms " +
                        "IFTTT macro ('Send Email' action). You can restrict this here.", isSenderRestricted(), false),
                new ConfiFormsSettings("mustEscapeValue", "Always escapes the value stored with ConfiForms when rendered (to prevent possible XSS when values are transformed with virtual functions)", isMustEscapeValue(), false),
                new ConfiFormsSettings("allowReadsDisabled", "Disable using of 'Allow data reads even when the user does not have read access to the page' option on forms and enforce following Confluence permissions strictly", isAllowReadsDisabled(), false),
                new ConfiFormsSettings("allowUserConnections", "Allow users to define and manage own connections. Visible under user profile settings", isAllowUserConnectionsEnabled(), false),
                new ConfiFormsSettings("contentIndexing", "Globally enable/disable ConfiForms content indexing. By default (when form is set with enabled export and not restricted), ConfiForms will attempt to provide a content extractor to Confluence " +
                        "to extract the form's content to make it searchable via Confluence search", isEnabledConfiFormsContentIndexing(), true),
                new ConfiFormsSettings("strictFormValidation", "Enable/disable strict form validation rules - fields naming conventions and rules, field max length (60 symbols) ",
                        isStrictFormValidationEnforced(), false),
                new ConfiFormsSettings("actualDeleteSupportEnabled", "Enable/disable support for actual deletes. By default, ConfiForms uses soft deletes which allows forms to have fast way of generating record IDs, but this requires phantom records to be never deleted physically from the database. " +
                        "You can switch to a less performant method, which will allow you to physically clean up the storage. This actually works (and performs) better for the old forms that have many deleted records. " +
                        "Please note that disabling this option after you have deleted physically records in a database may cause unpredictable results and side effects", isActualDeleteSupportEnabled(), false),
                new ConfiFormsSettings("parallelLoadingEnabled", "Enable/disable parallel (multi-threaded) loading for the data storage. This may increase memory consumption (short spikes while loading)", isParallelLoadingEnabled(), false),
                new ConfiFormsSettings("parallelFilteringEnabled", "Enable/disable parallel (multi-threaded) data filtering. Parallel filtering is never used for expressions using _count, but used otherwise (by default) to speed up the performance. This may increase memory consumption " +
                        "(short spikes while filtering)", isParallelFilteringEnabled(), false),
                new ConfiFormsSettings("storageEditorEnabled", "Enable/disable storage editor, to import/export page configurations as xHTML format", isStorageEditorEnabled(), false)
        );
    }

    /**
     * Plain flag: only a stored value that parses as true, ignoring case, enables it; absent means
     * false.
     */
    public boolean isAccountsOnly() {
        Object value = confiFormsAppSettingsManager.getValue(isAccountsOnly);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Never returns null; an unset value comes back as an empty string, which isRestrictedFor
     * treats as "no restriction".
     */
    public String loadRestrictedSpaces() {
        Object value = confiFormsAppSettingsManager.getValue(allowedSpacesConfig);
        return value == null ? "" : value.toString();
    }

    /**
     * An unset token comes back as an empty string rather than null.
     */
    public String getApiToken() {
        Object value = confiFormsAppSettingsManager.getValue(apiToken);
        return value == null ? "" : value.toString();
    }

    /**
     * Defaults to 200 when unset or non-numeric. isNumber also accepts values such as "12.5", but
     * toInt then fails to parse them as an int and falls back to 200. No range is applied, so "0"
     * or "-3" is returned as stored.
     */
    public Integer getMaxIFTTTsPerAction() {
        Object value = confiFormsAppSettingsManager.getValue(maxIFTTTsPerAction);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            return NumberUtils.toInt(value.toString(), 200);
        }
        return 200;
    }

    /**
     * Negative values fall back to MAX_SPACES_COUNT_SUPPORTED, while zero and positives are kept:
     * "-5" gives 1000, "0" gives 0 and "250" gives 250.
     */
    public Integer getMaxSpacesCount() {
        Object value = confiFormsAppSettingsManager.getValue(maxSpacesCount);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            final int spacesSupported = NumberUtils.toInt(value.toString(), MAX_SPACES_COUNT_SUPPORTED);
            return spacesSupported < 0 ? MAX_SPACES_COUNT_SUPPORTED : spacesSupported;
        }
        return MAX_SPACES_COUNT_SUPPORTED;
    }

    /**
     * A blank list means every space is allowed, so the result is false. Otherwise the space is
     * restricted unless its key exactly matches one comma-separated entry; entries are not
     * trimmed. With "DEV,OPS", "DEV" gives false and "HR" gives true.
     */
    public boolean isRestrictedFor(String spaceKey) {
        String s = loadRestrictedSpaces();
        return s != null && !s.trim().isEmpty() && !new HashSet<>(Arrays.asList(s.split(","))).contains(spaceKey);
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isMigrationAssistantEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(isMigrationAssistantEnabled);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isWhitelistEnforced() {
        Object value = confiFormsAppSettingsManager.getValue(isWhitelistEnforced);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isRecordsLimitsEnforced() {
        Object value = confiFormsAppSettingsManager.getValue(isRecordsLimitsEnforced);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isBypassReadOnlyMode() {
        Object value = confiFormsAppSettingsManager.getValue(isBypassReadOnlyMode);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isTurnOffFlatteningLimits() {
        Object value = confiFormsAppSettingsManager.getValue(isTurnOffFlatteningLimits);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isSenderRestricted() {
        Object value = confiFormsAppSettingsManager.getValue(isSenderRestricted);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * A blank or whitespace-only stored value counts as having no limit, not only a missing one.
     */
    public boolean hasMaxRecordsInView() {
        return StringUtils.isNotBlank(getMaxRecordsInView());
    }

    /**
     * Returned as raw text with no numeric check; null means unset.
     */
    public String getMaxRecordsInView() {
        Object value = confiFormsAppSettingsManager.getValue(maxRecordsInView);
        return value == null ? null : value.toString();
    }

    /**
     * Raw stored text, or null when unset.
     */
    public String getDefaultSender() {
        Object value = confiFormsAppSettingsManager.getValue(defaultSender);
        return value == null ? null : value.toString();
    }

    /**
     * Raw stored text, or null when unset; its format is left to the caller.
     */
    public String getStorageEditors() {
        Object value = confiFormsAppSettingsManager.getValue(storageEditors);
        return value == null ? null : value.toString();
    }

    /**
     * Raw stored text, or null when unset.
     */
    public String getDefaultFooter() {
        Object value = confiFormsAppSettingsManager.getValue(defaultFooter);
        return value == null ? null : value.toString();
    }

    /**
     * Accepted only within 1 to 5000; anything else, including "0", "6000" or a decimal, yields
     * the default of 100.
     */
    public int getMaxInsightObjectsPerRequest() {
        Object value = confiFormsAppSettingsManager.getValue(maxInsightObjectsPerRequest);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 100);
            if (max > 0 && max <= 5000) {
                return max;
            }
        }
        return 100;
    }

    /**
     * Accepted only within 1 to 2000; otherwise the default of 250 is returned, so "2500" gives
     * 250.
     */
    public int getMaxIssuesPerRequest() {
        Object value = confiFormsAppSettingsManager.getValue(maxIssuesPerRequest);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 250);
            if(max > 0 && max <= 2000) {
                return max;
            }
        }
        return 250;
    }

    /**
     * Accepted only within 1 to 600; otherwise the default of 30 is returned, so "0" or "900"
     * gives 30.
     */
    public int getConnectionTimeout() {
        Object value = confiFormsAppSettingsManager.getValue(connectionTimeout);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 30);
            if(max > 0 && max <= 600) {
                return max;
            }
        }
        return 30;
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isMustEscapeValue() {
        Object value = confiFormsAppSettingsManager.getValue(mustEscapeValue);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isAllowReadsDisabled() {
        Object value = confiFormsAppSettingsManager.getValue(allowReadsDisabled);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isAllowUserConnectionsEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(allowUsersToDefineOwnConnections);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Defaults to on: only a stored value other than "true" (for example "false") turns strict
     * validation off. It is not inverted, so its loadSettings row has reverse set to false.
     */
    public boolean isStrictFormValidationEnforced() {
        Object value = confiFormsAppSettingsManager.getValue(strictFormValidation);
        return value == null ||Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isParallelLoadingEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(parallelLoadingEnabled);
        return value != null &&Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isStorageEditorEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(storageEditorEnabled);
        return value != null &&Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isActualDeleteSupportEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(actualDeleteSupportEnabled);
        return value != null &&Boolean.parseBoolean(value.toString());
    }

    /**
     * Defaults to on when unset, like isStrictFormValidationEnforced, and is not inverted.
     */
    public boolean isParallelFilteringEnabled() {
        Object value = confiFormsAppSettingsManager.getValue(parallelFilteringEnabled);
        return value == null || Boolean.parseBoolean(value.toString());
    }

    /**
     * Inverted like isJavaScriptEnabled: indexing is on unless the stored value parses as true.
     */
    public boolean isEnabledConfiFormsContentIndexing() {
        Object value = confiFormsAppSettingsManager.getValue(contentIndexing);
        return value == null || !Boolean.parseBoolean(value.toString());
    }

    /**
     * Plain flag, off unless the stored value parses as true.
     */
    public boolean isBypassAttachmentCreatePermission() {
        Object value = confiFormsAppSettingsManager.getValue(bypassAttachmentCreatePermission);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Accepted only within 1 to 500; otherwise the default of 100 is returned, so "750" gives 100.
     */
    public int getMaxAcceptedSize() {
        Object value = confiFormsAppSettingsManager.getValue(maxAcceptedSize);
        if (value != null && NumberUtils.isNumber(value.toString())) {
            int max = NumberUtils.toInt(value.toString(), 100);
            if(max > 0 && max <= 500) {
                return max;
            }
        }
        return 100;
    }

    /**
     * Returns true for any type missing from the enabled list, including types that are not in
     * RegEntryDef's available list at all and a null argument. Each call re-reads and re-filters
     * the settings.
     */
    public boolean isRestrictedFieldType(String fieldType) {
        final List<Option> fieldTypes = getEnabledFieldTypes();
        for (Option option : fieldTypes) {
            if (option.getKey().equals(fieldType)) {
                return false;
            }
        }
        return true;
    }
    /**
     * An empty saved set means that no allow list is configured, so every available type is
     * returned. Otherwise only types whose key is saved are kept. removeIf changes the list from
     * RegEntryDef in place, so that list must be modifiable.
     */
    public List<Option> getEnabledFieldTypes() {
        final List<Option> availableFieldTypes = RegEntryDef.getAvailableTypes();
        final Set<String> enabledFts = getSavedOptions(enabledFieldTypes);
        if (!enabledFts.isEmpty()) {
            availableFieldTypes.removeIf(option -> !enabledFts.contains(option.getKey()));
        }
        return availableFieldTypes;
    }

    /**
     * The complement of getEnabledFieldTypes. With no allow list, nothing is disabled and an empty
     * list is returned before the available types are even loaded.
     */
    public List<Option> getDisabledFieldTypes() {
        final Set<String> enabledFts = getSavedOptions(enabledFieldTypes);
        if (enabledFts.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Option> availableFieldTypes = RegEntryDef.getAvailableTypes();
        if (!enabledFts.isEmpty()) {
            availableFieldTypes.removeIf(option -> enabledFts.contains(option.getKey()));
        }
        return availableFieldTypes;
    }

    /**
     * Same allow-list rule as getEnabledFieldTypes, applied to the rules from ConfiFormFieldRules;
     * no saved list means every rule is enabled.
     */
    public List<Option> getEnabledFieldRules() {
        final List<Option> availableRules = ConfiFormFieldRules.getAvailableRules();
        final Set<String> enabledRules = getSavedOptions(enabledFieldRules);
        if (!enabledRules.isEmpty()) {
            availableRules.removeIf(option -> !enabledRules.contains(option.getKey()));
        }
        return availableRules;
    }

    /**
     * Complement of getEnabledFieldRules; this returns an empty list when no allow list is saved.
     */
    public List<Option> getDisabledFieldRules() {
        final Set<String> enabledRules = getSavedOptions(enabledFieldRules);
        if (enabledRules.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Option> availableRules = ConfiFormFieldRules.getAvailableRules();
        if (!enabledRules.isEmpty()) {
            availableRules.removeIf(option -> enabledRules.contains(option.getKey()));
        }
        return availableRules;
    }

    /**
     * Linear scan of the enabled rules. An unknown or null rule action counts as restricted.
     */
    public boolean isRestrictedFieldRule(String ruleAction) {
        final List<Option> fieldRules = getEnabledFieldRules();
        for (Option option : fieldRules) {
            if (option.getKey().equals(ruleAction)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the stored text on commas through GeneralUtils. LinkedHashSet keeps the saved order
     * and drops duplicates, and an unset value gives an empty set, which the callers read as "all
     * enabled".
     */
    private Set<String> getSavedOptions(String parameterName) {
        Object value = confiFormsAppSettingsManager.getValue(parameterName);
        return value == null ? Collections.emptySet() :
                new LinkedHashSet<>(Arrays.asList(GeneralUtils.splitWithTrim(value.toString(), ",")));
    }

    /**
     * Same scan as isRestrictedFieldType, over the enabled IFTTT actions; any key absent from that
     * list is treated as restricted.
     */
    public boolean isRestrictedIFTTTAction(String actionType) {
        final List<Option> iftttRules = getEnabledIFTTTRules();
        for (Option option : iftttRules) {
            if (option.getKey().equals(actionType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same allow-list rule as getEnabledFieldTypes, applied to IFTTTRule's available actions; this
     * relies on that list being modifiable.
     */
    public List<Option> getEnabledIFTTTRules() {
        final List<Option> availableIFTTTRules = IFTTTRule.getAvailableIFTTTRules();
        final Set<String> enabledFts = getSavedOptions(enabledIFTTTs);
        if (!enabledFts.isEmpty()) {
            availableIFTTTRules.removeIf(option -> !enabledFts.contains(option.getKey()));
        }
        return availableIFTTTRules;
    }

    /**
     * Complement of getEnabledIFTTTRules; this returns an empty list when no allow list is saved.
     */
    public List<Option> getDisabledIFTTTRules() {
        final Set<String> enabledFts = getSavedOptions(enabledIFTTTs);
        if (enabledFts.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Option> availableIFTTTRules = IFTTTRule.getAvailableIFTTTRules();
        if (!enabledFts.isEmpty()) {
            availableIFTTTRules.removeIf(option -> enabledFts.contains(option.getKey()));
        }
        return availableIFTTTRules;
    }

    // ConfiForms server selector

    public String getConfiFormsServer() {
        // A saved value is returned as stored, without checking it against
        // getAvailableConfiFormsServers; only an absent value falls back to the default server.
        Object value = confiFormsAppSettingsManager.getValue(confiformsServerURL);
        if (value == null) {
            value = CONFISERVER;
        }
        return value.toString();
    }

    /**
     * Builds a new list of three options on each call. Each option pairs a server address, used as
     * the stored value, with its display label.
     */
    public List<Option> getAvailableConfiFormsServers() {
        List<Option> confiformsServers = new ArrayList<>();

        confiformsServers.add(Option.create("https://app.forms-service.example", "Default (US)"));
        confiformsServers.add(Option.create("https://app-eu.forms-service.example", "Europe (EU)"));
        confiformsServers.add(Option.create("https://app-au.forms-service.example", "Australia (AU)"));
        return confiformsServers;
    }

    /**
     * Immutable snapshot of one boolean switch as it was when loadSettings read it; later changes
     * to the store do not update it.
     */
    public static class ConfiFormsSettings {
        private final String parameterName;
        private final String parameterDescription;
        private final boolean parameterStatus;
        private final boolean reverse; // whether this needs to be inverse of current bool variable

        /**
         * Package-private, so rows are created only inside this package, such as by loadSettings.
         */
        ConfiFormsSettings(String parameterName, String parameterDescription, boolean parameterStatus, boolean reverse) {
            this.parameterName = parameterName;
            this.parameterDescription = parameterDescription;
            this.parameterStatus = parameterStatus;
            this.reverse = reverse;
        }

        public String getParameterName() {
            return parameterName;
        }

        public String getParameterDescription() {
            return parameterDescription;
        }

        /**
         * getParameterStatus and isParameterStatus return the same field, so that either accessor
         * naming style resolves to it.
         */
        public boolean getParameterStatus() {
            return parameterStatus;
        }

        public boolean isParameterStatus() {
            return parameterStatus;
        }

        public boolean isReverse() {
            return reverse;
        }
    }
}
