/*
 * Holds the title, subtitle, description, picture URL and link of a post, all set once in the
 * constructor. It implements IWallPost so it can be given to the wall publishing button.
 * DetailNotificationActivity builds one from a notification when its Facebook button is tapped.
 */
package net.welnetix.AutosAbad.model;

import net.welnetix.AutosAbad.customcontrols.IWallPost;

/**
 * Datos de una publicacion en el muro de Facebook.
 */
public class FacebookWallPost implements IWallPost
{
	private String titleInfo;
	private String subtitleInfo;
	private String descriptionInfo;
	private String urlMainPictureInfo;
	private String linkInfo;

	public FacebookWallPost(String titleInfo, String subtitleInfo, String descriptionInfo, String urlMainPictureInfo, String linkInfo)
	{
		this.titleInfo = titleInfo;
		this.subtitleInfo = subtitleInfo;
		this.descriptionInfo = descriptionInfo;
		this.urlMainPictureInfo = urlMainPictureInfo;
		this.linkInfo = linkInfo;
	}

	public String getTitleInfo()
	{
		return titleInfo;
	}

	public String getSubtitleInfo()
	{
		return subtitleInfo;
	}

	public String getDescriptionInfo()
	{
		return descriptionInfo;
	}

	public String getURLMainPictureInfo()
	{
		return urlMainPictureInfo;
	}

	public String getLinkInfo()
	{
		return linkInfo;
	}
}
