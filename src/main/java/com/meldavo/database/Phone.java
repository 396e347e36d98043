package com.meldavo.database;

import java.util.Vector;

/** A phone number of a contact, stored as "number;type" entries separated by commas. */
public class Phone
{
	private String number;
	private String type;

	public Phone()
	{
		number = "";
		type = "";
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/** Null for null or empty input; an entry without ";" keeps an empty type. */
	public static Vector<Phone> getPhoneVector(String device)
	{
		// A null result, not an empty vector, signals no phones. Input of only "," splits into
		// nothing and gives an empty vector.
		if (device == null || device.length() == 0)
		{
			return null;
		}
		Vector<Phone> phoneVector = new Vector<Phone>();
		// "123;work,456" gives two phones, the second with type "".
		for (String el : device.split(","))
		{
			Phone phone = new Phone();
			String[] parts = el.split(";");
			phone.setNumber(parts[0]);
			if (parts.length > 1)
			{
				phone.setType(parts[1]);
			}
			phoneVector.add(phone);
		}
		return phoneVector;
	}
}
