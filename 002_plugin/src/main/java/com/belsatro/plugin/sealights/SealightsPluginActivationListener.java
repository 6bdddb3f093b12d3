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

/**
 * When running under KRE, it reads Sealights settings from the command line, falling back to
 * stored preferences, then validates them, checks the connection and saves them.
 */
public class SealightsPluginActivationListener implements PluginActivationListener, SealightsComponent {

	private SealightsConfig sealightsConfig;

	private PluginPreference pluginStore;

	@Override
	public void afterActivation(Plugin plugin) {
		ExecutionController executionController =
				(ExecutionController) ApplicationManager.getInstance()
				.getControllerManager()
				.getController(ExecutionController.class);
		String runningMode = executionController.getRunningMode();
		System.out.println("Sealights plugin has been activated. The plugin ID is: " + plugin.getPluginId());

		// Only runtime-engine runs are checked here; other running modes skip validation entirely.
		if (runningMode.equals(ERunningMode.KRE.toString())) {
			try {
				pluginStore = getPluginStore();
				sealightsConfig = getSealightsConfig();
				boolean enabledPlugin = pluginStore.getBoolean("sealights.isSealightsEnabled", false);
				if (enabledPlugin) {
					handleValidationSealightsConfig();
					handleCheckConnectToSealights();
					// Save config after validation
					saveConfig();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Sealights error : " + e.getMessage());
				// In KRE mode, any configuration or connection failure ends the whole process with
				// exit code -1, not just this plugin.
				System.exit(-1);
			}
		}
	}

	private void handleValidationSealightsConfig() throws ValidationException {
		SealightsHelper.checkUrlIsValid(sealightsConfig.getUrl());
		SealightsHelper.checkAgentTokenIsValid(sealightsConfig.getAgentToken());
	}

	private void handleCheckConnectToSealights() throws APIException, GeneralSecurityException, IOException, URISyntaxException {
		SealightsConnector connector = new SealightsConnector(sealightsConfig.getUrl(),
				sealightsConfig.getAgentToken(),
				sealightsConfig.getLabId(),
				sealightsConfig.getTestStage(),
				sealightsConfig.getBuildSessionId(),
				sealightsConfig.getSessionTimeout(), sealightsConfig.getListenerEnabled());
		System.out.println("Sealights Connecting...");
		// The result is ignored; the call only proves the URL and token reach the server, and any
		// exception it throws ends the process.
		connector.getExecutionsStatusList();
		System.out.println("Sealights Connect Succeeded!");
	}

	/**
	 * Saved only after validation and the connection check pass, so a failed run never overwrites
	 * stored settings.
	 */
	private void saveConfig() throws ResourceException {
		pluginStore.setString("sealights.url", sealightsConfig.getUrl());
		pluginStore.setString("sealights.agentToken", sealightsConfig.getAgentToken());
		pluginStore.setString("sealights.labId", sealightsConfig.getLabId());
		pluginStore.setString("sealights.testStage", sealightsConfig.getTestStage());
		pluginStore.setString("sealights.buildSessionId", sealightsConfig.getBuildSessionId());
		pluginStore.setString("sealights.sessionTimeout", sealightsConfig.getSessionTimeout().toString());
		pluginStore.setBoolean("sealights.listenerEnabled", sealightsConfig.getListenerEnabled());
		pluginStore.save();
	}

	private SealightsConfig getSealightsConfig() throws ValidationException {
		try {
			SealightsConfig sealightsConfig = new SealightsConfig();
			for (String option : Platform.getCommandLineArgs()) {
				if (option.contains("-sealightsUrl")) {
					sealightsConfig.setUrl(option.split("=", 2)[1]);
				} else if (option.contains("-sealightsAgentToken")) {
					sealightsConfig.setAgentToken(option.split("=", 2)[1]);
				} else if (option.contains("-sealightsLabId")) {
					sealightsConfig.setLabId(option.split("=", 2)[1]);
				} else if (option.contains("-sealightsTestStage")) {
					sealightsConfig.setTestStage(option.split("=", 2)[1]);
				} else if (option.contains("-sealightsBSId")) {
					sealightsConfig.setBuildSessionId(option.split("=", 2)[1]);
				} else if (option.contains("-sealightsSessionTimeout")) {
					sealightsConfig.setSessionTimeout(Long.valueOf(option.split("=", 2)[1]));
				} else if (option.contains("-sealightsEnableListener")) {
					// The flag only needs to be present; any value it is given is ignored.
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
	 * Command-line values take priority, and each field left null is filled from the plugin store.
	 * The session timeout defaults to 14400, and a stored value that is not a number throws.
	 */
	private SealightsConfig getSealightsConfigFinal(SealightsConfig sealightsConfig) {
		if (sealightsConfig.getUrl() == null) {
			sealightsConfig.setUrl(pluginStore.getString("sealights.url", ""));
		}
		if (sealightsConfig.getAgentToken() == null) {
			sealightsConfig.setAgentToken(pluginStore.getString("sealights.agentToken", ""));
		}
		if (sealightsConfig.getLabId() == null) {
			sealightsConfig.setLabId(pluginStore.getString("sealights.labId", ""));
		}
		if (sealightsConfig.getTestStage() == null) {
			sealightsConfig.setTestStage(pluginStore.getString("sealights.testStage", ""));
		}
		if (sealightsConfig.getBuildSessionId() == null) {
			sealightsConfig.setBuildSessionId(pluginStore.getString("sealights.buildSessionId", ""));
		}
		if (sealightsConfig.getSessionTimeout() == null) {
			sealightsConfig.setSessionTimeout(Long.valueOf(pluginStore.getString("sealights.sessionTimeout", "14400")));
		}
		if (sealightsConfig.getListenerEnabled() == null) {
			sealightsConfig.setListenerEnabled(pluginStore.getBoolean("sealights.listenerEnabled", false));
		}
		return sealightsConfig;
	}
}
