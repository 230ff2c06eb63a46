/*
 * Holds one app listing as a plain bean. Every field is a String except image, which is a list of
 * strings, and each is set and read through its own setter and getter with no parsing or checking,
 * so any field may be null until set. Only getDeadline shapes its value on read, keeping the part
 * before the first run of spaces; every other getter returns exactly what was stored. toString
 * gives a one-line text of most fields, and the class is Serializable, so a whole listing can be
 * written out and read back as one object.
 */
package com.example.wondershare.gamemarket.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serialization works because each field is a String or an ArrayList of String. A new field of
 * another type must itself be Serializable or be marked transient, or writing an object where that
 * field is non-null will throw NotSerializableException.
 */
public class App implements Serializable{
	private String id;
	private String name;
	private String icon;
	/**
	 * Stored and returned by reference: setImage keeps the caller's list and getImage hands back
	 * that same list. Adding to or clearing it elsewhere changes this object too.
	 */
	private ArrayList<String> image;
	private String download;
	private String size;
	private String description;
	private String rights;
	private String pay;
	private String developer;
	private String version;
	private String address;
	private String category;
	private String lable;
	private String up_dates;
	private String versiondesc;
	private String name_in_pinyin;
	private String name_in_short;
	private String versioncode;
	private String packagename;
	private String marketid;
	private String first_category;
	private String rating;	
	private String language;
	private String minversion;
	private String apkmd5;
	private String marketurl;
	private String signature;
	private String safeinfo;
	private String source_from;
	private String importance;
	private String categoryid;
	private String ground;
	private String display_type;
	private String compatible;
	private String adimage;
	
