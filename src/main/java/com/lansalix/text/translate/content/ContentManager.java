/*
 * Keeps the news feed and talks to the news service through ApiRequest. loadNews, refresh and
 * loadMore all go through loadPage, whose callback rewrites newsList, advances the page counter
 * and sends one broadcast. loadRecommendList replaces recommendList for the item set through
 * setCurrentNewsId. Every GET uses Receiver, which turns the response into NewsItem objects, while
 * report posts on its own and answers with a toast. Addresses are built from the server_url string
 * resource on each call.
 */
package com.lansalix.text.translate.content;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;
import com.lansalix.text.translate.TranslateApp;
import com.lansalix.text.translate.util.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

/**
 * The news from the news service: pages of news items, the articles' address, the recommendations for the article
 * being read, sharing and reports. Each page load ends with a broadcast.
 */
public class ContentManager {
    private static final ContentManager instance = new ContentManager();
    /**
     * Each single call on this list is synchronized; iterating it needs the list's own lock, which
     * getNewsList takes.
     */
    private final List<NewsItem> newsList = Collections.synchronizedList(new ArrayList<NewsItem>());
    private List<NewsItem> recommendList = new ArrayList<>();
    /**
     * The last page that came back non-empty; it is 0 before any load.
     */
    private int page;
    private String currentNewsId;

    public static ContentManager getInstance() {
        return instance;
    }

    private static String serverUrl() {
        return TranslateApp.getContext().getString(R.string.server_url);
    }

    /** The articles' address prefix: an article is at this address + its news id. */
    public String getBaseUrl() {
        return serverUrl() + "article/";
    }

    public List<NewsItem> getCachedNews() {
        return newsList;
    }

    public List<NewsItem> getNewsList() {
        synchronized (newsList) {
            // Copies under the list's lock, so the caller gets a snapshot that later loads do not
            // change.
            return new ArrayList<>(newsList);
        }
    }

    public List<NewsItem> getRecommendList() {
        return recommendList;
    }

    public void setCurrentNewsId(String newsId) {
        currentNewsId = newsId;
    }

    public void loadNews() {
        loadPage(1);
    }

    /**
     * Makes the same request as loadNews: page 1, which replaces the list when it arrives.
     */
    public void refresh() {
        loadPage(1);
    }

    public void loadMore() {
        // loadMore before any load asks for page 1 and so also clears the list.
        loadPage(page + 1);
    }

    private void loadPage(final int number) {
        get(serverUrl() + "news?page=" + number, new Receiver() {
            @Override
            void onItems(List<NewsItem> items) {
                // The old items stay until page 1 answers; a failed page 1 reads as empty, so the
                // list ends up empty.
                if (number == 1) {
                    newsList.clear();
                }
                newsList.addAll(items);
                // The counter moves only on a non-empty page. After page 3, an empty or failed
                // page 4 leaves it at 3, and the next loadMore asks for 4 again.
                if (!items.isEmpty()) {
                    page = number;
                }
                // Every load ends in exactly one broadcast, whether items came back or not.
                TranslateApp.getContext().sendBroadcast(new Intent(StringLookup.decode(items.isEmpty() ? "" : "")));
            }
        });
    }

    public void loadRecommendList() {
        get(serverUrl() + "recommend?id=" + currentNewsId, new Receiver() {
            @Override
            void onItems(List<NewsItem> items) {
                // The list is replaced as a whole, so a reader holding the previous list keeps it
                // unchanged; a failure gives an empty list.
                recommendList = items;
            }
        });
    }

    public void share(Context context, String link, String title, String text, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message is the text and the link joined by a space, with the title as both the
        // subject and the chooser title.
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + link);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /** Sends a report of the news item to the news service. */
    public void report(final String newsId) {
        ApiRequest request = new ApiRequest(TranslateApp.getContext());
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            public boolean isSigned() {
                return false;
            }

            @Override
            public String getUrl() {
                return serverUrl() + "report";
            }

            @Override
            public CallbackType getType() {
                return CallbackType.POST;
            }

            @Override
            public String getBody() {
                // quote escapes the id so it forms a valid JSON string.
                return "{\"id\":" + JSONObject.quote(newsId) + "}";
            }

            @Override
            public void onResponse(Response response, String responseBody, final boolean succeed, String errMsg) {
                // The toast is posted to the main looper, whichever thread runs the callback;
                // success shows report_sent, and any failure shows stt_error.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TranslateApp.getContext(), succeed ? R.string.report_sent : R.string.stt_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "report");
        request.execute();
    }

    private void get(final String url, final Receiver receiver) {
        ApiRequest request = new ApiRequest(TranslateApp.getContext());
        // Receiver.url stores the address and returns the same object, so the callback is ready in
        // one call.
        request.setCallback(receiver.url(url), "news");
        request.execute();
    }

    /** Reads a JSON list of news items; a failed request reads as an empty list. */
    private abstract static class Receiver implements ApiRequest.ApiCallback {
        private String url;

        Receiver url(String url) {
            this.url = url;
            return this;
        }

        abstract void onItems(List<NewsItem> items);

        @Override
        public boolean isSigned() {
            return false;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public CallbackType getType() {
            return CallbackType.GET;
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public void onResponse(Response response, String responseBody, boolean succeed, String errMsg) {
            List<NewsItem> items = new ArrayList<>();
            try {
                // A failed request parses as [], so onItems still runs with an empty list.
                JSONArray array = new JSONArray(succeed ? responseBody : "[]");
                for (int i = 0; i < array.length(); i++) {
                    // A bad element stops the loop but keeps what came before: for [{...}, 5] the
                    // second getJSONObject throws and one item is delivered.
                    items.add(new NewsItem(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onItems(items);
        }
    }

    public static class NewsItem {
        private final String id;
        private final int type;
        private final String title;
        private final String time;
        private final String source;
        private final String imageUrl;
        private final List<String> imageUrls = new ArrayList<>();
        private final String avatarUrl;
        private final String authorName;
        private final int whatsappCount;
        private final int shareCount;
        private final String link;

        NewsItem(JSONObject json) {
            // The opt getters return an empty string or 0 for missing fields, so a sparse object
            // still builds.
            id = json.optString("id");
            type = json.optInt("type");
            title = json.optString("title");
            time = json.optString("time");
            source = json.optString("source");
            imageUrl = json.optString("imageUrl");
            JSONArray urls = json.optJSONArray("imageUrls");
            // A missing or non-array imageUrls leaves the list empty.
            for (int i = 0; urls != null && i < urls.length(); i++) {
                imageUrls.add(urls.optString(i));
            }
            avatarUrl = json.optString("avatarUrl");
            authorName = json.optString("authorName");
            whatsappCount = json.optInt("whatsappCount");
            shareCount = json.optInt("shareCount");
            link = json.optString("link");
        }

        public String getId() { return id; }
        public int getType() { return type; }
        public String getTitle() { return title; }
        public String getTime() { return time; }
        public String getSource() { return source; }
        public String getImageUrl() { return imageUrl; }
        public List<String> getImageUrls() { return imageUrls; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getAuthorName() { return authorName; }
        public int getWhatsappCount() { return whatsappCount; }
        public int getShareCount() { return shareCount; }
        public String getLink() { return link; }
    }
}
