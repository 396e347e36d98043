package com.meldavo.database;

import java.util.Vector;

public class Email
{
	/**
	 * temp is never assigned, so getTemp always returns null.
	 */
	private String temp;
	private String address;
	private String type;
	
	public Email()
	{
		address = "";
		type = "";
	}
	public String getTemp()
	{
		return temp;
	}

	public String getAddress()
	{
		return address;
	}
	public void setAddress(String email)
	{
		this.address=email;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}


	public static Vector<Email> getEmailVector(String device)
	{

		Vector<Email> emailvector = null;

		// A null or empty input returns null, not an empty vector, so callers must check for null.
		if( device == null || device.length()==0)
		{
			return null;
		}

		String[] entries = device.split(",");
		emailvector = new Vector<Email>();

		for( String el : entries )
		{
			Email email = new Email();
			try
			{

				// An entry without ';' makes parts[1] throw. The exception is logged, and the
				// Email is still added with its address set and the type left empty.
				String[] parts = el.split(";");

				email.setAddress(parts[0]);
				email.setType(parts[1]);

			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			emailvector.add(email);
		}
		
		return emailvector;
	}

}
