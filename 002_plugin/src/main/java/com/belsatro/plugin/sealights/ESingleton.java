/*
 * Enum singleton holding one untyped object any caller may get or replace.
 */
package com.belsatro.plugin.sealights;

public enum ESingleton {
	INSTANCE;

	Object instance;

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}
}
