/*
 * An issue status kept as id then name; the fields after the id form the name.
 */
package com.belsatro.plugin.redmine.model;

import java.util.List;

public class RedmineIssueStatus extends RedmineEntity {

	public RedmineIssueStatus(int id, String name) {
		super(id, name);
	}

	public RedmineIssueStatus(List<String> fields) {
		super(fields, 1);
	}
}
