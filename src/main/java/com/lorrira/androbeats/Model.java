/*
 * Holds one row of a list for the adapter, with a constructor for each row kind that sets the
 * matching flag: group header, image, progress bar, description, or a plain item with icon, title
 * and end icon. Apart from isGroupHeader, which also has a setter, the flags are set only by
 * constructors, and the adapter reads them to pick a layout.
 */
package com.lorrira.androbeats;

public class Model {
	private String title;
	private int icon;
	private int endIcon;
	private int image;
	private String titleProgress;
	private int progress;
	/**
	 * All flags default to false, so a plain item built by the three-argument icon constructor has
	 * none set.
	 */
	private boolean isGroupHeader = false;
	private boolean isProgress = false;
	private boolean isImage = false;
	private boolean isDesc = false;
	private int maxProgress;
	public int getIcon() {
		return icon;
	}
	
	public int getMaxProgress(){
		return maxProgress;
	}
	
	public void setMaxProgress(int maxProgress){
		this.maxProgress = maxProgress;
	}
	
	public String getTitleProgress() {
		return titleProgress;
	}
	public void setTitleProgress(String titleProgress){
		this.titleProgress = titleProgress;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress){
		this.progress = progress;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the endIcon
	 */
	public int getEndIcon() {
		return endIcon;
	}
	
	public int getImage() {
		return image;
	}
	/**
	 * @param endIcon the endIcon to set
	 */
	public void setEndIcon(int endIcon) {
		this.endIcon = endIcon;
	}

	/**
	 * @return the isGroupHeader
	 */
	public boolean isGroupHeader() {
		return isGroupHeader;
	}
	
	public boolean isImage() {
		return isImage;
	}
	
	public boolean isProgress() {
		return isProgress;
	}
	/**
	 * @param isGroupHeader the isGroupHeader to set
	 */
	public void setGroupHeader(boolean isGroupHeader) {
		this.isGroupHeader = isGroupHeader;
	}

	public boolean isDesc() {
		return isDesc;
	}

	public Model(String title) {
		// Delegates to the plain-item constructor with -1 for both icons and then marks the row as
		// a header, so a header's icon fields hold -1.
		this(-1, title, -1);
		isGroupHeader = true;
	}

	/**
	 * Only the image fields are set, and the title stays null.
	 */
	public Model(int image) {
		this.image = image;
		isImage = true;
	}

	/**
	 * progress and maxProgress feed a ProgressBar; for example, 30 and 120 fill a quarter of the
	 * bar.
	 */
	public Model(String titleProgress, int progress, int maxProgress) {
		this.progress = progress;
		this.titleProgress = titleProgress;		
		this.maxProgress = maxProgress;
		isProgress = true;
	}

	public Model(int icon, String title, int endIcon) {
		this.icon = icon;
		this.title = title;
		this.endIcon = endIcon;
	}

	/**
	 * Takes the same first two arguments as the three-argument constructor but marks the row as a
	 * description row, leaving endIcon at 0.
	 */
	public Model(int icon, String title) {
		this.icon = icon;
		this.title = title;
		isDesc = true;
	}
}
