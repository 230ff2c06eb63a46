/*
 * Shows the detail of one post opened from a push message, choosing its layout from the intent's
 * "type" extra and its post from the "pid" extra. Types above 5 get a low-version panel whose
 * button runs a version check. Any other type, when the network is up, starts a TaskCore request;
 * its callback keeps the first PostInfoModel in infoModel and then builds the header, text,
 * picture and per-type click actions from it. onNewIntent reruns the same flow with the new
 * extras. Back, by title button or key, leaves through goBack, which may reopen MainActivity.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class JPushDetailActivity extends Activity {
	/**
	 * Stays -1 when the intent has no "type" extra; -1 is not above 5, so it still requests data,
	 * and changeViewByType then falls to default and leaves the title unset.
	 */
	private int type = -1;
	private String pid = "";
	private LinearLayout ll_detailContent, ll_jpush_user;
	private RelativeLayout rl_net_status, rl_loading, rl_lowVersion;
	private RoundImageView riv_head;
	private TextView tv_title, tv_userName, tv_content;
	private FrameLayout fl_imageView;
	private AnimationDrawable animation;
	private ImageView loadingCircleView, iv_gifIcon, iv_loadingAnim;
	private GifImageView giv_picture;
	private Button btn_download;
	/**
	 * Null until the first successful response; helpers and click listeners that read it are only
	 * installed after the callback has set it.
	 */
	private PostInfoModel infoModel;
	private ImageDownloader mDownloader;
	private Utils utils;
	private ProgressDialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jpush_detail);
		MyApplication.getInstance().addActivity(this);
		initTitleView();
		initWidgets();
		// Assigned before receiverJPushMessage because resetContentView calls
		// utils.isNetworkConnected; moving it later would make that call fail on a null field.
		utils = Utils.getInstance();
		mDownloader = new ImageDownloader();
		receiverJPushMessage();
	}

	private void initTitleView() {
		tv_title = (TextView) findViewById(R.id.tv_title_text);
		Button btn_back = (Button) findViewById(R.id.btn_title_goback);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void initWidgets() {
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		// The loading image is taken as the first child of rl_loading, and its background must be
		// an AnimationDrawable, or the cast below throws.
		iv_loadingAnim = (ImageView) rl_loading.getChildAt(0);
		animation = (AnimationDrawable) iv_loadingAnim.getBackground();
		rl_lowVersion = (RelativeLayout) findViewById(R.id.rl_lowVersion);
		ll_detailContent = (LinearLayout) findViewById(R.id.ll_detailContent);
		rl_net_status = (RelativeLayout) findViewById(R.id.rl_net_status);
		// Tapping the network panel is the retry path; requestDetailData checks connectivity again
		// itself.
		rl_net_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestDetailData();
			}
		});
		ll_jpush_user = (LinearLayout) findViewById(R.id.ll_jpush_user);
		riv_head = (RoundImageView) findViewById(R.id.imageView_head);
		tv_userName = (TextView) findViewById(R.id.textView_name);
		tv_content = (TextView) findViewById(R.id.textView_content);
		fl_imageView = (FrameLayout) findViewById(R.id.fl_imageView);
		giv_picture = (GifImageView) findViewById(R.id.gifimageview);
		iv_gifIcon = (ImageView) findViewById(R.id.imageView_gif);
		loadingCircleView = (ImageView) findViewById(R.id.loadingCircleView);
		btn_download = (Button) findViewById(R.id.btn_download);
	}

	private void receiverJPushMessage() {
		// getStringExtra yields null when "pid" is absent, and org.json's put with a null value
		// leaves the key out of the query.
		type = getIntent().getIntExtra("type", -1);
		pid = getIntent().getStringExtra("pid");
		resetContentView();
	}

	private void resetContentView() {
		// Example: type 6 shows the low-version panel, while types -1 through 5 go on to load the
		// post.
		if (type > 5) {
			// unknown message type: this version is too old to show it
			ll_detailContent.setVisibility(View.GONE);
			rl_loading.setVisibility(View.GONE);
			rl_lowVersion.setVisibility(View.VISIBLE);
			Button btn_checkUpdate = (Button) findViewById(R.id.btn_checkUpdate);
			// Built before the listener is set so updateDialog exists by the time the button can
			// be clicked.
			initCheckUpdateDialog();
			btn_checkUpdate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					updateDialog.show();
					update();
				}
			});
		} else {
			if (utils.isNetworkConnected(this)) {
				requestDetailData();
			} else {
				// Offline on entry: the loading panel is hidden and the retry panel shown instead
				// of sending a request.
				rl_loading.setVisibility(View.GONE);
				rl_net_status.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initCheckUpdateDialog() {
		updateDialog = new ProgressDialog(this);
		updateDialog.setMessage("正在检查版本...");
		// Not cancelable, so it stays up until update() or its callback cancels it.
		updateDialog.setCancelable(false);
	}

	/**
	 * Sends a version query shaped {"ino":1,"ctype":1} and either says the app is current or hands
	 * the server's version, minimum version, notes and URL to AppUtils.updateApk.
	 */
	private void update() {
		if (!Utils.getInstance().isNetworkConnected(this)) {
			updateDialog.cancel();
			Toast.makeText(this, getResources().getString(R.string.net_disabled),
					Toast.LENGTH_SHORT).show();
		} else {
			JSONArray datas = new JSONArray();
			JSONObject data = new JSONObject();
			SharedPreferences sp = Utils.getInstance().getSharedPreferences(this);
			try {
				data.put("ino", 1);
				data.put("ctype", 1);
				datas.put(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String queryData = datas.toString();
			TaskListener task = new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic result) {
					updateDialog.cancel();
					// A 200 result with any task number other than 1 only closes the dialog; any
					// other code shows the connection-error toast.
					if (result.getC() == 200) {
						if (result.getTaskNO() == 1) {
							VersionModel info = (VersionModel) ((Analytic_Query) result)
									.getObj();
							String version = info.getVer();
							String minVer = info.getMinVer();
							String updateUrl = info.getUrl();
							String contents = info.getVcontent();
							if (!AppUtils.isNeededUpdate(version, JPushDetailActivity.this)) {
								Builder builder = new Builder(JPushDetailActivity.this);
								builder.setTitle("提示");
								builder.setMessage("已是最新版本！");
								builder.setPositiveButton("确定", null);
								builder.create().show();
							} else {
								AppUtils.updateApk(version, minVer, contents,
										JPushDetailActivity.this, updateUrl);
							}
						}
					} else {
						Toast.makeText(JPushDetailActivity.this,
								getResources().getString(R.string.net_connect_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			// For example this gives json={"data":[{"ino":1,"ctype":1}]}, the form body passed to
			// golfTask.
			String str = "json={\"data\":" + queryData + "}";
			TaskCore.getInstance(this).golfTask(task, str, sp, "1", true);
		}
	}

	/**
	 * Queries post details with ino 19 and the current pid, for example
	 * json={"data":[{"ino":19,"pid":"42"}]}, and switches from the retry panel to the loading
	 * panel while it runs.
	 */
	private void requestDetailData() {
		JSONArray datas = new JSONArray();
		JSONObject data = new JSONObject();
		try {
			data.put("ino", 19);
			data.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		datas.put(data);
		String queryData = datas.toString();
		SharedPreferences sp = utils.getSharedPreferences(this);
		// datas always holds the one query object here, so this gate rests on connectivity; when
		// offline the method returns with the panels unchanged.
		if (utils.isNetworkConnected(this) && datas.length() > 0) {
			rl_net_status.setVisibility(View.GONE);
			rl_loading.setVisibility(View.VISIBLE);
			TaskListener task = new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic result) {
					if (result.getC() == 200) {
						// An empty list hides the spinner and shows the retry panel.
						List temp = ((Analytic_Query) result).getList();
						if (temp.size() > 0) {
							// Only the first list item is used; later items are ignored.
							infoModel = (PostInfoModel) temp.get(0);
							animation.stop();
							rl_loading.setVisibility(View.GONE);
							ll_detailContent.setVisibility(View.VISIBLE);
							changeViewByType();
						} else {
							animation.stop();
							rl_loading.setVisibility(View.GONE);
							((ImageView) rl_net_status.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
							rl_net_status.setVisibility(View.VISIBLE);
						}
					} else {
						((ImageView) rl_net_status.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
						rl_net_status.setVisibility(View.VISIBLE);
					}
				}
			};
			String json = "json={\"data\":" + queryData + "}";
			TaskCore.getInstance(this).golfTask(task, json, sp, "1", true);
			// Started after the request is queued. It is stopped only on a successful result.
			animation.start();
		}
	}

	private void changeViewByType() {
		// Runs first so a reload through onNewIntent does not keep the previous post's text,
		// picture frame or download button visible.
		resetDefaultContent();
		String url = infoModel.getPic();
		switch (type) {
		case 0: // 段子
			tv_title.setText("段子详情");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_msg_click");
			// A null URL, an empty one or the literal text "null" all mean no picture, so the
			// frame stays hidden.
			if (url == null || url.equals("null") || url.equals("")) {
			} else {
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		case 1: // 趣图
			tv_title.setText("趣图详情");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_msg_click");
			if (url == null || url.equals("null") || url.equals("")) {
			} else {
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		case 2: // app应用
			tv_title.setText("应用详情");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_app_click");
			if (url == null || url.equals("null") || url.equals("")) {
			} else {
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				// App posts open their purl in the browser when the picture is tapped instead of
				// toggling or enlarging it.
				giv_picture.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(),
								JPushDetailActivity.this);
					}
				});
			}
			// Only type 2 shows the download button, and it opens the same purl.
			btn_download.setVisibility(View.VISIBLE);
			btn_download.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(),
							JPushDetailActivity.this);
				}
			});
			break;
		case 3: // 广告
			tv_title.setText("广告详情");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_promotion_click");
			if (url == null || url.equals("null") || url.equals("")) {
			} else {
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				giv_picture.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.getInstance().loadWebFromBrowser(infoModel.getPurl(),
								JPushDetailActivity.this);
					}
				});
			}
			break;
		case 4: // 系统消息
			tv_title.setText("系统消息");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_msg_click");
			if (url == null || url.equals("") || url.equals("null")) {
			} else {
				fl_imageView.setVisibility(View.VISIBLE);
				downloadPicture();
				setPictureClickListener();
			}
			break;
		case 5: // 游戏社区应用
			tv_title.setText("游戏社区应用详情");
			MobclickAgent.onEvent(getApplicationContext(), "jpush_marketsapp_click");
			// Type 5 only sets the title and logs its event; no picture or button is shown.
			break;
		default:
			break;
		}
		// Installed for every type, including unknown ones, so tapping the author row always opens
		// that user's centre.
		ll_jpush_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserCenterActivity.open(JPushDetailActivity.this, infoModel.getUid(), infoModel.getUpic(), infoModel.getUnickname());
			}
		});
	}

	/**
	 * Loads the avatar and name, hides every optional part, then shows the text only when pdetails
	 * is non-null and non-empty.
	 */
	private void resetDefaultContent() {
		downloadHeadIcon();
		tv_userName.setText(infoModel.getUnickname());
		tv_content.setVisibility(View.GONE);
		fl_imageView.setVisibility(View.GONE);
		btn_download.setVisibility(View.GONE);
		String content = infoModel.getPdetails();

		if (content == null || content.equals("")) {
		} else {
			tv_content.setText(infoModel.getPdetails());
			tv_content.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * For GIF posts a tap toggles playback; for any other picture type it opens ImageActivity with
	 * the picture URL.
	 */
	private void setPictureClickListener() {
		giv_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (infoModel.getPictype().equals("gif")) {
					// toggle gif playback
					GifImageView givImg = giv_picture;
					// Until the download callback has installed a GifDrawable, a tap on a GIF post
					// does nothing.
					if (givImg.getDrawable() instanceof GifDrawable) {
						if (((GifDrawable) givImg.getDrawable()).isRunning()) {
							((GifDrawable) givImg.getDrawable()).reset();
							((GifDrawable) givImg.getDrawable()).stop();
							((GifDrawable) givImg.getDrawable()).seekTo(1);
							// The GIF badge is shown while paused and hidden while playing.
							iv_gifIcon.setVisibility(View.VISIBLE);
						} else {
							((GifDrawable) givImg.getDrawable()).start();
							iv_gifIcon.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					ImageActivity.open(JPushDetailActivity.this, infoModel.getPic());
				}
			}
		});
	}

	/**
	 * Shows the GIF badge for GIF posts, downloads the picture into "/WonderShare/postpic/", and
	 * on success installs a paused first-frame GifDrawable or a plain bitmap.
	 */
	private void downloadPicture() {
		if (infoModel.getPictype().equals("gif")) {
			iv_gifIcon.setVisibility(View.VISIBLE);
		} else {
			iv_gifIcon.setVisibility(View.GONE);
		}
		mDownloader.imageDownload(infoModel.getPic(), giv_picture, null,
				"/WonderShare/postpic/", this, new OnImageDownload() {

					@Override
					public void onDownloadSucc(Bitmap bitmap, String path, String name,
							byte[] date) {
						// No bitmap together with an empty path is treated as not ready yet, so
						// the loading circle is shown and the picture left as is.
						if (bitmap == null && path.equals("")) {
							loadingCircleView.setVisibility(View.VISIBLE);
						} else {
							if (infoModel.getPictype().equals("gif")
									&& infoModel.getPic() != null) {
								if (giv_picture != null) {
									try {
										// Raw bytes are preferred; the file path is used only when
										// no bytes were delivered.
										if (date != null) {
											giv_picture.setImageDrawable(new GifDrawable(date));
										} else {
											giv_picture.setImageDrawable(new GifDrawable(path));
										}
										// show the first frame, paused
										((GifDrawable) giv_picture.getDrawable()).stop();
										((GifDrawable) giv_picture.getDrawable()).seekTo(1);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} else {
								if (giv_picture != null) {
									if (bitmap != null) {
										giv_picture.setImageBitmap(bitmap);
									}
								}
							}
							loadingCircleView.setVisibility(View.GONE);
						}
					}
				});
		// Sizes the picture from the post's stated width and height straight away, without waiting
		// for the download callback.
		utils.setWidgetHeight(infoModel.getPicwidth(), infoModel.getPicheight(), giv_picture, this);
	}

	private void downloadHeadIcon() {
		// The avatar is cached under "/WonderShare/userpic/" and set only when a bitmap arrives.
		mDownloader.imageDownload(infoModel.getUpic(), riv_head, null, "/WonderShare/userpic/",
				this, new OnImageDownload() {

					@Override
					public void onDownloadSucc(Bitmap bitmap, String path, String name,
							byte[] data) {
						if (bitmap != null) {
							riv_head.setImageBitmap(bitmap);
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same goBack path as the title button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Must come before receiverJPushMessage, which reads getIntent(); otherwise the old type
		// and pid would be reused.
		setIntent(intent);
		receiverJPushMessage();
		super.onNewIntent(intent);
	}

	private void goBack() {
		// Removed first so the containsActivity check counts only the other tracked activities;
		// when it reports false, MainActivity is started so the user does not leave the app.
		MyApplication.getInstance().removeActivity(this);
		if (!MyApplication.getInstance().containsActivity()) {
			startActivity(new Intent(JPushDetailActivity.this, MainActivity.class));
		}
		finish();
		// Called after finish so the exit uses the slide-out-to-right animation.
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
	}
}
