/*
 * A project kept as id, identifier and name, for example "7,plugin-test,Plugin Test". toString
 * writes all three so that the List constructor, whose name starts at the third field, reads its
 * own output back.
 */
package com.belsatro.plugin.redmine.model;

import java.util.List;

/**
 * A project, kept by id, identifier and name.
 */
public class RedmineProject extends RedmineEntity {
	private final String identifier;

	public RedmineProject(int id, String identifier, String name) {
		super(id, name);
		this.identifier = identifier;
	}

	public RedmineProject(List<String> fields) {
		super(fields, 2);
		this.identifier = fields.get(1);
	}

	@Override
	public String toString() {
		return getId() + "," + identifier + "," + getName();
	}
}
