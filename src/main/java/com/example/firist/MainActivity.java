/*
 * Shows the app's main screen: a large poster, a horizontal carousel of movie items, a Play Now
 * button and a five-item category bar, all sized from a 430 × 932 design frame. onCreate sizes the
 * views, wires the nav and button clicks, builds the carousel on built-in sample items, and starts
 * and binds the background scraper service. Once the service is bound, its progress listener
 * pushes each scraped list for the selected category into the carousel. A nav click instead reads
 * that category's list from the service and falls back to sample items. mSelectedMovie decides
 * what Play Now opens; it is set by carousel taps and by every non-empty list update.
 */
package com.example.firist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.firist.adapter.HorizontalScrollAdapter;
import com.example.firist.model.MovieItem;
import com.example.firist.service.BackgroundScraperService;
import com.example.firist.service.CategoryScraperService;
import com.example.firist.widget.CenterSnapRecyclerView;
import com.example.firist.widget.CenterZoomLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    
    private static final String TAG = "MainActivity";
    
    // 设计尺寸
    private static final float DESIGN_WIDTH = 430f;
    /**
     * Design frame in abstract units. Every layout number below is in these units and becomes
     * pixels when multiplied by wScale.
     */
    private static final float DESIGN_HEIGHT = 932f;
    
    // 缩放比例
    private float wScale;
    /**
     * Both are set once in calculateScale and must be set before applyScaling reads them; until
     * then they are 0.
     */
    private float hScale;
    
    // 水平滚动适配器
    private HorizontalScrollAdapter mHorizontalAdapter;
    
    // 主位显示图片
    private ImageView mIvMain;
    
    // 当前选中的电影
    private MovieItem mSelectedMovie;
    
    // 电影列表（用于 RecyclerView）
    private List<MovieItem> mMovieList;
    
    // 后台抓取服务
    private BackgroundScraperService mScraperService;
    /**
     * Holds bindService's result from startBackgroundScraping on. mScraperService stays null until
     * onServiceConnected, so readers check both.
     */
    private boolean mServiceBound = false;
    
    // 当前选中的分类
    private CategoryScraperService.Category mCurrentCategory = 
        CategoryScraperService.Category.HOME;
    
    // 导航项ID数组
    private int[] navIds = {R.id.navHome, R.id.navAnime, R.id.navDrama, R.id.navVariety, R.id.navMovie};
    
    // 对应的分类枚举
    private CategoryScraperService.Category[] navCategories = {
        CategoryScraperService.Category.HOME,
        CategoryScraperService.Category.ANIME,
        CategoryScraperService.Category.DRAMA,
        CategoryScraperService.Category.VARIETY,
        CategoryScraperService.Category.MOVIE
    };

    /**
     * The order matters: calculateScale must precede applyScaling. setupNavigation's initial
     * selectNavItem(0) runs before initHorizontalScroll creates the adapter, so that first call
     * only fills mMovieList with sample items and shows its toast. The carousel gets its data in
     * initHorizontalScroll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come first, because every findViewById below looks up views in this layout.
        setContentView(R.layout.activity_main);
        
        // 1. 计算缩放比例
        calculateScale();
        
        // 2. 应用缩放到各个组件
        applyScaling();
        
        // 3. 设置导航点击事件
        setupNavigation();
        
        // 4. 设置按钮点击事件
        setupButtonClick();
        
        // 5. 初始化水平滚动
        initHorizontalScroll();
        
        // 6. 启动后台抓取服务
        startBackgroundScraping();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解绑服务
        if (mServiceBound) {
            // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
            // flag check. The service outlives this screen, so it must drop this screen's listener.
            if (mScraperService != null) {
                mScraperService.setProgressListener(null);
            }
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }
    
    /**
     * 启动后台抓取服务
     */
    private void startBackgroundScraping() {
        // The same explicit intent both starts and binds. The started state keeps the service
        // alive after this screen unbinds, and the binding hands back the LocalBinder used to call
        // it directly.
        Intent intent = new Intent(this, BackgroundScraperService.class);
        startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected then
        // arrives later on the main thread; the binding stands from here, so onDestroy unbinds
        // even when that has not come yet.
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * 计算缩放比例
     */
    private void calculateScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        // Scale factor is screen width in pixels over the 430-unit design width, e.g. 1080 px /
        // 430 ≈ 2.512. Every size and offset, vertical ones included, scales by width; only the
        // nav bar's offset also heeds the height scale, so that it stays on a shorter screen.
        wScale = screenWidth / DESIGN_WIDTH;
        // Height scale, e.g. 1920 px / 932 ≈ 2.060 against a width scale of about 2.512 on a
        // 1080-wide screen.
        hScale = metrics.heightPixels / DESIGN_HEIGHT;
    }
    
    /**
     * 应用缩放
     */
    private void applyScaling() {
        // 缩放 Logo
        TextView tvLogo = findViewById(R.id.tvLogo);
        // A height of 0 leaves the logo's layout height alone while its margins and width scale,
        // e.g. width (int)(179 × 2.512) = 449 px.
        scaleView(tvLogo, 30.71f, 21.71f, 179f, 0);
        
        // 缩放渐变背景
        View gradientOverlay = findViewById(R.id.gradientOverlay);
        scaleView(gradientOverlay, 19.71f, 89.71f, 394.48f, 438.79f);
        
        // 缩放主图
        View ivMain = findViewById(R.id.ivMain);
        // At a scale of about 2.512 the poster gets margins 123 and 301 px and a size of 836 ×
        // 1182 px, each truncated by the int cast.
        scaleView(ivMain, 49f, 120f, 333f, 471f);
        
        // 缩放按钮
        View btnPlayNow = findViewById(R.id.btnPlayNow);
        scaleView(btnPlayNow, 120f, 578f, 196f, 59f);
        
        // 缩放导航栏（顶部位置）
        View navBar = findViewById(R.id.navBar);
        ViewGroup.MarginLayoutParams navParams = 
                (ViewGroup.MarginLayoutParams) navBar.getLayoutParams();
        // The nav bar gets only a scaled top margin, e.g. 886 × 2.512 ≈ 2225 px, and keeps its
        // layout size. On a screen shorter than the design's shape (e.g. 1080 × 1920) the height
        // scale is the smaller one and keeps it on screen.
        navParams.topMargin = (int)(886f * Math.min(wScale, hScale));
        navBar.setLayoutParams(navParams);
        
        // 缩放导航文字
        scaleNavigationItems();
    }
    
    /**
     * 缩放单个视图
     */
    private void scaleView(View view, float x, float y, float width, float height) {
        // The cast requires the parent layout to give this view MarginLayoutParams; any other
        // params type throws ClassCastException. The x and y values become the left and top
        // margins.
        ViewGroup.MarginLayoutParams params = 
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Each value is scaled by wScale and truncated toward zero, e.g. y 120 at 2.512 gives
        // 301.4, stored as 301 px.
        params.leftMargin = (int)(x * wScale);
        params.topMargin = (int)(y * wScale);
        // A width or height of 0 or less means the view keeps the size its layout gives it.
        if (width > 0) {
            params.width = (int)(width * wScale);
        }
        if (height > 0) {
            params.height = (int)(height * wScale);
        }
        // Setting the params back is what makes the view lay out again with the edited values.
        view.setLayoutParams(params);
    }
    
    /**
     * 缩放导航项
     */
    private void scaleNavigationItems() {
        // Home
        TextView navHome = findViewById(R.id.navHome);
        // Each nav item gets a scaled left gap and a scaled width, e.g. Home's width 57.44 × 2.512
        // gives 144 px. Drama gets only the gap and keeps its layout width.
        ViewGroup.MarginLayoutParams homeParams = 
                (ViewGroup.MarginLayoutParams) navHome.getLayoutParams();
        homeParams.width = (int)(57.44f * wScale);
        homeParams.leftMargin = (int)(21f * wScale);
        navHome.setLayoutParams(homeParams);
        
        // Anime
        TextView navAnime = findViewById(R.id.navAnime);
        ViewGroup.MarginLayoutParams animeParams = 
                (ViewGroup.MarginLayoutParams) navAnime.getLayoutParams();
        animeParams.width = (int)(52f * wScale);
        animeParams.leftMargin = (int)(29.56f * wScale);
        navAnime.setLayoutParams(animeParams);
        
        // Drama
        TextView navDrama = findViewById(R.id.navDrama);
        ViewGroup.MarginLayoutParams dramaParams = 
                (ViewGroup.MarginLayoutParams) navDrama.getLayoutParams();
        dramaParams.leftMargin = (int)(29f * wScale);
        navDrama.setLayoutParams(dramaParams);
        
        // Variety
        TextView navVariety = findViewById(R.id.navVariety);
        ViewGroup.MarginLayoutParams varietyParams = 
                (ViewGroup.MarginLayoutParams) navVariety.getLayoutParams();
        varietyParams.width = (int)(51.44f * wScale);
        varietyParams.leftMargin = (int)(27.56f * wScale);
        navVariety.setLayoutParams(varietyParams);
        
        // Movie
        TextView navMovie = findViewById(R.id.navMovie);
        ViewGroup.MarginLayoutParams movieParams = 
                (ViewGroup.MarginLayoutParams) navMovie.getLayoutParams();
        movieParams.width = (int)(52f * wScale);
        movieParams.leftMargin = (int)(28.56f * wScale);
        // Only the last item gets a right margin, equal to the first item's 21-unit left margin,
        // so the row is inset by the same amount at both ends.
        movieParams.rightMargin = (int)(21f * wScale);
        navMovie.setLayoutParams(movieParams);
    }
    
    /**
     * 设置导航点击事件
     */
    private void setupNavigation() {
        // Indices 0 to 4 match navIds and navCategories entry by entry, so those two arrays must
        // keep the same order.
        findViewById(R.id.navHome).setOnClickListener(v -> selectNavItem(0));
        findViewById(R.id.navAnime).setOnClickListener(v -> selectNavItem(1));
        findViewById(R.id.navDrama).setOnClickListener(v -> selectNavItem(2));
        findViewById(R.id.navVariety).setOnClickListener(v -> selectNavItem(3));
        findViewById(R.id.navMovie).setOnClickListener(v -> selectNavItem(4));
        
        // 默认选中 Home
        selectNavItem(0);
    }
    
    /**
     * 选中导航项
     */
    private void selectNavItem(int index) {
        // Every item is recolored on each call, so exactly one shows the active color. An index
        // outside the arrays throws at the navCategories lookup.
        for (int i = 0; i < navIds.length; i++) {
            TextView navItem = findViewById(navIds[i]);
            if (i == index) {
                // 选中状态
                navItem.setTextColor(getResources().getColor(R.color.nav_active));
            } else {
                // 未选中状态
                navItem.setTextColor(getResources().getColor(R.color.nav_inactive));
            }
        }
        
        // 更新当前分类
        mCurrentCategory = navCategories[index];
        Log.d(TAG, "Selected category: " + mCurrentCategory.getName());
        
        // 从服务获取对应的数据并更新 RecyclerView
        if (mServiceBound && mScraperService != null) {
            // Reads the service's current list for this category at once. Before scraping reaches
            // this category it may be null or empty, which leads to the sample-item fallback
            // below.
            List<MovieItem> categoryData = mScraperService.getCategoryData(mCurrentCategory);
            if (categoryData != null && !categoryData.isEmpty()) {
                updateHorizontalScrollData(categoryData);
                Log.d(TAG, "Updated scroll data with " + categoryData.size() + " items");
            } else {
                // 如果没有数据，使用测试数据
                Log.d(TAG, "No data available for " + mCurrentCategory.getName() + ", using test data");
                // prepareTestData replaces mMovieList with eight fresh sample items. That list
                // then becomes the carousel's data, and its first item becomes the selection.
                prepareTestData();
                updateHorizontalScrollData(mMovieList);
            }
        } else {
            // 服务未连接，使用测试数据
            Log.d(TAG, "Service not ready, using test data");
            prepareTestData();
            updateHorizontalScrollData(mMovieList);
        }
        
        // Also shown once at startup, from the default Home selection.
        Toast.makeText(this, "已切换到" + mCurrentCategory.getName(), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 设置按钮点击事件
     */
    private void setupButtonClick() {
        // Falls back to the first entry of mMovieList. That list only ever holds sample items,
        // because scraped lists go to the adapter and to mSelectedMovie but are never assigned to
        // mMovieList.
        findViewById(R.id.btnPlayNow).setOnClickListener(v -> {
            try {
                Log.d(TAG, "Play Now button clicked");
                
                // 获取当前选中的电影
                MovieItem movieToPlay = mSelectedMovie;
                
                // 如果没有选中电影，使用第一个
                if (movieToPlay == null && mMovieList != null && !mMovieList.isEmpty()) {
                    movieToPlay = mMovieList.get(0);
                    Log.d(TAG, "No movie selected, using first one: " + movieToPlay.getTitle());
                }
                
                if (movieToPlay == null) {
                    Log.e(TAG, "ERROR: No movie available to play!");
                    Toast.makeText(this, "没有可播放的视频", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                String playUrl = movieToPlay.getPlayUrl();
                if (playUrl == null || playUrl.isEmpty()) {
                    Log.e(TAG, "ERROR: Movie play URL is null or empty!");
                    Toast.makeText(this, "视频播放地址无效", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 跳转到播放页面
                Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                intent.putExtra("video_url", playUrl);
                intent.putExtra("title", movieToPlay.getTitle());
                intent.putExtra("base_url", "https://www.hitv.app");
                intent.putExtra("video_id", "");
                
                Log.d(TAG, "Starting PlayActivity with movie: " + movieToPlay.getTitle());
                Log.d(TAG, "Video URL: " + playUrl);
                
                startActivity(intent);
                
            } catch (Exception e) {
                Log.e(TAG, "ERROR in Play Now button click: " + e.getMessage(), e);
                Toast.makeText(this, "启动播放页面失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * 初始化水平滚动
     */
    private void initHorizontalScroll() {
        // 准备测试数据
        prepareTestData();
        
        // 首先初始化主图 ImageView
        mIvMain = findViewById(R.id.ivMain);
        
        // 设置到 RecyclerView（使用 CenterSnapRecyclerView）
        CenterSnapRecyclerView rvHorizontalScroll = findViewById(R.id.rvHorizontalScroll);
        
        // 设置布局管理器（水平方向）- 使用 CenterZoomLayoutManager
        CenterZoomLayoutManager layoutManager = 
            new CenterZoomLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // 设置缩放参数
        layoutManager.setShrinkAmount(0.15f);
        layoutManager.setShrinkDistance(0.9f);
        rvHorizontalScroll.setLayoutManager(layoutManager);
        
        // 创建适配器
        mHorizontalAdapter = new HorizontalScrollAdapter(this, mMovieList);
        // The adapter starts on the sample list in mMovieList. Later data is swapped in through
        // setDataList rather than by making a new adapter.
        rvHorizontalScroll.setAdapter(mHorizontalAdapter);
        
        // 设置点击监听器
        mHorizontalAdapter.setOnItemClickListener((position, movie) -> {
            // A tap selects the movie for Play Now and updates the poster. It does not change the
            // category or the carousel's data.
            Log.d(TAG, "Clicked movie at position " + position + ": " + movie.getTitle());
            
            // 更新选中的电影
            mSelectedMovie = movie;
            Log.d(TAG, "Selected movie: " + movie.getTitle() + ", URL: " + movie.getPlayUrl());
            
            // 点击时更新主图
            updateMainImage(movie);
            
            Toast.makeText(this, "已选择: " + movie.getTitle(), Toast.LENGTH_SHORT).show();
        });
        
        // 设置 snap 位置改变监听器（暂不处理）
        rvHorizontalScroll.setSnapPositionChangeListener(position -> {
        });
        
        // 设置初始图片（显示第一个）
        if (mMovieList != null && !mMovieList.isEmpty()) {
            // Shows the first sample poster before any scraped data arrives.
            updateMainImage(mMovieList.get(0));
        }
        
        // 启动后台抓取服务
        startBackgroundScraping();
    }
    
    /**
     * 更新主图显示
     */
    private void updateMainImage(MovieItem movie) {
        // Returns without effect if mIvMain has not been assigned yet or no movie is given.
        if (mIvMain == null || movie == null) return;
        
        Log.d(TAG, "Updating main image to: " + movie.getTitle());
        
        // 使用 Glide 加载图片
        if (movie.hasImageUrl()) {
            // Remote images show the app icon while loading and on failure, and cross-fade in over
            // 300 ms.
            Glide.with(this)
                    .load(movie.getImageUrl())
                    .placeholder(R.drawable.app_icon)
                    .error(R.drawable.app_icon)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(mIvMain);
        } else {
            // The int id boxes to Integer, which selects Glide's resource-id overload for the local
            // drawable.
            Glide.with(this)
                    .load(movie.getImageResId())
                    .into(mIvMain);
        }
    }
    
    /**
     * 准备测试数据 - 使用 hitv.app 视频 URL
     */
    private void prepareTestData() {
        // Each call builds a new list instead of clearing the old one, so mMovieList always holds
        // exactly these eight items after the call, however many times it runs.
        mMovieList = new ArrayList<>();
        
        mMovieList.add(new MovieItem("https://www.hitv.app/play/1", "星际穿越", "诺兰经典科幻巨作", "https://www.hitv.app/play/1"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/2", "盗梦空间", "梦境与现实的边界", "https://www.hitv.app/play/2"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/3", "泰坦尼克号", "永恒的爱情史诗", "https://www.hitv.app/play/3"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/4", "复仇者联盟", "超级英雄集结", "https://www.hitv.app/play/4"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/5", "阿凡达", "潘多拉星球传奇", "https://www.hitv.app/play/5"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/6", "肖申克的救赎", "希望与自由", "https://www.hitv.app/play/6"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/7", "千与千寻", "宫崎骏经典动画", "https://www.hitv.app/play/7"));
        mMovieList.add(new MovieItem("https://www.hitv.app/play/8", "黑客帝国", "虚拟现实革命", "https://www.hitv.app/play/8"));
    }
    
    /**
     * 更新水平滚动数据（可在抓取完成后调用）
     */
    public void updateHorizontalScrollData(List<MovieItem> newData) {
        // Does nothing until initHorizontalScroll has created the adapter, as during the first
        // selectNavItem(0) from onCreate.
        if (mHorizontalAdapter != null) {
            mHorizontalAdapter.setDataList(newData);
            
            // 更新主图为第一个图片
            if (newData != null && !newData.isEmpty()) {
                updateMainImage(newData.get(0));
                
                // 同时更新选中的电影为第一个（用于 Play Now 按钮）
                mSelectedMovie = newData.get(0);
                Log.d(TAG, "Updated selected movie to first item: " + mSelectedMovie.getTitle());
            }
        }
    }
    
    /**
     * 服务连接回调
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the binder is the service's LocalBinder, which it is for a
            // service running in this app's process.
            BackgroundScraperService.LocalBinder binder =
                (BackgroundScraperService.LocalBinder) service;
            mScraperService = binder.getService();
            // onServiceConnected runs on the main thread, so nav clicks see mScraperService and
            // the flag together. After a reconnect that follows onServiceDisconnected, this sets
            // the flag true again.
            mServiceBound = true;
            
            Log.d(TAG, "Service connected, starting background scraping");
            
            // 设置进度监听
            mScraperService.setProgressListener(new BackgroundScraperService.OnScrapeProgressListener() {
                @Override
                public void onScrapeStarted() {
                    Log.d(TAG, "Scraping started");
                    runOnUiThread(() ->
                        Toast.makeText(MainActivity.this, "开始获取数据...", Toast.LENGTH_SHORT).show()
                    );
                }
                
                @Override
                public void onCategoryScraped(CategoryScraperService.Category category, List<MovieItem> items) {
                    Log.d(TAG, "Category scraped: " + category.getName() + ", items: " + items.size());
                    
                    // 如果当前分类是刚抓取完成的，更新 UI
                    if (mCurrentCategory == category) {
                        runOnUiThread(() -> {
                            updateHorizontalScrollData(items);
                            Toast.makeText(MainActivity.this,
                                category.getName() + "加载完成: " + items.size() + "部",
                                Toast.LENGTH_SHORT).show();
                        });
                    }
                }
                
                @Override
                public void onScrapeCompleted(Map<CategoryScraperService.Category, List<MovieItem>> allData) {
                    Log.d(TAG, "All categories scraped: " + allData.size());
                    
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "所有数据加载完成", Toast.LENGTH_SHORT).show();
                        
                        // 更新当前选中的分类数据
                        List<MovieItem> currentData = allData.get(mCurrentCategory);
                        if (currentData != null && !currentData.isEmpty()) {
                            updateHorizontalScrollData(currentData);
                        }
                    });
                }
                
                @Override
                public void onScrapeFailed(String error) {
                    Log.e(TAG, "Scraping failed: " + error);
                    runOnUiThread(() ->
                        Toast.makeText(MainActivity.this, "数据加载失败: " + error, Toast.LENGTH_SHORT).show()
                    );
                }
            });
            
            // 开始抓取所有分类
            mScraperService.scrapeAllCategories();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mScraperService keeps its last reference. Until the next
            // connection, selectNavItem takes its sample-item branch.
            mServiceBound = false;
            Log.d(TAG, "Service disconnected");
        }
    };
}
