/*
 * Serializable holder for one comment: its id, creation time, author email, username and message,
 * all kept as strings exactly as set, with no checks.
 */
package com.velveza.aifoto.beans;

import java.io.Serializable;

public class ItemComment implements Serializable {
	/**
	 * The fixed id keeps earlier serialized comments readable after compatible class changes.
	 * Changing it makes those instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3409517582064263581L;
	String commentId;
	String createTime;
	String email;
	String message;
	String username;

	public void setCommentId(String commentId) { this.commentId = commentId; }
	public String getCommentId() { return commentId; }
	public void setCreateTime(String createTime) { this.createTime = createTime; }
	public String getCreateTime() { return createTime; }
	public void setEmail(String email) { this.email = email; }
	public String getEmail() { return email; }
	public void setMessage(String message) { this.message = message; }
	public String getMessage() { return message; }
	public void setUsername(String username) { this.username = username; }
	public String getUsername() { return username; }
}
