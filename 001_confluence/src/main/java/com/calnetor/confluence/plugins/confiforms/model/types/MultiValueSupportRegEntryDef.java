/*
 * Provides a base for field types whose stored value is an XML list of MultiValueRow entries, each
 * with a value and attributes such as label or id. toStorage, merge, remove and replaceValueRef
 * parse or build that XML and re-serialise it with MultiValueRow.asXML. Export, isValid, strict
 * isLegalValue and findIllegalValue check or translate row values against the option map from
 * getValues. shouldExtractValues picks the parse mode passed to MultiValueHolder, based on the
 * concrete subclass.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class MultiValueSupportRegEntryDef extends RegEntryDef
{
	/**
	 * Joins values on export, and in subclasses' read-only output; blank means a single space.
	 */
	protected String separator;

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public String getSeparator()
	{
		return separator;
	}

	protected MultiValueSupportRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
	{
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	/**
	 * Duplicates are dropped in first-seen order and blank values skipped. Each row's label comes
	 * from options, or "" when options is null, and every given attribute is added. A null array
	 * returns "", while an empty array serialises an empty row list.
	 */
	public static String toStorage(String[] values, Map<String, String> attributes, Map<String, String> options)
	{
		List<MultiValueRow> processed = new ArrayList<MultiValueRow>();
		if (values != null)
		{
			LinkedHashSet<String> noDuplicates = new LinkedHashSet<String>(Arrays.asList(values));
			for (String value : noDuplicates)
			{
				if (StringUtils.isNotBlank(value))
				{
					MultiValueRow multiValueRow = MultiValueRow.createWithValue(value);
					multiValueRow.setAttributeValue("label", (options != null) ? options.get(value) : "");
					if (attributes != null)
					{
						for (Map.Entry<String, String> entry : attributes.entrySet())
						{
							multiValueRow.setAttributeValue(entry.getKey(), entry.getValue());
						}
					}
					processed.add(multiValueRow);
				}
			}
			return MultiValueRow.asXML(processed);
		}
		return "";
	}

	@Override
	public Object getOriginalFieldValue(String value)
	{
		return new MultiValueHolder(value, shouldExtractValues());
	}

	/**
	 * Fills a row's label from the option map when the row has no label, or its value attribute
	 * equals its value. The label is set only if the option map gives a non-blank text for that
	 * value.
	 */
	public Object getOriginalFieldValueDecorated(String value)
	{
		MultiValueHolder mvh = new MultiValueHolder(value, shouldExtractValues());
		MultiValueRow[] rows = mvh.getMultiValueRows();

		for (MultiValueRow row : rows)
		{
			if(!row.hasAttributeValue("label") || row.getValue().equals(row.attributeValue("value")))
			{
				Map<String, String> values = getValues();
				String label = values.get(row.getValue());
				if(StringUtils.isNotBlank(label))
				{
					row.setAttributeValue("label", label);
				}
			}
		}

		mvh.updateRows(rows);

		return mvh;
	}

	/**
	 * True only for the six listed subclasses; every parse in this class passes it to
	 * MultiValueHolder.
	 */
	public boolean shouldExtractValues()
	{
		return
			(this instanceof MultiUserSelectRegEntryDef) || (this instanceof MultiPageRegEntryDef)|| (this instanceof MultiJiraIssueRegEntryDef) || (this instanceof MultiInsightObjectRegEntryDef)
				|| (this instanceof CommentRegEntryDef) || (this instanceof DynamicMultiLabelRegEntryDef);
	}

	@Override
	public String getValueForExport(String value)
	{
		try
		{
			// An exception here, before value is reset, returns the original input; one inside the
			// loop returns the text built so far.
			Map<String, String> values = getValues();
			Map<String, String> mv = MultiValueHolder.multiValueToMap(value, "label", shouldExtractValues());
			value = "";
			if (!mv.isEmpty())
			{
				for (Map.Entry<String, String> entry : mv.entrySet())
				{
					String entryValue = entry.getValue();
					// An entry whose text is an option key is replaced by that option's label;
					// other text is exported as is.
					if (entryValue != null && values != null && values.containsKey(entryValue))
					{
						entryValue = values.get(entryValue);
					}
					value += (value.isEmpty() ? "" : ((StringUtils.isBlank(getSeparator()) ? " " : getSeparator()))) + entryValue;
				}
			}
			return value;
		}
		catch (Exception e)
		{
		}

		return value;
	}

	@Override
    public boolean isLegalValue(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        // In strict mode every row value must be a key of the option map; one miss makes the whole
        // value illegal.
        if (isStrictValidation()) {
            Map<String, String> values = getValues();
            MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());
	        for (MultiValueRow multiValueRow : multiValueRows)
	        {
		        if(!values.containsKey(multiValueRow.getValue()))
		        {
			        return false;
		        }
	        }
        }
        return true;
    }

	@Override
	public boolean isValid(String value)
	{
		Map<String, String> values = getValues();
		String labelValue = ((values != null) && values.containsKey(value)) ? values.get(value) : null;
		// Passes when there is no pattern, the pattern is just "[unique]", or the value or its
		// option label fully matches the pattern with "[unique]" removed. For example,
		// "[0-9]+[unique]" tests "[0-9]+".
		return validation == null || "[unique]".equals(validation) || (value != null && Pattern.compile(validation.replace("[unique]", "")).matcher(value).matches()) ||
				(labelValue != null && Pattern.compile(validation.replace("[unique]", "")).matcher(labelValue).matches());
	}

	public String[] getRawValues(MultiValueHolder multiValueHolder)
	{
		List<String> rawValues = new ArrayList<String>();

		if(multiValueHolder != null)
		{
			MultiValueRow[] multiValueRows = multiValueHolder.getMultiValueRows();
			asRawValues(multiValueRows, rawValues);
		}

		return rawValues.toArray(new String[0]);
	}


	public String[] getRawValues(String value)
	{
		List<String> rawValues = new ArrayList<String>();
		MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());
		asRawValues(multiValueRows, rawValues);

		return rawValues.toArray(new String[0]);
	}

	/**
	 * Collects each row's getRawValue output, then its non-blank label, so both ids and display
	 * texts are included.
	 */
	private void asRawValues(MultiValueRow[] multiValueRows, List<String> rawValues)
	{
		for (MultiValueRow multiValueRow : multiValueRows)
		{
			rawValues.addAll(Arrays.asList(getRawValue(multiValueRow.getValue())));
			String label = multiValueRow.attributeValue("label");
			if(StringUtils.isNotBlank(label)) rawValues.add(label);
		}
	}

	protected String[] getRawValue(String value)
	{
		return StringUtils.isNotBlank(value) ? new String[]
			{
				value
			} : new String[0];
	}

	/**
	 * Copies settings and option sources (values, smart, db and web-service definitions) into a
	 * single-choice select field.
	 */
	public RegEntryDef toSingleChoiceFieldDef()
	{
		SelectRegEntryDef def = new SelectRegEntryDef(getName(), getTitle(), getDescription(), getPlaceholder(), isRequired(), getCss(), getValidation(),
													  getValidationMessage(), isStrictValidation(), this.restrictions);
		def.setValuesFrom(getValues());
		def.setSmartDefRef(getSmartDefRef(), userServiceContext);
		def.setDbDef(getDbDef());
		def.setWsDef(getWsDef());
		return def;
	}

	/**
	 * Looks up the request parameter named key plus attributeName and stores its first element.
	 */
	protected void findAttribute(String key, String attributeName, Map parameters, LinkedHashMap<String, String> attributes)
	{
		if (parameters.containsKey(key + attributeName))
		{
			attributes.put(attributeName, ((String[]) parameters.get(key + attributeName))[0]);
		}
	}

	/**
	 * Appends the new rows after the existing ones without removing duplicates; an empty side adds
	 * nothing.
	 */
	public String merge(String existingValue, String parameterValue)
	{
		MultiValueRow[] existingValues = StringUtils.isEmpty(existingValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
		MultiValueRow[] newValues = StringUtils.isEmpty(parameterValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(parameterValue, shouldExtractValues());
		List<MultiValueRow> merged = new ArrayList<MultiValueRow>(Arrays.asList(existingValues));
		Collections.addAll(merged, newValues);
		return MultiValueRow.asXML(merged);
	}

	/**
	 * Removes every row whose value equals valueId, which must not be null.
	 */
	public String remove(String existingValue, String valueId)
	{
		MultiValueRow[] existingValues = StringUtils.isEmpty(existingValue) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
		List<MultiValueRow> processed = new ArrayList<MultiValueRow>(Arrays.asList(existingValues));
		processed.removeIf(row -> valueId.equals(row.getValue()));
		return MultiValueRow.asXML(processed);
	}

	@Override
	public boolean isEmptyValue(String value)
	{
		// Empty when blank, a bare "<values/>", or when the parsed holder reports no content.
		return ((StringUtils.isBlank(value) || "<values/>".equals(value.trim())) || ((MultiValueHolder) getOriginalFieldValue(value)).isEmpty());
	}

	public String replaceValueRef(String fieldValue, String oldVal, String newVal) {

		MultiValueRow[] multiValueRows = StringUtils.isEmpty(fieldValue) ? new MultiValueRow[0] :  MultiValueHolder.fromStorage(fieldValue, shouldExtractValues());

		List<MultiValueRow> processed = new ArrayList<>();

		for (MultiValueRow multiValueRow : multiValueRows)
		{
			if(multiValueRow.hasAttributeValue("id"))   // rows carrying an id attribute are matched by that attribute
			{
				String fileAttachIdAttributeValue = multiValueRow.attributeValue("id");

				if(oldVal.equals(fileAttachIdAttributeValue)) {
					multiValueRow.setAttributeValue("id", newVal);
				}
			} else {

				String values = multiValueRow.getValue();

				// Tokens come from splitting the escaped value on commas, then spaces, and are
				// rejoined with commas. With old "2" and new "9", "1 2,3" becomes "1,9,3".
				String pageIds = GeneralUtils.escapeXml(values);
				if(StringUtils.isNotBlank(pageIds))
				{
					List<String> ids = new ArrayList<>();
					String[] pagesArray = pageIds.split(",");
					for (String pageId : pagesArray)
					{
						String[] pIds = pageId.split(" ");
						ids.addAll(Arrays.asList(pIds));
					}

					for (int i = 0; i < ids.size(); i++)
					{
						if (ids.get(i).equals(oldVal)) {
							ids.set(i,newVal);
						}
					}

					StringBuilder sb = new StringBuilder();
					for (String id : ids)
					{
						if(sb.length() > 0) sb.append(",");
						sb.append(id);
					}
					multiValueRow.setValue(sb.toString());
				}
			}
			processed.add(multiValueRow);
		}

		return MultiValueRow.asXML(processed);
	}

	/**
	 * Returns the first row value missing from the option map, or null when all are known or the
	 * input is blank. getValues is skipped when nothing parses.
	 */
	public String findIllegalValue(String value)
	{
		if(StringUtils.isNotBlank(value))
		{

			MultiValueRow[] multiValueRows = MultiValueHolder.getMultiValueRows(value, shouldExtractValues());

			Map<String, String> values = multiValueRows.length > 0 ? getValues() : Collections.emptyMap();
			for (MultiValueRow multiValueRow : multiValueRows)
			{
				if(!values.containsKey(multiValueRow.getValue()))
				{
					return multiValueRow.getValue();
				}
			}
		}
		return null;
	}
}
