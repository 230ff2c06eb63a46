/*
 * Lets the user compose an arena post made of a text statement and one picture, then either submit
 * it as a JSON task or keep it as a draft. A picture from the camera or the gallery always passes
 * through the system crop activity, which writes into imageFile. compressBmpToFile then copies or
 * re-encodes that file into basePath under an MD5-based name and records the result in imagePath.
 * imagePath is the shared state: empty means no picture, and it drives the picture menu, draft
 * saving, the back prompt and post validation. onCreate must set basePath, imageFile and extension
 * before drafts are restored or any capture starts.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishArenaActivity extends Activity implements View.OnClickListener{

	// 拍摄照片功能返回启动码
	private static final int CAMERA_WITH_DATA = 1023;
	// 从相册选择照片功能返回启动码
	private static final int PHOTO_PICKED_WITH_DATA = 1021;
	// 调用系统裁剪图片功能返回启动码
	private static final int CROP_IMAGE = 1022;
	// 裁剪后的路径
	private File imageFile;
	// 压缩后图片的路径
	private String imagePath = "";
	
	/**
	 * Disabled while a submission is running and enabled again when the submit dialog reports it
	 * has finished.
	 */
	private TextView tvPost;
	private ImageView ivPublishPic;
	private EditText etPublishWords;
	/** 提交或检查提交的dialog */
	private SubmitDialog submitDialog;
	/** 保存的dialog */
	private AlertDialog saveDialog;
	
	/**
	 * Preferences fetched from Utils in onCreate and handed to the task call in publish.
	 */
	private SharedPreferences spOtherInfo;

	/**
	 * Crop aspect ratio sent to the crop intent; initViews sizes the preview with the same 4:3
	 * ratio.
	 */
	private final int ASPECTX = 4;
	private final int ASPECTY = 3;
	/**
	 * Suffix including the dot, taken from the temp path in onCreate (".jpg") or restored from a
	 * draft's pk_picType; it picks the compress format and the suffix of saved files.
	 */
	private String extension = "";
	/**
	 * Stays empty when there is no SD card; in that case crop results are not compressed and
	 * imagePath is not set from them.
	 */
	private String basePath = "";

	/**
	 * The context is cast to Activity to set the slide-up transition, so callers must pass an
	 * Activity.
	 */
	public static void open(Context context) {
		Intent intent = new Intent(context, PublishArenaActivity.class);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.default_anim_stay);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void cropImageUri(Uri uri) {

		// Requests a 4:3 crop saved to imageFile as JPEG; return-data is false, so
		// onActivityResult reads the result back from imageFile instead of from the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", ASPECTX);
		intent.putExtra("aspectY", ASPECTY);
		intent.putExtra("output", Uri.fromFile(imageFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// 不返回人脸数据
		intent.putExtra("return-data", false);
		startActivityForResult(intent, CROP_IMAGE);
	}
	
	/** 压缩图片 */
	private Bitmap compressBmpToFile(String photo_path) {
		// Takes one of two paths: a small file is copied unchanged, while a larger one, or one
		// whose copy threw, is decoded at reduced size, rotated and re-encoded. In both paths
		// imagePath and the returned bitmap come from the saved copy.
		Bitmap bitmap = null;
		boolean readRight = false;
		InputStream input = null;
		try {
			File file = new File(photo_path);
			input = new FileInputStream(file);
			// Integer division: 308,223 bytes gives 300 and takes the copy path, while 308,224
			// bytes gives 301 and is re-encoded.
			if(file.length() / 1024 <= (3*100)) {
				// The name is the MD5 of the file's content, so the same image always maps to the
				// same file under basePath.
				imagePath = basePath + MD5Utils.streamToMD5(input) + extension;
				FileUtils.copyFile(photo_path, imagePath);
				bitmap = BitmapFactory.decodeFile(imagePath);
				readRight = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// readRight is still false here when the file was too large or the copy threw.
		if(!readRight){
			Bitmap rawBitmap = null;
			OutputStream output = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each dimension, for example 4000x3000 decodes to
				// 2000x1500.
				options.inSampleSize = 2;
				rawBitmap = BitmapFactory.decodeFile(photo_path, options);
				CompressFormat format = null;
				// 通过文件的后缀去识别应该压缩成为哪种格式
				if(extension.equals(".jpg") || extension.equals(".jpeg")){
					format = CompressFormat.JPEG;
				} else if(extension.equals(".png")){
					format = CompressFormat.PNG;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				rawBitmap.compress(format, 100, baos);
				int options2 = 100;
				if (baos.toByteArray().length / 1024 > 1024) {
					baos.reset();
					rawBitmap.compress(format, 95, baos);
				}
				// Rotates by the degree FileUtils reads from the source file, then re-encodes at
				// quality 100 as the starting point for the loop below.
				rawBitmap = FileUtils.rotaingImageView(
						FileUtils.readPictureDegree(photo_path), rawBitmap);
				baos.reset();
				rawBitmap.compress(format, 100, baos);
				// Quality drops by 5 from 100 (95, 90, ...) until the encoded size is at most 300
				// KB, or it reaches 0 (PNG ignores it).
				while (baos.toByteArray().length / 1024 > 3*100 && options2 > 0) {
					baos.reset();
					options2 -= 5;
					rawBitmap.compress(format, options2, baos);
				}
				try {
					// Hashes the encoded bytes, so the file name matches the content that is
					// written.
					input = new ByteArrayInputStream(baos.toByteArray());
					String path = basePath + MD5Utils.streamToMD5(input) + extension;
					output = new FileOutputStream(new File(path));
					output.write(baos.toByteArray());
					output.flush();
					// imagePath changes only after the write succeeds; if it throws, imagePath
					// keeps its old value and null is returned.
					imagePath = path;
					bitmap = BitmapFactory.decodeFile(imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.publish_arena);
		// Registered with the application here; goBack removes it again.
		MyApplication.getInstance().addActivity(this);
		String path;
		// With an SD card, processed images go to WonderShare/postpic under the app file path and
		// the capture target is DCIM/Camera/temp.jpg; without one, basePath stays empty and the
		// target lies under the system root directory.
		if (Util.getInstance().hasSDCard()) {
			// 获取图片存放《缓存地址》
			basePath = Utils.getInstance().getFilePath() + "/WonderShare/postpic/";
			File camera = new File(
					Environment.getExternalStorageDirectory(),
					"/DCIM/Camera");
			if (!camera.exists()) {
				camera.mkdirs();
			}
			path = camera.getAbsolutePath() + "/temp.jpg";
		} else {
			path = Environment.getRootDirectory().getAbsolutePath() + "/temp.jpg";
		}
		imageFile = new File(path);
		// 获取拍照或照片的后缀
		extension = path.substring(path.lastIndexOf("."));
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		initViews();
		initDialogs();
		// Runs after initViews because it writes into the text field and the preview.
		checkDrafts();
	}

	private void initViews() {
		TextView tvCancel = (TextView) findViewById(R.id.tv_publish_arena_cancel);
		this.tvPost = (TextView) findViewById(R.id.tv_publish_arena_post);
		this.ivPublishPic = (ImageView) findViewById(R.id.iv_publish_arena_pic);
		Utils.getInstance().setWidgetHeight(4, 3, this.ivPublishPic, this);
		this.etPublishWords = (EditText) findViewById(R.id.et_publish_arena_words);
		ImageView ivChoosePic = (ImageView) findViewById(R.id.iv_publish_arena_choose_pic);
		tvCancel.setOnClickListener(this);
		this.tvPost.setOnClickListener(this);
		ivChoosePic.setOnClickListener(this);
	}
	
	private void initDialogs() {
		// The listener blocks the post button during a submission, and on success clears the
		// drafts and closes the screen.
		submitDialog = new SubmitDialog(this, R.style.FullscreenDialog);
		submitDialog.setOnPostListener(new SubmitDialog.OnPostListener() {
			
			public void onPosting() {
				PublishArenaActivity.this.tvPost.setEnabled(false);
			}
			
			public void onFinished(boolean success) {
				PublishArenaActivity.this.tvPost.setEnabled(true);
				if(success){
					SharePrefUtils.clearPKDrafts(PublishArenaActivity.this);
					goBack();
				}
			}
		});
		// Not cancelable, so the dialog cannot be dismissed while a post is in progress.
		submitDialog.setCancelable(false);
		saveDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("内容尚未提交，是否保存？")
				.setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// These locals shadow the fields and stay empty when no picture is chosen,
						// so the draft then stores text only.
						String basePath = "";
						String extension = "";
						if(!imagePath.equals("")) {
							basePath = imagePath;
							extension = PublishArenaActivity.this.extension;
						}
						SharePrefUtils.savePKDrafts(PublishArenaActivity.this, PublishArenaActivity.this.etPublishWords.getText().toString(), basePath, extension);
						goBack();
					}
				}).setNegativeButton("丢弃", new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						SharePrefUtils.clearPKDrafts(PublishArenaActivity.this);
						goBack();
					}
				}).create();
	}
	
	/**
	 * Restores the text with the cursor at its end. A saved picture is restored only if the file
	 * check passes: the preview takes the bitmap's own aspect ratio and imagePath is set so the
	 * draft can be posted. Otherwise only the picture keys are cleared and the text is kept.
	 */
	private void checkDrafts() {
		SharedPreferences sp = getSharedPreferences("drafts", MODE_PRIVATE);
		// 检查是否有草稿：如果文字和图片都是空的话就不会显示草稿
		String text = sp.getString("pk_text", "");
		String uri = sp.getString("pk_picUri", "");
		if(!text.equals("")) {
			this.etPublishWords.setText(text);
			this.etPublishWords.setSelection(text.length());
		}
		if(!uri.equals("")){
			if (Util.getInstance().getBitmapFromSdcard(uri)) {
				extension = sp.getString("pk_picType", "");
				Bitmap bitmap = BitmapFactory.decodeFile(uri);
				this.ivPublishPic.setImageBitmap(FileUtils.getThumbnail(bitmap, extension));
				Utils.getInstance().setWidgetHeight(bitmap.getWidth(), bitmap.getHeight(), this.ivPublishPic, this);
				bitmap.recycle();
				imagePath = uri;
			} else {
				// 如果不存在就清空图片部分
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("pk_picType", "");
				editor.putString("pk_picUri", "");
				editor.commit();
			}
		}
	}

	/**
	 * Sends one object with task number 49, the uid, the trimmed text and the local imagePath,
	 * wrapped as json={"data":[{...}]}.
	 */
	private void publish() {
		JSONArray jArray = new JSONArray();
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("ino", 49);
			jObject.put("uid", Util.uid);
			jObject.put("adetails", etPublishWords.getText().toString().trim());
			jObject.put("file", imagePath);
			jArray.put(jObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The array is empty only if building the object threw, and then nothing is sent.
		if (jArray.length() > 0) {
			String paramArray = jArray.toString();
			submitDialog.doPost("正在提交...");
			TaskCore.getInstance(this).golfTask(new TaskListener() {

							@Override
							public void onFinish_Task(BasicAnalytic result) {
								// A 200 code with task 49 reports success; any other code reports
								// failure and keeps the screen open.
								if (result.getC() == 200) {
									if (result.getTaskNO() == 49) {
										Analytic_Query data = (Analytic_Query) result;
										submitDialog.doFinish("提交成功\n待审核通过后才会显示你发布的活动", true);
									}
								} else {
									submitDialog.doFinish("提交失败", false);
								}
							}
						}, "json=" + "{\"data\":" + paramArray + "}",
							spOtherInfo, "1", true);
		}
	}

	/** 返回 */
	private void goBack() {
		// Closes with a slide-down transition and unregisters from the application list.
		finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_bottom);
		MyApplication.getInstance().removeActivity(this);
	}
	
	/** 判断是否有内容保存 */
	private void judgeIsSaveDrafts() {
		String text = this.etPublishWords.getText().toString().trim();
		// Text is trimmed, so whitespace alone counts as empty; with no picture as well, the
		// screen closes without asking.
		if(text.equals("") && imagePath.equals("")){
			goBack();
		} else {
			saveDialog.show();
		}
	}
	
	/** 弹出照片选择对话框 */
	private void showChoosePictureDialog(final List<String> choices) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayAdapter<String> choicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices);
		// Nothing is preselected (-1). The list has three entries only when a delete option was
		// put in front, which shifts the camera and gallery indices by one.
		builder.setSingleChoiceItems(choicesAdapter, -1, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(choices.size() >= 3) {
					switch (which) {
					case 0:
						// Only resets the preview and clears imagePath; the saved file stays on
						// disk.
						ivPublishPic.setImageResource(R.color.lightgray);
						imagePath = "";
						break;
					case 1:
						doTakePhoto();
						break;
					case 2:
						doPickPhotoFromGallery();
						break;
					default:
						break;
					}
				} else {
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
		AlertDialog picChooseDialog = builder.create();
		picChooseDialog.show();
	}
	
	/**
	 * 从相册获取
	 */
	protected void doPickPhotoFromGallery() {
		try {
			// 这里用隐式启动
			final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "资源未找到", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 拍照获取
	 */
	protected void doTakePhoto() {
		// The camera needs an SD card because imageFile otherwise points under the system root
		// directory.
		if (!Util.getInstance().hasSDCard()) { // 没有手机内存卡的处理
			Toast.makeText(this, "检查到没有安装SD卡", Toast.LENGTH_SHORT).show();
		} else { // 有SD卡，将照片存储到 imageFile
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full photo into imageFile, which the crop then reads and
			// overwrites.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		}
	}

	/* 接收拍照、相册选择和裁剪的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the previous picture and imagePath stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			// 拍照后调用系统裁剪图片
			if (requestCode == CAMERA_WITH_DATA) {
				cropImageUri(Uri.fromFile(imageFile));
			}
			// 从相册选择后调用系统裁剪图片
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				cropImageUri(data.getData());
			}
			// 裁剪图片后将图片显示在界面上
			if (requestCode == CROP_IMAGE) {
				Bitmap bitmap = null;
				// The bitmap from the extras is shown only when basePath is empty; otherwise it is
				// replaced by the compressed file's bitmap.
				Bundle bundle = data != null ? data.getExtras() : null;
				if (bundle != null) {
					bitmap = data.getExtras().getParcelable("data");
				}
				if(!basePath.equals("")){
					// 判断是否获取到路径，否则就裁剪失败
					bitmap = compressBmpToFile(imageFile.getAbsolutePath());
				}
				// 判断是否已经把图片压缩成功
				if (bitmap != null) {
					ivPublishPic.setImageBitmap(bitmap);
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_publish_arena_cancel:
			judgeIsSaveDrafts();
			break;
		case R.id.tv_publish_arena_post:
			// Checks run in order (text present, no disallowed characters, picture chosen, network
			// up), and the first failure shows its toast.
			String content = this.etPublishWords.getText().toString().trim();
			if(content.equals("")){
				Toast.makeText(this, "请输入您的挑战宣言", Toast.LENGTH_SHORT).show();
			} else if (Utils.isContainedOtherChar(content)) {
				Toast.makeText(this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
			} else if(imagePath.equals("")){
				Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
			} else if (!Utils.getInstance().isNetworkConnected(this)) {
				Toast.makeText(this,
						getResources().getString(R.string.net_disabled),
						Toast.LENGTH_SHORT).show();
			} else {
				publish();
			}
			break;
		case R.id.iv_publish_arena_choose_pic:
			final List<String> choices = new ArrayList<String>();
			choices.add("拍照");
			choices.add("从相册中选择");
			// Inserted at index 0, which is what makes the picture dialog shift its indices.
			if(!imagePath.equals("")) {
				choices.add(0, "删除图片");
			}
			showChoosePictureDialog(choices);
			break;
		}
	}

	/**
	 * The back key is consumed and sent through the draft prompt instead of closing the screen
	 * directly.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			judgeIsSaveDrafts();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
