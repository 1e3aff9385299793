/*
 * Declares the storage operations for form records (RegEntry) kept against a content object and a
 * form name. The operations cover loading, finding, filtering, saving and removing records, plus
 * raw data, change sets, snapshot headers, size figures and a byte export. Most methods take the
 * page and the form name, so an implementation has to keep records separate for each page and form
 * pair. Save and remove each come as two overloads that differ only by a trailing isJiraApp flag.
 * The interface holds no state and needs no order of calls.
 */
package com.calnetor.confluence.plugins.confiforms.integrations;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

/**
 * The ConfiFormsStorage interface defines the methods for interacting with the storage for ConfiForms.
 */

public interface ConfiFormsStorage {

	/**
	 * The user is looked up by a String key, and the boolean flag changes how the lookup behaves.
	 */
	UserFromEntry loadUser(String key, boolean onlyExistedUser);

	List<RegEntry> findRecordsByUser(ContentEntityObject page, String formName, String userName);

	/**
	 * Unlike remove, which returns nothing, save returns an IFTTTEvent. It takes the rule list and
	 * field definitions with the entry and declares a broad throws Exception, so callers must
	 * handle any failure.
	 */
	IFTTTEvent save(ContentEntityObject page, ContentEntityObject spacePage, String formName, RegEntry entry, Set<String> newLinks, String versionComment, List<IFTTTRule> iftttRules, List<RegEntryDef> regDefs) throws Exception;

	/**
	 * Same parameters as the overload above plus the isJiraApp flag.
	 */
	IFTTTEvent save(ContentEntityObject page, ContentEntityObject spacePage, String formName, RegEntry entry, Set<String> newLinks, String versionComment, List<IFTTTRule> iftttRules, List<RegEntryDef> regDefs, boolean isJiraApp) throws Exception;

	void remove(ContentEntityObject page, ContentEntityObject spacePage, String formName, String id, List<RegEntryDef> regDefs, String user, List<IFTTTRule> iftttRules) throws Exception;

	/**
	 * The user is passed as a plain string here too, named remoteUser instead of user.
	 */
	void remove(ContentEntityObject page, ContentEntityObject spacePage, String formName, String id, List<RegEntryDef> regDefs, String remoteUser, List<IFTTTRule> iftttRules, boolean isJiraApp) throws Exception;

	String loadRaw(ContentEntityObject page, String formName);

	/**
	 * Returns an array of strings, whereas loadRaw returns a single String for the same page and
	 * form.
	 */
	String[] loadRawChangeSets(ContentEntityObject page, String formName);

	List<RegEntry> findAll(ContentEntityObject page, String formName);

	boolean isOwnEntry(ContentEntityObject page, String formName, RegEntry regEntry, String userName);

	RegEntry findById(ContentEntityObject page, String formName, String id);

	List<RegEntry> filter(ContentEntityObject page, String formName, List<RegEntryDef> regDefs, String filterQuery, UserServiceContext userServiceContext);

	/**
	 * Takes a list of Form2Export items, so one call can cover several forms, and returns the
	 * result as raw bytes. UnsupportedEncodingException is its only declared checked exception.
	 */
	byte[] export(List<Form2Export> forms, List<RegEntryDef> regDefs, String charset, String exportQuery, String[] fieldIDs, boolean exportComments, UserServiceContext userServiceContext, boolean isJiraApp) throws UnsupportedEncodingException;

	/**
	 * Works on a list that is already loaded instead of a page, so it can narrow the results of
	 * findAll or filter.
	 */
	List<RegEntry> filterByUser(List<RegEntry> all, String standardUserName);

	List<String> loadSnapshotHeaders(ContentEntityObject page, String formName);

	/**
	 * Also takes a list of entries instead of a page and form, and returns the size as a long.
	 */
	long calculateStorageSize(List<RegEntry> outEntries);

	long calculateChangeLogsSize(ContentEntityObject page, String formName);

	ChangeSet getChangeSet(ContentEntityObject page, String formName, String changeSetID);
}
