/*
 * One place of a notification: row id, address, city, country and coordinates. fromCursor reads a
 * row of the locations table by column name, and Notification.saveMedia writes the same columns
 * back. It is Serializable so it can travel with a serialized Notification.
 */
package net.welnetix.AutosAbad.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Ubicacion de un anuncio: direccion y coordenadas para el mapa.
 */
public class NotificationLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long _id;
	private String address;
	private String city;
	private String country;
	private double latitude;
	private double longitude;

	public static NotificationLocation fromCursor(Cursor cursor)
	{
		NotificationLocation location = new NotificationLocation();
		// Every column read here must be in the cursor; showLocations queries with a null
		// projection, which returns them all.
		location._id = cursor.getLong(cursor.getColumnIndex("_id"));
		location.address = cursor.getString(cursor.getColumnIndex("address"));
		location.city = cursor.getString(cursor.getColumnIndex("city"));
		location.country = cursor.getString(cursor.getColumnIndex("country"));
		location.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		location.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		return location;
	}

	public long get_id()
	{
		return _id;
	}

	public String getAddress()
	{
		return address;
	}

	public String getCity()
	{
		return city;
	}

	public String getCountry()
	{
		return country;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
