/*
 * Two-value enum naming the running modes KRE and IDE.
 */
package com.belsatro.plugin.sealights;

public enum ERunningMode {
	KRE, IDE
}
