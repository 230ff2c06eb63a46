/*
 * Reuses the post-comment review screen for arena comments. open starts this subclass through the
 * inherited launcher, onCreate sets the three fields the superclass works with and then hands
 * over, and toComments turns each ActivityCommentModel in a fetched list into a PostCommentModel
 * that the inherited screen can show.
 */
package com.example.wondershare.activity;

import android.content.Context;
import android.os.Bundle;

import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.model.PostCommentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists arena comments waiting for review (task 46) and approves or rejects one (task 45), as
 * CheckCommentActivity does for post comments.
 */
public class CheckArenaCommentActivity extends CheckCommentActivity {

	public static void open(Context context, String title) {
		open(context, title, CheckArenaCommentActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These assignments come before super.onCreate, so they already hold their values when the
		// inherited onCreate runs.
		listIno = 46;
		checkIno = 45;
		idKey = "aavcid";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected List<PostCommentModel> toComments(List<?> list) {
		List<PostCommentModel> comments = new ArrayList<PostCommentModel>();
		for (Object o : list) {
			// Every element must be an ActivityCommentModel, and any other type throws
			// ClassCastException. The aavcid goes to comid, and the aavc time and content fields
			// map to ctime and ccontent.
			ActivityCommentModel a = (ActivityCommentModel) o;
			PostCommentModel c = new PostCommentModel();
			c.setId(a.getId());
			c.setComid(a.getAavcid());
			c.setUid(a.getUid());
			c.setUnickname(a.getUnickname());
			c.setUpic(a.getUpic());
			c.setCtime(a.getAavctime());
			c.setCcontent(a.getAavccontent());
			comments.add(c);
		}
		return comments;
	}
}
