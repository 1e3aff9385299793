/*
 * Moves form data from a Confluence server to its cloud counterpart during an app migration. The
 * first startMigration finds pages that hold the form macro and keeps only those in the transfer's
 * spaces. The second fetches the user, group, page and attachment mappings from the migration
 * gateway, caching each in a temp file and optionally uploading it as app data. It then rewrites
 * each form's stored entries to use cloud ids and posts them as XML to the configured remote
 * server, followed by the fix-field and fix-form configuration calls. Progress goes to the
 * ProgressMarker against a total computed up front, and the gateway and migration registry are
 * static, so every instance shares them.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ListPagesWithConfiFormsAction;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component with two constructors: the autowired one receives every collaborator, while the
 * no-arg one leaves all fields null until the setters below fill them.
 */
@Component
public class MigrationRoutineService {

  /**
   * Passed as the timeout argument of every remote request this class makes.
   */
  public static final int                 MIGRATION_TIMEOUT = 120000;
  /**
   * Static, so every instance shares it. Each run of the page-list startMigration overwrites it
   * before the API token is checked, so it holds the gateway of the most recently started
   * migration. Read through getActiveMigrationGateway.
   */
  private static AppCloudMigrationGateway activeMigrationGateway = null;

  private SearchManager                   searchManager;
  private PageManager                     pageManager;
  private UserAccessor                    userAccessor;
  private StorageManager                  storageManager;
  private XhtmlContent xhtmlUtils;
  private FormatSettingsManager           formatSettingsManager;
  private JiraConnectionManager           jiraConnectionManager;
  private TimeZoneManager                 timeZoneManager;
  private AttachmentManager               attachmentManager;
  private UserMacroLibraryManager         userMacroLibraryManager;
  private LocaleManager                   localeManager;
  private I18NBeanFactory                 i18NBeanFactory;
  private BootstrapManager                bootstrapManager;
  private ConfiFormsSettingsManager       confiFormsSettingsManager;

  /**
   * Registry of started transfers in start order. This class only adds to it, once per call of the
   * page-list startMigration.
   */
  public static final Set< ActiveMigration > activeMigrations = new LinkedHashSet<>();

  /**
   * Leaves every collaborator null, so the setters must supply them before any migration method is
   * called.
   */
  public MigrationRoutineService() {

  }

  /**
   * Host services arrive through ComponentImport, and the app's own beans through Autowired.
   */
  @Autowired
  public MigrationRoutineService(
      final @ComponentImport SearchManager searchManager,
      final @ComponentImport PageManager pageManager,
      final @ComponentImport UserAccessor userAccessor,
      final @Autowired StorageManager storageManager,
      final @ComponentImport XhtmlContent xhtmlUtils,
      final @ComponentImport FormatSettingsManager formatSettingsManager,
      final @Autowired JiraConnectionManager jiraConnectionManager,
      final @ComponentImport TimeZoneManager timeZoneManager,
      final @ComponentImport AttachmentManager attachmentManager,
      final @Autowired UserMacroLibraryManager userMacroLibraryManager,
      final @ComponentImport LocaleManager localeManager,
      final @ComponentImport I18NBeanFactory i18NBeanFactory,
      final @Autowired ConfiFormsSettingsManager confiFormsSettingsManager,
      final @ComponentImport BootstrapManager bootstrapManager
  ) {
    this.searchManager = searchManager;
    this.pageManager = pageManager;
    this.userAccessor = userAccessor;
    this.storageManager = storageManager;
    this.xhtmlUtils = xhtmlUtils;
    this.formatSettingsManager = formatSettingsManager;
    this.jiraConnectionManager = jiraConnectionManager;
    this.timeZoneManager = timeZoneManager;
    this.attachmentManager = attachmentManager;
    this.userMacroLibraryManager = userMacroLibraryManager;
    this.localeManager = localeManager;
    this.i18NBeanFactory = i18NBeanFactory;
    this.confiFormsSettingsManager = confiFormsSettingsManager;
    this.bootstrapManager = bootstrapManager;
  }

  /**
   * These setters replace collaborators after construction. They are needed when the no-arg
   * constructor was used.
   */
  public void setSearchManager( final SearchManager searchManager ) {
    this.searchManager = searchManager;
  }

  public void setPageManager( final PageManager pageManager ) {
    this.pageManager = pageManager;
  }

  public void setUserAccessor( final UserAccessor userAccessor ) {
    this.userAccessor = userAccessor;
  }

  public void setStorageManager( final StorageManager storageManager ) {
    this.storageManager = storageManager;
  }

  public void setXhtmlUtils( final XhtmlContent xhtmlUtils ) {
    this.xhtmlUtils = xhtmlUtils;
  }

  public void setFormatSettingsManager( final FormatSettingsManager formatSettingsManager ) {
    this.formatSettingsManager = formatSettingsManager;
  }

  public void setJiraConnectionManager( final JiraConnectionManager jiraConnectionManager ) {
    this.jiraConnectionManager = jiraConnectionManager;
  }

  public void setTimeZoneManager( final TimeZoneManager timeZoneManager ) {
    this.timeZoneManager = timeZoneManager;
  }

