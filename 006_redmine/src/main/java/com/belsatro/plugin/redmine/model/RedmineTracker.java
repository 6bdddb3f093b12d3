/*
 * A tracker kept as "id,name"; for example, "1,Bug" gives id 1 and name Bug.
 */
package com.belsatro.plugin.redmine.model;

import java.util.List;

public class RedmineTracker extends RedmineEntity {

	public RedmineTracker(int id, String name) {
		super(id, name);
	}

	public RedmineTracker(List<String> fields) {
		super(fields, 1);
	}
}
