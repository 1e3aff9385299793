/*
 * Holds one stored database connection setup and the SQL queries that belong to it. The query
 * field carries either one plain SQL text or a JSON array of objects, each with a "name" and a
 * "query". Every query-reading method (getQueries, getQuerySQL, lookupQuery, getQueryNames) first
 * uses hasQueries to pick which of the two forms to parse. A query id is the MacroUtils.signature
 * of its name, and a plain query gets the id of QUERY_DEFAULT_NAME. The static helpers search or
 * map a list of configs matched by id.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable value object; equals and hashCode compare the raw fields, so a null name and an
 * empty name differ even though getName returns "" for both.
 */
public class DBConfig implements Serializable {

    /**
     * Name given to a plain, non-array query. Its signature is the id that lookupQuery sends to
     * getQuerySQL and that getQueries and getQueryNames hand out for that single query.
     */
    public static final String QUERY_DEFAULT_NAME = "Query 1";
    private String id;
    private String name;
    private String connectionUrl;
    private String username;
    private String password;
    private String driver;
    /**
     * Either plain SQL or a JSON array text of {name, query} objects; hasQueries tells which.
     */
    private String query;
    /**
     * Comma-separated list, split by getRestrictionsSet; blank means no entries.
     */
    private String restrictions;
    private String editRestrictions;
    private String validationQuery;
    private boolean selected;
    /**
     * Milliseconds since the epoch, read back by getLastTimeUsedAsDate; left out of equals,
     * hashCode, toString and toJSON.
     */
    private long lastTimeUsed;
    private String connectionProperties;

    /**
     * Builds one entry per config with a non-blank id, holding the id, "readonly" (true when any
     * query text is set) and the query list from getQueries. A null list gives an empty array.
     */
    public static JSONArray createJSONMapping(List<DBConfig> dbConfigs) {
        JSONArray objects = new JSONArray();
        if (dbConfigs != null) {
            for (DBConfig dbConfig : dbConfigs) {
                // Configs without an id are skipped, so unsaved configs never appear in the
                // mapping.
                if (StringUtils.isNotBlank(dbConfig.getId()))
                objects.put(new JSONObject()
                .put("id", dbConfig.getId())
                .put("readonly", dbConfig.hasQuery())
                .put("queries", dbConfig.getQueries()));
            }
        }
        return objects;
    }

