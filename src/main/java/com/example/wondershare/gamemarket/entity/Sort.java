/*
 * Holds four strings with plain getters and setters. Nothing is parsed, so categoryid stays text
 * and examples is a single string rather than a list.
 */
package com.example.wondershare.gamemarket.entity;

public class Sort {
	private String categoryid;
	private String categoryname;
	private String categoryicon;
	private String examples;
	public String getCategoryicon() {
		return categoryicon;
	}
	public String getCategoryid() {
		return categoryid;
	}
	public String getCategoryname() {
		return categoryname;
	}
	public String getExamples() {
		return examples;
	}
	public void setCategoryicon(String categoryicon) {
		this.categoryicon = categoryicon;
	}
	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}
	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}
	public void setExamples(String examples) {
		this.examples = examples;
	}
	@Override
	public String toString() {
		// Prints all four fields, and null ones show as the text null.
		return "Sort [categoryid=" + categoryid + ", categoryname="
				+ categoryname + ", categoryicon=" + categoryicon
				+ ", examples=" + examples + "]";
	}
	
}
