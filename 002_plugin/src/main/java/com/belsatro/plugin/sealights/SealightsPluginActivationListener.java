/*
 * After plugin activation in KRE running mode, builds the settings from command-line arguments and
 * falls back to stored preferences for each missing value. When the stored enabled flag is true,
 * it validates the URL and agent token, checks that the server can be reached, and only then saves
 * the merged settings. The pluginStore field must be set before the settings are built, because
 * the fallbacks read from it. Any failure on this path prints the error and ends the process.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.Plugin;
import com.belsatro.platform.api.controller.ExecutionController;
import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.extension.PluginActivationListener;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.restclient.APIException;
import com.belsatro.plugin.restclient.ValidationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.eclipse.core.runtime.Platform;

public class SealightsPluginActivationListener implements PluginActivationListener, SealightsComponent {

	private SealightsConfig sealightsConfig;

	private PluginPreference pluginStore;

	@Override
	public void afterActivation(Plugin plugin) {
		ExecutionController executionController =
				ApplicationManager.getInstance()
				.getControllerManager()
				.getController(ExecutionController.class);
		String runningMode = executionController.getRunningMode();
		System.out.println("Sealights plugin has been activated. The plugin ID is: " + plugin.getPluginId());

		// In any other running mode nothing is read or checked beyond the activation log line.
		if (runningMode.equals(ERunningMode.KRE.toString())) {
			try {
				// Assigned first because getSealightsConfigFinal reads stored values through this
				// field.
				pluginStore = getPluginStore();
				sealightsConfig = getSealightsConfig();
				// The enabled flag comes only from stored preferences; no command-line argument
				// sets it.
				boolean enabledPlugin = pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, false);
				if (enabledPlugin) {
					handleValidationSealightsConfig();
					handleCheckConnectToSealights();
					// Save config after validation
					saveConfig();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Sealights error : " + e.getMessage());
				// Exits with status -1, stopping the whole run instead of letting tests run
				// without reporting.
				System.exit(-1);
			}
		}
	}

	private void handleValidationSealightsConfig() throws ValidationException {
		// URL is checked before the token; the session timeout is not checked here.
		SealightsHelper.checkUrlIsValid(sealightsConfig.getUrl());
		SealightsHelper.checkAgentTokenIsValid(sealightsConfig.getAgentToken());
	}

	private void handleCheckConnectToSealights() throws APIException, GeneralSecurityException, IOException, URISyntaxException {
		// Builds a new connector from the merged settings instead of using
		// SealightsConnector.getInstance(), so the check uses the values that are about to be
		// saved.
		SealightsConnector connector = new SealightsConnector(sealightsConfig.getUrl(),
				sealightsConfig.getAgentToken(),
				sealightsConfig.getLabId(),
				sealightsConfig.getTestStage(),
				sealightsConfig.getBuildSessionId(),
				sealightsConfig.getSessionTimeout(), sealightsConfig.getListenerEnabled());
		System.out.println("Sealights Connecting...");
		// The returned list is ignored; only whether the call throws matters.
		connector.getExecutionsStatusList();
		System.out.println("Sealights Connect Succeeded!");
	}

	/**
	 * Saved only after validation and the connection check pass, so a failed run never overwrites
	 * stored settings.
	 */
	private void saveConfig() throws ResourceException {
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_URL, sealightsConfig.getUrl());
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, sealightsConfig.getAgentToken());
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_LAB_ID, sealightsConfig.getLabId());
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, sealightsConfig.getTestStage());
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, sealightsConfig.getBuildSessionId());
		// getSessionTimeout is never null here, because getSealightsConfigFinal fills it before
		// this runs.
		pluginStore.setString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, sealightsConfig.getSessionTimeout().toString());
		pluginStore.setBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, sealightsConfig.getListenerEnabled());
		pluginStore.save();
	}

	private SealightsConfig getSealightsConfig() throws ValidationException {
		try {
			SealightsConfig sealightsConfig = new SealightsConfig();
			// Matching uses contains, so an argument containing the text of two keys takes the
			// first branch in this order. The value keeps everything after the first "=", so
			// "key=a=b" yields "a=b". An argument without "=" or a non-numeric timeout throws, and
			// either becomes a ValidationException.
			for (String option : Platform.getCommandLineArgs()) {
				if (option.contains(SealightsArguments.ARG_SEALIGHTS_URL)) {
					sealightsConfig.setUrl(option.split("=", 2)[1]);
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_AGENT_TOKEN)) {
					sealightsConfig.setAgentToken(option.split("=", 2)[1]);
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_LAB_ID)) {
					sealightsConfig.setLabId(option.split("=", 2)[1]);
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_TEST_STAGE)) {
					sealightsConfig.setTestStage(option.split("=", 2)[1]);
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_BUILD_SESSION_ID)) {
					sealightsConfig.setBuildSessionId(option.split("=", 2)[1]);
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_SESSION_TIMEOUT)) {
					sealightsConfig.setSessionTimeout(Long.valueOf(option.split("=", 2)[1]));
				} else if (option.contains(SealightsArguments.ARG_SEALIGHTS_ENABLE_LISTENER)) {
					// The listener flag is set by the argument's presence alone; any value after
					// it is ignored.
					sealightsConfig.setListenerEnabled(true);
				}
			}
			return getSealightsConfigFinal(sealightsConfig);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new ValidationException("Syntax error!");
		}
	}

	/**
	 * Command-line values win; only nulls are filled from stored preferences. The defaults are ""
	 * for strings, 14400 for the timeout and false for the listener flag.
	 */
	private SealightsConfig getSealightsConfigFinal(SealightsConfig sealightsConfig) {
		if (sealightsConfig.getUrl() == null) {
			sealightsConfig.setUrl(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_URL, ""));
		}
		if (sealightsConfig.getAgentToken() == null) {
			sealightsConfig.setAgentToken(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, ""));
		}
		if (sealightsConfig.getLabId() == null) {
			sealightsConfig.setLabId(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_LAB_ID, ""));
		}
		if (sealightsConfig.getTestStage() == null) {
			sealightsConfig.setTestStage(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, ""));
		}
		if (sealightsConfig.getBuildSessionId() == null) {
			sealightsConfig.setBuildSessionId(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, ""));
		}
		if (sealightsConfig.getSessionTimeout() == null) {
			// A stored non-numeric timeout throws NumberFormatException, which getSealightsConfig
			// turns into a ValidationException.
			sealightsConfig.setSessionTimeout(Long.valueOf(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, "14400")));
		}
		if (sealightsConfig.getListenerEnabled() == null) {
			sealightsConfig.setListenerEnabled(pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, false));
		}
		return sealightsConfig;
	}
}
