/*
 * Mutable bean holding one set of connection settings: base URL, agent token, lab id, test stage,
 * build session id, session timeout and listener switch. Every field starts null, and no setter
 * validates or defaults its value.
 */
package com.belsatro.plugin.sealights;

public class SealightsConfig {

	private String url;
	private String agentToken;
	private String labId;
	private String testStage;
	private String buildSessionId;
	/**
	 * Boxed value, so it stays null until set and the stored value (or 14400) can fill it.
	 */
	private Long sessionTimeout;
    /**
     * Boxed, so getListenerEnabled() returns null when unset; unboxing that into a boolean throws
     * NullPointerException.
     */
    private Boolean listenerEnabled;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAgentToken() {
		return agentToken;
	}

	public void setAgentToken(String agentToken) {
		this.agentToken = agentToken;
	}

	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}
	public String getTestStage() {
		return testStage;
	}

	public void setTestStage(String testStage) {
		this.testStage = testStage;
	}


	public String getBuildSessionId() {
		return buildSessionId;
	}

	public void setBuildSessionId(String buildSessionId) {
		this.buildSessionId = buildSessionId;
	}

	public Long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(Long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

    public Boolean getListenerEnabled() {
        return listenerEnabled;
    }

    public void setListenerEnabled(Boolean listenerEnabled) {
        this.listenerEnabled = listenerEnabled;
    }
}
