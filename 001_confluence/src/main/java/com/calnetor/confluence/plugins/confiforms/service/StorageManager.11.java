package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.thoughtworks.xstream.XStream;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.JiraIssueLoadingDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableDBConnector;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.CryptoTools;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {
	private UserAccessor userAccessor;
	private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;
	private ConfiFormsCacheManager confiFormsCacheManager;
	ConfiFormsAppSettingsManager confiFormsAppSettingsManager;

	private boolean fieldExists(String fieldName, List<RegEntryDef> defs) {
		for (RegEntryDef def : defs) {
			if (def.getName().equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public byte[] dumpToJSON(List<RegEntry> entries) {
		if (entries != null && !entries.isEmpty()) {
			for (int i = 0; i < entries.size(); i++) {
				RegEntry regEntry = entries.get(i);
				if (regEntry instanceof WorkingCopyRegEntry) {
					entries.set(i, ((WorkingCopyRegEntry) regEntry).toRegEntry());
				}
			}

			xStream.setMode(XStream.NO_REFERENCES);

			final String xml = this.transformToXml(entries);

			ConfiLogger.log("Dumping the XML to JSON: " + xml);

			final JSONObject resultObject = XML.toJSONObject(xml);
			if (resultObject.has("list")) {
				final JSONObject list = resultObject.getJSONObject("list");

				if (list.has("entry")) {
					final Object entryOrEntries = list.get("entry");
					if (entryOrEntries instanceof JSONObject) {
						list.remove("entry");
						list.put("entry", (new JSONArray()).put(entryOrEntries));
					}
				}
			}
			resultObject.put("total", entries.size());

			return resultObject.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			return (new JSONObject().put("list", new JSONObject().put("entry", new JSONArray())))
					.put("total", 0).toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private byte[] toIndex(
			final List<RegEntry> entries,
			final List<RegEntryDef> defs,
			final String[] fieldsInExport,
			UserServiceContext userServiceContext
	) {
		ConfiLogger.log("Exporting records (size = " + entries.size() + ") to index. Fields to export: " + (fieldsInExport == null ? "" : dumpArray(fieldsInExport)));

		final StringBuilder sb = new StringBuilder();

		for (final RegEntry entry : entries) {
			if (fieldsInExport == null || fieldsInExport.length == 0) {
				for (final RegEntryDef def : defs) {
					final String value = ValueFinder.extractValueForIndex(defs, userServiceContext, entry, def);
					if (StringUtils.isNotBlank(value)) {
						sb.append(value).append(" ");
					}
				}
			} else {
				for (final String field : fieldsInExport) {
					final FieldProperty fp = FieldProperty.create(field);
					final RegEntryDef def = RegEntryDef.findDefinition(defs, fp.getRootName());
					if (def != null) {
						if (fp.isComplex() && !(def instanceof JiraIssueLoadingDef)) {
							final String value = ValueFinder.lookupFieldValue(entry, field, def, defs, userServiceContext, true, false);
							if (StringUtils.isNotBlank(value)) {
								sb.append(value).append(" ");
							}
						} else {
							final String value = ValueFinder.extractValueForIndex(defs, userServiceContext, entry, def);
							if (StringUtils.isNotBlank(value)) {
								sb.append(value).append(" ");
							}
						}
					}
				}
			}
		}

		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private String dumpArray(String[] fieldsInExport) {
		StringBuilder sb = new StringBuilder();

		for (String s : fieldsInExport) {
			sb.append(s).append(" ");
		}

		return sb.toString().trim();
	}

	private byte[] toCSV(
			final List<RegEntry> entries,
			final List<RegEntryDef> defs,
			final String[] fieldsInExport,
			UserServiceContext userServiceContext,
			String[] columnHeaders) throws IOException {

		File csv = File.createTempFile("cforms", ".csv");
		csv.deleteOnExit();

		Writer out = null;
		try {
			out = new FileWriter(csv);

			if (!entries.isEmpty()) {
				String[] HEADERS = entries.iterator().next().asCSVHeader(defs, fieldsInExport, columnHeaders);
				CSVPrinter printer = null;
				try {
					printer = new CSVPrinter(out, CSVFormat.EXCEL);
					printer.printRecord(Arrays.asList(HEADERS));
					for (final RegEntry entry : entries) {
						printer.printRecord(entry.toCSV(defs, fieldsInExport, userServiceContext));
					}
				} finally {
					if (printer != null) {
						printer.flush();
						IOUtils.closeQuietly(printer);
					}
				}
			}
		} finally {
			if (out != null) {
				IOUtils.closeQuietly(out);
			}
		}

		try {
			return IOUtils.toByteArray(new BufferedInputStream(new FileInputStream(csv)));
		} finally {
			csv.delete();
		}
	}

	public List<RegEntry> filterByUser(List<RegEntry> entries, String username) {
		entries.removeIf(entry -> !entry.isOwnedBy(username));

		return entries;
	}

	public void removeRaw(ContentEntityObject contentObject, String formName) {
		confiFormsStorageService.removeRaw(contentObject, formName);
	}

	public int count(ContentEntityObject contentObject, String formName) {
		return confiFormsStorageService.count(contentObject, formName);
	}

	public void replaceRaw(ContentEntityObject contentObject, String formName, byte[] data) {
		List<RegEntry> entries = (List<RegEntry>) xStream.fromXML(new ByteArrayInputStream(data));
		removeRaw(contentObject, formName);
		confiFormsStorageService.save(contentObject, formName, entries);
	}

	public List<DBConfig> loadDbConfigs() {
		List<DBConfig> cachedConfigs = (List<DBConfig>) GenericRequestCacheableHelper.getObject("confiform_db_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_db_configs");
		List<DBConfig> dbConfigs;
		if (configs == null) {
			dbConfigs = new ArrayList<>();
		} else {
			dbConfigs = (List<DBConfig>) loadConfigurations(configs.toString());
		}

		dbConfigs.removeIf(dbConfig -> dbConfig == null || StringUtils.isBlank(dbConfig.getId()));

		GenericRequestCacheableHelper.put("confiform_db_configs", dbConfigs);

		return new ArrayList<>(dbConfigs);
	}

	public List<WSConfig> loadJiraFallBackWsConfigs() {
		final List<WSConfig> configs = loadWsConfigs(true);
		configs.removeIf(config -> ! config.isFallbackForJira());
		configs.removeIf(config -> ! BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));

		return configs;
	}

	public List<WSConfig> loadWsConfigs(boolean processHeaders) {
		List<WSConfig> cachedConfigs = (List<WSConfig>) GenericRequestCacheableHelper.getObject("confiform_ws_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_ws_configs");
		List<WSConfig> wsConfigs;
		if (configs == null) {
			wsConfigs = new ArrayList<>();
		} else {
			wsConfigs = (List<WSConfig>) loadConfigurations(configs.toString());
		}

		wsConfigs.removeIf(wsConfig1 -> wsConfig1 == null || StringUtils.isBlank(wsConfig1.getId()));

		for (WSConfig wsConfig : wsConfigs) {
			if (processHeaders) {
				String headers = wsConfig.getHeaders();
				if (StringUtils.isNotBlank(headers)) {
					headers = ValueFinder.processPlaceHolders(headers, "[variable.", "]", name -> {
						FieldProperty fieldProperty = FieldProperty.create(name);
						VarConfig var = findVariable(fieldProperty.getRootName());
						if (var == null || var.hasRestrictions() && MacroUtils.isRestricted(var.getRestrictions(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
							return "";
						} else {
							return var.isSecret() ? CryptoTools.decrypt(var.getVariableValue()) : var.getVariableValue();
						}
					});

					wsConfig.setHeaders(headers);
				}
			}
		}

		GenericRequestCacheableHelper.put("confiform_ws_configs", wsConfigs);

		return new ArrayList<>(wsConfigs);
	}

	public List<VarConfig> loadVarConfigs() {
		List<VarConfig> cachedConfigs = (List<VarConfig>) GenericRequestCacheableHelper.getObject("confiform_var_configs");
		if (cachedConfigs != null) return new ArrayList<>(cachedConfigs);

		Object configs = confiFormsAppSettingsManager.getValue("confiform_var_configs");
		List<VarConfig> varConfigs;
		if (configs == null) {
			varConfigs = new ArrayList<>();
		} else {
			varConfigs = (List<VarConfig>) loadConfigurations(configs.toString());
		}

		varConfigs.removeIf(varConfig -> varConfig == null || StringUtils.isBlank(varConfig.getId()));

		GenericRequestCacheableHelper.put("confiform_var_configs", varConfigs);

		return new ArrayList<>(varConfigs);
	}

	public void removeDbConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<DBConfig> configs = loadDbConfigs();
			configs.removeIf(config -> (config.getId().equals(configId) && (config.hasEditRestrictions() ? BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) : BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))));

			saveDbConfigs(configs);
		}
	}

	public void removeWsConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<WSConfig> configs = loadWsConfigs(false);
			configs.removeIf(config -> (config.getId().equals(configId) && (config.hasEditRestrictions() ? BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()) : BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))));

			saveWsConfigs(configs);
		}
	}

	public void removeVarConfig(String configId) {
		if (StringUtils.isNotBlank(configId)) {
			List<VarConfig> configs = loadVarConfigs();
			configs.removeIf(config -> (config.getId().equals(configId) && BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())));

			saveVarConfigs(configs);
		}
	}

	private Object loadConfigurations(String configsXml) {
		try {
			String decrypted = StringUtils.isNotBlank(configsXml) && JSONResult.isXml(configsXml) ? configsXml : CryptoTools.decrypt(configsXml);
			return xStream.fromXML(decrypted);
		} catch (Throwable e) {
			return xStream.fromXML(configsXml);
		}
	}

	private String serializeAndEncrypt(Object configs) {
		String encrypted = CryptoTools.encrypt(xStream.toXML(configs));
		return encrypted == null ? xStream.toXML(configs) : encrypted;
	}

	private void saveDbConfigs(List<DBConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_db_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_db_configs", configs);
	}

	private void saveWsConfigs(List<WSConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_ws_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_ws_configs", configs);

	}

	private void saveVarConfigs(List<VarConfig> configs) {
		confiFormsAppSettingsManager.setValue("confiform_var_configs", serializeAndEncrypt(configs));

		GenericRequestCacheableHelper.put("confiform_var_configs", configs);
	}

	public DBConfig loadDbConfig(String configId) {
		return loadDbConfig(configId, false);
	}

	public DBConfig loadDbConfig(String configId, boolean noPermissionsCheck) {
		if (StringUtils.isNotBlank(configId)) {
			List<DBConfig> configs = loadDbConfigs();

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (DBConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public WSConfig loadWsConfig(String configId) {
		return loadWsConfig(configId, false, true);
	}

	public WSConfig loadWsConfig(String configId, boolean processHeaders) {
		return loadWsConfig(configId, false, processHeaders);
	}

	public WSConfig loadWsConfig(String configId, boolean noPermissionsCheck, boolean processHeaders) {
		if (StringUtils.isNotBlank(configId)) {
			List<WSConfig> configs = loadWsConfigs(processHeaders);

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (WSConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public VarConfig loadVarConfig(String configId, boolean noPermissionsCheck) {
		if (StringUtils.isNotBlank(configId)) {
			List<VarConfig> configs = loadVarConfigs();

			if (!noPermissionsCheck) {
				configs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername()));
			}

			for (VarConfig config : configs) {
				if (config.getId().equals(configId)) {
					return config;
				}
			}
		}

		return null;
	}

	public void saveDbConfig(DBConfig config) {
		List<DBConfig> configs = loadDbConfigs();
		if (config.isNew()) {
			boolean nameUsed = false;
			for (DBConfig conf : configs) {
				if (GeneralUtils.unnullify(conf.getName()).equals(config.getName())) nameUsed = true;
			}

			config.setId(config.getName() == null || nameUsed ? UUID.randomUUID().toString().toLowerCase() : MacroUtils.signature(config.getName()));
			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				DBConfig storedConf = configs.get(i);

				if (storedConf.getPasswordEncoded().equals(config.getPassword())) config.setPassword(storedConf.getPassword());

				if (storedConf.getId().equals(config.getId())) {
					configs.set(i, config);
				}
			}
		}

		this.saveDbConfigs(configs);
	}

	public void saveWsConfig(WSConfig config) {
		List<WSConfig> configs = loadWsConfigs(false);
		if (config.isNew()) {
			boolean nameUsed = false;
			for (WSConfig conf : configs) {
				if (GeneralUtils.unnullify(conf.getName()).equals(config.getName())) nameUsed = true;
			}

			config.setId(config.getName() == null || nameUsed ? UUID.randomUUID().toString().toLowerCase() : MacroUtils.signature(config.getName()));
			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				WSConfig storedConf = configs.get(i);

				if (storedConf.getId().equals(config.getId())) {
					if (storedConf.getPasswordEncoded().equals(config.getPassword()))
						config.setPassword(storedConf.getPassword());

					configs.set(i, config);
				}
			}
		}

		this.saveWsConfigs(configs);
	}

	public void saveVarConfig(VarConfig config) {
		List<VarConfig> configs = loadVarConfigs();
		if (config.isNew()) {
			config.setId(UUID.randomUUID().toString().toLowerCase());

			if (config.isSecret()) {
				config.setVariableValue(CryptoTools.encrypt(config.getVariableValue()));
			}

			configs.add(config);
		} else {
			for (int i = 0; i < configs.size(); i++) {
				VarConfig storedConf = configs.get(i);

				if (storedConf != null && StringUtils.isNotBlank(storedConf.getId())) {
					if (storedConf.getId().equals(config.getId())) {
						String storedValue = GeneralUtils.unnullify(storedConf.getVariableValue());
						if (config.isSecret()) {
							if (!storedValue.equals(config.getVariableValue())) {
								config.setVariableValue(CryptoTools.encrypt(config.getVariableValue()));
							}
						}

						configs.set(i, config);
					}
				}
			}
		}

		this.saveVarConfigs(configs);
	}

	public Map<String, String> lookupValues(String dbConfigId, String sqlOrQueryId, UserServiceContext userServiceContext, RegEntry entry) {
		if (StringUtils.isNotEmpty(dbConfigId)) {
			DBConfig dbConfig = loadDbConfig(dbConfigId);

			if (dbConfig != null) {
				String sql = null;

				try {
					if (dbConfig.hasQueries()) {
						sql = dbConfig.lookupQuery(sqlOrQueryId);
					} else if (dbConfig.hasQuery()) {
						sql = dbConfig.getQuerySQL();
					} else {
						sql = sqlOrQueryId;
					}

					if (StringUtils.isNotBlank(sql)) {
						sql = ValueFinder.applyContextDataVars(sql, ValueFinder.createCopyWithExtendedContext(entry == null ? new RegEntry() : entry, userServiceContext), AuthenticatedUserThreadLocal.get(), Collections.emptyList(), false, false, userServiceContext, true);

						return RequestCacheableDBConnector.loadAsIdAndValue(dbConfig, sql, confiFormsCacheManager);
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("Could not execute query [" + sql + "] using the datasource [" + dbConfig.getName() + "]. Reason: " + e.getMessage());
				}
			} else {
				ConfiLogger.logWarn("Connection (id ='" + dbConfigId + "') was not found or is restricted to access by current user (" + AuthenticatedUserThreadLocal.getUsername() + ")");
			}
		}

		return new HashMap<>();
	}

	public List<DBResultRow> queryForRows(String dbConfigId, String sql, UserServiceContext userServiceContext) {
		return queryForRows(dbConfigId, sql, false, userServiceContext, false);
	}

	public JSONResult queryWebService(String wsConfigId, String service, UserServiceContext userServiceContext) {
		return queryWebService(wsConfigId, service, userServiceContext, null);
	}

	public JSONResult queryWebService(String wsConfigId, String service, UserServiceContext userServiceContext, RegEntry entry) {
		return queryWebService(wsConfigId, service, userServiceContext, entry, false);
	}

}
