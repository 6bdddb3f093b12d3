/*
 * A priority kept as id then name; the List constructor reads them back.
 */
package com.belsatro.plugin.redmine.model;

import java.util.List;

public class RedmineIssuePriority extends RedmineEntity {

	public RedmineIssuePriority(int id, String name) {
		super(id, name);
	}

	public RedmineIssuePriority(List<String> fields) {
		super(fields, 1);
	}
}
