/*
 * Searches a wallpaper site by keyword and shows the thumbnails in a three-column grid. A search
 * starts from the typed text, through the search button or a keyboard action, or from a tap on one
 * of the preset keywords. Each search runs searchPics on the thread pool, which fetches the page
 * with Jsoup, collects link and image pairs, and posts them to uiHandler. On the main thread
 * uiHandler swaps in the list or shows an error, dismisses the loading dialog and unlocks the
 * keyword list. Tapping a thumbnail opens PicShowActivity.
 */
package com.bralerix.wallpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.adapter.PicAdapter;
import com.bralerix.wallpaper.adapter.SearchAdapter;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.util.SimpleDividerItemDecoration;
import com.bralerix.wallpaper.util.SpaceItemDecoration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import bean.PicItem;

import dialog.LoadingDialog;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout tipLayout;
	private EditText searchInput;
	private TextView searchButton;
	private RecyclerView keywordRecycler;
	private SearchAdapter keywordAdapter;
	private RecyclerView picRecycler;
	private PicAdapter picAdapter;

	private List<String> keywords;
	private List<PicItem> picList;
	private ImageView backButton;
	private String baseUrl = "https://www.bizhizu.cn/shouji/search/";
	private LoadingDialog loadingDialog;
	private ThreadPoolExecutor executor;
	/**
	 * Written by searchPics on a pool thread and read by the touch listener on the main thread.
	 */
	private boolean touchLocked = false;

	/**
	 * Message codes: 1 carries the result list in obj, and 88 means there is no network or the
	 * fetch failed. Every message clears touchLocked, even one with an unknown code.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			touchLocked = false;
			if (type == 1) {
				picRecycler.setVisibility(View.VISIBLE);
				tipLayout.setVisibility(View.GONE);
				// Each search fills a list of its own; it becomes picList here, on the main thread.
				picList = (List<PicItem>) msg.obj;
				Log.e("jdoe", "mList.size = " + picList.size());
				picAdapter.setPics(picList);
				picAdapter.notifyDataSetChanged();
				loadingDialog.dismiss();
			} else if (type == 88) {
				loadingDialog.dismiss();
				Toast.makeText(context, "网络加载错误", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.l;
	}

	@Override
	public void initViews() {
		adjustTitleBar(R.id.N0, 0);
		loadingDialog = new LoadingDialog(this, R.style.a);
		backButton = (ImageView) findViewById(R.id.f);
		backButton.setOnClickListener(this);
		picRecycler = (RecyclerView) findViewById(R.id.a0);
		tipLayout = (LinearLayout) findViewById(R.id.u);
		searchInput = (EditText) findViewById(R.id.c);
		searchButton = (TextView) findViewById(R.id.J0);
		searchButton.setOnClickListener(this);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The dialog shows for any editor action, before the action is checked.
				if (loadingDialog != null)
					loadingDialog.show();
				// Hardware Enter reports IME_ACTION_UNSPECIFIED with a KeyEvent, while the soft
				// keyboard's search key reports IME_ACTION_SEARCH with a null event; both search.
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Emptying the shown list clears the grid while the new search runs. An empty
					// query is still sent, as the base URL with nothing appended.
					picList.clear();
					picAdapter.notifyDataSetChanged();
					final String keyword = searchInput.getText().toString().trim();
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								String result = URLEncoder.encode(keyword, "utf-8");
								searchPics(baseUrl + result);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					});
					return true;
				}
				return false;
			}
		});
		keywordRecycler = (RecyclerView) findViewById(R.id.c0);
		// Four rows laid out sideways, so the preset keywords scroll horizontally.
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(4, GridLayoutManager.HORIZONTAL);
		keywordRecycler.setLayoutManager(mLayoutManager);
		keywordRecycler.addItemDecoration(new SimpleDividerItemDecoration(context));
		keywordRecycler.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While touchLocked is true, the keyword list swallows every touch. searchPics
				// sets it, and uiHandler clears it when the result or the error arrives.
				if (touchLocked)
					return true;
				else
					return false;
			}
		});

	}

	@Override
	public void handleIntent() {

		picList = new ArrayList<PicItem>();
		keywords = new ArrayList<String>();
		// 20 core threads and up to 60 in all, with extra threads dropped after 10 s idle. Once 20
		// run, tasks queue up to 50 before more threads start. With 60 running and 50 waiting,
		// execute throws RejectedExecutionException.
		executor = new ThreadPoolExecutor(20, 60, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
		picRecycler.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);

		// Preset keywords for keywordRecycler. 星空 appears twice, so both cells run the same
		// search.
		keywords.add("冬至");
		keywords.add("星空");
		keywords.add("情侣");
		keywords.add("漫威");
		keywords.add("性感");
		keywords.add("帅哥");
		keywords.add("个性");
		keywords.add("伤感");
		keywords.add("周冬雨");
		keywords.add("科比");
		keywords.add("浪漫");
		keywords.add("模特");
		keywords.add("二次元");
		keywords.add("文字");
		keywords.add("养眼");
		keywords.add("天空");
		keywords.add("大海");
		keywords.add("幸福");
		keywords.add("动漫");
		keywords.add("车模");
		keywords.add("星空");
		keywords.add("丝袜");
		keywords.add("欧美");
		keywords.add("萝莉");

		keywordAdapter = new SearchAdapter(context, keywords);
		keywordAdapter.setListener(new SearchAdapter.OnKeywordClickListener() {
			@Override
			public void onKeywordClick(int position) {
				if (loadingDialog != null)
					loadingDialog.show();
				// Putting the keyword in the box makes a later button or keyboard search repeat
				// it.
				searchInput.setText(keywords.get(position));
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// The index is checked again on the pool thread before the keyword is
						// read.
						if (keywords.size() > position) {
							try {
								String key = URLEncoder.encode(keywords.get(position), "utf-8");
								searchPics(baseUrl + key);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
		keywordRecycler.setAdapter(keywordAdapter);
		picRecycler = (RecyclerView) findViewById(R.id.a0);
		GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
		picRecycler.setLayoutManager(layoutManager);
		picRecycler.addItemDecoration(new SpaceItemDecoration(10));
		picAdapter = new PicAdapter(context, picList);
		picAdapter.setListener(new PicAdapter.OnPicClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Intent intent = new Intent(SearchActivity.this, PicShowActivity.class);
				// Opens the detail screen with the page link of the tapped item and a name built
				// from its index; for example, position 4 gives search4.
				intent.putExtra("picPath", picList.get(position).getHref());
				intent.putExtra("picName", "search" + position);
				startActivity(intent);
			}
		});
		picRecycler.setAdapter(picAdapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.f) {
			finish();
		} else if (id == R.id.J0) {
			if (loadingDialog != null)
				loadingDialog.show();
			// Same steps as the keyboard search in initViews: clear the grid, read the trimmed
			// text, encode it and search on the pool.
			picList.clear();
			picAdapter.notifyDataSetChanged();
			final String keyword = searchInput.getText().toString().trim();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String result = URLEncoder.encode(keyword, "utf-8");
						searchPics(baseUrl + result);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Runs on a pool thread, so it may block on the network, and it reports only through
	 * uiHandler. Each of its three outcomes sends one message: no network, a failed fetch, or a
	 * parsed page.
	 */
	private void searchPics(String url) {
		touchLocked = true;
		// A list of this search's own, so searches running at once never share one; uiHandler
		// takes it over with code 1.
		List<PicItem> found = new ArrayList<PicItem>();
		if (isNetworkAvailable(context)) {
			Element doc = null;
			try {
				// An IOException leaves doc null, which becomes code 88.
				doc = Jsoup.connect(url).get();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (doc == null) {
				uiHandler.sendEmptyMessage(88);
			} else {
				// Each anchor under div > ul > li inside an element of class module-section is one
				// result. For <a href="p"><img src="t"></a> the item holds href p and image t, and
				// a missing attribute gives an empty string.
				Elements links = doc.getElementsByClass("module-section").select("div > ul > li > a");
				if (links.size() > 0) {
					for (Element link : links) {
						String href = link.attr("href");
						String img = link.select("img").attr("src");
						Log.e("jdoe", "href : " + href + "                 img : " + img);
						found.add(new PicItem(href, img));
					}
				}
				// A page with no matches still sends code 1 with an empty list, which shows an
				// empty grid and hides the tip.
				uiHandler.obtainMessage(1, found).sendToTarget();
			}
		} else {
			uiHandler.sendEmptyMessage(88);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown refuses new tasks but lets queued and running searches finish.
		executor.shutdown();
	}

	/** 判断网络是否可用 */
	public boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}
}
