/*
 * Lets the user compose an arena entry for one activity: a text of their own plus pictures taken
 * with the camera or picked from the gallery. Each picture is first stored as a local copy named
 * by its MD5 and then uploaded right away as task 40, under the random attendid held in uuid.
 * Deleting or replacing a picture, and discarding the whole entry, are sent as task 42. Server
 * replies go through mHandler into changePicsData, which hides a picture's spinner or removes the
 * picture, and MyPicAdapter rebuilds the grid from picsData. Drafts are kept in the "drafts"
 * preferences and restored on open only for the same activity id.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.MD5Utils;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.SubmitDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 擂台详情，去上擂述说
 * 
 */
public class ArenaGoDetailActivity extends Activity implements
		View.OnClickListener {

	private TextView tv_arena_cancel, tv_arena_post, tv_arena_count;
	private EditText et_arena_text;
	private GridView gv_pic_list;

	private MyPicAdapter picAdapter;
	/**
	 * Each entry holds "path" (the image file shown in the grid), "loading" (View.VISIBLE while
	 * its upload runs, View.GONE afterwards) and "tag" in the form
	 * "index,storedPath,md5Name,suffix", for example "1,<dir>/ab12,ab12,.jpg"; the add tile is
	 * never stored here, only in the adapter's own list.
	 */
	private List<Map<String, Object>> picsData;
	/**
	 * Also the picture limit: MyPicAdapter.bindData shows the add tile only while picsData holds
	 * fewer than this many entries.
	 */
	private final int GRIDVIEW_NUM_COLUMNS = 6;// 选择图片的gridview控件的列数
	/**
	 * The order must match the switch in showChoosePictureDialog: 0 deletes, 1 takes a photo, 2
	 * picks from the gallery.
	 */
	private List<String> choices3;// 点击已选图片时弹出的选项
	private AlertDialog choosePicDialog;
	/**
	 * Set by doTakePhoto before the camera starts and read back in onActivityResult, because the
	 * camera writes the photo into this file instead of returning it.
	 */
	private File mCurrentPhotoFile;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	private SubmitDialog submitDialog;
	/**
	 * Used as the tag argument of sendDataToServer, next to UPLOAD_NEW_IMAGE (1) and
	 * CANCEL_UPLOAD_IMAGE (2), so the three values must stay distinct.
	 */
	private static final int POST_GO_ARENA = 3;// 上擂述说
	private static final int MSG_POSTPIC_FINISHED = 3000;// 上傳图片结束返回
	private static final int MSG_CANCELPIC_FINISHED = 3001;// 取消上传图片结束返回
	private SharedPreferences spOtherInfo;
	private ActivityInfoModel model;
	/**
	 * Sent as "attendid" with every request; checkDrafts replaces it with the saved value, so
	 * pictures uploaded before a draft was saved stay under the same id.
	 */
	private String uuid = "";// 随机生成的值，用来标记此次上擂的活动
	/**
	 * Ten dp in pixels, used as padding for the add tile and, doubled, as the corner radius of
	 * picture thumbnails.
	 */
	private int dp_10 = 0;
	
	private static final String DRAFTS = "drafts";
	private static final String DRAFTS_AID = "activity_id";
	private static final String DRAFTS_UUID = "activity_uuid";
	private static final String DRAFTS_TEXT = "activity_text";
	private static final String DRAFTS_PICS = "activity_pics";
	private static final String DRAFTS_PIC_ITEM = "activity_pic_item";
	
	/**
	 * Empty means the next chosen image is added as a new picture; otherwise it holds the tag of
	 * the picture that image replaces.
	 */
	private String currentPicTag = "";
	/**
	 * This field and currentImagePath are filled by compressBmpToFile, read right afterwards, and
	 * reset to "" once used.
	 */
	private String currentMD5Name = "";
	private String currentImagePath = "";
	private static final int UPLOAD_NEW_IMAGE = 1;
	private static final int CANCEL_UPLOAD_IMAGE = 2;

	/**
	 * The order of steps matters: model must be read before initViews, which builds the hint from
	 * it, and initViews must run before checkDrafts, which fills et_arena_text, picsData and
	 * picAdapter. The fresh uuid is set before checkDrafts so a saved draft can overwrite it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.arena_go_detail);
		MyApplication.getInstance().addActivity(this);
		dp_10 = ScreenUtils.dip2px(this, 10);
		model = (ActivityInfoModel) getIntent().getSerializableExtra("model");
		uuid = UUID.randomUUID().toString();
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		initViews();
		initDialogs();
		checkDrafts();
	}

	/**
	 * Writes empty strings instead of removing the keys; checkDrafts treats "" as "nothing saved".
	 */
	private void clearArenaContent() {
		SharedPreferences sp = getSharedPreferences(DRAFTS, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(DRAFTS_AID, "");
		edit.putString(DRAFTS_UUID, "");
		edit.putString(DRAFTS_TEXT, "");
		edit.putString(DRAFTS_PICS, "");
		edit.commit();
	}

	/**
	 * Restores a draft only when its saved activity id equals this model's id, so a draft for
	 * another activity stays untouched.
	 */
	private void checkDrafts() {
		SharedPreferences sp = getSharedPreferences(DRAFTS, MODE_PRIVATE);
		String aid = sp.getString(DRAFTS_AID, "");
		if (model.getAid().equals(aid)) {
			// This local shadows the uuid field, so the saved value reaches the field only through
			// this.uuid.
			String uuid = sp.getString(DRAFTS_UUID, "");
			if(!uuid.equals("")){
				this.uuid = uuid;
			}
			String text = sp.getString(DRAFTS_TEXT, "");
			if(!text.equals("")){
				et_arena_text.setText(text);
				et_arena_text.setSelection(text.length());
			}
			String pics = sp.getString(DRAFTS_PICS, "");
			if(!pics.equals("")){
				try {
					JSONArray jsonArray = new JSONArray(pics);
					for (int i = 0; i < jsonArray.length(); i++) {
						// A saved tag such as "0,<dir>/ab12,ab12,.jpg" splits into index, stored
						// path, MD5 name and suffix; its old index is dropped and rebuilt below
						// from picsData.size(), giving the restored pictures 0, 1, 2 in saved
						// order.
						String[] obj = ((JSONObject) jsonArray.get(i)).get(DRAFTS_PIC_ITEM).toString().split(",");
						currentImagePath = obj[1];
						currentMD5Name = obj[2];
						Map<String, Object> pic = new HashMap<String, Object>();
						pic.put("path", currentImagePath);
						// Restored pictures show no spinner, and their "path" points at the stored
						// copy rather than the original source file.
						pic.put("loading", View.GONE);
						pic.put("tag", picsData.size() + "," + currentImagePath
								+ "," + currentMD5Name + "," + obj[3]);
						picsData.add(pic);
					}
					picAdapter.bindData(picsData);
					picAdapter.notifyDataSetChanged();
					currentImagePath = "";
					currentMD5Name = "";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * choosePicDialog is built once and reused by the add tile. The dialog for an existing picture
	 * is built fresh in showChoosePictureDialog because it must capture that picture's tag.
	 */
	private void initDialogs() {
		AlertDialog.Builder chooseDialog = new AlertDialog.Builder(this);
		final List<String> choices = new ArrayList<String>();
		choices.add("拍照");
		choices.add("从相册中选择");
		chooseDialog.setSingleChoiceItems(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, choices), -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							// Clearing the tag makes setChoseImageView treat the result as a new
							// picture rather than a replacement.
							currentPicTag = "";
							doTakePhoto();
							break;
						case 1:
							currentPicTag = "";
							doPickPhotoFromGallery();
							break;
						}
					}
				});
		choosePicDialog = chooseDialog.create();

		choices3 = new ArrayList<String>();
		choices3.add("删除图片");
		choices3.add("拍照");
		choices3.add("从相册中选择");

		submitDialog = new SubmitDialog(this, R.style.FullscreenDialog);
		submitDialog.setCancelable(false);
		submitDialog.setOnPostListener(new SubmitDialog.OnPostListener() {

			@Override
			public void onPosting() {
				setButtonClickable(false);
			}

			// isOk is passed as true only by the success branch of the task 40 reply; the draft is
			// then cleared and result code 2000 is handed back to the caller before closing.
			@Override
			public void onFinished(boolean isOk) {
				setButtonClickable(true);
				if (isOk) {
					clearArenaContent();
					setResult(2000);
					goBack();
				}
			}
		});

	}

	/**
	 * Besides finishing with the slide-down animation, this removes the activity from the list
	 * kept by MyApplication, which onCreate added it to.
	 */
	private void goBack() {
		this.finish();
		overridePendingTransition(R.anim.slide_in_from_bottom,
				R.anim.slide_out_to_bottom);
		MyApplication.getInstance().removeActivity(this);
	}

	/**
	 * 拍照获取图片，保存到DCIM/Camera目录下
	 */
	protected void doTakePhoto() {
		// A mounted external storage is required because the photo is written under DCIM/Camera;
		// the timestamp name has one-second resolution.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "检查到没有安装SD卡", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			File path = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Camera");
			path.mkdirs();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss");
			mCurrentPhotoFile = new File(path, "IMG_"
					+ format.format(new Date()) + ".jpg");
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", Toast.LENGTH_LONG).show();
		}
	}

	protected void doPickPhotoFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so mCurrentPhotoFile and currentPicTag keep
		// their values until the next pick.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_WITH_DATA) {
				// Camera photos are always handled with the ".jpg" suffix, matching the file name
				// made in doTakePhoto.
				setChoseImageView(mCurrentPhotoFile.getAbsolutePath(), ".jpg");
			}
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData();
				if (originalUri != null) {
					// Resolves the returned content Uri to a file path through the DATA column,
					// because compressBmpToFile reads a plain file path.
					Cursor cursor = resolver.query(originalUri,
							new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String originPath = cursor.getString(column_index);
					if (!(new File(originPath).exists())) {
						Toast.makeText(this, "该图片不存在，请重新选择",
								Toast.LENGTH_SHORT).show();
					} else {
						// The suffix is everything from the last "." in the path, and the checks
						// below are case-sensitive, so "a.JPG" yields ".JPG" and is refused.
						String str = originPath.substring(originPath
								.lastIndexOf("."));
						if (str.equals(".jpg") || str.equals(".jpeg")
								|| str.equals(".png")) {
							setChoseImageView(originPath, str);
						} else {
							Toast.makeText(this, "图片仅支持jpg，jpeg，png的格式，请重新选择",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 压缩并保存所选图片（以MD5命名），加入图片列表并上传到服务器
	 * 
	 * @param imagePath
	 *            :获取的图片路径
	 * @param imagesuffix
	 *            :图片后缀
	 */
	private void setChoseImageView(String imagePath, String imagesuffix) {
		// Must run first: it sets currentImagePath and currentMD5Name, which the tags below are
		// built from; its returned Bitmap is not used here.
		compressBmpToFile(imagePath, imagesuffix);
		int tag;
		String value;
		//老的图片
		if (!currentPicTag.equals("")) {
			// Replacement keeps the old index. Sending it with CANCEL_UPLOAD_IMAGE puts it into
			// "fileindex", so the server knows which file is swapped.
			int position = Integer.parseInt(currentPicTag.split(",")[0]);
			tag = CANCEL_UPLOAD_IMAGE;
			value = position + "," + currentImagePath + "," + currentMD5Name
					+ "," + imagesuffix;
			picsData.get(position).put("path", imagePath);
			picsData.get(position).put("tag", value);
			picsData.get(position).put("loading", View.VISIBLE);// 显示进度条
		} else {//新增
			// Duplicates are found by MD5 name plus suffix, so the same image picked twice yields
			// the same name and is refused before anything is uploaded.
			if(isPicExist(currentMD5Name+","+imagesuffix)){
				Toast.makeText(this, "该图片已经添加，请重新选择", Toast.LENGTH_SHORT).show();
				return;
			}
			tag = UPLOAD_NEW_IMAGE;
			// The new index is the list size before adding; with two pictures present the new tag
			// starts with "2,".
			value = picsData.size() + "," + currentImagePath + "," + currentMD5Name
					+ "," + imagesuffix;
			Map<String, Object> pic = new HashMap<String, Object>();
			pic.put("path", imagePath);
			pic.put("tag", value);
			pic.put("loading", View.VISIBLE);// 显示进度条
			picsData.add(pic);
		}
		picAdapter.bindData(picsData);
		picAdapter.notifyDataSetChanged();
		currentImagePath = "";
		currentMD5Name = "";
		// The split gives the index, stored path, MD5 name and suffix that sendDataToServer
		// expects in splits[0] to splits[3].
		String[] splits = value.split(",");
		sendDataToServer(splits, 40, "", tag);
	}

	private boolean isPicExist(String tag) {
		boolean isExist = false;
		for (int i = 0; i < picsData.size(); i++) {
			// A match needs the tag to end with "md5Name,suffix", for example
			// "1,<dir>/ab12,ab12,.png" ends with "ab12,.png".
			if (picsData.get(i).get("tag").toString().endsWith(tag)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	// 判断是否存草稿
	private void judgeIsSaveDrafts(String content) {
		// The prompt appears only when there is something to keep, meaning at least one picture or
		// non-blank text; otherwise the screen closes at once.
		if (picsData.size() > 0 || !et_arena_text.getText().toString().trim().equals("")) {
			showSaveDialog(content);
		} else {
			goBack();
		}
	}
	
	private void setButtonClickable(boolean clickable) {
		tv_arena_cancel.setEnabled(clickable);
		tv_arena_post.setEnabled(clickable);
	}

	private void initViews() {
		tv_arena_cancel = (TextView) findViewById(R.id.arena_cancel);
		tv_arena_post = (TextView) findViewById(R.id.arena_post);

		tv_arena_count = (TextView) findViewById(R.id.arena_say_count);
		et_arena_text = (EditText) findViewById(R.id.arena_say_text);
		// The counter shows the current length out of 70 after every edit.
		et_arena_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				String text = length + "/70";
				tv_arena_count.setText(text);
			}
		});

		gv_pic_list = (GridView) findViewById(R.id.arena_pic_list);
		picAdapter = new MyPicAdapter(this);
		// picsData is created here, so initViews must run before anything that reads it; binding
		// the empty list leaves only the add tile.
		picsData = new ArrayList<Map<String, Object>>();
		picAdapter.bindData(picsData);
		gv_pic_list.setAdapter(picAdapter);

		String withHint = "";
		// The hint text depends on whether the activity uses entry points (a non-zero value) or a
		// fixed reward.
		if (model.getUseattendvantages() != 0) {
			withHint = "上擂PK胜出者可赢得全部PKer投入的积分";
		} else {
			withHint = "上擂PK胜出者赢得" + model.getRewardvantages() + "积分";
		}
		String text = withHint + "，想获得高支持率，对大家说点啥...";
		et_arena_text.setHint(text);
		tv_arena_cancel.setOnClickListener(this);
		tv_arena_post.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.arena_post:
			// Checks run in order: non-blank text, no character rejected by
			// Utils.isContainedOtherChar, at least one picture, no picture still uploading, and
			// then a network connection.
			String author = et_arena_text.getText().toString().trim();
			if (author.equals("")) {
				Toast.makeText(this, "请输入上擂的内容", Toast.LENGTH_SHORT).show();
			} else if (Utils.isContainedOtherChar(author)) {
				Toast.makeText(this, "您输入的内容包含非法字符，请修改",
						Toast.LENGTH_SHORT).show();
			} else if (picsData.size() <= 0) {
				Toast.makeText(this, "请选择图片",
						Toast.LENGTH_SHORT).show();
			} else {
				for (int i = 0; i < picsData.size(); i++) {
					int loading = (Integer) picsData.get(i).get("loading");
					// While any picture still shows its spinner the tap is ignored with no
					// message, so the final post never runs before the uploads have been answered.
					if (loading == View.VISIBLE) {
						return;
					}
				}
				if (!Utils.getInstance().isNetworkConnected(this)) {
					Toast.makeText(this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
					return;
				}
				// With null splits and POST_GO_ARENA, the request carries the text as
				// "attenddetails", an empty "filename" and "fileindex" -1.
				sendDataToServer(null, 40, author, POST_GO_ARENA);
			}
			break;
		case R.id.arena_cancel:
			judgeIsSaveDrafts("内容尚未提交，是否保存至草稿箱？");
			break;
		}
	}

	/**
	 * Builds a body of the form json={"data":[{ino, uid, aid, attendid, fileindex, ...}]} and
	 * hands it to TaskCore. taskNo 40 uploads a picture or posts the entry, and taskNo 42 deletes
	 * a picture or discards the entry. The reply is sorted by its task number and status code.
	 */
	private void sendDataToServer(String[] splits, int taskNo, String author,
			int tag) {
		JSONArray jsonArray = new JSONArray();
		JSONObject nameandpass = new JSONObject();
		try {
			nameandpass.put("ino", taskNo);
			nameandpass.put("uid", Util.uid);
			nameandpass.put("aid", model.getAid());
			nameandpass.put("attendid", uuid);
			// Any other combination, such as taskNo 42 with tag 1 from the discard dialog, also
			// gets -1 through the first branch; a deletion with tag 2 sends the picture's own
			// index.
			if (tag == UPLOAD_NEW_IMAGE || tag == POST_GO_ARENA) {
				nameandpass.put("fileindex", -1);
			} else if (tag == CANCEL_UPLOAD_IMAGE && splits != null) {
				nameandpass.put("fileindex", splits[0]);
			}
			if (taskNo == 40) {
				if (tag == POST_GO_ARENA && author != null && !author.equals("")) {
					nameandpass.put("attenddetails", author);
					// Opening the submit dialog here is what later tells the final post apart from
					// picture uploads: the reply handlers check submitDialog.isShowing().
					submitDialog.doPost("正在提交...");
				}
				if (splits != null) {
					nameandpass.put("file", splits[1]);
					// The name sent is the MD5 name joined to the suffix, for example "ab12" +
					// ".jpg" gives "ab12.jpg"; changePicsData later matches a reply of that form
					// back to its picture.
					nameandpass.put("filename", splits[2] + splits[3]);
				} else {
					nameandpass.put("filename", "");
				}
			}
			jsonArray.put(nameandpass);
			if (jsonArray.length() > 0) {
				JSONStringer js = new JSONStringer();
				js.object();
				js.key("data").value(jsonArray).endObject();
				String json = "json=" + js.toString();
				TaskCore.getInstance(this).golfTask(
						new TaskListener() {
							@Override
							public void onFinish_Task(BasicAnalytic analytic) {
								// Status 500 ends handling here: the error goes into the submit
								// dialog if it is open, otherwise into a toast, and picsData is
								// left unchanged, so that picture's spinner stays visible.
								if (analytic.getC() == 500) {
									String text = getResources().getString(R.string.net_connect_error);
									if(submitDialog.isShowing()){
										submitDialog.doFinish(text, false);
									}else{
										Toast.makeText(ArenaGoDetailActivity.this, text, Toast.LENGTH_SHORT).show();
									}
									return;
								}
								if (analytic.getTaskNO() == 40) {
									Message postMsg = Message.obtain();
									postMsg.what = MSG_POSTPIC_FINISHED;
									// For task 40 the reply object is passed on as a string, which
									// changePicsData uses to find the uploaded picture.
									postMsg.obj = ((Analytic_Query) analytic)
											.getObj().toString();
									if (analytic.getC() == 200) {
										// On success the first returned user record refreshes the
										// locally stored money value.
										UserInfoModel uim = (UserInfoModel) ((Analytic_Query) analytic)
												.getList().get(0);
										SharePrefUtils
												.writeMoney(
														ArenaGoDetailActivity.this,
														uim.getUmoney());
										// When the submit dialog is open this was the final post,
										// so handling stops after reporting success; picture
										// uploads go on to the handler below.
										if(submitDialog.isShowing()){
											submitDialog
													.doFinish(
															"提交成功\n待审核通过后才会显示你参与的内容",
															true);
											return;
										}
									}
									// A failed picture upload is shown as a toast but still
									// reaches the handler, so that picture's spinner is hidden as
									// well.
									if (analytic.getC() != 200) {
										if(submitDialog.isShowing()){
											submitDialog.doFinish(analytic.getMsg(), false);
											return;
										}else{
											Toast.makeText(ArenaGoDetailActivity.this, analytic.getMsg(),Toast.LENGTH_SHORT).show();
										}
									}
									mHandler.sendMessage(postMsg);
								}
								if (analytic.getTaskNO() == 42) {
									Message cancelmsg = Message.obtain();
									cancelmsg.what = MSG_CANCELPIC_FINISHED;
									// For task 42 the reply object must parse as an int: -1 after
									// a discard, otherwise the index of the deleted or replaced
									// picture.
									cancelmsg.arg1 = Integer
											.parseInt(((Analytic_Query) analytic)
													.getObj() + "");
									if (submitDialog.isShowing()) {
										submitDialog.dismiss();
									}
									mHandler.sendMessage(cancelmsg);
								}
							}
						}, json, spOtherInfo, "1", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the activity is built on the main thread, so the grid updates in changePicsData
	 * run there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == MSG_POSTPIC_FINISHED) {
				changePicsData(msg.obj.toString());
			} else if (msg.what == MSG_CANCELPIC_FINISHED) {
				// -1 means the discard request was answered, so the screen closes; any other value
				// is the index of a picture to remove.
				if (msg.arg1 == -1) {
					goBack();
				} else {
					changePicsData(msg.arg1 + "");
				}
			}
		}
	};

	/**
	 * Accepts two reply forms. A name with a dot, like "ab12.jpg", becomes "ab12,.jpg" and hides
	 * the spinner of the picture whose tag ends with it. A bare index, like "1", removes the
	 * picture whose tag starts with it.
	 */
	private void changePicsData(String result) {
		String[] split = result.split("\\.");
		if (split.length >= 2) {
			String tag = split[0] + ",." + split[1];
			for (int i = 0; i < picsData.size(); i++) {
				String pictag = picsData.get(i).get("tag").toString();
				if (pictag.endsWith(tag)) {
					picsData.get(i).put("loading", View.GONE);
					break;
				}
			}
		} else {
			// Starting at the list size means no tag is renumbered when no picture matches.
			int position = picsData.size();
			for (int i = 0; i < picsData.size(); i++) {
				String[] tagsplit = picsData.get(i).get("tag").toString()
						.split(",");
				if (tagsplit[0].startsWith(result)) {
					position = i;
					picsData.remove(i);
					break;
				}
			}
			// The leading field of each tag is sent as fileindex when a picture is deleted or
			// replaced, so the entries after a removed one (now from position on) get their
			// index lowered by one.
			for (int i = position; i < picsData.size(); i++) {
				String[] tagsplit = picsData.get(i).get("tag").toString()
						.split(",");
				if (tagsplit == null || tagsplit.length < 4) {
					continue;
				}
				// Example: tags starting 0, 1 and 2 with "1" removed leave 0 and 2, and the old 2
				// becomes 1.
				int index = Integer.parseInt(tagsplit[0]) - 1;
				picsData.get(i).put("tag",
						index + "," + tagsplit[1] + "," + tagsplit[2] + "," + tagsplit[3]);
			}
		}
		picAdapter.bindData(picsData);
		picAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存图片到本地,并获得Bitmap
	 */
	private Bitmap compressBmpToFile(String imagePath, String imagesuffix) {
		Bitmap bmp = null;
		String imagepath = Utils.getInstance().getFilePath()
				+ "/WonderShare/activitypic/";
		File imgFileDir = new File(imagepath);
		if (!imgFileDir.exists()) {
			imgFileDir.mkdirs();
		}
		{// 不超过300K的图片直接复制，不压缩
			FileInputStream fis = null;
			try {
				File file = new File(imagePath);
				fis = new FileInputStream(file);
				// Sizes are whole kilobytes by integer division. Larger files take the empty
				// branch, and after the finally block closes the stream they continue to the
				// compression below.
				if (file.length() / 1024 > 300) {
				} else {
					// Small files are hashed from the original stream and copied unchanged, so
					// their MD5 name is that of the source image.
					currentMD5Name = MD5Utils.streamToMD5(fis);
					currentImagePath = imagepath + currentMD5Name;
					FileUtils.copyFile(imagePath, currentImagePath);
					bmp = BitmapFactory.decodeFile(currentImagePath);
					return bmp;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and height to keep memory low before re-encoding.
		options.inSampleSize = 2;
		Bitmap b1 = BitmapFactory.decodeFile(imagePath, options);
		Bitmap.CompressFormat compressFormat = null;
		if (imagesuffix.equals(".jpg") || imagesuffix.equals(".jpeg")) {
			compressFormat = Bitmap.CompressFormat.JPEG;
		} else if (imagesuffix.equals(".png")) {
			compressFormat = Bitmap.CompressFormat.PNG;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b1.compress(compressFormat, 100, baos);
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			b1.compress(compressFormat, 95, baos);// 把压缩后的数据存放到baos中
		}
		baos = new ByteArrayOutputStream();
		// A new stream is started here, and the bitmap is first rotated by the angle
		// FileUtils.readPictureDegree reads from the source file.
		bmp = FileUtils.rotaingImageView(FileUtils.readPictureDegree(imagePath), b1);
		bmp.compress(compressFormat, 100, baos);
		int quality = 100;
		// Quality drops by 5 per pass (100, 95, 90 and so on) until the result is at most 300 KB
		// or quality reaches 0, at most 20 passes. For PNG, Bitmap.compress ignores the quality
		// value.
		while (baos.toByteArray().length / 1024 > 300 && quality > 0) {// 循环判断如果压缩后图片是否大于300K,大于继续压缩
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			quality -= 5;
			bmp.compress(compressFormat, quality, baos);// 把压缩后的数据存放到baos中
		}
		FileOutputStream fos = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());

			// Here the MD5 is taken from the compressed bytes, so the stored name differs from the
			// source file's hash.
			currentMD5Name = MD5Utils.streamToMD5(bais);
			currentImagePath = imagepath + currentMD5Name;

			fos = new FileOutputStream(new File(currentImagePath));
			// 将压缩的图片写入路径
			fos.write(baos.toByteArray());
			fos.flush();
			bmp = BitmapFactory.decodeFile(currentImagePath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * Saving keeps the draft and closes the screen. Discarding clears the draft and, when online,
	 * asks the server through task 42 to drop this entry; the screen then closes once mHandler
	 * gets -1 back.
	 */
	private void showSaveDialog(String title) {
		new AlertDialog.Builder(this)
				.setTitle("提示").setMessage(title)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveArenaContent();
						goBack();
					}
				}).setNegativeButton("丢弃", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearArenaContent();
						if(Utils.getInstance().isNetworkConnected(ArenaGoDetailActivity.this)){
							submitDialog.doPost("正在丢弃...");
							sendDataToServer(null, 42, "", 1);
						}else{
							goBack();
						}
					}
				})
				.create().show();
	}
	
	/**
	 * Stores the text as typed, untrimmed, and each picture's full tag; only fields 1 to 3 of each
	 * tag are used when checkDrafts reads them back.
	 */
	private void saveArenaContent() {
		SharedPreferences sp = getSharedPreferences(DRAFTS, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(DRAFTS_AID, model.getAid());
		edit.putString(DRAFTS_UUID, uuid);
		edit.putString(DRAFTS_TEXT, et_arena_text.getText().toString());
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < picsData.size(); i++) {
				String tag = picsData.get(i).get("tag").toString();
				if(!tag.equals("")){
					JSONObject obj = new JSONObject();
					obj.put(DRAFTS_PIC_ITEM, tag);
					jsonArray.put(obj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		edit.putString(DRAFTS_PICS, jsonArray.toString());
		edit.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same draft prompt as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			judgeIsSaveDrafts("内容尚未提交，是否保存至草稿箱？");
		}
		return false;
	}

	@SuppressWarnings("unused")
	private class ViewHolder {
		private FrameLayout fl_choose_pic;
		private ImageView iv_choose_pic, iv_loading;
	}

	@SuppressWarnings("unused")
	private class MyPicAdapter extends BaseAdapter {

		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Context context;
		private int screenWidth = 0;
		private int content_margin = 0;
		private int body_margin = 0;
		private Bitmap pulsBitmap;

		public MyPicAdapter(Context context) {
			this.context = context;
			screenWidth = (int) Utils.getInstance().getPhoneWidth(context);
			body_margin = (int) context.getResources().getDimension(
					R.dimen.body_margin);
			content_margin = (int) context.getResources().getDimension(
					R.dimen.content_margin);
			// Loaded once and reused for every add tile.
			pulsBitmap = FileUtils.readBitmapByResource(context, R.drawable.img_plus);
		}

		private void addImagePlus() {
			Map<String, Object> pic = new HashMap<String, Object>();
			// The "+" path marks the add tile in getView, and its empty tag makes clickPic ignore
			// it.
			pic.put("path", "+");
			pic.put("tag", "");
			pic.put("loading", View.GONE);
			list.add(pic);
		}

		public void bindData(List<Map<String, Object>> data) {
			// Clearing first and then inserting the data at index 0 keeps the add entry last,
			// where getView looks for it.
			list.clear();
			if (data.size() < GRIDVIEW_NUM_COLUMNS) {
				addImagePlus();
			}
			list.addAll(0, data);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.arena_go_pic_item, parent, false);
				holder = new ViewHolder();
				holder.fl_choose_pic = (FrameLayout) convertView.findViewById(R.id.fl_choose_pic);
				holder.iv_choose_pic = (ImageView) convertView.findViewById(R.id.iv_choose_pic);
				setImgeViewHeight(holder.iv_choose_pic);
				holder.iv_loading = (ImageView) convertView.findViewById(R.id.iv_loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the last cell can be the add tile; its second child is hidden and a tap opens
			// the source chooser.
			if (position == list.size() - 1
					&& list.get(position).get("path").toString().equals("+")) {
				holder.fl_choose_pic.setBackgroundResource(R.drawable.roundrect_border_dashed_transparent);
				holder.iv_choose_pic.setImageBitmap(pulsBitmap);
				holder.iv_choose_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.iv_choose_pic.setPadding(dp_10, 0, dp_10, 0);
				holder.fl_choose_pic.getChildAt(1).setVisibility(View.GONE);
				holder.fl_choose_pic.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickPlus();
					}
				});
			} else {
				holder.fl_choose_pic.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				holder.iv_choose_pic.setScaleType(ImageView.ScaleType.FIT_XY);
				// Each thumbnail is decoded from disk when its cell is drawn; the decoded bitmap
				// is recycled once the rounded copy is made.
				Bitmap bitmap = FileUtils.readBitmapByPath(list.get(position).get("path")
						.toString(), true);
				holder.iv_choose_pic.setImageBitmap(FileUtils.GetRoundedCornerBitmap(bitmap, dp_10*2));
				bitmap.recycle();
				holder.iv_choose_pic.setPadding(0, 0, 0, 0);
				int loading = (Integer) list.get(position).get("loading");
				holder.iv_loading.setVisibility(loading);
				// The spinner animation is started or stopped to match the entry's loading value,
				// because recycled cells may carry a running animation.
				AnimationDrawable aniDrawable = (AnimationDrawable) holder.iv_loading.getBackground();
		        if(loading == View.VISIBLE){
					if(!aniDrawable.isRunning()){
						aniDrawable.start();
					}
		        }else{
					if(aniDrawable.isRunning()){
						aniDrawable.stop();
					}
		        }
				holder.fl_choose_pic.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is read at tap time, so it includes any renumbering done by
						// changePicsData since the cell was drawn.
						clickPic(list.get(position).get("tag").toString());
					}
				});
			}
			return convertView;
		}

		/**
		 * Without a positive layout width, one column's width is computed from the screen width
		 * less the margins and gaps. The height is then width × 800 / 600, so 150 px wide gives
		 * 200 px high.
		 */
		private void setImgeViewHeight(View view) {
			FrameLayout.LayoutParams parms00 = (FrameLayout.LayoutParams) view.getLayoutParams();
			float w00 = parms00.width;
			if(w00 <= 0){
				w00 = (screenWidth-body_margin*2-content_margin*(gv_pic_list.getNumColumns()-1))/gv_pic_list.getNumColumns();
			}
			parms00.height = (int) (w00 / 600 * 800);
			view.setLayoutParams(parms00);
		}
		
		/**
		 * Both tap handlers require a network connection, because every choice leads to a server
		 * request.
		 */
		private void clickPlus() {
			if(!Utils.getInstance().isNetworkConnected(ArenaGoDetailActivity.this)){
				Toast.makeText(ArenaGoDetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				return;
			}
			choosePicDialog.show();
		}
		
		private void clickPic(String tag) {
			if (tag == null || tag.equals("")) {
				return;
			}
			if(!Utils.getInstance().isNetworkConnected(ArenaGoDetailActivity.this)){
				Toast.makeText(ArenaGoDetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				return;
			}
			showChoosePictureDialog(tag);
		}
	}
	
	/**
	 * Built anew on each tap so the choices act on this picture's tag. Deleting sends task 42 with
	 * tag 2, which puts the picture's index into fileindex; the reply then removes it through
	 * changePicsData. The photo choices set currentPicTag so the result replaces this picture.
	 */
	private void showChoosePictureDialog(final String tag) {
		AlertDialog.Builder chooseDialog = new AlertDialog.Builder(ArenaGoDetailActivity.this);
		chooseDialog.setSingleChoiceItems(new ArrayAdapter<String>(ArenaGoDetailActivity.this,
				android.R.layout.simple_list_item_1, choices3), -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							currentPicTag = "";
							String[] splits = tag.split(",");
							sendDataToServer(splits, 42, "", 2);
							break;
						case 1:
							currentPicTag = tag;
							doTakePhoto();
							break;
						case 2:
							currentPicTag = tag;
							doPickPhotoFromGallery();
							break;
						}
					}
				});
		chooseDialog.create().show();
	}
	
}
