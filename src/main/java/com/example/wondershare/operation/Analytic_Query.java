/*
 * Result bean for query interfaces that holds either a list of items or one object, plus a page
 * count, on top of BasicAnalytic's status fields.
 */
package com.example.wondershare.operation;

import java.util.ArrayList;
import java.util.List;

public class Analytic_Query extends BasicAnalytic {

	private static final long serialVersionUID = 1L;

	private int pageCount = 0;

	/* 返回数据集合如果有多项 */
	private ArrayList list = null;

	/* 返回数据如果只有一项 */
	private Object obj = null;

	public ArrayList getList() {
		return list;
	}

	public Object getObj() {
		return obj;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setList(List list) {
		// An ArrayList or null is stored as the same reference; any other List, such as a
		// LinkedList, is copied into a new ArrayList so getList can return that type.
		this.list = list == null || list instanceof ArrayList ? (ArrayList) list : new ArrayList(list);
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

}
