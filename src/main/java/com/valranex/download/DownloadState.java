package com.valranex.download;

/**
 * One game download: its uid, its URL and how far it got, in percent.
 */
public class DownloadState {
	public String id;
	public String url;
	public double per = 0;

	public DownloadState(String id, String url) {
		this.id = id;
		this.url = url;
	}

	@Override
	public String toString() {
		return "DownloadState{id=" + id + ", url=" + url + ", per=" + per + "}";
	}
}
