package com.belsatro.plugin.redmine.model;

import java.util.List;

/**
 * A project member, kept by user id and name.
 */
public class RedmineMembership extends RedmineEntity {

	public RedmineMembership(int userId, String userName) {
		super(userId, userName);
	}

	public RedmineMembership(List<String> fields) {
		super(fields, 1);
	}

	/**
	 * The id held here is the user id given to the constructor.
	 */
	public int getUserID() {
		return getId();
	}
}
