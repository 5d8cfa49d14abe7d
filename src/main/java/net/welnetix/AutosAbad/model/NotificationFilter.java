/*
 * Serializable holder for the selection, arguments and sort order of a provider query, so one
 * screen can hand a query to another.
 */
package net.welnetix.AutosAbad.model;

import java.io.Serializable;

/**
 * Criterio de consulta de notificaciones que viaja entre pantallas.
 */
public class NotificationFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String selection;
	private String[] selectionArgs;
	private String sortOrder;

	public String getSelection()
	{
		return selection;
	}

	public void setSelection(String selection)
	{
		this.selection = selection;
	}

	public String[] getSelectionArgs()
	{
		return selectionArgs;
	}

	public void setSelectionArgs(String[] selectionArgs)
	{
		this.selectionArgs = selectionArgs;
	}

	public String getSortOrder()
	{
		return sortOrder;
	}
}
