/*
 * Argument flag names, each starting with a dash, for the URL, agent token, lab, test stage, build
 * session id, session timeout and listener switch.
 */
package com.belsatro.plugin.sealights;

public interface SealightsArguments {
	String ARG_SEALIGHTS_URL = "-sealightsUrl";
	String ARG_SEALIGHTS_AGENT_TOKEN = "-sealightsAgentToken";
	String ARG_SEALIGHTS_LAB_ID = "-sealightsLabId";
	String ARG_SEALIGHTS_TEST_STAGE = "-sealightsTestStage";
	String ARG_SEALIGHTS_BUILD_SESSION_ID = "-sealightsBSId";
	String ARG_SEALIGHTS_SESSION_TIMEOUT = "-sealightsSessionTimeout";

    String ARG_SEALIGHTS_ENABLE_LISTENER = "-sealightsEnableListener";
}
