package com.example.firist;

public final class R {

    public static final class color {
        public static int accent_green = 2131099673;
        public static int background = 2131099678;
        public static int background_color = 2131099679;
        public static int black = 2131099684;
        public static int button_text = 2131099693;
        public static int card_background = 2131099694;
        public static int nav_active = 2131100379;
        public static int nav_inactive = 2131100380;
        public static int primary = 2131100384;
        public static int tab_background = 2131100405;
        public static int text_gray = 2131100406;
        public static int text_primary = 2131100407;
        public static int text_secondary = 2131100408;
        public static int text_white = 2131100409;
        public static int video_placeholder = 2131100412;
        public static int white = 2131100413;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_corner_radius = 2131165266;
        public static int button_height = 2131165267;
        public static int button_margin_left = 2131165268;
        public static int button_margin_top = 2131165269;
        public static int button_text_size = 2131165270;
        public static int button_width = 2131165271;
        public static int gradient_corner_radius = 2131165372;
        public static int gradient_height = 2131165373;
        public static int gradient_margin_left = 2131165374;
        public static int gradient_margin_top = 2131165375;
        public static int gradient_width = 2131165376;
        public static int image_height = 2131165384;
        public static int image_margin_left = 2131165385;
        public static int image_margin_top = 2131165386;
        public static int image_width = 2131165387;
        public static int logo_margin_left = 2131165391;
        public static int logo_margin_top = 2131165392;
        public static int logo_text_size = 2131165393;
        public static int logo_width = 2131165394;
        public static int nav_anime_margin_left = 2131166010;
        public static int nav_anime_width = 2131166011;
        public static int nav_bar_margin_top = 2131166012;
        public static int nav_bar_padding_horizontal = 2131166013;
        public static int nav_bar_padding_vertical = 2131166014;
        public static int nav_drama_margin_left = 2131166015;
        public static int nav_home_margin_left = 2131166016;
        public static int nav_home_width = 2131166017;
        public static int nav_kids_margin_left = 2131166018;
        public static int nav_kids_margin_right = 2131166019;
        public static int nav_kids_width = 2131166020;
        public static int nav_text_size = 2131166021;
        public static int nav_variety_margin_left = 2131166022;
        public static int nav_variety_width = 2131166023;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131230839;
        public static int button_background = 2131230850;
        public static int episode_background = 2131230856;
        public static int episode_selected_background = 2131230857;
        public static int gradient_overlay = 2131230937;
        public static int ic_back = 2131230939;
        public static int ic_fullscreen = 2131230942;
        public static int ic_pause_circle = 2131230951;
        public static int ic_play_circle = 2131230952;
        public static int image_corner = 2131230954;
        public static int image_rounded_background = 2131230955;
        public static int source_background = 2131231028;
        public static int source_selected_background = 2131231029;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnPlayNow = 2131361891;
        public static int cardView = 2131361897;
        public static int gradientOverlay = 2131362051;
        public static int ivMain = 2131362078;
        public static int ivPoster = 2131362079;
        public static int iv_icon = 2131362080;
        public static int loading_overlay = 2131362093;
        public static int mainContainer = 2131362095;
        public static int navAnime = 2131362157;
        public static int navBar = 2131362158;
        public static int navDrama = 2131362159;
        public static int navHome = 2131362160;
        public static int navMovie = 2131362161;
        public static int navVariety = 2131362162;
        public static int player_view = 2131362214;
        public static int progress_bar = 2131362219;
        public static int recycler_view = 2131362225;
        public static int rvHorizontalScroll = 2131362234;
        public static int tvLogo = 2131362346;
        public static int tvSubtitle = 2131362347;
        public static int tvTitle = 2131362348;
        public static int tv_copyright = 2131362349;
        public static int tv_current_episode = 2131362350;
        public static int tv_episode = 2131362351;
        public static int tv_loading = 2131362352;
        public static int tv_source = 2131362353;
        public static int tv_title = 2131362354;
        public static int tv_video_blocked = 2131362355;
        public static int tv_video_title = 2131362356;
        public static int web_view = 2131362372;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_play = 2131558429;
        public static int activity_splash = 2131558430;
        public static int exo_player_control_view = 2131558448;
        public static int fragment_episode = 2131558458;
        public static int fragment_source = 2131558459;
        public static int item_episode = 2131558460;
        public static int item_horizontal_scroll = 2131558461;
        public static int item_source = 2131558462;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Firist = 2131886169;
        public static int SplashTheme = 2131886516;
        public static int Theme_Firist = 2131886670;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
