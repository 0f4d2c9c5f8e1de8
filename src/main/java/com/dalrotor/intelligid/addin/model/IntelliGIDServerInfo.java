package com.dalrotor.intelligid.addin.model;

/**
 * Base URL, prefixed to every service URL, and the user name sent as username in each user
 * request.
 */
public class IntelliGIDServerInfo {

	private String intelligidUrl;
	private String user;

	/**
	 * @return the intelligidUrl
	 */
	public String getIntelligidUrl() {
		return intelligidUrl;
	}

	/**
	 * @param intelligidUrl the intelligidUrl to set
	 */
	public void setIntelligidUrl(String intelligidUrl) {
		this.intelligidUrl = intelligidUrl;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

}
