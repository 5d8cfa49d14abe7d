/*
 * Holds the text of a tweet as an IWallPost for the Twitter button to publish.
 */
package net.welnetix.AutosAbad.model;

import net.welnetix.AutosAbad.customcontrols.IWallPost;

/**
 * Texto de un tweet.
 */
public class TwitterWallPost implements IWallPost
{
	private String tweetMessage;

	public TwitterWallPost(String tweetMessage)
	{
		this.tweetMessage = tweetMessage;
	}

	public String getTweetMessage()
	{
		return tweetMessage;
	}
}
