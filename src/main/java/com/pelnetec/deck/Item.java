package com.pelnetec.deck;

/**
 * Item holding a label, a subtitle and a value.
 */
public class Item {
	public String label;

	public String subtitle;
	

	public String value;
	
	/**
	 * is item checked
	 */
	public boolean checked = false;
	
	/**
	 * Creates an unchecked item.
	 */
	public Item(String label, String subtitle, String value) {
		this.label = label;
		this.subtitle = subtitle;
		this.value = value;
		// An item always starts unchecked; label, subtitle and value are stored as given.
		this.checked = false;
	}

	
}
