/*
 * Turns a video page's HTML into a VideoInfo holding a title, description, thumbnail, episode
 * numbers, source names and a playable URL. parseVideoPage parses the HTML once with jsoup and
 * hands the Document to each extractor. Each extractor tries a fixed list of selectors or regular
 * expressions in priority order and takes the first non-blank hit, or else falls back to a
 * default. The video URL search moves from the page's video tag to its first iframe (fetched
 * through NetworkUtils), then inline scripts, then guessed site API paths, so one call can make
 * several network requests. getVideoUrlForEpisode repeats the API step on its own for a known id
 * and episode; every method is static and no state is kept between calls.
 */
package com.example.firist.service;

import android.util.Log;

import com.example.firist.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 视频解析服务
 * 负责从 HTML 中提取视频信息
 */
public class VideoParserService {
    
    private static final String TAG = "VideoParserService";
    
    /**
     * 视频信息数据类
     */
    public static class VideoInfo {
        /**
         * Never null after parseVideoPage: it falls back to the document title, then to "未知视频".
         */
        public String title;
        /**
         * Falls back to "暂无简介" when no selector yields text.
         */
        public String description;
        /**
         * Trimmed attribute value as written in the page, not resolved against the page URL; ""
         * when nothing is found.
         */
        public String thumbnail;
        /**
         * Set to episodes.size() by parseVideoPage, so it is 20 when the default 1–20 list was
         * generated.
         */
        public int totalEpisodes;
        /**
         * Episode numbers in ascending order, each greater than 0; never empty after
         * parseVideoPage because of the 1–20 fallback.
         */
        public List<Integer> episodes;
        /**
         * Display names of sources; parseVideoPage guarantees at least one entry ("默认").
         */
        public List<String> sources;
        /**
         * Null when the video tag, iframe, script and API strategies all fail.
         */
        public String videoUrl;
        /**
         * An episode number starting at 1, not an index into episodes; it is sent to the APIs as
         * num.
         */
        public int currentEpisode;
        /**
         * A 0-based index into sources; index 0 always exists after parseVideoPage.
         */
        public int currentSource;
        
        /**
         * Lists start empty rather than null, so size() works even on an instance filled outside
         * parseVideoPage.
         */
        public VideoInfo() {
            this.episodes = new ArrayList<>();
            this.sources = new ArrayList<>();
            this.currentEpisode = 1;
            this.currentSource = 0;
        }
    }
    
