package com.belsatro.plugin.redmine.model;

import java.util.List;

/**
 * A Redmine entity as the preference page keeps it: toString joins its fields with commas, the id
 * first and the name last, and the List constructor reads them back.
 */
public abstract class RedmineEntity {
	private final int id;
	private final String name;

	protected RedmineEntity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The name may hold commas: it is every field after the first nameIndex ones. */
	protected RedmineEntity(List<String> fields, int nameIndex) {
		// Example: fields [5, A, B] with nameIndex 1 give id 5 and the name "A,B".
		this(Integer.parseInt(fields.get(0)), String.join(",", fields.subList(nameIndex, fields.size())));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id + "," + name;
	}

	@Override
	public boolean equals(Object other) {
		// Equality needs the same class and the same toString, so RedmineProject's identifier
		// counts too.
		return other != null && other.getClass() == getClass() && other.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		// Built on toString, like equals, so equal entities hash alike.
		return toString().hashCode();
	}
}
