/*
 * Reads the user macro definitions that Confluence stores in Bandana under the global context key
 * "atlassian.confluence.user.macros" and returns them as a String-keyed map of UserMacroConfig.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserMacroLibraryManager {


	private final BandanaManager bandanaManager;
	
	
	
	@Autowired
	public UserMacroLibraryManager(@ComponentImport BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	/**
	 * When nothing is stored, a new empty HashMap is returned, so callers never receive null. A
	 * stored value is cast unchecked, without verifying its type.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, UserMacroConfig> getUserMacros() {
		Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), "atlassian.confluence.user.macros");
		return value == null ? new HashMap<String, UserMacroConfig>() : (Map<String, UserMacroConfig>) value;
	}

}
