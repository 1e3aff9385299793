/*
 * Renders a captcha input. The image is served by the captcha servlet and comes with a refresh
 * link. Validation is handed to ConfiformCaptchaServlet together with the current request. The
 * field is always required, has no validation pattern and is excluded from filtering.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.servlet.ConfiformCaptchaServlet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class CaptchaRegEntryDef extends RegEntryDef {

	public CaptchaRegEntryDef(String name, String title,
			String description, String placeholder, boolean required,
			String css, String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	@Override
	protected String asHtml(String value) {
		String captchaHtml = "";
		// The image and refresh link appear only while the value is blank. Once a value is
		// present, only the text input is rendered, carrying that value.
		if (StringUtils.isBlank(value))
			captchaHtml = "<img src=\"" + GeneralUtils.getBaseUrl() + "/plugins/servlet/confiform/captcha\" id=\"i_" 
					+ name 
					+ "Captcha\" title=\"Captcha image\"></img>"
					+ " <a href=\"#\" id=\"i_" + name + "CaptchaRefresh\" onclick=\"refreshCaptcha(this, '" + name + "');return false;\">"
					+ "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-build\" title=\"Refresh\" style=\"vertical-align: top;height: 32px;width: 32px;\"></span>"
					+ "</a><br/>";

		// The title and any non-blank value are XML-escaped. A blank value leaves out the value
		// attribute.
		return captchaHtml + "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" 
		+ name + "\" name=\"" + name 
		+ "\" class=\"text medium-field cf_text " + getCSSClasses(css) 
		+ "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
		+ (value==null || value.trim().length()==0 ? "" : 
			" value=\"" + GeneralUtils.escapeXml(value) + "\"") + 
			"/>";
	}


	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		return value==null || value.trim().length()==0 ? "" : (
			"<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) +" id=\"i_sel_" + name + "\">" +
			GeneralUtils.escapeXml(value) +
			"</span>");
	}

	
	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public boolean isValid(String value) {
		// The check uses the request obtained from GeneralUtils.getRequest, so the result depends
		// on the servlet's view of that request.
		HttpServletRequest request = GeneralUtils.getRequest();
		return ConfiformCaptchaServlet.isValidCaptcha(value, request);
	}

	@Override
	public String getType() {
		return "captcha";
	}

	@Override
	public String getValidation() {
		return "";
	}
	
	/*
	 * Captcha must not be used or displayed as a filterable field.
	 * @see com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef#isFilterable()
	 */
	@Override
	public boolean isFilterable() {
		return false;
	}

}
