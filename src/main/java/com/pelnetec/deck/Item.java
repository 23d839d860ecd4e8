package com.pelnetec.deck;

/**
 * A card: label is its colour ("r" or "b"), subtitle its suit (h, s, d or c, and "1" on a joker)
 * and value its rank (a, 2 to 10, j, q or k, and "z" on a joker). label + value + subtitle names
 * its drawable.
 */
public class Item {
	public String label;

	public String subtitle;
	

	public String value;
	
	/**
	 * Set while the card counts as a joker.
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
