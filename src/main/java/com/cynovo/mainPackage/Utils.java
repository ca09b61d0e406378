/*
 * Holds the app's shared constants: server endpoints, share links, ad and promo timing, and
 * numeric codes for rank trends, sort order and server errors. Several endpoints are built by
 * appending a script name to SERVER_CORE, so changing that base moves all of them at once.
 */
package com.cynovo.mainPackage;

public class Utils {
    public static final String SIGNUP_URL = "https://appserver.example/web/apis/add_user.php";
    public static final String SIGNUP_URL_HTTPS = "https://appserver.example/web/apis/v2/add_user.php";
    public static final String LOGIN_URL_HTTPS = "https://appserver.example/web/apis/v2/login_user.php";
    /**
     * The names ending in _HTTPS point at the apis/v2 folder, the others at apis itself. By value,
     * both groups use https.
     */
    public static final String SERVER_CORE_HTTPS = "https://appserver.example/web/apis/v2/";
    public static final String SERVER_CORE_PROMO = "https://appserver.example/promo/";
    public static final String SERVER_CORE_ARTIST = "https://appserver.example/web/sampleartist/";
    public static final String SERVER_CORE = "https://appserver.example/web/apis/";
    /**
     * Relative paths returned by the server, such as a new profile-picture path, are joined to
     * this web root.
     */
    public static final String SERVER_CORE_COMMON = "https://appserver.example/web/";
    public static final String LOG_EXCEPTION_URL = "https://appserver.example/web/apis/logFromAndroid.php";
    public static final String RANKS_AVERAGE_UPDATE_URL = SERVER_CORE + "get_ranks_update.php";
    public static final String PASSWORD_RECOVERY_URL = "https://appserver.example/pwd_recover.php";
    public static final String TERMS_AGREEMENT_URL = "https://www.appserver.example/termsAgreement/";
    public static final String PRIVACY_POLICY_URL = "https://www.appserver.example/privacyPolicy/";
    public static final String LOGIN_URL = "https://appserver.example/web/apis/login_user.php";
    public static final String UPDATE_PROFILE_URL = "https://appserver.example/web/apis/update_profile.php";
    public static final String CHANGE_PWD_URL = "https://appserver.example/web/apis/check_pwd.php";
    public static final String CHANGE_PWD_URL_HTTPS = "https://appserver.example/web/apis/v2/check_pwd.php";
    /**
     * This is the same address that UploadNewProfilePicAsync builds by hand before adding its
     * artist_ref query.
     */
    public static final String UPLOAD_PROFILE_IMAGE_URL = SERVER_CORE + "uploadProfilePic.php";
    public static final String UPLOAD_ECARD_URL = SERVER_CORE + "uploadEcard.php";
    public static final String GET_USER_INFO_URL = SERVER_CORE + "getUserInfo.php";
    public static final String UPLOAD_NEW_CHAT_CONTENT_URL = SERVER_CORE + "uploadChatContent.php";
    public static final String SEND_SUGGERIMENTO_URL = SERVER_CORE + "send_advice.php";
    /**
     * Target of the multipart upload in UploadVideoChat.
     */
    public static final String UPLOAD_NEW_CHAT_VIDEO_CONTENT_URL = SERVER_CORE + "uploadChatContentVideo.php";
    /**
     * Ends in a partial file name, so it is complete only once something is appended.
     */
    public static final String LYRICS_BASE_URL = SERVER_CORE_ARTIST + "lyrics/track_";
    public static final String URL_SHARE_TOUR = "https://appserver.example/share/sampleartist/tour/";
    public static final String URL_SHARE_TRACK = "https://appserver.example/share/sampleartist/track/";
    public static final String URL_SHARE_ALBUM = "https://appserver.example/share/sampleartist/album/";
    public static final String URL_SHARE_ECARD = "https://appserver.example/share/sampleartist/ecard/";
    public static final String URL_SHARE_VIDEO = "https://appserver.example/share/sampleartist/video/";
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String artistRef = "sampleartist";
    /////////// INTERSTITIAL INTERVALS
    public static final long INTERVAL_INTERSTITIAL = 10 * 60000;//10min
    /**
     * This and the two intervals around it are in milliseconds; for example, 10 × 60000 = 600000
     * is ten minutes.
     */
    public static final long INTERVAL_AUDIO_PROMO = 12 * 60000;//12min*60000 MILLIS
    public static final long INTERVAL_VIDEO_PROMO = 15 * 60000;//15min*60000 MILLIS
    /**
     * The bracketed fields stay as literal text here; nothing in this class fills them in.
     */
    public static final String PREROLL_VIDEO_TAG =  "https://pubads.g.doubleclick.net/gampad/ads?" +
                            "sz=640x480&iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&" +
                            "gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&" +
                            "url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]";
    /**
     * 30000 milliseconds is 30 seconds.
     */
    public static final int MAX_VIDEO_CAPUTRE_MILLIS = 30000;
    /**
     * Differs from Activity.RESULT_OK, which is -1, so both sides of a result exchange must use
     * this one.
     */
    public static final int RESULT_OK = 13;

    /**
     * This interval and the next are milliseconds: 60 seconds here and 10 seconds below.
     */
    public static final int INTERVAL_BEETWEN_AUDIO_ADS_RECEIVED = 60000;
    public static final int INTERVAL_BEETWEN_AUDIO_ADS_REQUESTS = 10000;
    public static final String INTENT_BASE = "com.sampleartist";
    public static final int VIDEOS_BEFORE_NEW_AD = 2;
    /////////// RANK TRENDS
    public static final int TREND_SAME = 0;
    /**
     * With TREND_SAME above, the trend codes run from 0 to 2. Compare against the names rather
     * than the literals.
     */
    public static final int TREND_DOWN = 1;
    public static final int TREND_UP = 2;
    /////////// SEND SORT RANK TYPE
    public static final int ORDER_BY_VOTED = 2948;
    /**
     * As with ORDER_BY_VOTED above, only the name gives this number meaning, so callers should
     * pass the constants.
     */
    public static final int ORDER_BY_LISTENED = 74380;
/////////// ERROR CODES FROM SERVER
    public static final int OLD_PWD_WRONG = 78;
}
