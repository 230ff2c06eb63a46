/*
 * Lets the user write a post of a given type (text plus an optional image), send it to the server,
 * and then share it to signed-in ShareSDK platforms. onCreate reads the type name and id from the
 * intent, collects the signed-in platforms, wires the views, restores any draft and draws one
 * toggleable icon per platform. A captured or picked image is copied or recompressed into basePath
 * under its MD5 name. md5Name, extension, imagePath and isImageSelected carry that choice to
 * publish, the save-draft dialog and sharing. publish sends a JSON request through TaskCore, and a
 * successful reply can trigger sharing to each platform the user left selected.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.R;

import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.MD5Utils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.SubmitDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Handles its own clicks: the return and post buttons, the image view and each dynamically created
 * platform layout all arrive in onClick.
 */
public class PublishActivity extends Activity implements View.OnClickListener{
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;// 从相册中选取
	private static final int CAMERA_WITH_DATA = 3023;// 调相机
	private TextView tvReturn, tvPost;
	private TextView tvTitle, tvContentLength;
	private GifImageView ivTakepic;
	private EditText etPublishContent; // 发表内容
	private SharedPreferences spOtherInfo;
	/**
	 * md5Name is the stored image's file name under basePath (the MD5 of its bytes, with no
	 * extension). extension holds the dot-prefixed type such as ".png" and is sent separately. pid
	 * is filled from the server reply and used in the share link.
	 */
	private String md5Name = "", extension = "", picUri = "", pid = "";
	private SubmitDialog submitDialog;
	private boolean isImageSelected = false; // 是否已选择图片
	private String ptname = "", ptid = ""; // 帖子类型的名称和ID
	private List<Platform> platformList; // 分享的平台列表
	private static final String PLATFORM_SELECTED = "selected"; // 选中的平台
	private static final String PLATFORM_UNSELECTED = "unselected"; // 未选中的平台
	private LinearLayout llShare; // 平台的布局
	/**
	 * basePath is set in onCreate; imagePath becomes basePath + md5Name each time an image is
	 * stored.
	 */
	private String basePath = "", imagePath = ""; // 文件图片保存的路径  
	/**
	 * Kept across activity recreation through onSaveInstanceState, because the camera writes to
	 * this file while another app is in front.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片
	/**
	 * Checked in publish and shown in the counter, e.g. "0/500" at start.
	 */
	private int publishLength = 500; // 发表的最大字数
	/**
	 * Goes up once per icon in createSharePlatformList because every icon starts selected, then
	 * onClick adjusts it on each toggle; publish shares only while it is above zero.
	 */
	private int countOfSelectedPlatforms = 0; // 选中的平台数目
	
