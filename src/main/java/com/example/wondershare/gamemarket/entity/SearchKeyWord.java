/*
 * Pairs an id with a lable, both plain strings set and read without checks; toString prints both.
 */
package com.example.wondershare.gamemarket.entity;

public class SearchKeyWord {

	private String id;
	private String lable;
	public String getId() {
		return id;
	}
	public String getLable() {
		return lable;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	@Override
	public String toString() {
		return "SearchKeyWord [id=" + id + ", lable=" + lable + "]";
	}
	
}
