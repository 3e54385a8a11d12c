/*
 * Shows a pull-to-refresh list of news items held by the ContentManager singleton and lets the
 * user open, share, send or report each one. Loading is asynchronous: onCreate registers a
 * receiver for two broadcast actions and asks ContentManager to load or refresh. The receiver
 * turns each broadcast into a handler message: 1 redraws the list and 4 shows a no-more toast.
 * Gestures and row taps also go through the handler: pull-down posts 2, load-more posts 3 and a
 * row's report view posts 5. The newsItems field is replaced with ContentManager's list on each
 * update, and the adapter and the click listener both read it.
 */
package com.lansalix.text.translate.Activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;
import com.lansalix.text.translate.Widget.CircleImageView;
import com.lansalix.text.translate.Widget.LoadingView;
import com.lansalix.text.translate.Widget.ReportDialog;
import com.lansalix.text.translate.config.ConfigManager;
import com.lansalix.text.translate.content.ContentManager;
import com.lansalix.text.translate.analytics.Analytics;
import com.lansalix.text.translate.util.AdManager;
import com.lansalix.text.translate.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity {
    private static final String TAG = StringLookup.decode("");
    private ProgressBar progressBar;
    private ListView newsList;
    private NewsAdapter adapter;
    private LayoutInflater inflater;
    private TwinklingRefreshLayout refreshLayout;
    private ReportDialog dialog;
    /**
     * Starts empty, so the adapter reports zero rows until message 1 replaces it with
     * ContentManager.getNewsList(). The field is reassigned, not filled in place.
     */
    private List<ContentManager.NewsItem> newsItems = new ArrayList<>();
    /**
     * Built with the no-argument constructor while the activity is being created, so every message
     * below runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Content arrived: hide the spinner, show the list, stop both the refresh and the
                // load-more animation, then rebind. Both are stopped because the same broadcast
                // answers either gesture and this case can't tell which one started.
                case 1:
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (newsList != null) newsList.setVisibility(View.VISIBLE);
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    updateNewsList();
                    break;

                case 2:
                    // Only asks ContentManager to refresh; nothing here touches the list, which
                    // changes only when message 1 arrives.
                    ContentManager.getInstance().refresh();
                    break;

                case 3:
                    requestMoreNews();
                    break;

                // Same reset of spinner, list and animations as case 1, but the list is left as it
                // is and a no-more-news toast is shown instead of rebinding.
                case 4:
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (newsList != null) newsList.setVisibility(View.VISIBLE);
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    Toast.makeText(NewsActivity.this, R.string.news_no_more, Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    // msg.obj is the id of the reported item, posted by the row's report listener
                    // in getView. Any exception while showing the dialog is printed and the dialog
                    // is dropped.
                    try {
                        dialog = new ReportDialog();
                        dialog.show(getSupportFragmentManager(), null);
                        dialog.setNewsId(msg.obj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Maps the two registered actions to messages 1 and 4. Intents with no action, or with any
     * other action, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || handler == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals(StringLookup.decode(""))) {
                handler.sendEmptyMessage(1);
            } else if (intent.getAction().equals(StringLookup.decode(""))) {
                handler.sendEmptyMessage(4);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initViews();

        // Registered before the load call below, so a broadcast answering that load finds the
        // receiver in place. It stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(StringLookup.decode(""));
        filter.addAction(StringLookup.decode(""));
        registerReceiver(receiver, filter);

        // With no cached news a full load starts, otherwise a refresh. In both cases the list
        // stays empty until message 1 arrives.
        if (ContentManager.getInstance().getCachedNews().isEmpty())
            ContentManager.getInstance().loadNews();
        else
            ContentManager.getInstance().refresh();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate, so broadcasts stop reaching the handler once
        // the activity is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When DisplayUtils says an exit page is due, back opens ExitActivity and finishes instead
        // of doing the default back action. If the config flag is on, an interstitial runs first
        // and ExitActivity opens only from its close callback.
        if (DisplayUtils.shouldShowExitPage()) {
            if (ConfigManager.getInstance().isEnabled(StringLookup.decode(""))) {
                AdManager.showInterstitial(this, new AdManager.AdCloseListener() {
                    @Override
                    public void onClose() {
                        startActivity(new Intent(NewsActivity.this, ExitActivity.class));
                        finish();
                    }
                });
            } else {
                startActivity(new Intent(NewsActivity.this, ExitActivity.class));
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds views and wires taps and pull gestures to the handler. It must run after
     * setContentView so findViewById can find the views.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        newsList = findViewById(R.id.news_list);
        adapter = new NewsAdapter(this);
        newsList.setAdapter(adapter);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes newsItems directly, the same list getView draws from, so the
                // tapped row and the item agree.
                final ContentManager.NewsItem item = newsItems.get(position);
                // type 777 is an ad slot and does not open a message
                if (item.getType() != 777) {
                    // Analytics and DisplayUtils.onNewsOpened run only for non-ad items, so ad
                    // rows are never counted as opened news.
                    Analytics.getInstance().logNewsClick(item.getTitle());
                    Intent intent = new Intent(NewsActivity.this, MessageActivity.class);
                    // The item id is always sent. The image URL extra is added only when
                    // non-empty, so MessageActivity gets no extra rather than an empty string.
                    intent.putExtra(StringLookup.decode(""), item.getId());
                    if (!item.getImageUrl().isEmpty())
                        intent.putExtra(StringLookup.decode(""), item.getImageUrl());
                    startActivity(intent);
                    DisplayUtils.onNewsOpened();
                }
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        // Gestures load nothing directly; they post 2 (refresh) or 3 (load more) so the work runs
        // through the handler like every other event.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                if (handler != null)
                    handler.sendEmptyMessage(2);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                if (handler != null)
                    handler.sendEmptyMessage(3);
            }
        });
        refreshLayout.setAutoLoadMore(true);
        // Header and footer both show a LoadingView while a refresh or load-more runs.
        refreshLayout.setHeaderView(new LoadingView(this));
        refreshLayout.setBottomView(new LoadingView(this));
    }

    /**
     * Without network, load-more is ended at once so the footer indicator stops. With network,
     * ContentManager is asked for more, and the list changes only when message 1 or 4 later
     * arrives.
     */
    private synchronized void requestMoreNews() {
        if (DisplayUtils.isNetworkAvailable(this)) {
            ContentManager.getInstance().loadMore();
        } else {
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Takes ContentManager's current list as it is rather than copying it, then redraws. getCount,
     * getView and the click listener all read this field.
     */
    private void updateNewsList() {
        newsItems = ContentManager.getInstance().getNewsList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the outer newsItems field. It keeps no list of its own, so what it shows
     * changes only through updateNewsList.
     */
    private class NewsAdapter extends BaseAdapter {
        public NewsAdapter(Context ctx) {
            // Sets the activity's inflater field, which getView uses for every row.
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            Log.d(StringLookup.decode(""),
                    (StringLookup.decode("")) + newsItems.size());
            // A null list counts as zero rows.
            return newsItems == null ? 0 : newsItems.size();
        }

        @Override
        public Object getItem(int i) {
            return newsItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Types 1, 2, 3 and 777 each inflate a fresh layout below. For any other type, this
            // view, recycled or new, is what gets returned.
            if (view == null) {
                view = inflater.inflate(R.layout.widget_news_1, null);
            }

            final ContentManager.NewsItem item = newsItems.get(i);
            // The type picks the row layout: 1 adds an author avatar, name and one image, 2 has a
            // title and one image, 3 has up to three images, and 777 is an ad.
            switch (item.getType()) {
                case 1:
                    view = inflater.inflate(R.layout.widget_news_1, null);
                    CircleImageView head = view.findViewById(R.id.head);
                    Glide.with(NewsActivity.this)
                            .load(item.getAvatarUrl())
                            .apply(RequestOptions.placeholderOf(R.mipmap.default_head))
                            .into(head);
                    ((TextView) view.findViewById(R.id.name)).setText(item.getAuthorName());
                    ((TextView) view.findViewById(R.id.time)).setText(item.getTime());
                    ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
                    ImageView img1 = view.findViewById(R.id.img);
                    // An empty image URL hides the image view. Source, whatsapp and share texts
                    // are set the same way on both branches.
                    if (!item.getImageUrl().isEmpty()) {
                        img1.setVisibility(View.VISIBLE);
                        Glide.with(NewsActivity.this)
                                .load(item.getImageUrl())
                                .apply(RequestOptions.placeholderOf(R.mipmap.default_1))
                                .apply(RequestOptions.centerCropTransform())
                                .into(img1);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    } else {
                        img1.setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    }
                    break;

                case 2:
                    view = inflater.inflate(R.layout.widget_news_2, null);
                    ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
                    ((TextView) view.findViewById(R.id.time)).setText(item.getTime());
                    ImageView img2 = view.findViewById(R.id.img);
                    if (!item.getImageUrl().isEmpty()) {
                        img2.setVisibility(View.VISIBLE);
                        Glide.with(NewsActivity.this)
                                .load(item.getImageUrl())
                                .apply(RequestOptions.placeholderOf(R.mipmap.default_2))
                                .apply(RequestOptions.centerCropTransform())
                                .into(img2);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    } else {
                        img2.setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    }
                    break;

                case 3:
                    view = inflater.inflate(R.layout.widget_news_3, null);
                    ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
                    ((TextView) view.findViewById(R.id.time)).setText(item.getTime());
                    ImageView img01 = view.findViewById(R.id.img_1);
                    ImageView img02 = view.findViewById(R.id.img_2);
                    ImageView img03 = view.findViewById(R.id.img_3);
                    // Each of the three slots is shown only if the list has that index and its URL
                    // is non-empty. For example, a two-URL list with an empty second URL shows
                    // only img_1, since size 2 is at most 2 for the third slot.
                    if (item.getImageUrls().isEmpty() || item.getImageUrls().get(0).isEmpty()) {
                        img01.setVisibility(View.GONE);
                    } else {
                        img01.setVisibility(View.VISIBLE);
                        Glide.with(NewsActivity.this)
                                .load(item.getImageUrls().get(0))
                                .apply(RequestOptions.placeholderOf(R.mipmap.default_3))
                                .apply(RequestOptions.centerCropTransform())
                                .into(img01);
                    }
                    if (item.getImageUrls().size() <= 1 || item.getImageUrls().get(1).isEmpty()) {
                        img02.setVisibility(View.GONE);
                    } else {
                        img02.setVisibility(View.VISIBLE);
                        Glide.with(NewsActivity.this)
                                .load(item.getImageUrls().get(1))
                                .apply(RequestOptions.placeholderOf(R.mipmap.default_3))
                                .apply(RequestOptions.centerCropTransform())
                                .into(img02);
                    }
                    if (item.getImageUrls().size() <= 2 || item.getImageUrls().get(2).isEmpty()) {
                        img03.setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    } else {
                        img03.setVisibility(View.VISIBLE);
                        Glide.with(NewsActivity.this)
                                .load(item.getImageUrls().get(2))
                                .apply(RequestOptions.placeholderOf(R.mipmap.default_3))
                                .apply(RequestOptions.centerCropTransform())
                                .into(img03);
                        ((TextView) view.findViewById(R.id.from)).setText(item.getSource());
                        ((TextView) view.findViewById(R.id.whatsapp)).setText(String.valueOf(item.getWhatsappCount()));
                        ((TextView) view.findViewById(R.id.share)).setText(String.valueOf(item.getShareCount()));
                    }
                    break;

                // ad slot
                case 777:
                    view = inflater.inflate(R.layout.widget_news_ad, null);
                    RelativeLayout adContainer = view.findViewById(R.id.ad_container);
                    // AdManager fills this row's ad_container.
                    AdManager.loadAd(NewsActivity.this, StringLookup.decode(""), 2, adContainer);
                    break;
            }
            // Runs for every type, including 777. Each listener captures this row's item, so a tap
            // acts on it and not on an item a recycled view showed before.
            view.findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the title and link, joined by a space, to the single package set on
                    // the intent. If no activity handles it, a not-installed toast is shown
                    // instead of letting the exception escape.
                    try {
                        Analytics.getInstance().logWhatsappClick(item.getTitle());
                        Intent intent = new Intent(StringLookup.decode(""));
                        intent.setPackage(StringLookup.decode(""));
                        intent.setType(StringLookup.decode(""));
                        intent.putExtra((StringLookup.decode("")),
                                (item.getTitle() + " " + item.getLink()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(NewsActivity.this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.getInstance().logShareClick(item.getTitle());
                    // The title is passed twice, together with the link and the single image URL.
                    ContentManager.getInstance().share(NewsActivity.this, item.getLink(), item.getTitle(), item.getTitle(), item.getImageUrl());
                }
            });
            view.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reporting goes through message 5, so the handler creates the dialog with
                    // this item's id as msg.obj.
                    if (handler != null)
                        handler.sendMessage(Message.obtain(handler, 5, item.getId()));
                }
            });
            return view;
        }
    }
}
