/*
 * Scrapes the listing page of each video category into a list of MovieItem objects and keeps them
 * in a process-wide static cache for five minutes. scrapeCategory checks the cache first, then the
 * network, then fetches the page through NetworkUtils and hands the HTML to parseCategoryHtml.
 * That method picks the first selector whose matches contain images, calls parseMovieElement on
 * each card, and drops later cards whose poster URL was already seen. parseMovieElement builds the
 * poster, title, play URL and subtitle from ordered fallback chains and resolves relative URLs
 * against BASE_URL. If the network or the fetch fails, an expired entry is still served, and the
 * clearCache methods remove entries.
 */
package com.example.firist.service;

import android.content.Context;
import android.util.Log;

import com.example.firist.model.MovieItem;
import com.example.firist.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 分类页面爬虫服务
 * 支持动态切换分类页面爬取
 */
public class CategoryScraperService {

    // The system property "site.url" points the scraper at another copy of the site (the
    // stand-in in stubs/ during tests and the start).
    private static final String BASE_URL = System.getProperty("site.url", "https://www.hitv.app");
    private static final String TAG = "CategoryScraperService";
    // Given to every card without a poster; such cards are never taken for duplicates.
    private static final String PLACEHOLDER_POSTER_URL = BASE_URL + "/placeholder.jpg";
    
    // 内存缓存，5分钟过期
    private static ConcurrentHashMap<String, CacheEntry> sCategoryCache = new ConcurrentHashMap<>();
    /**
     * 5 * 60 * 1000 = 300000 ms. The cache map above is keyed by Category.name() and is static, so
     * every caller in the process shares it; ConcurrentHashMap lets threads read and write it
     * without external locking.
     */
    private static final long CACHE_DURATION_MS = 5 * 60 * 1000; // 5分钟

    /**
     * 分类枚举
     */
    public enum Category {
        /**
         * Each constant pairs a path under BASE_URL with a display label. For example, getUrl() on
         * MOVIE gives BASE_URL + "/tv/1.html", and HOME gives the site root with a trailing slash.
         */
        HOME("/", "首页"),
        MOVIE("/tv/1.html", "电影"),
        DRAMA("/tv/2.html", "电视剧"),
        VARIETY("/tv/3.html", "综艺"),
        ANIME("/tv/4.html", "动漫");

        private final String path;
        /**
         * This field is the display label. It is unrelated to Enum.name(), which returns the
         * constant identifier such as "MOVIE".
         */
        private final String name;

        Category(String path, String name) {
            this.path = path;
            this.name = name;
        }

        public String getUrl() {
            return BASE_URL + path;
        }

        /**
         * The label is used in log messages and as the default subtitle of every item parsed for
         * this category.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * 爬取指定分类的内容
     * @param context Android上下文
     * @param category 分类
     * @return 影片列表，失败返回 null
     */
    public static List<MovieItem> scrapeCategory(Context context, Category category) {
        // The key is the constant identifier, for example "DRAMA", and not the display label.
        // clearCache(Category) must use the same key.
        String cacheKey = category.name();
        
        // 检查缓存
        CacheEntry cachedEntry = sCategoryCache.get(cacheKey);
        // On a fresh hit the list is copied, so callers can add or remove items without altering
        // the cached list. The MovieItem objects inside are still shared between the copy and the
        // cache.
        if (cachedEntry != null && !cachedEntry.isExpired()) {
            Log.d(TAG, "Using cached data for category: " + category.getName());
            return new ArrayList<>(cachedEntry.data);
        }

        // 缓存未命中或过期，执行爬取
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "No network available for category: " + category.getName());
            // 返回过期缓存（如果有）
            if (cachedEntry != null) {
                return new ArrayList<>(cachedEntry.data);
            }
            return null;
        }

        String html = NetworkUtils.fetchHtml(category.getUrl(), BASE_URL);
        // An empty body is treated the same as a failed fetch and gets the same stale-cache
        // fallback.
        if (html == null || html.isEmpty()) {
            Log.e(TAG, "Failed to fetch HTML for category: " + category.getName());
            // 返回过期缓存（如果有）
            if (cachedEntry != null) {
                return new ArrayList<>(cachedEntry.data);
            }
            return null;
        }

