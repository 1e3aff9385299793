/*
 * Defines a form field whose stored value is a set of Confluence page ids. It renders as a select2
 * text input for editing and as page links for reading. Stored rows come from
 * MultiValueHolder.fromStorage, and ids are resolved to pages through loadContentObjectValue.
 * hideSpaceKey decides whether both the links and the existing-data JSON carry a space key prefix.
 * toSinglePageDef needs the user service context set before it is called.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.AbstractPage;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiPageRegEntryDef extends MultiSelectRegEntryDef
{

  /**
   * When true, links and lookup titles drop the "SPACEKEY : " prefix.
   */
  protected boolean hideSpaceKey;
  private String spacesToLook;
  private boolean openInNewTab = false;

  public MultiPageRegEntryDef(String name,
                         String title,
                         String description,
                         String placeHolder,
                         boolean required,
                         String css,
                         String validation,
                         String validationMessage,
                         boolean strictValidation,
                         Restrictions restrictions
  )
  {
    super(name, title, description, placeHolder, required, css, validation, validationMessage, strictValidation, restrictions);
  }

  public void setHideSpaceKey(boolean hideSpaceKey)
  {
    this.hideSpaceKey = hideSpaceKey;
  }

  @Override
  public String getType()
  {
    return "multipage";
  }

  /**
   * The value attribute holds every row's XML-escaped value, joined with no separator.
   * existing-data holds the JSON array from prepareExistingDataJSON, XML-escaped again so it fits
   * inside the quoted attribute. A blank spacesToLook gives an empty data-spaces attribute.
   */
  @Override
  protected String asHtml(String value)
  {
    MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
    StringBuilder pages = new StringBuilder();
    for (MultiValueRow val : vals)
    {
      pages.append(GeneralUtils.escapeXml(val.getValue()));
    }
    if (vals.length == 0 && StringUtils.isNotBlank(value) && "<values></values>".equals(value) && !value.contains("<") && !value.contains(">"))
    {
      pages.append(value);
    }
    return "<input type=\"text\""
            + " data-spaces=\"" + (StringUtils.isBlank(spacesToLook) ? "" : spacesToLook) + "\" "
            + getCssAsStyle(css)
            + " class=\"text long-field cf_select2 " + getCSSClasses(css) + "\""
            + " name=\"" + name + "\""
            + " id=\"i_" + name + "\""
            + " value=\"" + pages + "\""
            + " existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(vals)) + "\""
            + "/>";
  }

  /**
   * Returns ids in first-seen order with duplicates dropped, and a blank value returns an empty
   * set. Each row is split on commas and then on spaces. A row "12,34 56" yields 12, 34 and 56,
   * while "12, 34" also yields an empty string between them.
   */
  public Set<String> getPageIds(String value)
  {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    if (StringUtils.isBlank(value))
    {
      return ids;
    }
    List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, false));
    if (!vals.isEmpty())
    {
      for (MultiValueRow val : vals)
      {
        String pageIds = GeneralUtils.escapeXml(val.getValue());
        if (StringUtils.isNotBlank(pageIds))
        {
          String[] pagesArray = pageIds.split(",");
          for (String pageId : pagesArray)
          {
            String[] pIds = pageId.split(" ");
            ids.addAll(Arrays.asList(pIds));
          }
        }
      }
    }
    return ids;
  }

  /**
   * Joins one piece per id with separator, or " <br/>" when that is empty. An id that resolves
   * becomes a link, and one that does not is shown as escaped text. If no ids parse, the whole raw
   * value is shown escaped, and a null value gives "" rather than an empty span.
   */
  @Override
  public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
  {
    if (value != null)
    {
      Set<String> pageIds = getPageIds(value);
      StringBuilder sb = new StringBuilder();
      sb.append("<span ").append(getCssAsStyleAndClasses(css)).append(getTooltip(withDescriptionAsTooltip)).append(">");
      boolean first = true;
      if (!pageIds.isEmpty())
      {
        for (String pageId : pageIds)
        {
          if (!first)
          {
            sb.append(StringUtils.isEmpty(separator) ? " <br/>" : separator);
          }
          first = false;
          AbstractPage abstractPage = loadContentObjectValue(pageId);
          if (abstractPage == null)
          {
            sb.append(GeneralUtils.escapeXml(pageId));
          }
          else
          {
            sb.append(renderPageLink(abstractPage));
          }
        }
      }
      else
      {
        sb.append(GeneralUtils.escapeXml(value));
      }
      return sb.append("</span>").toString();
    }
    return "";
  }

  /**
   * The href is the base URL plus the page's URL path, and the display title is XML-escaped. Any
   * exception yields "", so a failing page simply drops out of the read-only output.
   */
  private String renderPageLink(AbstractPage contentObject)
  {
    try
    {
      if (contentObject == null)
      {
        return "";
      }
      String contextPath = GeneralUtils.getBaseUrl();
      return "<a href=\"" + contextPath + contentObject.getUrlPath() + "\""
              + (openInNewTab ? "target=\"_blank\"" : "") + getCssAsStyleAndClasses(css) + ">" +
              (hideSpaceKey ? "" : contentObject.getSpaceKey() + " : ") + GeneralUtils.escapeXml(contentObject.getDisplayTitle()) + "</a>";
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Splits only on commas and keeps duplicates, so each comma piece becomes one object, in order.
   * For ids 12 and 99, where 99 does not resolve, it gives [{"id":"12", "title":"SP :
   * Title"},{"id":"99", "title":""}]. With no rows it returns "" rather than "[]".
   */
  private String prepareExistingDataJSON(MultiValueRow[] vals)
  {
    if (vals == null || vals.length == 0)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (MultiValueRow val : vals)
    {
      String pageIds = GeneralUtils.escapeXml(val.getValue());
      if (StringUtils.isNotBlank(pageIds))
      {
        String[] pagesArray = pageIds.split(",");
        for (String pageId : pagesArray)
        {
          if (sb.length() > 0)
          {
            sb.append(",");
          }
          AbstractPage abstractPage = loadContentObjectValue(pageId);
          sb.append(pageToJSONLookup(pageId, abstractPage));
        }
      }
    }
    return "[" + sb + "]";
  }

  /**
   * Returns null both when Long.parseLong rejects the id and when the lookup fails, so callers
   * handle every unresolved id the same way.
   */
  public AbstractPage loadContentObjectValue(String pageId)
  {
    try
    {
      return getUserServiceContext().getAbstractPage(Long.parseLong(pageId));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Uses the JSON-escaped page title rather than the display title used by links. An unresolved
   * page gets an empty title but keeps its id.
   */
  public String pageToJSONLookup(String pageId, AbstractPage abstractPage)
  {
    StringBuilder sb = new StringBuilder();
    if (abstractPage == null)
    {
      sb.append("{\"id\":\"").append(pageId).append("\", \"title\":\"").append("").append("\"}");
    }
    else
    {
      sb.append("{\"id\":\"").append(pageId).append("\", \"title\":\"")
              .append(hideSpaceKey ? "" : abstractPage.getSpaceKey() + " : ")
              .append(GeneralUtils.escapeJSON(abstractPage.getTitle())).append("\"}");
    }
    return sb.toString();
  }

  public void setSpacesToLook(String spacesToLook)
  {
    this.spacesToLook = spacesToLook;
  }

  public String getSpacesToLook()
  {
    return spacesToLook;
  }

  /**
   * Copies the shared settings plus hideSpaceKey and spacesToLook, but not openInNewTab. The
   * managers are read from userServiceContext, which must be non-null here.
   */
  public PageRegEntryDef toSinglePageDef()
  {
    PageRegEntryDef pageRegEntryDef = new PageRegEntryDef(
            name, title, description, placeholder,
            required, css, validation, validationMessage, strictValidation, restrictions);
    pageRegEntryDef.setHideSpaceKey(hideSpaceKey);
    pageRegEntryDef.setPageManager(userServiceContext.getPageManager());
    pageRegEntryDef.setPermissionManager(userServiceContext.getStorageManager().getPermissionManager());
    pageRegEntryDef.setSpacesToLook(spacesToLook);
    return pageRegEntryDef;
  }

  public void setOpenInNewTab(boolean openInNewTab)
  {
    this.openInNewTab = openInNewTab;
  }

  /**
   * Puts an empty option first so it heads the LinkedHashMap order. A source key "" replaces its
   * label but keeps that first position. The remote-loading flag is not copied.
   */
  public static MultiPageRegEntryDef createMultiSelectPageRegEntryDef(RegEntryDef selectRegEntryDef, UserServiceContext userServiceContext)
  {
    MultiPageRegEntryDef def = new MultiPageRegEntryDef(selectRegEntryDef.getName(),
            selectRegEntryDef.getTitle(),
            selectRegEntryDef.getDescription(),
            selectRegEntryDef.getPlaceholder(),
            selectRegEntryDef.isRequired(),
            selectRegEntryDef.getCss(),
            selectRegEntryDef.getValidation(),
            selectRegEntryDef.getValidationMessage(),
            selectRegEntryDef.isStrictValidation(),
            selectRegEntryDef.restrictions);

    Map<String, String> vals = new LinkedHashMap<String, String>();
    vals.put("", "");
    if (selectRegEntryDef.getValues() != null)
    {
      vals.putAll(selectRegEntryDef.getValues());
    }
    def.setValuesFrom(vals);
    def.setSmartDefRef(selectRegEntryDef.getSmartDefRef(), userServiceContext);
    def.setDbDef(selectRegEntryDef.getDbDef());
    def.setWsDef(selectRegEntryDef.getWsDef());

    return def;
  }

  @Override
  public boolean requiresInitialization()
  {
    return true;
  }

}
