/*
 * Lists posts still awaiting review, fetched through TaskCore, and lets the reviewer approve or
 * reject one by long-pressing it. Each request is a JSON array wrapped as json={"data":[...]} and
 * sent with this activity as the TaskListener; onFinish_Task then branches on the task number, 5
 * for the list query and 29 for a review verdict. A successful verdict posts MSG_REFRESH to
 * mHandler, which reloads the list through refreshData. The isRequestingData flag is set when a
 * query goes out and cleared in onFinish_Task, so pull-to-refresh cannot start a second query
 * while one is pending. Rows are drawn by the inner adapter, whose image downloads report progress
 * back through the same handler.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CheckActivity extends Activity implements TaskListener {

	private TextView tvNoData;
	private PullListView pullListView;
	private myAdapter adapter;
	private Button btnReturn;

	/**
	 * Number of posts asked for in each list query, sent as getcount.
	 */
	private int countpage = 15;
	private ImageView ivLoading;
	private ImageView remind;
	private ImageDownloader mDownloader;
	/**
	 * True from sending a list query until onFinish_Task runs; onRefresh ignores pulls while it is
	 * set.
	 */
	private boolean isRequestingData = false;
	private AnimationDrawable animation;
	private RelativeLayout rlNetStatus;
	private SharedPreferences spOtherInfo;
	private String jsonStr;
	private List<PostInfoModel> listInfoModels;

	private ProgressDialog progressDialog;
	/**
	 * Verdict sent with the review request: "2" for the first dialog choice, "1" for the second.
	 */
	private String state = "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check);
		MyApplication.getInstance().addActivity(this);

		initTitleView();
		initView();
		setListeners();

		// The first load runs right after views and listeners exist, because it starts the
		// animation and hides the list.
		getUncheckedData();
	}

	/**
	 * The context is cast to Activity to set the slide-in transition, so callers must pass an
	 * Activity; the title extra is read back by initTitleView.
	 */
	public static void open(Context context, String title) {
		Intent intent = new Intent(context, CheckActivity.class);
		intent.putExtra("title", title);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.default_anim_stay);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// goBack finishes the activity and removes it from MyApplication; super.onKeyDown
			// still runs afterward.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the list query and shows the loading animation if a network is available; otherwise it
	 * shows the network panel, which the user taps to retry.
	 */
	private void getUncheckedData() {
		if (Utils.getInstance().isNetworkConnected(CheckActivity.this)) {
			setJsonParams();
			TaskCore.getInstance(CheckActivity.this).golfTask(
					CheckActivity.this, "json={\"data\":" + jsonStr + "}",
					spOtherInfo, "1", true);
			animation.start();
			pullListView.setVisibility(View.GONE);
			isRequestingData = true;
		} else {
			rlNetStatus.setVisibility(View.VISIBLE);
			pullListView.setVisibility(View.GONE);
			remind.setVisibility(View.GONE);
		}
	}

	private void initTitleView() {
		btnReturn = (Button) findViewById(R.id.btn_title_goback);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText(getIntent().getStringExtra("title"));
	}

	private void initView() {
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);

		pullListView = (PullListView) findViewById(R.id.check_listView);
		adapter = new myAdapter(this);
		pullListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		remind = (ImageView) findViewById(R.id.f_re);
		// The loading_page animation is set as the background so that getBackground returns the
		// AnimationDrawable that getUncheckedData starts and onFinish_Task stops.
		remind.setBackgroundResource(R.anim.loading_page);

		animation = (AnimationDrawable) remind.getBackground();

		spOtherInfo = Utils.getInstance().getSharedPreferences(CheckActivity.this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交审核结果，请稍后...");
		progressDialog.setCancelable(false);
	}

	/**
	 * Rebuilds jsonStr as a single-object array for the list query with ino 5, the task number
	 * that onFinish_Task handles as a list result. Empty ptid and pid with isexamine 0 describe
	 * the query sent.
	 */
	private void setJsonParams() {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ino", 5);
			jsonObject.put("ptype", 2);
			jsonObject.put("ptid", "");
			jsonObject.put("action", 0);
			jsonObject.put("pid", "");
			jsonObject.put("getcount", countpage);
			jsonObject.put("isexamine", 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonObject);
		jsonStr = jsonArray.toString();
	}

	private void setListeners() {
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Retry only acts while the network panel is showing and a connection now exists;
		// otherwise a tap does nothing.
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.getInstance().isNetworkConnected(CheckActivity.this) && rlNetStatus.getVisibility() == View.VISIBLE) {
					rlNetStatus.setVisibility(View.GONE);
					pullListView.setVisibility(View.VISIBLE);
					remind.setVisibility(View.VISIBLE);

					getUncheckedData();
				}
			}
		});

		pullListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// The list's positions run one ahead of the adapter's indices, so a long
						// press on position 1 reviews adapter item 0.
						PostInfoModel model = adapter.getItem(position - 1);
						showCheckDialog(model.getPid());
						return true;
					}
				});

		pullListView
				.setOnRefreshListener(new PullListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean isNeedToRequestDatas) {
						if (!isRequestingData) {
							// A pull that needs no new data only closes the refresh header.
							if (!isNeedToRequestDatas) {
								pullListView.onRefreshComplete();
								return;
							}
							if (Utils.getInstance().isNetworkConnected(CheckActivity.this)) {
								setJsonParams();

								isRequestingData = true;
								TaskCore.getInstance(CheckActivity.this)
										.golfTask(
												CheckActivity.this,
												"json={\"data\":" + jsonStr+ "}", spOtherInfo, "1", true);

							} else {
								pullListView.onRefreshComplete();
								Toast.makeText(CheckActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
							}
						}

					}
				});
	}

	/**
	 * The verdict is reset to "2" every time the dialog opens, because the dialog preselects item
	 * 0. Without the reset, the choice from the previous dialog could be sent if the user confirms
	 * without tapping an item.
	 */
	private void showCheckDialog(final String pid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
		builder.setTitle("请审核");
		String[] items = {"不能通过", "通过"};
		state = "2";
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					state = "2";
				} else if (item == 1) {
					state = "1";
				}
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Builds the ino 29 review request from the current user's uid, the post id and
				// the chosen state. It overwrites jsonStr, which setJsonParams rebuilds before the
				// next list query.
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("ino", 29);
					jsonObject.put("uid", Util.uid);
					jsonObject.put("pid", pid);
					jsonObject.put("state", state);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
				jsonStr = jsonArray.toString();

				TaskCore.getInstance(CheckActivity.this).golfTask(
						CheckActivity.this,
						"json={\"data\":" + jsonStr + "}", spOtherInfo, "1", true);

				// The dialog cannot be cancelled and stays up until onFinish_Task receives task
				// 29.
				progressDialog.show();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private final int MSG_REFRESH = 1;
	/**
	 * Handles two messages on the UI thread: MSG_REFRESH reloads the list, and what==12 updates
	 * one row's loading indicator.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what == MSG_REFRESH) {
				refreshData();
			} else if (msg.what == 12) {
				// image download progress: obj is the item position, arg1 the loading indicator visibility
				listInfoModels = adapter.getList();
				// For example, obj "3" with arg1 8 (View.GONE) marks item 3 so the adapter hides
				// its loading circle on the next redraw.
				PostInfoModel infoModel = listInfoModels.get(Integer.parseInt(msg.obj.toString()));
				infoModel.setLoadingVisibility(msg.arg1);
				adapter.bindData(listInfoModels);
				adapter.notifyDataSetChanged();
			}
		}

	};

	/**
	 * Full reload after a successful review. It hides the list and the status views, shows the
	 * loading image, and sends a fresh list query. Without a network it restores the list and
	 * shows a toast.
	 */
	private void refreshData() {
		tvNoData.setVisibility(View.GONE);
		rlNetStatus.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);
		remind.setVisibility(View.VISIBLE);

		if (Utils.getInstance().isNetworkConnected(CheckActivity.this)) {
			setJsonParams();
			isRequestingData = true;
			ivLoading.setVisibility(View.VISIBLE);
			TaskCore.getInstance(CheckActivity.this).golfTask(
					CheckActivity.this, "json={\"data\":" + jsonStr + "}",
					spOtherInfo, "1", true);
		} else {
			Toast.makeText(CheckActivity.this,
					getResources().getString(R.string.net_disabled),
					Toast.LENGTH_SHORT).show();
			remind.setVisibility(View.GONE);
			pullListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws one row per PostInfoModel with avatar, nickname, optional text and an optional picture
	 * or GIF. bindData swaps in the caller's list rather than copying it, and getList hands that
	 * same list back to the handler.
	 */
	private class myAdapter extends BaseAdapter {
		private List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		private Context context;
		private Bitmap defaultHead = null;
		private Bitmap defaultPic = null;

		public myAdapter(Context context) {
			this.context = context;
		}

		public void bindData(List<PostInfoModel> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		public List<PostInfoModel> getList() {
			return list;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public PostInfoModel getItem(int Position) {
			return list.get(Position);
		}

		@Override
		public View getView(final int Position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.check_item,
						parent, false);
				viewHolder.ll_check_item = (LinearLayout) convertView.findViewById(R.id.ll_check_item);
				viewHolder.riv_head = (RoundImageView) convertView
						.findViewById(R.id.riv_head);
				viewHolder.tv_nick = (TextView) convertView
						.findViewById(R.id.tv_nick);
				viewHolder.tv_details = (TextView) convertView
						.findViewById(R.id.tv_details);
				viewHolder.fl_pic = (FrameLayout) convertView
						.findViewById(R.id.fl_pic);
				viewHolder.giv_pic = (GifImageView) convertView
						.findViewById(R.id.giv_pic);
				viewHolder.iv_loading_circle = (ImageView) convertView
						.findViewById(R.id.iv_loading_circle);
				viewHolder.iv_gif_icon = (ImageView) convertView
						.findViewById(R.id.iv_gif_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.ll_check_item.getLayoutParams();
			// Only the first row gets a top margin. Every other row is reset to 0, because a
			// recycled first-row view would otherwise keep its margin.
			if (Position == 0) {
				params.topMargin = (int) context.getResources().getDimension(R.dimen.body_margin);
			} else {
				params.topMargin = 0;
			}
			viewHolder.ll_check_item.setLayoutParams(params);

			// The downloader is created once, on the first getView, and is given mHandler so it
			// can post messages to that handler.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
				mDownloader.setHandler(mHandler);
			}
			viewHolder.tv_nick.setText(list.get(Position).getUnickname());
			viewHolder.tv_details.setVisibility(View.GONE);
			// Details are hidden first and shown only for non-empty text, so a recycled row does
			// not keep the previous post's text.
			if (!list.get(Position).getPdetails().equals("")) {
				viewHolder.tv_details.setText(list.get(Position).getPdetails());
				viewHolder.tv_details.setVisibility(View.VISIBLE);
			}
			if (defaultHead == null) {
				defaultHead = FileUtils.readBitmapByResource(context,
						R.drawable.ic_head_unknown);
			}
			viewHolder.riv_head.setImageBitmap(defaultHead);
			// The avatar view is tagged with its picture URL, and the callback finds its target
			// with findViewWithTag instead of keeping viewHolder. A row recycled for another post
			// therefore carries a different tag and is not given the old image.
			viewHolder.riv_head.setTag(list.get(Position).getUpic());
			mDownloader.imageDownload(list.get(Position).getUpic(),
					viewHolder.riv_head, null, "/WonderShare/userpic/",
					CheckActivity.this, new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String url,
												   final String tag, byte[] data) {
							RoundImageView riv = (RoundImageView) pullListView.findViewWithTag(tag);
							if (riv != null && bitmap != null) {
								riv.setImageBitmap(bitmap);
							}
						}
					});

			viewHolder.fl_pic.setVisibility(View.GONE);
			// Both tags are cleared before the picture check, so a recycled row without a picture
			// keeps no old tag that a pending callback could still match.
			viewHolder.giv_pic.setTag("");
			viewHolder.iv_loading_circle.setTag("");
			// Pictures are shown only when the URL is neither the text "null" nor empty. For
			// example, pic "null" leaves fl_pic hidden.
			if (!getItem(Position).getPic().equals("null")
					&& !getItem(Position).getPic().equals("")) {

				viewHolder.fl_pic.setVisibility(View.VISIBLE);

				if (defaultPic == null) {
					defaultPic = FileUtils.readBitmapByResource(context,
							R.drawable.bg_default_gray);
				}
				viewHolder.giv_pic.setImageBitmap(defaultPic);
				viewHolder.giv_pic.setTag(list.get(Position).getPid());

				// A loadingVisibility of 0 equals View.VISIBLE and shows the spinner. Any other
				// value, such as 8 from a what==12 message, hides it.
				if (list.get(Position).getLoadingVisibility() == 0) {
					viewHolder.iv_loading_circle.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iv_loading_circle.setVisibility(View.GONE);
				}
				// The row position stored here is passed to imageDownload as its third argument,
				// as text.
				viewHolder.iv_loading_circle.setTag(Position);

				if (list.get(Position).getPictype().equals("gif")) {
					viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iv_gif_icon.setVisibility(View.GONE);
				}
				mDownloader.imageDownload(list.get(Position).getPic(),
						viewHolder.giv_pic, viewHolder.iv_loading_circle.getTag().toString(), "/WonderShare/postpic/",
						CheckActivity.this, new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap,
													   String url, String tag, byte[] data) {
								GifImageView riv = (GifImageView) pullListView
										.findViewWithTag(tag);
								// GIF posts are decoded with GifDrawable from the raw bytes when
								// present, or else from the URL. The GIF is then stopped and
								// seeked so it shows a still frame until tapped, while other types
								// get the bitmap.
								if (getItem(Position).getPictype().equals("gif") && getItem(Position).getPic() != null) {
									if (riv != null) {

										try {
											if (data != null) {
												riv.setImageDrawable(new GifDrawable(data));
											} else {
												riv.setImageDrawable(new GifDrawable(url));
											}
											((GifDrawable) riv.getDrawable()).stop();
											((GifDrawable) riv.getDrawable()).seekTo(1);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} else {
									if (riv != null && bitmap != null) {
										riv.setImageBitmap(bitmap);
									}
								}
							}
						});
				// The picture view is sized from the post's stored width and height, so the row
				// has its final size before the image arrives.
				Utils.getInstance().setWidgetHeight(list.get(Position).getPicwidth(),
						list.get(Position).getPicheight(), viewHolder.giv_pic, context);
			}

			final ViewHolder finalViewHolder = viewHolder;
			viewHolder.giv_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For GIFs a tap toggles playback: a running GIF is reset, stopped on a still
					// frame and the GIF badge reappears, and a stopped one starts and the badge
					// hides. Taps before the GifDrawable is set do nothing. Other pictures open
					// full screen in ImageActivity.
					if (list.get(Position).getPictype().equals("gif")) {
						GifImageView giv = finalViewHolder.giv_pic;
						if (!(giv.getDrawable() instanceof GifDrawable)) {
							return;
						}
						if (((GifDrawable)giv.getDrawable()).isRunning()) {
							((GifDrawable)giv.getDrawable()).reset();
							((GifDrawable)giv.getDrawable()).stop();
							((GifDrawable)giv.getDrawable()).seekTo(1);
							finalViewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
						} else {
							((GifDrawable)giv.getDrawable()).start();
							finalViewHolder.iv_gif_icon.setVisibility(View.INVISIBLE);
						}
					} else {
						ImageActivity.open(CheckActivity.this, list.get(Position).getPic());
					}
				}
			});

			return convertView;

		}
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		public LinearLayout ll_check_item;
		public RoundImageView riv_head;
		public TextView tv_nick;
		public TextView tv_details;
		public FrameLayout fl_pic;
		public GifImageView giv_pic;
		public ImageView iv_loading_circle;
		public ImageView iv_gif_icon;
	}

	/**
	 * Runs for both task 5 and task 29. It always stops the animation and clears isRequestingData.
	 * Any code other than 200 or 205 shows the network error panel.
	 */
	@Override
	public void onFinish_Task(BasicAnalytic analytic) {
		this.animation.stop();
		remind.setVisibility(View.GONE);
		ivLoading.setVisibility(View.GONE);
		isRequestingData = false;
		if (analytic.getC() != 200 && analytic.getC() != 205) {
			((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		}

		if (analytic.getTaskNO() == 5) {
			if (analytic.getC() == 200) {
				List<PostInfoModel> list = ((Analytic_Query)analytic).getList();
				// Code 200 with an empty list is shown the same way as 205: the no-data text
				// instead of the list.
				if (list.size() > 0) {
					bindDatas(list);
					pullListView.setVisibility(View.VISIBLE);
					pullListView.onRefreshComplete();
				} else {
					pullListView.setVisibility(View.GONE);
					tvNoData.setVisibility(View.VISIBLE);
				}
			} else if (analytic.getC() == 205 && analytic.getTaskNO() == 5) {
				pullListView.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
			}
		}

		if (analytic.getTaskNO() == 29) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (analytic.getC() == 200) {
				Toast.makeText(this, "审核成功", Toast.LENGTH_SHORT).show();

				// The list is reloaded through the handler, which calls refreshData, so the
				// reviewed post can leave the pending list.
				mHandler.sendEmptyMessage(MSG_REFRESH);
			} else {
				Toast.makeText(this, "审核失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Undoes the registration made with MyApplication in onCreate, after finishing with the
	 * slide-out transition.
	 */
	private void goBack() {
		this.finish();
		this.overridePendingTransition(R.anim.default_anim_stay,
				R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(CheckActivity.this);
	}

	/**
	 * Binds the new list, hides the loading image and closes any open pull-to-refresh header.
	 */
	private void bindDatas(List<PostInfoModel> list) {
		adapter.bindData(list);
		adapter.notifyDataSetChanged();
		remind.setVisibility(View.GONE);
		pullListView.onRefreshComplete();
	}

}