    /**
     * True only when a config with configId stores its queries as an array and one of them has the
     * signature queryId with non-blank SQL. A config whose query is plain text fails the
     * hasQueries test, so the search goes on and ends with false.
     */
    public static boolean exists(List<DBConfig> dbConfigs, String configId, String queryId) {
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            for (DBConfig dbConfig : dbConfigs) {
                // The first config that passes returns at once; a later config with the same id is
                // never checked.
                if (StringUtils.isNotBlank(configId) && configId.equals(dbConfig.getId())  && dbConfig.hasQueries() && StringUtils.isNotBlank(queryId)) {
                    return StringUtils.isNotBlank(dbConfig.lookupQuery(queryId));
                }
            }
        }
        return false;
    }

    /**
     * Returns the first config whose id equals configId, or null for a null or empty list, a blank
     * configId or no match.
     */
    public static DBConfig get(List<DBConfig> dbConfigs, String configId) {
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            for (DBConfig dbConfig : dbConfigs) {
                if (StringUtils.isNotBlank(configId) && configId.equals(dbConfig.getId())) {
                    return dbConfig;
                }
            }
        }
        return null;
    }

    /**
     * Returns the query list with an "id" added to each entry. Array entries with a blank name are
     * dropped. A plain query becomes one entry named QUERY_DEFAULT_NAME, and a blank query gives
     * an empty array.
     */
    private JSONArray getQueries() {
        JSONArray queriesJSON = new JSONArray();
        if (hasQueries()) {
            // The text is parsed fresh on each call, so the "id" put into these objects never
            // reaches the stored field.
            JSONArray queries = new JSONArray(query);
            for (int i = 0; i < queries.length(); i++) {
                JSONObject queryObject = queries.getJSONObject(i);
                String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                if (StringUtils.isNotBlank(queryName)) {
                    queryObject.put("id", MacroUtils.signature(queryName));
                    queriesJSON.put(queryObject);
                }
            }
        } else if (hasQuery()) {
            queriesJSON.put(
                    new JSONObject()
                            .put("name", QUERY_DEFAULT_NAME)
                            .put("id", MacroUtils.signature(QUERY_DEFAULT_NAME))
                            .put("query", query)
            );
        }
        return queriesJSON;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Marks this config as selected only when id equals its own id; a null id always clears the
     * flag.
     */
    public void select(String id) {
        this.selected = (id != null && id.equals(getId()));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Never returns null, so callers can show or compare the name without a null check.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordEncoded() {
        return GeneralUtils.encryptAndEncode(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getRestrictions() {
        return restrictions;
    }

    /**
     * A blank id means the config has not been stored yet; DbConfigUpdateAction evicts cached
     * connections only when this is false.
     */
    public boolean isNew() {
        return StringUtils.isBlank(id);
    }

    public void setRestrictions(String restrictions) {
        this.restrictions = restrictions;
    }

    public boolean hasRestrictions() { return  StringUtils.isNotBlank(this.restrictions); }

    public boolean hasEditRestrictions() { return  StringUtils.isNotBlank(this.editRestrictions); }

    public String getEditRestrictions() {
        return editRestrictions;
    }

    public void setEditRestrictions(String editRestrictions) {
        this.editRestrictions = editRestrictions;
    }

    /**
     * Splits on commas with GeneralUtils.splitWithTrim, so " a, b" is meant to give "a" and "b";
     * blank restrictions give an empty array, never null.
     */
    public String[] getRestrictionsSet() {
        return hasRestrictions() ? GeneralUtils.splitWithTrim(restrictions, ",") :  new String[0];
    }

    public String[] getEditRestrictionsSet() {
        return hasEditRestrictions() ? GeneralUtils.splitWithTrim(editRestrictions, ",") :  new String[0];
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Returns the SQL of the first query. For example, [{"name":"A","query":"select
     * 1"},{"name":"B",...}] gives "select 1".
     */
    public String getQuerySQL() {
        if (hasQueries()) {
            JSONArray queries = new JSONArray(query);
            // An empty array "[]" falls through to the final empty string.
            if (!queries.isEmpty()) {
                JSONObject queryObject = queries.getJSONObject(0);
                return ValueLookupHelper.getPropertyAsString(queryObject, "query");
            }
        } else {
            // Plain form: the stored text is returned as is, even when it is null or blank.
            return query;
        }
        return "";
    }

    /**
     * Reverses XML entity escaping on the whole stored text, for example "&lt;" back to "<".
     */
    public String getQueryUnescaped() {
        return StringEscapeUtils.unescapeXml(query);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean hasQuery() {
        return  StringUtils.isNotBlank(this.query);
    }

    /**
     * Array form needs non-blank text that GeneralUtils.isJSONArray accepts; every other non-blank
     * value counts as one plain query.
     */
    public boolean hasQueries() {
        return  hasQuery() && GeneralUtils.isJSONArray(query);
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    /**
     * A value never set (0) gives the epoch start.
     */
    public Date getLastTimeUsedAsDate() {
        return new Date(lastTimeUsed);
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public String getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /**
     * Resolves a query id to SQL. A blank id or the QUERY_DEFAULT_NAME id goes to getQuerySQL, so
     * the first array entry or the plain query is used. Any other id is matched against the
     * signature of each named array entry.
     */
    public String lookupQuery(String queryId) {
        // Example: with the array form and queryId equal to signature("Query 1"), the first entry
        // is returned even when no entry has that name.
        if (!StringUtils.isBlank(queryId) && !MacroUtils.signature(QUERY_DEFAULT_NAME).equals(queryId)) {
            if (hasQueries() && StringUtils.isNotBlank(queryId)) {
                JSONArray queries = new JSONArray(query);
                for (int i = 0; i < queries.length(); i++) {
                    JSONObject queryObject = queries.getJSONObject(i);
                    String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                    if (StringUtils.isNotBlank(queryName)) {
                        if (MacroUtils.signature(queryName).equals(queryId)) {
                            return ValueLookupHelper.getPropertyAsString(queryObject, "query");
                        }
                    }
                }
                return "";
            }
            // An unmatched id in array form returns an empty string; a single plain query is returned as is.
            return query;
        }
        return getQuerySQL();
    }

    /**
     * Maps each query id (signature of the name) to its display name, in array order, because
     * LinkedHashMap keeps insertion order. Two entries with the same name share one key, and the
     * later one wins. A blank query gives an empty map.
     */
    public Map<String, String> getQueryNames() {
        Map<String, String> queryNames = new LinkedHashMap<>();
        if (hasQueries()) {
            JSONArray queries = new JSONArray(query);
            for (int i = 0; i < queries.length(); i++) {
                JSONObject queryObject = queries.getJSONObject(i);
                String queryName = ValueLookupHelper.getPropertyAsString(queryObject, "name");
                if (StringUtils.isNotBlank(queryName)) {
                    queryNames.put(MacroUtils.signature(queryName), queryName);
                }
            }
        } else if (hasQuery()) {
            queryNames.put(MacroUtils.signature(QUERY_DEFAULT_NAME), QUERY_DEFAULT_NAME);
        }
        return queryNames;
    }

    /**
     * Compares every persisted field and the selected flag, but not lastTimeUsed; hashCode below
     * uses the same set so the two stay consistent.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DBConfig dbConfig = (DBConfig) o;

        if (selected != dbConfig.selected) return false;
        if (!Objects.equals(id, dbConfig.id)) return false;
        if (!Objects.equals(name, dbConfig.name)) return false;
        if (!Objects.equals(connectionUrl, dbConfig.connectionUrl))
            return false;
        if (!Objects.equals(username, dbConfig.username)) return false;
        if (!Objects.equals(password, dbConfig.password)) return false;
        if (!Objects.equals(driver, dbConfig.driver)) return false;
        if (!Objects.equals(query, dbConfig.query)) return false;
        if (!Objects.equals(restrictions, dbConfig.restrictions)) return false;
        if (!Objects.equals(editRestrictions, dbConfig.editRestrictions))
            return false;
        if (!Objects.equals(connectionProperties, dbConfig.connectionProperties)) return false;
        return Objects.equals(validationQuery, dbConfig.validationQuery);
    }

    /**
     * Standard 31-multiplier combination over the same fields as equals, with null as 0 and
     * selected as 1 or 0.
     */
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (connectionUrl != null ? connectionUrl.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (driver != null ? driver.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (restrictions != null ? restrictions.hashCode() : 0);
        result = 31 * result + (editRestrictions != null ? editRestrictions.hashCode() : 0);
        result = 31 * result + (validationQuery != null ? validationQuery.hashCode() : 0);
        result = 31 * result + (connectionProperties != null ? connectionProperties.hashCode() : 0);
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    /**
     * The password is always printed as asterisks, and editRestrictions is labelled
     * configRestrictions.
     */
    public String toString() {
        return "DBConfig{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", connectionUrl='" + connectionUrl + '\'' +
                ", username='" + username + '\'' +
                ", password='*******" + '\'' +
                ", driver='" + driver + '\'' +
                ", query='" + query + '\'' +
                ", restrictions='" + restrictions + '\'' +
                ", configRestrictions='" + editRestrictions + '\'' +
                ", validationQuery='" + validationQuery + '\'' +
                ", connectionProperties='" + connectionProperties + '\'' +
                ", selected=" + selected +
                '}';
    }

    /**
     * Unlike toString, the password is written as stored. The selected flag and lastTimeUsed are
     * left out, and with org.json a null field leaves its key out.
     */
    public JSONObject toJSON() {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("connectionUrl", connectionUrl)
                .put("restrictions", restrictions)
                .put("editRestrictions", editRestrictions)
                .put("username", username)
                .put("password", password)
                .put("driver", driver)
                .put("connectionProperties", connectionProperties)
                .put("query", query)
                .put("validationQuery", validationQuery);
    }

    /**
     * False whenever this config has no id, even if selectedConfigId is also null.
     */
    public boolean isSameId(String selectedConfigId) {
        return getId() != null && getId().equals(selectedConfigId);
    }
}
