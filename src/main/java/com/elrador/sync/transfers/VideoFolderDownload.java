/*
 * Downloads one VideoNode through a single DownloadVideoFolderTask. It is saved as a map with type
 * "video_download", fileId and serverId, and restored by looking up the node again. The tag,
 * friendly name and UI item come from the video, not from the base file, which these constructors
 * leave null.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.file.VideoNode;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.files.DownloadVideoFolderTask;
import com.elrador.utils.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VideoFolderDownload extends UserTransfer {

	/**
	 * Null right after the constructor call in createFromItemData; loadItemData sets it before
	 * that transfer is returned.
	 */
	private VideoNode mVideo;

	public VideoFolderDownload(VideoNode video, SyncTaskListener listener) {
		super(listener);
		mVideo = video;
	}

	public VideoNode getVideo() {
		return mVideo;
	}

	@Override
	public String getTag() {
		// Example: file id 42 with an empty or null server id gives "Type=video_download, Video=(,
		// 42)".
		return String.format("Type=%s, Video=(%s, %s)", "video_download", 
												        StringUtils.isEmpty(getVideo().getServerId()) ? "" : getVideo().getServerId(), 
												        getVideo().getFileId());
	}
	
	@Override
	public String getFriendlyName() {
        return mVideo.getFileName();
    }
	
	@Override
	public List<SyncTask> getTransferTasks() {
        // Built once and reused. The alt-storage flag is read only at build time, so changing it
        // later has no effect until reset clears the task.
        if (getMainTask() == null) {
			setMainTask(new DownloadVideoFolderTask(mVideo, shouldUseAltExternalStorage(), false, false));
		}
		return Arrays.asList((SyncTask)getMainTask());
	}

	@Override
	public Map<String, Object> getItemData() {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("type", "video_download");
		item.put("fileId", getVideo().getFileId());
		item.put("serverId", getVideo().getServerId());

		return item;
	}

	@Override
	protected boolean loadItemData(Map<String, Object> item) {
		boolean loaded = false;

		// A missing fileId defaults to 0, but serverId is required. Returning false makes
		// createFromItemData drop the transfer.
		long fileId = APIHelper.getLongValue(item, "fileId", 0L);
		String serverId = APIHelper.getValue(item, "serverId", null);

		if (serverId != null) {
			VideoNode video = VideoNode.getByFileId(fileId, serverId);
			if (video != null) {
				mVideo = video;
				loaded = true;
			}
		}

		return loaded;
	}

	@Override
	public ZumoTransferItem toZumoTransferItem() {
		ZumoTransferItem item = super.toZumoTransferItem();
		item.setDownload(true);
		item.setVideo(mVideo.asZumoVideo());
		return item;
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		// The base hash uses the file, which these constructors leave null. Unless setFile is
		// called, hashing and equality in practice depend on mVideo alone.
		int result = super.hashCode();
		result = prime * result + ((mVideo == null) ? 0 : mVideo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		VideoFolderDownload other = (VideoFolderDownload) obj;
		if (mVideo == null) {
			if (other.mVideo != null)
				return false;
		} else if (!mVideo.equals(other.mVideo))
			return false;
		return true;
	}
}
