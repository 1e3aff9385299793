/*
 * Administrative action that reports storage usage for every form macro found on pages of one
 * space, or of all spaces when spaceKey is '*'. It reuses the parent's page search and macro scan
 * and hands each page and form name to a callback. The callback asks the storage manager for an
 * analysis, appends an escaped line to readyHtml and adds the report's V1 size to a running total.
 * The total is appended after the scan ends; users without administrative access get only a denial
 * message.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.datastorage;

import com.atlassian.confluence.pages.Page;
import com.calnetor.confluence.plugins.confiforms.service.storage.StorageReport;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The Action for analyze storage manager
 */
@SuppressWarnings("unused")
public class AnalyzeStorageAction extends AutoMigrationAction
{
	@Override
	public String execute() throws Exception
	{
		if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor))
		{
			if (StringUtils.isBlank(spaceKey))
			{
				readyHtml = "'spaceKey' parameter is missing, but required. To report on all the spaces use * as spaceKey";
				return SUCCESS;
			}
			if ("*".equals(spaceKey))
			{
				// Null makes searchAndReport drop the spacekey clause, so every space is searched.
				spaceKey = null;
			}
			// A one-element array is used because the anonymous callback can only capture
			// effectively final locals but must still add to the total.
			final long[] totalBytes = {0};
			// searchAndReport first replaces readyHtml with the found-pages header, and the
			// callback then appends one line per form.
			searchAndReport(new OnFormFoundCallback()
			{
				@Override
				public void execute(Page page, String formName)
				{
					final StorageReport report = storageManager.analyzeStorage(formName, page);
					ConfiLogger.log("Storage report generated for form '" + formName + "' on page with id = '" + page.getId());
					readyHtml += "<br/>Storage report for form '" + GeneralUtils.xssSafe(formName) + "' on page with id = '" + page.getId() + "': " + GeneralUtils.xssSafe(report.toString());
					totalBytes[0] += report.getV1StorageSize();
				}
			});
			readyHtml += "<br/><br/>Total size on un-migrated data (in V1 legacy storage format): " + totalBytes[0] + " bytes";
		}
		else
		{
			readyHtml = "Permissions denied";
		}
		return SUCCESS;
	}

	@Override
	String getSubActionName()
	{
		return "analyze";
	}
}
