package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.model.ChangeLog;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserRequestBoundLocalCache;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.emails.MailService;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormIndex;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

}