  public void setAttachmentManager( final AttachmentManager attachmentManager ) {
    this.attachmentManager = attachmentManager;
  }

  public void setUserMacroLibraryManager( final UserMacroLibraryManager userMacroLibraryManager ) {
    this.userMacroLibraryManager = userMacroLibraryManager;
  }

  public void setLocaleManager( final LocaleManager localeManager ) {
    this.localeManager = localeManager;
  }

  public void setI18NBeanFactory( final I18NBeanFactory i18NBeanFactory ) {
    this.i18NBeanFactory = i18NBeanFactory;
  }

  public void setBootstrapManager( final BootstrapManager bootstrapManager ) {
    this.bootstrapManager = bootstrapManager;
  }

  public void setConfiFormsSettingsManager( final ConfiFormsSettingsManager confiFormsSettingsManager ) {
    this.confiFormsSettingsManager = confiFormsSettingsManager;
  }

  /**
   * Entry point when no page list is given. doSearch appends form-macro pages to searchResults.
   * Those results are narrowed to the transfer's spaces, resolved to Page objects and passed to
   * the page-list overload. For example, if the transfer holds spaces A and B and the search finds
   * pages in A and C, only the A pages are migrated.
   */
  public void startMigration( String transferId, AppCloudMigrationGateway migrationGateway,
      ObjectMapper objectMapper, boolean withUpload, boolean processFields, ProgressMarker progressMarker )
  {
    try {
      List< SearchResult > searchResults = new ArrayList<>();
      ListPagesWithConfiFormsAction
          .doSearch( searchResults, searchManager, new MacroUsageQuery( "confiform" ), 0, 500, 20000, false );

      ConfiLogger.logInfo( "Found " + searchResults.size() + " pages with ConfiForms form" );


      final Set< String > includedSpaces = new HashSet<>();
      // A page size of 1 makes each next() yield a single container, and the loop runs until every
      // container has been read.
      final PaginatedContainers containers = migrationGateway
          .getPaginatedContainers( transferId, ContainerType.ConfluenceSpace, 1 );
      while ( containers.next() ) {
        for ( ContainerV1 container : containers.getContainers() ) {
          // The cast relies on containers of the ConfluenceSpace type being
          // ConfluenceSpaceContainerV1. Any other type throws ClassCastException, which this
          // method does not catch.
          final String spaceKey = ( ( ConfluenceSpaceContainerV1 ) container ).getKey();
          includedSpaces.add( spaceKey );
        }
      }
      // When the gateway reports no spaces, no filtering happens and every found page is kept. The
      // empty set is passed on, so the view-page filter in the overload is skipped as well.
      if ( !includedSpaces.isEmpty() ) {
        ConfiLogger.logInfo( "Will include pages from the following spaces only: " +
            GeneralUtils.asString( includedSpaces ) );
        searchResults.removeIf( (searchResult) -> !includedSpaces.contains( searchResult.getSpaceKey() ) );
        ConfiLogger.logInfo( "Found " + searchResults.size() + " pages with ConfiForms form in the included spaces" );
      }


      // toPagesList drops results that are not of type page, as well as titles that no longer
      // resolve.
      startMigration( transferId, migrationGateway, objectMapper,
          withUpload, processFields, toPagesList( searchResults ), progressMarker, includedSpaces );
    }
    catch ( InvalidSearchException e ) {
      // Wraps the checked search failure so callers see an unchecked exception.
      throw new IllegalStateException( "Could not complete search for ConfiForms form macros. ", e );
    }
  }

