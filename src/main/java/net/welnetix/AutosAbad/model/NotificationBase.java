/*
 * Fields every notification shares: an id kept as text, a title, and start and end dates in
 * milliseconds. The class is Serializable so a notification can travel in an Intent extra, which
 * is how DetailNotificationActivity receives one.
 */
package net.welnetix.AutosAbad.model;

import java.io.Serializable;

/**
 * Datos comunes de una notificacion. Las fechas se guardan en milisegundos.
 */
public class NotificationBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum DATE_FORMAT
	{
		MILISECONDS
	}

	protected String _id;
	protected String title;
	protected long start_date;
	protected long end_date;

	public String get_id()
	{
		return _id;
	}

	public String getTitle()
	{
		return title;
	}

	public long getStartDate()
	{
		return start_date;
	}

	public void setStartDate(long startDate)
	{
		start_date = startDate;
	}

	/**
	 * @return the end date as a Long in the requested format.
	 */
	public Object getEndDate(DATE_FORMAT format)
	{
		return Long.valueOf(end_date);
	}

	public void setEndDate(long endDate)
	{
		end_date = endDate;
	}
}