	/**
	 * Kept exactly as given to setDeadline. Trimming to the first token happens in getDeadline on
	 * every read, so the full text stays in the object and is what gets serialized.
	 */
	private String deadline;
	private String rate;
	private String posters;
	private String moshi;
	public String getAddress() {
		return address;
	}
	public String getAdimage() {
		return adimage;
	}
	public String getApkmd5() {
		return apkmd5;
	}
	public String getCategory() {
		return category;
	}
	public String getCategoryid() {
		return categoryid;
	}
	public String getCompatible() {
		return compatible;
	}
	/**
	 * Splits on one or more spaces and returns the first piece, so "abc def  ghi" becomes "abc",
	 * and a value with no spaces comes back unchanged. Null and "" skip the split through
	 * TextUtils.isEmpty and are returned as they are. A leading space gives an empty first piece,
	 * so " abc def" returns "". A value made only of spaces splits to an empty array, and reading
	 * index 0 then throws ArrayIndexOutOfBoundsException.
	 */
	public String getDeadline() {
		if(!TextUtils.isEmpty(this.deadline)){
			return deadline.split("[ ]+")[0];
		}
		return deadline;
	}
	public String getDescription() {
		return description;
	}
	public String getDeveloper() {
		return developer;
	}
	public String getDisplay_type() {
		return display_type;
	}
	public String getDownload() {
		return download;
	}
	public String getFirst_category() {
		return first_category;
	}
	public String getGround() {
		return ground;
	}
	public String getIcon() {
		return icon;
	}
	public String getId() {
		return id;
	}
	/**
	 * Returns the stored list itself, not a copy, and returns null if setImage was never called.
	 */
	public ArrayList<String> getImage() {
		return image;
	}
	public String getImportance() {
		return importance;
	}
	public String getLable() {
		return lable;
	}
	public String getLanguage() {
		return language;
	}
	public String getMarketid() {
		return marketid;
	}
	public String getMarketurl() {
		return marketurl;
	}
	public String getMinversion() {
		return minversion;
	}
	public String getMoshi() {
		return moshi;
	}
	public String getName() {
		return name;
	}
	public String getName_in_pinyin() {
		return name_in_pinyin;
	}
	public String getName_in_short() {
		return name_in_short;
	}
	public String getPackagename() {
		return packagename;
	}
	public String getPay() {
		return pay;
	}
	public String getPosters() {
		return posters;
	}
	public String getRate() {
		return rate;
	}
	public String getRating() {
		return rating;
	}
	public String getRights() {
		return rights;
	}
	public String getSafeinfo() {
		return safeinfo;
	}
	public String getSignature() {
		return signature;
	}
	public String getSize() {
		return size;
	}
	public String getSource_from() {
		return source_from;
	}
	public String getUp_dates() {
		return up_dates;
	}
	public String getVersion() {
		return version;
	}
	public String getVersioncode() {
		return versioncode;
	}
	public String getVersiondesc() {
		return versiondesc;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setAdimage(String adimage) {
		this.adimage = adimage;
	}
	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}
	public void setCompatible(String compatible) {
		this.compatible = compatible;
	}
	/**
	 * Stores the raw text; getDeadline cuts it at read time.
	 */
	public void setDeadline(String deadline) {
		
		this.deadline = deadline;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setDeveloper(String developer) {
		this.developer = developer;
	}
	public void setDisplay_type(String display_type) {
		this.display_type = display_type;
	}
	public void setDownload(String download) {
		this.download = download;
	}
	public void setFirst_category(String first_category) {
		this.first_category = first_category;
	}
	public void setGround(String ground) {
		this.ground = ground;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setImage(ArrayList<String> image) {
		this.image = image;
	}
	public void setImportance(String importance) {
		this.importance = importance;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setMarketid(String marketid) {
		this.marketid = marketid;
	}
	public void setMarketurl(String marketurl) {
		this.marketurl = marketurl;
	}
	public void setMinversion(String minversion) {
		this.minversion = minversion;
	}
	public void setMoshi(String moshi) {
		this.moshi = moshi;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setName_in_pinyin(String name_in_pinyin) {
		this.name_in_pinyin = name_in_pinyin;
	}
	public void setName_in_short(String name_in_short) {
		this.name_in_short = name_in_short;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public void setPay(String pay) {
		this.pay = pay;
	}
	public void setPosters(String posters) {
		this.posters = posters;
	}
	public void setRate(String rate) {
		this.rate = rate;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	public void setRights(String rights) {
		this.rights = rights;
	}
	public void setSafeinfo(String safeinfo) {
		this.safeinfo = safeinfo;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setSource_from(String source_from) {
		this.source_from = source_from;
	}
	public void setUp_dates(String up_dates) {
		this.up_dates = up_dates;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}
	public void setVersiondesc(String versiondesc) {
		this.versiondesc = versiondesc;
	}
	@Override
	public String toString() {
		// The label reads "Apk" and the text stops at adimage: deadline, rate, posters and moshi
		// are left out. image prints through the list's own toString, for example [a, b], and a
		// null field prints as the text null.
		return "Apk [id=" + id + ", name=" + name + ", icon=" + icon
				+ ", image=" + image + ", download=" + download + ", size="
				+ size + ", description=" + description + ", rights=" + rights
				+ ", pay=" + pay + ", developer=" + developer + ", version="
				+ version + ", address=" + address + ", category=" + category
				+ ", lable=" + lable + ", up_dates=" + up_dates
				+ ", versiondesc=" + versiondesc + ", name_in_pinyin="
				+ name_in_pinyin + ", name_in_short=" + name_in_short
				+ ", versioncode=" + versioncode + ", packagename="
				+ packagename + ", marketid=" + marketid + ", first_category="
				+ first_category + ", rating=" + rating + ", language="
				+ language + ", minversion=" + minversion + ", apkmd5="
				+ apkmd5 + ", marketurl=" + marketurl + ", signature="
				+ signature + ", safeinfo=" + safeinfo + ", source_from="
				+ source_from + ", importance=" + importance + ", categoryid="
				+ categoryid + ", ground=" + ground + ", display_type="
				+ display_type + ", compatible=" + compatible + ", adimage="
				+ adimage + "]";
	}
	
	
}