  /**
   * Runs the migration for the given pages. The gateway must be non-null. A missing API token,
   * like any other unexpected Throwable, reaches the final catch, which reports it through
   * onFatalError and rethrows it wrapped. Failures for individual forms and pages are logged,
   * reported to the marker and skipped, so one bad form does not stop the run.
   */
  public void startMigration( String transferId, AppCloudMigrationGateway migrationGateway,
      ObjectMapper objectMapper, boolean withUpload, boolean processFields,
      List< AbstractPage > pagesToMigrate, ProgressMarker progressMarker, final Set< String > includedSpaces )
  {
    if ( migrationGateway == null ) {
      throw new IllegalStateException( "Migration gateway was not provided. " +
          "Could not start ConfiForms app migration" );
    }

    try {
      // Registered before the token check and the empty-list return, so even a run that stops
      // there is recorded and its gateway becomes the active one.
      activeMigrations.add( ActiveMigration.createMigration( transferId ) );
      activeMigrationGateway = migrationGateway;

      // The token is sent as the Auth-Token header on every remote request below.
      String apiToken = confiFormsSettingsManager.getApiToken();
      if ( StringUtils.isBlank( apiToken ) ) {
        throw new IllegalStateException(
        "ConfiForms cloud API token is missing. Please generate API token on cloud instance and " + 
                "save it in ConfiForms app settings (on server) to link the server and the cloud instances" );
      }


      // Returns before any mapping is fetched or any progress is reported.
      if ( pagesToMigrate.isEmpty() ) {
        ConfiLogger.logWarn( "No pages with ConfiForms has been found... Nothing to migrate." );
        return;
      }

      // Server ids of pages whose form storage was prepared. The set removes duplicates, so a page
      // with several forms gets one fix-form call, and calls follow processing order.
      Set< String > formPagesToFix = new LinkedHashSet<>();
      List< SearchResult > fieldPages = new ArrayList<>();
      Set< String > pagesWithQueryAndFields = new LinkedHashSet<>();
      // When processFields is false, pagesWithQueryAndFields stays empty: no fix-field calls are
      // made and the progress total leaves them out.
      if ( processFields ) {
        // A page holding several of these view macros appears once per macro in fieldPages.
        // pagesWithQueryAndFields is a set, so it still lists such a page only once.
        String[] containerMacros = { "confiform-calendar", "confiform-card", "confiform-cleanview", "confiform-list",
                "confiform-matrix", "confiform-table-merger", "confiform-table",
                "confiform-value" };
        for ( String containerMacro : containerMacros ) {
          ListPagesWithConfiFormsAction
              .doSearch( fieldPages, searchManager, new MacroUsageQuery( containerMacro ), 0, 500, 20000, false );
        }

        ConfiLogger.logInfo( "Found " + fieldPages.size() + " pages with ConfiForms Views to process.." );

        if ( !includedSpaces.isEmpty() ) {
          fieldPages.removeIf( (searchResult) -> !includedSpaces.contains( searchResult.getSpaceKey() ) );
          ConfiLogger.logInfo(
              "Found " + fieldPages.size() + " pages with ConfiForms Views to process after " +
                  "filtering for included spaces only" );
        }
        for ( SearchResult fieldsPage : fieldPages ) {
          if ( "page".equalsIgnoreCase( fieldsPage.getType() ) ) {
            // The page is looked up by space key and display title, and results that no longer
            // resolve are skipped.
            Page page = pageManager.getPage( fieldsPage.getSpaceKey(), fieldsPage.getDisplayTitle() );
            if ( page != null ) {
              ConversionContext conversionContext = new DefaultConversionContext( page.toPageContext() );

              // The context is built with an empty form name because only field and value macro
              // parameters are read here.
              UserServiceContext userServiceContext = createUserServiceContext( ConfiFormsPage.create( page, page, "" ) ) ;
              Map< String, UserMacroConfig > userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
              // Field macros and value macros are scanned together, since either kind can carry a
              // query field name.
              List< MacroDefinition > fieldDefs = MacroUtils
                  .findMacroDefinitions( "confiform-field", page.getBodyAsString(), xhtmlUtils, conversionContext,
                      userMacroLibraryMacros, new String[ 0 ], userServiceContext );
              List< MacroDefinition > valueViewDefs = MacroUtils
                  .findMacroDefinitions( "confiform-value", page.getBodyAsString(), xhtmlUtils, conversionContext,
                      userMacroLibraryMacros, new String[ 0 ], userServiceContext );
              fieldDefs.addAll( valueViewDefs );

              for ( MacroDefinition formDef : fieldDefs ) {
                final String fieldName = MacroUtils.getParameter( formDef, "fieldName" );

                // Plain case-sensitive substring match on the field name. A name containing
                // queryAndRender anywhere matches, while queryandrender does not.
                if ( StringUtils.isNotBlank( fieldName ) && ( fieldName.contains( "queryAndRender" ) ||
                    fieldName.contains( "queryAndSet" ) ) )
                {
                  pagesWithQueryAndFields.add( page.getIdAsString() );
                }
              }
            }
          }
        }
      }

      // Five mapping steps, plus two per form page, plus one per query-field page. For example, 3
      // form pages and 1 query-field page give 5 + 6 + 1 = 12. A page with one form accounts for
      // one upload step and one fix-form step.
      int totalActions = 5 + pagesToMigrate.size() * 2 + pagesWithQueryAndFields.size();
      // Starts at 1, so the five mapping steps below report 1 through 5.
      int currentAction = 1;

      // Keys have the form confluence.userkey/<key>, which findContentOwner, fixStorage and the
      // username mapping all look up.
      Map< String, String > userMappings = getAndUploadMappings( transferId, "identity:user", migrationGateway,
          objectMapper, withUpload );
      progressMarker.onProgress( currentAction++, totalActions );

      // Maps server usernames to cloud account ids. findContentOwner uses it for space admins,
      // which are known by name, not by key.
      Map< String, String > userNameMappings =
          createAndUploadUsernameToUserAccountMappings( userMappings, transferId, migrationGateway, objectMapper,
              withUpload );
      progressMarker.onProgress( currentAction++, totalActions );

      // The group mapping's result is not kept. The call is made for its temp file and its
      // optional upload.
      getAndUploadMappings( transferId, "identity:group", migrationGateway, objectMapper, withUpload );
      progressMarker.onProgress( currentAction++, totalActions );

      // Maps server page ids, as strings, to cloud page ids. It is used for upload targets and for
      // page-field rewriting.
      Map<String, String> pageMappings = getAndUploadMappings( transferId, "confluence:page", migrationGateway,
              objectMapper, withUpload );
      progressMarker.onProgress( currentAction++, totalActions );

      Map< String, String > attachmentMappings =
          getAndUploadMappings( transferId, "confluence:attachment", migrationGateway,
              objectMapper, withUpload );
      progressMarker.onProgress( currentAction++, totalActions );


      if ( !pagesToMigrate.isEmpty() ) {
        for ( AbstractPage page : pagesToMigrate ) {
          // Only objects of type page are processed, so other content types in the list get no
          // migration steps.
          if ( "page".equalsIgnoreCase( page.getType() ) ) {
            ConfiLogger.logInfo( "Starting ConfiForms data migration for page with id = '" + page.getIdAsString() +
                "'..." );
            ConversionContext conversionContext = new DefaultConversionContext( page.toPageContext() );
            UserServiceContext userServiceContext = createUserServiceContext( ConfiFormsPage.create( page, page, "" ) );
            Map< String, UserMacroConfig > userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
            List< MacroDefinition > formDefinitions = MacroUtils.findMacroDefinitions( "confiform",
                page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryMacros,
                    new String[] { "confiform-ifttt" }, userServiceContext );

            // The id may be missing. Each form on such a page then throws inside the try below and
            // is reported as skipped.
            final String formPageIdOnCloud = pageMappings.get( page.getIdAsString() );
            for ( MacroDefinition formDef : formDefinitions ) {
              final String formName = MacroUtils.getParameter( formDef, "formName" );
              // Forms with a blank name or a name that is not alphanumeric are skipped without a
              // progress step. For example, Orders1 passes, while my_form and order-form do not.
              if ( StringUtils.isNotBlank( formName ) && StringUtils.isAlphanumeric( formName ) ) {

                try {
                  // Thrown so that a missing cloud id goes through the same logging and progress
                  // path as other per-form failures.
                  if ( StringUtils.isNotBlank( formPageIdOnCloud ) == false ) {
                    throw new IllegalArgumentException( "Page id in cloud referencing server page id = " +
                        page.getIdAsString() + " was not found" );
                  }
                  // One context serves every form on the page, so its form name is switched before
                  // that form's definitions and values are read.
                  userServiceContext.getConfiFormsPage().setFormName( formName );
                  List< RegEntry > entries = storageManager.findAll( page, formName ).getEntries();
                  List< RegEntryDef > fieldDefs = MacroUtils
                          .findFieldDefs( conversionContext, formDef.getBodyText(), userServiceContext );

                  // Must run before fixStorage, which walks this definition list, including the
                  // createdBy and ownedBy names it checks.
                  ValueFinder.ensureSystemDefsAreLoaded( fieldDefs, userServiceContext );
                  // Entries are rewritten in place before serialization. Reversing these two steps
                  // would upload server-side user, page and attachment ids.
                  fixStorage( userMappings, pageMappings, attachmentMappings, entries, fieldDefs );
                  String xmlStorage = storageManager.transformToXml( entries );
                  // The page is added before the upload, so it still gets a fix-form call when the
                  // POST below fails.
                  formPagesToFix.add( page.getIdAsString() );

                  // The owner is taken from view restrictions here, while the fix calls below use
                  // edit restrictions.
                  String contentOwnerId = findContentOwner( page, storageManager.getSpaceManager(),
                      userMappings, userNameMappings, false );

                  // Only the form name is URL-encoded, and an empty owner gives contentOwnerId=.
                  // For example, cloud id 98765, form Orders, owner abc and server id 123 give
                  // /rest/api/v1/raw/98765/Orders?contentOwnerId=abc&serverPageId=123.
                  String uploadUrl = getConfiServer() + "/rest/api/v1/raw/" + formPageIdOnCloud +
                      "/" + URLEncoder.encode( formName, "UTF-8" ) + "?contentOwnerId=" + contentOwnerId +
                      "&serverPageId=" + page.getIdAsString();

                  String response = ConfiFormsHttpClient.makeRequest( uploadUrl, xmlStorage, "POST",
                      "Auth-Token:" + apiToken, MIGRATION_TIMEOUT );
                  ConfiLogger.logInfo( "Upload result for form '" + formName + "' from page = " +
                          page.getIdAsString() + " " + response );
                }
                catch ( Throwable e ) {
                  // Catching Throwable confines any failure to this form, and the loop continues
                  // with the next one.
                  ConfiLogger.log( "Processing form " + formName + " from page " + page.getIdAsString() +
                      " failed. (Skipped)", e );
                  // A numeric positive cloud id lets the error be attached to that page. When the
                  // id is missing or not numeric, such as abc, which toLong turns into 0, the
                  // failure is only counted as a progress step.
                  if ( StringUtils.isNotBlank( formPageIdOnCloud ) &&
                      NumberUtils.toLong( formPageIdOnCloud, 0 ) > 0 )
                  {
                    progressMarker.onError( NumberUtils.toLong( formPageIdOnCloud, 0 ), "(raw-import) " + e.getMessage() );
                  }
                  else {
                    progressMarker.onProgress( currentAction++, totalActions );
                  }
                }
                finally {
                  // Runs for every attempted form, whether it succeeded or failed.
                  progressMarker.onProgress( currentAction++, totalActions );
                }
              }
            }
          }
        }

        // These pages come from the view search and may not be form pages, so they are handled
        // separately from pagesToMigrate.
        for ( String pageId : pagesWithQueryAndFields ) {
          final String pageIdOnCloud = pageMappings.get( pageId );
          try {
            if ( StringUtils.isNotBlank( pageIdOnCloud ) ) {
              // The server id parses back to a long because it came from getIdAsString. A page
              // that no longer resolves yields an empty owner.
              String contentOwnerId = findContentOwner( pageManager.getAbstractPage( Long.parseLong( pageId ) ),
                      storageManager.getSpaceManager(), userMappings, userNameMappings, true );

              // The transfer id travels in the path so the remote side can resolve mappings for
              // this run.
              final String uploadUrl = getConfiServer() + "/rest/api/v1/fix-field-configuration/" + pageIdOnCloud +
                  "/" + transferId + "?contentOwnerId=" + contentOwnerId + "&serverPageId=" + pageId;

              final String response = ConfiFormsHttpClient
                  .makeRequest( uploadUrl, null, "GET", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT );

              ConfiLogger
                  .logInfo( "Fixed fields configuration for page id: " + pageIdOnCloud + " " + response );
            }
            else {
              // Skipped without an error, though the finally block still counts a step.
              ConfiLogger
                  .logInfo( "Page id in cloud referencing server page id = " + pageId +
                      " was not found. Skipped" );
            }
          }
          catch ( Throwable e ) {
            ConfiLogger
                .log( "Fixing fields configuration for page id: " + pageIdOnCloud + " has failed. Skipped", e );
            // Same error-or-progress choice as in the form upload loop.
            if ( StringUtils.isNotBlank( pageIdOnCloud ) && NumberUtils.toLong( pageIdOnCloud, 0 ) > 0 ) {
              progressMarker.onError( NumberUtils.toLong( pageIdOnCloud, 0 ), "(fix-field-configuration) " + e.getMessage() );
            }
            else {
              progressMarker.onProgress( currentAction++, totalActions );
            }
          }
          finally {
            progressMarker.onProgress( currentAction++, totalActions );
          }
        }

        // Pages without a cloud id are skipped here with no progress step, because the try/finally
        // sits inside the if.
        if ( !formPagesToFix.isEmpty() ) {
          for ( String pageId : formPagesToFix ) {
            final String pageIdOnCloud = pageMappings.get( pageId );
            if ( StringUtils.isNotBlank( pageIdOnCloud ) ) {
              try {
                // Edit restrictions decide the owner for the configuration fix, the same as in the
                // fix-field loop.
                String contentOwnerId = findContentOwner( pageManager.getAbstractPage( Long.parseLong( pageId ) ),
                        storageManager.getSpaceManager(), userMappings, userNameMappings, true );

                final String uploadUrl = getConfiServer() +
                    "/rest/api/v1/fix-form-configuration/" + pageIdOnCloud +
                    "/" + transferId + "?contentOwnerId=" + contentOwnerId + "&serverPageId=" + pageId;

                final String response = ConfiFormsHttpClient
                    .makeRequest( uploadUrl, null, "GET", "Auth-Token:" + apiToken, MIGRATION_TIMEOUT );

                ConfiLogger
                    .logInfo( "Fixed form configuration on page id = " + pageIdOnCloud + " " + response );
              }
              catch ( Throwable e ) {
                ConfiLogger.logWarn( "Fixing form configuration on page id = " + pageIdOnCloud +
                    " has failed. Skipped", e );
                if ( StringUtils.isNotBlank( pageIdOnCloud ) &&
                    NumberUtils.toLong( pageIdOnCloud, 0 ) > 0 )
                {
                  progressMarker.onError( NumberUtils.toLong( pageIdOnCloud, 0 ), "(fix-form-configuration) " + e.getMessage() );
                }
                else {
                  progressMarker.onProgress( currentAction++, totalActions );
                }
              }
              finally {
                progressMarker.onProgress( currentAction++, totalActions );
              }
            }
          }
        }
      }
      ConfiLogger.logInfo( "ConfiForms data migration has completed" );
    }
    catch ( IOException | InvalidSearchException | XhtmlException e ) {
      // Checked failures raised outside the per-form and per-page try blocks, such as mapping
      // upload IO or view-page scanning, end up here. They are rethrown without onFatalError.
      ConfiLogger.log( "Error processing mappings and ConfiForms data migration...", e );
      throw new IllegalStateException( "Error processing mappings and ConfiForms data migration...", e );
    }
    catch ( Throwable e ) {
      // Everything else, including the missing-token exception, is reported to the marker as fatal
      // before being rethrown wrapped.
      ConfiLogger.log( "Unexpected error ConfiForms data migration... Process has been aborted. " +
          e.getMessage(), e );

      progressMarker.onFatalError( "Unexpected error ConfiForms data migration... " +
              "Process has been aborted. " + e.getMessage() );
      throw new IllegalStateException( "Unexpected error ConfiForms data migration... Process has been aborted. ", e );
    }
  }

