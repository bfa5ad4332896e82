/*
 * Immutable value that ties one e-mail address to the id and name of its contact; all fields are
 * set once, in the constructor.
 */
package com.valvilor.android.edeally.model;

/**
 * One e-mail address of a phone contact.
 */
public class PhoneContact {

	private long id;
	private String name;
	private String email;

	public PhoneContact(long id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
