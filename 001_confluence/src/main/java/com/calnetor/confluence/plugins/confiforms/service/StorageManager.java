package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PagePermissionsActionHelper;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageNameConflictResolver;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.confluence.util.LogProgressMeterWrapper;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;
import com.lodenrogue.cssinliner.CssInliner;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormListViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.action.rest.RemoveAction;
import com.calnetor.confluence.plugins.confiforms.model.ChangeLog;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.SendEmailReport;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserRequestBoundLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.ValuesList;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueLoadingDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiInsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiJiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnectionFactory;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnector;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableDBConnector;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableWSConnector;
import com.calnetor.confluence.plugins.confiforms.service.emails.MailService;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.service.storage.DataLoader;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormIndex;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.service.storage.StorageIntegrityCheckReport;
import com.calnetor.confluence.plugins.confiforms.service.storage.StorageReport;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.CFMacroDefinition;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.ContentUtils;
import com.calnetor.confluence.plugins.confiforms.util.CryptoTools;
import com.calnetor.confluence.plugins.confiforms.util.DateTool;
import com.calnetor.confluence.plugins.confiforms.util.EscapeTool;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.IOWithDebugException;
import com.calnetor.confluence.plugins.confiforms.util.IteratorTool;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.ListTool;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.NullTool;
import com.calnetor.confluence.plugins.confiforms.util.PageBodyHolder;
import com.calnetor.confluence.plugins.confiforms.util.Parameters;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.RegEntriesSorter;
import com.calnetor.confluence.plugins.confiforms.util.RequestHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.ResponseWrapper;
import com.calnetor.confluence.plugins.confiforms.util.SessionHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.StorageFormatHelper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {
	public static final String CONFIFORM_DB_CONFIGS = "confiform_db_configs";
	public static final String CONFIFORM_WS_CONFIGS = "confiform_ws_configs";
	public static final String CONFIFORM_VAR_CONFIGS = "confiform_var_configs";

	public static final String REGFORM_CONTENT = "confiform_content";
	public static final String CF_ENTRY = "cf_";
	
    public static final GeneralUtil ATLASSIAN_UTIL_CLASS_INSTANCE = new GeneralUtil();


	private ConfiContentPropertyManager confiContentPropertyManager;
	private NotificationManager notificationManager;
	private UserAccessor userAccessor;
	private UserDetailsManager userDetailsManager;
	private AttachmentManager attachmentManager;
	private FileUploadManager fileUploadManager;
	private ConfluencePropertySetManager propertySetManager;
	private PageManager pageManager;
	private CommentManager commentManager;
	private SettingsManager settingsManager;
	private XhtmlContent xhtmlUtils;

	private ConfluenceIndexer confluenceIndexer;
	private PermissionManager permissionManager;
    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
	private I18NBeanFactory i18NBeanFactory;
	protected PluginLicenseManager licenseManager;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected PageTemplateManager pageTemplateManager;
    private SpaceManager spaceManager;
	private UserMacroLibraryManager userMacroLibraryManager;
	private ContentPermissionManager contentPermissionManager;
        private ConfiFormsSettingsManager confiFormsSettingsManager;
	PersonalInformationManager personalInformationManager;
	LoginManager loginManager;
	SearchManager searchManager;
	/**
	 * XStream instance shared by the whole bean; its aliases, converter and security rules are all
	 * set in the constructor, so they apply before any caller can serialize or read stored form
	 * data.
	 */
	private final XStream xStream = new XStream(new Xpp3Driver()) {
		@Override
		protected MapperWrapper wrapMapper(final MapperWrapper next) {
		    return new MapperWrapper(next) {
		        @Override
		        public boolean shouldSerializeMember(final Class definedIn, final String fieldName) {
		            // Members declared on Object are never written, so only fields of the plugin's
		            // own types and their supertypes reach the XML.
		            return definedIn != Object.class && super.shouldSerializeMember(definedIn, fieldName);
		        }
		    };
		}
	};
	private BootstrapManager bootstrapManager;
    private LabelManager labelManager;

    private WikiStyleRenderer wikiStyleRenderer;
    private MailService mailService;
	private UserManager userManager;
	private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;
	private ClusterLockService clusterLockService;
	private ActiveObjects ao;
	private ServiceAbstractionProxy serviceAbstractionProxy;
	private OutboundWhitelist outboundWhitelist;
	private ConfiFormsCacheManager confiFormsCacheManager;
    private EventPublisher eventPublisher;
	TransactionTemplate transactionTemplate;
	FormatConverter formatConverter;
	ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;
    ConfiFormsAppSettingsManager confiFormsAppSettingsManager;

	@Autowired
	public StorageManager(
			@Autowired ConfiContentPropertyManager confiContentPropertyManager,
			@ComponentImport NotificationManager notificationManager,
			@ComponentImport UserAccessor userAccessor,
			@ComponentImport UserDetailsManager userDetailsManager,
			@ComponentImport AttachmentManager attachmentManager,
			@ComponentImport FileUploadManager fileUploadManager,
			@ComponentImport ConfluencePropertySetManager propertySetManager,
			@ComponentImport PageManager pageManager,
			@ComponentImport CommentManager commentManager,
			@ComponentImport SettingsManager settingsManager,
			@ComponentImport XhtmlContent xhtmlUtils,
			@ComponentImport ConfluenceIndexer confluenceIndexer,
			@ComponentImport PermissionManager permissionManager,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport TimeZoneManager timeZoneManager,
			@ComponentImport I18NBeanFactory i18NBeanFactory,
			@ComponentImport PluginLicenseManager licenseManager,
			@ComponentImport FormatSettingsManager formatSettingsManager,
			@Autowired JiraConnectionManager jiraConnectionManager,
			@ComponentImport PageTemplateManager pageTemplateManager,
			@ComponentImport SpaceManager spaceManager,
			@Autowired UserMacroLibraryManager userMacroLibraryManager,
			@ComponentImport ContentPermissionManager contentPermissionManager,
			@Autowired ConfiFormsSettingsManager confiFormsSettingsManager,
			@ComponentImport PersonalInformationManager personalInformationManager,
			@ComponentImport LoginManager loginManager,
			@ComponentImport SearchManager searchManager,
			@ComponentImport BootstrapManager bootstrapManager,
			@ComponentImport LabelManager labelManager,
			@Autowired ConfiFormsAppSettingsManager confiFormsAppSettingsManager,
			@ComponentImport WikiStyleRenderer wikiStyleRenderer,
			@Autowired MailService mailService,
			@ComponentImport UserManager userManager,
			@ComponentImport ClusterLockService clusterLockService,
			@ComponentImport ActiveObjects ao,
			@ComponentImport OutboundWhitelist outboundWhitelist,
			@Autowired ConfiFormsCacheManager confiFormsCacheManager,
			@ComponentImport EventPublisher eventPublisher,
			@ComponentImport TransactionTemplate transactionTemplate,
			@ComponentImport FormatConverter formatConverter,
			@Autowired ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager

            ) {
		// The aliases fix the element names in stored XML; renaming one changes how existing data
		// is read back and written out, so keep them stable.
		xStream.alias("entry", RegEntry.class);
		xStream.alias("changeset", ChangeSet.class);
		xStream.alias("changelog", ChangeLog.class);
		// Field maps are stored as LinkedHashMap under the name "fields", which keeps the order in
		// which fields were inserted.
		xStream.alias("fields", LinkedHashMap.class);
		xStream.alias("dbconfig", DBConfig.class);
		xStream.alias("index", FormIndex.class);
		// The custom map converter is registered after the aliases and applies to every map this
		// instance writes or reads.
		xStream.registerConverter(new MapEntryConverter());
		// The plugin's class loader is added so plugin classes named in stored XML can be
		// resolved; this is only done when XStream uses a CompositeClassLoader.
		if (xStream.getClassLoader() instanceof CompositeClassLoader) {
			((CompositeClassLoader) xStream.getClassLoader()).add(StorageManager.this.getClass().getClassLoader());
		}

		//restrict deserialization to the default safe types plus the plugin's own classes
		XStream.setupDefaultSecurity(xStream);
		// The wildcard is added after the default security setup, so types under
		// com.calnetor.confluence and its subpackages can be deserialized on top of the default
		// allowed types. Types outside this set are rejected when read.
		xStream.allowTypesByWildcard(new String[] {"com.calnetor.confluence.**"});

		this.confiContentPropertyManager = confiContentPropertyManager;
		this.notificationManager = notificationManager;
       	this.userAccessor = userAccessor;
       	this.userDetailsManager = userDetailsManager;
		this.attachmentManager = attachmentManager;
		this.fileUploadManager = fileUploadManager;
		this.propertySetManager = propertySetManager;
		this.pageManager = pageManager;
		this.commentManager = commentManager;
		this.settingsManager = settingsManager;
		this.xhtmlUtils = xhtmlUtils;
		this.confluenceIndexer = confluenceIndexer;
		this.permissionManager = permissionManager;
		this.localeManager = localeManager;
		this.timeZoneManager = timeZoneManager;
		this.i18NBeanFactory = i18NBeanFactory;
		this.licenseManager = licenseManager;
		this.formatSettingsManager = formatSettingsManager;
		this.jiraConnectionManager = jiraConnectionManager;
		this.pageTemplateManager = pageTemplateManager;
		this.spaceManager = spaceManager;
		this.userMacroLibraryManager = userMacroLibraryManager;
		this.contentPermissionManager = contentPermissionManager;
		this.confiFormsSettingsManager = confiFormsSettingsManager;
		this.personalInformationManager = personalInformationManager;
		this.loginManager = loginManager;
		this.searchManager = searchManager;
		this.bootstrapManager = bootstrapManager;
		this.labelManager = labelManager;
		this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.mailService = mailService;
		this.userManager = userManager;
		this.clusterLockService = clusterLockService;
		this.ao = ao;
		this.outboundWhitelist = outboundWhitelist;
		this.confiFormsCacheManager = confiFormsCacheManager;
		this.eventPublisher = eventPublisher;
		this.transactionTemplate = transactionTemplate;
		this.formatConverter = formatConverter;
		this.confiFormsRegEntriesCacheManager = confiFormsRegEntriesCacheManager;
		// Built here rather than injected, so every StorageManager owns its own proxy.
		serviceAbstractionProxy = new ServiceAbstractionProxy();
	}
	/**
	 * The setters below overwrite what the constructor injected; a later call replaces the
	 * dependency for every method that runs afterwards.
	 */
	public void setLoginManager(LoginManager loginManager) {
	    this.loginManager = loginManager;
                        
        }

	public void setEventPublisher(EventPublisher eventPublisher) {
	    this.eventPublisher = eventPublisher;
	}

	public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
	    this.outboundWhitelist = outboundWhitelist;
	}

	public void setPersonalInformationManager(PersonalInformationManager personalInformationManager) {
	    this.personalInformationManager = personalInformationManager;
            
        }
        public PersonalInformationManager getPersonalInformationManager() {
            return personalInformationManager;
        }

	public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
            this.confiFormsCacheManager = confiFormsCacheManager;
        }

	public void setAo(ActiveObjects ao) {
	    this.ao = ao;
	}

	public void setClusterLockService(ClusterLockService clusterLockService) {
	    this.clusterLockService = clusterLockService;
	}

	public void setMailService(MailService mailService) {
            this.mailService = mailService;
        }

	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
            this.wikiStyleRenderer = wikiStyleRenderer;
        }

	public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
            this.confiFormsSettingsManager = confiFormsSettingsManager;
        }

	public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
            this.userMacroLibraryManager = userMacroLibraryManager;
        }
	public void setContentPermissionManager(ContentPermissionManager contentPermissionManager) {
            this.contentPermissionManager = contentPermissionManager;
        }

	public void setSpaceManager(SpaceManager spaceManager) {
            this.spaceManager = spaceManager;
        }

	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
            this.timeZoneManager = timeZoneManager;
        }
	public void setLocaleManager(LocaleManager localeManager) {
            this.localeManager = localeManager;
        }

	public void setLabelManager(LabelManager labelManager) {
            this.labelManager = labelManager;
        }

	public void setCommentManager(CommentManager commentManager) {
            this.commentManager = commentManager;
        }

	public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager) {
            this.confiContentPropertyManager = confiContentPropertyManager;
        }

	public void setUserAccessor(UserAccessor userAccessor) {
	    this.userAccessor = userAccessor;
        }

	public void setAttachmentManager(AttachmentManager attachmentManager) {
            this.attachmentManager = attachmentManager;
        }

	public void setFileUploadManager(FileUploadManager fileUploadManager) {
            this.fileUploadManager = fileUploadManager;
        }

	public void setPropertySetManager(ConfluencePropertySetManager propertySetManager) {
            this.propertySetManager = propertySetManager;
        }

	public void setPageManager(PageManager pageManager) {
            this.pageManager = pageManager;
        }

	public void setSettingsManager(SettingsManager settingsManager) {
            this.settingsManager = settingsManager;
        }

	public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        	this.xhtmlUtils = xhtmlUtils;
	}

	public void setConfluenceIndexer(ConfluenceIndexer confluenceIndexer) {
	this.confluenceIndexer = confluenceIndexer;
        }

	public void setPermissionManager(PermissionManager permissionManager) {
	    this.permissionManager = permissionManager;
        }

	public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
	    this.formatSettingsManager = formatSettingsManager;
        }

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
	    this.jiraConnectionManager = jiraConnectionManager;
        }

	public void setLicenseManager(PluginLicenseManager licenseManager) {
	    this.licenseManager = licenseManager;
        }

	public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
	    this.i18NBeanFactory = i18NBeanFactory;
        }

	public void setNotificationManager(NotificationManager notificationManager) {
	this.notificationManager = notificationManager;
        }

	public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
	    this.pageTemplateManager = pageTemplateManager;
        }

	public void setUserManager(UserManager userManager) {
	    this.userManager = userManager;
        }

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
	    this.transactionTemplate = transactionTemplate;
        }
        public SearchManager getSearchManager() {
            return searchManager;
        }

        public void setSearchManager(SearchManager searchManager) {
            this.searchManager = searchManager;
        }

    public void setConfiFormsAppSettingsManager(ConfiFormsAppSettingsManager confiFormsAppSettingsManager) {
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    /**
     * Resolves a user name or user key to a UserFromEntry, memoized in the request-bound cache
     * under the pair (value, withProfilePicture), so the same user fetched with and without a
     * picture is looked up separately. An unknown user still yields a result: the full name falls
     * back to the given value, the email is "", exists is false, and key and deactivated stay
     * unset.
     */
    public UserFromEntry lookupUserByUserNameOrUserKey(String userNameOrUserKey, boolean withProfilePicture) {
		// Cache hits are returned as-is without consulting the user accessor again within the same
		// request.
		UserFromEntry ufe = UserRequestBoundLocalCache.get(userNameOrUserKey, withProfilePicture);
		if (ufe == null) {
			ufe = new UserFromEntry(userNameOrUserKey);
			ConfluenceUser u = lookupUserByUserNameOrUserKey(userNameOrUserKey);
			ufe.setFullName(u == null ? userNameOrUserKey : u.getFullName());
			// The picture path is fetched only when asked for, because it costs an extra accessor
			// call.
			if (u != null && withProfilePicture) {
				ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(u);
				ufe.setPicture(userProfilePicture.getDownloadPath());
			}
			if (u != null) {
				// The key is the user's own key, which can differ from the name or key that was
				// passed in.
				ufe.setKey(u.getKey().getStringValue());
				ufe.setDeactivated(userAccessor.isDeactivated(u));				
			}
			ufe.setEmail(u == null ? "" : u.getEmail());
			ufe.setExists(u != null);
			// Results for unknown users are cached too, so a missing user is looked up only once
			// per request.
			UserRequestBoundLocalCache.add(userNameOrUserKey, withProfilePicture, ufe);			
		}
        return ufe;
	}



	/**
	 * Find inputs (entries) for given form,
	 * which belong to given username,
	 * @param contentObject page content object that holds the form
	 * @param formName form name
	 * @param username owner of the entries
	 * @return the filtered list of entries
	 */
	public List<RegEntry> findRecordsByUser(ContentEntityObject contentObject, String formName, String username) {
		// Loads every entry of the form and filters in memory, so the cost grows with the size of
		// the form and not with the number of matches.
		List<RegEntry> entries = load(contentObject, formName).getEntries();
		List<RegEntry> filtered = new ArrayList<RegEntry>();
		for (RegEntry entry : entries) {
		    // A null username matches nothing and yields an empty list instead of all entries.
		    if (username != null && entry.isOwnedBy(username)) {
			filtered.add(entry);
		    }
		}
		// Entries keep the order in which the loaded form returns them.
		return  filtered;
	}

    /**
     * Saves a {@link RegEntry} object and triggers
     * IFTTT rules.
     *
     * @param contentObject target content entity object
     * @param regEntry filled-in RegEntry object
     * @param creatorName name of the user making the change
     * @param lock optional lock, released once the entry is saved
     * @return the first event produced by the save
     * @throws Exception if the save operation could not be performed.
     */
    public IFTTTEvent save(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, RegEntry regEntry, String creatorName, List<IFTTTRule> rules,
            String preAssignedId, FormExecutionContext formExecutionContext, Lock lock) throws Exception
    {
        List<IFTTTEvent> events = new ArrayList<IFTTTEvent>();
        UserServiceContext userServiceContext = new UserServiceContext(
                ConfiFormsPage.create(contentObject, ceo, formName), pageManager, this, xhtmlUtils, formatSettingsManager,
                jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
        ResultCacheableStorageManager services = new ResultCacheableStorageManager(userServiceContext);
        services.clearCacheFor(contentObject, formName);
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(contentObject.toPageContext()), formName, contentObject.getBodyAsString(), userServiceContext);
        int totalSize = 0;
        try
        {
            removeContextVars(regEntry);
	        // Only entries already saved and loaded take the update path. If the id matches no
	        // stored entry, the entry is stored as new and fires "onCreated" rather than
	        // "onModified".
	        if(!regEntry.isUnsaved())
	        {
                // this has been previously saved and loaded, update instead
	        	RegEntry entry = confiFormsStorageService.loadById(contentObject,formName, regEntry.getId());
	        	boolean modified = false;
	            if (entry != null && entry.isSameId(regEntry.getId()))
	            {
	            	modified = true;
                    // The copy is taken before any field of regEntry is changed, so rules on
                    // "onModified" can compare the stored values with the incoming ones.
                    RegEntry prevEntry = entry.createCopy();
	            	// Creation time and creator always come from the stored entry, so a submitted
	            	// form cannot rewrite who made the record or when.
	            	regEntry.setCreated(entry.getCreated());
	            	regEntry.setCreatedBy(entry.getCreatedBy());
                    // The stored record id and owner are kept unless the incoming entry sets its
                    // own. An explicit value wins.
                    if (!regEntry.hasRecordIdSet()) {
                        regEntry.setRecordId(entry.getRecordId());
                    }
	            	if (regEntry.getOwnedBy() == null) {
	            		regEntry.setOwnedBy(entry.getOwnedBy());
	            	}
	                events.add(new IFTTTEvent(regEntry, prevEntry, "onModified"));
	            }
	            if (!modified) {
	                if (regEntry.getCreated() == 0) {
	                    regEntry.setCreated(System.currentTimeMillis());
	                }
	                events.add(new IFTTTEvent(regEntry, regEntry, "onCreated"));
	            }
	            confiFormsStorageService.save(contentObject,formName, regEntry);
	        }
	        else
	        {
	            // new entry
	        	regEntry.setId(StringUtils.isBlank(preAssignedId) ? UUID.randomUUID().toString() : preAssignedId.trim());
                if(regEntry.getCreated() == 0)
                    regEntry.setCreated(System.currentTimeMillis());
                events.add(new IFTTTEvent(regEntry, regEntry, "onCreated"));
                confiFormsStorageService.save(contentObject,formName, regEntry);
	        }
            // The count is taken after the save so rules see the total including this entry. If
            // the save throws, totalSize stays 0 when events are sent from the finally block.
            totalSize = confiFormsStorageService.count(contentObject, formName);
	        // Each path adds exactly one event before this line, so next() cannot fail here.
	        return events.iterator().next();
        }
        finally
        {
        	// The lock is released before rules run, so slow or failing rules do not hold other
        	// saves back. An unlock failure is only logged, so it cannot hide the outcome of the
        	// save.
        	if(lock!=null)
	        {
	            try {
	                lock.unlock();
	                ConfiLogger.log("Lock was released - " + lock);
	            } catch(Throwable e) {
	                ConfiLogger.logWarn("Unlocking has failed: " + e.getMessage(), e);
	            }
	        }
            // This runs in finally, so rules fire even when the save threw, with whatever events
            // were collected before the failure. An exception thrown here replaces the save's own
            // exception.
            sendEvents(contentObject, ceo, formName, creatorName, events, rules, fieldDefs, totalSize, formExecutionContext);
        }
    }
    private void removeContextVars(RegEntry regEntry)
    {
        // These are fields filled in from the form context, not user data. They are dropped so
        // they are never persisted with the entry.
        regEntry.removeField("_user");
        regEntry.removeField("_atl_token");
        regEntry.removeField("_page");
        regEntry.removeField("_storagePage");
        regEntry.removeField("_now");
        regEntry.removeField("_count");
        regEntry.removeField("_total");
        regEntry.removeField("_today");
        regEntry.removeField("_tzOffset");
        regEntry.removeField("_formName");
        regEntry.removeField("_iftttBody");
        regEntry.removeField("_iftttBodyPrepared");
        regEntry.resetTempId();
    }
    
    public List<IFTTTEvent> remove(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, String id, List<RegEntryDef> fieldDefs, String deletedBy, List<IFTTTRule> rules, FormExecutionContext context) throws Exception
    {
        // A null or whitespace-only id removes nothing and fires no rules.
        if(id == null || StringUtils.isEmpty(id.trim()))
            return Collections.emptyList();
        return remove(contentObject, ceo, formName, new String[]{id}, fieldDefs, deletedBy, rules, context);
    }
    
    public List<IFTTTEvent> remove(ContentEntityObject contentObject, ContentEntityObject ceo,  String formName, String[] formIds, List<RegEntryDef> fieldDefs, String deletedBy, List<IFTTTRule> rules, FormExecutionContext context) throws Exception
    {
        if(formIds == null || formIds.length == 0)
        	return Collections.emptyList();
        // The LinkedHashSet drops duplicate ids but keeps the given order. A repeated id therefore
        // yields at most one "onDeleted" event.
        Set<String> idsToRemove = new LinkedHashSet<String>(Arrays.asList(formIds));
        int total = 0;
        List<IFTTTEvent> events = new ArrayList<IFTTTEvent>();
        for (String formId : idsToRemove) {
            RegEntry entry = confiFormsStorageService.removeEntry(contentObject, formName, formId);
            // An id with no stored entry is skipped, with no file cleanup and no event.
            if (entry != null) {
                // This cast and the one below assume the content object is an AbstractPage, or a
                // ClassCastException follows after the entry is already removed. A blank deletedBy
                // passes a null user.
                removeFiles(((AbstractPage)contentObject),entry,fieldDefs, StringUtils.isNotBlank(deletedBy) ? lookupUserByUserNameOrUserKey(deletedBy) : null);
                removeSecurePageIfExists(((AbstractPage)contentObject).getSpaceKey(), entry);
                events.add(new IFTTTEvent(entry,entry, "onDeleted"));
            }
        }
        // Counting after all removals means every "onDeleted" event carries the same remaining
        // total.
        total = confiFormsStorageService.count(contentObject, formName);
        ResultCacheableStorageManager services = new ResultCacheableStorageManager(this);
        services.clearCacheFor(contentObject, formName);
        // Rules run even when no entry was found, with an empty event list.
        sendEvents(contentObject, ceo, formName, deletedBy, events, rules, fieldDefs, total, context);
        return events;
    }

    private void removeSecurePageIfExists(String spaceKey, RegEntry entry) {
        // The page title is derived from the entry id, so an entry with id "abc" maps to page
        // "storage_abc" in the form's space.
        String title = "storage_" + entry.getId();
        Page page = pageManager.getPage(spaceKey, title);
        if (page != null)
            pageManager.trashPage(page);
    }
    public String transformToXml(List<RegEntry> entries)
    {
        return xStream.toXML(entries);
    }
    
    private void sendEvents(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, String stringCreatorName, List<IFTTTEvent> events, List<IFTTTRule> rules, List<RegEntryDef> fieldDefs, int totalRecordsCount, FormExecutionContext formExecutionContext) throws Exception
    {
        // creator is null when no user has this name. The null is passed on to rule processing as
        // is.
        ConfluenceUser creator = userAccessor.getUserByName(stringCreatorName);
        // The Confluence event goes out before rules run, so listeners receive it even if a rule
        // later fails.
        sendConfluenceEvent(formName, contentObject.getId(), events);
        // rules must not be null. An empty list skips rule processing and its error handling but
        // still allows reindexing.
        if (!rules.isEmpty()) {
            try {
            	sendEventsInternal(contentObject, ceo, formName, creator, events, rules, fieldDefs, totalRecordsCount, formExecutionContext);
            } catch(Throwable t) {
                ConfiLogger.log("Error processing IFTTT rules...", t);
                List<IFTTTEvent> onError = IFTTTEvent.getOnErrorHandlers(rules, events);
                if(!onError.isEmpty()) {
                    ConfiLogger.log("Processing error handling IFTTT rules...");
                    try {
                        // Context from every failed event is merged into every error handler.
                        // Later events overwrite earlier map keys with the same name.
                        for (IFTTTEvent e : events) {
                            for (IFTTTEvent handler : onError) {
                                if (e.getEventContext() != null) {
                                    handler.getEventContext().addAll(e.getEventContext());
                                }
                                if (e.getCustomResultsContext() != null) {
                                    handler.getCustomResultsContext().putAll(e.getCustomResultsContext());                                    
                                }
                            }
                        }
                        sendEventsInternal(contentObject, ceo, formName, creator, onError, rules, fieldDefs, totalRecordsCount, formExecutionContext);
                    } catch(Throwable res) {
                        ConfiLogger.log("Error processing error handling IFTTT rules...");
                    }
                }
                // Missing Jira credentials are rethrown with the message and an authorisation
                // link, so the user can grant access.
                if (t instanceof JiraConnectionManager.JiraStorageException) {
                	if (t.getCause() instanceof CredentialsRequiredException)
                		throw new ConfiFormsEventsAwareException(new IllegalArgumentException(t.getCause().getMessage() + getAuthLink((CredentialsRequiredException)t.getCause())), events);
                }
                
                // The collected events go with the exception so callers can still see what was
                // processed. When this is thrown, reindexing is skipped.
                throw new ConfiFormsEventsAwareException(t, events);
            }
        }
        // reindex the content, failures are ignored
        if(!formExecutionContext.isDisableReindex() && confiFormsSettingsManager.isEnabledConfiFormsContentIndexing() && confluenceIndexer != null)
            try {
                confluenceIndexer.reIndex(contentObject);
            } catch(Throwable e) {
            }
    }

    private void sendEventsInternal(ContentEntityObject contentObject, ContentEntityObject currentObject, String formName, ConfluenceUser user,
                                    List<IFTTTEvent> events, List<IFTTTRule> ifttTs, List<RegEntryDef> fieldDefs, int totalRecordsCount, FormExecutionContext formExecutionContext) throws Exception {
        UserServiceContext userServiceContext = new UserServiceContext(ConfiFormsPage.create(contentObject, currentObject, formName), pageManager, this, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
        int maxIFTTTRulesPerRequest = confiFormsSettingsManager.getMaxIFTTTsPerAction();
        boolean isDebug = formExecutionContext.isDebug();
        boolean bypassAttachmentCreatePermission = formExecutionContext.isBypassAttachmentCreatePermission();
        final Map<Long, PermissionsHolder> permissionsHolderMap = new LinkedHashMap<>();
        for (IFTTTEvent event : events) {
            ConfiLogger.log("Processing event: " + event + " for form '" + formName + "' on page = " + contentObject.getId());
            for (IFTTTRule rule : ifttTs) {
                ConfiLogger.log("Processing rule: " + rule);

                if (confiFormsSettingsManager.isRestrictedIFTTTAction(rule.getAction())) {
                    throw new IllegalArgumentException("This IFTTT action [" + rule.getAction() + "] has been disabled by your Confluence administrator. Operation failed.");
                }

                WorkingCopyRegEntry workingEntry = WorkingCopyRegEntry.create(BaseAction.createPageAwareCopy(contentObject, currentObject, event.getEntry(), userServiceContext));
                workingEntry.addFieldValue("_count", String.valueOf(totalRecordsCount));
                workingEntry.addFieldValue("_total", String.valueOf(totalRecordsCount));
                workingEntry.addFieldValue("_iftttBody", rule.getBody());
                workingEntry.setPreviousState(event.getOldEntry());
                if (rule.matches(event, workingEntry, fieldDefs, userServiceContext, condition -> ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(condition, fieldDefs, contentObject.getId(), userServiceContext, workingEntry), workingEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext))) {
                    final long start = System.currentTimeMillis();
                    new ResultCacheableStorageManager(userServiceContext).clearCacheFor(contentObject, formName);
                    logRuleExecution(rule, maxIFTTTRulesPerRequest);
                    if (formExecutionContext.isDebug()) {
                        event.addExecutedRule(rule);
                    }
                    if (ConfiLogger.isDebugEnabled()) {
                        ConfiLogger.log("Executing rule " + rule + " on form: '" + formName + "'");
                    }
                    if ("Send Email".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {

                            String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                            String body = rule.getBody();
                            final DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext(), ConversionContextOutputType.EMAIL.value());
                            String messageBodyRaw = applyContextVariables(userServiceContext, body, xhtmlUtils, cc, workingEntry, fieldDefs,
                                    preparedBody -> {
                                        preparedBody = applyConfluenceTemplates(pageTemplateManager, workingEntry, fieldDefs, preparedBody, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        preparedBody = evaluateVelocityTemplate(confiFormsSettingsManager, preparedBody, context, false, isDebug);
                                        return preparedBody;
                                    });
                            Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, false);

                            cc.getPageContext().addParam("entry", workingEntry);

                            cc.getPageContext().addParam("visible", false);
                            if (user == null) {
                                cc.getPageContext().getParams().put("_skipFilterByUser", true);
                            }

                            prepareParamsWithEntry(fieldDefs, event, workingEntry, cc);

                            String messageBody = renderBody(cc, prepareBody(contentObject, messageBodyRaw, formName, pageTitle, event, fieldDefs, true, false), userServiceContext, fieldDefs);
                            String fromEmail = "";
                            String fromName = "";
                            if (user != null) {
                                fromEmail = user.getEmail();
                                fromName = user.getFullName();
                            } else {
                                fromName = settingsManager.getGlobalSettings().getSiteTitle();
                            }
                            final String defaultSender = confiFormsSettingsManager.getDefaultSender();
                            if (StringUtils.isNotBlank(defaultSender)) {
                                fromEmail = defaultSender;
                                fromName = defaultSender;
                            } else if (rule.hasExtras()) {
                                String sender = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                if (GeneralUtils.verifyEmail(sender)) {
                                    if (confiFormsSettingsManager.isAccountsOnly()) {
                                        throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to work only with internal accounts. You can't use emails as recipients or senders in IFTTT rules to send emails. Only usernames/groups shall be used");
                                    }
                                    fromEmail = sender;
                                    fromName = sender;
                                } else {
                                    ConfluenceUser senderUser = userAccessor.getUserByName(sender);
                                    if (senderUser != null) {
                                        fromEmail = senderUser.getEmail();
                                        fromName = senderUser.getFullName();
                                    }
                                }
                            }

                            if (confiFormsSettingsManager.isSenderRestricted() && user != null && StringUtils.isBlank(defaultSender) && StringUtils.isNotBlank(user.getEmail()) && !user.getEmail().equals(fromEmail)) {
                                throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to allow emails to be sent on behalf of the user who fills in the form. You are not allowed to set the sender parameter to anything else but current user ([entry._user]) or to leave it empty");
                            }

                            String replyTo = rule.getAdditionalContext();
                            if (StringUtils.isNotBlank(replyTo)) {
                                replyTo = ValueFinder.applyContextDataVars(replyTo, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                            String emailServerName = rule.getAdditionalExtras();

                            boolean sendOneEmail = rule.getExtraContext();
                            SendEmailReport report = new SendEmailReport();
                            final boolean useMailQueue = rule.getExtraContext2();
                            final boolean applyConfluenceCSS = rule.getExtraContext3();
                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle();
                            title = processWatchersAndContributors(title, contentObject);
                            title = evaluateVelocityTemplate(title, context, true, isDebug);
                            if (notif.isEmpty()) {
                                throw new IllegalArgumentException("Can not send email - recipients list is empty.");
                            } else {
                                final String footer = confiFormsSettingsManager.getDefaultFooter();
                                if (StringUtils.isNotBlank(footer)) {
                                    messageBody = messageBody + footer;
                                }
                                workingEntry.addFieldValue("_iftttBodyPrepared", messageBody);
                                if (sendOneEmail) {
                                    try {

                                        Email email = sendEmailNotification(
                                                toEmailsList(notif),
                                                fromEmail,
                                                fromName,
                                                replyTo,
                                                title,
                                                messageBody,
                                                prepareAttachments(cc, workingEntry, fieldDefs, messageBodyRaw, userServiceContext),
                                                useMailQueue, applyConfluenceCSS, emailServerName);
                                        if (email != null) {
                                            report.add(email);
                                        }
                                    } catch (MailException e) {
                                        ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                                        throw new IllegalArgumentException("Could not send email. Reason: " + e.getMessage(), e);
                                    }
                                } else {
                                    for (Participant participant : notif) {

                                        try {
                                            Email email = sendEmailNotification(
                                                    participant.getConfluenceUser().getEmail(),
                                                    fromEmail,
                                                    fromName,
                                                    replyTo,
                                                    title,
                                                    messageBody,
                                                    prepareAttachments(cc, workingEntry, fieldDefs, messageBodyRaw, userServiceContext),
                                                    useMailQueue, applyConfluenceCSS, emailServerName);
                                            if (email != null) {
                                                report.add(email);
                                            }
                                        } catch (MailException e) {
                                            ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                                            throw new IllegalArgumentException("Could not send email. Reason: " + e.getMessage(), e);
                                        }
                                    }
                                }
                                event.addEventResult(report, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                            event.addEventResult("Could not send email, " + e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Set Page Revision".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        AbstractPage htmlPage = StringUtils.isNotBlank(rule.getExtras()) ?
                                (isSelfOrParent(rule.getExtras()) ? getSelfOrParent(currentObject, rule.getExtras())
                                        : (discoverPage(rule.getExtras(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        try {
                                            value = evaluateVelocityTemplate(value, context, false, isDebug);
                                        } catch (Exception ignored) {
                                        }
                                        return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    }
                                })))
                                : (AbstractPage) contentObject;

                        final boolean invisibleRevision = rule.getExtraContext2();
                        String formattingPattern = rule.getWho();
                        if (StringUtils.isBlank(formattingPattern)) {
                            formattingPattern = formatSettingsManager.getDateTimeFormat();
                        }
                        if (htmlPage != null) {
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (!permissionManager.hasPermission(currentUser, Permission.EDIT, htmlPage)) {
                                throw new IllegalArgumentException("You cannot add revision information to page '" + htmlPage.getTitle() + "'. No edit permissions on the page.");
                            }
                            applyRevision(htmlPage, invisibleRevision, formattingPattern);
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult("Page was not found by given parameter: " + rule.getTitle(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Page was not found by given parameter: " + rule.getTitle());
                            }
                        }
                        event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Audit".equals(rule.getAction())) {
                        RegEntry copyForAudit = workingEntry.createCopy();
                        copyForAudit.setId(null);
                        copyForAudit.setCreated(System.currentTimeMillis());
                        copyForAudit.setCreatedBy((user == null ? null : user.getName()));
                        copyForAudit.addFieldValue("_ref", workingEntry.getId());
                        copyForAudit.addFieldValue("_event", event.getEvent());
                        final RegEntry createdAuditEntry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, copyForAudit, workingEntry, rule,
                                new String[]{formName + "_log", String.valueOf(contentObject.getId())}, null, true, "", rule.getExtraContext(), false, isDebug, start);
                        event.addEventResult(createdAuditEntry, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("WebService Request".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        String serviceUrl = rule.getTitle();
                        String method = rule.getWho();
                        String wsConfigId = rule.getExtras();
                        String headers = rule.getAdditionalExtras();
                        String paramName = rule.getAdditionalContext();
                        boolean encodeParams = !rule.getExtraContext();
                        boolean shouldRenderBody = rule.getExtraContext2();
                        String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                        if (shouldRenderBody) {
                            try {
                                body = MacroUtils.convertStorageToView(xhtmlUtils, body, new DefaultConversionContext(contentObject.toPageContext()));
                            } catch (Exception ignored) {
                            }
                        }
                        headers = ValueFinder.applyContextDataVars(headers, workingEntry, user, fieldDefs, true, false, userServiceContext, true);
                        headers = evaluateVelocityTemplate(headers, context, true, isDebug);
                        addEventsContexts(context, events);
                        String pageBody = evaluateVelocityTemplate(body, context, !ConfiFormsHttpClient.isXml(body, ConfiFormsHttpClient.getContentTypeFromHeaders(headers)), isDebug);
                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                        serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, workingEntry, user, fieldDefs, encodeParams, false, userServiceContext, true);
                        serviceUrl = evaluateVelocityTemplate(serviceUrl, context, true, isDebug);
                        DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext());
                        FileAttachment[] fileAttachments = findFiles(cc, workingEntry, fieldDefs, rule.getBody(), userServiceContext);
                        WSConfig wsConfig = loadWsConfig(wsConfigId);
                        if (wsConfig == null) {
                            if(loadWsConfig(wsConfigId, true) != null) {
                                event.addEventResult(ResponseWrapper.create("No permissions to access this web service connection"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("No permissions to access this web service connection");
                            } else {
                                event.addEventResult(ResponseWrapper.create("Webservice connection is not selected"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Webservice connection is not selected");
                            }
                        }
                        String requestHeaders = "";
                        if (StringUtils.isNotBlank(wsConfig.getHeaders())) {
                            requestHeaders = wsConfig.getHeaders();
                        }
                        if (StringUtils.isNotBlank(headers)) {
                            String[] split = headers.split(";");
                            for (String h : split) {
                                requestHeaders = requestHeaders.endsWith("\n") ? requestHeaders + h : requestHeaders + "\n" + h;
                            }
                        }

                        String response = "";
                        if (wsConfig != null) {
                            try {
                                String url = wsConfig.isApplink()? constructRequestUrl("", serviceUrl) :
                                                                                                    constructRequestUrl(wsConfig.getConnectionUrl(), serviceUrl);
                                if (!wsConfig.isApplink() && outboundWhitelist != null) {
                                    if (confiFormsSettingsManager.isWhitelistEnforced() && !outboundWhitelist.isAllowed(new URI(url))) {
                                        event.addEventResult(ResponseWrapper.create("Connection to '" + url + "' is not whitelisted and is not allowed"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                        throw new IllegalArgumentException("Connection to '" + url + "' is not whitelisted and is not allowed");
                                    }
                                }
                                if (fileAttachments.length > 0) {
                                    ConfiLogger.log("Found " + fileAttachments.length + " files, will try to upload web using the webservice configuration given...");
                                    for (FileAttachment fileAttachment : fileAttachments) {
                                        if (wsConfig.isApplink()) {
                                            response += jiraConnectionManager.uploadFile(wsConfig.getApplinkName(), serviceUrl, fileAttachment);
                                        } else {
                                            response += ConfiFormsHttpClient.uploadAttachment(
                                                    url,
                                                    fileAttachment,
                                                    wsConfig.getUsername(), wsConfig.getPassword(), wsConfig.getHost(), wsConfig.getDomain(), method, requestHeaders, paramName, getConnectionTimeout());
                                        }
                                    }
                                } else {
                                    String contentBody = pageBody;
                                    if (!"post".equalsIgnoreCase(method) && !"put".equalsIgnoreCase(method) && !"patch".equalsIgnoreCase(method)) {
                                        contentBody = null;
                                    }
                                    ConfiLogger.log("About to send '" + method + "' request to " + url + (contentBody == null ? "" : " with body = '" + contentBody + "'"));
                                    if (wsConfig.isApplink()) {
                                        response = jiraConnectionManager.sendRequestToAppLinkService(
                                                wsConfig.getApplinkName(),
                                                url,
                                                method,
                                                pageBody);
                                    } else {
                                        response = ConfiFormsHttpClient.makeRequest(
                                                url,
                                                pageBody,
                                                wsConfig.getUsername(), wsConfig.getPassword(), wsConfig.getHost(), wsConfig.getDomain(), method, requestHeaders, getConnectionTimeout());
                                    }
                                }
                                ConfiLogger.log("Received response from a service: '" + response + "'. Adding to results chain.");
                            } catch (Exception e) {
                                ConfiLogger.log("Could not complete request using web services configuration: '" + wsConfig + "' , " + (e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage()), e);
                                final String errorMessage = isDebug && e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage();
                                event.addEventResult(ResponseWrapper.create("Could not complete request using web services configuration: '" + wsConfig + "' , " + errorMessage), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                response = e.getMessage();
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            } finally {
                                if (confiFormsCacheManager != null) {
                                    confiFormsCacheManager.addToCache(wsConfig.getId(), String.valueOf(System.currentTimeMillis()));
                                }
                            }
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult(ResponseWrapper.create("Could not load configuration for WS connection"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Could not load configuration for WS connection");
                            }
                        }
                        event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Make request".equals(rule.getAction())) {
                        String requestEndPoint = "";
                        try {
                            if (rule.hasTitle()) {
                                Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);

                                String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                                body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                addEventsContexts(context, events);
                                String messageBody = evaluateVelocityTemplate(body, context, true, isDebug);
                                String method = MacroUtils.isBlankBody(body) ? "GET" : "POST";
                                String usernameAndPassword = rule.getExtras();
                                String username = null;
                                String password = null;
                                if (StringUtils.isNotBlank(usernameAndPassword) && usernameAndPassword.contains(":")) {
                                    username = usernameAndPassword.substring(0, usernameAndPassword.indexOf(":"));
                                    try {
                                        password = usernameAndPassword.substring(usernameAndPassword.indexOf(":") + 1);
                                    } catch (Exception ignored) {
                                    }
                                }

                                workingEntry.addFieldValue("_iftttBodyPrepared", messageBody);
                                requestEndPoint = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, true, false, userServiceContext, true);
                                requestEndPoint = evaluateVelocityTemplate(requestEndPoint, context, true, isDebug);
                                String response = ConfiFormsHttpClient.makeRequest(requestEndPoint, messageBody, username, password, null, null, method, usernameAndPassword, getConnectionTimeout());
                                ConfiLogger.log("Received response from a service: '" + response + "'. Adding to results chain.");
                                event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not make request to " + requestEndPoint + " , " + (e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage()), e);
                            final String errorMessage = isDebug && e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage();
                            event.addEventResult(ResponseWrapper.create(errorMessage), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Delete ConfiForms Entry".equals(rule.getAction())) {
                        String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);
                        String[] formNameAndPageId = formAndPage.split(":"); /*This is very elementary processing of the String which might have ":" in it*/
                        if (formNameAndPageId != null) {
                            String formNameInRule = formNameAndPageId[0];
                            String storagePageId = (formNameAndPageId.length == 1 || "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1])) ? contentObject.getIdAsString() : formNameAndPageId[1];
                            if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
                                storagePageId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);
                            String deleteFilter = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, true, userServiceContext);
                            deleteFilter = evaluateVelocityTemplate(deleteFilter, context, false, isDebug);
                            final Map<String, String[]> parameters = getParamsAsMap(null);
                            RemoveAction removeAction = new RemoveAction() {
                                @Override
                                public Map getParameters() {
                                    return parameters;
                                }
                            };
                            removeAction.setPage((AbstractPage) contentObject);
                            parameters.put("f", new String[]{formNameInRule});
                            parameters.put("pageId", new String[]{storagePageId});
                            parameters.put("q", new String[]{deleteFilter});

                            final String sortAndLimits = rule.getExtras();
                            if (StringUtils.isNotBlank(sortAndLimits)) {
                                parameters.put("sortAndLimits", new String[]{sortAndLimits});
                            }
                            removeAction.setAllowAnonymous(true);
                            removeAction.setJiraConnectionManager(jiraConnectionManager);
                            removeAction.setFormatSettingsManager(formatSettingsManager);
                            removeAction.setLicenseManager(licenseManager);
                            removeAction.setPageManager(pageManager);
                            removeAction.setStorageManager(this);
                            removeAction.setXhtmlUtils(xhtmlUtils);
                            removeAction.setPermissionManager(permissionManager);
                            removeAction.setLocaleManagerLocal(localeManager);
                            removeAction.setLocaleManager(localeManager);
                            removeAction.setUserAccessor(userAccessor);
                            removeAction.setSettingsManager(settingsManager);
                            removeAction.setUserMacroLibraryManager(userMacroLibraryManager);
                            removeAction.setConfiContentPropertyManager(confiContentPropertyManager);
                            removeAction.setConfiFormsSettingsManager(confiFormsSettingsManager);
                            removeAction.setSkipFieldRestrictionsAndValidationCheck(rule.getExtraContext2());
                            removeAction.execute();

                            event.addEventResult(formNameInRule, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            ConfiLogger.log("Nothing to update, no form name and pageId given");
                        }
                    }
                    if ("Add Page Label".equals(rule.getAction()) || "Remove Page Label".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        ContentEntityObject htmlPage = isSelfOrParent(rule.getTitle()) ? getSelfOrParent(currentObject, rule.getTitle())
                                : (discoverPage(rule.getTitle(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                try {
                                    value = evaluateVelocityTemplate(value, context, false, isDebug);
                                } catch (Exception ignored) {
                                }
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        }));
                        if (htmlPage == null) {
                            htmlPage = contentObject;
                        }
                        final boolean applyToChildren = rule.getExtraContext();
                        if (htmlPage != null) {
                            if ("Remove Page Label".equals(rule.getAction())) {
                                removePageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, applyToChildren, workingEntry);
                            } else {
                                createPageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, applyToChildren, workingEntry);
                            }
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult("Page was not found by given parameter: " + rule.getTitle(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Page was not found by given parameter: " + rule.getTitle());
                            }
                        }
                        event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Add Attachment Label".equals(rule.getAction()) || "Remove Attachment Label".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        List<Attachment> attachmentsToApplyLabels = new ArrayList<>();
                        discoverAttachments(contentObject, user, fieldDefs, userServiceContext, workingEntry, context, attachmentsToApplyLabels, rule.getTitle(), isDebug);
                        for (Attachment attachment : attachmentsToApplyLabels) {
                            if ("Remove Attachment Label".equals(rule.getAction())) {
                                removeAttachmentLabels(user, fieldDefs, userServiceContext, event, rule, attachment, workingEntry);
                            } else {
                                createAttachmentLabels(user, fieldDefs, userServiceContext, event, rule, attachment, workingEntry);
                            }
                        }
                        event.addEventResult(attachmentsToApplyLabels.size() == 1 ? attachmentsToApplyLabels.iterator().next() : attachmentsToApplyLabels, rule.getResultName(), rule, System.currentTimeMillis() - start);

                    }
                    if ("Create BlogPost".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {

                            final BlogPost blogPost = new BlogPost();
                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle() + " " + workingEntry.getId();

                            title = evaluateVelocityTemplate(title, context, false, isDebug);
                            blogPost.setTitle(title);
                            if (StringUtils.isBlank(title)) {
                                throw new IllegalArgumentException("Blogpost title could not be empty");
                            }
                            blogPost.setCreationDate(new Date());

                            String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                            if (rule.hasExtras()) {
                                final String spaceKey = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                                final Space space = spaceManager.getSpace(spaceKey);
                                if (space == null) {
                                    throw new IllegalArgumentException("Could find space by given space key [" + spaceKey + "] to create blogpost");
                                }
                                blogPost.setSpace(space);
                            } else {
                                blogPost.setSpace(((AbstractPage) contentObject).getSpace());
                            }

                            String body = rule.getBody();
                            body = applyConfluenceTemplates(workingEntry, fieldDefs, body, blogPost.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                            String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                            final boolean differentSpaces = blogPost.getSpace() != null && !((AbstractPage) contentObject).getSpaceKey().equals(blogPost.getSpace().getKey());
                            body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                            body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                            body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                            body = StringUtils.replace(body, "<ac:link />", formPageLink);

                            velocityTemplate = body;
                            body = evaluateVelocityTemplate(body, context, false, isDebug);
                            ConfiLogger.log("Body after the evaluation = " + body);
                            String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, blogPost.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());
                            blogPost.setBodyAsString(prepareBody(contentObject, pageBody, formName, pageTitle, event, fieldDefs, false, true));

                            blogPost.setCreatorName(user.getName());
                            blogPost.setLastModifierName(user.getName());
                            final Date now = new Date();
                            blogPost.setCreationDate(now);
                            blogPost.setLastModificationDate(now);

                            if (!permissionManager.hasCreatePermission(user, blogPost.getSpace(), BlogPost.class)) {
                                throw new IllegalArgumentException("You cannot create a blogpost in space " + blogPost.getSpace().getKey() + ". No permissions.");
                            }

                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            pageManager.saveContentEntity(blogPost, new DefaultSaveContext(false, true, false));
                            eventPublisher.publish(new BlogPostCreateEvent("ConfiForms: " + rule.getAction(), blogPost));

                            event.addEventResult(blogPost, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            createPageLabels(user, fieldDefs, userServiceContext, event, rule, blogPost, false, workingEntry);
                            try {
                                notificationManager.addContentNotification(user, blogPost);
                            } catch (final Exception e) {
                                ConfiLogger.log("Adding user as this blogpost watcher has failed. " + e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Rename Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        if (StringUtils.isNotBlank(rule.getTitle()) && StringUtils.isNotBlank(rule.getWho())) {
                            String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                            String newTitle = ValueFinder.applyContextDataVars(rule.getWho(), workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            if (StringUtils.isBlank(newTitle)) {
                                throw new IllegalArgumentException("New title could not be empty");
                            }
                            if (StringUtils.isBlank(pageTitleOrPageId)) {
                                pageTitleOrPageId = currentObject.getIdAsString();
                            }
                            Page currentPage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (currentPage != null) {
                                if (!permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage)) {
                                    throw new IllegalArgumentException("You cannot rename a page '" + currentPage.getTitle() + "'. No edit permissions on the page.");
                                }
                                pageManager.renamePage(currentPage, newTitle);
                                event.addEventResult(currentPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            } else {
                                BlogPost blogPost = findBlogPost(pageTitleOrPageId);
                                if (blogPost != null) {
                                    if (!permissionManager.hasPermission(currentUser, Permission.EDIT, blogPost)) {
                                        if (!rule.isSilent()) {
                                            event.addEventResult("You cannot rename a blog post '" + blogPost.getTitle() + "'. No edit permissions on the page.", rule.getResultName(), rule, System.currentTimeMillis() - start);
                                            throw new IllegalArgumentException("You cannot rename a blog post '" + blogPost.getTitle() + "'. No edit permissions on the page.");
                                        }
                                    } else {
                                        blogPost.setTitle(newTitle);
                                        pageManager.saveContentEntity(blogPost, new DefaultSaveContext(false, true, false));
                                        eventPublisher.publish(new BlogPostCreateEvent("ConfiForms: " + rule.getAction(), blogPost));

                                        event.addEventResult(blogPost, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            }
                        }
                    }
                    if ("Force Page Re-index".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String parentPageTitlePattern = rule.getExtras();
                        parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                        AbstractPage pageToReIndex = StringUtils.isBlank(parentPageTitlePattern) ? (AbstractPage) contentObject :
                                isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                                        (discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        }));

                        if (confluenceIndexer != null && pageToReIndex != null) {
                            confluenceIndexer.reIndex(pageToReIndex);
                        }
                        event.addEventResult(pageToReIndex, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Delete Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String pageToDelete = rule.getExtras();
                        if (StringUtils.isBlank(pageToDelete)) {
                            pageToDelete = currentObject.getIdAsString();
                        }
                        if (StringUtils.isNotBlank(pageToDelete)) {
                            pageToDelete = ValueFinder.applyContextDataVars(pageToDelete, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageToDelete = evaluateVelocityTemplate(pageToDelete, context, false, isDebug);
                            if (StringUtils.isNotBlank(pageToDelete)) {
                                AbstractPage page = isSelfOrParent(pageToDelete) ? getSelfOrParent(currentObject, pageToDelete) : discoverPage(pageToDelete, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    }
                                });
                                final boolean includeChildren = rule.getExtraContext();
                                if (page != null) {
                                    User currentUser = AuthenticatedUserThreadLocal.getUser();
                                    if (!permissionManager.hasPermission(currentUser, Permission.REMOVE, page)) {
                                        throw new IllegalArgumentException("You cannot delete a page '" + (page == null ? "" : page.getTitle()) + "'. No remove permissions on the page.");
                                    }
                                    if (includeChildren) {
                                        List<Page> descendants = pageManager.getDescendants((Page) page);
                                        for (Page descendant : descendants) {
                                            pageManager.trashPage(descendant);
                                        }
                                    }
                                    pageManager.trashPage(page);
                                }
                                event.addEventResult(page, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        }
                    }
                    if ("Add Page Watcher".equals(rule.getAction()) || "Remove Page Watcher".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {
                            String pageToUseForAction = rule.getExtras();
                            pageToUseForAction = ValueFinder.applyContextDataVars(pageToUseForAction, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageToUseForAction = evaluateVelocityTemplate(pageToUseForAction, context, false, isDebug);
                            AbstractPage page = StringUtils.isBlank(pageToUseForAction) ? (AbstractPage) contentObject :
                                    isSelfOrParent(pageToUseForAction) ? getSelfOrParent(currentObject, pageToUseForAction) :
                                            (discoverPage(pageToUseForAction, ((AbstractPage) contentObject).getSpaceKey(), value -> ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true)));

                            final User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (page == null) {
                                throw new IllegalArgumentException("Cannot find the page to " + ("Add Page Watcher".equals(rule.getAction()) ? "add" : "remove") + " watcher(s)");
                            }
                            boolean hasViewPermissions = contentObject.getId() != page.getId() ? permissionManager.hasPermission(currentUser, Permission.VIEW, page) : AbstractConfiFormMacro.isWithViewRights(formName, permissionManager, userServiceContext.getUserMacroLibraryMacros(), xhtmlUtils, userServiceContext, confiFormsSettingsManager, page);
                            if (!hasViewPermissions) {
                                if ("Add Page Watcher".equals(rule.getAction())) {
                                    throw new IllegalArgumentException("You cannot add a watcher to the page '" + (page == null ? "" : page.getTitle()) + "'. No view permissions on the page.");
                                } else {
                                    throw new IllegalArgumentException("You cannot remove a watcher from the page '" + (page == null ? "" : page.getTitle()) + "'. No view permissions on the page.");
                                }
                            }

                            final String usersParam = rule.getTitle();
                            if (StringUtils.isNotBlank(usersParam)) {
                                final Collection<Participant> users = getUserParticipating(contentObject, usersParam, workingEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, userServiceContext, false);
                                if ("Add Page Watcher".equals(rule.getAction())) {
                                    for (Participant actionUser : users) {
                                        notificationManager.addContentNotification(actionUser.getConfluenceUser(), page);
                                    }
                                }
                                if ("Remove Page Watcher".equals(rule.getAction())) {
                                    for (Participant actionUser : users) {
                                        Notification notificationByUserAndPage = notificationManager.getNotificationByUserAndContent(actionUser.getConfluenceUser(), page);
                                        if (notificationByUserAndPage != null) {
                                            notificationManager.removeNotification(notificationByUserAndPage);
                                        }
                                    }
                                }

                                event.addEventResult(page, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (IllegalArgumentException e) {
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Copy Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                        pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                        if (StringUtils.isBlank(pageTitleOrPageId)) {
                            pageTitleOrPageId = currentObject.getIdAsString();
                        }
                        Page templatePage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                        if (templatePage != null) {
                            copyPage(contentObject, currentObject, user, fieldDefs, event, rule, templatePage, workingEntry, userServiceContext, context, isDebug, start);
                        } else {
                            List<Page> foundPages = new ArrayList<>();
                            discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pageTitleOrPageId, Permission.VIEW, isDebug);
                            if (!foundPages.isEmpty()) {
                                for (Page pageToCopy : foundPages) {
                                    copyPage(contentObject, currentObject, user, fieldDefs, event, rule, pageToCopy, workingEntry, userServiceContext, context, isDebug, start);
                                }
                            } else {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not find the page(s) to copy. Tried using pageId / title: " + pageTitleOrPageId + ", as well as tried to load as page IDs");
                                }
                            }

                        }
                    }
                    if ("Move Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                        pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                        if (StringUtils.isBlank(pageTitleOrPageId)) {
                            pageTitleOrPageId = currentObject.getIdAsString();
                        }
                        Page currentPage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                        if (currentPage != null) {
                            movePage((AbstractPage) contentObject, currentObject, user, fieldDefs, event, rule, currentPage, workingEntry, userServiceContext, start);
                        } else {
                            List<Page> foundPages = new ArrayList<>();
                            discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pageTitleOrPageId, Permission.EDIT, isDebug);
                            if (!foundPages.isEmpty()) {
                                for (Page pageToMove : foundPages) {
                                    movePage((AbstractPage) contentObject, currentObject, user, fieldDefs, event, rule, pageToMove, workingEntry, userServiceContext, start);
                                }
                            } else {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not find the page(s) to move. Tried using pageId / title: " + pageTitleOrPageId + ", as well as tried to load as page IDs");
                                }
                            }

                        }
                    }
                    if ("Redirect to URL".equals(rule.getAction())) {
                        String redirectUrl = rule.getTitle();
                        if (StringUtils.isNotBlank(redirectUrl)) {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);
                            redirectUrl = evaluateVelocityTemplate(redirectUrl, context, false, isDebug);
                            redirectUrl = ValueFinder.applyContextDataVars(redirectUrl, workingEntry, user, fieldDefs, false, true, userServiceContext, true);
                            if ("@self".equals(redirectUrl)) {
                                redirectUrl = GeneralUtils.getCurrentUrl();
                            } else {
                                if (redirectUrl.contains("@self")) {
                                    redirectUrl = StringUtils.replace(redirectUrl, "@self", GeneralUtils.getCurrentUrl());
                                } else if (redirectUrl.startsWith("#")) { //workaround to redirect to sections
                                    redirectUrl = GeneralUtils.getCurrentUrl() + redirectUrl;
                                }
                            }

                            event.addEventResult(new RedirectInstruction(redirectUrl), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Render (execute) macro".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                        addEventsContexts(context, events);
                        String body = rule.getBody();
                        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, ((AbstractPage) contentObject).getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                        String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                        final boolean differentSpaces = !((AbstractPage) contentObject).getSpaceKey().equals(((AbstractPage) contentObject).getSpaceKey());
                        body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                        body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                        body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                        body = StringUtils.replace(body, "<ac:link />", formPageLink);
                        body = evaluateVelocityTemplate(body, context, false, isDebug);
                        ConfiLogger.log("Body after the evaluation = " + body);
                        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String rendered = MacroUtils.convertStorageToView(xhtmlUtils, pageBody, new DefaultConversionContext(contentObject.toPageContext()));
                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                        event.addEventResult(MacroUtils.prepareBody(rendered), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if (isRestrictionManagingRule(rule)) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        final boolean skipCurrentUser = rule.getExtraContext();
                        AbstractPage htmlPage = StringUtils.isBlank(rule.getExtras()) ? (AbstractPage) contentObject : isSelfOrParent(rule.getExtras()) ? getSelfOrParent(currentObject, rule.getExtras())
                                : (discoverPage(rule.getExtras(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                String pageTitle = ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                try {
                                    pageTitle = evaluateVelocityTemplate(pageTitle, context, false, isDebug);
                                } catch (Exception ignored) {
                                }
                                return pageTitle;
                            }
                        }));

                        if (htmlPage != null) {
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (!permissionManager.hasPermission(currentUser, Permission.SET_PERMISSIONS, htmlPage)) {
                                throw new IllegalArgumentException("You are not allowed to manage restrictions on a page '" + htmlPage.getTitle() + "'");
                            }

                            if (StringUtils.isNotBlank(rule.getWho())) {
                                Collection userParticipating = getUserOrGroupsParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext);
                                fillPermissionsHolder(permissionsHolderMap, rule, htmlPage, userParticipating);
                                setSkipCurrentUser(permissionsHolderMap, htmlPage, skipCurrentUser, true);
                            }
                            event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            throw new IllegalArgumentException("Cannot find the page to apply restrictions");
                        }
                    }
                    if ("Create Comment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {
                            List<Page> foundPages = new ArrayList<>();
                            if (rule.hasExtras()) {
                                try {
                                    String parentPageTitlePattern = rule.getExtras();
                                    parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                                    int pos = parentPageTitlePattern.indexOf(":");
                                    String spaceKey = ((Page) contentObject).getSpaceKey();
                                    String pt = parentPageTitlePattern;
                                    if (pos > -1) {
                                        spaceKey = parentPageTitlePattern.substring(0, pos);
                                        spaceKey = ValueFinder.applyContextDataVars(spaceKey, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                        pt = parentPageTitlePattern.substring(pos + 1);
                                    }
                                    Page page = findPage(spaceKey, pt, true);
                                    if (page != null) {
                                        foundPages.add(page);
                                    } else {
                                        pt = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true); /*Just in case the page title has colon*/
                                        pt = evaluateVelocityTemplate(pt, context, false, isDebug);
                                        discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pt, Permission.VIEW, isDebug);
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                foundPages.add((Page) contentObject);
                            }

                            for (Page pageForComment : foundPages) {
                                if (pageForComment != null) {
                                    User currentUser = AuthenticatedUserThreadLocal.getUser();
                                    if (permissionManager.hasPermission(currentUser, Permission.VIEW, pageForComment) && permissionManager.hasCreatePermission(currentUser, pageForComment, Comment.class)) {
                                        addEventsContexts(context, events);
                                        String body = rule.getBody();
                                        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, pageForComment.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        velocityTemplate = body;
                                        body = evaluateVelocityTemplate(body, context, false, isDebug);
                                        ConfiLogger.log("Body after the evaluation = " + body);
                                        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                                        pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, pageForComment.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());
                                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                                        ConfiLogger.log("About to add comment to page = " + pageBody);
                                        final Comment comment = commentManager.addCommentToObject(pageForComment, null, pageBody);
                                        event.addEventResult(comment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    } else {
                                        throw new IllegalArgumentException("You cannot comment on a page '" + pageForComment.getTitle() + "'. No view permissions on the page or no permissions to leave a comment.");
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            ConfiLogger.log("Could not add comment to page, " + try2GetErrorMessage(e), e);
                            if (!rule.isSilent()) {
                                event.addEventResult("Could not add comment to page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw e;
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not add comment to page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not add comment to page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Generate next number".equals(rule.getAction())) {
                        final String lockName = "cf_seq_lock_routine";
                        Lock seqLock = null;
                        try {
                            IFTTTRule ruleCopy = new IFTTTRule(rule.getAction(), rule.getEvent(), rule.getWho(), rule.getTitle(),
                                    rule.getBody(), rule.getCondition(), rule.getExtras(), rule.getAdditionalExtras(), true, true, false,
                                    rule.isSilent(), rule.getAdditionalContext(), rule.getResultName());
                            ConfiLogger.log("Trying to get a lock for " + lockName);
                            seqLock = clusterLockService.getLockForName(lockName);
                            seqLock.lock();
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            final String targetFormAndPageIdParam = formName + ":" + contentObject.getId();
                            String filter = ruleCopy.getAdditionalExtras();
                            if (StringUtils.isNotEmpty(filter)) {
                                filter = evaluateVelocityTemplate(filter, context, true, isDebug);
                                filter = ValueFinder.applyContextDataVars(filter, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }

                            final String[] targetFormNameAndPageId = targetFormAndPageIdParam.split(":");
                            AbstractPage sourcePage = pageManager.getAbstractPage(contentObject.getId());

                            if (sourcePage != null) {
                                String field = ruleCopy.getTitle();
                                if (StringUtils.isEmpty(field)) {
                                    throw new IllegalArgumentException("Field parameter in 'Generate next number' IFTTT action cannot be blank");
                                }
                                List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), targetFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                                List<RegEntry> entries = StringUtils.isEmpty(filter) ? findAll(sourcePage, targetFormNameAndPageId[0]).getEntries() : filter(sourcePage, targetFormNameAndPageId[0], sourceDefs, filter, userServiceContext, true);
                                int currentTotal = entries.size();
                                if (currentTotal > 1) {
                                    entries.sort((first, second) -> GeneralUtils.toNumber(second.getFieldValue(field)) - GeneralUtils.toNumber(first.getFieldValue(field)));
                                    final RegEntry largestSeqID = entries.iterator().next();
                                    final String fieldValue = largestSeqID.getFieldValue(field);
                                    int val = GeneralUtils.toNumber(fieldValue);
                                    currentTotal = val + 1;
                                }
                                if (rule.getExtraContext() || entries.isEmpty()) {
                                    currentTotal++;
                                }
                                RegEntry entry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, workingEntry, workingEntry, ruleCopy,
                                        targetFormAndPageIdParam.split(":"), "entryId=" + workingEntry.getId() + "&" + field + "=" + currentTotal, false, "", rule.getExtraContext(), false, isDebug, start);

                                if (workingEntry.getId().equals(entry.getId())) {
                                    /*Reload currently updated entry*/
                                    workingEntry.updateWith(entry);
                                }
                                event.addEventResult(removeRestrictedFields(entry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } finally {
                            ConfiLogger.log("Releasing the lock '" + lockName + "'");
                            if (seqLock != null) {
                                try {
                                    seqLock.unlock();
                                } catch (Throwable e) {
                                    ConfiLogger.logWarn("Unlocking has failed: " + e.getMessage(), e);
                                }
                            }
                        }
                    }
                    if ("Create Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {
                            Page htmlPage = new Page();
                            Page parentPage = null;
                            htmlPage.setSpace(((AbstractPage) contentObject).getSpace());

                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle() + " " + workingEntry.getId();

                            title = evaluateVelocityTemplate(title, context, false, isDebug);
                            htmlPage.setTitle(title);
                            if (StringUtils.isBlank(title)) {
                                throw new IllegalArgumentException("Page title could not be empty");
                            }
                            htmlPage.setCreationDate(new Date());
                            htmlPage.setLastModificationDate(new Date());
                            final Page parentPageFromForm = (Page) contentObject;
                            parentPage = parentPageFromForm;
                            if (rule.hasExtras()) {
                                try {
                                    String parentPageTitlePattern = rule.getExtras();
                                    parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                                    int pos = parentPageTitlePattern.indexOf(":");
                                    String spaceKey = parentPageFromForm.getSpaceKey();
                                    String pt = parentPageTitlePattern;
                                    if (pos > -1) {
                                        spaceKey = parentPageTitlePattern.substring(0, pos);
                                        spaceKey = ValueFinder.applyContextDataVars(spaceKey, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                        pt = parentPageTitlePattern.substring(pos + 1);
                                    }
                                    Page page = findPage(spaceKey, pt, true);
                                    if (page != null) {
                                        parentPage = page;
                                    } else {
                                        pt = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true); /*Just in case the page title has colon*/
                                        pt = evaluateVelocityTemplate(pt, context, false, isDebug);
                                        long parentPageId = Long.valueOf(pt);
                                        if (parentPageId > 0) {
                                            page = pageManager.getPage(parentPageId);
                                            if (page != null) {
                                                parentPage = page;
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            htmlPage.setSpace(parentPage.getSpace());
                            htmlPage.setParentPage(parentPage);
                            htmlPage.setAncestors(new ArrayList(Collections.nCopies(1, parentPage)));
                            /*Let's try to find this page as an existing page*/
                            Page existingPage = pageManager.getPage(parentPage.getSpace().getKey(), htmlPage.getTitle());

                            if (!permissionManager.hasCreatePermission(user, htmlPage.getSpace(), Page.class)) {
                                throw new IllegalArgumentException("You cannot create a page in space " + htmlPage.getSpace().getKey() + ". No permissions.");
                            }

                            if (existingPage != null) {
                                if (!rule.getExtraContext()) {
                                    if (!rule.isSilent()) {
                                        throw new IllegalArgumentException("Could not create the page requested, the page with the same name already exists!");
                                    }
                                }
                            } else {
                                pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(false, true, false));
                                event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                            if (existingPage != null && rule.getExtraContext()) {
                                event.addEventResult(existingPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            } else {
                                addEventsContexts(context, events);
                                String body = rule.getBody();

                                body = applyConfluenceTemplates(workingEntry, fieldDefs, body, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());

                                String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                                final boolean differentSpaces = !((AbstractPage) contentObject).getSpaceKey().equals(parentPage.getSpaceKey());
                                body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                                body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                                body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                                body = StringUtils.replace(body, "<ac:link />", formPageLink);

                                velocityTemplate = body;
                                body = evaluateVelocityTemplate(body, context, false, isDebug);
                                ConfiLogger.log("Body after the evaluation = " + body);

                                String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                                final String pageTitleForContainer = (((AbstractPage) contentObject).getSpaceKey().equals(htmlPage.getSpaceKey()) ? "" : ((AbstractPage) contentObject).getSpaceKey() + ":") + contentObject.getTitle();
                                pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());

                                workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                                htmlPage.setBodyAsString(prepareBody(contentObject, pageBody, formName, pageTitleForContainer, event, fieldDefs, false, true));
                                htmlPage.setParentPage(parentPage);

                                ConfiLogger.log("About to create a page with content = " + htmlPage.getBodyAsString());
                                if (existingPage != null) {
                                    final Page finalHtmlPage = htmlPage;
                                    pageManager.saveNewVersion(existingPage, updated -> {
                                        updated.setBodyAsString(finalHtmlPage.getBodyAsString());
                                    });
                                    event.addEventResult(existingPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                } else {
                                    pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(false, true, false));
                                    eventPublisher.publish(new PageCreateEvent("ConfiForms: " + rule.getAction(), htmlPage));
                                    parentPage.addChild(htmlPage);
                                    pageManager.saveContentEntity(parentPage, new DefaultSaveContext(true, false, false));
                                }
                                boolean skipCurrentUser = rule.getExtraContext();
                                createPageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, false, workingEntry);
                                if (StringUtils.isNotBlank(rule.getWho())) {
                                    Collection userParticipating = getUserOrGroupsParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext);
                                    if (!userParticipating.isEmpty()) {
                                        fillPermissionsHolder(permissionsHolderMap, rule, htmlPage, userParticipating);
                                        setSkipCurrentUser(permissionsHolderMap, htmlPage, skipCurrentUser, false);
                                    }
                                }
                                if (confluenceIndexer != null) {
                                    confluenceIndexer.index(htmlPage);
                                    if (htmlPage.getId() != contentObject.getId()) {
                                        confluenceIndexer.reIndex(contentObject);
                                    }
                                    confluenceIndexer.reIndex(parentPage);
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Send Notification".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {
                            String body = rule.getBody();
                            final DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext(), ConversionContextOutputType.EMAIL.value());
                            String messageBody = applyContextVariables(userServiceContext, body, xhtmlUtils, cc, workingEntry, fieldDefs,
                                    preparedBody -> {
                                        preparedBody = applyConfluenceTemplates(pageTemplateManager, workingEntry, fieldDefs, preparedBody, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        preparedBody = evaluateVelocityTemplate(confiFormsSettingsManager, preparedBody, context, false, isDebug);
                                        return preparedBody;
                                    });
                            final Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, false);
                            if (notif.isEmpty()) {
                                throw new IllegalArgumentException("Can not send notification - recipients list is empty.");
                            } else {
                                final DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                                String title = rule.hasTitle() ?
                                        ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext)
                                        : contentObject.getTitle();
                                title = processWatchersAndContributors(title, contentObject);
                                conversionContext.getPageContext().addParam("visible", true);
                                prepareParamsWithEntry(fieldDefs, event, workingEntry, conversionContext);
                                String renderedMessage = renderBody(conversionContext, prepareBody(contentObject, messageBody, formName, title, event, fieldDefs, true, false), userServiceContext, fieldDefs);
                                workingEntry.addFieldValue("_iftttBodyPrepared", renderedMessage);
                                for (Participant participant : notif) {
                                    sendConfluenceNotification(
                                            workingEntry.getId(),
                                            participant.getConfluenceUser(),
                                            title,
                                            renderedMessage);
                                }
                                event.addEventResult(workingEntry, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not send notification, " + e.getMessage(), e);
                            event.addEventResult("Could not send notification, " + ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Create Insight Object".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String insightObjectJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            insightObjectJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            workingEntry.addFieldValue("_iftttBodyPrepared", insightObjectJSON);
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            final String insightObjectId = fallbackAwareJiraConnectionManager.createInsightObject(jiraAppLink, insightObjectJSON);
                            ConfiLogger.log("Insight Object with id '" + insightObjectId + "' has been created");
                            event.addEventResult(insightObjectId, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            insightObjectJSON = GeneralUtils.toJSON(insightObjectJSON);
                            ConfiLogger.log("Could not create Insight Object, " + e.getMessage() + ", Used JSON: '" + insightObjectJSON + "'",  e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + insightObjectJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = '" + url + "'" : "'") + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("Create JIRA Issue".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String jiraIssueJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            jiraIssueJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            final Collection<Participant> userParticipating = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, true);
                            JiraIssue jiraIssue = fallbackAwareJiraConnectionManager.createIssue(jiraAppLink, jiraIssueJSON, userParticipating);
                            ConfiLogger.log("Jira issue with key '" + jiraIssue + "' has been created");

                            /*Now processing attachments*/
                            String bodyWithFiles = rule.getBody();
                            bodyWithFiles = evaluateVelocityTemplate(bodyWithFiles, context, true, isDebug);
                            String pageBody = ValueFinder.applyContextDataVars(bodyWithFiles, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, pageBody, userServiceContext);
                            for (FileAttachment fileAttachment : fileAttachments) {
                                fallbackAwareJiraConnectionManager.uploadAttachment(jiraAppLink, jiraIssue.getKey(), fileAttachment);
                            }
                            event.addEventResult(jiraIssue, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
                            ConfiLogger.log("Could not create Jira issue, " + e.getMessage() + ", Used JSON: '" + jiraIssueJSON + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + jiraIssueJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = '" + url + "'" : "'") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("AppLink service".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String content = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            content = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, content, userServiceContext);
                            String appLink = rule.getExtras();
                            String serviceUrl = rule.getAdditionalExtras();
                            serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            serviceUrl = evaluateVelocityTemplate(serviceUrl, context, false, isDebug);

                            String method = rule.getWho();
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            if (fileAttachments.length > 0) {
                                String response = "";
                                for (FileAttachment fileAttachment : fileAttachments) {
                                    response += fallbackAwareJiraConnectionManager.uploadFile(appLink, serviceUrl, fileAttachment);
                                }
                            } else {
                                workingEntry.addFieldValue("_iftttBodyPrepared", content);
                                String response = fallbackAwareJiraConnectionManager.sendRequestToAppLinkService(appLink, serviceUrl, method, content);
                                event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            ConfiLogger.log("Could not complete request, " + e.getMessage() + " Used input: '" + content + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + " Used input: '" + content + (StringUtils.isNotBlank(url) ? "' Request to url = " + url : "") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("Update ConfiForms entries by filter".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String targetFormAndPageIdParam = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        String filter = rule.getAdditionalExtras();
                        if (StringUtils.isNotEmpty(filter)) {
                            filter = evaluateVelocityTemplate(filter, context, true, isDebug);
                            filter = ValueFinder.applyContextDataVars(filter, workingEntry, user, fieldDefs, false, true, userServiceContext);
                        }

                        String[] targetFormNameAndPageId = targetFormAndPageIdParam.split(":");

                        String pId = (targetFormNameAndPageId.length == 1 || "this".equals(targetFormNameAndPageId[1]) || "@self".equals(targetFormNameAndPageId[1])) ? contentObject.getIdAsString() : targetFormNameAndPageId[1];
                        if (targetFormNameAndPageId.length > 1 && "@parent".equals(targetFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }
                        targetFormAndPageIdParam = targetFormNameAndPageId[0] + ":" + pId;

                        targetFormAndPageIdParam = evaluateVelocityTemplate(targetFormAndPageIdParam, context, true, isDebug);
                        targetFormAndPageIdParam = ValueFinder.applyContextDataVars(targetFormAndPageIdParam, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String targetForm = targetFormAndPageIdParam.split(":")[0];
                        String targetPageId = targetFormAndPageIdParam.split(":")[1];

                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(targetPageId));

                        if (sourcePage != null) {
                            String paramsToSet = rule.getTitle();
                            if (StringUtils.isNotEmpty(paramsToSet)) {
                                paramsToSet = ValueFinder.applyContextDataVars(paramsToSet, workingEntry, user, fieldDefs, false, true, userServiceContext, true);
                            }

                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), targetForm, sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter) ? findAll(sourcePage, targetForm).getEntries() : filter(sourcePage, targetForm, sourceDefs, filter, userServiceContext, true);
                            final String sortAndLimits = rule.getExtras();
                            if (StringUtils.isNotBlank(sortAndLimits)) {
                                sort(entries, sortAndLimits, sourceDefs, userServiceContext);
                            }

                            RegEntry lastUpdated = null;
                            for (RegEntry entry : entries) {
                                lastUpdated = createEntry(contentObject, user, events, sourceDefs, userServiceContext, event, entry, workingEntry, rule,
                                        targetFormAndPageIdParam.split(":"), paramsToSet, true, "", rule.getExtraContext(), false, isDebug, start);
                            }
                            event.addEventResult(lastUpdated, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Update JIRA Issue".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String jiraIssueJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            jiraIssueJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            String issueKey = ValueFinder.applyContextDataVars(rule.getAdditionalExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                            if (StringUtils.isBlank(issueKey)) {
                                throw new IllegalArgumentException("Update Jira issue: missing Jira issue key");
                            }

                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());

                            if (StringUtils.isNotBlank(jiraIssueJSON.trim()) && !"{}".equals(jiraIssueJSON.trim())) {
                                final Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, true);
                                fallbackAwareJiraConnectionManager.updateIssue(jiraAppLink, jiraIssueJSON, issueKey, notif);
                                ConfiLogger.log("Jira issue with key '" + issueKey + "' has been updated");
                            }
                            /*Now processing attachments*/
                            String bodyWithFiles = rule.getBody();
                            bodyWithFiles = evaluateVelocityTemplate(bodyWithFiles, context, false, isDebug);
                            String pageBody = ValueFinder.applyContextDataVars(bodyWithFiles, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, pageBody, userServiceContext);
                            for (FileAttachment fileAttachment : fileAttachments) {
                                fallbackAwareJiraConnectionManager.uploadAttachment(jiraAppLink, issueKey, fileAttachment);
                            }
                            event.addEventResult(issueKey, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
                            ConfiLogger.log("Could not update Jira issue, " + e.getMessage() + ", Used JSON: '" + jiraIssueJSON + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception("Error updating Jira issue: " + e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + jiraIssueJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = " + url : "") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }

                    }
                    if ("Copy ConfiForms Data to DB".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String sql = rule.getTitle();
                        String dbConfigId = rule.getExtras();
                        final String filter = rule.getAdditionalExtras();
                        boolean flattenEntries = rule.getExtraContext();
                        String sourceFormAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                        final String filter1 = StringUtils.isNotEmpty(filter) ? ValueFinder.applyContextDataVars(evaluateVelocityTemplate(filter, context, true, isDebug), workingEntry, user, fieldDefs, false, false, userServiceContext) : filter;

                        sourceFormAndPage = ValueFinder.applyContextDataVars(sourceFormAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);

                        String[] sourceFormNameAndPageId = sourceFormAndPage.split(":");
                        String pId = (sourceFormNameAndPageId.length == 1 || "this".equals(sourceFormNameAndPageId[1]) || "@self".equals(sourceFormNameAndPageId[1])) ? contentObject.getIdAsString() : sourceFormNameAndPageId[1];
                        if (sourceFormNameAndPageId.length > 1 && "@parent".equals(sourceFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }

                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(pId));
                        if (sourcePage != null) {
                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter1) ? findAll(sourcePage, sourceFormNameAndPageId[0]).getEntries() : filter(sourcePage, sourceFormNameAndPageId[0], sourceDefs, filter1, userServiceContext, true);
                            if (event.isDeletion()) {
                                entries.add(event.getEntry());
                            }
                            if (flattenEntries) {
                                entries = flattenEntries(entries, ConfiFormField.toFields(sourceDefs), sourceDefs, true);
                            }
                            for (RegEntry entry : entries) {
                                List<Object> activeParams = new ArrayList<>();
                                String preparedSQL = ValueFinder.applyContextDataVars(sql, entry, user, fieldDefs, false, true, userServiceContext, false, true,
                                        value -> {
                                            activeParams.add(value);
                                            return "?";
                                        });
                                if (preparedSQL.contains("'?'") || preparedSQL.contains("`?`")) {
                                    preparedSQL = ValueFinder.applyContextDataVars(sql, entry, user, fieldDefs, false, true, userServiceContext, false, true);
                                    activeParams.clear();
                                }

                                try {
                                    copyToDB(preparedSQL, dbConfigId, activeParams);
                                    event.addEventResult("", rule.getResultName(), rule, System.currentTimeMillis() - start);
                                } catch (Exception e) {
                                    event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    if (!rule.isSilent()) {
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                    if ("Copy ConfiForms Data".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String sourceFormAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        String destFormAndPage = StringUtils.isBlank(rule.getExtras()) ? formName + ":" + contentObject.getId() : rule.getExtras();

                        sourceFormAndPage = ValueFinder.applyContextDataVars(sourceFormAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        destFormAndPage = ValueFinder.applyContextDataVars(destFormAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);

                        final String filter = rule.getAdditionalExtras();
                        String filter1 = filter;
                        if (StringUtils.isNotEmpty(filter1)) {
                            filter1 = evaluateVelocityTemplate(filter, context, true, isDebug);
                            filter1 = ValueFinder.applyContextDataVars(filter1, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }

                        boolean flattenEntries = rule.getExtraContext();

                        String[] sourceFormNameAndPageId = sourceFormAndPage.split(":");
                        String pId = (sourceFormNameAndPageId.length == 1 || "this".equals(sourceFormNameAndPageId[1]) || "@self".equals(sourceFormNameAndPageId[1])) ? contentObject.getIdAsString() : sourceFormNameAndPageId[1];
                        if (sourceFormNameAndPageId.length > 1 && "@parent".equals(sourceFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }
                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(pId));
                        if (sourcePage != null) {
                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter1) ? findAll(sourcePage, sourceFormNameAndPageId[0]).getEntries() : filter(sourcePage, sourceFormNameAndPageId[0], sourceDefs, filter1, userServiceContext, true);
                            if (event.isDeletion()) {
                                entries.add(event.getEntry());
                            }
                            String paramsToSet = rule.getTitle();
                            if (StringUtils.isBlank(paramsToSet)) {
                                paramsToSet = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                            }

                            if (flattenEntries) {
                                List<ConfiFormField> fields = new ArrayList<>(ConfiFormField.toFields(sourceDefs));
                                /*Let's see which fields should be flatten*/
                                try {
                                    String flattenByFields = rule.getAdditionalContext();
                                    if (StringUtils.isNotBlank(flattenByFields)) {
                                        Set<String> flattenBy = new LinkedHashSet<>(Arrays.asList(GeneralUtils.splitWithTrim(flattenByFields, ",")));
                                        fields.removeIf(field -> !flattenBy.contains(field.getName()));
                                    }
                                } catch (Throwable t) {
                                    /*Just flatten everything*/
                                }
                                entries = flattenEntries(entries, fields, sourceDefs, true);
                            }
                            RegEntry copied = null;
                            for (RegEntry entry : entries) {
                                copied = createEntry(contentObject, user, events, sourceDefs, userServiceContext, event, entry, workingEntry, rule,
                                        destFormAndPage.split(":"), paramsToSet, false, "", false, false, isDebug, start);
                            }
                            event.addEventResult(removeRestrictedFields(copied, sourceDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Create ConfiForms Entry".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                        formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String[] formNameAndPageId = formAndPage.split(":");
                        String parametersToSet = rule.getTitle();
                        if (StringUtils.isBlank(parametersToSet)) {
                            parametersToSet = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        }
                        RegEntry entry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, workingEntry, workingEntry, rule,
                                formNameAndPageId, parametersToSet, false, "", rule.getExtraContext(), false, isDebug, start);

                        if (workingEntry.getId().equals(entry.getId())) {
                            /*Reload currently updated entry*/
                            workingEntry.updateWith(entry);
                            event.addEventResult(removeRestrictedFields(workingEntry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            event.addEventResult(removeRestrictedFields(entry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Run JavaScript".equals(rule.getAction())) {
                        if (!confiFormsSettingsManager.isJavaScriptEnabled()) {
                            if (!rule.isSilent()) {
                                throw new IllegalArgumentException("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance");
                            }
                        }
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);

                        workingEntry.addFieldValue("_iftttBodyPrepared", body);

                        event.addEventResult(new JavaScriptSnippet(MacroUtils.prepareBody(body)), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Delete Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            attachmentIds = ValueFinder.applyContextDataVars(attachmentIds, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            attachmentIds = evaluateVelocityTemplate(attachmentIds, context, true, isDebug);

                            String[] attachmentIdsArray = attachmentIds.split(",");
                            for (String attachmentId : attachmentIdsArray) {
                                try {
                                    final long attachmentIdToRemove = NumberUtils.toLong(attachmentId.trim());
                                    Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentIdToRemove);
                                    if (attachment != null) {
                                        if (attachment.getContainer().getId() != contentObject.getId()) bypassAttachmentCreatePermission = false; /*Permission check is bypassed only for attachments of this page*/

                                        if (!bypassAttachmentCreatePermission) {
                                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                                            if (!permissionManager.hasPermission(currentUser, Permission.REMOVE, attachment)) {
                                                throw new IllegalArgumentException("You cannot remove attachment. No permissions to remove attachment (id = '" + attachment.getId() + "').");
                                            }
                                        }
                                        try {
                                            SaveAction.attemptToDeleteAttachment(attachmentManager, attachment);
                                        } catch (Throwable t) {
                                            ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", t);
                                        }
                                        event.addEventResult(attachment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                } catch (NumberFormatException e) {
                                    if (!rule.isSilent()) {
                                        throw new IllegalArgumentException("Could not parse the attachment parameter to attachmentId. Parameter given: " + attachmentIds);
                                    }
                                } catch (IllegalArgumentException e) {
                                    event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    if (!rule.isSilent()) {
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                    if ("Move Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            final String pageIdRaw = rule.getExtras();
                            String pageIdAppliedContext = ValueFinder.applyContextDataVars(pageIdRaw, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            pageIdAppliedContext = evaluateVelocityTemplate(pageIdAppliedContext, context, true, isDebug);
                            try {
                                ContentEntityObject pageToMoveAttachmentTo = isSelfOrParent(pageIdAppliedContext) ? getSelfOrParent(currentObject, pageIdAppliedContext) : discoverPage(pageIdAppliedContext, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return value;
                                    }
                                });

                                if (pageToMoveAttachmentTo == null) {
                                    pageToMoveAttachmentTo = contentObject;
                                }
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, pageToMoveAttachmentTo)) {
                                    throw new IllegalArgumentException("You cannot move attachments to a page '" + pageToMoveAttachmentTo.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, pageToMoveAttachmentTo, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot move attachments to a page '" + pageToMoveAttachmentTo.getTitle() + "'. No permissions to add attachments");
                                }

                                ConfiLogger.log("About to move attachment(s) to page " + pageToMoveAttachmentTo.getId());

                                List<Attachment> attachmentsToMove = new ArrayList<>();
                                discoverAttachments(contentObject, AuthenticatedUserThreadLocal.get(), fieldDefs, userServiceContext, workingEntry, context, attachmentsToMove, attachmentIds, isDebug);
                                ConfiLogger.log("Found " + attachmentsToMove.size() + " to move");
                                for (Attachment attachmentToMove : attachmentsToMove) {
                                    if (attachmentToMove != null && !attachmentToMove.isDeleted()) {
                                        ConfiLogger.log("Moving " + attachmentToMove.getFileName() + " to page " + pageToMoveAttachmentTo.getId());
                                        moveAttachment(attachmentToMove, transactionTemplate, pageToMoveAttachmentTo);
                                        ConfiLogger.log("Attachment " + attachmentToMove.getFileName() + " has been moved to page " + pageToMoveAttachmentTo.getId());
                                        event.addEventResult(attachmentsToMove, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not parse the page parameter to pageId (long). Parameter given: " + pageIdAppliedContext);
                                }
                            } catch (IllegalArgumentException e) {
                                event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            }
                        }
                    }
                    if ("Copy Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            final String pageIdRaw = rule.getExtras();
                            String pageIdAppliedContext = ValueFinder.applyContextDataVars(pageIdRaw, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            pageIdAppliedContext = evaluateVelocityTemplate(pageIdAppliedContext, context, true, isDebug);
                            try {
                                ContentEntityObject pageToCopyAttachmentTo = isSelfOrParent(pageIdAppliedContext) ? getSelfOrParent(currentObject, pageIdAppliedContext) : discoverPage(pageIdAppliedContext, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return value;
                                    }
                                });

                                if (pageToCopyAttachmentTo == null) {
                                    pageToCopyAttachmentTo = contentObject;
                                }
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, pageToCopyAttachmentTo)) {
                                    throw new IllegalArgumentException("You cannot copy attachments to a page '" + pageToCopyAttachmentTo.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, pageToCopyAttachmentTo, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot copy attachments to a page' " + pageToCopyAttachmentTo.getTitle() + "'. No permissions to add attachments");
                                }

                                List<Attachment> attachmentsToCopy = new ArrayList<>();
                                discoverAttachments(contentObject, user, fieldDefs, userServiceContext, workingEntry, context, attachmentsToCopy, attachmentIds, isDebug);
                                final String fileFieldName = rule.getAdditionalExtras();
                                List<Attachment> copiedAttachments = new ArrayList<>();
                                for (Attachment attachmentToCopy : attachmentsToCopy) {
                                    Attachment copiedAttachment = copyAttachment(attachmentToCopy, pageToCopyAttachmentTo, true);
                                    if (copiedAttachment != null) {
                                        copiedAttachments.add(copiedAttachment);
                                    }
                                }

                                if (StringUtils.isNotBlank(fileFieldName)) {
                                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fileFieldName);
                                    if (def == null || !def.isFile()) {
                                        throw new IllegalArgumentException("Copy Attachment: Field name should reference a field definition of a type 'file' (or attachment picker) in order to work correctly");
                                    }

                                    RegEntry savedEntry = workingEntry;
                                    for (Attachment attachment : copiedAttachments) {
                                        final String fileName = attachment.getFileName();
                                        Map<String, String[]> params = new HashMap<String, String[]>();
                                        params.put(def.getName(), new String[]{fileName});
                                        params.put(def.getName() + "contentType", new String[]{attachment.getMediaType()});
                                        params.put(def.getName() + "version", new String[]{String.valueOf(attachment.getVersion())});
                                        params.put(def.getName() + "id", new String[]{String.valueOf(attachment.getId())});
                                        params.put(def.getName() + "name", new String[]{attachment.getFileName()});

                                        final String parameterValue = def.getParameterValue(def.getName(), params);
                                        String existingValue = savedEntry.getFieldValue(def.getName());
                                        String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                                        savedEntry.addFieldValue(def.getName(), mergedValue);
                                        saveTheContents(formName, savedEntry, contentObject);
                                        if (event.hasSameEntry(savedEntry)) {
                                            event.updateRegEntry(savedEntry);
                                        }
                                        event.addEventResult(attachment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not parse the page parameter to pageId (long). Parameter given: " + pageIdAppliedContext);
                                }
                            } catch (IllegalArgumentException e) {
                                event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            }
                        }
                    }
                    if ("Create Attachment".equals(rule.getAction())) {
                        try {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                            body = applyConfluenceTemplates(workingEntry, fieldDefs, body, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            boolean evaluateAsVelocity = rule.getExtraContext();
                            if (evaluateAsVelocity) {
                                body = evaluateVelocityTemplate(confiFormsSettingsManager, body, context, true, isDebug);
                            }

                            String fieldName = rule.getTitle();
                            if (!StringUtils.isNotBlank(fieldName)) {
                                throw new IllegalArgumentException("Field name is not configured");
                            }
                            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                            if (def == null || !def.isFile()) {
                                throw new IllegalArgumentException("Create Attachment: Field name should reference a field definition of a type 'file' (or attachment picker) in order to work correctly");
                            }

                            String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                            formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            String[] formNameAndPageId = formAndPage.split(":");

                            if (formNameAndPageId == null || formNameAndPageId.length != 2) {
                                throw new IllegalArgumentException("Form name and it's location must be given in the format formName:pageId. You have it as: " + formAndPage);
                            }
                            final String formNameInRule = formNameAndPageId[0];

                            String storagePageId = formNameAndPageId[1];
                            if ("@self".equals(storagePageId) || "this".equals(storagePageId)) {
                                storagePageId = contentObject.getIdAsString();
                            }
                            if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
                                storagePageId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            if (ValueFinder.hasEntryRef(storagePageId)) {
                                storagePageId = ValueFinder.applyContextDataVars(storagePageId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }
                            AbstractPage formStoragePage = pageManager.getAbstractPage(parsePageIdParam(storagePageId));
                            if (formStoragePage == null) {
                                throw new IllegalArgumentException("Page could not be found by pageId = " + storagePageId);
                            }

                            if (formStoragePage.getId() != contentObject.getId()) bypassAttachmentCreatePermission = false; /*Permission check is bypassed only for this page*/

                            if (!bypassAttachmentCreatePermission) {
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, formStoragePage)) {
                                    throw new IllegalArgumentException("You cannot attach a file to a page'" + formStoragePage.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, formStoragePage, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot create and attach a file to a page '" + formStoragePage.getTitle() + "'. No permissions to add attachment.");
                                }
                            }
                            RegEntry savedEntry = workingEntry;
                            final String fileName = StringUtils.isBlank(rule.getExtras()) ? System.currentTimeMillis() + ".txt" : ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, true, userServiceContext);
                            Map<String, String[]> params = new HashMap<String, String[]>();
                            params.put(def.getName(), new String[]{fileName});

                            workingEntry.addFieldValue("_iftttBodyPrepared", body);
                            Attachment a = createAttachment(formStoragePage, body, fileName, rule.getAdditionalExtras());
                            if (a != null) {
                                params.put(def.getName() + "contentType", new String[]{a.getMediaType()});
                                params.put(def.getName() + "version", new String[]{String.valueOf(a.getVersion())});
                                params.put(def.getName() + "id", new String[]{String.valueOf(a.getId())});
                                params.put(def.getName() + "name", new String[]{a.getFileName()});
                                event.addEventResult(a, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                            final String parameterValue = def.getParameterValue(def.getName(), params);
                            String existingValue = savedEntry.getFieldValue(def.getName());
                            String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                            savedEntry.addFieldValue(def.getName(), mergedValue);
                            saveTheContents(formNameInRule, savedEntry, formStoragePage);

                            if (event.hasSameEntry(savedEntry)) {
                                event.updateRegEntry(savedEntry);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not create attachment, " + e.getMessage(), e);
                            event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Synchronize smart field references".equals(rule.getAction())) {
                        try {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            String sourceFieldName = rule.getTitle();
                            String targetFieldName = rule.getExtras();
                            if (StringUtils.isBlank(sourceFieldName)) {
                                throw new IllegalArgumentException("Parameter 'Field in the current form' cannot be blank");
                            }
                            if (StringUtils.isBlank(targetFieldName)) {
                                throw new IllegalArgumentException("Parameter 'Field in the target form' cannot be blank");
                            }
                            /*Checking source*/
                            RegEntryDef sourceDef = RegEntryDef.findDefinition(fieldDefs, sourceFieldName);
                            if (sourceDef == null) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(sourceFieldName) + "' was not found");
                            }
                            if (!sourceDef.isSmartDef()) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(sourceFieldName) + "' must be a smart field");
                            }
                            String formAndPageId = ValueFinder.applyContextDataVars(rule.getWho(), workingEntry, user, fieldDefs, false, false, userServiceContext);

                            String[] targetFormNameAndPageId = formAndPageId.split(":");
                            String pId = (targetFormNameAndPageId.length == 1 || "this".equals(targetFormNameAndPageId[1]) || "@self".equals(targetFormNameAndPageId[1])) ? contentObject.getIdAsString() : targetFormNameAndPageId[1];
                            if (targetFormNameAndPageId.length > 1 && "@parent".equals(targetFormNameAndPageId[1])) {
                                pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            if (ValueFinder.hasEntryRef(pId)) {
                                pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }
                            String targetFormAndPageIdParam = targetFormNameAndPageId[0] + ":" + pId;

                            targetFormAndPageIdParam = evaluateVelocityTemplate(targetFormAndPageIdParam, context, true, isDebug);
                            targetFormAndPageIdParam = ValueFinder.applyContextDataVars(targetFormAndPageIdParam, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            String targetForm = targetFormAndPageIdParam.split(":")[0];
                            String targetPageId = targetFormAndPageIdParam.split(":")[1];

                            AbstractPage targetPage = pageManager.getAbstractPage(parsePageIdParam(targetPageId));
                            if (targetPage == null) {
                                throw new IllegalArgumentException("Could not find target form '" + GeneralUtils.xssSafe(formAndPageId) + "' to synchronize with '");
                            }

                            /*Checking target*/
                            RegEntryValueReference smartDefRef = sourceDef.getSmartDefRef();
                            if (!targetForm.equals(smartDefRef.getFormName())) {
                                throw new IllegalArgumentException("The field in the target form should be in the same form that the source field is referencing");
                            }

                            final boolean stopEventsPropagation = rule.getExtraContext();
                            rule.getExtraContext2();
                            rule.getExtraContext3();

                            RegEntry contextAwareEntry = ValueFinder.createCopyWithContext(workingEntry, userServiceContext);

                            List<RegEntryDef> targetDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(targetPage.toPageContext()), targetForm, targetPage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = findAll(targetPage, targetForm).getEntries();

                            boolean isAdminOrSuperUser = MacroUtils.isWithSuperRights(targetPage, targetForm, userServiceContext);

                            Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", targetPage.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(targetPage.toPageContext()), macroLibraryMacros, userServiceContext);

                            final boolean showOnlyOwnRecords = Boolean.valueOf(MacroUtils.getConfiFormParameter(macroDefinitions, targetForm, "showOnlyOwnRecords"));

                            if (!isAdminOrSuperUser && showOnlyOwnRecords) {
                                entries = userServiceContext.getStorageManager().filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                            }

                            final Object originalFieldValue = sourceDef.getOriginalFieldValue(contextAwareEntry.getFieldValue(sourceFieldName));

                            ValuesList sourceValues = originalFieldValue instanceof ValuesList ? (ValuesList)originalFieldValue : IdLabelPair.create(originalFieldValue == null ? "" : originalFieldValue.toString());

                            final Object previousOriginalFieldValue = sourceDef.getOriginalFieldValue(((WorkingCopyRegEntry) contextAwareEntry).getPreviousState().getFieldValue(sourceFieldName));

                            ValuesList previousSourceValues = previousOriginalFieldValue instanceof ValuesList ? (ValuesList)previousOriginalFieldValue : IdLabelPair.create(previousOriginalFieldValue == null ? "" : previousOriginalFieldValue.toString());

                            final String sourceIdToSync = contextAwareEntry.getId();

                            RegEntryDef targetDef = RegEntryDef.findDefinition(targetDefs, targetFieldName);
                            if (targetDef == null) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(targetFieldName) + "' was not found");
                            }
                            if (!targetDef.isSmartDef()) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(targetFieldName) + "' must be a smart field");
                            }
                            for (int i = 0; i < entries.size(); i++) {
                                RegEntry regEntry = entries.get(i);

                                final Object targetOriginalValue = targetDef.getOriginalFieldValue(regEntry.getFieldValue(targetFieldName));
                                ValuesList targetValues = targetOriginalValue instanceof ValuesList ? (ValuesList)targetOriginalValue : IdLabelPair.create(targetOriginalValue == null ? "" : targetOriginalValue.toString());

                                String existingStorage = regEntry.getFieldValue(targetFieldName);

                                /*Synchronizing to side A*/
                                if (sourceValues.hasValue(regEntry.getId()) && !targetValues.hasValue(sourceIdToSync)) {
                                    regEntry.addFieldValue(targetFieldName, targetDef.isMultiSelect() ? ((MultiValueSupportRegEntryDef) targetDef).merge(existingStorage, sourceIdToSync) : sourceIdToSync);
                                    createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, regEntry, regEntry, rule,
                                            targetFormAndPageIdParam.split(":"), "", false, "", stopEventsPropagation, false, isDebug, start);
                                    entries.set(i, confiFormsStorageService.loadById(contentObject, targetForm, regEntry.getId())); /*Let's re-read the entry*/
                                } else if (!sourceValues.hasValue(regEntry.getId()) && previousSourceValues.hasValue(regEntry.getId()) || (event.isDeletion() && targetValues.hasValue(sourceIdToSync))) {
                                    /* removing from side A*/
                                    regEntry.addFieldValue(targetFieldName, targetDef.isMultiSelect() ? ((MultiValueSupportRegEntryDef) targetDef).remove(existingStorage, sourceIdToSync) : "");
                                    createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, regEntry, regEntry, rule,
                                            targetFormAndPageIdParam.split(":"), "", false, "", stopEventsPropagation, false, isDebug, start);
                                    entries.set(i, confiFormsStorageService.loadById(contentObject, targetForm, regEntry.getId())); /*Let's re-read the entry*/
                                }
                            }

                            event.addEventResult(removeRestrictedFields(workingEntry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            ConfiLogger.log("Could not synchronize field values, " + e.getMessage(), e);
                            event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                }
                if (ConfiLogger.isDebugEnabled()) {
                    ConfiLogger.log("Executed rule " + rule + " on form: '" + formName + "'");
                }
            }
        }
        if (!permissionsHolderMap.isEmpty()) {
            final PagePermissionsActionHelper permissionsHelper = new PagePermissionsActionHelper(user, getUserAccessor());
            for (Map.Entry<Long, PermissionsHolder> holderEntry : permissionsHolderMap.entrySet()) {
                Long pageId = holderEntry.getKey();
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null) {

                    PermissionsHolder permissionsHolder = holderEntry.getValue();
                    final List<ContentPermission> viewPermissions = permissionsHelper.createPermissions("View", permissionsHolder.getViewPermissionsGroups(), permissionsHolder.getViewPermissionsUser());

                    final List<ContentPermission> editPermissions = permissionsHelper.createPermissions("Edit", permissionsHolder.getEditPermissionsGroup(), permissionsHolder.getEditPermissionsUser());

                    if (permissionsHolder.isSkipCurrentUserForEdit() && !AuthenticatedUserThreadLocal.isAnonymousUser()) {
                        editPermissions.removeIf((permission -> (permission.isUserPermission() && permission.getUserSubject() != null && permission.getUserSubject().equals(AuthenticatedUserThreadLocal.get()))));
                    }
                    if (permissionsHolder.isSkipCurrentUserForView() && !AuthenticatedUserThreadLocal.isAnonymousUser()) {
                        viewPermissions.removeIf((permission -> (permission.isUserPermission() && permission.getUserSubject() != null && permission.getUserSubject().equals(AuthenticatedUserThreadLocal.get()))));
                    }

                    contentPermissionManager.setContentPermissions(ImmutableMap.of("View", viewPermissions, "Edit", editPermissions), page);
                }
            }
        }
    }

    /**
     * The entry is changed in place and also returned. Fields the current user is restricted from
     * are dropped, and null inputs are returned as given.
     */
    private RegEntry removeRestrictedFields(RegEntry entry, List<RegEntryDef> fieldDefs)
    {
        if (fieldDefs != null && entry != null)
        {
            for (RegEntryDef def : fieldDefs)
            {
                if (MacroUtils.isRestricted(def.getRestrictionsSettings(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))
                {
                    entry.removeField(def.getName());
                }
            }
        }
        return entry;
    }

    /**
     * The values are deduplicated in their original order before the value is removed.
     * ["a","b","a"] without "b" gives ["a"].
     */
    private String[] removeValue(ValuesList values, String value)
    {
        Set<String> removed = new LinkedHashSet<String>(Arrays.asList(values.getValues()));
        removed.remove(value);
        return removed.toArray(new String[removed.size()]);
    }

    /**
     * Appends the value without deduplication, so an existing value can appear twice.
     */
    private String[] createValuesArray(ValuesList values, String value)
    {
        List<String> merged = new ArrayList<String>(Arrays.asList(values.getValues()));
        merged.add(value);
        return merged.toArray(new String[merged.size()]);
    }

    private  void copyPage(final ContentEntityObject contentObject, final ContentEntityObject currentObject, final ConfluenceUser user,
            final List<RegEntryDef> fieldDefs, final IFTTTEvent event, final IFTTTRule rule, final Page templatePage,
            final WorkingCopyRegEntry workingEntry, final UserServiceContext userServiceContext,
            final Map<String, Object> context, final boolean isDebug, final long start)
    {
        final User currentUser = AuthenticatedUserThreadLocal.getUser();
        if (!permissionManager.hasPermission(currentUser, Permission.VIEW, templatePage))
        {
            throw new IllegalArgumentException("You cannot copy a page '" + templatePage.getTitle() + "'. No view permissions on the page.");
        }
        AbstractPage parentPage = (AbstractPage) contentObject;
        try
        {
            String parentPageTitlePattern = rule.getExtras();
            parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
            // Try the page lookup with the context-aware resolver first. If nothing matches, retry
            // below with the raw pattern, so a title that only matches unevaluated still resolves.
            AbstractPage page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                    discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(),
                            value -> ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true));

            // The second lookup passes no callback, so the pattern is matched as given. If both
            // lookups fail, the form's own page stays the parent.
            if (page == null)
            {
                page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                        discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(), null);
            }

            if (page != null)
            {
                parentPage = page;
            }

            // When this flag is set, the template body is copied verbatim and no template,
            // Velocity or field-variable evaluation runs.
            final boolean dontEvaluate = rule.getExtraContext2();
            final AbstractPage finalParentPage = parentPage;
            PageCopyOptions pageCopyOptions = PageCopyOptions.builder().withUser(user)
                    .withCopyLabel(true)
                    .withProgressMeter(new LogProgressMeterWrapper(new ProgressMeter()))
                    .withCopyAttachment(true)
                    .withCopyPermission(true)
                    .withContentProperty(true)
                    .withPageContentTranformer((content, oldPage, newPage) -> {
                                // If body evaluation fails for a page, that page is still copied
                                // with its original content, so one bad template does not abort a
                                // deep copy.
                                try
                                {
                                    return dontEvaluate ? content : preparePageBody(content, finalParentPage, contentObject, workingEntry, context, user, fieldDefs, userServiceContext).getPageBody();
                                }
                                catch (Exception e)
                                {
                                    return content;
                                }
                            }
                    )
                    .withNameConflictResolver(new PageNameConflictResolver()
                    {
                        @Override
                        public boolean couldProvideNewName()
                        {
                            return true;
                        }

                        @Override
                        public int getMaxRetryNumber()
                        {
                            return 20;
                        }

                        @Override
                        public String resolveConflict(int currentRetryNumber, String originalName)
                        {
                            if (ValueFinder.hasEntryRef(originalName))
                            {
                                // Velocity failures are ignored so that field-variable
                                // substitution still runs on the unevaluated title.
                                try
                                {
                                    originalName = evaluateVelocityTemplate(originalName, context, false, isDebug);
                                }
                                catch (Exception ignored)
                                {
                                }
                                return ValueFinder.applyContextDataVars(originalName, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                            else
                            {
                                return originalName;
                            }
                        }
                    }
                    )
                    .build();

            // With children, the whole tree is deep-copied and the event result records the
            // template page. Without children, one page is built by hand and the result records
            // the new page.
            boolean includeChildren = rule.getExtraContext();
            if (includeChildren)
            {
                pageManager.deepCopyPage(pageCopyOptions, templatePage, (Page) parentPage);
                pageManager.updatePageInAncestorCollections(templatePage, (Page) parentPage);
                event.addEventResult(templatePage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
            else
            {
                // Only the title's field variables are applied here; Velocity is not run on the
                // title in this path.
                String title = templatePage.getTitle();
                title = ValueFinder.applyContextDataVars(title, workingEntry, user, fieldDefs, false, false, userServiceContext);
                Page destPage = preCreateDestPage(parentPage, title);
                destPage.setBodyAsString(dontEvaluate ? templatePage.getBodyAsString() : preparePageBody(templatePage.getBodyAsString(), parentPage, contentObject, workingEntry, context, user, fieldDefs, userServiceContext).getPageBody());
                // The new page is saved before the copy and create events are published, so
                // listeners see persisted content.
                pageManager.saveContentEntity(destPage, new DefaultSaveContext(false, true, false));
                eventPublisher.publish(new PageCopyEvent(("ConfiForms: " + rule.getAction()), templatePage, destPage, AuthenticatedUserThreadLocal.get(), false));

                // A page is only linked as a child, and a create event is only published, when the
                // parent is a Page. A non-page parent still gets the copy event.
                if (parentPage instanceof Page)
                {
                    eventPublisher.publish(new PageCreateEvent(("ConfiForms: " + rule.getAction()), destPage));
                    ((Page) parentPage).addChild(destPage);
                }
                pageManager.saveContentEntity(templatePage, new DefaultSaveContext(true, true, false));
                event.addEventResult(destPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
        }
        catch (Exception e)
        {
            // Silent rules swallow every failure, including lookup and save errors. The rule then
            // adds no event result.
            if (!rule.isSilent())
            {
                throw new IllegalArgumentException("You cannot copy a page " + templatePage.getTitle() + ". " + (e.getMessage() == null ? "Something went wrong..." : e.getMessage()), e);
            }
        }
    }

    /**
     * The page is moved only when the rule has extras naming the target parent. Without extras,
     * this method only checks permissions and does nothing else.
     */
    private void movePage(final AbstractPage contentObject, final ContentEntityObject currentObject, final ConfluenceUser user, final List<RegEntryDef> fieldDefs, final IFTTTEvent event, final IFTTTRule rule, final Page currentPage, final WorkingCopyRegEntry workingEntry, final UserServiceContext userServiceContext, final long start)
    {
        final User currentUser = AuthenticatedUserThreadLocal.getUser();
        if (!permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage))
        {
            throw new IllegalArgumentException("You cannot move a page '" + currentPage.getTitle() + "'. No edit permissions on the page.");
        }
        // This defaults to the current parent, so an unresolvable pattern moves the page under the
        // parent it already has.
        Page parentPage = currentPage.getParent();
        if (rule.hasExtras())
        {
            try
            {
                String parentPageTitlePattern = rule.getExtras();
                parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
                AbstractPage page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                        discoverPage(parentPageTitlePattern, contentObject.getSpaceKey(), new ContextAwareCallback()
                        {
                            @Override
                            public String applyContextToValue(String value)
                            {
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        });

                if (page != null)
                {
                    parentPage = (Page) page;
                }
                // Titles must be unique within a space, so a cross-space move is refused when the
                // target space already holds a page with this title.
                if (!currentPage.getSpaceKey().equals(parentPage.getSpaceKey()) && pageManager.getPage(parentPage.getSpaceKey(), currentPage.getTitle()) != null)
                {
                    throw new IllegalArgumentException("Page with " + currentPage.getTitle() + " already exists in space '" + parentPage.getSpace().getName() + "'");
                }
                pageManager.movePageAsChild(currentPage, parentPage);
                pageManager.updatePageInAncestorCollections(currentPage, parentPage);
                event.addEventResult(currentPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
            catch (Exception e)
            {
                if (!rule.isSilent())
                {
                    // Unlike the copy path, the cause is not chained here; only its message is
                    // kept.
                    throw new IllegalArgumentException("You cannot move a page " + currentPage.getTitle() + ". " + (e.getMessage() == null ? "Something went wrong..." : e.getMessage()));
                }
            }
        }
    }

    private AbstractPage getSelfOrParent(ContentEntityObject currentObject, String pageToUseForAction)
    {
        if (currentObject instanceof AbstractPage)
        {
            if ("@self".equals(pageToUseForAction))
            {
                return (AbstractPage) currentObject;
            }
            if ("@parent".equals(pageToUseForAction) && currentObject instanceof Page)
            {
                return ((Page) currentObject).getParent();
            }
        }
        return null;
    }

    private boolean isSelfOrParent(String pageToUseForAction)
    {
        return ("@self".equals(pageToUseForAction) || "@parent".equals(pageToUseForAction));
    }

    static String constructRequestUrl(String connectionUrl, String serviceUrl)
    {
        if (connectionUrl.endsWith("/") && StringUtils.isNotBlank(serviceUrl) && serviceUrl.startsWith("/")) // join strings
        {
            return connectionUrl.substring(0, connectionUrl.length() - 1) + GeneralUtils.unnullify(serviceUrl);
        }
        else
        {
            return connectionUrl + GeneralUtils.unnullify(serviceUrl);
        }
    }

    /**
     * Does nothing when no holder exists yet for this page id. Holders are only created by
     * fillPermissionsHolder.
     */
    private void setSkipCurrentUser(Map<Long, PermissionsHolder> permissionsHolderMap, final AbstractPage htmlPage, boolean skipCurrentUser, boolean forEdit)
    {
        PermissionsHolder permissionsHolder = permissionsHolderMap.get(htmlPage.getId());
        if (permissionsHolder != null)
        {
            if (forEdit)
            {
                permissionsHolder.setSkipCurrentUserForEdit(skipCurrentUser);
            }
            else
            {
                permissionsHolder.setSkipCurrentUserForView(skipCurrentUser);
            }
        }
    }

    /**
     * The page's existing view and edit restrictions are snapshotted only once per page id. Later
     * rules in the same map then add to or remove from that snapshot instead of reloading the
     * page.
     */
    private void fillPermissionsHolder(Map<Long, PermissionsHolder> permissionsHolderMap, final IFTTTRule rule, final AbstractPage htmlPage, final Collection userParticipating)
    {
        // An empty participant collection leaves the map untouched, so no holder is created for
        // the page.
        if (!userParticipating.isEmpty())
        {
            if (!permissionsHolderMap.containsKey(htmlPage.getId()))
            {
                PermissionsHolder permissionsHolder = new PermissionsHolder();
                String[] permissionTypes = new String[] {ContentPermission.VIEW_PERMISSION, ContentPermission.EDIT_PERMISSION};
                for (String permissionType : permissionTypes)
                {
                    ContentPermissionSet contentPermissionSet = htmlPage.getContentPermissionSet(permissionType);
                    if (contentPermissionSet != null)
                    {
                        permissionsHolder.addGroupPermissions(permissionType, contentPermissionSet.getGroupNames());
                        permissionsHolder.addUserPermissions(permissionType, contentPermissionSet.getUserNames());
                    }
                }
                permissionsHolderMap.put(htmlPage.getId(), permissionsHolder);
            }

            PermissionsHolder permissionsHolder = permissionsHolderMap.get(htmlPage.getId());
            if (permissionsHolder != null)
            {
                for (Object userOrGroup : userParticipating)
                {
                    if (userOrGroup instanceof User)
                    {
                        if ("Restrict Page View".equals(rule.getAction()))
                        {
                            permissionsHolder.addUserPermission(ContentPermission.VIEW_PERMISSION, ((User) userOrGroup).getName());
                        }
                        // "Create Page" also grants edit, so participants can edit the page
                        // created for them.
                        if ("Restrict Page Edit".equals(rule.getAction()) || "Create Page".equals(rule.getAction()))
                        {
                            permissionsHolder.addUserPermission(ContentPermission.EDIT_PERMISSION, ((User) userOrGroup).getName());
                        }
                        if ("Remove Page View Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeUserPermission(ContentPermission.VIEW_PERMISSION, ((User) userOrGroup).getName());
                        }
                        if ("Remove Page Edit Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeUserPermission(ContentPermission.EDIT_PERMISSION, ((User) userOrGroup).getName());
                        }
                    }
                    // An object that is neither a User nor a Group is ignored.
                    if (userOrGroup instanceof Group)
                    {
                        if ("Restrict Page View".equals(rule.getAction()))
                        {
                            permissionsHolder.addGroupPermission(ContentPermission.VIEW_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Restrict Page Edit".equals(rule.getAction()) || "Create Page".equals(rule.getAction()))
                        {
                            permissionsHolder.addGroupPermission(ContentPermission.EDIT_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Remove Page View Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeGroupPermission(ContentPermission.VIEW_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Remove Page Edit Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeGroupPermission(ContentPermission.EDIT_PERMISSION, ((Group) userOrGroup).getName());
                        }
                    }
                }
            }
        }
    }

    private boolean isRestrictionManagingRule(final IFTTTRule rule)
    {
        return "Restrict Page View".equals(rule.getAction())
                || "Restrict Page Edit".equals(rule.getAction())
                || "Remove Page View Restrictions".equals(rule.getAction())
                || "Remove Page Edit Restrictions".equals(rule.getAction());
    }

    /**
     * This rethrows as IllegalArgumentException with the raw input in the message, so callers
     * handle a single exception type for bad input.
     */
    private long parsePageIdParam(String pId)
    {
        try
        {
            return Long.parseLong(pId);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Could not parse given '" + pId + "' as page ID parameter");
        }
    }

    /**
     * The setting is in seconds and is returned in milliseconds: 30 becomes 30000. Without a
     * settings manager, the default is 30000 ms.
     */
    private int getConnectionTimeout()
    {
        return (confiFormsSettingsManager != null) ? confiFormsSettingsManager.getConnectionTimeout()*1000 : 30000;
    }

    /**
     * The order matters. Named templates are expanded first. Then link placeholders become a link
     * to the form page. Then Velocity runs, then field variables. Raw templates are expanded last,
     * so variables inside them are already resolved.
     */
    private PageBodyHolder preparePageBody(String body, AbstractPage parentPage,
                                           ContentEntityObject contentObject,
                                           WorkingCopyRegEntry workingEntry,
                                           Map<String, Object> context,
                                           ConfluenceUser user,
                                           List<RegEntryDef> fieldDefs,
                                           UserServiceContext userServiceContext) throws Exception
    {
        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
        String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey()
                + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
        final boolean isInDifferentSpace = !((AbstractPage) contentObject).getSpaceKey().equals(parentPage.getSpaceKey());
        body = StorageManager.replacePageRefParam(spaceManager, pageManager, body, formPageLink, isInDifferentSpace, ((AbstractPage) contentObject).getSpaceKey());
        // The three spellings of an empty link are all replaced with the same link to the form
        // page.
        body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
        body = StringUtils.replace(body, "<ac:link/>", formPageLink);
        body = StringUtils.replace(body, "<ac:link />", formPageLink);

        // Velocity Evaluation
        body = evaluateVelocityTemplate(body, context, false, false);
        ConfiLogger.log("Body after the evaluation = " + body);

        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
        TemplateNamesExtractor rawTemplateExtractor = TemplateNamesExtractor.createRawTemplateExtractor();
        pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, parentPage.getSpace(), user, userServiceContext, rawTemplateExtractor);
        // The holder's flag is true only when no raw template names remain after expansion.
        List<String> templates = rawTemplateExtractor.extractTemplateNames(pageBody);

        return PageBodyHolder.create(pageBody, templates.isEmpty());
    }

    private Page preCreateDestPage(AbstractPage sourcePage, String title)
    {
        Page destPage = new Page();
        destPage.setTitle(title);
        destPage.setCreationDate(new Date());
        destPage.setLastModificationDate(new Date());
        destPage.setSpace(spaceManager.getSpace(sourcePage.getSpace().getKey()));
        if (sourcePage instanceof Page)
        {
            destPage.setParentPage((Page) sourcePage);
        }
        // The ancestors list always has exactly one element, the source page, even when it is not
        // a Page.
        destPage.setAncestors(new ArrayList<AbstractPage>(Collections.nCopies(1, sourcePage)));
        return destPage;
    }

    /**
     * The same next version number is written into the body and set on the page, so the revision
     * text matches the saved version. For example, version 4 becomes 5 in both places.
     */
    private void applyRevision(AbstractPage page, boolean invisibleRevision, String formattingPattern)
    {
        String bodyAsString = page.getBodyAsString();
        int pageVersion = page.getVersion();
        final ApplyRevisionHelper applyRevisionHelper = new ApplyRevisionHelper(bodyAsString);
        String storageWithRevision = applyRevisionHelper.applyRevision(new Date(), formattingPattern, pageVersion + 1, invisibleRevision);
        page.setBodyAsString(storageWithRevision);
        page.setVersion(pageVersion + 1);
        pageManager.saveContentEntity(page, new DefaultSaveContext(false, true, false));
    }

    private void sendConfluenceEvent(String formName, long pageId, List<IFTTTEvent> events)
    {
        if (events != null && eventPublisher != null)
        {
            for (IFTTTEvent event : events)
            {
                eventPublisher.publish(event.toConfluenceEvent(formName, pageId));
            }
        }
    }

    /**
     * Returns the instance stored in the set that equals the given permission, or null. Removal
     * then uses the stored object rather than the caller's copy.
     */
    private ContentPermission findPermissionToRemove(final ContentPermissionSet contentPermissionSet, final ContentPermission permission)
    {
        for(ContentPermission contentPermission: contentPermissionSet)
        {
            if(contentPermission.equals(permission))
            {
                return contentPermission;
            }
        }
        return null;
    }

    /**
     * This counts the rule against the per-request limit held in a thread local.
     */
    private void logRuleExecution(IFTTTRule rule, final int maxIFTTTRulesPerRequest)
    {
        RuleExecutingCounterThreadLocal.increment(rule, maxIFTTTRulesPerRequest);
    }

    /**
     * Exposes the entry and its field definitions as "entry" and "entryDefs" to macros rendered
     * with this conversion context. Existing keys with those names are overwritten.
     */
    private void prepareParamsWithEntry(List<RegEntryDef> fieldDefs, IFTTTEvent event, WorkingCopyRegEntry workingEntry, DefaultConversionContext conversionContext)
    {
        Map<Object, Object> pageParams = (Map<Object, Object>) conversionContext.getPageContext().getParams();
        pageParams.put("entry", workingEntry);
        pageParams.put("entryDefs", fieldDefs);
    }

    private String processWatchersAndContributors(final String value, final ContentEntityObject contentObject) {
        String ready = value;
        StringBuilder userList = new StringBuilder();
        // "[watchers]" is replaced by a comma-separated list of the names of active users watching
        // the content. Notifications whose receiver is missing or inactive are skipped.
        if (StringUtils.isNotBlank(value) && value.contains("[watchers]")) {
            List<Notification> notifications =  notificationManager.getNotificationsByContent(contentObject);
            for (Notification notification : notifications) {
                if (isUserExistsAndIsActive(notification.getReceiver())) {
                    if (userList.length() > 0) {
                        userList.append(",");
                    }

                    userList.append(notification.getReceiver().getName());
                }
            }

            // This replacement works on the original value. The contributors step below then
            // builds on its result, so both placeholders can be expanded in the same string.
            ready = StringUtils.replace(value, "[watchers]", userList.toString());
        }

        if (StringUtils.isNotBlank(value) && value.contains("[contributors]")) {
            // The builder is reused, so it is cleared so that watcher names do not leak into the
            // contributors list.
            userList.delete(0, userList.length());
            Set<ConfluenceUser> contributors = getContributors(contentObject);
            for (ConfluenceUser confluenceUser : contributors) {
                if (isUserExistsAndIsActive(confluenceUser) && StringUtils.isNotBlank(confluenceUser.getName())) {
                    if (userList.length() > 0) {
                        userList.append(",");
                    }

                    userList.append(confluenceUser.getName());
                }
            }

            // If no active users are found, the placeholder is replaced with an empty string
            // rather than left in place.
            ready = StringUtils.replace(ready, "[contributors]", userList.toString());
        }

        return ready;
    }

    /**
     * Only these two exception types carry an authorisation URI. Any other exception, or a missing
     * URI, yields an empty string, so callers can append the result unconditionally.
     */
    private String getAuthLink(Exception e) {
        URI authUri = null;

        if (e instanceof CredentialsRequiredException) {
            authUri = ((CredentialsRequiredException) e).getAuthorisationURI();
        }

        if (e instanceof JiraConnectionManager.JiraStorageException) {
            authUri = ((JiraConnectionManager.JiraStorageException) e).getAuthURI();
        }

        if (authUri != null) {
            return "<div class=\"jira-oauth-message-marker\">\n" +
                "  <div class=\"aui-message-container\">\n" +
                "    <div class=\"aui-message info\">\n" +
                "      <span><a class=\"static-oauth-init\" href=\"" + authUri + "\">Authenticate</a> to complete the configuration</span>\n" +
                "      <span class=\"aui-icon icon-info\"></span>\n" +
                "    </div>\n" +
                "  </div>\n" +
                "</div>";
        }

        return "";
    }

    private void discoverAttachments(ContentEntityObject contentPage, ConfluenceUser user,
                                     List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, WorkingCopyRegEntry workingEntry,
                                     Map<String, Object> context, List<Attachment> foundAttachments,
                                     String attachmentIds, boolean isDebug) {
        // The id list is expanded in two stages, form data variables first and then the Velocity
        // template, before it is split on commas. Because of that, a template can produce several
        // ids.
        if (StringUtils.isNotBlank(attachmentIds)) {
            attachmentIds = ValueFinder.applyContextDataVars(attachmentIds, workingEntry, user, fieldDefs,
                false, true, userServiceContext);
            attachmentIds = evaluateVelocityTemplate(attachmentIds, context, true, isDebug);
            if (StringUtils.isNotBlank(attachmentIds)) {
                String[] attachmentIdsArray = attachmentIds.split(",");
                for (String attachmentId : attachmentIdsArray) {
                    // Entries that are blank or not numeric are skipped silently. Only ids that
                    // parse as numbers but point to an attachment that cannot be reached fail the
                    // whole call, and attachments already added stay in foundAttachments.
                    if (StringUtils.isNotBlank(attachmentId) && GeneralUtils.isLongNumber(attachmentId.trim())) {
                        try {
                            long attachmentIdToMove = NumberUtils.toLong(attachmentId.trim());
                            Attachment attachment =
                                GeneralUtils.getAttachment(attachmentManager, attachmentIdToMove);

                            if (!hasAccessToContainer(contentPage, user, attachment)) {
                                // A missing attachment and a denied one share a single message, so
                                // the caller cannot tell them apart.
                                throw new IllegalArgumentException("Attachment by ID = '" + attachmentId + "' was not found or you dont have access");
                            }

                            foundAttachments.add(attachment);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Attachment ID = '" + attachmentId
                                + "' was given in a wrong format (must be numeric and a valid attachment ID)");
                        }
                    }
                }
            }
        }
    }

    private void discoverPages(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext,
                               WorkingCopyRegEntry workingEntry, Map<String, Object> context, List<Page> foundPages,
                               String pageIds, Permission permission, boolean isDebug) {
        if (StringUtils.isNotBlank(pageIds)) {
            pageIds = ValueFinder.applyContextDataVars(pageIds, workingEntry, user, fieldDefs,
                false, true, userServiceContext);
            pageIds = evaluateVelocityTemplate(pageIds, context, true, isDebug);
            if (StringUtils.isNotBlank(pageIds)) {
                String[] pageIdsArray = pageIds.split(",");
                for (String pId : pageIdsArray) {
                    if (StringUtils.isNotBlank(pId) && GeneralUtils.isLongNumber(pId.trim())) {
                        try {
                            long pageId = NumberUtils.toLong(pId.trim());
                            Page page = pageManager.getPage(pageId);

                            // A numeric id with no matching page is skipped silently, unlike the
                            // attachment lookup, where a missing attachment throws.
                            if (page != null) {
                                if (!hasAccessToPage(page, user, permission)) {
                                    throw new IllegalArgumentException("Page by ID = '" + pId + "' was not found or you dont have access");
                                }

                                foundPages.add(page);
                            }
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Page ID = '" + pId
                                    + "' was given in a wrong format (must be numeric and a valid page ID)");
                        }
                    }
                }
            }
        }
    }

    private boolean hasAccessToContainer(ContentEntityObject contentPage, ConfluenceUser currentUser, Attachment attachment) {
        // Attachments on the same content as contentPage are accepted without a permission check.
        // Any other attachment needs VIEW permission on its own container. A missing attachment or
        // container always fails.
        return attachment != null && attachment.getContainer() != null && ( // Container is available,
            (contentPage != null && contentPage.getId() == attachment.getContainer().getId()) || // and if it's the same page, then there is permissions
                permissionManager.hasPermission(
                    currentUser,
                    Permission.VIEW,
                    attachment.getContainer()
                ) // OR we need to check if current user has VIEW permissions
        );
    }

    private boolean hasAccessToPage(ContentEntityObject page, ConfluenceUser currentUser, Permission permission) {
        return (page != null && permissionManager.hasPermission(currentUser, permission, page));
    }

    private String toEmailsList(final Collection<Participant> notif) {
        StringBuilder emails = new StringBuilder();
        for (Participant participant : notif) {
            if (emails.length() > 0) {
                emails.append(", ");
            }

            // Emails are joined with ", ". A participant without an email contributes the text
            // "null".
            emails.append(participant.getConfluenceUser().getEmail());
        }

        return emails.toString();
    }

    public AbstractPage discoverPage(String pageTitle, String defaultSpaceKey, ContextAwareCallback callback) {
        Page htmlPage = null;
        try {
            // The title is split at the first colon only, so "KEY:Title:part" gives the space
            // "KEY" and the title "Title:part". With no colon, the default space key is used.
            int pos = pageTitle.indexOf(":");
            String spaceKey = defaultSpaceKey;
            String pt = pageTitle;

            if (pos > -1) {
                spaceKey = pageTitle.substring(0, pos);
                pt = pageTitle.substring(pos + 1);
            }

            if (callback != null) {
                spaceKey = callback.applyContextToValue(spaceKey);
                pt = callback.applyContextToValue(pt);
            }

            // Find the page by space key and title
            Page page = findPage(spaceKey, pt, false);
            if (page != null) {
                htmlPage = page;
                return htmlPage;
            }

            // Try to find page by pageId, if pageId wasn't found, then lets try find it with blog post
            pt = callback != null ? callback.applyContextToValue(pageTitle) : pageTitle;

            // Long.valueOf throws on non-numeric text. The catch below turns that into a null
            // result, so an unresolved title never raises an error.
            long pageId = Long.valueOf(pt);
            if (pageId <= 0) {
                return htmlPage;
            }

            page = pageManager.getPage(pageId);
            if (page != null) {
                htmlPage = page;
                return htmlPage;
            }

            // A numeric id that is not a page is tried as a blog post id, which is why the return
            // type is AbstractPage.
            return findBlogPost(pt);
        } catch (Exception e) {
            // No pageId found
        }

        return htmlPage;
    }

    private BlogPost findBlogPost(String pageTitleOrPageId) {
        try {
            return pageManager.getBlogPost(Long.parseLong(pageTitleOrPageId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Page findPage(String spaceKey, String pageTitleOrPageId, boolean useHomePage) {
        try {
            if (StringUtils.isBlank(pageTitleOrPageId) && StringUtils.isNotBlank(spaceKey)) {
                Space space = spaceManager.getSpace(spaceKey);
                // The space home page is used only when the title is blank and useHomePage is set.
                // discoverPage always passes false, so a blank title there never resolves to a
                // home page.
                if (space != null && space.getHomePage() != null && useHomePage) {
                    return space.getHomePage();
                }
            }

            // NumberUtils.isNumber also accepts forms such as "1.5" or "0x1F" that Long.parseLong
            // rejects. Those land in the NumberFormatException handler, which repeats the title
            // lookups below.
            if (NumberUtils.isNumber(pageTitleOrPageId)) {
                return pageManager.getPage(Long.parseLong(pageTitleOrPageId));
            }

            if (StringUtils.isNotBlank(spaceKey)) {
                Page page = pageManager.getPage(spaceKey, pageTitleOrPageId);
                if (page != null) {
                    return page;
                }
            }

            // "KEY:Title" text is resolved only when it splits into exactly two parts, so a title
            // that itself contains a colon is not found this way.
            String[] spaceKeyAndPageTitle = pageTitleOrPageId.split(":");
            if (spaceKeyAndPageTitle.length != 2) {
                return null;
            }

            return pageManager.getPage(spaceKeyAndPageTitle[0], spaceKeyAndPageTitle[1]);
        } catch (NumberFormatException e) {
            if (StringUtils.isNotBlank(spaceKey)) {
                Page page = pageManager.getPage(spaceKey, pageTitleOrPageId);
                if (page != null) {
                    return page;
                }
            }

            String[] spaceKeyAndPageTitle = pageTitleOrPageId.split(":");
            if (spaceKeyAndPageTitle.length == 2) {
                return pageManager.getPage(spaceKeyAndPageTitle[0], spaceKeyAndPageTitle[1]);
            }

            return null;
        }
    }

    private void copyToDB(String sql, String dbConfigId, List<Object> activeParams) {
        if (StringUtils.isNotBlank(dbConfigId) && StringUtils.isNotBlank(sql)) {
            try {
                DBConfig config = loadDbConfig(dbConfigId);
                if (config != null) {
                    if (config.hasQuery()) {
                        throw new IllegalArgumentException("This database configuration has a pre-defined query and cannot be used here. Configuration must be without a pre-defined query");
                    }

                    Connection connection = null;
                    PreparedStatement ps = null;
                    try {
                        connection = DBConnectionFactory.getConnection(config);
                        ConfiLogger.log("Executing the sql => " + sql);

                        // Any SQL containing "call " anywhere, case-insensitive, takes the
                        // callable path, not only the "{call ...}" escape form. This path fills
                        // parameters in list order with no type lookup, and a null value is sent
                        // as an empty string instead of SQL NULL.
                        if ((sql.toLowerCase().trim().startsWith("{call ") && sql.toLowerCase().trim().endsWith("}")) || sql.toLowerCase().contains("call ")) {
                            ps = connection.prepareCall(sql);
                            if (activeParams != null && !activeParams.isEmpty()) {
                                for (int j = 0; j < activeParams.size(); j++) {
                                    Object value = activeParams.get(j);
                                    ps.setObject(j + 1, value == null ? "" : value);
                                }
                            }

                            ps.execute();
                        } else {
                            ps = connection.prepareStatement(sql);
                            if (activeParams != null && !activeParams.isEmpty()) {
                                ParameterMetaData parameterMetaData = ps.getParameterMetaData();
                                // The loop is bounded by the statement's placeholder count, not
                                // the list size. If activeParams has fewer items than there are
                                // placeholders, get(j) throws, and that failure is rethrown below
                                // as an IllegalArgumentException.
                                for (int j = 0; j < ps.getParameterMetaData().getParameterCount(); j++) {
                                    Object value = activeParams.get(j);
                                    int parameterType = parameterMetaData.getParameterType(j + 1);
                                    // A null or blank value becomes a typed SQL NULL, using the
                                    // type the driver reports for that placeholder.
                                    if (value == null || StringUtils.isBlank(value.toString())) {
                                        ps.setNull(j + 1, parameterType);
                                    } else {
                                        JDBCType jdbcType = JDBCType.valueOf(parameterType);
                                        if (JDBCType.DATE.equals(jdbcType)) {
                                            // Date and timestamp parameters are expected as epoch
                                            // milliseconds. A BigDecimal is turned into plain text
                                            // first so that scientific notation still parses. A
                                            // value that will not parse falls back to 0, the
                                            // epoch, rather than failing.
                                            ps.setDate(j + 1, new java.sql.Date(NumberUtils.toLong((value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()), 0)));
                                        } else if (JDBCType.TIMESTAMP.equals(jdbcType) || JDBCType.TIMESTAMP_WITH_TIMEZONE.equals(jdbcType)) {
                                            ps.setTimestamp(j + 1, new Timestamp(NumberUtils.toLong((value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()), 0)));
                                        } else {
                                            ps.setObject(j + 1, value, parameterType);
                                        }
                                    }
                                }
                            }

                            ps.execute();
                        }

                        // Every successful execution stores the current time under the
                        // configuration id, so cached reads tied to that id can tell the database
                        // has changed.
                        if (confiFormsCacheManager != null) {
                            confiFormsCacheManager.addToCache(dbConfigId, String.valueOf(System.currentTimeMillis()));
                        }
                    } finally {
                        // Resources are closed even when execute throws; the statement and
                        // connection may still be null at this point.
                        DBConnector.closeDbResources(null, ps, connection);
                    }
                } else if (loadDbConfig(dbConfigId, true) != null) {
                    throw new IllegalArgumentException("No permissions to access this database connection by given user: " + AuthenticatedUserThreadLocal.get());
                }
            } catch (Exception e) {
                ConfiLogger.log("=====>>> Query (" + sql + ") execution has failed. ", e);
                throw new IllegalArgumentException("Could not execute SQL command: " + sql + "; Error: " + e.getMessage());
            }
        }
    }

    private void createPageLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext,
                                  final IFTTTEvent event, IFTTTRule rule, ContentEntityObject ceo, boolean applyToChildren, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            // Labels may be separated by commas or by spaces, so "a,b c" adds a, b and c. Each
            // label is also applied to the direct children of a page, but not to deeper
            // descendants.
            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        LabelUtil.addLabel(l, labelManager, ceo);

                        if (applyToChildren && ceo instanceof Page) {
                            List<Page> children = ((Page)ceo).getChildren();
                            for (Page childPage : children) {
                                LabelUtil.addLabel(l, labelManager, childPage);
                            }
                        }
                    }
                }
            }
        }
    }

    private void removePageLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule,
                                  ContentEntityObject ceo, boolean applyToChildren, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            // A literal "*" after expansion removes every label on the content. The same labels
            // are also removed from direct children, but labels that exist only on a child are
            // kept.
            if ("*".equals(additionalExtras)) {
                List<Label> pageLabels = ceo.getLabels();
                for (Label label : pageLabels) {
                    labelManager.removeLabel(ceo, label);

                    if (applyToChildren && ceo instanceof Page) {
                        List<Page> children = ((Page)ceo).getChildren();
                        for (Page childPage : children) {
                            labelManager.removeLabel(childPage, label);
                        }
                    }
                }
            } else {
                String[] labels = additionalExtras.split(",");
                for (String label : labels) {
                    if (StringUtils.isNotBlank(label)) {
                        String[] ls = label.trim().split(" ");
                        for (String l : ls) {
                            // Unknown label names are ignored rather than treated as errors.
                            Label label1 = labelManager.getLabel(l);
                            if (label1 != null) {
                                labelManager.removeLabel(ceo, label1);

                                if (applyToChildren && ceo instanceof Page) {
                                    List<Page> children = ((Page)ceo).getChildren();
                                    for (Page childPage : children) {
                                        labelManager.removeLabel(childPage, label1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void createAttachmentLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule, Attachment attachment, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        LabelUtil.addLabel(l, labelManager, attachment);
                    }
                }
            }
        }
    }

    private void removeAttachmentLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule, Attachment attachment, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        Label label1 = labelManager.getLabel(l);
                        if (label1 != null) {
                            labelManager.removeLabel(attachment, label1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves an entry into a form chosen by a rule and returns the saved entry. A null
     * formNameAndPageId means the rule names no target, so the event's own entry is returned
     * unchanged and nothing is saved.
     */
    public RegEntry createEntry(ContentEntityObject contentObject, ConfluenceUser user,
                                List<IFTTTEvent> events, final List<RegEntryDef> fieldDefs,
                                UserServiceContext userServiceContext,
                                IFTTTEvent event, RegEntry entry, final RegEntry sourceEntry,
                                IFTTTRule rule, String[] formNameAndPageId,
                                String paramsToSet, boolean forceMerge,
                                String fieldsPrefix, boolean noEventPropagation,
                                boolean withAttachmentProcessing,
                                final boolean isDebug, long start) throws Exception {
        if (formNameAndPageId == null) {
            return event.getEntry();
        }

        String formNameInRule = formNameAndPageId[0];
        formNameInRule = ValueFinder.applyContextDataVars(formNameInRule, entry, user, fieldDefs, false, true, userServiceContext);

        Map<String, Object> context = StorageManager.initializeContext(userServiceContext, contentObject, user, fieldDefs, event);
        addEventsContexts(context, events);

        // Target page id: the current page when no id is given or it is "this" or "@self". The id
        // may still hold entry references and Velocity markup, resolved in the next steps.
        String pId = (formNameAndPageId.length == 1 ||
                "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1])) ?
                contentObject.getIdAsString() : formNameAndPageId[1];
        // "@parent" resolves to the parent page only for a Page; any other content falls back to
        // its own id. A Page with no parent is not guarded against here.
        if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
            pId = (contentObject instanceof Page) ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
        }
        if (ValueFinder.hasEntryRef(pId)) {
            pId = ValueFinder.applyContextDataVars(pId, entry, user, fieldDefs, false, true, userServiceContext);
        }
        // After Velocity evaluation storagePageId must be a numeric page id, since it is parsed
        // with Long.parseLong below and a non-number throws NumberFormatException.
        final String storagePageId = evaluateVelocityTemplate(pId, context, true, isDebug);

        // Request parameters that the anonymous SaveAction reads back. The value transformer and
        // the merge callback below add comment fields to this same map, so it must exist before
        // them.
        Map parameters = new LinkedHashMap<>();

        SaveAction saveAction = new SaveAction() {
            @Override
            public Map getParameters() {
                return parameters;
            }
        };

        saveAction.setFieldPrefix(fieldsPrefix);

        final Map<String, String> cacheForKeys = new HashMap<>();

        // Reuses the current content object when it is the target, avoiding a second page lookup.
        // The target may be null if no page has that id.
        AbstractPage targetFormPage = contentObject != null && contentObject.getId() == Long.parseLong(storagePageId) ?
                (AbstractPage) contentObject : pageManager.getPage(Long.parseLong(storagePageId));

        if (StringUtils.isNotBlank(paramsToSet)) {
            // Field definitions of the target form, used to recognise comment fields on the
            // target. They are empty when the target page was not found.
            List<RegEntryDef> targetForDefs = targetFormPage == null ? Collections.emptyList() : MacroUtils.findFieldDefs(new DefaultConversionContext(contentObject.toPageContext()), formNameInRule, targetFormPage.getBodyAsString(), userServiceContext);

            UserFromEntry currentUser = AuthenticatedUserThreadLocal.get() == null ? null : lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
            RegEntry regEntry = RegEntry.createFromPreset(paramsToSet, currentUser, new RegEntry.RegEntryValueTransformer() {
                // Each preset value goes through Velocity, then entry references, then Velocity
                // again, so references that produce Velocity markup are also evaluated. Velocity
                // failures are ignored and the value from before that pass is kept.
                @Override
                public String onValue(String fieldName, String fieldValue) {
                    if (StringUtils.isBlank(fieldValue)) {
                        return fieldValue;
                    }
                    try {
                        fieldValue = evaluateVelocityTemplate(fieldValue, context, true, isDebug);
                    } catch (Exception e) {
                    }

                    String prepared = ValueFinder.applyContextDataVars(fieldValue, entry, user, fieldDefs, false, true, userServiceContext, false, true);
                    // Turns the literal text \\n in the prepared value into a carriage return.
                    prepared = prepared != null ? StringUtils.replace(prepared, "\\\\n", "\r") : prepared;

                    try {
                        prepared = evaluateVelocityTemplate(prepared, context, true, isDebug);
                    } catch (Exception e) {
                    }

                    // Ids pass through without the "this" or expression handling below, so an
                    // entry id preset is never replaced or calculated.
                    if ("id".equals(fieldName) || "entryId".equals(fieldName)) {
                        return prepared;
                    } else if ("this".equals(fieldValue) &&
                            RegEntryDef.findDefinition(fieldDefs, fieldName) instanceof UserRegEntryDef) {
                        return user == null ? "" : user.getName();
                    } else if ("this".equals(fieldValue) &&
                            RegEntryDef.findDefinition(fieldDefs, fieldName) instanceof PageRegEntryDef) {
                        return String.valueOf(contentObject != null ? contentObject.getId() : "");
                    }

                    // The parentheses are checked on the raw value, but the prepared value is
                    // calculated. BigDecimal results use toPlainString so that, for example, 1E+3
                    // is written as 1000.
                    if (StringUtils.isNotBlank(fieldValue) &&
                            fieldValue.startsWith("(") && fieldValue.endsWith(")")) {
                        Object calculated = AbstractConfiFormMacro.calculateExpression(null, prepared,
                                entry, "", new ArrayList(), Collections.nCopies(1, entry),
                                fieldDefs, userServiceContext, cacheForKeys);
                        prepared = calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated.toString();
                    } else {
                        RegEntryDef def = RegEntryDef.findDefinition(targetForDefs, fieldName);
                        // Comment fields of the target form are sent as request parameters,
                        // because they are stored through the save request and not as entry
                        // values.
                        if (def instanceof CommentRegEntryDef && StringUtils.isNotBlank(fieldName)) {
                            parameters.put(fieldName, new String[]{prepared});
                        }
                    }

                    return prepared;
                }

                @Override
                public String onField(String fieldName) {
                    if (ValueFinder.hasEntryRef(fieldName)) {
                        return ValueFinder.applyContextDataVars(fieldName, entry, user, fieldDefs, false,
                                true, userServiceContext, false, true);
                    }

                    return fieldName;
                }
            });

            // Preset values are merged into the current entry when forced or when the preset
            // targets the same entry id; otherwise the preset entry alone is saved, for example as
            // a new entry.
            if (forceMerge || (regEntry.getId() != null &&
                    entry.getId() != null &&
                    entry.getId().equals(regEntry.getId()))) {
                // During the merge, comment fields defined on the source form become request
                // parameters and every other field is copied onto the merged entry.
                entry.merge(regEntry, (regEntry1, fieldName, fieldValue) -> {
                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                    if (def instanceof CommentRegEntryDef) {
                        if (StringUtils.isNotBlank(fieldName)) {
                            parameters.put(fieldName, new String[]{fieldValue});
                        }
                    } else {
                        regEntry1.addFieldValue(fieldName, fieldValue);
                    }
                });
                // A copy is handed to SaveAction so that the save does not change the caller's
                // entry object.
                saveAction.presetRegEntry(entry.createCopy());
            } else {
                saveAction.presetRegEntry(regEntry.createCopy());
            }
        } else if (StringUtils.isBlank(paramsToSet)){
            saveAction.presetRegEntry(entry.createCopy());
        }

        // Clears cached results for the target form before saving.
        new ResultCacheableStorageManager(userServiceContext).clearCacheFor(targetFormPage, formNameInRule);

        saveAction.setPage((AbstractPage) contentObject);
        parameters.put("_skipIfParamIsEmpty", new String[]{String.valueOf(true)});
        parameters.put("storagePageId", new String[]{storagePageId});
        parameters.put("registrationFormName", new String[]{formNameInRule});
        parameters.put("noEventPropagation", new String[]{String.valueOf(noEventPropagation)});
        // Cascading is switched on only when the rule's third extra context flag is set.
        parameters.put("noCascading", new String[]{String.valueOf(!rule.getExtraContext3())});
        parameters.put("inlineEdit", new String[]{String.valueOf(true)});
        saveAction.setSkipCounterReset(true);
        // The owner is cleared when the preset sets ownedBy to blank or "[empty]".
        saveAction.setNoOwner(shouldResetOwner(paramsToSet));
        saveAction.setAttachmentManager(attachmentManager);
        saveAction.setFileUploadManager(fileUploadManager);
        saveAction.setWithAttachmentsProcessing(withAttachmentProcessing);
        saveAction.setJiraConnectionManager(jiraConnectionManager);
        saveAction.setFormatSettingsManager(formatSettingsManager);
        saveAction.setLicenseManager(licenseManager);
        saveAction.setPageManager(pageManager);
        saveAction.setStorageManager(this);
        saveAction.setXhtmlUtils(xhtmlUtils);
        saveAction.setPermissionManager(permissionManager);
        saveAction.setUserAccessor(userAccessor);
        saveAction.setSettingsManager(settingsManager);
        saveAction.setUserMacroLibraryManager(userMacroLibraryManager);
        saveAction.setLocaleManager(localeManager);
        saveAction.setLocaleManagerLocal(localeManager);
        saveAction.setTimeZoneManager(timeZoneManager);
        saveAction.setConfiContentPropertyManager(confiContentPropertyManager);
        saveAction.setConfiFormsSettingsManager(confiFormsSettingsManager);
        saveAction.setClusterLockService(clusterLockService);
        saveAction.setTransactionTemplate(transactionTemplate);
        // The rule's second extra context flag skips field restriction and validation checks.
        saveAction.setSkipFieldRestrictionsAndValidationCheck(rule.getExtraContext2());
        saveAction.setI18NBeanFactory(i18NBeanFactory);

        if(i18NBeanFactory != null){
            saveAction.setI18NBean(i18NBeanFactory.getI18NBean());
        }

        // SaveAction is told to take no lock of its own.
        saveAction.setNoLock();

        saveAction.execute();

        // Passes the saved state back to the event only when it saved that same entry, so later
        // rules for this event see the new values.
        if (event.hasSameEntry(saveAction.getRegEntry())) {
            event.updateRegEntry(saveAction.getRegEntry());
        }

        // Silent rules hide save errors; otherwise the errors are thrown as one message.
        if (!rule.isSilent() && saveAction.hasErrors()) {
            throw new IllegalArgumentException(saveAction.getErrorMessagesAsString());
        }

        RegEntry savedEntry = saveAction.getRegEntry();
        // Evaluate the rule body again after the save, to find the file fields it refers to
        String bodyWithFiles = evaluateVelocityTemplate(rule.getBody(), context, false, isDebug);
        String messageBody = ValueFinder.applyContextDataVars(bodyWithFiles, entry, user, fieldDefs, false, false, userServiceContext);
        Set<String> fields = this.parseFields(new DefaultConversionContext(contentObject.toPageContext()), messageBody, userServiceContext, false);

        // check if source entry has file fields. If yes then copy contents to the target entry
        boolean needsSave = false;
        // File fields that the rule body names are copied from the source entry's attachments onto
        // the target form page, then merged into the saved entry's file value.
        AbstractPage formStoragePage = pageManager.getAbstractPage(Long.parseLong(storagePageId));
        for (RegEntryDef def : fieldDefs) {
            if (def.isFile() && fields.contains(def.getName())) {
                Attachment[] attachments = getAttachment(sourceEntry, def);
                // A source entry with no attachments for this field is skipped.
                if (attachments == null) {
                    continue;
                }
                List<Attachment> copiedAttachments = new ArrayList<>();
                for (Attachment attachment : attachments) {
                    Attachment copiedAttachment = copyAttachment(attachment, formStoragePage, true);
                    if (copiedAttachment != null) {
                        copiedAttachments.add(copiedAttachment);
                    }
                }
                for (Attachment savedAttachment : copiedAttachments) {
                    if (savedAttachment != null) {
                        String fileName = savedAttachment.getFileName();
                        Map<String, String[]> params = new HashMap<>();
                        params.put(def.getName(), new String[]{fileName});
                        params.put(def.getName() + "contentType", new String[]{savedAttachment.getMediaType()});
                        params.put(def.getName() + "version", new String[]{String.valueOf(savedAttachment.getVersion())});
                        params.put(def.getName() + "id", new String[]{String.valueOf(savedAttachment.getId())});
                        params.put(def.getName() + "name", new String[]{savedAttachment.getFileName()});
                        // Builds the stored file value from the same parameter names a file upload
                        // would use: name, contentType, version, id and name again.
                        String parameterValue = def.getParameterValue(def.getName(), params);
                        String existingValue = savedEntry.getFieldValue(def.getName());
                        // Merges with the existing value so that files already on the saved entry
                        // are kept alongside the copies.
                        String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                        savedEntry.addFieldValue(def.getName(), mergedValue);
                        needsSave = true;
                    }
                }
            }
        }

        // The entry is written a second time only when attachments were added, because SaveAction
        // has already stored it once.
        if (needsSave) {
            saveTheContents(formNameInRule, savedEntry, formStoragePage);
        }

        return savedEntry;
    }

    /**
     * Keeps, for each file name, only the attachment with the highest version number. Attachments
     * with another version of the same name are removed from the returned list.
     */
    private List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject ceo) {
        Map<String, Integer> fileNameVersion = new HashMap<>();
        List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(ceo);

        for (Attachment attachment : latestVersionsOfAttachments) {
            if (fileNameVersion.containsKey(attachment.getFileName())) {
                Integer version = fileNameVersion.get(attachment.getFileName());

                if (version < attachment.getVersion()) {
                    fileNameVersion.put(attachment.getFileName(), attachment.getVersion());
                }
            } else {
                fileNameVersion.put(attachment.getFileName(), attachment.getVersion());
            }
        }

        for (Iterator<Attachment> iterator = latestVersionsOfAttachments.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            Integer version = fileNameVersion.get(attachment.getFileName());

            if (version != null && attachment.getVersion() != version) {
                iterator.remove();
            }
        }

        return latestVersionsOfAttachments;
    }

    /**
     * True only when the preset sets ownedBy to blank or to the literal "[empty]".
     */
    private boolean shouldResetOwner(String paramsToSet) {
        if (StringUtils.isNotBlank(paramsToSet)) {
            Parameters parameters = Parameters.parse(paramsToSet);

            for (Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
                String fieldName = paramEntry.getKey();
                String value = paramEntry.getValue();
                if ("ownedBy".equals(fieldName) && (StringUtils.isBlank(value) || "[empty]".equals(value))){
                    return true;
                }
            }
        }
        return false;
    }

    private void saveTheContents(String formNameInRule, RegEntry savedEntry, ContentEntityObject formStoragePage) {
        confiFormsStorageService.save(formStoragePage, formNameInRule, savedEntry);
    }

    /**
     * Rewrites the pageTitle parameters in a storage-format body. A parameter holding an empty
     * ac:link is replaced with linkToFormPage. Otherwise, when the body is moved to another space,
     * the link is given spaceKey; in the same space it is copied unchanged.
     */
    public static String replacePageRefParam(SpaceManager spaceManager, PageManager pageManager, String body, String linkToFormPage,
                                             boolean isInDifferentSpace, String spaceKey) {
        StringBuilder prepared = new StringBuilder();
        int start = 0;

        String startTag = "<ac:parameter ac:name=\"pageTitle\">";
        String endTag = "</ac:parameter>";
        int pos;
        while ((pos = body.indexOf(startTag, start)) > -1) {
            int endPos = body.indexOf(endTag, pos);
            // A start tag with no closing tag stops the scan. The rest of the body, from the last
            // copied position on, is then appended unchanged.
            if (endPos == -1) {
                break;
            }

            prepared.append(body, start, pos);
            if (hasToReplaceLink(body.substring(pos, endPos))) {
                prepared.append(startTag).append(linkToFormPage).append(endTag);
                start = endPos + endTag.length();
            } else {
                if (isInDifferentSpace) {
                    prepared.append(startTag).append(patchWithSpaceKey(spaceManager, pageManager,
                            body.substring(pos + startTag.length(), endPos), spaceKey)).append(endTag);
                    start = endPos + endTag.length();
                } else {
                    start = endPos + endTag.length();
                    prepared.append(body, pos, start);
                }
            }
        }

        if (start < body.length()) {
            prepared.append(body.substring(start));
        }

        body = prepared.toString();
        return body;
    }

    /**
     * Adds ri:space-key to a page link so that it keeps resolving in another space. Links that
     * already have a space key, links that resolve to an existing page, and links whose prefix
     * before ":" is an existing space are returned unchanged.
     */
    private static String patchWithSpaceKey(SpaceManager spaceManager, PageManager pageManager, String link, String spaceKey) {
        try {
            if (link.contains("ri:space-key=")) {
                return link;
            }

            int pageTitleStarts = link.indexOf("ri:content-title=\"");
            int pageTitleEnds = link.indexOf("\"", pageTitleStarts + "ri:content-title=\"".length());
            String pageTitle = link.substring(pageTitleStarts + "ri:content-title=\"".length(), pageTitleEnds);

            // A title containing ":" may be a real title or a space:title pair, so both readings
            // are checked before adding a space key.
            if (pageTitle.contains(":")) {
                Page page = pageManager.getPage(spaceKey, pageTitle);
                if (page == null) {
                    // may have space
                    String[] spaceKeyAndTitle = GeneralUtils.splitByFirst(pageTitle, ":");
                    if (spaceKeyAndTitle.length > 1) {
                        page = pageManager.getPage(spaceKeyAndTitle[0], spaceKeyAndTitle[1]);
                    }
                }
                if (page != null) {
                    return link;
                }

                // may be a space:page link, left unchanged
                String[] spaceAndTitle = pageTitle.split(":");
                if (spaceManager.getSpace(spaceAndTitle[0]) != null) {
                    return link;
                }
            }


            return StringUtils.replace(link, "ri:content-title=\"",
                    "ri:space-key=\"" + spaceKey + "\" ri:content-title=\"");
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not process link: '" + link + "'. Skipped.", e);
            return link;
        }
    }

    /**
     * Only an empty ac:link element, in either of its two spellings, marks a link that should
     * point to the form page.
     */
    private static boolean hasToReplaceLink(String link) {
        return link.contains("<ac:link/>") || link.contains("<ac:link />");
    }

    /**
     * Stores content as UTF-8 under fileName. When an attachment with that name already exists, it
     * is reused and a clone of it is passed on as the previous version; the version number is
     * copied from it rather than increased. The media type defaults to text/plain.
     */
    private Attachment createAttachment(ContentEntityObject ceo, String content, String fileName, String contentType) throws IOException {
        Attachment previousVersion = findPreviousVersion(ceo, fileName);
        // The clone must be taken before the setters below change the shared object, so that it
        // still holds the old state.
        Attachment previousVersionCopy = previousVersion == null ? null : (Attachment) previousVersion.clone();
        Attachment attachmentToCreate = previousVersion == null ? new Attachment() : previousVersion;

        // Building Attachment
        attachmentToCreate.setFileName(fileName);
        byte[] contentArray = content.getBytes(StandardCharsets.UTF_8);
        attachmentToCreate.setFileSize(contentArray.length);
        attachmentToCreate.setMediaType(StringUtils.isBlank(contentType) ? "text/plain" : contentType);
        attachmentToCreate.setVersion(previousVersion == null ? 1 : previousVersion.getVersion());
        attachmentToCreate.setContainer(ceo);
        attachmentToCreate.setHidden(false);
        attachmentToCreate.setMinorEdit(false);
        if (ceo != null) { ceo.addAttachment(attachmentToCreate); }
        attachmentManager.saveAttachment(attachmentToCreate, previousVersionCopy, new ByteArrayInputStream(contentArray));
        return attachmentToCreate;
    }
    
    public void moveAttachment(Attachment attachmentToMove, TransactionTemplate transactionTemplate, ContentEntityObject destinationContent) throws IOException{
        // Does nothing when either argument is null or the attachment already belongs to the
        // destination, so moving to the same page never renames the file.
        if(attachmentToMove == null || destinationContent == null || (attachmentToMove.getContainer() != null && destinationContent.getId() == attachmentToMove.getContainer().getId())){
            return;
        }
        // Only the file name is compared. A file with the same name already on the destination
        // makes this one get a prefix so the existing attachment is not overwritten.
        Attachment previousVersion = findPreviousVersion(destinationContent, attachmentToMove.getFileName());        
        if(previousVersion != null){
            // The current time in milliseconds is put in front of the name, e.g.
            // "12345_report.pdf" for "report.pdf", so the names no longer collide.
            attachmentManager.moveAttachment(attachmentToMove, System.currentTimeMillis() + "_" + attachmentToMove.getFileName(), destinationContent);
        }
        else{
            attachmentManager.moveAttachment(attachmentToMove, attachmentToMove.getFileName(), destinationContent);            
        }
    }

    /**
     * Returns the source attachment unchanged when it already sits on the destination, unless
     * forceCreateCopy is set. With a same-named file on the destination, the copy is saved over
     * that attachment rather than added beside it.
     */
    public Attachment copyAttachment(Attachment attachment, ContentEntityObject destinationContent, boolean forceCreateCopy) throws IOException{
        if(attachment == null){
            return null;
        }
        if(!forceCreateCopy && destinationContent != null && attachment.getContainer() != null && destinationContent.getId() == attachment.getContainer().getId()){
            return attachment;
        }
        Attachment previousVersion = findPreviousVersion(destinationContent, attachment.getFileName());
        // The clone keeps the state from before the edits below. saveAttachment gets it as the old
        // version, because previousVersion itself is reused and changed as the copy.
        Attachment previousVersionCopy = (previousVersion == null ? null : (Attachment) previousVersion.clone());
        Attachment attachmentCopy = previousVersion == null ? new Attachment() : previousVersion;
        attachmentCopy.setContainer(destinationContent);
        attachmentCopy.setFileName(attachment.getFileName());
        attachmentCopy.setMediaType(attachment.getMediaType());
        attachmentCopy.setHidden(attachment.isHidden());
        attachmentCopy.setMinorEdit(attachment.isMinorEdit());
        attachmentCopy.setComments(attachment.getComments());
        // A new attachment starts at version 1. An existing one passes its current version through
        // unchanged.
        attachmentCopy.setVersion(previousVersion == null ? 1 : previousVersion.getVersion());
        // The whole source content is read into memory once, so the file size and the saved stream
        // come from the same bytes.
        byte[] contents = IOUtils.toByteArray(attachmentManager.getAttachmentData(attachment));
        attachmentCopy.setFileSize(contents.length);        
        // With a null destination the attachment is still saved, just not linked to any content.
        if(destinationContent != null){
            destinationContent.addAttachment(attachmentCopy);            
        }
        attachmentManager.saveAttachment(attachmentCopy, previousVersionCopy, new ByteArrayInputStream(contents));
        return attachmentCopy;
    }
    
    /**
     * Finds previous version of the attachment.
     * @param destinationContent content entity object
     * @param fileName file name of the attachment to find
     * @return Attachment or <code>null</code> if attachment cannot be found
     */
    private Attachment findPreviousVersion(ContentEntityObject destinationContent, String fileName){
        // Takes the first latest-version attachment whose name matches exactly; names are compared
        // case-sensitively.
        List<Attachment> allAttachmentsForPage = getLatestVersionsOfAttachments(destinationContent);
        for(Attachment attachment : allAttachmentsForPage){
            if(attachment.getFileName().equals(fileName)){
                return attachment;
            }
        }
        return null;
    }
    
    private boolean wasCopied(Attachment attachment, Attachment[] attachments){
        if(attachments == null || attachment == null){
            return false;
        }
        for(Attachment anotherAttachment : attachments){
            if(anotherAttachment != null && attachment.getFileName().equals(anotherAttachment.getFileName())){
                return true;
            }
        }
        return false;
    }

    private Attachment findAttachment(List<Attachment> attachments, String fileName){
        for(Attachment attachment : attachments){
            if(fileName.equals(attachment.getFileName())){
                return attachment;
            }
        }
        return null;
    }
    
    public String applyConfluenceTemplates(RegEntry entry, List<RegEntryDef> fieldDefs, String body, Space space, ConfluenceUser user, UserServiceContext userServiceContext, TemplateNamesExtractor templateNamesExtractor){
        return StorageManager.applyConfluenceTemplates(pageTemplateManager, entry, fieldDefs, body, space, user, userServiceContext, templateNamesExtractor);
    }
    
    /**
     * Replaces each template reference the extractor finds in the body with the named Confluence
     * page template, filled with the entry's values. A null body is returned as null; any other
     * body is trimmed.
     */
    public static String applyConfluenceTemplates(PageTemplateManager pageTemplateManager, RegEntry entry, List<RegEntryDef> fieldDefs, String body, Space space, ConfluenceUser user, UserServiceContext userServiceContext, TemplateNamesExtractor templateNamesExtractor){
        if(body != null){
            body = body.trim();
            List<String> templateNames = templateNamesExtractor.extractTemplateNames(body);
            if(!templateNames.isEmpty()){
                // Candidate templates are the given space's templates, if a space is given,
                // followed by the global ones.
                List<PageTemplate> allTemplates = space == null ? new ArrayList<PageTemplate>() : new ArrayList(pageTemplateManager.getPageTemplates(space));
                allTemplates.addAll(pageTemplateManager.getGlobalPageTemplates());
                for(String templateName : templateNames){
                    // Template names may contain context placeholders, which are resolved against
                    // the entry first. The unresolved name is still used as the key for
                    // applyContent.
                    String templateNameProcessed = ValueFinder.applyContextDataVars(templateName, entry, user, fieldDefs, false, false, userServiceContext, true);
                    boolean processed = false;
                    // A name of the form "SPACEKEY::Template name" is looked up only in that
                    // space. If the space or template is missing, the whole processed name is then
                    // matched against the general list.
                    if(templateNameProcessed.contains("::")){
                        String[] spaceKeyAndTemplateName = GeneralUtils.splitByFirst(templateNameProcessed, "::");
                        if(spaceKeyAndTemplateName.length > 1){
                            Space templateSpace = userServiceContext.getStorageManager().getSpaceManager().getSpace(spaceKeyAndTemplateName[0]);
                            if(templateSpace != null){
                                List<PageTemplate> templateSpaceTemplates = new ArrayList(pageTemplateManager.getPageTemplates(templateSpace));
                                for(PageTemplate pageTemplate : templateSpaceTemplates){
                                    // Every template in the space with a matching name is applied,
                                    // not just the first.
                                    if(spaceKeyAndTemplateName[1].equals(pageTemplate.getName())){  
									    String content = pageTemplateManager.insertVariables(pageTemplate, getVariables(entry, fieldDefs));
									    body = templateNamesExtractor.applyContent(body, templateName, content);
									    processed = true;
                                    }
                                }
                            }
                        }
                    }
                    if(!processed){
                        for(PageTemplate pageTemplate : allTemplates){
                            if(templateNameProcessed.equals(pageTemplate.getName())){ 
                               String content = pageTemplateManager.insertVariables(pageTemplate, getVariables(entry, fieldDefs));
	                           body = templateNamesExtractor.applyContent(body, templateName, content);
                            }
                        }
                    }
                }
            }
            // A layout inserted inline ends up wrapped in a paragraph or span. Removing the single
            // outer wrapper keeps the layout at the top level of the body, e.g.
            // "<p><ac:layout>...</ac:layout></p>" becomes "<ac:layout>...</ac:layout>".
            if(body.startsWith("<p>") && body.endsWith("</p>") && (body.startsWith("<p><ac:layout>") || body.startsWith("<p> <ac:layout>"))){
                body = body.substring("<p>".length(), body.length() - "</p>".length());
            }
            if(body.startsWith("<span>") && body.endsWith("</span>") && (body.startsWith("<span><ac:layout>") || body.startsWith("<span> <ac:layout>"))){
                body = body.substring("<span>".length(), body.length() - "</span>".length());
            }
        }
        return body;
    }

    /**
     * Standard fields come first, then every field stored on the entry. A field name present in
     * both lists gives two variables. Null field values become "".
     */
    private static List getVariables(RegEntry entry, List<RegEntryDef> fieldDefs){
        List list = new ArrayList();
        for(String field : RegEntry.getAllStandardFields()){
            String value = entry.getFieldValue(field);
            list.add(new StringVariable(field, value));
        }
        for(String field : entry.getFields().keySet()){
            Object originalFieldValue = entry.getOriginalFieldValue(field, fieldDefs);
            list.add(new StringVariable(field, originalFieldValue == null ? "" : originalFieldValue.toString()));
        }
        return list;
    }

    private String try2GetErrorMessage(Exception e){
        // Uses the direct cause's message followed by the root cause's message, with no separator,
        // only when the root message exists. Otherwise it uses the exception's own message.
        if(e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getMessage() != null){
            return e.getCause().getMessage() + e.getCause().getCause().getMessage(); 
        }
        else{
            return e.getMessage();
        }
    }
    
    /**
     * Splits a query-style string on "&" and on the first "=". Values are not URL-decoded. A
     * repeated name keeps only its last value. Parts without "=" are dropped. Null input gives an
     * empty map.
     */
    private Map<String, String[]> getParamsAsMap(String formParams) {
        Map<String, String[]> params = new HashMap<>();
        if(formParams != null){
            String[] paramNameAndValues = formParams.split("&");
            for(String pnv : paramNameAndValues){
                int pos = pnv.indexOf("=");
                if(pos != -1){
                    try{
                        String paramName = pnv.substring(0, pos);
                        String paramValue = pnv.substring(pos + 1);
                        params.put(paramName, new String[]{paramValue});
                    }
                    catch(Exception e){}
                }
            }
        }
        return params;
    }

    private void sendConfluenceNotification(String entryId, ConfluenceUser user, String title, String body) throws ExecutionException, InterruptedException {
        NotificationService notificationService = serviceAbstractionProxy.getLocalNotificationService();
        if(notificationService != null){
   			// An empty notification body would be blank in the notification list, so the title is
   			// shown instead.
   			if(MacroUtils.isBlankBody(body)){
   				body = title;
   			}
            // get() blocks until the notification service has finished, so failures surface here
            // as ExecutionException.
            notificationService.createOrUpdate(user.getName(), new NotificationBuilder()
                 .application("com.calnetor.confluence.plugins.confiforms")
                 .title(title)
                 .itemTitle(title)
                 .description(body)
                 .groupingId("com.calnetor.confluence.plugins.confiforms.notifications." + entryId)
                 .createNotification()).get();     
         ConfiLogger.log("Notification '" + title + "' has been sent to user '" + user + "'");
        } else {
            // Throws rather than skipping silently, so the caller can report that notifications
            // could not be delivered.
            throw new IllegalStateException("Notifications service is not available. ConfiForms cannot send local notification. <a href=\"https://confluence.atlassian.com/confkb/some-third-party-apps-times-out-during-startup-waiting-for-com-atlassian-mywork-service-localnotificationservice-1013858276.html\" target=\"_blank\">Confluence notifications plugin</a> is <strong>disabled</strong>?");
        }
    }
    
    private void addEventsContexts(Map<String, Object> context, List<IFTTTEvent> events) {
        for(IFTTTEvent event : events){
            // The counter restarts for every event, so with several events later ones overwrite
            // the earlier iftttResult_0, iftttResult_1 keys. Custom results are merged last and
            // win on equal keys.
            int c = 0;
            if(!event.getEventContext().isEmpty()){
                for(Object obj : event.getEventContext()){
                    context.put("iftttResult_" + c++, obj);
                }
            }
            context.putAll(event.getCustomResultsContext());
        }
    }    

    public String evaluateVelocityTemplate(String body, Map<String, Object> context) throws Exception{
        return evaluateVelocityTemplate(body, context, false, false);
    }
    
    public String evaluateVelocityTemplate(String body, Map<String, Object> context, boolean unescape, boolean isDebug) {
        return StorageManager.evaluateVelocityTemplate(confiFormsSettingsManager, body, context, unescape, isDebug);
    }
    
    /**
     * Resolves [iftttResult_...] placeholders and then, if Velocity is enabled, renders the body
     * as a Velocity template. If Velocity fails, the placeholder-resolved text is returned
     * instead, or an error text in debug mode.
     */
    public static String evaluateVelocityTemplate(ConfiFormsSettingsManager confiFormsSettingsManager, String body, Map<String, Object> context, boolean unescape, boolean isDebug){
        // "##" starts a Velocity line comment and would swallow the rest of the line. It is hidden
        // behind a marker during rendering and restored on every return path below.
        body = StringUtils.replace(body, "##", "_cfdoubledash_");
        // "[iftttResult_0]" yields the stored result's string form, or "" when null.
        // "[iftttResult_0.name]" reads the property "name" from result 0.
        body = ValueFinder.processPlaceHolders(body, "[iftttResult_", "]",
            name -> {
                FieldProperty fieldProperty = FieldProperty.create(name);
                Object result = context.get("iftttResult_" + fieldProperty.getRootName());
                if(!fieldProperty.hasRemaining()){
                    return result == null ? "" : result.toString();
                }
                else{
                    return ValueLookupHelper.getPropertyAsString(result, fieldProperty.getRemaining());
                }
            }
        );
        if(confiFormsSettingsManager.isVelocitySupportEnabled()){
            try{
                String preparedBody = PerformanceTrackingVelocityRenderer.prepareVelocityTemplateBody(body);
                // Unescaping happens before rendering when requested, so XML-escaped template
                // directives written in storage format become real Velocity syntax.
                body = VelocityUtils.getRenderedContent(unescape ? StringEscapeUtils.unescapeXml(preparedBody) : preparedBody, context);
                body = StringUtils.replace(body, "_cfdoubledash_", "##");
                return body;
            }
            catch(Exception e){
                ConfiLogger.logWarnOnDebug("Could not parse the template given in IFTTT macro. Original error: " + e.getMessage() + (e.getCause() != null ? " " + e.getCause().getMessage() : "") + ". Will use the template as-is: '" + body + "'", e);
                // Outside debug mode the failure only goes to the log, and execution continues to
                // return the template unrendered.
                if(isDebug){                                                                                                                                                                                                                      
                    return "Could not parse the template given in IFTTT macro. Original error: " + e.getMessage() + (e.getCause() != null ? " " + e.getCause().getMessage() : "") + ". Will use the template as-is: '" + body + "'" + (unescape ? StringEscapeUtils.unescapeXml(body) : body);
                }
            }
        }
        body = StringUtils.replace(body, "_cfdoubledash_", "##");
        return unescape ? StringEscapeUtils.unescapeXml(body) : body;
    }
    
    /**
     * Tries to render the whole storage-format body, including its field macros, to view HTML.
     * File fields are stripped first, since they are sent as attachments rather than shown inline.
     */
    private String renderBody(ConversionContext conversionContext, String messageBody, UserServiceContext userServiceContext, List<RegEntryDef> defs){
        try{
            parseFields(conversionContext, messageBody, userServiceContext, true);
            messageBody = removeFileFields(conversionContext, messageBody, defs); 
            String rendered = MacroUtils.convertStorageToView(xhtmlUtils, messageBody, conversionContext); 
            // Confluence reports conversion failures as an error div instead of throwing, so the
            // unrendered storage body is returned in that case.
            if(StringUtils.isNotBlank(rendered) && rendered.trim().startsWith("<div class=\"error\">")){
                return messageBody;    
            }
            // Relative links and images are made absolute with the current request's host, so they
            // still work outside Confluence. With no request the domain is null.
            rendered = ContentUtils.fixLinksAndImages(rendered, lookupDomainName(GeneralUtils.getRequest())); 
            return rendered;
        }
        catch(Throwable e){
            ConfiLogger.logWarn("Could not render message body. Skipped and will try to process field by field. Message body given: " + messageBody, e);
            Map<String, String> renderedByMacroId = new LinkedHashMap<>();
            List<CFMacroDefinition> fields = StorageFormatHelper.findCFMacroDefinitionsByName(messageBody, "confiform-field");
            for(CFMacroDefinition macroDefinition : fields){
                try{
                    String fieldName = macroDefinition.getParameter("fieldName");
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                    if(def != null && def.isFile()){
                        renderedByMacroId.put(macroDefinition.getMacroId(), "");
                    }
                    else{
                        renderedByMacroId.put(macroDefinition.getMacroId(), MacroUtils.convertStorageToView(xhtmlUtils, macroDefinition.getStorageFormat(), conversionContext));
                    }
                }
                catch(Exception ex){
                    ConfiLogger.logWarn("Could not render field macro (" + macroDefinition.getMacroId() + "). Skipped and used as-is", ex);
                    renderedByMacroId.put(macroDefinition.getMacroId(), macroDefinition.getStorageFormat());
                }
            }
            // Replacements are made only after all macros are rendered, so the macro ids are
            // looked up in the original body.
            for(Map.Entry<String, String> renders : renderedByMacroId.entrySet()){
                messageBody = StorageFormatHelper.replaceMacroByIdWithContents(messageBody, renders.getKey(), renders.getValue());
            }
            return messageBody;
        }
    }

    private String removeFileFields(ConversionContext conversionContext, String messageBody, List<RegEntryDef> defs){
        try{
            Set<String> fileFieldNames = new LinkedHashSet<>();
            for(RegEntryDef def : defs){
                if(def.isFile()){
                    fileFieldNames.add(def.getName());
                }
            }
            return MacroUtils.removeConfiFormsFields(xhtmlUtils, conversionContext, fileFieldNames, messageBody);
        }
        catch(Throwable e){
            return messageBody;
        }
    }
    
    private static String lookupDomainName(HttpServletRequest request) {
        if (request == null) {
            return null;
        } else {
            String port = "";
            if (!StorageManager.isStandardPort(request.getScheme(), request.getServerPort())) {
                port = ":" + request.getServerPort();
            }
            return request.getScheme() + "://" + request.getServerName() + port;
        }
    }

    private static boolean isStandardPort(String scheme, int port) {
        return "http".equalsIgnoreCase(scheme) && port == 80 || "https".equalsIgnoreCase(scheme) && port == 443;
    }
    
    /**
     * Collects the files of file-type fields referenced in the body as MIME parts. Returns null
     * when no such field has attachments. Any failure is rethrown as IllegalArgumentException, so
     * the email is not sent without its files.
     */
    private MimeMultipart prepareAttachments(ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, String messageBody, UserServiceContext userServiceContext){
        try{
            Set<String> fields = parseFields(conversionContext, messageBody, userServiceContext, false);
            MimeMultipart multipart = null;
            for(RegEntryDef def : fieldDefs){
                if(def.isFile() && fields.contains(def.getName())){
                    Attachment[] attachments = getAttachment(entry, def);
                    if(attachments != null){
                        if(multipart == null){
                            multipart = new MimeMultipart();                        
                        }
                        for(Attachment attachment : attachments){
                            if(attachment != null){
                                MimeBodyPart messageBodyPart = createFilePart(attachment);
                                multipart.addBodyPart(messageBodyPart);
                            }
                        }
                    }
                }
            }
            return multipart;
        }
        catch(Exception e){
            ConfiLogger.logWarn("Could not complete the operation 'prepareAttachments'. Reason: " + e.getMessage(), e);
            throw new IllegalArgumentException("Could not prepare attachments and attach them to the email. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Same selection as prepareAttachments, but failures are only logged and an empty array is
     * returned, so processing goes on without files.
     */
    private FileAttachment[] findFiles(ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, String messageBody, UserServiceContext userServiceContext) throws MessagingException, XhtmlException, IOException{
        try{
            Set<String> fields = parseFields(conversionContext, messageBody, userServiceContext, false);
            List<FileAttachment> files = new ArrayList<>();
            for(RegEntryDef def : fieldDefs){
                if(def.isFile() && fields.contains(def.getName())){
                    Attachment[] attachments = getAttachment(entry, def);
                    if(attachments != null){
                        for(Attachment attachment : attachments){
                            if(attachment != null){
                                files.add(FileAttachment.create(attachment, getAsFile(attachment)));
                            }
                        }
                    }
                }
            }
            return files.toArray(new FileAttachment[files.size()]);
        }
        catch(Exception e){
            ConfiLogger.logWarn("Could not complete the operation 'findFiles'. Reason: " + e.getMessage(), e);
            return new FileAttachment[]{};
        }
    }
    
    private MimeBodyPart createFilePart(Attachment attachment) throws IOException, MessagingException{
        File tempFile = getAsFile(attachment);
        // The attachment's stored media type takes priority over the type guessed from the temp
        // file, whose name has no extension.
        DataSource source = new FileDataSource(tempFile){
            @Override
            public String getContentType(){
                return attachment.getMediaType() != null ? attachment.getMediaType() : super.getContentType();
            }
        };
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        if(attachment.getMediaType() != null){
            messageBodyPart.addHeader("Content-Type", attachment.getMediaType());
        }
        messageBodyPart.setDataHandler(new DataHandler(source));
        // The MIME part carries the original attachment name, not the temp file's name.
        messageBodyPart.setFileName(attachment.getFileName());
        return messageBodyPart;
    }

    private File getAsFile(Attachment attachment) throws IOException{
        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        // The temp file is named after the current time in milliseconds inside the Confluence temp
        // directory. It is not deleted here.
        File tempFile = new File(getConfluenceTempDirectoryPath(), String.valueOf(System.currentTimeMillis()));
        try{
            inputStream = attachmentManager.getAttachmentData(attachment);                    
            fileOutputStream = Files.newOutputStream(tempFile.toPath());
            IOUtils.copy(inputStream, fileOutputStream);
        }
        finally{
            // Both streams are closed even when the copy fails. Close errors are ignored.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
        return tempFile;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Falls back to the global bootstrap manager when none was injected and caches it on first
     * use.
     */
    public BootstrapManager getBootstrapManager() {
        if (bootstrapManager == null) {
            bootstrapManager = (BootstrapManager) BootstrapUtils.getBootstrapManager();
        }
        return bootstrapManager;
    }

    // Multipart upload directory, the property name depends on the action framework in use
    private String getConfluenceTempDirectoryPath() {
        return AppActionContext.isStrutsOrWebWork()
                ? getBootstrapManager().getFilePathProperty("struts.multipart.saveDir")
                : getBootstrapManager().getFilePathProperty("webwork.multipart.saveDir");
    }

    /**
     * Returns null when the field is blank, but an empty array when it holds IDs and none of them
     * resolve. IDs that no longer resolve to an attachment are skipped, so the result can be
     * shorter than the stored list.
     */
    public Attachment[] getAttachment(RegEntry entry, RegEntryDef def) {
        final String fieldValue = entry.getFieldValue(def.getName());
        if (StringUtils.isBlank(fieldValue)) {
            return null;
        }

        final long[] attachmentIds = FileRegEntryDef.getAttachmentId(fieldValue);
        final List<Attachment> attachments = new ArrayList<Attachment>();
        for (long attachmentId : attachmentIds) {
            final Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentId);
            if (attachment != null) {
                attachments.add(attachment);
            }
        }

        return attachments.toArray(new Attachment[0]);
    }

    /**
     * Field names are returned without duplicates, in the order the fields appear in the body.
     */
    private Set<String> parseFields(ConversionContext conversionContext, String messageBody, UserServiceContext userServiceContext, boolean raiseException) throws XhtmlException {
        final List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, messageBody, userServiceContext, false, false, raiseException);
        final Set<String> fieldNames = new LinkedHashSet<String>();
        for (ConfiFormField field : fields) {
            fieldNames.add(field.getName());
        }

        return fieldNames;
    }

    private String prepareBody(ContentEntityObject contentObject, String body, final String formName, String pageTitle, IFTTTEvent event, List<RegEntryDef> fieldDefs, final boolean usePlainLayout, final boolean wrapInListMacro) {
        if (body != null) {
            body = body.trim();
            // Unwraps a body that is a single paragraph with no other tag inside. "<p>Hello</p>"
            // becomes "Hello", while "<p>a<b>x</b></p>" is kept because a second "<" appears after
            // the opening tag.
            if (body.startsWith("<p>") && body.endsWith("</p>") && body.indexOf("<", "<p>".length()) == -1) {
                body = body.substring("<p>".length(), body.length() - "</p>".length());
            }

            // Empty cursor-target paragraphs are dropped, so they never count as content or end up
            // in the output.
            body = StringUtils.replace(body, "<p class=\"auto-cursor-target\"><br/></p>", "");
        }

        // Wrapping only happens for non-deletion events, when requested, when loose field macros
        // exist, and when the body is not a layout. A body that starts or ends with a layout tag
        // is left as is. The null check comes after the field check, so
        // hasConfiFormsFieldsWithoutContainer must cope with a null body.
        if (!event.isDeletion() && wrapInListMacro && hasConfiFormsFieldsWithoutContainer(contentObject, body, fieldDefs) && body != null && !body.startsWith("<ac:layout>") && !body.endsWith("</ac:layout>")) {
            final Map<String, String> params = new HashMap<String, String>();

            params.put("formName", formName);
            if (usePlainLayout) {
                params.put("plain", String.valueOf(true));
            }

            params.put("pageTitle", pageTitle);
            // The list is filtered by the entry ID, so the wrapper renders only the entry that
            // triggered the event.
            params.put("filter", "id:" + event.getEntry().getId());

            final MacroDefinition macroDefinition = MacroUtils.createRichTextMacroDefinition("confiform-list", body, params);
            return MacroUtils.toMacroXhtml(macroDefinition);
        }

        return body;
    }

    /**
     * Returns true, meaning wrap it, whenever standalone field macros are detected or rendering
     * fails in any way. A broken body is therefore wrapped rather than used as is.
     */
    private boolean hasConfiFormsFieldsWithoutContainer(ContentEntityObject contentObject, String body, List<RegEntryDef> fieldDefs) {
        ConfiLogger.log("Checking the content's body: " + body);

        try {
            final PageContext pageContext = contentObject.toPageContext();
            // This flag is passed with the page context to the render, which is then checked for
            // the standalone-field markers below.
            pageContext.addParam("throwIfAlone", true);

            final DefaultConversionContext dcc = new DefaultConversionContext(pageContext);
            // File fields are removed before the render-based check.
            body = removeFileFields(dcc, body, fieldDefs);
            String rendered = MacroUtils.convertStorageToView(xhtmlUtils, body, dcc);

            // Detection looks for fixed marker texts in the rendered output. Changing either
            // message wherever it is produced would silently stop the wrapping.
            if (rendered != null &&
                    (rendered.contains("ConfiForms Field, EntryViewer and Edit Controls macros could not be used standalone.") ||
                            rendered.contains("_STANDALONE_FIELD_ERROR_"))) {
                ConfiLogger.log("Standalone ConfiForms Field, EntryViewer and Edit Controls macro was found, while trying to render body: " + body + ". Will try to wrap contents into a ListView container");
                return true;
            } else if (CFMacroDefinition.hasFieldsWithoutContainer(body)) {
                return true;
            }

            ConfiLogger.log("Page template has no ConfiForms Field macros without a container. Will user as-is...");
            return false;
        } catch (Throwable e) {
            ConfiLogger.logWarnOnDebug("Failed to render body: " + body + ". Will try to wrap contents into container", e);
            return true;
        }
    }

    public static Map<String, Object> initializeContext(UserServiceContext userServiceContext, ContentEntityObject contentObject, ConfluenceUser user, List<RegEntryDef> fieldDefs, IFTTTEvent event) {
        return initializeContext(userServiceContext, contentObject, user, fieldDefs, event.getEntry());
    }

    /**
     * Removes only the plain and "_previousState_" keys for each field. The matching "Html" keys
     * set by putVariableInContext stay in the map.
     */
    public static void clearContext(Map<String, Object> context, List<RegEntryDef> fieldDefs) {
        for (RegEntryDef fieldDef : fieldDefs) {
            final String field = fieldDef.getName();
            context.remove(field);
            context.remove("_previousState_" + field);

        }

    }

    /**
     * Builds the template variable map. It works on a copy of the entry, so removing restricted
     * fields never changes the caller's entry. A working copy is rebuilt through
     * WorkingCopyRegEntry.create so that its previous state remains available below.
     */
    public static Map<String, Object> initializeContext(UserServiceContext userServiceContext, ContentEntityObject contentObject, ConfluenceUser user, List<RegEntryDef> fieldDefs, RegEntry contextEntry) {
        final Map<String, Object> context = new HashMap<String, Object>();
        final RegEntry entry = contextEntry instanceof WorkingCopyRegEntry ? WorkingCopyRegEntry.create(contextEntry) : contextEntry.createCopy();

        // Standard fields are always exposed, including null values, and bypass the
        // view-restriction check.
        for (String field : RegEntry.getAllStandardFields()) {
            String value = entry.getFieldValue(field);
            putVariableInContext(field, context, value);
        }

        for (RegEntryDef fieldDef : fieldDefs) {
            if (!fieldDef.isSystem()) {
                String field = fieldDef.getName();
                final RegEntryViewer regEntryViewer = new RegEntryViewer(fieldDef, fieldDefs, ConfiFormField.toField(fieldDef), userServiceContext);

                // Visibility is decided against the original contextEntry, not the copy.
                if (regEntryViewer.isNotRestrictedView(contextEntry)) {
                    Object originalFieldValue = entry.getOriginalFieldValue(field, fieldDefs);
                    // A null value or a blank string counts as empty, and its key is removed
                    // instead of set. Non-string values are never treated as empty.
                    boolean isEmpty = originalFieldValue == null || originalFieldValue instanceof String && StringUtils.isBlank(originalFieldValue.toString());

                    if (!isEmpty) {
                        putVariableInContext(field, context, originalFieldValue);
                    } else {
                        context.remove(field);
                    }
                } else {
                    // A restricted field is removed from the copied entry as well, so templates
                    // cannot reach it through "entry" either.
                    entry.removeField(field);
                    context.remove(field);
                }
            }
        }

        // Values of the previous state are exposed with the "_previousState_" prefix
        if (entry instanceof WorkingCopyRegEntry) {
            // Same rules as above, under keys such as "_previousState_status". Visibility is still
            // checked against the current contextEntry.
            final RegEntry previousState = ((WorkingCopyRegEntry) entry).getPreviousState();
            if (previousState != null) {
                for (String field : RegEntry.getAllStandardFields()) {
                    String value = previousState.getFieldValue(field);
                    putVariableInContext("_previousState_" + field, context, value);
                }

                for (RegEntryDef fieldDef : fieldDefs) {
                    if (!fieldDef.isSystem()) {
                        String field = fieldDef.getName();
                        final RegEntryViewer regEntryViewer = new RegEntryViewer(fieldDef, fieldDefs, ConfiFormField.toField(fieldDef), userServiceContext);

                        if (regEntryViewer.isNotRestrictedView(contextEntry)) {
                            Object originalFieldValue = previousState.getOriginalFieldValue(field, fieldDefs);
                            boolean isEmpty = originalFieldValue == null || originalFieldValue instanceof String && StringUtils.isBlank(originalFieldValue.toString());

                            if (!isEmpty) {
                                putVariableInContext("_previousState_" + field, context, originalFieldValue);
                            } else {
                                context.remove("_previousState_" + field);
                            }
                        } else {
                            previousState.removeField(field);
                            context.remove("_previousState_" + field);
                        }
                    }
                }
            }
        }

        context.put("entry", entry);

        context.put("user", user);
        context.put("page", contentObject);
        FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
        TimeZoneManager timeZoneManager = userServiceContext.getTimeZoneManager();
        // Uses the user's time zone when a TimeZoneManager is available, otherwise the default
        // time zone.
        final DateFormatter dateFormatter = new DateFormatter(timeZoneManager != null ? TimeZone.getInstance(timeZoneManager.getUserTimeZone().getID()) : TimeZone.getDefault(), formatSettingsManager, userServiceContext.getLocaleManager());

        context.put("dateFormatter", dateFormatter);

        context.put("null", new NullTool());
        context.put("esc", new EscapeTool());
        context.put("list", new ListTool());
        context.put("iter", new IteratorTool());
        context.put("date", new DateTool());
        context.put("generalUtil", ATLASSIAN_UTIL_CLASS_INSTANCE);
        context.put("res", AppActionContext.getResponse());
        context.put("req", GeneralUtils.getRequest());
        context.put("reqWrapper", RequestHelperWrapper.create(GeneralUtils.getRequest()));
        // Any failure while building the session wrapper is swallowed, and the context then has no
        // "sessionWrapper" key. getSession(false) never creates a new session.
        try {
            context.put("sessionWrapper", SessionHelperWrapper.create(GeneralUtils.getRequest() != null ? GeneralUtils.getRequest().getSession(false) : null));
        } catch (Exception e) {
            //Ignore
        }

        context.put("action", AppActionContext.getAction());

        final PageContext pageContext = contentObject.toPageContext();
        context.put("renderContext", pageContext);
        // "space" is only set for pages and blog posts. Other content leaves it absent.
        if (contentObject instanceof AbstractPage) {
            context.put("space", ((AbstractPage) contentObject).getSpace());
        }
        context.put("dataLoader", new DataLoader(userServiceContext));

        return context;
    }

    /**
     * Every value is stored twice, for example "title" and "titleHtml", both holding the same
     * object.
     */
    private static void putVariableInContext(String field, Map<String, Object> context, Object value) {
        context.put(field, value);
        context.put(field + "Html", value);
    }

    /**
     * Recipients are keyed by username or raw address in insertion order, so duplicates across
     * tokens collapse. A later put keeps the first position but replaces the participant. Only
     * active, existing accounts are added, except for the raw-address cases below.
     */
    private Collection<Participant> getUserParticipating(ContentEntityObject contentObject, String usersAndUserGroups, RegEntry entry, ConfluenceUser modifier, List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean noCheck) {
        Map<String, Participant> users = new LinkedHashMap<String, Participant>();

        if (usersAndUserGroups != null) {
            final String[] ug = usersAndUserGroups.split(",");
            for (String userOrGroup : ug) {
                userOrGroup = userOrGroup.trim();

                // "[user]" and "[modifier]" are synonyms. Both resolve to nobody when there is no
                // modifier.
                if (userOrGroup.equalsIgnoreCase("[user]") || userOrGroup.equalsIgnoreCase("[modifier]")) {
                    if (modifier != null) {
                        users.put(modifier.getName(), Participant.create(modifier));
                    }
                } else if (userOrGroup.equalsIgnoreCase("[owner]")) {
                    // Owners are only resolved when a modifier is known. If the modifier is one of
                    // the owners, only the modifier is added, not the other owners.
                    if (modifier != null && entry.getOwnedBy() != null) {
                        if (entry.isOwnedBy(modifier.getName())) {
                            users.put(modifier.getName(), Participant.create(modifier));
                        } else {
                            final String[] owners = entry.getOwnedByList();
                            for (String owner : owners) {
                                final ConfluenceUser user = userAccessor.getUserByName(owner);
                                if (isUserExistsAndIsActive(user)) {
                                    users.put(user.getName(), Participant.create(user));
                                }
                            }
                        }
                    }
                } else if (userOrGroup.equalsIgnoreCase("[watchers]")) {
                    // Collects watchers of the content, then space-level watchers, then space
                    // notifications without a type. This branch casts to AbstractPage, so it
                    // requires the content to be a page or blog post.
                    java.util.List<Notification> notifications = notificationManager.getNotificationsByContent(contentObject);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }

                    // Get notifications for the entire space
                    notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), ContentTypeEnum.SPACE);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }

                    // Get space notifications without a content type
                    notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), null);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }
                } else if (userOrGroup.equalsIgnoreCase("[contributors]")) {
                    final Set<ConfluenceUser> contributors = getContributors(contentObject);
                    for (ConfluenceUser user : contributors) {
                        if (isUserExistsAndIsActive(user) && StringUtils.isNotBlank(user.getName())) { //users with a blank username are skipped
                            users.put(user.getName(), Participant.create(user));
                        }
                    }
                } else if (GeneralUtils.verifyEmail(userOrGroup)) {
                    final ConfluenceUser userByName = userAccessor.getUserByName(userOrGroup);
                    if (isUserExistsAndIsActive(userByName)) {
                        users.put(userByName.getName(), Participant.create(userByName));
                    } else {
                        // An address with no matching active account is rejected when
                        // accounts-only mode is on. Otherwise it is added as a placeholder user
                        // whose name, full name and email are all the raw address.
                        if (confiFormsSettingsManager.isAccountsOnly()) {
                            throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to work only with internal accounts. You can't use emails as recipients or senders in IFTTT rules to send emails. Only usernames/groups shall be used");
                        }
                        users.put(userOrGroup, Participant.create(new ConfluenceUserImpl(userOrGroup, userOrGroup, userOrGroup)));
                    }
                } else {
                    // Resolve context variables in the value before splitting it into users and groups
                    userOrGroup = ValueFinder.applyContextDataVars(userOrGroup, entry, modifier, defs, false, true, userServiceContext);

                    // The resolved value may expand into several comma-separated names, groups or
                    // addresses.
                    final String[] uags = GeneralUtils.splitWithTrim(userOrGroup, ",");

                    for (String uag : uags) {
                        if (GeneralUtils.verifyEmail(uag)) {
                            final ConfluenceUser userByName = userAccessor.getUserByName(uag);
                            if (isUserExistsAndIsActive(userByName)) {
                                users.put(userByName.getName(), Participant.create(userByName));
                            } else {
                                // An address found after variable resolution with no active
                                // account becomes a placeholder user built from the raw string.
                                users.put(uag, Participant.create(new ConfluenceUserImpl(uag, uag, uag)));
                            }
                        } else {
                            // A group name takes precedence over a user with the same name.
                            // Deactivated members are skipped.
                            final Group group = userAccessor.getGroup(uag);
                            if (group != null) {
                                List<String> usernames = userAccessor.getMemberNamesAsList(group);
                                for (String username : usernames) {
                                    final ConfluenceUser user = userAccessor.getUserByName(username);
                                    if (isUserExistsAndIsActive(user)) { //Some users may be deactivated - we shall not send to them
                                        users.put(user.getName(), Participant.create(user));
                                    }
                                }
                            } else {
                                final ConfluenceUser user = userAccessor.getUserByName(uag);
                                if (isUserExistsAndIsActive(user)) {
                                    users.put(user.getName(), Participant.create(user));
                                }
                                //if user/group does not exist and no check is requested, add it with the raw value
                                else if (noCheck) {
                                    users.put(uag, Participant.create(new ConfluenceUserImpl(uag, uag, uag)));
                                }
                            }
                        }
                    }
                }
            }
        }

        return users.values();
    }

    /**
     * Merges contributors from all version summaries, with duplicates removed and first-seen order
     * kept. Summaries without contributors are skipped.
     */
    public Set<ConfluenceUser> getContributors(ContentEntityObject contentObject) {
        final List<VersionHistorySummary> versionHistorySummaries = pageManager.getVersionHistorySummaries(contentObject);
        final Set<ConfluenceUser> contributors = new LinkedHashSet<ConfluenceUser>();

        for (VersionHistorySummary summary : versionHistorySummaries) {
            final Collection<ConfluenceUser> contributorSet = summary.getContributors();
            if (contributorSet != null) {
                contributors.addAll(contributorSet);
            }
        }

        return contributors;
    }

    private boolean isUserExistsAndIsActive(User user) {
        return user != null && !userAccessor.isDeactivated(user);
    }

    /**
     * Resolves a comma-separated list of tokens ([modifier]/[user], [owner], [watchers],
     * [contributors]) and plain names into users and groups. Results are keyed by name in
     * insertion order, so a user named by several tokens appears once, at the first position it
     * was found.
     */
    private Collection getUserOrGroupsParticipating(ContentEntityObject contentObject, String usersAndUserGroups, RegEntry entry, ConfluenceUser modifier, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        Map<String, Object> users = new LinkedHashMap<>();

        String[] ug = usersAndUserGroups.split(",");
        for (String userOrGroup : ug) {
            userOrGroup = userOrGroup.trim();
            if (userOrGroup.equalsIgnoreCase("[modifier]") || userOrGroup.equalsIgnoreCase("[user]")) {
                if (modifier != null) {
                    users.put(modifier.getName(), modifier);
                }
            } else if (userOrGroup.equalsIgnoreCase("[owner]")) {
                // Owners are resolved only when there is a modifier. If the modifier owns the
                // entry only the modifier is added, otherwise every active owner.
                if (modifier != null && entry.getOwnedBy() != null) {
                    if (entry.isOwnedBy(modifier.getName())) {
                        users.put(modifier.getName(), modifier);
                    } else {
                        String[] owners = entry.getOwnedByList();
                        for (String owner : owners) {
                            ConfluenceUser user = userAccessor.getUserByName(owner);
                            if (isUserExistsAndIsActive(user)) {
                                users.put(owner, user);
                            }
                        }
                    }
                }
            } else if (userOrGroup.equalsIgnoreCase("[watchers]")) {
                List<Notification> notifications = notificationManager.getNotificationsByContent(contentObject);
                for (Notification notification : notifications) {
                    ConfluenceUser user = notification.getReceiver();
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }

                // Watchers include both the content's watchers and page watchers of its space; the
                // cast assumes the content object is a page.
                notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), ContentTypeEnum.PAGE);
                for (Notification notification : notifications) {
                    ConfluenceUser user = notification.getReceiver();
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }
            } else if (userOrGroup.equalsIgnoreCase("[contributors]")) {
                Set<ConfluenceUser> contributors = getContributors(contentObject);

                for (ConfluenceUser user : contributors) {
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }
            } else {
                // Other tokens may contain context variables that expand to several
                // comma-separated names, so they are expanded before splitting. A name that
                // matches a group is added as a group before any user lookup.
                userOrGroup = ValueFinder.applyContextDataVars(userOrGroup, entry, modifier, defs, false, true, userServiceContext);
                String[] uags = GeneralUtils.splitWithTrim(userOrGroup, ",");

                for (String uag : uags) {
                    uag = GeneralUtils.unnullify(uag).trim();
                    Group group = userAccessor.getGroup(uag);
                    if (group != null) {
                        // group
                        users.put(uag, group);
                    } else {
                        ConfluenceUser user = userAccessor.getUserByName(uag);
                        if (isUserExistsAndIsActive(user)) {
                            // user
                            users.put(uag, user);
                        }
                    }
                }
            }
        }

        return users.values();
    }

    public Email sendEmailNotification(String to, String from, String fromName, String replyTo, String subject, String body, MimeMultipart multipart, boolean useMailQueue, boolean applyConfluenceCSS,
                                       String emailServerName) throws MailException {
        // When the standard Atlassian property disables sending, nothing is built or sent and null
        // is returned, the same result as for a blank recipient.
        if (Boolean.parseBoolean(System.getProperty("atlassian.mail.senddisabled"))) {
            ConfiLogger.logInfo("Sending emails is disabled via 'atlassian.mail.senddisabled' property");
            return null;
        }

        if (StringUtils.isNotBlank(to)) {
            Email mail = new Email(to, null, null); // prepare mail
            if (StringUtils.isNotBlank(from)) {
                mail.setFrom(from);
            }
            if (StringUtils.isNotBlank(replyTo)) {
                mail.addHeader("Reply-To", replyTo);
            }
            // A failure while inlining CSS is only logged; the body is then sent as it was given.
            try {
                if (applyConfluenceCSS) {
                    body = CssInliner.applyCSS(body); // inline css
                }
            } catch (Exception e) {
                ConfiLogger.log("Cannot inline CSS. Skipped. ", e);
            }
            mail.setFromName(fromName);
            mail.setEncoding("UTF-8");
            mail.setSubject(subject);
            mail.setBody(body);
            mail.setMimeType("text/html");
            // These headers are stripped so receiving servers and clients treat the message as a
            // normal mail rather than an automatic one.
            mail.removeHeader("Auto-Submitted");
            mail.removeHeader("Precedence");
            if (multipart != null) {
                mail.setMultipart(multipart);
            }

            // The queue is used only when it is requested and a mail service is present; otherwise
            // the mail is sent at once over SMTP in the calling thread.
            if (useMailQueue && mailService != null) {
                mailService.sendEmail(new SingleMailQueueItem(mail));
                ConfiLogger.log("Message to " + to + " with subject '" + subject + "' has been added to mail queue for processing");
            } else {
                SMTPMailServer mailServer = null;
                // A named server is looked up by exact, case-sensitive name; if none matches, the
                // default server is used as if no name were given.
                if (StringUtils.isNotBlank(emailServerName)) {
                    List<SMTPMailServer> smtpMailServers = MailFactory.getServerManager().getSmtpMailServers();
                    for (SMTPMailServer smtpMailServer : smtpMailServers) {
                        if (emailServerName.equals(smtpMailServer.getName())) {
                            mailServer = smtpMailServer;
                            break;
                        }
                    }
                    ConfiLogger.log("Email server name given '" + emailServerName + "', found: " + mailServer);
                }

                if (mailServer == null) {
                    ConfiLogger.log("Attempting to use default SMTP email server");
                    mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
                }
                // With no named and no default SMTP server, the send fails with an exception
                // instead of returning null.
                if (mailServer == null) {
                    throw new IllegalStateException("Mail server is not configured");
                }
                try {
                    mailServer.send(mail);
                } catch (ServiceConfigurationError e) {
                    // On this error the send is retried once with the context class loader set to
                    // the mail library's loader, then the thread's loader is put back; if the
                    // retry throws, the restore line is skipped and the thread keeps the mail
                    // library's loader.
                    ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
                    mailServer.send(mail);
                    Thread.currentThread().setContextClassLoader(threadClassLoader);
                }
                ConfiLogger.log("Message to " + to + " with subject '" + subject + "' was sent");
            }

            return mail;
        }
        return null;
    }

    private boolean hasTrackableProperties(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for (RegEntryDef def : fieldDefs) {
                if (def.isTracksChanges()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the attachment with the given version, or the attachment itself when the version is
     * zero or negative. When a positive version is not found or the lookup fails, null is
     * returned.
     */
    public Attachment loadAttachmentVersion(long attachmentId, long attachmentVersion) {
        Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentId);
        try {
            if (attachment != null) {
                List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
                for (Attachment a : allVersions) {
                    if (a.getVersion() == attachmentVersion) {
                        return a;
                    }
                }
            }
        } catch (Throwable e) {
            ConfiLogger.log("Failed to load attachment versions for attachment: " + attachment + " Attachment ID = '" + attachmentId + "', Attachment version to load = " + attachmentVersion);
        }

        return ((attachmentVersion > 0) ? null : attachment);
    }

    /**
     * All file attachments referenced by the entry are deleted in a single transaction. A failure
     * on one attachment, including an id or version that is not a number, is logged and the loop
     * goes on with the next.
     */
    private void removeFiles(final AbstractPage page, final RegEntry entry, final List<RegEntryDef> fieldDefs, final ConfluenceUser user) {
        transactionTemplate.execute(
                () -> {
                    for (RegEntryDef entryDef : fieldDefs) {
                        if (entryDef.isFile()) {
                            String fieldValue = entry.getFieldValue(entryDef.getName());
                            MultiValueRow[] multiValues = MultiValueHolder.fromStorage(fieldValue, false);
                            for (MultiValueRow multiValueRow : multiValues) {
                                String attachIdAttribute = multiValueRow.attributeValue("id");
                                String versionAttribute = multiValueRow.attributeValue("version");

                                if (StringUtils.isNotBlank(attachIdAttribute)) {
                                    try {
                                        Attachment attachment = loadAttachmentVersion(Long.parseLong(attachIdAttribute), Long.parseLong(versionAttribute));
                                        SaveAction.attemptToDeleteAttachment(attachmentManager, attachment);
                                    } catch (Throwable e) {
                                        ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", e);
                                    }
                                }
                            }
                        }
                    }

                    return null;
                }
        );
    }

    public String loadRaw(ContentEntityObject contentObject, String formName) {
        return confiFormsStorageService.loadRaw(contentObject, formName);
    }

    /**
     * Returns a list of zero or one entry, so callers can treat a lookup by id like a filter
     * result; a blank id gives an empty list without querying storage.
     */
    public List<RegEntry> loadById(ContentEntityObject contentObject, String formName, String id) {
        List<RegEntry> result = new ArrayList<>();
        if (StringUtils.isBlank(id)) {
            return result;
        }
        RegEntry regEntry = confiFormsStorageService.loadById(contentObject, formName, id);
        if (regEntry != null) {
            result.add(regEntry);
        }
        return result;
    }

    FormStorage load(ContentEntityObject contentObject, String formName) {
        return confiFormsStorageService.loadAll(contentObject, formName);
    }

    /**
     * The name is tried first; only when no user has that name is the same string used as a user
     * key.
     */
    private ConfluenceUser lookupUserByUserNameOrUserKey(String userNameOrUserKey) {
        if (StringUtils.isBlank(userNameOrUserKey)) {
            return null;
        }
        ConfluenceUser userByName = userAccessor.getUserByName(userNameOrUserKey);
        return (userByName == null ? userAccessor.getUserByKey(new UserKey(userNameOrUserKey)) : userByName);
    }

    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return load(contentObject, formName);
    }

    /**
     * New, unsaved entries, including a null entry, count as the user's own. Saved entries are
     * checked against the stored copy, not the one passed in, so changing the owner in the
     * submitted data has no effect on the check.
     */
    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        if (regEntry != null && !regEntry.isUnsaved()) { // edit
            RegEntry byId = findById(contentObject, formName, regEntry.getId());
            return byId != null && byId.isOwnedBy(username);
        }
        return true;
    }

    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId) {
        return confiFormsStorageService.loadById(contentObject, formName, entryId);
    }

    /**
     * Matching here is case-insensitive; the overload below lets the caller choose.
     */
    public List<RegEntry> filter(ContentEntityObject contentObject, String formName, List<RegEntryDef> defs, String query, UserServiceContext userServiceContext) {
        return new FilterMatcher(defs, userServiceContext, true).matches(
                load(contentObject, formName).getEntries()
                , query);
    }
    public List<RegEntry> filter(ContentEntityObject contentObject, String formName, List<RegEntryDef> defs, String query, UserServiceContext userServiceContext, boolean ignoreCase) {
        return new FilterMatcher(defs, userServiceContext, ignoreCase).matches(
                load(contentObject, formName).getEntries()
                , query);
    }

    public List<RegEntry> flattenEntries(List<RegEntry> entries, Collection<ConfiFormField> keys, List<RegEntryDef> fieldDefs) {
        return flattenEntries(entries, keys, fieldDefs, true);
    }

    /**
     * Expands each entry into one row per combination of values of the exported multi-value
     * fields, so rows multiply. For example, 2 values in one field and 3 in another give 6 rows
     * for that entry.
     */
    public List<RegEntry> flattenEntries(List<RegEntry> entries, Collection<ConfiFormField> keys, List<RegEntryDef> fieldDefs, boolean multiSelect2Select) {
        List<RegEntry> flattened = new ArrayList<>();
        List<ConfiFormField> fields = new ArrayList<>(keys);

        // Counts only multi-value fields that are being exported; if there are none, the input
        // list is returned unchanged and the definitions are left as they are.
        int count = 0;
        for (RegEntryDef def : fieldDefs) {
            if (def instanceof MultiValueSupportRegEntryDef && inFieldsForExport(fields, def.getName())) {
                count++;
            }
        }
        if (count == 0) {
            return entries;
        }

        // Guardrails: Limit the number of multi-select fields and the number of entries being flattened to limit adverse performance impacts of flattening
        if (!confiFormsSettingsManager.isTurnOffFlatteningLimits()) {
            // Unless turned off in settings, at most 3 multi-value fields can be flattened, and
            // only 1 when there are more than 5000 entries, because the row count grows as the
            // product of the value counts.
            if (count > 3) {
                throw new IllegalArgumentException("Flattening is not supported on more than 3 multi value fields, as it can cause performance issues. You have " + count);
            } else if (entries.size() > 5000 && count > 1) {
                throw new IllegalArgumentException("Flattening is not supported on more than 1 multi value field when records count is bigger than 5000 records, as it can cause performance issues");
            }
        }

        for (RegEntry entry : entries) {
            flattenEntry(entry, fields, fieldDefs, flattened, !multiSelect2Select);
        }

        // After flattening, each exported multi-value definition in the caller's list is replaced
        // in place with its single-value form, so callers see the changed definitions. The user,
        // page, Jira and Insight types are checked before the generic multi-value case so they
        // keep a type of their own.
        for (int i = 0; i < fieldDefs.size(); i++) {
            RegEntryDef def = fieldDefs.get(i);
            if (def != null && inFieldsForExport(fields, def.getName())) {
                if (def instanceof MultiUserSelectRegEntryDef) {
                    fieldDefs.set(i, ((MultiUserSelectRegEntryDef) def).toSingleUserDef());
                }else if (def.getClass().equals(MultiPageRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiPageRegEntryDef) def).toSinglePageDef());
                } else if (def.getClass().equals(MultiJiraIssueRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiJiraIssueRegEntryDef) def).toSingleJiraDef());
                } else if (def.getClass().equals(MultiInsightObjectRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiInsightObjectRegEntryDef) def).toSingleInsightObjectDef());
                } else if (def instanceof MultiValueSupportRegEntryDef) {
                    fieldDefs.set(i, multiSelect2Select ? ((MultiValueSupportRegEntryDef) def).toSingleChoiceFieldDef() : def.toTextRegEntryDef());
                }
            }
        }

        return flattened;
    }

    private boolean inFieldsForExport(List<ConfiFormField> fields, String fieldName) {
        for (ConfiFormField field : fields) {
            if (fieldName.equals(ValueFinder.extractRoot(field.getName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses over the field list: the first field splits the entry into copies, and each copy is
     * flattened by the remaining fields. Only entries that have passed through all fields are
     * collected. A null field yields no rows at all for that entry.
     */
    private void flattenEntry(RegEntry entry, List<ConfiFormField> fields, List<RegEntryDef> fieldDefs, List<RegEntry> flattened, boolean asText) {
        if (!fields.isEmpty()) {
            ConfiFormField field = fields.get(0);
            List<RegEntry> entries = field == null ? Collections.<RegEntry>emptyList() : flattenEntryForField(entry, fieldDefs, field, asText);

            List<ConfiFormField> nextFields = fields.subList(1, fields.size());

            for (RegEntry regEntry : entries) {
                flattenEntry(regEntry, nextFields, fieldDefs, flattened, asText);
            }
        } else {
            flattened.add(entry);
        }
    }

    /**
     * Returns one copy of the entry per value of the field, or the entry unchanged when the field
     * is not multi-value.
     */
    private List<RegEntry> flattenEntryForField(RegEntry entry, List<RegEntryDef> fieldDefs, ConfiFormField field, boolean asText) {
        List<RegEntry> l = new ArrayList<>();
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field.getNameOnly()));
        if (def instanceof MultiValueSupportRegEntryDef) {
            Map<String, String> valuesMap = MultiValueHolder.multiValueToMap(entry.getFieldValue(ValueFinder.extractRoot(field.getNameOnly())), "label", ((MultiValueSupportRegEntryDef) def).shouldExtractValues());
            if (def.isSmartDef()) {
                for (String rawValue : valuesMap.keySet()) {
                    RegEntry re = entry.createCopy();
                    // For smart fields that reference other entries, the value stored is the id of
                    // the referenced entry, or empty when it cannot be loaded.
                    if (def.getSmartDefRef().isRefToValue()) {
                        List<RegEntry> loadedEntry = ValueFinder.loadReferencedRegEntry(rawValue, ((MultiValueSupportRegEntryDef) def).toSingleChoiceFieldDef());
                        re.addFieldValue(ValueFinder.extractRoot(field.getNameOnly()),
                                loadedEntry == null || loadedEntry.isEmpty() ? "" : (loadedEntry.iterator().next() == null ? "" : loadedEntry.iterator().next().getId()));
                    } else {
                        re.addFieldValue(ValueFinder.extractRoot(field.getNameOnly()), rawValue);
                    }
                    l.add(re);
                }
            } else {
                for (String rawValue : valuesMap.keySet()) {
                    if (def instanceof MultiUserSelectRegEntryDef) {
                        // A user-select value may hold several comma-separated usernames, and each
                        // one becomes its own row.
                        String[] usernames = rawValue.split(",");
                        for (String u : usernames) {
                            RegEntry re = entry.createCopy();
                            re.addFieldValue(ValueFinder.extractRoot(field.getName()), u);
                            l.add(re);
                        }
                    } else {
                        RegEntry re = entry.createCopy();
                        re.addFieldValue(ValueFinder.extractRoot(field.getName()), asText ? valuesMap.get(rawValue) : rawValue);
                        l.add(re);
                    }
                }
            }
            // An entry with no values is kept as a single row with an empty value, so it is not
            // dropped from the output.
            if (valuesMap.isEmpty()) { // flatten as other property to have new column
                entry.addFieldValue(ValueFinder.extractRoot(field.getName()), "");
                l.add(entry);
            }
        } else {
            l.add(entry);
        }
        return l;
    }

    /**
     * Fails before any spaces are loaded when the instance has more active spaces than the
     * configured maximum. Otherwise it returns the current global spaces visible to the current
     * user, sorted by name. The time taken is logged in both cases.
     */
    public List<Space> findUserSpaces() {
        long l = System.currentTimeMillis();
        List<Space> spaces = null;
        try {
            int spacesCount = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT).size();
            Integer maxSpacesCount = confiFormsSettingsManager.getMaxSpacesCount();
            if (spacesCount > maxSpacesCount) {
                throw new IllegalArgumentException("Spaces field type cannot be used on Confluence instances that have more than " + maxSpacesCount + " active spaces (we found " + spacesCount + " spaces). Please use another field type instead, as this large number of Confluence spaces may cause performance issues when used with this field");
            }
            spaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).forUser(AuthenticatedUserThreadLocal.get()).withSpaceStatus(SpaceStatus.CURRENT).sortBy("name").build());
            return spaces;
        } finally {
            ConfiLogger.log("Loaded spaces list of " + (spaces == null ? "0" : spaces.size()) + " spaces for user in " + (System.currentTimeMillis() - l) + " ms");
        }
    }

    public static class ConfiQuery {
        private final String query;
        private final String id;

        /**
         * At most one of query and id may be non-blank; both blank is allowed and then neither
         * isById nor isByQuery holds.
         */
        public ConfiQuery(String query, String id) {
            this.query = query;
            this.id = id;
            if (StringUtils.isNotBlank(query) && StringUtils.isNotBlank(id)) {
                throw new IllegalArgumentException("Either filter/query or ID shall be provided. Not both.");
            }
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
        List<RegEntry> loadEntries(ContentEntityObject contentObject, String formName, ConfiQuery query);
    }

    public void setParallelLoadingState(boolean parallelLoadingEnabled) {
        confiFormsStorageService.setParallelLoadingEnabled(parallelLoadingEnabled);
    }

    public void setPhysicalDeletionsEnabled(boolean physicalDeletionsEnabled) {
        confiFormsStorageService.setPhysicalDeletionsEnabled(physicalDeletionsEnabled);
    }

    public VarConfig findVariable(String variableName) {
        if (StringUtils.isNotBlank(variableName)) {
            List<VarConfig> varConfigs = loadVarConfigs();
            // Variables the current user has no access to are dropped before the name lookup, so a
            // restricted variable yields null just like a missing one.
            varConfigs.removeIf((config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())));
            for (VarConfig variable : varConfigs) {
                if (variableName.equals(variable.getName())) {
                    return variable;
                }
            }
        }
        return null;
    }

    public int countAll() {
        return confiFormsStorageService.countAll();
    }

    public void deleteDirectById(long pageId, String formName, String entryId) {
        confiFormsStorageService.deleteEntry(pageId, formName, entryId);
    }

    public byte[] export(List<Form2Export> form2Exports, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, boolean append, String[] columnHeaders) throws UnsupportedEncodingException {
        return export(form2Exports, defs, format, query, fieldsInExport, flatten, userServiceContext, null, 0 , 1, append, columnHeaders, true);
    }

    public byte[] export(List<Form2Export> form2Exports, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, String sort, int limitBy, int startAt, boolean append, String [] columnHeaders, boolean ignoreCase) throws UnsupportedEncodingException {
        // Queries by id load only that entry; every other query loads all entries of the form, and
        // text queries are filtered later in export.
        return export(form2Exports, (page, formName, entryQuery) -> entryQuery != null && entryQuery.isById() ? loadById(page, formName, entryQuery.getId()) : load(page, formName).getEntries(), defs, format, query, fieldsInExport, flatten, userServiceContext, sort, limitBy, startAt, append, columnHeaders, ignoreCase);
    }

    public byte[] export(List<Form2Export> form2Exports, EntriesProvider entriesProvider, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, String sort, int limitBy, int startAt, boolean append, String [] columnHeaders, boolean ignoreCase) throws UnsupportedEncodingException {
        List<RegEntry> all = new ArrayList<>();

        for (Form2Export form2Export : form2Exports) {
            ContentEntityObject page = form2Export.getPage();
            String formName = form2Export.getFormName();
            List<RegEntry> entries = entriesProvider.loadEntries(page, formName, query);
            if (query != null && query.isByQuery()) {
                entries = new FilterMatcher(defs, userServiceContext, ignoreCase).matches(entries, query.getQuery());
            }

            // Decided per form, so forms on different pages can apply different ownership rules
            // within one export.
            boolean restrictToOwnRecords;
            try {
                boolean isAdmin = BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);

                String pageBody = page.getBodyAsString();
                DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
                boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));

                // Users with super rights see every record even on forms set to show only own
                // records.
                restrictToOwnRecords = !isAdmin && showOnlyOwnRecords;
            } catch (XhtmlException e) {
                ConfiLogger.logWarn("Error reading form settings for export. " + e.getMessage(), e);
                // When the page's macro settings cannot be read, only the current user's own
                // records are exported rather than every record.
                restrictToOwnRecords = true;
            }

            if (restrictToOwnRecords) {
                entries = filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
            }

            all.addAll(entries);
        }

        // Flattening uses the requested export fields when given, otherwise every field of the
        // definitions.
        if (flatten) {
            all = flattenEntries(all, fieldsInExport == null || fieldsInExport.length == 0 ? ConfiFormField.toFields(defs) : ConfiFormField.toFields(fieldsInExport), defs);
        }

        // Temporary ids are reset after flattening and before sorting, so each exported entry
        // carries a fresh one.
        for (RegEntry entry : all) {
            entry.resetTempId();
        }

        // sort before cutting
        if (StringUtils.isNotBlank(sort)) {
            sort(all, sort, defs, userServiceContext);
        }

        // A startAt below 1 counts as 1, so the first entry is number 1; after the decrement,
        // startAt 3 with limitBy 10 keeps list indexes 2 to 11.
        if (startAt < 1) {
            startAt = 1;
        }
        // startAt becomes a zero-based offset here
        if (--startAt > 0) {
            limit(all, startAt, limitBy);
        } else {
            limit(all, String.valueOf(limitBy));
        }

        if ("csv".equals(format)) {
            try {
                return toCSV(all, defs, fieldsInExport, userServiceContext, columnHeaders);
            } catch (IOException e) {
                ConfiLogger.logWarn("Error generating CSV file. " + e.getMessage(), e);
                // On CSV failure the error message itself is returned as the file content.
                return ("Error generating CSV file. " + e.getMessage()).getBytes();
            }
        } else if ("xls".equals(format) || "xlsx".equals(format)) {
            try {
                return ExcelHelper.export(all, defs, fieldsInExport, userServiceContext, columnHeaders);
            } catch (Exception e) {
                ConfiLogger.logWarn("Error generating excel file. " + e.getMessage(), e);
                // On Excel failure an empty byte array is returned.
                return new byte[0];
            }
        } else if ("index".equals(format)) {
            return toIndex(all, defs, fieldsInExport, userServiceContext);
        } else {
            // Without append, any field that has no matching definition is stripped from the entry
            // before it is serialized.
            if (!append) {
                for (RegEntry entry : all) {
                    // clean up fields missing REDs in form

                    Map<String, String> fields = entry.getFields();
                    // The entry set is copied first, so removing fields from the entry does not
                    // disturb the iteration.
                    Set<Map.Entry<String, String>> fieldsSet = new LinkedHashSet<>(fields.entrySet());
                    for (Map.Entry<String, String> field : fieldsSet) {
                        if (!fieldExists(field.getKey(), defs)) {
                            entry.removeField(field.getKey());
                        }
                    }
                }
            }

            // store export values of auto, hidden and section fields in the entries
            boolean hasAutoField = false;
            for (RegEntryDef def : defs) {
                if (def.isAutoField()) {
                    hasAutoField = true;
                }
            }
            // Auto, hidden and section values are only written into entries when at least one
            // definition is an auto field.
            if (hasAutoField) {
                for (RegEntry entry : all) {
                    for (RegEntryDef def : defs) {
                        if (def instanceof AutoRegEntryDef || def instanceof HiddenRegEntryDef || def instanceof SectionRegEntryDef) {
                            entry.addFieldValue(def.getName(), def.getValueForExport(entry.getAdvancedFieldValue(def.getName(), def, defs, userServiceContext)));
                        }
                    }
                }
            }

            if (fieldsInExport != null) {
                for (String field : fieldsInExport) {
                    FieldProperty fp = FieldProperty.create(field);
                    // Complex field references are resolved into plain values; with append the
                    // value is stored under the full reference, otherwise under its root field
                    // name.
                    if (fp.isComplex()) {
                        RegEntryDef def = RegEntryDef.findDefinition(defs, fp.getRootName());
                        if (def != null) {
                            for (RegEntry entry : all) {
                                String value = ValueFinder.lookupFieldValue(entry, field, def, defs, userServiceContext, true, false);
                                entry.addFieldValue(append ? field : fp.getRootName(), value);
                            }
                        }
                    }
                }
            } else {
                // For JSON output without explicit fields, multi-value fields are replaced by
                // their JSON array text, or an empty string when the array is empty.
                if ("json".equals(format)) {
                    for (RegEntry entry : all) {
                        for (RegEntryDef def : defs) {
                            if (!def.isSystem() && def instanceof MultiValueSupportRegEntryDef) {
                                Object originalFieldValue = ((MultiValueSupportRegEntryDef) def).getOriginalFieldValueDecorated(entry.getFieldValue(def.getName()));
                                if (originalFieldValue instanceof MultiValueHolder) {
                                    MultiValueHolder mvh = (MultiValueHolder) originalFieldValue;
                                    JSONArray objects = mvh.toJSON();
                                    String value = objects.isEmpty() ? "" : objects.toString();
                                    entry.addFieldValue(def.getName(), value);
                                }
                            }
                        }
                    }
                }
            }

            // Replace working copies with plain entries
            for (int i = 0; i < all.size(); i++) {
                RegEntry regEntry = all.get(i);
                // Working copies are converted so the serialized output contains only plain
                // entries.
                if (regEntry instanceof WorkingCopyRegEntry) {
                    all.set(i, ((WorkingCopyRegEntry)regEntry).toRegEntry());
                }
            }

            if ("json".equals(format)) {
                return dumpToJSON(all);
            } else {
                // Serializing without references writes every object in full instead of emitting
                // XStream reference paths.
                xStream.setMode(XStream.NO_REFERENCES);
                String xml = transformToXml(all);
                return xml.getBytes(StandardCharsets.UTF_8);
            }
        }
    }

    protected void limit(List<RegEntry> entries, int startAt, int limit) {
        // A limit of 0 means no upper bound, so every entry from startAt onwards is kept.
        if (limit == 0) {
            limit = entries.size();
        }

        int index = 0;
        for (Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
            RegEntry entry = iterator.next();
            // An entry survives only when startAt <= index < startAt + limit; with startAt 2 and
            // limit 3, indexes 2, 3 and 4 are kept.
            if (index < startAt || index + 1 > startAt + limit) {
                iterator.remove();
            }
            index++;
        }
    }

    /**
     * Keeps the first limitBy entries; a blank, non-numeric or non-positive value leaves the list
     * unchanged, since parse failures are swallowed.
     */
    public static void limit(List<RegEntry> entries, String limitBy) {
        if (StringUtils.isNotBlank(limitBy)) {
            try {
                int limit = Integer.parseInt(limitBy);
                if (limit > 0) {
                    int c = 0;
                    for (Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
                        RegEntry entry = iterator.next();
                        // The counter is incremented before the check, so with limit 2 the third
                        // and later entries are removed.
                        if (++c > limit) {
                            iterator.remove();
                        }
                    }
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
    }

    @Override
    public void afterPropertiesSet() {
        // The storage service is built once all properties are injected, taking the
        // parallel-loading and physical-delete flags from the stored settings at startup.
        confiFormsStorageService = new ConfiFormsStorageV3MigrationAwareService(
                confiContentPropertyManager, xStream, ao, clusterLockService,
                confiFormsSettingsManager.isParallelLoadingEnabled(), confiFormsSettingsManager.isActualDeleteSupportEnabled()
        );
    }

    /**
     * Gathers the per-entry properties listed in the index into one content property, then removes
     * the index and entry properties; ids whose property is blank are dropped.
     */
    public void migrateToV1(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_idx");
        if (StringUtils.isNotBlank(xml)) {
            FormIndex formIndex = (FormIndex) xStream.fromXML(xml);
            Set<String> ids = formIndex.getIds();

            List<RegEntry> entries = new ArrayList<>(ids.size());

            for (String id : ids) {
                String entryXml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_" + id);
                if (StringUtils.isNotBlank(entryXml)) {
                    RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
                    entries.add(regEntry);
                }
            }

            // The combined content is written before the old properties are removed, so a failure
            // in between leaves duplicate data rather than losing entries.
            confiContentPropertyManager.setTextProperty(contentObject, "confiform_content" + formName, xStream.toXML(entries));
            confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_idx");
            for (String id : ids) {
                confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_" + id);
            }
        }
    }

    /**
     * Splits the single content property into one property per entry plus an index that records
     * the highest record id.
     */
    public void migrateToV2(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "confiform_content" + formName);
        if (StringUtils.isNotBlank(xml)) {
            List<RegEntry> entries = (List<RegEntry>) xStream.fromXML(xml);
            for (RegEntry entry : entries) {
                confiContentPropertyManager.setTextProperty(contentObject, "cf_" + formName + "_" + entry.getId(), xStream.toXML(entry));
            }
            FormIndex formIndex = new FormIndex();
            for (RegEntry entry : entries) {
                formIndex.add(entry.getId());
                // The index's last record number ends as the largest record id among the entries.
                if (formIndex.getLastRecNumber() < entry.getRecordId()) {
                    formIndex.setLastRecNumber(entry.getRecordId());
                }
            }
            confiContentPropertyManager.setTextProperty(contentObject, "cf_" + formName + "_idx", xStream.toXML(formIndex));
            // The single property is removed only after all entry properties and the index are
            // written.
            confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);
        }
    }

    /**
     * Handles both older layouts in turn: the single content property and then the indexed
     * per-entry properties, each saved to the current storage before its source is removed.
     */
    public void migrateToV3(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "confiform_content" + formName);
        if (StringUtils.isNotBlank(xml)) {
            // The trailing true is passed only on these migration saves, not on regular saves.
            confiFormsStorageService.save(contentObject, formName, (List<RegEntry>) xStream.fromXML(xml), true);
            confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);
        }
        xml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_idx");
        if (StringUtils.isNotBlank(xml)) {
            FormIndex formIndex = (FormIndex) xStream.fromXML(xml);
            Set<String> ids = formIndex.getIds();

            List<RegEntry> entries = new ArrayList<>(ids.size());

            for (String id : ids) {
                String entryXml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_" + id);
                if (StringUtils.isNotBlank(entryXml)) {
                    RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
                    entries.add(regEntry);
                }
            }

            confiFormsStorageService.save(contentObject, formName, entries, true);
            confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_idx");
            for (String id : ids) {
                confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_" + id);
            }
        }
    }

    public StorageReport analyzeStorage(String formName, Page page) {
        StorageReport storageReport = new StorageReport();
        String xml = confiContentPropertyManager.getTextProperty(page, "confiform_content" + formName);
        // A non-blank single content property marks the form as still on that layout, and its
        // length in characters is reported; the migration flag is checked only otherwise.
        if (StringUtils.isNotBlank(xml)) {
            storageReport.setV1StorageSize(xml.length());
        } else {
            boolean migrated = confiFormsStorageService.isMigrated(page, formName);
            storageReport.setMigrated(migrated);
        }
        return storageReport;
    }

    public StorageIntegrityCheckReport integrityCheck(AbstractPage page, String formName) {
        return confiFormsStorageService.integrityCheck(page, formName);
    }

    public void changeFormOwner(long oldPageId, long pageId, String formName) {
        confiFormsStorageService.changeFormOwner(oldPageId, pageId, formName);
    }

    /**
     * Duplicate record ids are renumbered past the current maximum in list order, so the first
     * holder keeps its id; ids 5, 5, 7 with max 7 become 5, 8, 7.
     */
    public void fixStorage(AbstractPage page, String formName) {
        List<RegEntry> entries = confiFormsStorageService.findAll(page, formName).getEntries();
        int maxRecordId = ConfiFormsStorageV3MigrationAwareService.findMaxRecordId(entries);
        Set<Integer> ids = new LinkedHashSet<>();
        for (RegEntry entry : entries) {
            if (ids.contains(entry.getRecordId())) {
                maxRecordId ++;
                entry.setRecordId(maxRecordId);
            }
            ids.add(entry.getRecordId());
        }
        confiFormsStorageService.save(page, formName, entries);
    }

    public boolean isMigrated(AbstractPage abstractPage, String formName) {
        return confiFormsStorageService.isMigrated(abstractPage, formName);
    }

    public List<RegEntry> filterAnonymous(List<RegEntry> entries) {
        // Modifies the given list in place, keeping only anonymous entries, and returns that same
        // list.
        entries.removeIf(entry -> !entry.isByAnonymous());
        return entries;
    }

    public void fixValueRef(ContentEntityObject ceo, String formName, RegEntry entry, RegEntryDef def, String oldVal, String newVal) {
        // A single-page field value is replaced outright, while multi-page and file fields replace
        // only the matching reference inside the stored multi-value text.
        if (def instanceof PageRegEntryDef) {
            entry.addFieldValue(def.getName(), newVal);
        }
        if (def instanceof MultiPageRegEntryDef || def instanceof FileRegEntryDef) {
            String updatedStorage = ((MultiValueSupportRegEntryDef) def).replaceValueRef(entry.getFieldValue(def.getName()), oldVal, newVal);
            entry.addFieldValue(def.getName(), updatedStorage);
        }
        // The entry is saved even when the definition type matches neither case, so the stored
        // entry is rewritten unchanged.
        confiFormsStorageService.save(ceo, formName, entry);
    }

    /**
     * Numeric text becomes a Long when it fits and a Double otherwise, for example "12" becomes
     * 12L and "1.5" becomes 1.5; anything else is returned as the original string.
     */
    public static Object tryAsNumberOrAsIs(String fv) {
        if (NumberUtils.isNumber(fv)) {
            try {
                return Long.parseLong(fv);
            } catch (Exception e) {
                try {
                    return Double.parseDouble(fv);
                } catch (Exception e1) {
                    return fv;
                }
            }
        } else {
            return fv;
        }
    }

    public static void sort(List<RegEntry> entries, String sort, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        if (StringUtils.isBlank(sort)) {
            return;
        }
        // Sorting works on a copy of the definitions, so loading the system definitions does not
        // change the caller's list.
        List<RegEntryDef> fieldDefsCopy = new ArrayList<>(fieldDefs);
        ValueFinder.ensureSystemDefsAreLoaded(fieldDefsCopy, userServiceContext);
        CachingCFValueExtractor extractor = new CachingCFValueExtractor(fieldDefsCopy, userServiceContext, true);
        CachingCFValueExtractor extractorNoProbing = new CachingCFValueExtractor(fieldDefsCopy, userServiceContext, false);
        try {
            RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractor);
            // The first pass compares probed, possibly numeric values; when those turn out to be
            // of mixed types, or sorting throws, the list is sorted again without probing.
            if (!extractor.isValuesOfSameType()) {
                RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractorNoProbing);
            }
        } catch (Throwable e) {
            RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractorNoProbing);
        }
    }

	private boolean fieldExists(String fieldName, List<RegEntryDef> defs) {
		for (RegEntryDef def : defs) {
			if (def.getName().equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public byte[] dumpToJSON(List<RegEntry> entries) {
		if (entries != null && !entries.isEmpty()) {
			for (int i = 0; i < entries.size(); i++) {
				RegEntry regEntry = entries.get(i);
				if (regEntry instanceof WorkingCopyRegEntry) {
					entries.set(i, ((WorkingCopyRegEntry) regEntry).toRegEntry());
				}
			}

			xStream.setMode(XStream.NO_REFERENCES);

			final String xml = this.transformToXml(entries);

			ConfiLogger.log("Dumping the XML to JSON: " + xml);

			final JSONObject resultObject = XML.toJSONObject(xml);
			if (resultObject.has("list")) {
				final JSONObject list = resultObject.getJSONObject("list");

				if (list.has("entry")) {
					final Object entryOrEntries = list.get("entry");
					if (entryOrEntries instanceof JSONObject) {
						list.remove("entry");
						list.put("entry", (new JSONArray()).put(entryOrEntries));
					}
				}
			}
			resultObject.put("total", entries.size());

			return resultObject.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			return (new JSONObject().put("list", new JSONObject().put("entry", new JSONArray())))
					.put("total", 0).toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private byte[] toIndex(
			final List<RegEntry> entries,
			final List<RegEntryDef> defs,
			final String[] fieldsInExport,
			UserServiceContext userServiceContext
	) {
		ConfiLogger.log("Exporting records (size = " + entries.size() + ") to index. Fields to export: " + (fieldsInExport == null ? "" : dumpArray(fieldsInExport)));

		final StringBuilder sb = new StringBuilder();

		for (final RegEntry entry : entries) {
			if (fieldsInExport == null || fieldsInExport.length == 0) {
				for (final RegEntryDef def : defs) {
					final String value = ValueFinder.extractValueForIndex(defs, userServiceContext, entry, def);
					if (StringUtils.isNotBlank(value)) {
						sb.append(value).append(" ");
					}
				}
			} else {
				for (final String field : fieldsInExport) {
					final FieldProperty fp = FieldProperty.create(field);
					final RegEntryDef def = RegEntryDef.findDefinition(defs, fp.getRootName());
					if (def != null) {
						if (fp.isComplex() && !(def instanceof JiraIssueLoadingDef)) {
							final String value = ValueFinder.lookupFieldValue(entry, field, def, defs, userServiceContext, true, false);
							if (StringUtils.isNotBlank(value)) {
								sb.append(value).append(" ");
							}
						} else {
							final String value = ValueFinder.extractValueForIndex(defs, userServiceContext, entry, def);
							if (StringUtils.isNotBlank(value)) {
								sb.append(value).append(" ");
							}
						}
					}
				}
			}
		}

		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private String dumpArray(String[] fieldsInExport) {
		StringBuilder sb = new StringBuilder();

		for (String s : fieldsInExport) {
			sb.append(s).append(" ");
		}

		return sb.toString().trim();
	}

	private byte[] toCSV(
			final List<RegEntry> entries,
			final List<RegEntryDef> defs,
			final String[] fieldsInExport,
			UserServiceContext userServiceContext,
			String[] columnHeaders) throws IOException {

		File csv = File.createTempFile("cforms", ".csv");
		csv.deleteOnExit();

		Writer out = null;
		try {
			out = new FileWriter(csv);

			if (!entries.isEmpty()) {
				String[] HEADERS = entries.iterator().next().asCSVHeader(defs, fieldsInExport, columnHeaders);
				CSVPrinter printer = null;
				try {
					printer = new CSVPrinter(out, CSVFormat.EXCEL);
					printer.printRecord(Arrays.asList(HEADERS));
					for (final RegEntry entry : entries) {
						printer.printRecord(entry.toCSV(defs, fieldsInExport, userServiceContext));
					}
				} finally {
					if (printer != null) {
						printer.flush();
						IOUtils.closeQuietly(printer);
					}
				}
			}
		} finally {
			if (out != null) {
				IOUtils.closeQuietly(out);
			}
		}

		try {
			return FileUtils.readFileToByteArray(csv);
		} finally {
			csv.delete();
		}
	}

	public List<RegEntry> filterByUser(List<RegEntry> entries, String username) {
		entries.removeIf(entry -> !entry.isOwnedBy(username));

		return entries;
	}

	public void removeRaw(ContentEntityObject contentObject, String formName) {
		confiFormsStorageService.removeRaw(contentObject, formName);
	}

	public int count(ContentEntityObject contentObject, String formName) {
		return confiFormsStorageService.count(contentObject, formName);
	}

	public void replaceRaw(ContentEntityObject contentObject, String formName, byte[] data) {
		List<RegEntry> entries = (List<RegEntry>) xStream.fromXML(new ByteArrayInputStream(data));
		removeRaw(contentObject, formName);
		confiFormsStorageService.save(contentObject, formName, entries);
	}

	public List<DBConfig> loadDbConfigs() {
		List<DBConfig> cachedConfigs = (List<DBConfig>) GenericRequestCacheableHelper.getObject("confiform_db_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_db_configs");
		List<DBConfig> dbConfigs;
		if (configs == null) {
			dbConfigs = new ArrayList<>();
		} else {
			dbConfigs = (List<DBConfig>) loadConfigurations(configs.toString());
		}

		dbConfigs.removeIf(dbConfig -> dbConfig == null || StringUtils.isBlank(dbConfig.getId()));

		GenericRequestCacheableHelper.put("confiform_db_configs", dbConfigs);

		return new ArrayList<>(dbConfigs);
	}

	public List<WSConfig> loadJiraFallBackWsConfigs() {
		final List<WSConfig> configs = loadWsConfigs(true);
		configs.removeIf(config -> ! config.isFallbackForJira());
		configs.removeIf(config -> ! BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));

		return configs;
	}

	public List<WSConfig> loadWsConfigs(boolean processHeaders) {
		List<WSConfig> cachedConfigs = (List<WSConfig>) GenericRequestCacheableHelper.getObject("confiform_ws_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_ws_configs");
		List<WSConfig> wsConfigs;
		if (configs == null) {
			wsConfigs = new ArrayList<>();
		} else {
			wsConfigs = (List<WSConfig>) loadConfigurations(configs.toString());
		}

		wsConfigs.removeIf(wsConfig1 -> wsConfig1 == null || StringUtils.isBlank(wsConfig1.getId()));

		for (WSConfig wsConfig : wsConfigs) {
			if (processHeaders) {
				String headers = wsConfig.getHeaders();
				if (StringUtils.isNotBlank(headers)) {
					headers = ValueFinder.processPlaceHolders(headers, "[variable.", "]", name -> {
						FieldProperty fieldProperty = FieldProperty.create(name);
						VarConfig var = findVariable(fieldProperty.getRootName());
						if (var == null || var.hasRestrictions() && MacroUtils.isRestricted(var.getRestrictions(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
							return "";
						} else {
							return var.isSecret() ? CryptoTools.decrypt(var.getVariableValue()) : var.getVariableValue();
						}
					});

					wsConfig.setHeaders(headers);
				}
			}
		}

		GenericRequestCacheableHelper.put("confiform_ws_configs", wsConfigs);

		return new ArrayList<>(wsConfigs);
	}

	public List<VarConfig> loadVarConfigs() {
		List<VarConfig> cachedConfigs = (List<VarConfig>) GenericRequestCacheableHelper.getObject("confiform_var_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_var_configs");
		List<VarConfig> varConfigs;
		if (configs == null) {
			varConfigs = new ArrayList<>();
		} else {
			varConfigs = (List<VarConfig>) loadConfigurations(configs.toString());
		}

		varConfigs.removeIf(varConfig -> varConfig == null || StringUtils.isBlank(varConfig.getId()));

		GenericRequestCacheableHelper.put("confiform_var_configs", varConfigs);

		return new ArrayList<>(varConfigs);
	}

	public void removeDbConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<DBConfig> configs = loadDbConfigs();
			configs.removeIf(config -> (config.getId().equals(configId) && (config.hasEditRestrictions() ? BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) : BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))));

			saveDbConfigs(configs);
		}
	}

	public void removeWsConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<WSConfig> configs = loadWsConfigs(false);
			configs.removeIf(config -> (config.getId().equals(configId) && (config.hasEditRestrictions() ? BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) : BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))));

			saveWsConfigs(configs);
		}
	}

	public void removeVarConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<VarConfig> configs = loadVarConfigs();
			configs.removeIf(config -> (config.getId().equals(configId) && BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())));

			saveVarConfigs(configs);
		}
	}

	private Object loadConfigurations(String configsXml) {
		try {
			String decrypted = StringUtils.isNotBlank(configsXml) && JSONResult.isXml(configsXml) ? configsXml : CryptoTools.decrypt(configsXml);
			return xStream.fromXML(decrypted);
		} catch (Throwable e) {
			return xStream.fromXML(configsXml);
		}
	}

	private String serializeAndEncrypt(Object configs) {
		String encrypted = CryptoTools.encrypt(xStream.toXML(configs));
		return encrypted == null ? xStream.toXML(configs) : encrypted;
	}

	private void saveDbConfigs(List<DBConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_db_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_db_configs", configs);
	}

	private void saveWsConfigs(List<WSConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_ws_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_ws_configs", configs);

	}

	private void saveVarConfigs(List<VarConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_var_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_var_configs", configs);
	}

	public DBConfig loadDbConfig(String configId) {
		return loadDbConfig(configId, false);
	}

	public DBConfig loadDbConfig(String configId, boolean noPermissionsCheck) {
		if (StringUtils.isNotBlank(configId)) {
			List<DBConfig> configs = loadDbConfigs();

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (DBConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public WSConfig loadWsConfig(String configId) {
		return loadWsConfig(configId, false, true);
	}

	public WSConfig loadWsConfig(String configId, boolean processHeaders) {
		return loadWsConfig(configId, false, processHeaders);
	}

	public WSConfig loadWsConfig(String configId, boolean noPermissionsCheck, boolean processHeaders) {
		if (StringUtils.isNotBlank(configId)) {
			List<WSConfig> configs = loadWsConfigs(processHeaders);

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (WSConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public VarConfig loadVarConfig(String configId, boolean noPermissionsCheck) {
		if (StringUtils.isNotBlank(configId)) {
			List<VarConfig> configs = loadVarConfigs();

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (VarConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public void saveDbConfig(DBConfig config) {
		List<DBConfig> configs = loadDbConfigs();
		if (config.isNew()) {
			boolean nameUsed = false;
			for (DBConfig conf : configs) {
				if (GeneralUtils.unnullify(conf.getName()).equals(config.getName())) nameUsed = true;
			}

			config.setId(config.getName() == null || nameUsed ? UUID.randomUUID().toString().toLowerCase() : MacroUtils.signature(config.getName()));
			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				DBConfig storedConf = configs.get(i);

				if (storedConf.getPasswordEncoded().equals(config.getPassword())) config.setPassword(storedConf.getPassword());

				if (storedConf.getId().equals(config.getId())) {
					configs.set(i, config);
				}
			}
		}

		this.saveDbConfigs(configs);
	}

	public void saveWsConfig(WSConfig config) {
		List<WSConfig> configs = loadWsConfigs(false);
		if (config.isNew()) {
			boolean nameUsed = false;
			for (WSConfig conf : configs) {
				if (GeneralUtils.unnullify(conf.getName()).equals(config.getName())) nameUsed = true;
			}

			config.setId(config.getName() == null || nameUsed ? UUID.randomUUID().toString().toLowerCase() : MacroUtils.signature(config.getName()));
			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				WSConfig storedConf = configs.get(i);

				if (storedConf.getId().equals(config.getId())) {
					if (storedConf.getPasswordEncoded().equals(config.getPassword()))
						config.setPassword(storedConf.getPassword());

					configs.set(i, config);
				}
			}
		}

		this.saveWsConfigs(configs);
	}

	public void saveVarConfig(VarConfig config) {
		List<VarConfig> configs = loadVarConfigs();
		if (config.isNew()) {
			config.setId(UUID.randomUUID().toString().toLowerCase());

			if (config.isSecret()) {
				config.setVariableValue(CryptoTools.encrypt(config.getVariableValue()));
			}

			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				VarConfig storedConf = configs.get(i);

				if (storedConf != null && StringUtils.isNotBlank(storedConf.getId())) {
					if (storedConf.getId().equals(config.getId())) {
						String storedValue = GeneralUtils.unnullify(storedConf.getVariableValue());
						if (config.isSecret()) {
							if (!storedValue.equals(config.getVariableValue())) {
								config.setVariableValue(CryptoTools.encrypt(config.getVariableValue()));
							}
						}

						configs.set(i, config);
					}
				}
			}
		}

		this.saveVarConfigs(configs);
	}

	public Map<String, String> lookupValues(String dbConfigId, String sqlOrQueryId, UserServiceContext userServiceContext, RegEntry entry) {
		if (StringUtils.isNotEmpty(dbConfigId)) {
			DBConfig dbConfig = loadDbConfig(dbConfigId);

			if (dbConfig != null) {
				String sql = null;

				try {
					if (dbConfig.hasQueries()) {
						sql = dbConfig.lookupQuery(sqlOrQueryId);
					} else if (dbConfig.hasQuery()) {
						sql = dbConfig.getQuerySQL();
					} else {
						sql = sqlOrQueryId;
					}

					if (StringUtils.isNotBlank(sql)) {
						sql = ValueFinder.applyContextDataVars(sql, ValueFinder.createCopyWithExtendedContext(entry == null ? new RegEntry() : entry, userServiceContext), AuthenticatedUserThreadLocal.get(), Collections.emptyList(), false, false, userServiceContext, true);

						return RequestCacheableDBConnector.loadAsIdAndValue(dbConfig, sql, confiFormsCacheManager);
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("Could not execute query [" + sql + "] using the datasource [" + dbConfig.getName() + "]. Reason: " + e.getMessage());
				}
			} else {
				ConfiLogger.logWarn("Connection (id ='" + dbConfigId + "') was not found or is restricted to access by current user (" + AuthenticatedUserThreadLocal.getUsername() + ")");
			}
		}

		return new HashMap<>();
	}

	public List<DBResultRow> queryForRows(String dbConfigId, String sql, UserServiceContext userServiceContext) {
		return queryForRows(dbConfigId, sql, false, userServiceContext, false);
	}

	public JSONResult queryWebService(String wsConfigId, String service, UserServiceContext userServiceContext) {
		return queryWebService(wsConfigId, service, userServiceContext, null);
	}

	public JSONResult queryWebService(String wsConfigId, String service, UserServiceContext userServiceContext, RegEntry entry) {
		return queryWebService(wsConfigId, service, userServiceContext, entry, false);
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