  /**
   * Base URL of the remote server, read from settings on each call.
   */
  private String getConfiServer() {
    return confiFormsSettingsManager.getConfiFormsServer();
  }


  /**
   * Picks a cloud account id to act as owner, or returns an empty string. If the page has
   * restrictions of the requested kind, the first restricted user with a user-key mapping wins,
   * and group-only restrictions give an empty result. Without restrictions, the first space admin
   * whose username is mapped wins. For example, a page with no view restrictions in a space whose
   * admins are alice (unmapped) and bob (acc-2) gives acc-2.
   */
  private String findContentOwner( AbstractPage page, SpaceManager spaceManager,
      Map< String, String > userMappings, Map< String, String > userNameMappings,
      boolean editPermissions )
  {
    if ( page != null && userMappings != null  ) {
      ContentPermissionSet contentPermissionSet =
          page.getContentPermissionSet( editPermissions ? ContentPermission.EDIT_PERMISSION :
          ContentPermission.VIEW_PERMISSION );
      if ( contentPermissionSet != null && !contentPermissionSet.isEmpty() ) {
        // Only individual users count. Groups in the restriction set are never mapped to an owner.
        List< UserKey > userKeys = contentPermissionSet.getUserKeys();
        if ( userKeys.isEmpty() ) {
          return "";
        }
        for ( UserKey userKey : userKeys ) {
          // Same key prefix as the entries of the user mapping.
          String userAccountId = userMappings.get( "confluence.userkey/" + userKey.getStringValue() );
          if ( StringUtils.isNotBlank( userAccountId ) ) {
            return userAccountId;
          }
        }
        return "";
      }
      else {
        Space space = page.getSpace();
        // Admins are tried in the order the space manager returns them.
        List< com.atlassian.user.User > spaceAdmins = spaceManager.getSpaceAdmins( space );
        if ( !spaceAdmins.isEmpty() ) {
          for ( com.atlassian.user.User spaceAdmin : spaceAdmins ) {
            String userAccountId = userNameMappings.get( spaceAdmin.getName() );
            if ( StringUtils.isNotBlank( userAccountId ) ) {
              return userAccountId;
            }
          }
        }
        return "";
      }
    }
    return "";
  }

