/*
 * Key names under which the settings live in the plugin preference store, plus the plugin and
 * preference-page ids; the connector and the dynamic test suites read these keys.
 */
package com.belsatro.plugin.sealights;

public interface SealightsContains {
	String PLUGIN_ID = "com.katlon.plugin.katalon-studio-sealights-plugin";

	String PREF_PAGE_ID = "com.belsatro.plugin.sealights.SealightsPluginPreferencePage";

	/**
	 * When false or absent, query() returns an empty test case list.
	 */
	String PREF_SEALIGHTS_ENABLED = "sealights.isSealightsEnabled";

	String PREF_SEALIGHTS_URL = "sealights.url";
	String PREF_SEALIGHTS_AGENT_TOKEN = "sealights.agentToken";
	String PREF_SEALIGHTS_LAB_ID = "sealights.labId";
	String PREF_SEALIGHTS_TEST_STAGE = "sealights.testStage";
	String PREF_SEALIGHTS_BUILD_SESSION_ID = "sealights.buildSessionId";
	String PREF_SEALIGHTS_SESSION_TIMEOUT = "sealights.sessionTimeout";
	String PREF_SEALIGHTS_TEST_SESSION_ID = "sealights.testSessionId";

	String PREF_SEALIGHTS_LISTENER_ENABLED = "sealights.listenerEnabled";

}
