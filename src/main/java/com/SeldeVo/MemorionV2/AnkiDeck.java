/*
 * Holds a deck's id, name and description, read from a JSON object or given directly; tabs in a
 * JSON name become spaces.
 */
package com.SeldeVo.MemorionV2;

import org.json.JSONException;
import org.json.JSONObject;

class AnkiDeck              //  maps to decks
{
	public AnkiDeck(JSONObject json)
	{
		try
		{
			id = json.getLong("id");
			name = json.getString("name").replace("\t", " ");
			desc = json.getString("desc");
		}
		catch(JSONException jsonEx)
		{
			// On a missing key the JSON is logged with an indent of three before the exception is
			// handled, so fields after the failing key stay null or zero.
			if(json != null) try { Tools.logProg(json.toString(3)); } catch(JSONException e) {}
			Tools.handleException(jsonEx);
		}
	}
	long id;   //Deck ID
	String name; //Name of deck
	String desc; //Deck description
	public AnkiDeck(long id, String name, String desc)
	{
		this.id = id;
		this.name = name;
		this.desc = desc;
	}
}
