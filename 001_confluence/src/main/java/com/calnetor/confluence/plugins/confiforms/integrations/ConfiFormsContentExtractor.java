/*
 * Builds search-index text for Confluence pages from the ConfiForms data that the page displays.
 * extractText and extractFields both call getValue. getValue scans the page body for view macros
 * and groups the forms they point at by form name, storage page and filter into FoundForm entries.
 * It then finds each form's definition on its storage page and, where export is on, appends that
 * form's exported entries. The joined text is cached per page id and version, and extractFields
 * indexes it as its own field and also puts it in front of the page's plain body text.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.google.common.collect.ImmutableList;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.FieldDefsThreadLocalCache;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.InsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiInsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiJiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConfiFormsContentExtractor implements Extractor2 {

  private XhtmlContent xhtmlUtils;
  private StorageManager storageManager;
  private PageManager pageManager;
  protected SearchManager searchManager;
  private FormatSettingsManager formatSettingsManager;
  private JiraConnectionManager jiraConnectionManager;
  private LocaleManager localeManager;
  private TimeZoneManager timeZoneManager;
  private I18NBeanFactory i18NBeanFactory;
  /**
   * attachmentManager and confiFormsSettingsManager are protected because
   * ConfiFormsContentExtractor7 reads them directly.
   */
  protected AttachmentManager attachmentManager;
  protected UserMacroLibraryManager userMacroLibraryManager;
  protected FormatConverter formatConverter;
  protected ConfiFormsSettingsManager confiFormsSettingsManager;

  public void setFormatConverter(FormatConverter formatConverter) {
    this.formatConverter = formatConverter;
  }

  public void setAttachmentManager(AttachmentManager attachmentManager) {
    this.attachmentManager = attachmentManager;
  }

  public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
    this.xhtmlUtils = xhtmlUtils;
  }

  public void setStorageManager(StorageManager storageManager) {
    this.storageManager = storageManager;
  }

  public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
    this.formatSettingsManager = formatSettingsManager;
  }

  public void setPageManager(PageManager pageManager) {
    this.pageManager = pageManager;
  }

  public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
    this.jiraConnectionManager = jiraConnectionManager;
  }

  public void setLocaleManager(LocaleManager localeManager) {
    this.localeManager = localeManager;
  }

  public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
    this.timeZoneManager = timeZoneManager;
  }

  public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
    this.i18NBeanFactory = i18NBeanFactory;
  }

  public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
    this.userMacroLibraryManager = userMacroLibraryManager;
  }

  public void setSearchManager(SearchManager searchManager) {
    this.searchManager = searchManager;
  }

  public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
    this.confiFormsSettingsManager = confiFormsSettingsManager;
  }

  /**
   * Used with setter injection: every dependency stays null until its setter runs, and getValue
   * null-checks only confiFormsSettingsManager.
   */
  public ConfiFormsContentExtractor() {
  }

  public ConfiFormsContentExtractor(XhtmlContent xhtmlUtils,
                                    StorageManager storageManager,
                                    PageManager pageManager,
                                    FormatSettingsManager formatSettingsManager,
                                    JiraConnectionManager jiraConnectionManager,
                                    LocaleManager localeManager,
                                    TimeZoneManager timeZoneManager,
                                    I18NBeanFactory i18NBeanFactory,
                                    AttachmentManager attachmentManager,
                                    UserMacroLibraryManager userMacroLibraryManager,
                                    FormatConverter formatConverter,
                                    SearchManager searchManager,
                                    ConfiFormsSettingsManager confiFormsSettingsManager) {
    this.xhtmlUtils = xhtmlUtils;
    this.storageManager = storageManager;
    this.pageManager = pageManager;
    this.formatSettingsManager = formatSettingsManager;
    this.jiraConnectionManager = jiraConnectionManager;
    this.localeManager = localeManager;
    this.timeZoneManager = timeZoneManager;
    this.i18NBeanFactory = i18NBeanFactory;
    this.attachmentManager = attachmentManager;
    this.userMacroLibraryManager = userMacroLibraryManager;
    this.formatConverter = formatConverter;
    this.searchManager = searchManager;
    this.confiFormsSettingsManager = confiFormsSettingsManager;
  }

  /**
   * Returns the form text for an AbstractPage, or an empty builder for any other input or when
   * content indexing is switched off in the settings.
   */
  StringBuilder getValue(Object searchable) {
    // The exported form contents are joined into a plain StringBuilder
    // and go into the search index as is.

    if (confiFormsSettingsManager != null && !confiFormsSettingsManager.isEnabledConfiFormsContentIndexing()) {
      return new StringBuilder();
    }

    StringBuilder value = new StringBuilder();
    // key stays null for non-page input, and the finally block that uses it is reached only on the
    // page path.
    String key = null;

    if (searchable instanceof AbstractPage) {
      AbstractPage currentPage = (AbstractPage) searchable;

      // Results are cached briefly per page id and version
      key = "temp-cf-index-cache-" + currentPage.getIdAsString() + "-" + currentPage.getVersion();

      try {
        if (ConfiLocalCache.getCache().containsKey(key)) {
          // A hit returns early, but the finally block still runs: it clears the thread-local
          // field-definition cache and obsolete entries, and because the key is present it stores
          // nothing new.
          return value.append((String) ConfiLocalCache.getCache().get(key).get());
        }

        String body = currentPage.getBodyAsString();

        ConfiLogger.log("Processing page " + this.getClass().getName() + ": " + currentPage.getId());

        Set<FoundForm> foundForms = new LinkedHashSet<>();

        DefaultConversionContext conversionContext = new DefaultConversionContext(currentPage.toPageContext());

        // Set on the context used by the step 1 lookups and by the field parsing in step 2; the
        // confiform lookup in step 2 gets a fresh context without this property.
        conversionContext.setProperty("confi-user-macro-no-render", true);

        UserServiceContext userServiceContext = new UserServiceContext(new ConfiFormsPage(currentPage, body, currentPage), pageManager, storageManager,
                xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);

        // An empty map is passed to every macro lookup below.
        Map<String, UserMacroConfig> userMacroLibraryMacros = Collections.emptyMap();

        // (1st step) First of all looking for datasets used by the view macro (if any) on the page:
        ConfiLogger.log("Looking for the datasets used by ConfiForms macros on the page: " + currentPage.getId() + "...");
        // Macros whose formName and pageTitle parameters point at a form to index; their bodies
        // may list the fields they show.
        String[] viewMacros = new String[]{"confiform-table-merger", "confiform-table", "confiform-card",
                "confiform-calendar", "confiform-tablegrid", "confiform-list", "confiform-value",
                "confiform-plain", "confiform-cleanview"};

        List<String> viewMacrosOrTemplateMacros = new ArrayList<>(Arrays.asList(viewMacros));
        viewMacrosOrTemplateMacros.add("live-template");
        viewMacrosOrTemplateMacros.add("calnetor-smart-template");

        // A plain substring test on the raw body skips parsing for pages that contain none of
        // these names; the two template macros only open this gate, and the loop below searches
        // for the view macro names alone.
        if (hasAnyOf(body, viewMacrosOrTemplateMacros)) {
          for (String macro : viewMacros) {
            List<MacroDefinition> viewMacroDefinitions = MacroUtils.findMacroDefinitions(macro, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
            for (MacroDefinition mdf : viewMacroDefinitions) {
              String formName = MacroUtils.getParameter(mdf, "formName");
              String pageTitle = MacroUtils.getParameter(mdf, "pageTitle");
              String filter = MacroUtils.getParameter(mdf, "filter");

              HashMap<String, String> params = new HashMap<>();
              params.put("pageTitle", pageTitle);
              params.put("formName", formName);

              // Resolves pageTitle and formName to the page that stores the form's data; that
              // page's storage id becomes the FoundForm content id.
              ConfiFormsPage confiFormsPage = BaseAction.getConfiFormsPage(storageManager.getSpaceManager(), pageManager, searchManager, storageManager.getPermissionManager(), formatConverter, params, conversionContext);

              List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, mdf.getBodyText(), userServiceContext, false, true);
              // Views of the same form, storage page and filter collapse into one entry whose
              // field sets are joined.
              FoundForm.addOrMerge(foundForms, FoundForm.create(formName, confiFormsPage.getStoragePageId(), fields, filter));
            }
          }
        }

        // (2nd step) Then for each referenced form - looking for the form definition with export enabled.
        ConfiLogger.log("Found " + foundForms.size() + " referenced forms...");
        for (FoundForm foundForm : foundForms) {
          // A content id with no page behind it is skipped.
          AbstractPage abstractPage = pageManager.getAbstractPage(foundForm.getContentId());
          if (abstractPage != null) {
            List<MacroDefinition> mdfs = MacroUtils.findMacroDefinitions("confiform", abstractPage.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(currentPage.toPageContext()), userMacroLibraryMacros, userServiceContext);
            for (MacroDefinition mdf : mdfs) {
              String formName = MacroUtils.getParameter(mdf, "formName");
              // Boolean.parseBoolean gives false for a missing parameter, so a form is indexed
              // only when export is explicitly true and showOnlyOwnRecords is not true.
              if (formName != null && formName.equals(foundForm.getFormName()) && !Boolean.parseBoolean(MacroUtils.getParameter(mdf, "showOnlyOwnRecords")) && Boolean.parseBoolean(MacroUtils.getParameter(mdf, "export"))) {
                // The export is enabled for such form, let's index that form:
                ConfiLogger.log("Export is enabled for the form '" + formName + "' on page: " + currentPage.getId() + ". Starting with content indexing...");

                // Sections and restricted fields are removed from the definitions before export,
                // so they never reach the index.
                List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, mdf.getBodyText(), userServiceContext, false);
                MacroUtils.removeSections(defs);
                MacroUtils.removeRestricted(defs);

                // Jira and Insight fields are indexed as plain text
                for (int i = 0; i < defs.size(); i++) {
                  RegEntryDef def = defs.get(i);
                  if (def instanceof JiraIssueRegEntryDef || def instanceof MultiJiraIssueRegEntryDef
                          || def instanceof InsightObjectRegEntryDef || def instanceof MultiInsightObjectRegEntryDef
                  ) {
                    // Each of these is replaced in place by its text form, so the export writes a
                    // readable value.
                    defs.set(i, def.toTextRegEntryDef(false));
                  }
                }

                // Pairs the form's storage page with the current page and its body; this context
                // is used for filter preparation and for the export.
                UserServiceContext currentUserServiceContext = new UserServiceContext(new ConfiFormsPage(abstractPage, body, currentPage), pageManager, storageManager,
                        xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);

                // A form that is not migrated and has no stored entries is skipped, since its
                // export would add nothing.
                if (storageManager.isMigrated(abstractPage, foundForm.getFormName()) || storageManager.count(abstractPage, foundForm.getFormName()) > 0) {
                  String filter = foundForm.filter;
                  // The view macro's raw filter is prepared against the field definitions and the
                  // current page id before it becomes a query.
                  filter = GeneralUtils.prepareFilter(filter, defs, currentPage.getId(), currentUserServiceContext, null);

                  ConfiLogger.log("Data indexing for form '" + formName + "' on page: " + currentPage.getId() + "...");
                  // Exports a single form in index mode. The columns are the fields named in the
                  // view macro bodies when any were found, otherwise every remaining definition,
                  // and the stream is decoded as UTF-8.
                  String content = IOUtils.toString(storageManager.export(Collections.nCopies(1, new Form2Export(foundForm.getFormName(), abstractPage)), defs, "index"
                          , StorageManager.ConfiQuery.createByQuery(filter), foundForm.hasFields() ? asFieldNames2(foundForm.getFields()) : asFieldNames(defs), false, currentUserServiceContext, false, null)
                          , "UTF-8");
                  ConfiLogger.log("About to append the following contents to Confluence index: " + content);

                  // Several forms are appended back to back with no separator between them.
                  value.append(content);
                  ConfiLogger.log("Requested Confluence index the contents of form '" + formName + "' from page: " + currentPage.getId());
                }
              }

            }
          }
        }

        ConfiLogger.log("Done processing forms contents on page: " + currentPage.getId());
      } catch (Throwable e) {
        ConfiLogger.logWarnOnDebug("Could not properly extract the contents (" + e.getMessage() + "). Skipped.", e);
      } finally {
        FieldDefsThreadLocalCache.clearCache();
        ConfiLocalCache.clearObsolete();

        if (!ConfiLocalCache.getCache().containsKey(key)) {
          // Stored with a lifetime argument of 60 * 1000, so repeated calls for the same page
          // version within that span reuse the text.
          ConfiLocalCache.getCache().put(key, CachedEntry.create(value.toString(), 60 * 1000));
        }
      }
    }

    return value;
  }

  /**
   * Returns true on the first name found anywhere in the body; a null list gives false.
   */
  private boolean hasAnyOf(String body, List<String> macros) {
    if (macros != null) {
      for (String viewMacro : macros) {
        if (body.contains(viewMacro)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Names come out in the LinkedHashSet's order, which is first-seen order across merged views.
   */
  private String[] asFieldNames2(Set<ConfiFormField> fields) {
    String[] names = new String[fields.size()];
    int i = 0;
    for (ConfiFormField field : fields) {
      names[i++] = field.getName();
    }
    return names;
  }

  /**
   * Names come out in field-definition order; this is used when no view listed its own fields.
   */
  private String[] asFieldNames(List<RegEntryDef> defs) {
    String[] names = new String[defs.size()];
    int i = 0;
    for (RegEntryDef def : defs) {
      names[i++] = def.getName();
    }
    return names;
  }

  /**
   * Picks the page whose body feeds contentBody: pages and blog posts map to themselves, a comment
   * maps to its container only when that container is a Page, and anything else gives null.
   */
  private AbstractPage getPage(Object searchable) {
    if (searchable instanceof Page) {
      return (Page) searchable;
    } else if (searchable instanceof BlogPost) {
      return (BlogPost) searchable;
    } else if (searchable instanceof Comment) {
      Comment comment = (Comment) searchable;
      if (comment.getContainer() instanceof Page) {
        return (Page) comment.getContainer();
      }
    }
    return null;
  }

  public Collection<FieldDescriptor> extractFields(Object searchable) {
    AbstractPage page = getPage(searchable);
    // Content with no resolvable page, such as a comment on a blog post, gets no extra fields.
    if (page == null) {
      return Collections.emptyList();
    }

    ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
    // getValue receives the original searchable rather than the resolved page, and it fills text
    // only for AbstractPage instances.
    String contents = getValue(searchable).toString();

    // Stored and analyzed, so the form text is both searchable and retrievable under its own field
    // name.
    builder.add(new FieldDescriptor("confiforms", contents, FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED));

    // The "contentBody" field carries the form contents together with the page body.
    builder.add(new FieldDescriptor("contentBody", (contents + " " + GeneralUtils.unnullify(page.getBodyAsStringWithoutMarkup())).trim(), FieldDescriptor.Store.YES, FieldDescriptor.Index.ANALYZED));

    return builder.build();
  }

  /**
   * Returns the same text as the confiforms field, with the same settings check and cache.
   */
  public StringBuilder extractText(final Object searchable) {
    return getValue(searchable);
  }


  /*
  A form referenced by a view macro on the page, with the filter and fields used there.
   */
  private static class FoundForm {
    /**
     * formName comes from the view macro, contentId is the storage page id it resolved to, and
     * filter is the raw filter parameter.
     */
    String formName;
    String filter;
    long contentId;
    Set<ConfiFormField> fields;

    FoundForm(String formName, long contentId, List<ConfiFormField> fields, String filter) {
      this.formName = formName;
      this.contentId = contentId;
      // A null field list becomes an empty set; hasFields then reports no fields, so every
      // definition is exported.
      this.fields = fields == null ? new LinkedHashSet<>() : new LinkedHashSet<>(fields);
      this.filter = filter;
    }

    /**
     * Merges into every existing entry with the same non-null form name, the same content id and a
     * filter that matches after GeneralUtils.unnullify; a form with a null name never matches and
     * is added as a new entry. Example: two tables for form orders on page 42 with the same
     * filter, listing fields a and b, end up as one entry with fields {a, b}, while a third table
     * with another filter stays separate and is exported on its own.
     */
    public static void addOrMerge(Set<FoundForm> foundForms, FoundForm form) {
      boolean merged = false;
      for (FoundForm foundForm : foundForms) {
        if (foundForm != null && form != null
                && foundForm.getFormName() != null && foundForm.getFormName().equals(form.getFormName())
                && foundForm.getContentId() == form.getContentId()
                && GeneralUtils.unnullify(foundForm.getFilter()).equals(GeneralUtils.unnullify(form.getFilter()))) {

          foundForm.fields.addAll(form.getFields());
          merged = true;
        }
      }

      if (!merged) {
        foundForms.add(form);
      }
    }

    public String getFormName() {
      return formName;
    }

    public void setFormName(String formName) {
      this.formName = formName;
    }

    public long getContentId() {
      return contentId;
    }

    public void setContentId(long contentId) {
      this.contentId = contentId;
    }

    public Set<ConfiFormField> getFields() {
      return fields;
    }

    public boolean hasFields() {
      return fields != null && !fields.isEmpty();
    }

    public String getFilter() {
      return filter;
    }

    public static FoundForm create(String formName, long contentId, List<ConfiFormField> fields, String filter) {
      return new FoundForm(formName, contentId, fields, filter);
    }

    /**
     * Leaves the field set out of the text.
     */
    @Override
    public String toString() {
      return "FoundForm{" +
              "formName='" + formName + '\'' +
              ", contentId=" + contentId +
              ", filter=" + filter +
              '}';
    }

    /**
     * Compares the field sets too, so two entries that differ only in fields are not equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FoundForm foundForm = (FoundForm) o;
      return new EqualsBuilder()
              .append(contentId, foundForm.contentId)
              .append(formName, foundForm.formName)
              .append(filter, foundForm.filter)
              .append(fields, foundForm.fields)
              .isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(17, 37)
              .append(formName)
              .append(filter)
              .append(contentId)
              .append(fields)
              .toHashCode();
    }
  }
}
