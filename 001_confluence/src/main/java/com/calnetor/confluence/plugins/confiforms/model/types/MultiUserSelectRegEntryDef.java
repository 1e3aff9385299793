/*
 * Defines a form field that holds several users and is stored as XML rows parsed by
 * MultiValueHolder, where one row value may itself be a comma-separated list of user names.
 * Editing renders a text input whose existing-data attribute carries a JSON array built by
 * prepareExistingDataJSON. Read-only output resolves each name through loadUserValue. Strict
 * validation reuses the same JSON builder with checks on. Every user lookup goes through the
 * StorageManager field, so setStorageManager must run before rendering or validating; without it,
 * lookups fail inside loadUserValue and every user is treated as unknown.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiUserSelectRegEntryDef extends MultiSelectRegEntryDef
{

	/**
	 * Resolves names and keys to UserFromEntry in loadUserValue; toSingleUserDef hands the same
	 * instance on.
	 */
	protected StorageManager storageManager;

	/**
	 * When true, read-only output shows only each found user's escaped full name instead of the
	 * UserRegEntryDef template.
	 */
	private boolean simpleView;

	public MultiUserSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
	{
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	public void setStorageManager(StorageManager storageManager)
	{
		this.storageManager = storageManager;
	}

	@Override
	protected String asHtml(String value)
	{
		MultiValueRow[] vals = MultiValueHolder.fromStorage(value, true);
		StringBuilder usernames = new StringBuilder();
		for (MultiValueRow val : vals)
		{
			String text = val.getValue();
			if(StringUtils.isNotBlank(text)) {
				usernames.append(GeneralUtils.xssSafe(text));
			}
		}
		// Fallback for input that parses to no rows, such as a plain "jdoe,asmith" with no angle
		// brackets: the raw text becomes the input value.
		if(vals.length == 0 && StringUtils.isNotBlank(value) && (("<values></values>".equals(value) || (!value.contains("<") && !value.contains(">"))))) {
			usernames.append(GeneralUtils.xssSafe(value));
		}

		// existing-data is built without validation, so unknown or deactivated users still appear
		// with empty title and picture; the JSON is XML-escaped to fit inside the attribute.
		return "<input type=\"text\" " + getCssAsStyle(css) + " class=\"text long-field cf_select2 " + getCSSClasses(css) + "\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + usernames + "\" existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(vals, false)) + "\"/>";
	}

	@Override
	public String prepareExistingDataToSet(String values) {

		List<MultiValueRow> rows = new ArrayList<MultiValueRow>();
		if (StringUtils.isNotBlank(values)) {
			String[] vals = GeneralUtils.splitWithTrim(values, ",");
			for (String val : vals) {
				rows.add(MultiValueRow.createWithValue(val));
			}
		}
		return this.prepareExistingDataJSON(rows.toArray(new MultiValueRow[0]), false);
	}

	private String prepareExistingDataJSON(MultiValueRow[] vals, boolean withValidation)
	{
		// Null or empty input gives "" rather than an empty JSON array.
		if(vals == null || vals.length == 0) return "";

		StringBuilder sb = new StringBuilder();
		for (MultiValueRow val : vals)
		{
			// The value is XML-escaped before splitting, so lookups and JSON use the escaped form
			// of each name.
			String usernames = GeneralUtils.escapeXml(val.getValue());
			if(StringUtils.isNotBlank(usernames))
			{
				String[] usernamesArray = usernames.split(",");
				for (String uname : usernamesArray)
				{
					if(sb.length() > 0) sb.append(",");
					if(StringUtils.isNotBlank(uname))
					{
						UserFromEntry userFromEntry = loadUserValue(uname.trim(), true);
						// With validation on, the first missing or deactivated user throws;
						// isLegalValue turns that into false.
						if(withValidation && (userFromEntry == null || !userFromEntry.isExists() || userFromEntry.isDeactivated()))
						{
							throw new IllegalArgumentException("User does not exist or is deactivated: " + uname.trim());
						}
						sb.append(userToJSONLookup(uname.trim(), userFromEntry));
					}
				}
			}
		}
		return "[" + sb.toString() + "]";
	}

	/**
	 * Builds one JSON object per user. A found user gets a full-name title and a picture URL
	 * prefixed with the base URL; otherwise title and href are empty.
	 */
	public static String userToJSONLookup(String uname, UserFromEntry userFromEntry)
	{
		StringBuilder sb = new StringBuilder();
		if(userFromEntry != null && userFromEntry.isExists())
		{
			sb.append("{\"username\":\"")
				.append(GeneralUtils.xssSafe(uname))
				.append("\", \"title\":\"")
				.append(GeneralUtils.escapeXml(userFromEntry.getFullName(), false))
				.append("\", \"thumbnailLink\": {")
				.append("\"href\":\"")
				.append(GeneralUtils.getBaseUrl() + userFromEntry.getPicture())
				.append("\"")
				.append("}}");
		} else
		{
			sb.append("{\"username\":\"")
				.append(GeneralUtils.xssSafe(uname))
				.append("\", \"title\":\"")
				.append("\", \"thumbnailLink\": {\"href\":\"\"}}");
		}
		return sb.toString();
	}

	@Override
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
	{
		// A null value renders nothing at all, not an empty span.
		if(value != null)
		{
			List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, true));

			StringBuilder sb = new StringBuilder();
			sb.append("<span ").append(getCssAsStyleAndClasses(css)).append(getTooltip(withDescriptionAsTooltip)).append(">");

			boolean first = true;
			if(!vals.isEmpty())
			{
				for (MultiValueRow val : vals)
				{
					String usernames = GeneralUtils.escapeXml(val.getValue());
					if(StringUtils.isNotBlank(usernames) && (!"<values> </values>".equals(usernames) || !"<values></values>".equals(usernames) || !"<values/>".trim().equals(usernames) || !"<values />".trim().equals(usernames)))
					{
						String[] usernamesArray = usernames.split(",");
						for (String uname : usernamesArray)
						{
							// The inherited separator goes between names, with a single space when
							// it is empty.
							if(!first) sb.append(StringUtils.isEmpty(separator) ? " " : separator);
							first = false;
							UserFromEntry userFromEntry = loadUserValue(uname, true);
							if(userFromEntry != null && userFromEntry.isExists())
							{
								sb.append(isSimpleView() ? GeneralUtils.xssOWASPSafe(userFromEntry.getFullName()) : UserRegEntryDef.getROTemplate(userFromEntry, css));
							} else sb.append(GeneralUtils.escapeXml(uname));
						}
					}
				}
			} else
			{
				// When parsing yields no rows, the escaped raw value is shown as is.
				sb.append(GeneralUtils.escapeXml(value));
			}
			return sb.append("</span>").toString();
		}
		return "";
	}

	/**
	 * Blank names skip the lookup and return null. Any exception from the storage manager also
	 * yields null, so callers treat failures like unknown users.
	 */
	private UserFromEntry loadUserValue(String value, boolean withProfilePic)
	{
		if(value == null) value = "";

		UserFromEntry userFromEntry = null;

		if(StringUtils.isNotBlank(value))
		{
			try
			{
				userFromEntry = storageManager.lookupUserByUserNameOrUserKey(value.trim(), withProfilePic);
			} catch (Exception e)
			{
			}
		}

		return userFromEntry;
	}

	@Override
	public String getType()
	{
		return "multiuser";
	}

	@Override
	public String getValueForExport(String value)
	{
		try
		{
			String v = "";
			MultiValueRow[] elements = MultiValueHolder.getMultiValueRows(value, true);
			if(elements.length == 0 && StringUtils.isNotBlank(value))
			{
				return value;
			} else
			{
				for (MultiValueRow val : elements)
				{
					v += ((v.length() > 0) ? "," : "") + GeneralUtils.escapeXml(val.getValue());
				}
				return v;
			}
		} catch (Exception e)
		{
		}
		return value;
	}

	@Override
	protected String[] getRawValue(String value)
	{
		// Splits on commas so inherited raw-value collection yields one entry per user, for
		// example "a,b" gives ["a","b"].
		return StringUtils.isNotBlank(value) ? value.split(",") : new String[0];
	}

	/**
	 * A LinkedHashSet keeps first-seen order and drops duplicates, so a user already present is
	 * not added twice. toStorage then drops blanks and sets labels from getValues.
	 */
	public String addUser(String existingValue, String username)
	{
		MultiValueRow[] elements = MultiValueHolder.fromStorage(existingValue, true);
		Set<String> userNames = new LinkedHashSet<String>();
		for (MultiValueRow val : elements)
		{
			String existingUser = val.getValue();
			userNames.add(existingUser);
		}
		userNames.add(username);
		return toStorage(userNames.toArray(new String[userNames.size()]), null, getValues());
	}

	/**
	 * Drops every row whose value equals username exactly, matching case, and keeps the order of
	 * the rest.
	 */
	public String removeUser(String existingValue, String username)
	{
		MultiValueRow[] elements = MultiValueHolder.fromStorage(existingValue, true);
		Set<String> userNames = new LinkedHashSet<String>();
		for (MultiValueRow val : elements)
		{
			String existingUser = val.getValue();
			if(!existingUser.equals(username)) userNames.add(existingUser);
		}
		return toStorage(userNames.toArray(new String[userNames.size()]), null, getValues());
	}

	/**
	 * Reparses the holder's string form. An out-of-range index or any failure returns null, and
	 * the lookup skips the profile picture.
	 */
	public UserFromEntry getUser(MultiValueHolder multiValueHolder, int index)
	{
		MultiValueRow[] elements = MultiValueHolder.fromStorage(multiValueHolder.toString(), true);
		List<String> userNames = new ArrayList<String>();
		for (MultiValueRow val : elements)
		{
			String existingUser = val.getValue();
			userNames.add(existingUser);
		}
		try
		{
			String userName = userNames.get(index);
			return loadUserValue(userName, false);
		} catch (Throwable e)
		{
			return null;
		}

	}

	public void setSimpleView(boolean simpleView)
	{
		this.simpleView = simpleView;
	}

	public boolean isSimpleView()
	{
		return simpleView;
	}

	@Override
	public int findSize(Object value)
	{
		if(value instanceof Collection)
		{
			int i = 0;
			Collection<Object> usernames = (Collection<Object>) value;
			for (Object o : usernames)
			{
				String username = "";
				if(o instanceof String) username = (String) o;
				if(o instanceof IdLabelPair) username = ((IdLabelPair) o).getId();

				if(StringUtils.isNotBlank(username)) i += username.split(",").length;
			}
			return i;
		} else
		{
			return super.findSize(value);
		}
	}

	@Override
	public String getParameterValue(String key, Map parameters)
	{
		if (null != parameters && parameters.containsKey(key))
		{
			final String[] vals = (String[]) parameters.get(key);
			StringBuilder value = new StringBuilder();
			for(String val : vals)
			{
				if(value.length() > 0)
				{
					value.append(",");
				}
				value.append(val);
			}
			return value.toString();
		}
		return null;
	}

	@Override
	public boolean isLegalValue(String value)
	{
		// Blank values are always legal, and without strict validation so is anything else.
		if (StringUtils.isBlank(value)) return true;
		if(isStrictValidation())
		{
			MultiValueRow[] vals = MultiValueHolder.fromStorage(value, true);
			StringBuilder usernames = new StringBuilder();
			for (MultiValueRow val : vals)
			{
				String text = val.getValue();
				if(StringUtils.isNotBlank(text)) {
					usernames.append(GeneralUtils.escapeXml(text));
				}
			}
			if (vals.length == 0 && StringUtils.isNotBlank(value) && (("<values></values>".equals(value) || (!value.contains("<") && !value.contains(">")))))
			{
				usernames.append(value);
			}
			try
			{
				// Strict mode passes only if every listed user exists and is active, since any
				// throw from the JSON builder means illegal.
				prepareExistingDataJSON(vals, true);
			} catch (Throwable e)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a single-user field from the same constructor settings and shares this storage
	 * manager with it.
	 */
	public UserRegEntryDef toSingleUserDef() {
		UserRegEntryDef userRegEntryDef = new UserRegEntryDef(name, title, description, placeholder, required, css, validation,
													 validationMessage, strictValidation, restrictions);
		userRegEntryDef.storageManager = storageManager;
		return userRegEntryDef;
	}

	@Override
	public boolean requiresInitialization()
	{
		return true;
	}
}
