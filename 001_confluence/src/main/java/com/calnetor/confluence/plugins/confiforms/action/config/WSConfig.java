/*
 * Holds one web-service connection configuration as a mutable, serializable bean: its address,
 * credentials or application link name, restriction and owner strings, headers and last-use time.
 * The update action builds a fresh instance from request fields and hands it to storage. Callers
 * read derived views from it, such as the authentication method, split restriction arrays, an
 * owner check and a JSON form. equals and hashCode cover the same fifteen fields and both leave
 * out lastTimeUsed.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONObject;

public class WSConfig implements Serializable {

  /**
   * Label that getAuthMethod returns when a username or password is set but no application link is
   * named.
   */
  public static final String CUSTOM_AUTH = "Custom authentication";
  private String id;
  private String name;
  private String connectionUrl;
  private String username;
  private String password;
  private String applinkName;
  private String restrictions;
  private String editRestrictions;
  /**
   * Selection flag set through select or setSelected; it takes part in equals and hashCode, so
   * selecting a config changes how it compares.
   */
  private boolean selected;
  private String headers;

  private String host;
  private String domain;
  private String owners;
  private String ownerGroups;

  /**
   * Milliseconds since the epoch; it is left out of equals, hashCode, toString and toJSON.
   */
  private long lastTimeUsed;
  private boolean fallbackForJira;

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Sets selected to true only when id is non-null and equals this config's id, and to false
   * otherwise, including when this config's own id is null. Calling it on every config in a list
   * with unique ids therefore leaves at most one selected.
   */
  public void select(String id) {
    selected = id != null && id.equals(getId());
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    // A null name comes back as "", so callers can compare or concatenate it without a null check.
    return name == null ? "" : name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public String getAuthMethod() {
    // The application link wins whenever it is non-blank, and credentials are consulted only
    // without one. For example, with applinkName "Jira" the result is "Jira"; with no link,
    // username "bob" and a blank password the result is CUSTOM_AUTH; with link, username and
    // password all blank it is "No authentication".
    return StringUtils.isBlank(applinkName) ? (StringUtils.isBlank(username) && StringUtils.isBlank(password) ? "No authentication" : CUSTOM_AUTH) : applinkName;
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
      // Returns the password run through GeneralUtils.encryptAndEncode rather than the plain value
      // held in the field.
      return GeneralUtils.encryptAndEncode(password);
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getRestrictions() {
    return restrictions;
  }

  public void setRestrictions(String restrictions) {
    this.restrictions = restrictions;
  }

  /**
   * Returns <b>true</b> if this configuration is new
   *
   * @return <b>true</b> if this configuration is new
   */
  public boolean isNew() {
    // A null, empty or whitespace-only id counts as new; the update action uses this to decide
    // whether to prefix the name.
    return StringUtils.isBlank(id);
  }

  public boolean hasRestrictions() {
    return StringUtils.isNotBlank(restrictions);
  }

  public boolean hasEditRestrictions() {
    return StringUtils.isNotBlank(editRestrictions);
  }

  public String[] getRestrictionsSet() {
    // Returns an empty array instead of null when no restrictions are set, so callers can iterate
    // directly. Otherwise it splits on commas through GeneralUtils.splitWithTrim.
    return hasRestrictions() ? GeneralUtils.splitWithTrim(restrictions, ",") : new String[0];
  }

  public String[] getEditRestrictionsSet() {
    return hasEditRestrictions() ? GeneralUtils.splitWithTrim(editRestrictions, ",") : new String[0];
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getEditRestrictions() {
    return editRestrictions;
  }

  public void setEditRestrictions(String editRestrictions) {
    this.editRestrictions = editRestrictions;
  }

  public long getLastTimeUsed() {
    return lastTimeUsed;
  }

  public Date getLastTimeUsedAsDate() {
    // A config whose last-use time was never set has 0 here, which gives the start of the epoch.
    return new Date(lastTimeUsed);
  }

  public void setLastTimeUsed(long lastTimeUsed) {
    this.lastTimeUsed = lastTimeUsed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WSConfig wsConfig = (WSConfig) o;

    // The append order differs from hashCode, which does not matter for the result. Both methods
    // must list the same fields so that equal objects hash equally, so a new field needs adding to
    // each of them.
    return new EqualsBuilder()
            .append(selected, wsConfig.selected)
            .append(id, wsConfig.id)
            .append(name, wsConfig.name)
            .append(connectionUrl, wsConfig.connectionUrl)
            .append(username, wsConfig.username)
            .append(password, wsConfig.password)
            .append(applinkName, wsConfig.applinkName)
            .append(restrictions, wsConfig.restrictions)
            .append(editRestrictions, wsConfig.editRestrictions)
            .append(headers, wsConfig.headers)
            .append(host, wsConfig.host)
            .append(domain, wsConfig.domain)
            .append(fallbackForJira, wsConfig.fallbackForJira)
            .append(owners, wsConfig.owners)
            .append(ownerGroups, wsConfig.ownerGroups)
            .isEquals();
  }

  @Override
  public int hashCode() {
    // you pick a hard-coded, randomly chosen, non-zero, odd number
    // ideally different for each class
    return new HashCodeBuilder(17, 37).
            append(id).
            append(name).
            append(connectionUrl).
            append(username).
            append(password).
            append(applinkName).
            append(restrictions).
            append(editRestrictions).
            append(selected).
            append(headers).
            append(host).
            append(domain).
            append(fallbackForJira).
            append(owners).
            append(ownerGroups).
            toHashCode();
  }

  @Override
  public String toString() {
    // The password is replaced by a fixed mask so it never appears in this text; every other field
    // is printed as held, and null prints as "null".
    return "WSConfig{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", connectionUrl='" + connectionUrl + '\'' +
        ", username='" + username + '\'' +
        ", headers='" + headers + '\'' +
        ", password='*******" + '\'' +
        ", applink='" + applinkName + '\'' +
        ", restrictions='" + restrictions + '\'' +
        ", editRestrictions='" + editRestrictions + '\'' +
        ", selected=" + selected +
        ", domain=" + domain +
        ", host=" + host +
        ", fallbackForJira=" + fallbackForJira +
        ", owners=" + owners +
        ", ownerGroups=" + ownerGroups +
        '}';
  }

  public JSONObject toJSON() {
    // applinkName is written under the key "applink" and not under its field name; every other key
    // matches its field.
    return
      new JSONObject().
        put("id", id).
        put("name", name).
        put("connectionUrl", connectionUrl).
        put("applink", applinkName).
        put("restrictions", restrictions).
        put("editRestrictions", editRestrictions).
        put("headers", headers).
        put("username", username).
        put("password", password).
        put("host", host).
        put("fallbackForJira", fallbackForJira).
        put("domain", domain).
        put("owners", owners).
        put("ownerGroups", ownerGroups);
  }

  public boolean isFallbackForJira() {
    return fallbackForJira;
  }

  public void setFallbackForJira(boolean fallbackForJira) {
    this.fallbackForJira = fallbackForJira;
  }

  public boolean isApplink() {
    // This is the same non-blank test that getAuthMethod uses to prefer the link over credentials.
    return StringUtils.isNotBlank(applinkName);
  }

  public String getApplinkName() {
    return applinkName;
  }

  public void setApplinkName(String applinkName) {
    this.applinkName = applinkName;
  }

  public boolean isSameId(String selectedConfigId) {
      // This is the same null-safe id match as select, but it only reports the match and changes
      // no state.
      return getId() != null && getId().equals(selectedConfigId);
  }

  public String getUserNameAndPassword() {
   // A blank username gives "", otherwise the pair is joined with a colon, so username "bob" with
   // password "pw" gives "bob:pw".
   return StringUtils.isBlank(username) ? "" : username + ":" + password;
  }

  public void setHeaders(String headers) {
      this.headers = headers;
  }

  public String getHeaders() {
    return headers;
  }

  public String getOwners() {
    return owners;
  }

  public void setOwners(String owners) {
    this.owners = owners;
  }

  public String getOwnerGroups() {
    return ownerGroups;
  }

  public void setOwnerGroups(String ownerGroups) {
    this.ownerGroups = ownerGroups;
  }

  public WSConfig copy() {
    // Every field is copied except lastTimeUsed; the String fields are shared, and since they are
    // immutable that does not tie the two objects together.
    WSConfig configLocal = new WSConfig();
    configLocal.setId(id);
    configLocal.setName(name);
    configLocal.setConnectionUrl(connectionUrl);
    configLocal.setUsername(username);
    configLocal.setPassword(password);
    configLocal.setApplinkName(applinkName);
    configLocal.setRestrictions(restrictions);
    configLocal.setEditRestrictions(editRestrictions);
    configLocal.setSelected(selected);
    configLocal.setHeaders(headers);
    configLocal.setHost(host);
    configLocal.setDomain(domain);
    configLocal.setFallbackForJira(fallbackForJira);
    configLocal.setOwners(owners);
    configLocal.setOwnerGroups(ownerGroups);
    return configLocal;
  }

  public boolean hasOwners() {
    // A non-blank value in either owners or ownerGroups is enough; the update action relies on
    // this to decide whether to record the current user as owner.
    return StringUtils.isNotBlank(owners) || StringUtils.isNotBlank(ownerGroups);
  }
}
