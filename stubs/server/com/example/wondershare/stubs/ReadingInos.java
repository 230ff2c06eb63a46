// Stand-in for the reading service (the app's backend): the reply to each request item, by ino.
package com.example.wondershare.stubs;

import static com.example.wondershare.stubs.ReadingService.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ReadingInos {

	// ---- the shapes the task parsers read ----

	static JSONObject user(JSONObject u) throws Exception {
		return o("uid", u.optString("uid"), "id", u.optInt("id"), "wbupic", url(u.optString("wbupic")),
				"wbuname", u.optString("wbuname"), "gender", u.optString("gender", "0"),
				"istencentbind", u.optString("tencentid").isEmpty() ? 0 : 1, "issinabind", u.optString("sinaid").isEmpty() ? 0 : 1,
				"tencentid", u.optString("tencentid"), "sinaid", u.optString("sinaid"), "isexamine", u.optInt("isexamine"),
				"alipaynum", u.optString("alipaynum"), "umoney", u.optInt("umoney"));
	}

	/** Puts the author's uid, unickname, upic and upicmd5 on r. */
	static JSONObject by(JSONObject r, String uid) throws Exception {
		JSONObject u = row("users", "uid", uid);
		String head = u == null ? "" : url(u.optString("wbupic"));
		return r.put("uid", uid).put("unickname", u == null ? "" : u.optString("wbuname")).put("upic", head).put("upicmd5", md5(head));
	}

	static JSONObject post(JSONObject p) throws Exception {
		String pid = p.optString("pid");
		JSONObject r = pic(p.optString("pic"));
		by(r, p.optString("uid")).put("pid", pid).put("id", p.optInt("id")).put("ptitle", p.optString("ptitle"))
				.put("pdetails", p.optString("pdetails")).put("ptype", p.optInt("ptype")).put("ptime", p.optLong("ptime"))
				.put("ptid", p.optString("ptid")).put("purl", p.optString("purl"))
				.put("praisecount", count("collects", "pid", pid, "flag", "2")).put("stepcount", count("collects", "pid", pid, "flag", "3"));
		return r;
	}

	/** Comments of pid ("" = of every post) in review state st, older than comid cur. */
	static JSONObject clist(String pid, String cur, int n, String st, String viewer) throws Exception {
		List<JSONObject> all = rows("comments", "pid", pid.isEmpty() ? null : pid, "isexamine", st), out = new ArrayList<JSONObject>();
		List<JSONObject> pg = page(all, "comid", cur, 1, n);
		for (JSONObject c : pg) {
			out.add(by(o("id", c.optInt("id"), "comid", c.optString("comid"), "pid", c.optString("pid"), "ccontent", c.optString("ccontent"),
					"ctime", c.optLong("ctime"), "praisecount", 0, "stepcount", 0, "pic", "", "picmd5", "",
					"ismycomment", c.optString("uid").equals(viewer) ? 1 : 0), c.optString("uid")));
		}
		return list(o("c", 200, "msg", "", "count", all.size(), "ismore", more(all, pg)), out);
	}

	/** An arena; with its approved entries, or with the viewer's isattend and isvoted. */
	static JSONObject act(JSONObject a, String viewer, boolean entries) throws Exception {
		String aid = a.optString("aid");
		JSONObject r = by(o("id", a.optString("id"), "aid", aid, "atitle", a.optString("atitle"), "adetails", a.optString("adetails"),
				"atype", a.optInt("atype"), "acreatetime", a.optLong("acreatetime"), "abegintime", a.optString("abegintime"),
				"aendtime", a.optString("aendtime"), "amaxnum", a.optInt("amaxnum"),
				"actualnum", count("attends", "aid", aid, "isexamine", "1") + count("attends", "aid", aid, "isexamine", "0"),
				"useattendvantages", a.optInt("useattendvantages"), "usevotevantages", a.optInt("usevotevantages"),
				"rewardvantages", a.optInt("rewardvantages"), "isrecommend", a.optInt("isrecommend"), "picmodel", pics(a)), a.optString("uid"));
		if (entries) {
			return r.put("attendlist", nested(elist(aid, "1", "", 15, viewer, false)));
		}
		JSONObject mine = entryOf(aid, viewer);
		return r.put("isattend", mine == null ? 0 : mine.optInt("isexamine") == 1 ? 1 : 2)
				.put("isvoted", count("avcs", "aid", aid, "uid", viewer, "votestate", "1") > 0 ? 1 : 0);
	}

	/** The user's submitted (pending or approved) entry in aid. */
	static JSONObject entryOf(String aid, String uid) throws Exception {
		for (JSONObject t : rows("attends", "aid", aid, "uid", uid)) {
			if (t.optInt("isexamine") == 0 || t.optInt("isexamine") == 1) {
				return t;
			}
		}
		return null;
	}

	static JSONObject attend(JSONObject t, String viewer) throws Exception {
		String aid = t.optString("aid"), tid = t.optString("attendid");
		int votes = count("avcs", "attendid", tid, "votestate", "1"), all = count("avcs", "aid", aid, "votestate", "1");
		JSONObject a = row("activities", "aid", aid);
		// While it runs, what one more vote on this entry wins if it wins: the pool (every vote's points and
		// the reward) shared among its voters, the new one counted.
		int gain = ended(a) ? t.optInt("getvantages") : (all * a.optInt("usevotevantages") + a.optInt("rewardvantages")) / (votes + 1);
		return by(o("id", t.optInt("id"), "attendid", tid, "aid", aid, "attenddetails", t.optString("attenddetails"),
				"praisecount", votes, "stepcount", 0, "getvantages", gain, "iswon", t.optInt("iswon"),
				"percentage", String.valueOf(all == 0 ? 0 : votes * 100 / all), "ismyattend", t.optString("uid").equals(viewer) ? 1 : 0,
				"commentcount", count("avcs", "attendid", tid, "votestate", "0", "isexamine", "1"), "picmodel", pics(t),
				"ismyvoted", count("avcs", "attendid", tid, "votestate", "1", "uid", viewer) > 0 ? 1 : 0), t.optString("uid"));
	}

	static JSONObject elist(String aid, String st, String cur, int n, String viewer, boolean comments) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : page(rows("attends", "aid", aid, "isexamine", st), "attendid", cur, 1, n)) {
			JSONObject e = attend(t, viewer);
			out.add(comments ? e.put("attendcommentlist", nested(aclist(t.optString("attendid"), "0", "1", "", 5, viewer))) : e);
		}
		return list(o("c", 200, "msg", ""), out);
	}

	static JSONObject avc(JSONObject v, String viewer) throws Exception {
		return by(o("id", v.optInt("id"), "aavcid", v.optString("aavcid"), "aid", v.optString("aid"), "attendid", v.optString("attendid"),
				"aavccontent", v.optString("aavccontent"), "aavctime", v.optLong("aavctime"), "praisecount", 0, "stepcount", 0,
				"pic", "", "picmd5", "", "votestate", v.optInt("votestate"), "ismycomment", v.optString("uid").equals(viewer) ? 1 : 0), v.optString("uid"));
	}

	/** Comments (votestate 0) or votes (1) on entry tid ("" = every entry) in review state st. */
	static JSONObject aclist(String tid, String vs, String st, String cur, int n, String viewer) throws Exception {
		List<JSONObject> all = rows("avcs", "attendid", tid.isEmpty() ? null : tid, "votestate", vs, "isexamine", st), out = new ArrayList<JSONObject>();
		List<JSONObject> pg = page(all, "aavcid", cur, 1, n);
		for (JSONObject v : pg) {
			out.add(avc(v, viewer));
		}
		return list(o("c", 200, "msg", "", "count", all.size(), "ismore", more(all, pg)), out);
	}

	/** A list nested in a reply: empty is c 200 with an empty Model. */
	static JSONObject nested(JSONObject l) throws Exception {
		return l.has("Model") ? l : l.put("c", 200).put("msg", "").put("Model", new JSONArray());
	}

	static JSONObject err(JSONObject r, int c, String msg) throws Exception {
		return r.put("c", c).put("msg", msg);
	}

	static String opt(JSONObject q, String k, String dflt) {
		return q.optString(k).isEmpty() ? dflt : q.optString(k);
	}

	/** A non-moderator who stands in for a request without a user (the moderator's "random user" mode). */
	static JSONObject anyone() throws Exception {
		List<JSONObject> l = rows("users", "isexamine", "0");
		return l.get((int) (Math.random() * l.size()));
	}

	// ---- the replies ----

	static JSONObject reply(JSONObject q, String chn, byte[] file) throws Exception {
		int ino = q.optInt("ino"), n = q.optInt("getcount", 15);
		long now = System.currentTimeMillis();
		String uid = q.optString("uid"), st = opt(q, "isexamine", "1");
		JSONObject r = o("ino", ino, "c", 200, "msg", ""), me = row("users", "uid", uid), s = db.getJSONObject("settings");
		List<JSONObject> out = new ArrayList<JSONObject>();
		switch (ino) {
		case 1:
			JSONObject v = s.getJSONObject("version");
			return r.put("ver", v.getString("ver")).put("minVer", v.getString("minVer")).put("vcontent", v.getString("vcontent"))
					.put("url", url(v.getString("apk")));
		case 5: {
			String pt = q.optString("ptype"), group = "," + (pt.equals("2") ? "0,1" : pt.equals("1") ? "1,2,3,5" : pt) + ",";
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (JSONObject p : rows("posts", "ptid", opt(q, "ptid", null), "uid", opt(q, "uid", null), "isexamine", st)) {
				if (pt.isEmpty() || group.contains("," + p.optString("ptype") + ",")) {
					all.add(p);
				}
			}
			for (JSONObject p : page(all, "pid", q.optString("pid"), q.optInt("action"), n)) {
				out.add(post(p).put("commentlist", nested(clist(p.optString("pid"), "", 5, "1", uid))));
			}
			return list(r, out);
		}
		case 6:
			for (JSONObject t : rows("types")) {
				out.add(pic(t.optString("pic")).put("ptid", t.optString("ptid")).put("ptname", t.optString("ptname"))
						.put("ptdescribe", t.optString("ptdescribe")).put("ishot", t.optString("ishot")).put("ptorder", t.optInt("ptorder")));
			}
			return list(r, out);
		case 7: {
			JSONObject p = row("posts", "pid", q.optString("pid"));
			if (p == null || (me == null && !uid.isEmpty()) || q.optString("content").trim().isEmpty()) {
				return err(r, 202, "评论失败");
			}
			JSONObject c = add("comments", "pid", p.optString("pid"), "uid", (me == null ? anyone() : me).optString("uid"),
					"ccontent", q.optString("content"), "pcomid", q.optString("pcomid"), "ctime", now, "isexamine", 0);
			c.put("comid", "c" + c.optInt("id"));
			return r.put("msg", "评论成功，审核后显示").put("count", String.valueOf(count("comments", "pid", p.optString("pid"), "isexamine", "1")));
		}
		case 8:
			return merge(r, clist(q.optString("pid"), q.optString("comid"), n, st, uid));
		case 9: {
			String who = opt(q, "uid", q.optString("imei")), pid = q.optString("pid"), flag = opt(q, "flag", q.optString("type"));
			if (row("posts", "pid", pid) == null || who.isEmpty() || !(flag.equals("2") || flag.equals("3"))) {
				return err(r, 202, "操作失败");
			}
			if (count("collects", "uid", who, "pid", pid) > 0) {
				return err(r, 202, "您已经评价过了");
			}
			add("collects", "uid", who, "pid", pid, "flag", Integer.parseInt(flag));
			return r.put("state", 1).put("count", count("collects", "pid", pid, "flag", flag)).put("type", Integer.parseInt(flag));
		}
		case 10:
			return me == null ? err(r, 202, "用户不存在") : merge(r, user(me));
		case 12: {
			JSONObject u = add("users", "umoney", s.optInt("newusermoney"), "isexamine", 0, "wbuname", "游客");
			return r.put("uid", u.put("uid", "u" + u.optInt("id")).optString("uid"));
		}
		case 13:
			for (JSONObject c : rows("collects", "uid", opt(q, "uid", q.optString("imei")))) {
				out.add(o("uid", c.optString("uid"), "pcid", c.optString("pid"), "flag", c.optInt("flag")));
			}
			return list(r, out);
		case 14: {
			String wt = q.optString("wbtype"), wid = q.optString("wbuid"), key = wt.equals("1") ? "sinaid" : "tencentid";
			JSONObject u = row("users", key, wid);
			if (wid.isEmpty() || (me != null && u != null && u != me)) {
				return err(r, 201, "该微博账号已绑定其他用户");
			}
			if (u == null) {
				u = me != null ? me : add("users", "umoney", s.optInt("newusermoney"), "isexamine", 0, "wbuname", q.optString("wbuname"),
						"wbupic", q.optString("wbupic"), "gender", opt(q, "wbugender", "0"));
				u.put(key, wid).put("uid", u.optString("uid", "u" + u.optInt("id")));
				JSONObject ref = row("users", "chnpack", chn.replace("WPDZ", "WPD")); // installed from ref's channel package
				if (ref != null && ref != u && !u.has("referrer")) {
					u.put("referrer", ref.optString("uid"));
				}
			}
			return merge(r, user(u)).put("wbtype", Integer.parseInt(opt(q, "wbtype", "0"))).put("wbuid", wid).put("token", q.optString("token"));
		}
		case 15: {
			String fn = file == null ? "" : q.optString("filename");
			if ((me == null && !uid.isEmpty()) || (q.optString("pdetails").trim().isEmpty() && fn.isEmpty())) {
				return err(r, 202, "发布失败");
			}
			if (file != null) {
				uploads.put(fn, file);
			}
			JSONObject p = add("posts", "uid", (me == null ? anyone() : me).optString("uid"), "ptid", q.optString("ptid"),
					"ptype", fn.isEmpty() ? 0 : 1, "pdetails", q.optString("pdetails"), "pic", fn, "ptime", now, "isexamine", 0);
			p.put("pid", "p" + p.optInt("id"));
			out.add(post(p));
			return list(r.put("msg", "发布成功，审核后显示"), out);
		}
		case 19: {
			JSONObject p = row("posts", "pid", q.optString("pid"));
			if (p != null) {
				out.add(post(p));
			}
			return list(r, out);
		}
		case 21:
			if (me == null) {
				return err(r, 202, "用户不存在");
			}
			me.put("chnpack", String.format("WPDANDROID%06d", me.optInt("id")));
			return r;
		case 22:
			return me == null || !me.has("chnpack") ? err(r, 202, "渠道包未生成") : r.put("userChnPackUrl", url(s.getString("apk")) + "?chn=" + me.optString("chnpack"));
		case 23: {
			String imei = q.optString("imei");
			if (!imei.isEmpty() && count("activations", "imei", imei) == 0) {
				add("activations", "imei", imei, "chn", chn, "time", now);
				JSONObject ref = row("users", "chnpack", chn.replace("WPDZ", "WPD"));
				if (ref != null) {
					ref.put("umoney", ref.optInt("umoney") + s.optInt("spreadbonus"));
				}
			}
			return r;
		}
		case 24:
			return r.put("flag", s.optString("showspread"));
		case 30:
			return r.put("flag", s.optString("showintro"));
		case 35:
			return r.put("flag", s.optJSONArray("randomimeis").toString().contains("\"" + q.optString("imei") + "\"") ? "1" : "0");
		case 25:
			return r.put("spreadcount", String.valueOf(count("users", "referrer", uid)));
		case 26: {
			List<JSONObject> all = rows("users", "referrer", uid);
			int from = (Math.max(1, q.optInt("pageno", 1)) - 1) * 10;
			for (JSONObject u : all.subList(Math.min(from, all.size()), Math.min(from + 10, all.size()))) {
				out.add(by(o(), u.optString("uid")));
			}
			return list(r.put("ismore", all.size() > from + 10 ? 1 : 0), out);
		}
		case 27:
			if (me == null || q.optString("alipaynum").trim().isEmpty()) {
				return err(r, 202, "支付宝账号不能为空");
			}
			me.put("alipaynum", q.optString("alipaynum").trim());
			return r;
		case 28: {
			int cost = q.optInt("omoney") * s.optInt("pointsperyuan");
			r.put("umoney", me == null ? 0 : me.optInt("umoney"));
			if (me == null || me.optString("alipaynum").isEmpty()) {
				return err(r, 202, "请先绑定支付宝账号");
			}
			if (cost <= 0 || me.optInt("umoney") < cost) {
				return err(r, 202, "积分不足，提现" + q.optInt("omoney") + "元需要" + cost + "积分");
			}
			me.put("umoney", me.optInt("umoney") - cost);
			add("orders", "uid", uid, "omoney", q.optInt("omoney"), "alipaynum", me.optString("alipaynum"), "time", now);
			return r.put("umoney", me.optInt("umoney")).put("msg", "提现申请已提交，" + q.optInt("omoney") + "元将在3个工作日内转入" + me.optString("alipaynum") + "，");
		}
		case 29:
		case 31:
		case 44:
		case 45: {
			String[] t = ino == 29 ? new String[] {"posts", "pid"} : ino == 31 ? new String[] {"comments", "comid"}
					: ino == 44 ? new String[] {"attends", "attendid"} : new String[] {"avcs", "aavcid"};
			JSONObject row = row(t[0], t[1], q.optString(t[1]));
			if (me == null || me.optInt("isexamine") != 1) {
				return err(r, 202, "没有审核权限");
			}
			if (row == null || !(q.optString("state").equals("1") || q.optString("state").equals("2"))) {
				return err(r, 202, "审核失败");
			}
			row.put("isexamine", Integer.parseInt(q.optString("state"))).put("remark", q.optString("remark"));
			return r;
		}
		case 32: {
			JSONArray m = new JSONArray();
			for (String pid : q.optString("pids").split(";")) {
				m.put(row("posts", "pid", pid) == null ? o("c", 205, "msg", "") : nested(clist(pid, "", 5, "1", uid)));
			}
			return r.put("Model", m);
		}
		case 33:
			return r.put("postcount", count("posts", "uid", uid, "isexamine", "1")).put("commentcount", count("comments", "uid", uid, "isexamine", "1"))
					.put("praisecount", count("collects", "uid", uid, "flag", "2")).put("stepcount", count("collects", "uid", uid, "flag", "3"))
					.put("votecount", count("avcs", "uid", uid, "votestate", "1")).put("activitycount", count("attends", "uid", uid, "isexamine", "1"))
					.put("activitycommentcount", count("avcs", "uid", uid, "votestate", "0", "isexamine", "1"));
		case 34:
			for (JSONObject c : page(rows("comments", "uid", uid, "isexamine", "1"), "comid", q.optString("comid"), 1, n)) {
				JSONObject p = row("posts", "pid", c.optString("pid"));
				out.add(by(o("comid", c.optString("comid"), "ccontent", c.optString("ccontent"), "ctime", c.optLong("ctime"),
						"postdetails", o("c", p == null ? 205 : 200, "msg", "", "Model", new JSONArray().put(p == null ? o() : post(p)))), uid));
			}
			return list(r, out);
		case 36:
		case 48: {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (JSONObject a : rows("activities", "atype", opt(q, "atype", null), "isexamine", ino == 48 ? "1" : st,
					"isrecommend", q.optInt("astate") == 2 ? "1" : null)) {
				if (ino == 36 || a.optString("uid").equals(uid) || entryOf(a.optString("aid"), uid) != null) {
					all.add(a);
				}
			}
			for (JSONObject a : page(all, "aid", q.optString("aid"), 1, n)) {
				out.add(act(a, uid, true));
			}
			return list(r.put("SystemTime", time(now)), out);
		}
		case 38:
			if (me == null) {
				return err(r, 202, "用户不存在");
			}
			if (me.optInt("shared") == 1) {
				return err(r, 202, "已经领取过首次分享奖励");
			}
			me.put("shared", 1).put("umoney", me.optInt("umoney") + s.optInt("sharebonus"));
			return r.put("umoney", me.optInt("umoney"));
		case 39: {
			JSONObject a = row("activities", "aid", q.optString("aid"));
			if (a != null) {
				out.add(act(a, uid, false));
			}
			return list(r.put("SystemTime", time(now)), out);
		}
		case 40: {
			String aid = q.optString("aid"), tid = q.optString("attendid"), fn = q.optString("filename");
			JSONObject a = row("activities", "aid", aid), t = row("attends", "attendid", tid);
			r.put("attendid", tid).put("filename", fn).put("umoney", me == null ? 0 : me.optInt("umoney"));
			if (me == null || a == null || tid.isEmpty() || (t != null && (!t.optString("uid").equals(uid) || t.optInt("isexamine") != -1))) {
				return err(r, 202, "参加失败");
			}
			if (t == null) {
				t = add("attends", "attendid", tid, "aid", aid, "uid", uid, "pics", new JSONArray(), "isexamine", -1);
			}
			if (file != null) {
				uploads.put(fn, file);
				JSONArray ps = t.getJSONArray("pics");
				int i = q.optInt("fileindex", -1);
				ps.put(i < 0 || i >= ps.length() ? ps.length() : i, fn);
				return r;
			}
			int cost = a.optInt("useattendvantages");
			String why = ended(a) ? "活动已结束" : entryOf(aid, uid) != null ? "您已经参加过此擂台"
					: count("attends", "aid", aid, "isexamine", "1") + count("attends", "aid", aid, "isexamine", "0") >= a.optInt("amaxnum") ? "参加人数已满"
					: t.getJSONArray("pics").length() == 0 ? "请添加图片" : me.optInt("umoney") < cost ? "积分不足" : null;
			if (why != null) {
				return err(r, 202, why);
			}
			t.put("attenddetails", q.optString("attenddetails")).put("isexamine", 0);
			me.put("umoney", me.optInt("umoney") - cost);
			return r.put("umoney", me.optInt("umoney")).put("msg", "提交成功，审核后显示");
		}
		case 41: {
			JSONObject l = elist(q.optString("aid"), st, q.optString("attendid"), n, uid, q.optInt("isshowcomment") == 1);
			return merge(r, l);
		}
		case 42: {
			JSONObject t = row("attends", "attendid", q.optString("attendid"));
			int i = q.optInt("fileindex", -1);
			r.put("fileindex", String.valueOf(i));
			if (t == null || !t.optString("uid").equals(uid) || t.optInt("isexamine") != -1 || i >= t.getJSONArray("pics").length()) {
				return err(r, 202, "操作失败");
			}
			if (i < 0) {
				remove("attends", t);
			} else {
				t.getJSONArray("pics").remove(i);
			}
			return r;
		}
		case 43: {
			int vs = q.optInt("votestate");
			JSONObject t = row("attends", "attendid", q.optString("attendid"));
			JSONObject a = t == null ? null : row("activities", "aid", t.optString("aid"));
			r.put("votestate", vs).put("umoney", me == null ? 0 : me.optInt("umoney"));
			if (me == null || a == null || t.optInt("isexamine") != 1) {
				return err(r, 202, "操作失败");
			}
			if (vs == 0 && q.optString("aavccontent").trim().isEmpty()) {
				return err(r, 202, "评论内容不能为空");
			}
			String why = vs == 0 ? null : count("avcs", "aid", a.optString("aid"), "uid", uid, "votestate", "1") > 0 ? "您已经投过票了"
					: ended(a) ? "活动已结束" : me.optInt("umoney") < a.optInt("usevotevantages") ? "积分不足" : null;
			if (why != null) {
				return err(r, why.startsWith("您") ? 208 : 202, why);
			}
			JSONObject c = add("avcs", "aid", a.optString("aid"), "attendid", t.optString("attendid"), "uid", uid,
					"aavccontent", q.optString("aavccontent"), "aavctime", now, "votestate", vs, "isexamine", vs);
			c.put("aavcid", "v" + c.optInt("id"));
			if (vs == 1) {
				me.put("umoney", me.optInt("umoney") - a.optInt("usevotevantages"));
			}
			return r.put("umoney", me.optInt("umoney")).put("msg", vs == 1 ? "投票成功" : "评论成功，审核后显示");
		}
		case 46:
			return merge(r, aclist(q.optString("attendid"), opt(q, "isvote", "0"), st, q.optString("aavcid"), n, uid));
		case 47:
			for (JSONObject u : rows("users")) {
				if (out.size() < q.optInt("maxnum", 100)) {
					out.add(user(u));
				}
			}
			return list(r, out);
		case 49: {
			if (me == null || file == null || q.optString("adetails").trim().isEmpty()) {
				return err(r, 202, "发布失败");
			}
			String fn = q.optString("filename", "a" + now + ".png"), d = q.optString("adetails");
			uploads.put(fn, file);
			JSONObject a = add("activities", "uid", uid, "atitle", d.substring(0, Math.min(12, d.length())), "adetails", d, "atype", 1,
					"acreatetime", now, "abegintime", time(now), "aendtime", time(now + 7 * 86400000L), "amaxnum", s.optInt("arenamaxnum"),
					"useattendvantages", s.optInt("attendcost"), "usevotevantages", s.optInt("votecost"), "rewardvantages", s.optInt("reward"),
					"isrecommend", 0, "isexamine", 0, "pics", new JSONArray().put(fn));
			a.put("aid", "a" + a.optInt("id"));
			return r.put("msg", "发布成功，审核后显示");
		}
		case 50:
			for (JSONObject c : page(rows("avcs", "uid", uid, "votestate", q.optInt("isvote") == 1 ? "1" : "0"), "aavcid", q.optString("aavcid"), 1, n)) {
				JSONObject t = row("attends", "attendid", c.optString("attendid")), a = row("activities", "aid", c.optString("aid"));
				if (t != null && a != null) {
					out.add(attend(t, uid).put("aavcid", c.optString("aavcid")).put("aavccontent", c.optString("aavccontent"))
							.put("aavctime", c.optLong("aavctime")).put("activityDetails", o("c", 200, "msg", "", "SystemTime", time(now),
									"Model", new JSONArray().put(act(a, uid, false)))));
				}
			}
			return list(r.put("SystemTime", time(now)), out);
		case 52: {
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (JSONObject u : rows("users")) {
				String id = u.optString("uid");
				users.add(user(u).put("score", count("comments", "uid", id, "isexamine", "1") + count("avcs", "uid", id, "isexamine", "1")
						+ count("attends", "uid", id, "isexamine", "1")));
			}
			sort(users, "score");
			return list(r, users.subList(0, Math.min(n, users.size())));
		}
		default:
			return err(r, 201, "未知接口");
		}
	}

	static JSONObject merge(JSONObject r, JSONObject from) throws Exception {
		for (java.util.Iterator<String> k = from.keys(); k.hasNext();) {
			String key = k.next();
			if (!key.equals("ino")) {
				r.put(key, from.get(key));
			}
		}
		return r;
	}
}
