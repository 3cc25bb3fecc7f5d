/*
 * One serving option: its description, id and amount, stored as given.
 */
package com.meldavel.androidtracker.models;

public class ServingItem {

	public String description;
	public long id;
	public double amount;
	
	public ServingItem(String description, long id, double amount) {
		this.description = description;
		this.id = id;
		this.amount = amount;
	}

}
