/*
 * Collects, for one stored form entry, the reference remappings found in its fields. The data
 * action creates one for each matched entry and keeps it only if add was called, so isEmpty tells
 * whether any value changed.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.List;

public class MigrationMeta {
	
	private RegEntry entry;
	private List<MigrationMetaMap> metaData = new ArrayList<>();
	
	private MigrationMeta(RegEntry entry) {
		this.entry = entry;
	}
	
	public static MigrationMeta create(RegEntry entry) {
		return new MigrationMeta(entry);
	}

	public RegEntry getEntry() {
		return entry;
	}
	
	public List<MigrationMetaMap> getMetaData() {
		return metaData;
	}
	
	public void add(MigrationMetaMap migrationMetaMap) {
		metaData.add(migrationMetaMap);
	}

	public boolean isEmpty() {
		return metaData.isEmpty();
	}
}
