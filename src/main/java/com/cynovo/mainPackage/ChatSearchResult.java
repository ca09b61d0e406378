/*
 * Holds an array of names and an array of int types, stored as given.
 */
package com.cynovo.mainPackage;

class ChatSearchResult{
	String[] names;
	int[] types;
	public ChatSearchResult(String[] s, int[] t){
		names=s;
		types=t;
	}
}