	/**
	 * Restores a draft from the "drafts" preferences: the text always, and the image only while
	 * the image view is visible. A loaded image sets the same fields as a fresh pick. If the file
	 * can't be loaded, the draft's image keys are blanked so it is not retried.
	 */
	private void checkDrafts() {
		String picType;	
		// 判断是否有草稿
		SharedPreferences sp = getSharedPreferences("drafts", MODE_PRIVATE);
		String text = sp.getString("text", "");
		picUri = sp.getString("picUri", "");
		if (!text.equals("")) {
			etPublishContent.setText(text);
			// Puts the cursor after the restored text.
			etPublishContent.setSelection(text.length());
		}
		// 段子时没有图片
		if (ivTakepic.getVisibility() == View.VISIBLE && !picUri.equals("")) {
			if (Util.getInstance().getBitmapFromSdcard(picUri)) {
				// 获取MD5File
				md5Name = picUri.substring(picUri.lastIndexOf("/") + 1);             //是用md5的值来作为文件名的
				picType = sp.getString("picType", "");
				extension=picType;
				if(picType.equals(".gif"))
				{
					try {
						// A GIF is shown stopped on frame 1 as a still preview.
						GifDrawable gifFromFile = new GifDrawable( picUri );
						ivTakepic.setImageDrawable(gifFromFile);
						((GifDrawable) ivTakepic.getDrawable()).stop();
						((GifDrawable) ivTakepic.getDrawable()).seekTo(1);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Bitmap bm=BitmapFactory.decodeFile(picUri);
					// Only the thumbnail is displayed, so the full bitmap is recycled right after.
					ivTakepic.setImageBitmap(FileUtils.getThumbnail(bm,picType)); 
					bm.recycle();
				}
				// The tag holds the file path; shareToWeibo reads it as the image to share.
				ivTakepic.setTag(picUri);
				isImageSelected = true;
			} else {// 加载图片失败，那么清空草稿箱相关图片信息
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("picType", "");
				ed.putString("picUri", "");
				ed.commit();
			}
		}
	} 

	/**
	 * 判断图片大小，不超过300KB时直接拷贝，否则缩小采样并逐步降低质量压缩到300KB以下，以MD5命名保存
	 */
	private Bitmap compressBmpToFile(String filepath)
	{		
		// Returns the bitmap decoded from the stored copy, or null if that decode fails. It also
		// sets md5Name and imagePath, which publish and the draft dialog read later.
		Bitmap bmp =null;
		boolean compressOneTime=false;   
		FileInputStream fis1=null;
		int options=100;
		try {
			 File bmpfile=new File(filepath);
			 fis1= new FileInputStream(bmpfile);
			 long fileLength = bmpfile.length();  // 计算文件大小
			 //判断文件小于300KB
			if(fileLength/1024<=300)
			{
				compressOneTime=true;        //小于300K不压缩
				// Hashing the original bytes means an identical image always maps to the same
				// stored name.
				md5Name = MD5Utils.streamToMD5(fis1);				
				imagePath = basePath + md5Name;
				FileUtils.copyFile(filepath, imagePath);
				bmp=BitmapFactory.decodeFile(imagePath);				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
		        if(fis1!=null)
		    	   try {
						fis1.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		}
		// Reached for files over the limit, and also when the copy branch threw before setting the
		// flag.
		if(compressOneTime==false)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Halves each dimension, e.g. 4000x3000 decodes as 2000x1500 at a quarter of the
			// memory.
			opts.inSampleSize=2;
			bmp=BitmapFactory.decodeFile(filepath,opts);
			Bitmap.CompressFormat imgFormat=null;
			// ".jpg"/".jpeg" map to JPEG and ".png" to PNG; any other extension leaves the format
			// null.
			if(extension.equals(".jpg")||extension.equals(".jpeg"))
			   imgFormat=Bitmap.CompressFormat.JPEG;
			else if(extension.equals(".png"))
			   imgFormat=Bitmap.CompressFormat.PNG;
			ByteArrayOutputStream tempstream=new ByteArrayOutputStream();
			bmp.compress(imgFormat,100, tempstream);
			if(tempstream.toByteArray().length/1024>1024)
			{
				tempstream.reset();
				bmp.compress(imgFormat, 95, tempstream);
			}
			FileOutputStream  fos=null;	
			// 按照片的旋转角度把图片转正
			int degree=FileUtils.readPictureDegree(filepath);   
			bmp=FileUtils.rotaingImageView(degree, bmp);		
			tempstream.reset();
			// The final encoding starts at quality 100; the loop below lowers it.
			bmp.compress(imgFormat, 100, tempstream);
			// Quality drops by 5 on each pass (100, 95, 90, ...) until the encoded bytes are 300
			// KB or less, or it reaches 0 (PNG ignores it).
			while(tempstream.toByteArray().length/1024>300&&options>0)
			{
				tempstream.reset();
				options-=5;
				bmp.compress(imgFormat, options, tempstream);
			}
			try {
					// The hash is taken over the compressed bytes, so the name matches the content
					// actually written.
					ByteArrayInputStream tempinputstream=new ByteArrayInputStream(tempstream.toByteArray());
					md5Name = MD5Utils.streamToMD5(tempinputstream);				
					imagePath = basePath + md5Name;
					fos=new FileOutputStream(new File(imagePath));
					fos.write(tempstream.toByteArray());
					fos.flush();
					// The returned bitmap is decoded from the file just written, not from the
					// in-memory one.
					bmp=BitmapFactory.decodeFile(imagePath);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			finally
			   {
			       if	(fos!=null)
					   try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}						
			   }
		}
		return bmp;
	}

	// 创建已授权的分享平台列表
	@SuppressWarnings("deprecation")
	private void createSharePlatformList() {
		// With no list, no icons are drawn and the selected count stays 0.
		int platCount = (this.platformList == null) ? 0 : this.platformList
				.size();
		// Sizes in dp: a 35x30 container with a 9 right margin, a 30x30 logo on the left, and a
		// 20x20 tick badge at the bottom right.
		int p0 = R.dipToPx(this, 35), p1 = R.dipToPx(this, 30), p2 = R
				.dipToPx(this, 20), p3 = R.dipToPx(this, 9);
		LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(p0, p1);
		rllp.gravity = Gravity.CENTER_VERTICAL;
		rllp.setMargins(0, 0, p3, 0);
		RelativeLayout.LayoutParams rlLp3 = new RelativeLayout.LayoutParams(p1,
				p1);
		rlLp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams rlLp1 = new RelativeLayout.LayoutParams(p2,
				p2);
		rlLp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlLp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		for (int i = 0; i < platCount; i++) {
			RelativeLayout shareLayout = new RelativeLayout(this);
			shareLayout.setLayoutParams(rllp);
			ImageView ivStylePlatform = new ImageView(this);
			ivStylePlatform.setLayoutParams(rlLp3);
			ivStylePlatform.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivStylePlatform.setImageBitmap(getPlatLogoLight(platformList.get(i)
					.getName()));
			// The badge is added second, so onClick reaches it as child 1 to show or hide it.
			ImageView ivSelectPlatform = new ImageView(this);
			ivSelectPlatform.setLayoutParams(rlLp1);
			ivSelectPlatform.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ivSelectPlatform.setImageResource(com.example.wondershare.R.drawable.logo_selected);
			ivSelectPlatform.setVisibility(View.VISIBLE);
			countOfSelectedPlatforms++;
			shareLayout.addView(ivStylePlatform);
			shareLayout.addView(ivSelectPlatform);
			// The tag has the form "<name>_selected" or "<name>_unselected"; onClick and share
			// split it on "_" and read part 1 as the state.
			shareLayout.setTag(platformList.get(i).getName() + "_" + PLATFORM_SELECTED);
			shareLayout.setOnClickListener(this);
			llShare.addView(shareLayout);
		}
	}
	private Bitmap getPlatLogoLight(String platformName) {
		Bitmap bitmap = null;
		if (platformName != null) {
			// Looks the logo up by resource name through ShareSDK's R helper; an id of 0 or less
			// means not found, and null is returned.
			int i = R.getBitmapRes(this, "ic_" + platformName + "_light");
			if (i > 0)
				bitmap = BitmapFactory.decodeResource(getResources(), i);
		}
		return bitmap;
	}
	private void goBack() {
		// Finishes with a slide-out-to-bottom animation and drops this activity from the
		// MyApplication list that onCreate added it to.
		finish();
		this.overridePendingTransition(com.example.wondershare.R.anim.default_anim_stay,
				com.example.wondershare.R.anim.slide_out_to_bottom);
		MyApplication.getInstance().removeActivity(this);
	}

	private void initDialog() {
		submitDialog = new SubmitDialog(this, com.example.wondershare.R.style.FullscreenDialog);
		submitDialog.setOnPostListener(new SubmitDialog.OnPostListener() {
			@Override
			public void onFinished(boolean success) {
				// Re-enabled on every outcome; a failure leaves the editor open so the user can
				// retry.
				tvPost.setEnabled(true);
				if (success) {
					// Drafts are cleared only on success, so a failed post still keeps the user's
					// content.
					SharePrefUtils.clearDuanZiDrafts(PublishActivity.this);
					goBack();
				}
			}

			@Override
			public void onPosting() {
				// Disabled while posting so a second tap can't send a duplicate.
				tvPost.setEnabled(false);
			}
		});
		// Not cancelable, so the dialog can't be dismissed while the request is running.
		submitDialog.setCancelable(false);
	}

	private void initPublishViews() {
		tvTitle.setText("发表 - " + ptname);
		tvContentLength.setText("0/" + publishLength);
		// The "段子" type hides the image view. checkDrafts and judgeIsSaveDrafts then treat the
		// post as text-only by checking that visibility.
		if (ptname.equals("段子"))
			ivTakepic.setVisibility(View.GONE);
		// Runs after the visibility is set, since checkDrafts only restores an image when the view
		// is visible.
		checkDrafts();
	}

	private void initVars() {
		// Keeps only platforms whose stored user id is non-empty, i.e. ones the user has signed in
		// to; the loop exits through the return.
		Platform[] platforms = ShareSDK.getPlatformList(this);
		platformList = new ArrayList();
		int i = 0;
		while (true) {
			if (i >= platforms.length)
				return;
			String uid = platforms[i].getDb().getUserId();
			if ((uid != null) && (!uid.equals("")))
				platformList.add(platforms[i]);
			++i;
		}
	}

	// 初始化view
	private void initViews() {
		tvReturn = (TextView) findViewById(com.example.wondershare.R.id.tv_publish_return);
		tvPost = (TextView) findViewById(com.example.wondershare.R.id.tv_publish_post);
		tvTitle = (TextView) findViewById(com.example.wondershare.R.id.tv_publish_title);
		tvContentLength = (TextView) findViewById(com.example.wondershare.R.id.tv_content_length);
		ivTakepic = (GifImageView) findViewById(com.example.wondershare.R.id.iv_takepic);
		etPublishContent = (EditText) findViewById(com.example.wondershare.R.id.et_publish_content);
		etPublishContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				// Counts the raw length including spaces, the same untrimmed length that publish
				// checks.
				tvContentLength.setText(edt.length() + "/" + PublishActivity.this.publishLength);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		ivTakepic.setOnClickListener(this);
		tvReturn.setOnClickListener(this);
		tvPost.setOnClickListener(this);
		llShare = (LinearLayout) findViewById(com.example.wondershare.R.id.ll_publish_share);
	}

	/**
	 * 是否保存草稿
	 */
	private void judgeIsSaveDrafts() {
		// Trimmed, so text that is only whitespace counts as empty and is not offered for saving.
		String text = etPublishContent.getText().toString().trim();
		if (ivTakepic.getVisibility() == View.VISIBLE) { //美图
			if (text.equals("") && !isImageSelected) { //内容和图片都为空
				SharePrefUtils.clearDuanZiDrafts(this);
				goBack();
			} else
				showSaveDialog(text); //内容或图片不为空
		} else if (text.equals("")){ //段子
			SharePrefUtils.clearDuanZiDrafts(this);
			goBack();
		}else{
			showSaveDialog(text); //段子内容不为空
		}
	}

	// 打开相应的帖子
	public static void open(Context context, String ptname, String ptid) {
		// The caller must be an Activity, because the context is cast to one for the slide-in
		// transition.
		Intent intent = new Intent(context, PublishActivity.class);
		intent.putExtra("ptname", ptname);
		intent.putExtra("ptid", ptid);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				com.example.wondershare.R.anim.slide_in_from_bottom, com.example.wondershare.R.anim.default_anim_stay);
	}

	/**
	 * 发表内容,同时检查发表内容和图片
	 */
	private void publish() {
		// Untrimmed length, e.g. 501 characters is refused with a toast and nothing is sent.
		if (etPublishContent.getText().toString().length() > publishLength) {
			Toast.makeText(this, "发表的字数已经超过上限" + publishLength + "字", 0).show();
			return;
		} 
		else if((ptname.equals("美图"))&&!isImageSelected)
		{
			Toast.makeText(this,"请选择发表的图片", 0).show();
			return;
		}
		else {
			JSONArray jsonArray = new JSONArray();
			JSONObject jo = new JSONObject();
			try {
				// 15 is the task number the reply handler checks with getTaskNO.
				jo.put("ino", 15);
				// Random users send an empty uid.
				if (Util.isRandomUser)
					jo.put("uid", "");
				else
					jo.put("uid", Util.uid);
				jo.put("pdetails", etPublishContent.getText().toString());
				jo.put("ptid", ptid);
				// filename is always sent, but "file" (the local path) is added only when an image
				// is shown and selected.
				jo.put("filename", md5Name + extension);
				if( (ivTakepic.getVisibility() == View.VISIBLE) && isImageSelected)
					jo.put("file", basePath + md5Name);
				jsonArray.put(jo);
				// The request body becomes json={"data":[{...}]}, an array holding this single
				// object.
				String jsonString = jsonArray.toString();
				submitDialog.doPost("正在提交...");
				TaskCore.getInstance(this).golfTask(
						new TaskListener() {
							@Override
							public void onFinish_Task(BasicAnalytic arg0) {
								try {
									if (arg0.getC() == 200) {
										if (arg0.getTaskNO() == 15) {
											ArrayList<PostInfoModel> list = ((Analytic_Query) arg0)
													.getList();
											// The first item's ptitle is kept as pid for the share
											// link.
											pid = list.get(0).getPtitle();
											MobclickAgent.onEvent(PublishActivity.this
													.getApplicationContext(), "publish_finish");
											submitDialog.doFinish("提交成功\n待审核通过后才会显示你发表的内容", true);
											// Shares only when at least one platform is still
											// selected and the user is not a random user.
											if( (countOfSelectedPlatforms >0) && (!Util.isRandomUser))
												share();
										}
									} else
										submitDialog.doFinish("提交失败", false);
								} catch (Exception e) {
									e.printStackTrace();
									submitDialog.doFinish("提交失败", false);
									return;
								}
							}
						},
						"json={\"data\":" + jsonString + "}",
						spOtherInfo,
						"1",
						true);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Layout child i is paired with platformList entry i - 1, so the loop starts at index 1.
	 */
	private void share() {
		List<Platform> list = new ArrayList<Platform>();
		for (int i = 1; i < llShare.getChildCount(); i++) {
			View v = llShare.getChildAt(i);
			String tag = v.getTag().toString();
			String[] tags = tag.split("_");
			if (tags[1].equals(PLATFORM_SELECTED)) { 
				list.add(platformList.get(i - 1));
			}
		}
		shareToWeibo(list);
	}

	/**
	 * items is either [take photo, pick from gallery] or the same with "delete picture" placed at
	 * index 0.
	 */
	private void showChoosePictureDialog(final List<String> items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// With the delete entry present, the other two options shift down by one index.
				if (items.size() >= 3)//已选图片时第一项为删除图片
				{
					switch (which) {
					case 0:
						// Deleting clears the flag, so publish and the save dialog stop attaching
						// the image.
						ivTakepic.setImageResource(com.example.wondershare.R.drawable.img_takepic);
						isImageSelected = false;
						break;
					case 1:
						doTakePhoto();
						break;
					case 2:
						doPickPhotoFromGallery();
						break;
					}
				}
				else
				{
					switch (which) {
					case 0:
						doTakePhoto();
						break;
					case 1:
						doPickPhotoFromGallery();
						break;
					}
				}
			}
		});
		builder.create().show();
	}

	private void showSaveDialog(final String str) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(ptname + "尚未提交，是否保存？")
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String absolutePath = "";
						// Shadows the field; it is filled from the field only when an image is
						// selected, otherwise both saved values are empty strings.
						String extension = "";
						if (isImageSelected) {
							absolutePath = basePath + md5Name;
							extension = PublishActivity.this.extension;
						}
						SharePrefUtils.saveDuanZiDrafts(PublishActivity.this,
								ptid, ptname, str, absolutePath, extension);
						goBack();
					}
				})
				.setNegativeButton("丢弃",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharePrefUtils
										.clearDuanZiDrafts(PublishActivity.this);
								goBack();
							}
						}).create().show();
	}
	
	/**
	 * 打开图库选择图片
	 */
	protected void doPickPhotoFromGallery() {
		try {
			Intent it = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The result is read from data.getData() in onActivityResult.
			it.putExtra("return-data", true);
			startActivityForResult(it, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", 0).show();
		}
	}

	/**
	 * 从照相机拍摄图片
	 */
	protected void doTakePhoto() {
		// Needs mounted external storage, because the photo is written under DCIM/Camera.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "检查到没有安装SD卡", 0).show();
			return;
		}
		try {
			File path = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Camera");
			if (!path.exists()) {
				path.mkdirs();
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss");
			String dateString = dateFormat.format(new Date());
			// The file name carries a timestamp to the second, so each capture gets a new file.
			mCurrentPhotoFile = new File(path, "IMG_" + dateString + ".jpg");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// With EXTRA_OUTPUT the camera writes the full image to this file, and
			// onActivityResult reads mCurrentPhotoFile instead of the returned intent.
			camera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(camera, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e1) {
			Toast.makeText(this, "资源未找到", 1).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, and any image already chosen is kept.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap=null;
			if (requestCode == CAMERA_WITH_DATA) {
				// Camera captures are always stored as JPEG, so compressBmpToFile picks JPEG.
				extension=".jpg";    //拍照得到的是jpg格式图片
				bitmap=compressBmpToFile(mCurrentPhotoFile.getAbsolutePath());
				if(bitmap!=null)
				{
					ivTakepic.setImageBitmap(FileUtils.getThumbnail(bitmap, extension));
					ivTakepic.setTag(this.imagePath);
					isImageSelected = true;
				}	     
			}
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData();
				if (originalUri != null) {
					// Resolves the content URI to a file path through the DATA column.
					Cursor cursor = resolver.query(originalUri,
							new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String filepath = cursor.getString(index);
					File file=new File(filepath);
					if(!file.exists())
					{
						Toast.makeText(this, "该图片不存在，请重新选择", 0).show();
						return ;
					}
					// The extension is everything from the last dot, and the check is
					// case-sensitive, e.g. "a.JPG" gives ".JPG" and is refused.
					String ext=filepath.substring(filepath.lastIndexOf("."));
					if(!ext.equals(".jpg")&&!ext.equals(".jpeg")&&!ext.equals(".png")&&!ext.equals(".gif"))
					{
						Toast.makeText(this, "图片仅支持jpg，jpeg，png，gif的格式，请重新选择", 1).show();
						return ;
					}
					else
					{
						extension=ext;
						FileInputStream fis = null;
						if(extension.equals(".gif"))   //gif不压缩，直接拷贝
						{
							try {
								/*  检查gif的大小是否超过 5MB ，如果超过则要求重新选择*/ 
								File bmpfile=new File(filepath);
								 long fileLength = bmpfile.length();  // 计算文件大小
								 // 5242880 is 5 × 1024 × 1024 bytes.
								 if(fileLength>5242880L)
								 {
									 Toast.makeText(this, "发表的gif图片最大限制为5MB，请重新选择", 1).show();
									 return;
								 }
								 fis = new FileInputStream(bmpfile);
								 md5Name = MD5Utils.streamToMD5(fis);
								 this.imagePath = basePath + md5Name;
								 FileUtils.copyFile(filepath, imagePath);//将本地图片拷贝到basePath + md5Name地址上
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							finally 
							{
								try {
									if (fis != null)
										fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// The GIF is shown from its URI and paused on frame 1, like the draft
							// preview.
							ivTakepic.setImageURI(originalUri);
							((GifDrawable) ivTakepic.getDrawable()).stop();
							((GifDrawable) ivTakepic.getDrawable()).seekTo(1);
							// The tag holds the copy under basePath, which sharing uses as the
							// image path.
							ivTakepic.setTag(this.imagePath);
							isImageSelected = true;
						}
						else
						{ 
							bitmap=compressBmpToFile(filepath);  //压缩图片并以MD5为文件名保存到basePath下
							if (bitmap != null) {
								ivTakepic.setImageBitmap(FileUtils.getThumbnail(bitmap, extension));
								ivTakepic.setTag(this.imagePath);
								isImageSelected = true;
							}
						}		
					}
				} else {
					Toast.makeText(this, "获取图片失败", 0).show();
				}
			}
			if (bitmap != null) { //缩略图已生成，回收原图
				bitmap.recycle();
			}
		}
	}
  
	@Override
	public void onClick(View v) {
		// The platform layouts are created without an id, so they match no case here and are
		// handled by the instanceof check below.
		switch (v.getId()) {
		case com.example.wondershare.R.id.tv_publish_return:
			judgeIsSaveDrafts();
			break;
		case com.example.wondershare.R.id.tv_publish_post:
			String text = etPublishContent.getText().toString().trim();//用trim来去掉首尾多余的空格
			if (text.equals("") && !isImageSelected) 
			{
				Toast.makeText(this, "请填写发表内容", Toast.LENGTH_SHORT).show();
			} 
			else if (Utils.isContainedOtherChar(text)) 
			{
				Toast.makeText(this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
			} 
			else if (!Utils.getInstance().isNetworkConnected(this)) 
			{
				Toast.makeText(this, getResources().getString(com.example.wondershare.R.string.net_disabled), Toast.LENGTH_SHORT).show();
			} 
			else 
			{
				publish();
			}
			break;
		case com.example.wondershare.R.id.iv_takepic:
			List<String> items;
			items=new ArrayList();
			items.add("拍照");
			items.add("从相册中选择");
			if(isImageSelected)
				items.add(0,"删除图片");
			showChoosePictureDialog(items);
			break;
		}
		
		// Flips the icon's state in its tag, the badge's visibility and the selected count
		// together, so share and publish see a consistent choice.
		if (v instanceof RelativeLayout) {
			RelativeLayout rlayout = (RelativeLayout) v;//此时v是平台ic
			String tag = rlayout.getTag().toString();
			String[] tags = tag.split("_");
			if (tags[1].equals(PLATFORM_SELECTED)) {//此时tags[]说明该平台已经被选中，因此我们隐藏选中的标志，以示未选中 
				rlayout.setTag(tags[0] + "_" + PLATFORM_UNSELECTED);//sina_selected->sina_unselected
				rlayout.getChildAt(1).setVisibility(View.GONE);//隐藏选中标志
				countOfSelectedPlatforms--;
			} else {//此时没被选中
				rlayout.setTag(tags[0] + "_" + PLATFORM_SELECTED); //再显示出来
				rlayout.getChildAt(1).setVisibility(View.VISIBLE);
				countOfSelectedPlatforms++;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target when the activity was recreated while the camera app was
		// open.
		if (savedInstanceState != null && savedInstanceState.getString("currentPhotoFile") != null)
			mCurrentPhotoFile = new File(savedInstanceState.getString("currentPhotoFile"));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 这行代码必须在setContentView()之前
		setContentView(com.example.wondershare.R.layout.publish);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		ptname = intent.getStringExtra("ptname");
		ptid = intent.getStringExtra("ptid");
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		// All stored images go under this folder, named by their MD5.
		basePath = Utils.getInstance().getFilePath() + "/WonderShare/postpic/";
		initDialog();
		// initVars must run before createSharePlatformList, and initViews before initPublishViews,
		// since each later step uses what the earlier one sets.
		initVars();
		initViews();
		initPublishViews();
		createSharePlatformList();
		MobclickAgent.onEvent(getApplicationContext(), "publish_try");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentPhotoFile != null)
			outState.putString("currentPhotoFile", mCurrentPhotoFile.getAbsolutePath());
	}
	// 当点击返回键时，判断是否保存草稿
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the activity is not closed directly; judgeIsSaveDrafts decides
		// when to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			judgeIsSaveDrafts(); // 退出时，看是否保存草稿
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 分享到微博
	 */
	public void shareToWeibo(List<Platform> list) {
		Platform.ShareParams sp = new Platform.ShareParams();  //分享参数
		String text = etPublishContent.getText().toString();
		// Longer text is cut to 116 characters plus "...", e.g. 200 characters become 119, before
		// the link is appended.
		if (text.length() > 117) {
			text = text.substring(0, 116) + "...";
		}
		// The link carries the post id returned by the server and the stored user id.
		String url = "http://jokes.example/Fenxiang/index.html?pid=" + pid + "&uid=" + SharePrefUtils.readUserId(this);
		text = text + url;
		sp.setText(text);
		int n = 1;   // SHARE_TEXT=1   Share_SHARE_IMAGE=2    SHARE_GIF=9
		if (isImageSelected) {
			// The image path comes from the view's tag, which is set whenever an image is picked,
			// captured or restored.
			sp.setImagePath(ivTakepic.getTag().toString());
			if(extension.equals(".gif"))
				n = 9;
			else                      n = 2;
		}
		sp.setShareType(n);
		for (Platform platform : list) {
			// Gets the platform instance from ShareSDK by name and shares the same parameters to
			// each one in the list.
			Platform p = ShareSDK.getPlatform(platform.getName());
			p.share(sp);
		}
	}
}
