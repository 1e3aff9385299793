/*
 * Renders one form field of an entry as HTML and decides whether the current user may see or edit
 * it. It combines the field's definition (def), the full definition list, the field's display
 * settings and the service context. Visibility first filters a copy of the definition list through
 * group restrictions and then applies the field's hide-if-matches filter to the entry. Edit
 * permission uses the definition's own edit restrictions. Restriction strings that refer to entry
 * values are resolved against a context-extended copy of the entry before they are checked. toHtml
 * chooses read-only or editable output from def's read-only flag.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VersionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class RegEntryViewer {
	final UserServiceContext userServiceContext;

	RegEntryDef def;
	List<RegEntryDef> defs;
	final ConfiFormField field;
	/**
	 * When set, input names are prefixed as "<holding>__<name>", so the field can sit inside
	 * another field.
	 */
	private String holdingFieldName;

	public RegEntryViewer(RegEntryDef def, List<RegEntryDef> defs, ConfiFormField field, UserServiceContext userServiceContext) {
		this.def = def;
		this.defs = defs;
		this.field = field;
		this.userServiceContext = userServiceContext;
	}

	@HtmlSafe
	public String renderVersionFieldsHtml(RegEntry entry) {
		StringBuilder versionFields = new StringBuilder();
		List<RegEntryDef> defsToLook = getDefs();
		for (RegEntryDef def : defsToLook) {
			if (def instanceof VersionRegEntryDef) {
				versionFields.append(def.readOnlyAwareToHtml(entry.getFieldValue(def.getName())));
			}
		}
		return versionFields.toString();
	}

	public List<RegEntryDef> getDefs() {
		return defs;
	}

	public ConfiFormField getField() {
		return field;
	}

	public RegEntryDef getDef() {
		return def;
	}

	public UserServiceContext getUserServiceContext() {
		return userServiceContext;
	}

	public boolean isEditDisabled()
	{
		// With no field, editing counts as not disabled.
		return field != null && field.isEditDisabled();
	}
	public boolean isEditAllowed(RegEntry entry)
	{
		// A field-level edit-disabled flag wins before the definition's edit restrictions are
		// checked.
		return !isEditDisabled() && isEditAllowed(entry, def);
	}
	
	public boolean isNotRestrictedView(RegEntry entry) {
	    return isNotRestrictedView(entry, def);
	}
	
    public boolean isNotRestrictedView(RegEntry entry, RegEntryDef def)
    {
        // getFieldFor ignores its argument, so each button of a multi-button is checked against
        // this viewer's field settings.
        ConfiFormField fieldByDef = getFieldFor(def);
        if (def.hasRestrictions()) {
            // Works on a copy so that restriction filtering leaves this.defs unchanged.
            List<RegEntryDef> defs = new ArrayList<>(this.defs);
            // Entry-control definitions may be absent from the list; adding def lets the later
            // lookup find it if the restrictions keep it.
            if (fieldByDef.isEntryControl() && !RegEntryDef.hasDef(defs, def)) {
                defs.add(def);
            }
            //if a user is a member of a needed group then okay
            UserAccessor userAccessor = userServiceContext.getStorageManager().getUserAccessor();
            // The lambda rewrites a restriction that refers to entry data into its resolved value
            // and passes other restrictions through unchanged.
            MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restrictions -> {
                if(ValueFinder.hasEntryRef(restrictions)) {
                    RegEntry copyWithContext = ValueFinder.createCopyWithExtendedContext(entry, userServiceContext);
                    return ValueFinder.applyContextDataVars(restrictions, copyWithContext, AuthenticatedUserThreadLocal.get(), this.defs, false, true, userServiceContext);
                }
                return restrictions;
            });
            // If def is no longer in the filtered copy, the user's restrictions removed it, so the
            // field is hidden.
            if(RegEntry.findRegEntryDef(def.getName(), defs) == null) {
                return false;
            }
        }

        try {
            // Multi-buttons skip this filter; toReadOnlyHtml checks each of their buttons on its
            // own.
            if(!(def instanceof ActionMultiButtonRegEntryDef) && StringUtils.isNotBlank(fieldByDef.getHideIfMatches()) && entry != null) {
                // Filters a one-element list holding the entry; this defs is the viewer's field,
                // since the filtered copy is out of scope. Example: the entry matches the filter,
                // the result is non-empty, empty is false and the field is hidden.
                boolean empty = AbstractConfiFormMacro.applyFilter(new ArrayList(Collections.nCopies(1, entry)), fieldByDef.getHideIfMatches(), defs, getPageId(), false, userServiceContext, entry.createCopy()).isEmpty();
                // With reverse, a matching entry makes the field visible and a non-matching one
                // hides it.
                if(fieldByDef.isReverse()){
                    empty = !empty; //not visible if 'hide-if-matches' is set and the 'hide-if' is true except the case when 'invert' option is selected
                }
                return empty;
            }
        } catch (Throwable t) {
            //errors in hide-if-matches evaluation are ignored, the field stays visible
        }

        // Mutates the shared definition, so a comment field the user cannot edit stays read-only
        // for later renders that use this def.
        if(def instanceof CommentRegEntryDef) {
            if(!isEditAllowed(entry, def)) {
                def.setReadOnly(true);
            }
        }

        return true;
    }

    /**
     * Returns 0 when no current page entity is available.
     */
    private long getPageId() {
        if (userServiceContext.getConfiFormsPage() != null && userServiceContext.getConfiFormsPage().getCurrentEntityObject() != null) {
            return userServiceContext.getConfiFormsPage().getCurrentEntityObject().getId();
        }
        return 0;
    }

    /**
     * Without edit restrictions, editing is always allowed.
     */
    public boolean isEditAllowed(RegEntry entry, RegEntryDef def) {
        if (def.hasEditRestrictions()) {
            UserAccessor userAccessor = userServiceContext.getStorageManager().getUserAccessor();
            boolean editRestricted = MacroUtils.isEditRestricted(def, userAccessor, AuthenticatedUserThreadLocal.getUsername(), restriction -> {
                if (ValueFinder.hasEntryRef(restriction)) {
                    RegEntry copyWithContext = ValueFinder.createCopyWithExtendedContext(entry, userServiceContext);
                    return ValueFinder.applyContextDataVars(restriction, copyWithContext, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
                }
                return restriction;
            });
            return !editRestricted;
        }
        return true;
    }

    ConfiFormField getFieldFor(RegEntryDef def) {
		return field;
	}


	/**
	 * Button definitions get their read-only flag from edit permission on this entry. A
	 * multi-button renders, in order, only the buttons that pass isNotRestrictedView. Other types
	 * fall through to the single-argument method, which renders def rather than the looked-up
	 * definition.
	 */
	@HtmlSafe
    public String toReadOnlyHtml(RegEntry entry, String value)
    {
	    // For complex field names, this may resolve to the referenced field's definition instead
	    // of def.
	    RegEntryDef regEntryDef = lookupDef();
        if(regEntryDef instanceof ActionMultiButtonRegEntryDef || regEntryDef instanceof ActionButtonRegEntryDef) {
	        regEntryDef.setReadOnly(!isEditAllowed(entry, regEntryDef));
        }

        if(regEntryDef instanceof ActionMultiButtonRegEntryDef) {
            ActionMultiButtonRegEntryDef multiButtons = (ActionMultiButtonRegEntryDef) regEntryDef;
            StringBuilder sb = new StringBuilder();
            for (ActionButtonRegEntryDef buttonRegEntryDef : multiButtons.getButtons()) {
                if (isNotRestrictedView(entry, buttonRegEntryDef)) {
                    sb.append(buttonRegEntryDef.asReadOnlyHtml(value, buttonRegEntryDef.getCss(), false));
                }
            }
            return sb.toString();
        }

        return toReadOnlyHtml(value);
    }

	@HtmlSafe
    public String toReadOnlyHtml(String value) {
		ConfiFormField fieldFor = getFieldFor(def);

		boolean escape = true;
		boolean transform = false;

		// With a blank format this returns the value unchanged, so the final branch receives the
		// raw value.
		String formattedValue = tryToFormatToPattern(value, fieldFor.getOutputFormat(), userServiceContext);
		if (StringUtils.isNotBlank(fieldFor.getOutputFormat())) {
			transform = true;
		}

		// The empty-value message replaces any formatted value and forces plain text output.
		if (	def.isEmptyValue(value)
				&& fieldFor.hasDefaultValueMessage()
				) {
			transform = true;
			formattedValue = fieldFor.getMessageToShowWhenEmpty();
		}

		String css = fieldFor.getCss();
        // A button whose field has no CSS falls back to its definition's CSS.
        if(def instanceof ActionButtonRegEntryDef && StringUtils.isBlank(css) && StringUtils.isNotBlank(def.getCss())) {
            css = def.getCss();
        }

        // No entry is available here, so permission is checked against a new, empty RegEntry.
        if((def instanceof ActionMultiButtonRegEntryDef || def instanceof ActionButtonRegEntryDef)
                && !def.isReadOnly()) {
            //make sure the readOnly flag is set before processing
            def.setReadOnly(!isEditAllowed(new RegEntry(), def));
        }

        // Formatted or empty-message values are rendered through an escaping text definition,
        // whatever def's type is.
        if (transform) {
			return def.toTextRegEntryDef(escape).toReadOnlyHtml(formattedValue, css);
		}

		boolean withTooltip = fieldFor.isWithTooltip();

		FieldProperty fp = FieldProperty.create(fieldFor.getName());

		// A tooltip is shown only for simple field names, never for complex ones.
		return ValueFinder.transformRegEntryDefIfRequired(userServiceContext, def, fp).toReadOnlyHtml(formattedValue, css, !fp.isComplex() && withTooltip);
	}

	private String tryToFormatToPattern(String fieldValue, String format, UserServiceContext userServiceContext) {
		if (StringUtils.isBlank(format)) { return fieldValue; }

		if (format.startsWith("https://") || format.startsWith("http://")) {
			return "<a href=\"" + format + "\">" + StringEscapeUtils.escapeHtml(fieldValue) + "</a>";
		}

		return (def instanceof DateRegEntryDef)
				? ValueFinder.try2ConvertAndFormatToDate(fieldValue, format, userServiceContext, false, ((DateRegEntryDef) def).isInUserTimeZone() ? userServiceContext.getUserTimeZoneId() : userServiceContext.getTimeZoneId())
                : ValueFinder.try2ConvertAndFormatToNumber(fieldValue, format, ValueFinder.getLocale(userServiceContext, false));
	}

	@HtmlSafe
    public String toHtml(String value) {
		return def.isReadOnly() ? toReadOnlyHtml(value) : renderHtml(value);
	}

	/**
	 * With a holding field, a renamed copy is rendered so the shared def keeps its name. Example:
	 * holding "order" and def "qty" give the name "order__qty".
	 */
	private String renderHtml(String value) {
		if(StringUtils.isBlank(holdingFieldName)) {
			 return def.toHtml(value);
		} else {
			RegEntryDef copy = def.copy();
			copy.setName(getHoldingFieldName() + "__" + def.getName() );
			return copy.toHtml(value);
		}

	}

	public String getFieldName() {
		return field.getName();
	}

	public String getFieldNameFlattened() {
		return field.getNameFlattened();
	}

	/**
	 * For a complex field name, returns the definition it points to. A non-smart def becomes a
	 * text definition. If nothing is found, def becomes a text definition. If the name does not
	 * end with the found definition's name, def is returned unchanged.
	 */
	private RegEntryDef lookupDef() {
		String fieldName = field.getName();

		if(field.isComplex()) {
			if(!def.isSmartDef()) {
				//In case a user accidentally makes a field complex where it should not
				return (def instanceof TextRegEntryDef) ? def : def.toTextRegEntryDef(false);
			}
			RegEntryDef def2 = ValueFinder.findFieldDef(fieldName, this.def, userServiceContext);

			if (def2 == null) { return def.toTextRegEntryDef(false); }
			if (!fieldName.endsWith(def2.getName())) { return def; }

			// Turns off escaping on the returned text definition object itself, so other users of
			// that object also see the change.
			if (def2 instanceof TextRegEntryDef) {
				((TextRegEntryDef) def2).escapeValue = false;
			}
			return def2;
		}

		return def;
	}

	/**
	 * Hidden only when hide-if-empty is on and the value is empty. Without a def, a blank string
	 * counts as empty.
	 */
	public boolean isNotHidden(String  value) {
		return !isHideIfEmpty() || (isHideIfEmpty()
				&& (def != null && !def.isEmptyValue(value) || def == null && StringUtils.isNotBlank(value))
				);
	}

	@HtmlSafe
	public String getTitleHtml() {
		RegEntryDef regEntryDef = lookupDef();

		return field.hasLabelOverride() ?  regEntryDef.createTitleHtml(field.getLabelOverride()) : regEntryDef.getTitleHtml();
	}

	@HtmlSafe
	public String getTitleWithRequiredMarkHtml() {
		RegEntryDef regEntryDef = lookupDef();

		// Same title as getTitleHtml, followed by the definition's required mark.
		return ( field.hasLabelOverride() ? regEntryDef.createTitleHtml(field.getLabelOverride()) : regEntryDef.getTitleHtml() )
			+ regEntryDef.getRequiredMark();
	}

	public boolean isHideIfEmpty() {
		return field != null && field.isHideIfEmpty();
	}

	public boolean isEditControl() {
		return field != null && field.isEditControl();
	}
	public boolean isViewControl() {
		return field != null && field.isViewControl();
	}
    public boolean isReadOnlyViewControl() {
        return field != null && field.isViewControl() && field.isEditDisabled();
    }

	public boolean isNormalField() {
		return !isViewControl() && ! isEditControl();
	}

	public String getCss() {
		// Control and tooltip columns get fixed narrow widths. This dereferences field, so field
		// must not be null here.
		if (isViewControl() || field.isWithTooltip()) {
			return "min-width:60px;width:60px;text-align: center;";
		}
		if (isEditControl()) {
			return "min-width:170px;width:170px;text-align: center;";
		}

		String css = field.getCss();
		// Height settings are removed from file-field CSS.
		if(def instanceof FileRegEntryDef && StringUtils.isNotBlank(css)) {
			css = GeneralUtils.removeHeightSettingCSS(css);
		}
		return css;
	}

	public boolean hasCss() {
		return StringUtils.isNotBlank(field.getCss());
	}

	@HtmlSafe
	public String getCssForView() {
		return RegEntryDef.prepareCssAsStyle( field.getCss() );
	}

	public void updateFieldNameToRoot() {
		// Renames the shared field object to the definition's name, which changes what
		// getFieldName returns afterwards.
		getField().setName(def.getName());
	}

	public void setHoldingFieldName(String holdingFieldName) {
		this.holdingFieldName = holdingFieldName;
	}

	public String getHoldingFieldName() {
		return holdingFieldName;
	}

    @HtmlSafe
    public String renderIdFieldHtml(RegEntry entry) {
        // Names the hidden input "entryId", or "<holding>__entryId" inside a holding field. A null
        // entry gives an empty value.
        return "<input type=\"hidden\" name=\"" + (StringUtils.isBlank(holdingFieldName) ? "entryId" : (holdingFieldName + "__entryId")) + "\" value=\"" + ( (entry != null ? GeneralUtils.unnullify(entry.getId()) : "")) + "\"/>";
    }
}
