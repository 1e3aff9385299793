/*
 * Implements a page-picker field that stores a content id but shows and exports the content's
 * title. asHtml renders a visible autocomplete input named name_Label, which carries the resolved
 * title, plus a hidden input under the field's own name that carries the id. getContentObject
 * resolves the id first as a page and then as a blog post, checking VIEW permission for the
 * current user when permissionManager is set. Export, read-only links, original-value lookup and
 * emptiness checks all go through it, so content the user may not view behaves like an unresolved
 * id. pageManager must be set before any lookup; lookup failures are swallowed and treated as
 * unresolved.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Class for a page selection field
 *
 */
public class PageRegEntryDef extends RegEntryDef {

	protected PageManager pageManager;
	protected PermissionManager permissionManager;

	/**
	 * When true, export and read-only output drop the "SPACEKEY : " prefix and show only the
	 * title.
	 */
	protected boolean hideSpaceKey;

	/**
	 * Written, escaped, into the data-spaces attribute for the client-side autocomplete; blank
	 * leaves the attribute empty.
	 */
	private String spacesToLook;

	/**
	 * Adds target="_blank" to the link produced by asReadOnlyHtml.
	 */
	private boolean openInNewTab = false;

	public PageRegEntryDef(String name, String title, String description, String placeholder, boolean required,
			String css, String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
				restrictions);
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setHideSpaceKey(boolean hideSpaceKey) {
		this.hideSpaceKey = hideSpaceKey;
	}

	protected String asHtml(String value) {

		if (value == null) {
			value = "";
		}

		String valueTitle = value;

		// If the lookup fails or returns null, the label keeps showing the raw id instead of a
		// title.
		if (StringUtils.isNotBlank(value)) {
			try {
				AbstractPage contentObject = getContentObject(value);
				valueTitle = contentObject != null ? contentObject.getDisplayTitle() : value;
			} catch (Exception e) {
			}
		}
		// The visible input is named name_Label and the hidden input uses the field name, so the
		// form submits the id, not the displayed title.
		return "<span style=\"margin:0;padding:0\" id=\"i_" + name + "\">" + "<input " + getCssAsStyle(css)
				+ " type=\"text\" class=\"text large-field " + getCSSClasses(css) + "\" data-target=\"#i_" + name
				+ "_Label\" data-none-message=\"Not Found\" data-template=\"\" data-spaces=\""
				+ (StringUtils.isBlank(spacesToLook) ? "" : GeneralUtils.xssSafe(spacesToLook))
				+ "\" data-autocomplete-content-bound=\"true\"" + " role=\"textbox\" autocomplete=\"off\""
				+ " aria-autocomplete=\"none\" "
				+ (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
				+ (isRequired() ? " aria-required=\"true\" required " : "") + " name=\"" + name + "_Label\" id=\"i_"
				+ name + "_Label\" value=\"" + GeneralUtils.xssSafe(valueTitle) + "\">" + "  <input type=\"hidden\" id=\"i_" + name
				+ "_Value\" name=\"" + name + "\" value=\"" + GeneralUtils.xssSafe(value) + "\"/>" + "</span>";
	}

	// Resolves the id as a page first, then as a blog post; returns null if not viewable
	private AbstractPage getContentObject(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}

		try {
			try {
				// A non-numeric id throws here and again in the inner catch, so the outer catch
				// returns null; for example, "abc" resolves to nothing.
				Page page = pageManager.getPage(Long.parseLong(value));
				if (page != null) {

					// The permission check is skipped entirely when no permissionManager was
					// injected.
					if (permissionManager != null
							&& !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(),
									Permission.VIEW, page)) {
						return null;
					}

					return page;
				}

				// No page has this id, so the same id is tried as a blog post.
				BlogPost blogPost = pageManager.getBlogPost(Long.parseLong(value));

				if (permissionManager != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(),
						Permission.VIEW, blogPost)) {
					return null;
				}

				return blogPost;
			} catch (Exception e) {
				// Any failure in the page branch, including a page permission check that throws,
				// retries the id as a blog post only.
				BlogPost blogPost = pageManager.getBlogPost(Long.parseLong(value));

				if (permissionManager != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(),
						Permission.VIEW, blogPost)) {
					return null;
				}

				return blogPost;
			}
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Returns "" for blank input, the resolved page or blog post when found and viewable, or
	 * otherwise the raw string.
	 */
	public Object getOriginalFieldValue(String value) {
		if (StringUtils.isBlank(value)) {
			return "";
		}

		AbstractPage contentObject = getContentObject(value);

		return contentObject == null ? value : contentObject;
	}

	public String getValueForExport(String value) {
		try {
			AbstractPage contentObject = getContentObject(value);
			// For example, this gives "DOC : Release notes", or just "Release notes" with
			// hideSpaceKey; an unresolved id exports as "".
			return (contentObject == null ? "" : (hideSpaceKey ? "" : contentObject.getSpaceKey() + " : ")
					+ contentObject.getTitle());
		} catch (Exception e) {
			return super.getValueForExport(value);
		}
	}

	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {

		try {

			if (!StringUtils.isNotBlank(value)) {
				return "";
			}

			String contextPath = GeneralUtils.getBaseUrl();

			AbstractPage contentObject = getContentObject(value);

			// The link is the base URL followed by the content's URL path; only the display title
			// is escaped, and the link is empty when nothing resolves.
			return value.trim().isEmpty() || contentObject == null ? ""
					: "<a href=\"" + contextPath + contentObject.getUrlPath() + "\""
							+ (openInNewTab ? "target=\"_blank\"" : "") + getCssAsStyleAndClasses(css) + ">"
							+ (hideSpaceKey ? "" : contentObject.getSpaceKey() + " : ")
							+ GeneralUtils.xssSafe(contentObject.getDisplayTitle()) + "</a>";
		} catch (Exception e) {
			return value;
		}

	}

	public String getType() {
		return "page";
	}

	public void setSpacesToLook(String spacesToLook) {
		this.spacesToLook = spacesToLook;
	}

	public String getSpacesToLook() {
		return spacesToLook;
	}

	void setOpenInNewTab(boolean openInNewTab) {
		this.openInNewTab = openInNewTab;
	}

	public boolean requiresInitialization() {
		return true;
	}

	@Override
	public boolean isEmptyValue(String value) {

		// Ids of deleted or non-viewable content count as empty, not just blank strings.
		return StringUtils.isBlank(value) || getContentObject(value) == null;
	}

}
