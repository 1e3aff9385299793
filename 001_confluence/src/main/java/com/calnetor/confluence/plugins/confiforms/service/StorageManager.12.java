package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormListViewMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableDBConnector;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableWSConnector;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean
{

    private ConfiContentPropertyManager confiContentPropertyManager;

    private NotificationManager notificationManager;

    private UserAccessor userAccessor;

    private UserDetailsManager userDetailsManager;

    private SettingsManager settingsManager;

    private PermissionManager permissionManager;

    private LocaleManager localeManager;

    protected FormatSettingsManager formatSettingsManager;

    protected JiraConnectionManager jiraConnectionManager;

    protected PageTemplateManager pageTemplateManager;

    private SpaceManager spaceManager;

    private ContentPermissionManager contentPermissionManager;

    private ConfiFormsSettingsManager confiFormsSettingsManager;

    LoginManager loginManager;

    private LabelManager labelManager;

    private WikiStyleRenderer wikiStyleRenderer;

    private UserManager userManager;

    private OutboundWhitelist outboundWhitelist;

    private ConfiFormsCacheManager confiFormsCacheManager;

    TransactionTemplate transactionTemplate;

    FormatConverter formatConverter;

    ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;




    public static class ConfiQuery {
        private final String query;
        private final String id;

        public ConfiQuery(String query, String id) {
            this.query = query;
            this.id = id;
            if (StringUtils.isNotBlank(query) && StringUtils.isNotBlank(id))
                throw new IllegalArgumentException("Either filter/query or ID shall be provided. Not both.");
        }

        public static ConfiQuery createById(String id) {
            return new ConfiQuery(null, id);
        }

        public static ConfiQuery createByQuery(String query) {
            return new ConfiQuery(query, null);
        }

        public String getQuery() {
            return query;
        }

        public String getId() {
            return id;
        }

        public boolean isById() {
            return StringUtils.isNotBlank(id);
        }

        public boolean isByQuery() {
            return StringUtils.isNotBlank(query);
        }
    }

    public interface EntriesProvider {
        List<RegEntry> loadEntries(
                ContentEntityObject contentEntity, String keyName, ConfiQuery query);
    }

    public JSONResult queryWebService(String wsConfigId, String service, UserServiceContext userServiceContext, RegEntry entry, boolean throwExceptionOnError)
    {
        if (StringUtils.isNotEmpty(wsConfigId)) {
            WSConfig wsConfig = loadWsConfig(wsConfigId);
            if (wsConfig != null) {
                WSConfig wsConfigCopied = wsConfig.copy();
                try {
                    if (ValueFinder.hasEntryRef(wsConfigCopied.getConnectionUrl()))
                        wsConfigCopied.setConnectionUrl(ValueFinder.applyContextDataVars(
                                wsConfigCopied.getConnectionUrl(),
                                ValueFinder.createCopyWithExtendedContext(entry == null ? new RegEntry() : entry, userServiceContext), AuthenticatedUserThreadLocal.get(),
                                Collections.emptyList(), false, false, userServiceContext, true));
                    if (ValueFinder.hasEntryRef(service))
                        service = ValueFinder.applyContextDataVars(service,
                                ValueFinder.createCopyWithExtendedContext(entry == null ? new RegEntry() : entry, userServiceContext), AuthenticatedUserThreadLocal.get(),
                                Collections.emptyList(), false, false, userServiceContext, true);

                    // check the connection url against the outbound whitelist
                    if (outboundWhitelist != null && confiFormsSettingsManager.isWhitelistEnforced()) {
                        String connectionUrl = wsConfigCopied.getConnectionUrl() + (service != null ? service : "");
                        if (!outboundWhitelist.isAllowed(new URI(connectionUrl)))
                            throw new IllegalArgumentException("Connection to '" + connectionUrl + "' is not whitelisted and is not allowed");
                    }

                    return RequestCacheableWSConnector.query(wsConfigCopied, service, jiraConnectionManager, confiFormsCacheManager, getConnectionTimeout());
                }
                catch (Exception e) {
                    ConfiLogger.log("Could not make request to WS using connection [" + wsConfig.getName() + (wsConfig.isApplink() ? ", applink = '" + wsConfig.getApplinkName() + "'" : ", url = '" + wsConfig.getConnectionUrl() + "'") + "]. " + e.getMessage(), e);
                    if (throwExceptionOnError)
                        throw new IllegalArgumentException("Could not make request to WS using connection [" + wsConfig.getName() + "]. " + e.getMessage(), e);
                }
            }
            else {
                ConfiLogger.logWarn("Connection (id ='" + wsConfigId +"') was not found or is restricted to access by current user");
            }
        }
        return new JSONResult();
    }

    public List<DBResultRow> queryForRows(String dbConfigId, String sqlOrQueryId, boolean forceUseGivenSQL, UserServiceContext userServiceContext, boolean throwExceptionOnError) {
        if (StringUtils.isNotEmpty(dbConfigId)) {
            DBConfig dbConfig = loadDbConfig(dbConfigId);
            if (dbConfig != null) {
                String sql = null;
                try {
                    if (!forceUseGivenSQL) {
                        if (dbConfig.hasQueries()) {
                            sql = dbConfig.lookupQuery(sqlOrQueryId);
                        }
                        else if (dbConfig.hasQuery()) {
                            sql = dbConfig.getQuerySQL();
                        }
                        else {
                            sql = sqlOrQueryId;
                        }
                    }
                    else {
                        sql = sqlOrQueryId;
                    }
                    if (StringUtils.isNotBlank(sql) && ValueFinder.hasEntryRef(sql)) {
                        sql = ValueFinder.applyContextDataVars(sql,
                                ValueFinder.createCopyWithExtendedContext(new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(),
                                Collections.emptyList(), false, false, userServiceContext, true);
                    }
                    return RequestCacheableDBConnector.loadRows(dbConfig, sql, confiFormsCacheManager);
                }
                catch (Exception e) {
                    ConfiLogger.log("Could not execute query [" + sql + "] using the datasource [" + dbConfig.getName() + "]. Reason: " + e.getMessage(), e);
                    if (throwExceptionOnError)
                        throw new IllegalArgumentException("Could not execute query [" + sql + "] using the datasource [" + dbConfig.getName() + "]. Reason: " + e.getMessage(), e);
                }
            }
            else {
                DBConfig dbConfigOutOfScope = loadDbConfig(dbConfigId, true);
                if (dbConfigOutOfScope != null) {
                    ConfiLogger.logWarn("No permissions to access this database connection ("+ dbConfigId + ") by given user: " + AuthenticatedUserThreadLocal.getUsername());
                }
            }
        }
        return Collections.emptyList();
    }

    public DBResultRow queryForFirstRow(String dbConfigId, String sqlOrQueryId, UserServiceContext userServiceContext) {
        if (StringUtils.isNotEmpty(dbConfigId)) {
            DBConfig dbConfig = loadDbConfig(dbConfigId);
            if (dbConfig != null) {
                String sql = null;
                try {
                    if (dbConfig.hasQueries()) {
                        sql = dbConfig.lookupQuery(sqlOrQueryId);
                    }
                    else if (dbConfig.hasQuery()) {
                        sql = dbConfig.getQuerySQL();
                    }
                    else {
                        sql = sqlOrQueryId;
                    }
                    if (StringUtils.isNotBlank(sql) && ValueFinder.hasEntryRef(sql)) {
                        sql = ValueFinder.applyContextDataVars(sql,
                                ValueFinder.createCopyWithExtendedContext(new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(),
                                Collections.emptyList(), false, false, userServiceContext, true);
                    }
                    return RequestCacheableDBConnector.loadFirstRow(dbConfig, sql, confiFormsCacheManager);
                }
                catch (Exception e) {
                    throw new IllegalArgumentException("Could not execute query [" + sql + "] using the datasource [" + dbConfig.getName() + "]. Reason: " + e.getMessage());
                }
            }
            else {
                DBConfig dbConfigOutOfScope = loadDbConfig(dbConfigId, true);
                if (dbConfigOutOfScope != null) {
                    ConfiLogger.logWarn("No permissions to access this database connection ("+ dbConfigId + ") by given user: " + AuthenticatedUserThreadLocal.get());
                }
            }
        }
        return DBResultRow.createEmpty();
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserDetailsManager(UserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    public UserDetailsManager getUserDetailsManager() {
        return userDetailsManager;
    }

    public String findFirstDbConfig() {
        List<DBConfig> configs = loadDbConfigs();
        configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
        if (!configs.isEmpty())
            return configs.iterator().next().getId();
        return null;
    }

    public String findFirstWsConfig() {
        List<WSConfig> configs = loadWsConfigs(true);
        configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
        if (!configs.isEmpty())
            return configs.iterator().next().getId();
        return null;
    }

    protected String applyContextVariables(UserServiceContext userServiceContext, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, ConfiFormListViewMacro.PreparedBody preparedBodyCallback)
    {
        return ConfiFormListViewMacro.prepareAndRenderInnerContents(body, xhtmlUtils, conversionContext, entry, fieldDefs, userServiceContext, preparedBodyCallback);
    }

    private Set<ContentPermission> getInheritedViewPermissions(Page page)
    {
        return (page != null)
                ? contentPermissionManager.getViewContentPermissions(page) : new HashSet<>();
    }


    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public WikiStyleRenderer getWikiStyleRenderer() {
        return wikiStyleRenderer;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public ConfiFormsSettingsManager getConfiFormsSettingsManager() {
        return confiFormsSettingsManager;
    }

    public ConfiContentPropertyManager getConfiContentPropertyManager() {
        return confiContentPropertyManager;
    }

    public PageTemplateManager getPageTemplateManager() {
        return pageTemplateManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }


    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }
    public FormatConverter getFormatConverter() {
        return formatConverter;
    }

    public ConfiFormsCacheManager getConfiFormsCacheManager() {
        return confiFormsCacheManager;
    }

    public ConfiFormsRegEntriesCacheManager getConfiFormsRegEntriesCacheManager() {
        return confiFormsRegEntriesCacheManager;
    }

    private static class CFValueExtractor implements ComparatorFactory.ValueExtractor {
        protected final List<RegEntryDef> fieldDefs;
        protected final UserServiceContext userServiceContext;
        protected boolean withProbing;

        CFValueExtractor(List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, boolean withProbing) {
            this.fieldDefs = fieldDefs;
            this.userServiceContext = userServiceContext;
            this.withProbing = withProbing;
        }

        public void setWithProbing(boolean withProbing) {
            this.withProbing = withProbing;
        }

        @Override
        public Object getValue(Object obj, String fieldName) {
            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
            if (def == null) 
            {
                String fv = ((RegEntry)obj).getFieldValue(fieldName);
                return withProbing ? tryAsNumberOrAsIs(fv) : fv;
            }
            boolean forExpression = def instanceof DateRegEntryDef;
            String fieldValue = (obj instanceof RegEntry) 
                ? (!ValueFinder.isComplexFieldName(fieldName) 
                    ? ((RegEntry)obj).getFieldValue(fieldName) 
                    : ValueFinder.lookupFieldValue((RegEntry)obj, fieldName, def, fieldDefs, userServiceContext, true, forExpression)
                ) 
                : ValueFinder.findFieldValue(
                    new RegEntry(), fieldDefs, obj, fieldName, def, userServiceContext, true, forExpression);
            if (def instanceof VotingMultiUserSelectRegEntryDef) {
                return ((VotingMultiUserSelectRegEntryDef) def).countUsers(fieldValue);
            }
            if (def instanceof ConvertableToNumeric && !FieldProperty.create(fieldName).isComplex() && GeneralUtils.isNumber(fieldValue))
                return ((ConvertableToNumeric) def).toNumeric(fieldValue, true);
            if (def.isFile()) {
                return FileRegEntryDef.getAttachmentName(fieldValue);
            }
            if (def.isAutoField() && (obj instanceof RegEntry)) {
                String valueForExport = ((RegEntry)obj).getValueForExport(fieldName, fieldDefs, userServiceContext);
                return withProbing ? tryAsNumberOrAsIs(valueForExport) : valueForExport;
            }
            if (def.getType().equals("status") && !ValueFinder.isComplexFieldName(fieldName)) {
                // plain status fields are compared by their export value
                return def.getValueForExport(fieldValue);
            }
            return withProbing ? tryAsNumberOrAsIs(fieldValue) : fieldValue;
        }
    }

    public static class CachingCFValueExtractor extends CFValueExtractor {
        Map<String, Object> propertyValueCache = new LinkedHashMap<String, Object>();
        Map<String, RegEntryDef> defByFieldName = new LinkedHashMap<String, RegEntryDef>();
        public CachingCFValueExtractor(List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, boolean withProbing) {
            super(fieldDefs, userServiceContext, withProbing);
        }
        @Override
        public Object getValue(Object obj, String fieldName) {
            if (obj instanceof RegEntry) {
                RegEntryDef def = defByFieldName.get(fieldName);
                if (def == null) {
                    def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                    if (def != null)
                        defByFieldName.put(fieldName, def);
                }
                if (def != null && (def.isSmartDef() || def.isWsDef() || def.isDbDef() || def instanceof UserRegEntryDef)) {
                    FieldProperty fp = FieldProperty.create(fieldName);
                    String internalFieldValue = ((RegEntry)obj).getFieldValue(fp.getRootName());
                    if (StringUtils.isBlank(internalFieldValue))
                        return "";
                    String key = fieldName + "_" + internalFieldValue;
                    if (!propertyValueCache.containsKey(key)) {
                        Object value = super.getValue(obj, fieldName);
                        Object v = value == null ? "" : value;
                        propertyValueCache.put(key, v);
                        return v;
                    }
                    else
                        return propertyValueCache.get(key);
                }
            }
            String key = (obj == null ? "" : (obj instanceof RegEntry ? ((RegEntry)obj).getTempIdOrId() : obj.toString())) + fieldName;
            if (!propertyValueCache.containsKey(key)) {
                Object value = super.getValue(obj, fieldName);
                Object v = value == null ? "" : value;
                propertyValueCache.put(key, v);
                return v;
            }
            else
                return propertyValueCache.get(key);
        }
        public boolean isValuesOfSameType() {
            Class type = null;
            for (Object val : propertyValueCache.values()) {
                if (val != null && type != null && !type.equals(val.getClass()))
                    return false;
                type = val.getClass();
            }
            return true;
        }
    }

    // applies the current context to a single value
    private interface ContextAwareCallback {
        String applyContextToValue(String value);
    }
}
