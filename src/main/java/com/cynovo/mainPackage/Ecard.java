/*
 * Pairs an e-card id with the image path that EcardsAdapter loads.
 */
package com.cynovo.mainPackage;

public class Ecard {
	int card_id;
	String path;
	public Ecard(int card_idp, String pathp)
	{
		path = pathp;
		card_id = card_idp;
	}
}