  /**
   * Rewrites each entry's values in place so that server user, page and attachment references
   * become cloud ids. Each definition goes to the first instanceof branch it matches, so the final
   * multi-value branch only handles definitions that none of the branches above caught. Values
   * without a mapping are mostly left as they were.
   */
  private void fixStorage( Map< String, String > userMappings, Map< String, String > pageMappings,
                           Map< String, String > attachmentMappings, List< RegEntry> entries,
                           List< RegEntryDef > fieldDefs )
  {
    for ( RegEntry entry : entries ) {
      for ( RegEntryDef def : fieldDefs ) {

        // The stored value is a username, resolved to a user key and then to an account id. An
        // unknown or unmapped user leaves the value unchanged, and createdBy is written to the
        // entry's own field.
        if ( def instanceof UserRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            ConfluenceUser user = userAccessor.getUserByName( fieldValue );
            if ( user != null && user.getKey() != null ) {
              String userAccountId = userMappings.get( "confluence.userkey/" +
                  user.getKey().getStringValue() );
              if ( StringUtils.isNotBlank( userAccountId ) ) {
                if ( "createdBy".equals( def.getName() ) ) {
                  entry.setCreatedBy( userAccountId );
                }
                else {
                  entry.addFieldValue( def.getName(), userAccountId );
                }
              }
            }
          }
        } else if ( def instanceof MultiUserSelectRegEntryDef) {
          // The ids are usernames. Mapped users become account ids, existing but unmapped users
          // keep their username, and unknown users are dropped. For example, alice (acc-1), bob
          // (unmapped) and ghost (unknown) give acc-1,bob.
          MultiValueHolder mvh = ( MultiValueHolder ) def.getOriginalFieldValue(
                  entry.getFieldValue( def.getName() ) );
          if ( mvh != null ) {
            Set< String > userAccountIds = new LinkedHashSet<>();
            for ( String value : mvh.getIds() ) {
              ConfluenceUser user = userAccessor.getUserByName( value );
              if ( user != null && user.getKey() != null ) {
                String userAccountId = userMappings.get( "confluence.userkey/" +
                    user.getKey().getStringValue() );
                if ( StringUtils.isNotBlank( userAccountId ) ) {
                  userAccountIds.add( userAccountId );
                }
                else {
                  userAccountIds.add( value );
                }
              }
            }
            // If every user was dropped, the original value stays. ownedBy goes to the entry's
            // owner field, not to a form field.
            if ( !userAccountIds.isEmpty() ) {
              if ( "ownedBy".equals( def.getName() ) ) {
                entry.setOwnedBy( String.join( ",", userAccountIds ) );
              }
              else {
                entry.addFieldValue( def.getName(), String.join( ",", userAccountIds ) );
              }
            }
          }
        }
        else if ( def instanceof PageRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            // The stored value is a server page id. It is replaced only when a cloud id exists.
            String cloudPageId = pageMappings.get( fieldValue );
            if ( StringUtils.isNotBlank( cloudPageId ) ) {
              entry.addFieldValue( def.getName(), cloudPageId );
            }
          }
        }
        else if ( def instanceof MultiPageRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            // Unmapped ids are kept as they are, in their original order. For example, 101,102
            // with only 101 mapped to 9001 gives 9001,102.
            Set< String > pageIds = (( MultiPageRegEntryDef ) def).getPageIds( fieldValue );
            Set< String > cloudPageIds = new LinkedHashSet<>();
            for ( String pageId : pageIds ) {
              String cloudPageId = pageMappings.get( pageId );
              if ( StringUtils.isNotBlank( cloudPageId ) ) {
                cloudPageIds.add( cloudPageId );
              }
              else {
                cloudPageIds.add( pageId );
              }
            }

            entry.addFieldValue( def.getName(), String.join( ",", cloudPageIds ) );
          }
        }
        else if ( def instanceof FileRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            // Same rule as for multi-page values, applied to attachment ids through the attachment
            // mapping.
            Set< String > attachmentIds = ( ( FileRegEntryDef ) def ).getAttachmentIds( fieldValue );
            Set< String > cloudFilesIds = new LinkedHashSet<>();
            for ( String attachmentId : attachmentIds ) {
              String cloudAttachmentId = attachmentMappings.get( attachmentId );
              if ( StringUtils.isNotBlank( cloudAttachmentId ) ) {
                cloudFilesIds.add( cloudAttachmentId );
              }
              else {
                cloudFilesIds.add( attachmentId );
              }
            }

            entry.addFieldValue( def.getName(), String.join( ",", cloudFilesIds ) );
          }
        }
        else if ( def instanceof CommentRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            // Each comment row becomes a JSON object, such as
            // {"user":"acc-1","timestamp":"...","content":"Looks good"}, and the whole array
            // replaces the field value.
            JSONArray converted = new JSONArray();

            MultiValueHolder mvh = ( MultiValueHolder ) def.getOriginalFieldValue(
                    entry.getFieldValue( def.getName() ) );

            final MultiValueRow[] multiValueRows = mvh.getMultiValueRows();
            for ( MultiValueRow multiValueRow : multiValueRows ) {
              // Stays empty when the row has no user attribute or the username does not resolve to
              // a user.
              String userAccount = "";
              if ( multiValueRow.hasAttributeValue( "user" ) ) {
                String username = multiValueRow.attributeValue( "user" );
                ConfluenceUser user = userAccessor.getUserByName( username );
                if ( user != null && user.getKey() != null ) {
                  userAccount = userMappings.get( "confluence.userkey/" +
                      user.getKey().getStringValue() );
                }
              }

              converted.put( new JSONObject().put( "user", userAccount )
                  .put( "timestamp", multiValueRow.attributeValue( "timestamp" ) )
                  .put( "content", multiValueRow.getValue() ) );
            }

            entry.addFieldValue( def.getName(), converted.toString() );
          }
        }
        else if ( def instanceof MultiValueSupportRegEntryDef ) {
          String fieldValue = entry.getFieldValue( def.getName() );
          if ( StringUtils.isNotBlank( fieldValue ) ) {
            MultiValueHolder mvh = ( MultiValueHolder ) def.getOriginalFieldValue(
                    entry.getFieldValue( def.getName() ) );
            // Only the holder's ids are kept, comma-joined.
            entry.addFieldValue( def.getName(), String.join( ",", mvh.getIds() ) );
          }
        }
      }
    }
  }

  /**
   * Builds a username-to-account-id map from the user-key entries of the user mapping. Keys
   * without the user-key prefix, and keys whose user no longer exists, are skipped. When two keys
   * resolve to the same username, the later one wins. The JSON is always written to a temp file
   * and uploaded as identity-user-name only when withUpload is set.
   */
  private Map< String, String > createAndUploadUsernameToUserAccountMappings(
      Map< String, String > userMappings, String transferId, AppCloudMigrationGateway migrationGateway,
      ObjectMapper objectMapper, boolean withUpload ) throws IOException
  {
    Map< String, String > usernameMappings = new LinkedHashMap<>();
    for ( Map.Entry< String, String > entry : userMappings.entrySet() ) {
      String userKeyOrEmail = entry.getKey();
      if ( userKeyOrEmail.startsWith( "confluence.userkey/" ) ) {
        ConfluenceUser userByKey = userAccessor
            .getUserByKey( new UserKey( userKeyOrEmail.substring( "confluence.userkey/".length() ) ) );
        if ( userByKey != null ) {
          usernameMappings.put( userByKey.getName(), entry.getValue() );
        }
      }
    }
    String serializedMappings = objectMapper.writeValueAsString( usernameMappings );

    // Writes to the same temp file naming scheme that getAndUploadMappings uses, for example
    // cf_identity-user-name-<transferId>.map.
    MigrationPreCheckReportTask.writeToTempFile( bootstrapManager, new StringBuilder( serializedMappings ),
        getMappingsFileName( transferId, "identity-user-name" ) );

    if ( withUpload ) {
      OutputStream firstDataStream = migrationGateway.createAppData( transferId, "identity-user-name" );
      firstDataStream.write( serializedMappings.getBytes( StandardCharsets.UTF_8 ) );
      firstDataStream.close();
    }

    return usernameMappings;
  }

  /**
   * Each call builds a new context from this service's collaborators for the given page.
   */
  public UserServiceContext createUserServiceContext( ConfiFormsPage confiFormsPage ) {
    return new UserServiceContext( confiFormsPage, pageManager, storageManager, xhtmlUtils,
        formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager,
        i18NBeanFactory, attachmentManager, userMacroLibraryManager );
  }

  /**
   * Reads every mapping for the namespace in pages of 1000 and caches the JSON in a temp file. If
   * reading fails, the cached file from an earlier attempt for the same transfer and namespace is
   * loaded instead, and its values are stored as strings. Entries read before the failure stay in
   * the map. Upload uses the namespace with colons replaced, so confluence:page is uploaded as
   * confluence-page.
   */
  private Map<String, String> getAndUploadMappings( String transferId, String namespace,
      AppCloudMigrationGateway migrationGateway, ObjectMapper objectMapper, boolean withUpload )
      throws IOException
  {
    Map<String, String> allMappings = new HashMap<>();
    // Stays empty if the gateway call fails before serialization and the fallback file yields
    // nothing usable.
    String serializedMappings = "";
    String fileName = getMappingsFileName( transferId, namespace );

    try {
      PaginatedMapping paginatedMapping = migrationGateway.getPaginatedMapping( transferId, namespace, 1000 );
      while ( paginatedMapping.next() ) {
        allMappings.putAll(paginatedMapping.getMapping());
      }

      serializedMappings = objectMapper.writeValueAsString( allMappings );
      MigrationPreCheckReportTask.writeToTempFile( bootstrapManager, new StringBuilder( serializedMappings ),
              fileName );
      if ( ConfiLogger.isDebugEnabled() ) {
        // At debug level, the full mapping content is logged.
        ConfiLogger.log( namespace + " mappings = " + serializedMappings );
      }
    }
    catch ( Throwable e ) {
      ConfiLogger.log( "Could not read mappings for " + namespace +
              " from migration gateway. Will attempt to read from a file.", e );
      serializedMappings = MigrationPreCheckReportTask.readFromTempFile( bootstrapManager, fileName );
      if ( StringUtils.isNotBlank( serializedMappings ) ) {
        final JSONObject mappingsJSON = new JSONObject( serializedMappings );
        for ( String propertyName : mappingsJSON.keySet() ) {
          Object val = mappingsJSON.get( propertyName );
          allMappings.put( propertyName, val == null ? "" : val.toString() );
        }
      }
    }

    ConfiLogger.log( namespace + " mappings size = " + allMappings.size() );
    // In the fallback case, the text uploaded is the file content that was read back, not a fresh
    // serialization of the map.
    if ( withUpload && serializedMappings != null ) {
      OutputStream firstDataStream = migrationGateway
          .createAppData( transferId, StringUtils.replace( namespace, ":", "-" ) );
      firstDataStream.write( serializedMappings.getBytes( StandardCharsets.UTF_8 ) );
      firstDataStream.close();
    }

    return allMappings;
  }

  /**
   * For example, namespace identity:user with transfer t-1 gives cf_identity-user-t-1.map.
   */
  private String getMappingsFileName( String transferId, String namespace ) {
    return "cf_" + StringUtils.replace( namespace, ":", "-" ) + "-" + transferId + ".map";
  }

  /**
   * Returns the gateway most recently registered by startMigration, or null if none has started.
   */
  public static AppCloudMigrationGateway getActiveMigrationGateway() {
    return activeMigrationGateway;
  }

  /**
   * Resolves results by space key and display title. Non-page results and titles that no longer
   * resolve are dropped, and duplicate results produce duplicate pages.
   */
  private List< AbstractPage > toPagesList( List< SearchResult > searchResults ) {
    List< AbstractPage > pages = new ArrayList<>();
    for ( SearchResult result : searchResults ) {
      if ( "page".equalsIgnoreCase( result.getType() ) ) {
        Page page = pageManager.getPage( result.getSpaceKey(), result.getDisplayTitle() );
        if ( page != null ) {
          pages.add( page );
        }
      }
    }
    return pages;
  }

  /**
   * Scans the page mapping in pages of 1000 and stops at the first page containing the server id.
   * It returns null when the id is absent, and unlike getAndUploadMappings it neither caches nor
   * falls back to a file. For example, a transfer with 2500 mappings where the id sits among the
   * first 1000 needs only one call.
   */
  public String lookupCloudPageId( String transferId, AppCloudMigrationGateway migrationGateway, long pageId ) {
    if ( migrationGateway == null ) {
      throw new IllegalStateException( "Migration gateway was not provided. " +
          "Could not start ConfiForms app migration" );
    }
    Map< String, String > allMappings = new HashMap<>();
    PaginatedMapping paginatedMapping = migrationGateway.getPaginatedMapping( transferId, "confluence:page", 1000 );
    while ( paginatedMapping.next() ) {
      allMappings.putAll( paginatedMapping.getMapping() );
      if ( allMappings.containsKey( String.valueOf( pageId ) ) ) {
        return allMappings.get( String.valueOf( pageId ) );
      }
    }
    return null;
  }
}
