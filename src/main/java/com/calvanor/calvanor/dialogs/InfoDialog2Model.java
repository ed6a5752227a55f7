/*
 * Plain holder of the content that InfoDialog2 shows. Every field starts null or false and is set
 * through setters; InfoDialog2 reads fullScreenUrl to choose between the web view and the card
 * layout, and needs both url and urlLabel for an action button link.
 */
package com.calvanor.calvanor.dialogs;

public class InfoDialog2Model {
	private String imageUrl;
	private String heading;
	private String message;
	private String subText;
	private String url;
	/**
	 * When true, InfoDialog2 shows only the page at url and ignores the other text fields.
	 */
	private boolean fullScreenUrl;
	private String urlLabel;

	public String getHeading() {
		return heading;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMessage() {
		return message;
	}

	public String getSubText() {
		return subText;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFullScreenUrl() {
		return fullScreenUrl;
	}

	public String getUrlLabel() {
		return urlLabel;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Setter for fullScreenUrl, read back through isFullScreenUrl.
	 */
	public void setIsFullScreenUrl(boolean fullScreenUrl) {
		this.fullScreenUrl = fullScreenUrl;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUrlLabel(String urlLabel) {
		this.urlLabel = urlLabel;
	}
}