        // The cache is written only for a non-empty result. parseCategoryHtml reports failure as
        // null, so a failed parse leaves the older entry in place, but this call still returns
        // null. The list is copied before storing so later changes by the caller do not reach the
        // cache.
        List<MovieItem> movieItems = parseCategoryHtml(html, category);
        if (movieItems != null && !movieItems.isEmpty()) {
            // 更新缓存
            sCategoryCache.put(cacheKey, new CacheEntry(new ArrayList<>(movieItems)));
            Log.d(TAG, "Successfully scraped " + movieItems.size() + " items for category: " + category.getName());
        }

        return movieItems;
    }

    /**
     * 解析分类页面HTML
     */
    private static List<MovieItem> parseCategoryHtml(String html, Category category) {
        try {
            Document doc = Jsoup.parse(html);
            List<MovieItem> movieItems = new ArrayList<>();

            // Debugging: Log basic HTML info
            Log.d(TAG, "=== Starting HTML parsing for: " + category.getName() + " ===");
            Log.d(TAG, "HTML length: " + html.length());
            Log.d(TAG, "Title: " + doc.title());
            if (html.length() > 500) {
                Log.d(TAG, "First 500 chars of HTML: " + html.substring(0, 500));
            } else {
                Log.d(TAG, "Full HTML: " + html);
            }

            // 先尝试最可能的选择器组合
            Elements movieElements = new Elements();
            // Groups are tried in order, and selectors in order within a group. The first selector
            // that yields at least one element with an img wins, and no later selector is
            // evaluated. For example, if div.module-item matches cards but none of them holds an
            // img, nothing is added and div.module-poster-item is tried next.
            String[][] selectGroups = {
                {"div.module-item", "div.module-poster-item"},
                {"div[class*='item']:not(.module-item-pic):not(.module-item-title):not(.module-item-douban)"},
                {"div[class*='poster']:not(.module-item-pic)"},
                {"div[class*='card']"},
                {"div[class*='list']"},
                {"div[class*='grid']"}
            };
            
            outerLoop:
            for (String[] group : selectGroups) {
                for (String selector : group) {
                    Elements elements = doc.select(selector);
                    Log.d(TAG, "Selector '" + selector + "' found " + elements.size() + " elements");
                    if (elements.size() > 0) {
                        // Log first element's HTML structure
                        Log.d(TAG, "First element HTML for selector '" + selector + "': " + elements.first().html().substring(0, Math.min(300, elements.first().html().length())));
                    }
                    if (!elements.isEmpty()) {
                        // 过滤掉明显不是影片的元素
                        for (Element element : elements) {
                            // Elements without an img anywhere inside them are left out here.
                            // parseMovieElement would also return null for them.
                            if (element.selectFirst("img") != null) {
                                movieElements.add(element);
                            }
                        }
                        if (!movieElements.isEmpty()) {
                            Log.d(TAG, "Using selector '" + selector + "' with " + movieElements.size() + " elements containing images");
                            break outerLoop; // 找到了就退出所有循环
                        }
                    }
                }
            }

            // No usable selector is reported as null rather than an empty list, so scrapeCategory
            // does not cache anything for this page.
            if (movieElements.isEmpty()) {
                Log.e(TAG, "No movie elements found for category: " + category.getName());
                // Log a portion of the HTML for debugging
                Log.d(TAG, "Sample HTML (first 2000 chars): " + html.substring(0, Math.min(2000, html.length())));
                return null;
            }

            // 遍历解析每个影片，去重处理
            int count = 0;
            int failedCount = 0;
            int duplicateCount = 0;
            // Duplicates are detected by getImageUrl() after URL completion, so the first
            // occurrence in document order is kept. Items with a null or empty image URL, or the
            // placeholder, are never treated as duplicates.
            Set<String> seenImageUrls = new HashSet<>();
            
            // Each card is parsed on its own. An exception from one card is counted as a failure
            // and does not stop the remaining cards.
            for (Element element : movieElements) {
                try {
                    MovieItem movieItem = parseMovieElement(element, category);
                    if (movieItem != null) {
                        // 去重检查：基于封面图URL
                        String imageUrl = movieItem.getImageUrl();
                        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals(PLACEHOLDER_POSTER_URL)) {
                            if (seenImageUrls.contains(imageUrl)) {
                                Log.d(TAG, "Duplicate poster found, skipping: " + imageUrl);
                                duplicateCount++;
                                continue;
                            }
                            seenImageUrls.add(imageUrl);
                        }
                        
                        // Cards with no real poster URL skip the duplicate set entirely, so
                        // several such cards can all be added.
                        movieItems.add(movieItem);
                        count++;
                    } else {
                        failedCount++;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing movie element: " + e.getMessage());
                    failedCount++;
                }
            }

            Log.d(TAG, "Parsing stats: " + count + " succeeded, " + failedCount + " failed/null, " + duplicateCount + " duplicates removed");
            Log.d(TAG, "Successfully parsed " + movieItems.size() + " unique items for category: " + category.getName());
            // Since the first occurrence of every poster is kept, the list is empty only when
            // every card failed or had no title.
            return movieItems.isEmpty() ? null : movieItems;

        } catch (Exception e) {
            Log.e(TAG, "Error parsing category HTML: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析单个电影元素
     */
    private static MovieItem parseMovieElement(Element element, Category category) {
        try {
            // Debugging: log element info
            Log.d(TAG, "Parsing element with class: " + element.className());
            Log.d(TAG, "Element HTML snippet: " + element.html().substring(0, Math.min(200, element.html().length())));

            // 解析海报 URL - 优先检查 module-item-pic, lazy, poster 等常见类名
            Element imgElement = element.selectFirst("img.module-item-pic, img.lazy, img.lazyload, img.poster");
            Log.d(TAG, "Looking for img with specific classes: found " + (imgElement != null ? 1 : 0));
            if (imgElement == null) {
                // Fallback: 选择任何 img
                imgElement = element.selectFirst("img");
                Log.d(TAG, "Looking for any img: found " + (imgElement != null ? 1 : 0));
            }
            String posterUrl = "";
            
            if (imgElement != null) {
                Log.d(TAG, "Found img element, checking attributes...");
                Log.d(TAG, "Img element: " + imgElement.toString());
                // 优先 data-original（懒加载），其次 src
                posterUrl = imgElement.attr("data-original");
                Log.d(TAG, "data-original attribute: " + posterUrl);
                if (posterUrl == null || posterUrl.isEmpty()) {
                    posterUrl = imgElement.attr("src");
                    Log.d(TAG, "src attribute: " + posterUrl);
                }
                if (posterUrl != null && !posterUrl.isEmpty()) {
                    Log.d(TAG, "Found poster URL: " + posterUrl);
                } else {
                    Log.d(TAG, "No valid poster URL found in img element");
                }
            } else {
                // 没有 img 的元素不视为影片
                Log.d(TAG, "No img element found in this movie element");
                return null;
            }

            // 如果没有封面，尝试从其他可能的元素获取
            if (posterUrl == null || posterUrl.isEmpty()) {
                Log.w(TAG, "No poster URL found, trying to extract from style or background");
                // 检查 style 中的 background-image
                Element styleElement = element.selectFirst("[style*=background]");
                if (styleElement != null) {
                    String style = styleElement.attr("style");
                    Pattern pattern = Pattern.compile("url\\s*\\((['\"]?)([^'\"')]+)\\1\\)");
                    Matcher matcher = pattern.matcher(style);
                    if (matcher.find()) {
                        posterUrl = matcher.group(2);
                        Log.d(TAG, "Extracted poster from style: " + posterUrl);
                    }
                }
                if (posterUrl == null || posterUrl.isEmpty()) {
                    Log.w(TAG, "Still no poster URL, using placeholder");
                    // The placeholder is built from BASE_URL, so with the default site address the
                    // completion step below leaves it unchanged.
                    posterUrl = PLACEHOLDER_POSTER_URL;
                }
            }

            // 确保封面 URL 是完整的
            if (!posterUrl.startsWith("http")) {
                if (posterUrl.startsWith("//")) {
                    posterUrl = "https:" + posterUrl;
                } else if (posterUrl.startsWith("/")) {
                    posterUrl = BASE_URL + posterUrl;
                } else {
                    posterUrl = BASE_URL + "/" + posterUrl;
                }
                Log.d(TAG, "Completed poster URL: " + posterUrl);
            }

            // 解析标题 - 从多个可能的来源获取
            String title = null;
            
            // 1. 优先从 img 的 alt 属性获取标题（最常见的情况）
            if (imgElement != null) {
                // The title sources run in a fixed order, and each later step runs only while the
                // title is still null or blank.
                title = imgElement.attr("alt");
                if (title != null && !title.trim().isEmpty()) {
                    Log.d(TAG, "Found title from img alt attribute: " + title);
                }
            }
            
            // 2. 从 a 标签的 title 属性获取
            Element aElement = element.selectFirst("a");
            if (aElement != null && (title == null || title.trim().isEmpty())) {
                title = aElement.attr("title");
                if (title != null && !title.trim().isEmpty()) {
                    Log.d(TAG, "Found title from a tag title attribute: " + title);
                }
            }
            
            // 3. 从 .module-poster-item-title 获取标题（如果有）
            if (title == null || title.trim().isEmpty()) {
                Element titleElement = element.selectFirst(".module-poster-item-title");
                if (titleElement != null && !titleElement.text().trim().isEmpty()) {
                    title = titleElement.text().trim();
                    Log.d(TAG, "Found title from .module-poster-item-title: " + title);
                }
            }
            
            // 4. 尝试其他可能的标题选择器
            if (title == null || title.trim().isEmpty()) {
                // The first selector whose element has non-blank text wins. So a card with both an
                // h3 and a strong uses the h3, and the broad "strong" and "b" are tried last.
                String[] titleSelectors = {
                    ".title",
                    ".name",
                    ".movie-title",
                    ".module-item-title",
                    ".poster-title",
                    ".card-title",
                    ".item-title",
                    ".video-title",
                    ".film-title",
                    ".series-title",
                    "h3",
                    "h4",
                    "h5",
                    "h6",
                    "span[class*='title']",
                    "span[class*='name']",
                    "span[class*='text']",
                    "div[class*='title']",
                    "div[class*='name']",
                    "div[class*='text']",
                    "p[class*='title']",
                    "p[class*='name']",
                    "strong",
                    "b"
                };
                
                for (String selector : titleSelectors) {
                    Element titleElement = element.selectFirst(selector);
                    if (titleElement != null && !titleElement.text().trim().isEmpty()) {
                        title = titleElement.text().trim();
                        Log.d(TAG, "Found title using selector '" + selector + "': " + title);
                        break;
                    }
                }
            }
            
            // 5. 从 a 标签的文本内容获取（最后的后备方案）
            if ((title == null || title.isEmpty()) && aElement != null) {
                String linkText = aElement.text().trim();
                if (!linkText.isEmpty()) {
                    title = linkText;
                    Log.d(TAG, "Found title from a tag text: " + title);
                }
            }

            // 解析播放 URL - 从多个可能的来源获取
            String playUrl = null;
            
            // 1. 从 a 标签的 href 属性获取
            if (aElement != null && !aElement.attr("href").isEmpty()) {
                playUrl = aElement.attr("href");
                if (!playUrl.startsWith("http")) {
                    if (playUrl.startsWith("//")) {
                        playUrl = "https:" + playUrl;
                    } else if (playUrl.startsWith("/")) {
                        playUrl = BASE_URL + playUrl;
                    } else {
                        playUrl = BASE_URL + "/" + playUrl;
                    }
                }
                Log.d(TAG, "Found play URL from a tag: " + playUrl);
            }
            
            // 2. 从元素的 data-href 属性获取
            if ((playUrl == null || playUrl.isEmpty()) && element.hasAttr("data-href")) {
                playUrl = element.attr("data-href");
                if (!playUrl.startsWith("http")) {
                    if (playUrl.startsWith("/")) {
                        playUrl = BASE_URL + playUrl;
                    } else {
                        playUrl = BASE_URL + "/" + playUrl;
                    }
                }
                Log.d(TAG, "Found play URL from data-href: " + playUrl);
            }
            
            // 3. 如果元素本身是 a 标签，直接使用其 href
            if ((playUrl == null || playUrl.isEmpty()) && element.tagName().equals("a")) {
                playUrl = element.attr("href");
                if (!playUrl.startsWith("http")) {
                    if (playUrl.startsWith("/")) {
                        playUrl = BASE_URL + playUrl;
                    } else {
                        playUrl = BASE_URL + "/" + playUrl;
                    }
                }
                Log.d(TAG, "Found play URL from element itself (a tag): " + playUrl);
            }
            
            // 4. 从父元素的 a 标签获取
            if ((playUrl == null || playUrl.isEmpty())) {
                Element parentA = element.parent();
                if (parentA != null && parentA.tagName().equals("a")) {
                    playUrl = parentA.attr("href");
                    if (!playUrl.startsWith("http")) {
                        if (playUrl.startsWith("/")) {
                            playUrl = BASE_URL + playUrl;
                        } else {
                            playUrl = BASE_URL + "/" + playUrl;
                        }
                    }
                    Log.d(TAG, "Found play URL from parent a tag: " + playUrl);
                } else if (parentA != null && parentA.parent() != null && parentA.parent().tagName().equals("a")) {
                    // 祖父元素是 a 标签
                    playUrl = parentA.parent().attr("href");
                    if (!playUrl.startsWith("http")) {
                        if (playUrl.startsWith("/")) {
                            playUrl = BASE_URL + playUrl;
                        } else {
                            playUrl = BASE_URL + "/" + playUrl;
                        }
                    }
                    Log.d(TAG, "Found play URL from grandparent a tag: " + playUrl);
                }
            }
            
            // 如果无法提取有效的 URL
            if (playUrl == null || playUrl.isEmpty()) {
                // 如果有标题，尝试生成一个基于标题的播放 URL
                if (title != null && !title.isEmpty()) {
                    playUrl = BASE_URL + "/play/" + title.replace(" ", "_");
                    Log.w(TAG, "No play URL found, generated placeholder: " + playUrl);
                } else {
                    Log.w(TAG, "No play URL and no title, cannot generate placeholder");
                }
            }

            // 解析描述/评分/类型 - 从多个可能的来源获取
            String subtitle = category.getName();
            
            // 尝试多个可能的描述选择器
            String[] subtitleSelectors = {
                ".module-poster-item-info",
                ".module-item-douban",
                ".desc",
                ".description",
                ".info",
                "span[class*='desc']",
                "span[class*='info']"
            };
            
            for (String selector : subtitleSelectors) {
                Element subtitleElement = element.selectFirst(selector);
                if (subtitleElement != null && !subtitleElement.text().trim().isEmpty()) {
                    subtitle = subtitleElement.text().trim();
                    Log.d(TAG, "Found subtitle using selector '" + selector + "': " + subtitle);
                    break;
                }
            }

            // 创建 MovieItem - 确保标题有效
            if (title == null || title.trim().isEmpty()) {
                Log.d(TAG, "Skipping item due to empty title");
                return null;
            }
            
            Log.d(TAG, "Successfully parsed movie: " + title);
            return new MovieItem(
                    posterUrl,
                    title.trim(),
                    subtitle != null ? subtitle.trim() : category.getName(),
                    playUrl
            );

        } catch (Exception e) {
            Log.e(TAG, "Error parsing movie element: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 清除所有缓存
     */
    public static void clearCache() {
        sCategoryCache.clear();
        Log.d(TAG, "Cache cleared");
    }

    /**
     * 清除指定分类的缓存
     */
    public static void clearCache(Category category) {
        sCategoryCache.remove(category.name());
        Log.d(TAG, "Cache cleared for category: " + category.getName());
    }

    /**
     * 缓存条目内部类
     */
    private static class CacheEntry {
        List<MovieItem> data;
        long timestamp;

        CacheEntry(List<MovieItem> data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * The comparison is strict, so an entry exactly 300000 ms old still counts as fresh. It
         * uses wall-clock time, so changing the system clock moves the expiry.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_DURATION_MS;
        }
    }
}
