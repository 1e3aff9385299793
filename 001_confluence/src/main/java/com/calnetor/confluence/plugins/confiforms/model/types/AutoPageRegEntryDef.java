/*
 * Provides a hidden page-reference field that always renders in read-only form, plus a flag for
 * tracking only unsaved entries. toPageDef turns it back into a plain PageRegEntryDef, carrying
 * over the constructor settings, both managers and the space-key setting.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

public class AutoPageRegEntryDef extends PageRegEntryDef {

	private boolean trackForUnsavedOnly;

	public AutoPageRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, RegEntryDef.Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	@Override
	protected String asHtml(String value) {
		return asReadOnlyHtml(value, css, false);
	}
	
	@Override
	public String getType() {
		return "autopage";
	}
	
	@Override
	public boolean isVisible() {
		return false;
	}
	
	public void setTrackForUnsavedOnly(boolean trackForUnsavedOnly) {
		this.trackForUnsavedOnly = trackForUnsavedOnly;
	}
	
	public boolean isTrackForUnsavedOnly() {
		return trackForUnsavedOnly;
	}
	
	/**
	 * trackForUnsavedOnly is not part of the copy, and the copy reports the plain page type, not
	 * "autopage".
	 */
	public PageRegEntryDef toPageDef() {
		PageRegEntryDef pageRegEntryDef = new PageRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
		pageRegEntryDef.setPageManager(pageManager);
		pageRegEntryDef.setPermissionManager(permissionManager);
		pageRegEntryDef.setHideSpaceKey(hideSpaceKey);
		
		return pageRegEntryDef;
	}
}