    /**
     * 解析视频页面
     * @param html 页面 HTML
     * @param url 页面 URL
     * @return VideoInfo 视频信息
     */
    public static VideoInfo parseVideoPage(String html, String url) {
        // Callers get null, never a half-filled VideoInfo, both here and for any exception thrown
        // during extraction.
        if (html == null || html.isEmpty()) {
            Log.e(TAG, "parseVideoPage: HTML is null or empty");
            return null;
        }
        
        Log.d(TAG, "parseVideoPage: Starting to parse video page");
        
        try {
            // The url becomes the document's location, which extractFromVideoTag uses to resolve a
            // relative src.
            Document doc = Jsoup.parse(html, url);
            VideoInfo info = new VideoInfo();
            
            // 提取标题
            info.title = extractTitle(doc);
            
            // 提取简介
            info.description = extractDescription(doc);
            
            // 提取缩略图
            info.thumbnail = extractThumbnail(doc);
            
            // 提取集数
            Map<String, Object> episodeInfo = extractEpisodes(doc, url);
            // The unchecked cast depends on extractEpisodes storing a List<Integer> under the key
            // "episodes"; a changed key gives null and the size() call below throws, which the
            // catch turns into a null result.
            info.episodes = (List<Integer>) episodeInfo.get("episodes");
            // This counts list entries; the selectors' links list each episode number once.
            info.totalEpisodes = info.episodes.size();
            
            // 提取源列表
            Map<String, Object> sourceInfo = extractSources(doc, url);
            // Like episodes, this relies on extractSources storing a List<String> under the key
            // "sources".
            info.sources = (List<String>) sourceInfo.get("sources");
            
            // 提取视频 URL
            info.videoUrl = extractVideoUrl(doc, url, info.currentEpisode, info.currentSource);
            
            Log.d(TAG, "parseVideoPage: Successfully parsed video info");
            Log.d(TAG, "Title: " + info.title);
            Log.d(TAG, "Episodes: " + info.totalEpisodes);
            Log.d(TAG, "Sources: " + info.sources.size());
            
            return info;
            
        } catch (Exception e) {
            Log.e(TAG, "parseVideoPage: Exception occurred - " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 提取标题
     */
    private static String extractTitle(Document doc) {
        // The order sets priority, and only the first element of each selector is examined. For
        // example, if the first h1 is empty, the search moves on to h2 even when a later h1 has
        // text. Meta selectors read the content attribute instead of text.
        String[] selectors = {
            "h1",
            "h2",
            ".title",
            ".video-title",
            ".vod-title",
            "meta[property=og:title]",
            "meta[name=title]"
        };
        
        for (String selector : selectors) {
            Element element = doc.selectFirst(selector);
            if (element != null) {
                String title;
                if (selector.startsWith("meta")) {
                    title = element.attr("content");
                } else {
                    title = element.text();
                }
                if (title != null && !title.trim().isEmpty()) {
                    Log.d(TAG, "extractTitle: Found title using selector " + selector);
                    return title.trim();
                }
            }
        }
        
        // 如果都找不到，尝试从 title 标签提取
        String pageTitle = doc.title();
        // jsoup returns "" when there is no title element, so this check fails and the default
        // below is used.
        if (pageTitle != null && !pageTitle.isEmpty()) {
            Log.d(TAG, "extractTitle: Using document title");
            return pageTitle;
        }
        
        Log.w(TAG, "extractTitle: No title found");
        return "未知视频";
    }
    
    /**
     * 提取简介
     */
    private static String extractDescription(Document doc) {
        // The broad ".info" and class-contains-info selectors come before the meta tags, so the
        // text of any matching info block wins over a meta description.
        String[] selectors = {
            ".description",
            ".desc",
            ".info",
            "div[class*='desc']",
            "div[class*='info']",
            "meta[name=description]",
            "meta[property=og:description]"
        };
        
        for (String selector : selectors) {
            Element element = doc.selectFirst(selector);
            if (element != null) {
                String desc;
                if (selector.startsWith("meta")) {
                    desc = element.attr("content");
                } else {
                    desc = element.text();
                }
                if (desc != null && !desc.trim().isEmpty()) {
                    Log.d(TAG, "extractDescription: Found description using selector " + selector);
                    return desc.trim();
                }
            }
        }
        
        Log.w(TAG, "extractDescription: No description found");
        return "暂无简介";
    }
    
    /**
     * 提取缩略图
     */
    private static String extractThumbnail(Document doc) {
        // img selectors read src, and video[poster] reads its poster attribute. The value is not
        // resolved against the page URL, unlike a video src.
        String[] selectors = {
            "meta[property=og:image]",
            "meta[name=image]",
            ".thumbnail img",
            ".poster img",
            "video[poster]"
        };
        
        for (String selector : selectors) {
            Element element = doc.selectFirst(selector);
            if (element != null) {
                String thumb;
                if (selector.startsWith("meta")) {
                    thumb = element.attr("content");
                } else if (selector.equals("video[poster]")) {
                    thumb = element.attr("poster");
                } else {
                    thumb = element.attr("src");
                }
                if (thumb != null && !thumb.trim().isEmpty()) {
                    Log.d(TAG, "extractThumbnail: Found thumbnail using selector " + selector);
                    return thumb.trim();
                }
            }
        }
        
        Log.w(TAG, "extractThumbnail: No thumbnail found");
        return "";
    }
    
    /**
     * 提取集数
     * @return 包含 episodes(List<Integer>) 和 episodeUrls(Map<Integer, String>) 的 Map
     */
    private static Map<String, Object> extractEpisodes(Document doc, String baseUrl) {
        // The result is handed back as a map under the keys "episodes" and "episodeUrls", which
        // parseVideoPage reads by name.
        Map<String, Object> result = new HashMap<>();
        List<Integer> episodes = new ArrayList<>();
        Map<Integer, String> episodeUrls = new HashMap<>();
        
        // 常见的集数容器选择器
        String[] selectors = {
            ".episode-list li a",
            ".episodes li a",
            ".play-list li a",
            ".list-episode li a",
            ".tab-episode li a",
            "ul[class*=episode] li a",
            "ul[class*=ep] li a",
            ".num-list li a",
            ".number-list li a",
            "li[class*=ep] a",
            "li[class*=num] a",
            ".playnum li a",
            ".movielist li a"
        };
        
        // Every selector is tried, not only the first that matches. A number already listed, by a
        // link that several selectors match or by another list, is skipped along with its URL, so
        // episodeUrls keeps the first URL seen for each number.
        for (String selector : selectors) {
            // select returns every match, unlike the selectFirst used for title and description.
            Elements elements = doc.select(selector);
            if (!elements.isEmpty()) {
                Log.d(TAG, "extractEpisodes: Found " + elements.size() + " episodes using selector " + selector);
                for (Element element : elements) {
                    String text = element.text().trim();
                    String href = element.attr("href");
                    
                    Integer episodeNum = extractEpisodeNumber(text);
                    // A 0 is rejected, for example link text "00". contains scans the list, so a
                    // number is added once across all selectors.
                    if (episodeNum != null && episodeNum > 0 && !episodes.contains(episodeNum)) {
                        episodes.add(episodeNum);
                        if (href != null && !href.isEmpty()) {
                            // A relative href is resolved against baseUrl before it is stored.
                            episodeUrls.put(episodeNum, NetworkUtils.completeUrl(href, baseUrl));
                        }
                    }
                }
            }
        }
        
        // 如果上面的选择器都找不到，尝试从可能指向剧集的链接中查找
        if (episodes.isEmpty()) {
            // Any href containing a hyphen qualifies, so this casts a wide net; the digit test
            // below narrows it.
            Elements allLinks = doc.select("a[href*='episode'], a[href*='play/'], a[href*='-']");
            Log.d(TAG, "extractEpisodes: Checking all links, found " + allLinks.size() + " potential links");
            
            for (Element element : allLinks) {
                String text = element.text().trim();
                String href = element.attr("href");
                
                // 检查文本是否包含数字或"集"
                if (text.matches(".*\\d+.*") || text.contains("集")) {
                    Integer episodeNum = extractEpisodeNumber(text);
                    if (episodeNum != null && episodeNum > 0) {
                        // This pass has no duplicate check: a number linked twice appears twice,
                        // and the later URL replaces the earlier one.
                        episodes.add(episodeNum);
                        if (href != null && !href.isEmpty()) {
                            episodeUrls.put(episodeNum, NetworkUtils.completeUrl(href, baseUrl));
                        }
                    }
                }
            }
        }
        
        // 如果还是找不到，生成默认的 1-20 集
        if (episodes.isEmpty()) {
            Log.w(TAG, "extractEpisodes: No episodes found, using default 20 episodes");
            // The generated episodes get no URLs in episodeUrls.
            for (int i = 1; i <= 20; i++) {
                episodes.add(i);
            }
        }
        
        // 排序
        Collections.sort(episodes);
        
        // episodes was sorted just above, so page order 10, 2, 1 becomes 1, 2, 10. episodeUrls is
        // keyed by number and is unaffected by the sort.
        result.put("episodes", episodes);
        result.put("episodeUrls", episodeUrls);
        
        Log.d(TAG, "extractEpisodes: Extracted " + episodes.size() + " episodes");
        return result;
    }
    
    /**
     * 从文本中提取集数号码
     */
    private static Integer extractEpisodeNumber(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        
        // 匹配第一段数字
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\d+");
        // Only the first run of digits counts: "第12集" gives 12, and "EP01-02" gives 1, with the
        // leading zero dropped by parseInt.
        java.util.regex.Matcher matcher = pattern.matcher(text);
        
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                Log.e(TAG, "extractEpisodeNumber: Invalid number format - " + e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * 提取源列表
     * @return 包含 sources(List<String>) 和 sourceUrls(Map<Integer, String>) 的 Map
     */
    private static Map<String, Object> extractSources(Document doc, String baseUrl) {
        Map<String, Object> result = new HashMap<>();
        List<String> sources = new ArrayList<>();
        // Keys are positions in sources, not episode-style numbers.
        Map<Integer, String> sourceUrls = new HashMap<>();
        
        String[] selectors = {
            ".source-list li a",
            ".play-source li a",
            ".source-tab li a",
            "ul[class*=source] li a",
            ".tabs-source li a",
            ".playfrom li a",
            ".play-server li a",
            ".server-list li a"
        };
        
        // Every selector is tried and there is no duplicate check, so a link matched by two
        // selectors (a .source-list inside a ul whose class contains "source") is listed twice.
        for (String selector : selectors) {
            Elements elements = doc.select(selector);
            if (!elements.isEmpty()) {
                Log.d(TAG, "extractSources: Found " + elements.size() + " sources using selector " + selector);
                for (Element element : elements) {
                    String source = element.text().trim();
                    String href = element.attr("href");
                    // Links with blank text are skipped and take no index.
                    if (source != null && !source.isEmpty()) {
                        sources.add(source);
                        if (href != null && !href.isEmpty()) {
                            // The key is the index of the entry just added, so the third source
                            // gets key 2. A source without an href leaves its index absent from
                            // the map.
                            sourceUrls.put(sources.size() - 1, NetworkUtils.completeUrl(href, baseUrl));
                        }
                    }
                }
            }
        }
        
        // 如果没有找到源标签，添加默认源
        if (sources.isEmpty()) {
            Log.d(TAG, "extractSources: No sources found, adding default source");
            // This default keeps index 0 valid for VideoInfo.currentSource.
            sources.add("默认");
        }
        
        result.put("sources", sources);
        result.put("sourceUrls", sourceUrls);
        
        Log.d(TAG, "extractSources: Extracted " + sources.size() + " sources");
        return result;
    }
    
    /**
     * 提取视频 URL
     */
    private static String extractVideoUrl(Document doc, String baseUrl, int currentEpisode, int currentSource) {
        // 方法 1: 从 video 标签提取
        String videoUrl = extractFromVideoTag(doc);
        // The first non-null result wins. The iframe step fetches a page and the API step may
        // fetch up to eight, so later strategies add network requests only when earlier ones
        // return null.
        if (videoUrl != null) {
            Log.d(TAG, "extractVideoUrl: Found video URL from video tag");
            return videoUrl;
        }
        
        // 方法 2: 从 iframe 提取
        videoUrl = extractFromIframe(doc, baseUrl);
        if (videoUrl != null) {
            Log.d(TAG, "extractVideoUrl: Found video URL from iframe");
            return videoUrl;
        }
        
        // 方法 3: 从 script 标签提取
        videoUrl = extractFromScript(doc, baseUrl);
        if (videoUrl != null) {
            Log.d(TAG, "extractVideoUrl: Found video URL from script");
            return videoUrl;
        }
        
        // 方法 4: 从 API 接口获取（多种格式）
        videoUrl = extractFromApi(doc, baseUrl, currentEpisode, currentSource);
        if (videoUrl != null) {
            Log.d(TAG, "extractVideoUrl: Found video URL from API");
            return videoUrl;
        }
        
        Log.w(TAG, "extractVideoUrl: No video URL found");
        return null;
    }
    
    /**
     * 从 video 标签提取视频 URL
     */
    private static String extractFromVideoTag(Document doc) {
        // Only the first video element is used: its own src beats a nested source element, and
        // only the first source child is checked.
        Element videoElement = doc.selectFirst("video");
        if (videoElement != null) {
            String src = videoElement.attr("src");
            // A relative src is resolved against the page URL.
            if (src != null && !src.isEmpty()) {
                Log.d(TAG, "extractFromVideoTag: Found video src=" + src);
                // For a document parsed from an iframe, location() is the iframe's URL, so
                // relative paths resolve against that page.
                return NetworkUtils.completeUrl(src, doc.location());
            }
            
            Element source = videoElement.selectFirst("source");
            if (source != null) {
                String sourceSrc = source.attr("src");
                if (sourceSrc != null && !sourceSrc.isEmpty()) {
                    Log.d(TAG, "extractFromVideoTag: Found source src=" + sourceSrc);
                    return NetworkUtils.completeUrl(sourceSrc, doc.location());
                }
            }
        }
        return null;
    }
    
    /**
     * 从 iframe 提取视频 URL
     */
    private static String extractFromIframe(Document doc, String baseUrl) {
        // Only the first iframe on the page is followed.
        Element iframe = doc.selectFirst("iframe");
        if (iframe != null) {
            String iframeSrc = iframe.attr("src");
            if (iframeSrc != null && !iframeSrc.isEmpty()) {
                String fullIframeSrc = NetworkUtils.completeUrl(iframeSrc, baseUrl);
                Log.d(TAG, "extractFromIframe: Found iframe src=" + fullIframeSrc);
                
                // 尝试从 iframe 内容中提取
                String iframeContent = NetworkUtils.fetchHtml(fullIframeSrc, baseUrl);
                // A null or empty fetch result ends the iframe step with null.
                if (iframeContent != null && !iframeContent.isEmpty()) {
                    // The search inside the fetched page goes no deeper: only its video tag and
                    // scripts are tried, not its own iframes or API paths.
                    Document iframeDoc = Jsoup.parse(iframeContent, fullIframeSrc);
                    
                    // 尝试从 iframe 内的 video 标签提取
                    String videoUrl = extractFromVideoTag(iframeDoc);
                    if (videoUrl != null) {
                        return videoUrl;
                    }
                    
                    // 尝试从 iframe 内的 script 提取
                    videoUrl = extractFromScript(iframeDoc, fullIframeSrc);
                    if (videoUrl != null) {
                        return videoUrl;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * 从 script 标签提取视频 URL
     */
    private static String extractFromScript(Document doc, String baseUrl) {
        Elements scripts = doc.select("script");
        
        // 视频 URL 正则表达式模式
        String[] patterns = {
            "(https?://[^\\s'\"]+\\.(mp4|m3u8|flv|avi|mov|wmv))",
            "videoUrl[\\s]*=[\\s]*['\"]([^'\"]+)['\"]",
            "src[\\s]*:[\\s]*['\"]([^'\"]+\\.(mp4|m3u8))['\"]",
            "playUrl[\\s]*=[\\s]*['\"]([^'\"]+)['\"]"
        };
        
        // Scripts form the outer loop, so an earlier script matching any pattern beats a later
        // script that matches the first pattern. Matching ignores case.
        for (Element script : scripts) {
            String content = script.html();
            if (content == null) {
                continue;
            }
            
            for (String pattern : patterns) {
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE);
                java.util.regex.Matcher matcher = p.matcher(content);
                if (matcher.find()) {
                    // Group 1 is returned exactly as captured, so a relative videoUrl value stays
                    // relative. With the first pattern, greedy backtracking ends the match at the
                    // extension, so a query such as "?t=1" after ".m3u8" is dropped.
                    String videoUrl = matcher.group(1);
                    Log.d(TAG, "extractFromScript: Found URL using pattern - " + videoUrl);
                    return videoUrl;
                }
            }
        }
        return null;
    }
    
    /**
     * 从 API 接口获取视频 URL
     */
    private static String extractFromApi(Document doc, String baseUrl, int episode, int sourceIndex) {
        // 1. 从页面中提取视频 ID
        String videoId = extractVideoId(doc, baseUrl);
        // Without an id, no API request is made.
        if (videoId == null) {
            Log.e(TAG, "extractFromApi: Failed to extract videoId");
            return null;
        }
        
        // Each path below embeds videoId unencoded and the episode as num. The first path also
        // adds the current time as rnd, so that URL differs on every call.
        Log.d(TAG, "extractFromApi: videoId=" + videoId + ", episode=" + episode + ", source=" + sourceIndex);
        
        // 2. 构造 API
        String[] apiPatterns = {
            "/index.php/ajax/playurl?id=" + videoId + "&num=" + episode + "&rnd=" + System.currentTimeMillis(),
            "/api/playurl?id=" + videoId + "&num=" + episode,
            "/index.php/api/play?id=" + videoId + "&num=" + episode,
            "/ajax/playurl?id=" + videoId + "&num=" + episode,
            "/index.php?m=vod&c=play&a=playurl&id=" + videoId + "&num=" + episode,
            "/index.php?ac=videolist&ids=" + videoId,
            "/index.php/vod/play/id/" + videoId + "/num/" + episode + ".html",
            "/play/json.php?id=" + videoId + "&num=" + episode
        };
        
        // Paths are tried in order, each from the root of baseUrl's site (baseUrl may be the
        // page's own URL). An empty reply, or one with no URL the patterns recognise, moves on to
        // the next path.
        for (String apiPath : apiPatterns) {
            String apiUrl = NetworkUtils.completeUrl(apiPath, baseUrl);
            Log.d(TAG, "extractFromApi: Trying API - " + apiUrl);
            
            // baseUrl is passed along with each request, as for the iframe fetch.
            String apiContent = NetworkUtils.fetchJson(apiUrl, baseUrl);
            if (apiContent != null && !apiContent.isEmpty()) {
                Log.d(TAG, "extractFromApi: API response received, length=" + apiContent.length());
                
                // 解析视频 URL
                String videoUrl = parseVideoUrlFromJson(apiContent);
                if (videoUrl != null) {
                    Log.d(TAG, "extractFromApi: Successfully extracted video URL from API");
                    return videoUrl;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 从页面中提取视频 ID
     */
    private static String extractVideoId(Document doc, String baseUrl) {
        // 从 script 中提取
        Elements scripts = doc.select("script");
        // Patterns are matched case-sensitively, and only inside script text; data-vid and data-id
        // attributes on elements are not read. For example, var id = "8812" yields "8812", and any
        // call whose name starts with player_ yields its first quoted argument.
        for (Element script : scripts) {
            String content = script.html();
            if (content == null) {
                continue;
            }
            
            // 匹配 videoId = '...'
            String[] patterns = {
                "var\\s+videoId\\s*=\\s*['\"]([^'\"]+)['\"]",
                "var\\s+id\\s*=\\s*['\"]([^'\"]+)['\"]",
                "player_\\w+\\(['\"]([^'\"]+)['\"]",
                "data-vid=['\"]([^'\"]+)['\"]",
                "data-id=['\"]([^'\"]+)['\"]"
            };
            
            for (String pattern : patterns) {
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
                java.util.regex.Matcher matcher = p.matcher(content);
                if (matcher.find()) {
                    String videoId = matcher.group(1);
                    Log.d(TAG, "extractVideoId: Found videoId from script - " + videoId);
                    return videoId;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 从 JSON 响应中提取视频 URL
     */
    private static String parseVideoUrlFromJson(String jsonContent) {
        // The reply is scanned with regular expressions rather than parsed as JSON. A key may be
        // quoted, and JSON's escaped slashes ("\/") are undone. The first pattern to match
        // anywhere wins, and its group 1 is returned.
        jsonContent = jsonContent.replace("\\/", "/");
        // An escaped absolute address ending in .m3u8 becomes matchable by the first pattern only
        // after "\/" is turned into "/" above. The key patterns match anywhere and ignore case, so
        // "url" also matches inside keys such as "videoUrl". An empty value "" never matches,
        // because at least one character is required.
        String[] patterns = {
            "(https?://[^\\s'\"]+\\.(mp4|m3u8|flv))",
            "url['\"]?[\\s]*:[\\s]*['\"]([^'\"]+)['\"]",
            "playUrl['\"]?[\\s]*:[\\s]*['\"]([^'\"]+)['\"]",
            "src['\"]?[\\s]*:[\\s]*['\"]([^'\"]+)['\"]"
        };
        
        for (String pattern : patterns) {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher matcher = p.matcher(jsonContent);
            if (matcher.find()) {
                String url = matcher.group(1);
                Log.d(TAG, "parseVideoUrlFromJson: Found URL - " + url);
                return url;
            }
        }
        
        return null;
    }
    
    /**
     * 根据集数和源获取视频 URL（用于切换源和集时）
     */
    public static String getVideoUrlForEpisode(String baseUrl, String videoId, int episode, int source) {
        // A null or empty id fails before any request is made.
        if (videoId == null || videoId.isEmpty()) {
            Log.e(TAG, "getVideoUrlForEpisode: videoId is null or empty");
            return null;
        }
        
        Log.d(TAG, "getVideoUrlForEpisode: videoId=" + videoId + ", episode=" + episode + ", source=" + source);
        
        // These are the first five paths that extractFromApi tries, in the same order.
        String[] apiPatterns = {
            "/index.php/ajax/playurl?id=" + videoId + "&num=" + episode + "&rnd=" + System.currentTimeMillis(),
            "/api/playurl?id=" + videoId + "&num=" + episode,
            "/index.php/api/play?id=" + videoId + "&num=" + episode,
            "/ajax/playurl?id=" + videoId + "&num=" + episode,
            "/index.php?m=vod&c=play&a=playurl&id=" + videoId + "&num=" + episode
        };
        
        for (String apiPath : apiPatterns) {
            // Paths are appended by plain concatenation, not completeUrl, so baseUrl must be the
            // site origin with no path and no trailing slash; a trailing slash would give "//"
            // before the path.
            String apiUrl = baseUrl + apiPath;
            Log.d(TAG, "getVideoUrlForEpisode: Trying API - " + apiUrl);
            
            String apiContent = NetworkUtils.fetchJson(apiUrl, baseUrl);
            if (apiContent != null && !apiContent.isEmpty()) {
                String videoUrl = parseVideoUrlFromJson(apiContent);
                if (videoUrl != null) {
                    Log.d(TAG, "getVideoUrlForEpisode: Successfully retrieved video URL");
                    return videoUrl;
                }
            }
        }
        
        Log.w(TAG, "getVideoUrlForEpisode: Failed to retrieve video URL for episode " + episode);
        return null;
    }
}
