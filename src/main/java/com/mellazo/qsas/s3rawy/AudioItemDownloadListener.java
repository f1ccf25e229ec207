/*
 * Links one AudioItem to its Audio44790 owner during a metadata download: on success the
 * ShoutcastInfo goes to owner.showTrackInfo with the item, and for error codes -1 and -3 the
 * message is stored in owner.lastBadHtml; other errors are dropped.
 */
package com.mellazo.qsas.s3rawy;

final class
	AudioItemDownloadListener
implements StreamMetadataTask.DownloadListener
{
	final Audio44790 owner;
	final AudioItem item;
	
	// ================================
	
	AudioItemDownloadListener(Audio44790 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	};
	
	// ================================

	@Override
	public final void
		onDownloaded(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	};

	// ================================

	@Override
	public final void
		onError(String message, int code)
	{
		// Keep the message for these two error codes only
		if ((code == -3) ||
			(code == -1))
		{
			owner.lastBadHtml = message;
		};
	};
};
