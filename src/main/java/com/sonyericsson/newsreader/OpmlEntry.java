package com.sonyericsson.newsreader;

/**
 * One row of the import list: a folder or a feed read from an OPML outline.
 */
public final class OpmlEntry {
	public int id;
	public String title;
	public String url;
	/**
	 * Folder rows and the feeds inside them share this number; a feed outside any folder has 0 and
	 * standalone set.
	 */
	public int group;
	public boolean isGroup;
	public boolean standalone;
	public boolean checked;
	public boolean expanded;
	public boolean partial;

	public OpmlEntry(int id, String title, String url, int group, boolean isGroup,
			boolean standalone, boolean checked, boolean expanded, boolean partial) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.group = group;
		this.isGroup = isGroup;
		this.standalone = standalone;
		this.checked = checked;
		this.expanded = expanded;
		this.partial = partial;
	}
}
