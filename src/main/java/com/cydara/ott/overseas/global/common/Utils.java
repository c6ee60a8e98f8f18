/*
 * Static helpers shared across the app: input checks, date and duration formatting, title text for
 * programmes and episodes, lookups over category trees and media lists, spacing of ad items inside
 * content lists, wrappers over Android network, settings, content-provider and DRM services, and
 * expand or collapse animations for views. There is no instance state. Several methods read or
 * write the PreferencesController and SingleStore singletons or the static Go.goConfig, so their
 * results depend on what was stored there earlier. For example, processGeoCountry stores the user
 * country, and getLoginScreenConfig and getSelectedMessage read it back later.
 */
package com.cydara.ott.overseas.global.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.nineoldandroids.animation.ValueAnimator;
import com.cydara.bbcmembership.Membership;
import com.cydara.go.Go;
import com.cydara.go.bean.Category;
import com.cydara.go.bean.Cookie;
import com.cydara.go.bean.Episode;
import com.cydara.go.bean.Geo;
import com.cydara.go.bean.Image;
import com.cydara.go.bean.Lib;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.Video;
import com.cydara.ott.overseas.global.BuildConfig;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ads.AdBuilder;
import com.cydara.ott.overseas.global.ads.AdDelegate;
import com.cydara.ott.overseas.global.ads.AdRequestBuilder;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.cydara.ott.overseas.global.enums.MessageType;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.logging.enums.GtmTag;
import com.cydara.ott.overseas.global.network.model.Campaign;
import com.cydara.ott.overseas.global.network.model.LastSeenEpisode;
import com.cydara.ott.overseas.global.network.model.Subscription;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class Utils {

    /**
     * Log tag for every Log call in this class; it is public and not final, so other code can
     * reassign it.
     */
    public static String TAG = Utils.class.getSimpleName();

    /**
     * getRemainingPeriod reports hours only while the truncated hour count is below this bound.
     */
    private static final int REMAINING_HOURS_LIMIT = 24; //24 hrs
    /**
     * getRemainingPeriod reports days while the truncated day count is at most this bound,
     * inclusive; beyond it the result is empty.
     */
    private static final int REMAINING_DAYS_LIMIT = 90; //90 days


    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Null or empty input returns false. Otherwise the whole string must match the platform phone
     * pattern.
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Each character counts toward at most one class, tried in the order digit, upper, lower.
     * Other characters add only to the length. "Abcdefg1" passes; "abcdefg1" fails for lack of an
     * upper-case letter. The password must be non-null.
     */
    public static boolean isGreatPassword(String password) {
        boolean hasDigit = false;
        boolean hasUpperCase = false;
        boolean hasLowerCase = false;

        for (int i = 0; i < password.length(); i++) {
            Character character = password.charAt(i);
            if (Character.isDigit(character)) {
                hasDigit = true;
            } else if (Character.isUpperCase(character)) {
                hasUpperCase = true;
            } else if (Character.isLowerCase(character)) {
                hasLowerCase = true;
            }
        }
        return password.length() >= 8 && hasDigit && hasUpperCase && hasLowerCase;
    }

    /**
     * Walks the tree depth-first from the given category's children. A child of type "lib" adds
     * its id and is not descended into; any other child is searched recursively. Ids are appended
     * to the caller's list, which is also returned, so a fresh list is usually passed in. Every
     * child must have a non-null category type.
     */
    public static ArrayList<Integer> getLibIds(ArrayList<Integer> libIds, Category category) {
        if (category.getCategories() != null) {
            for (Category sub : category.getCategories()) {
                if (sub.getCategoryType().equals("lib")) {
                    libIds.add(sub.getId());
                } else {
                    getLibIds(libIds, sub);
                }
            }
        }
        return libIds;
    }

    /**
     * The uri argument is used as a package name. A NameNotFoundException from the package manager
     * means not installed and yields false.
     */
    public static boolean appInstalled(String uri, PackageManager pm) {
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to the name of NetworkStatus.ERROR when the error or its message is null.
     */
    public static String getErrorMessage(com.cydara.go.Enum.Error error) {
        String errMsg = NetworkStatus.ERROR.name();
        if (error != null && error.getMessage() != null) {
            errMsg = error.getMessage();
        }
        return errMsg;
    }

    /**
     * Same fallback as getErrorMessage, applied to the error code.
     */
    public static String getErrorCode(com.cydara.go.Enum.Error error) {
        String errCode = NetworkStatus.ERROR.name();
        if (error != null && error.getCode() != null) {
            errCode = error.getCode();
        }
        return errCode;
    }

    /**
     * Parses in US locale with the device default time zone. On a parse failure it returns the
     * current time instead of null, so callers cannot tell a bad string from a real date.
     */
    public static Date getPlanDate(String dataInString) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dataInString);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Formats with the caller's pattern in the device default time zone and appends the literal
     * suffix " HKT".
     */
    public static String getFormattedPlanDate(Date date, String formatter) {
        return new SimpleDateFormat(formatter, Locale.US).format(date) + " HKT";
    }

    /**
     * Both counts are truncated by TimeUnit. 86399 s gives 23 hours, so "23H". 86400 s gives 24
     * hours and 1 day, so "1D". 90 days give "90D", and 91 days give "". A negative input gives a
     * negative hour count such as "-1H".
     */
    public static String getRemainingPeriod(long remainingSecs, Context context) {
        long remainingHours = TimeUnit.SECONDS.toHours(remainingSecs);
        long remainingDays = TimeUnit.SECONDS.toDays(remainingSecs);
        if (remainingHours < REMAINING_HOURS_LIMIT) {
            return String.format("%dH", remainingHours);
        } else if (remainingDays <= REMAINING_DAYS_LIMIT) {
            return String.format("%dD", remainingDays);
        } else {
            return "";
        }
    }

    /**
     * Returns true when the subscribed lib ids contain every id in libs. An empty libs list also
     * passes, because containsAll of an empty list is true. libs must be non-null, since getLibIds
     * iterates it.
     */
    public static boolean isLibAvailable( List<Lib> libs){
        List<Integer> requiredLibIds = getLibIds(libs);
        // Without a subscribed lib config, every lib is treated as available
        if (Go.goConfig == null || Go.goConfig.getUserSubscribedLibConfig() == null ||
                Go.goConfig.getUserSubscribedLibConfig().getLibIds() == null || requiredLibIds == null ){
            return true;
        }

        return Go.goConfig.getUserSubscribedLibConfig().getLibIds().containsAll(requiredLibIds);
    }

    /**
     * Returns the first non-null image whose type is "ori" or "org" and whose position equals
     * imgType. If none matches, it falls back to the first element whatever its type, which may
     * itself be null. A null or empty list gives null. Matching images must have a non-null
     * position.
     */
    public static Image getOriImage(List<Image> images, String imgType) {
        if (images != null) {
            for (Image img : images) {
                if (img != null) {
                    if (img.getImageType() != null &&
                            (img.getImageType().equals("ori") || img.getImageType().equals("org"))) {
                        if (img.getPosition().equals(imgType))
                            return img;
                    }
                }
            }
        }
        return images != null && images.size() > 0
                ? images.get(0) : null;
    }

    /**
     * Gives "" instead of null when getOriImage finds nothing.
     */
    public static String getOriImagePath(List<Image> images, String imgType) {
        Image image = getOriImage(images, imgType);
        if (image != null) {
            return image.getImagePath();
        }
        return "";
    }

    /**
     * Returns the first entry whose programme id equals prgId. Integer.equals compares boxed
     * values by value, not identity. The list and prgId must be non-null.
     */
    public static LastSeenEpisode getLastSeenEpisode(List<LastSeenEpisode> lastSeenEpisodes, Integer prgId) {
        for (LastSeenEpisode episode : lastSeenEpisodes) {
            if (episode != null && episode.getProgramme() != null && prgId.equals(episode.getProgramme().getProgrammeId())) {
                return episode;
            }
        }
        return null;
    }

    /**
     * Multiplies by the screen density and rounds. 10 dp at density 2.625 is 26.25, which becomes
     * 26 px. A null context gives 0.
     */
    public static int dpToPx(Context context, int dp) {
        if (context != null) {
            return Math.round(dp * (context.getResources().getDisplayMetrics().density));
        }
        return 0;
    }

    /**
     * Uses system resources and truncates rather than rounds. 26 px at density 2.625 is 9.9, which
     * becomes 9, so converting back and forth with dpToPx can lose a unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the shorter screen side whatever the current orientation. A 2340x1080 landscape
     * display gives 1080.
     */
    public static int screenWidth(Context context) {
        if (context != null) {
            return Math.min(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        } else {
            return 0;
        }
    }


    /**
     * Wi-Fi is checked before mobile, so when both are connected the result is "wifi". A null
     * manager, no connection, or any thrown exception gives "no_connection".
     */
    public static String getNetworkType(ConnectivityManager connectivityManager) {
        try {
            NetworkInfo wifiCon = null;
            NetworkInfo mobileCon = null;
            if (connectivityManager != null) {

                wifiCon = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileCon = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            }
            if (wifiCon != null && wifiCon.isConnected()) {
                return "wifi";
            } else if (mobileCon != null && mobileCon.isConnected()) {
                return "mobile";
            }
            return "no_connection";
        } catch (Exception ignored) {
            return "no_connection";
        }
    }

    /**
     * Maps libs to their ids in order, keeping duplicates. It never returns null.
     */
    public static List<Integer> getLibIds(List<Lib> libs) {
        List<Integer> libIds = new ArrayList<>();
        for (Lib lib : libs) {
            libIds.add(lib.getId());
        }
        return libIds;
    }

    /**
     * Resolves a Uri to a filesystem path in three steps. Document URIs from the external storage,
     * downloads or media providers are first turned into a direct path, or into a content Uri plus
     * selection. Any content Uri is then queried for its DATA column, and a file Uri returns its
     * path. Everything else gives null.
     */
    public static String getFilePath(final Context context, Uri uri) throws URISyntaxException {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;
        if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:Movies/a.mp4" splits into "primary" and
                // "Movies/a.mp4". Only the second part is joined to the primary external storage
                // directory.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a long. A non-numeric id throws
                // NumberFormatException here, outside the try block below.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // The part before the colon picks the media collection. An unknown type leaves uri
                // as the original document Uri, but the id selection below is still applied.
                switch (type) {
                    case "image":
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                }

                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // uri may have been replaced above, so the scheme is checked on the resolved Uri.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Try-with-resources closes the cursor. Any failure, including a null cursor or a
            // missing column, is swallowed and ends in null, as does an empty result.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception ignored) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * True for Uris from the platform's external storage documents provider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * True for Uris from the platform's downloads documents provider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * True for Uris from the platform's media documents provider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * First tries to read the episode number as a yyyyMMdd date and shows it as yyyy/MM/dd in the
     * last-episode string. If parsing fails, "vod" programmes get the singular all-episodes string
     * when exactly one episode exists and the plural form with the count otherwise. "catchup"
     * programmes get the updated-to string with the raw number. Other types give "", and a null
     * type throws in the switch.
     */
    public static String getProgrammeTitle(Context context, Programme programme) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String title = "";
        String episodeNo = String.valueOf(programme.getEpisodeNo());
        try {
            String date = outputFormat.format(inputFormat.parse(episodeNo));
            title = context.getString(R.string.program_last_episode, date);
        } catch (ParseException e) {
            switch (programme.getProgrammeType()) {
                case "vod":
                    title = context.getString(programme.getNoOfEpisode() != null &&
                            programme.getNoOfEpisode() == 1 ? R.string.program_all_episode : R.string.program_all_episode_mulitple, programme.getNoOfEpisode());
                    break;
                case "catchup":
                    title = context.getString(R.string.program_updated_to_episode, episodeNo);
                    break;
            }
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Same date-first rule as getProgrammeTitle. A number that does not parse as a date is shown
     * through the episode-number string, and a null episode gives "".
     */
    public static String getEpisodeTitle(Context context, Episode episode) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String episodeTitle = "";
        if (episode != null) {
            try {
                episodeTitle = outputFormat.format(inputFormat.parse(String.valueOf(episode.getEpisodeNo())));
            } catch (ParseException e) {
                episodeTitle = context.getString(R.string.program_episode_no, episode.getEpisodeNo());
            }
        }
        return episodeTitle;
    }

    /**
     * Exact, case-sensitive match against a fixed set of five codes. Null or empty input gives
     * false.
     */
    public static boolean isTokenExpiredError(String errCode) {
        return !TextUtils.isEmpty(errCode) &&
                (errCode.equals("S_00000001")
                        || errCode.equals("B_00000013")
                        || errCode.equals("R_10000002")
                        || errCode.equals("A_00000013")
                        || errCode.equals("S_00000009"));
    }

    /**
     * Exact match against a fixed set of four codes. Null or empty input gives false.
     */
    public static boolean isChangedPasswordError(String errCode) {
        return !TextUtils.isEmpty(errCode) &&
                (errCode.equals("A_10004001")
                        || errCode.equals("A_10004002")
                        || errCode.equals("A_10004003")
                        || errCode.equals("A_10004004"));
    }

    /**
     * Fractional seconds are dropped. Under an hour the format is MM:SS, otherwise H:MM:SS. 125.7
     * gives "02:05", and 3725 gives "1:02:05".
     */
    public static String getDuration(double duration) {
        if ((int) duration < 3600) {
            return String.format(Locale.US, "%02d:%02d", (int) duration % 3600 / 60, (int) duration % 60);
        } else {
            return String.format(Locale.US, "%d:%02d:%02d", (int) duration / 3600, (int) duration % 3600 / 60, (int) duration % 60);
        }
    }

    /**
     * Formats the build timestamp from BuildConfig as day, short month and year in US locale.
     */
    public static String getBuildDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        return sdf.format(BuildConfig.BUILD_TIME);
    }

    // Drops the error code part starting at "[" from the message
    public static String getMessageWithoutErrorCode(CharSequence sequence) {
        return getMessageWithoutErrorCode(String.valueOf(sequence));
    }

    /**
     * Cuts at the first "[" and keeps everything before it, trailing spaces included, so "Login
     * failed [E1]" becomes "Login failed ". A message without "[" is returned unchanged. A null
     * message throws here, while the CharSequence overload turns null into the text "null" first.
     */
    public static String getMessageWithoutErrorCode(String message) {
        int index = message.indexOf("[");
        return index != -1 ? message.substring(0, index) : message;
    }

    /**
     * The isTablet boolean resource can differ by resource qualifier, so the tag follows the
     * device's screen configuration.
     */
    public static String getDeviceTip(Context context) {
        return (context.getResources().getBoolean(R.bool.isTablet) ? GtmTag.tablet : GtmTag.phone).name();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the content resolver.
     */
    public static String getDeviceId(Context context) {
       return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Called by collapseVertically and collapseHorizontally after the animation ends and the view
     * has been set to GONE.
     */
    public interface CollapseCallback {
        void onDone();
    }

    /**
     * Builds a raw map of flags and keys read by the membership login screen. Mobile login is
     * hidden unless the stored user country equals "ID", ignoring case. equalsIgnoreCase is called
     * on the stored country, so it must be non-null when this runs.
     */
    public static Map getLoginScreenConfig() {
        Map config = new HashMap();
        config.put("hide_user_skip", false);
        config.put("hide_reset_pw", false);
        config.put("hide_mytvsuperlogin", true);
        config.put("hide_facebooklogin", true);
        config.put("hide_linelogin", true);
        config.put("hide_user_register", false);
        Log.d(TAG, "PreferencesController.getInstance().getUserCountry(): " + PreferencesController.getInstance().getUserCountry());
        config.put("hide_mobile_login", !(PreferencesController.getInstance().getUserCountry().equalsIgnoreCase("ID")));
        config.put("default_region_code", "");
        config.put("register_mode", "bbcl_membershipRegisterSimplify");
        config.put("select_mobile_login_tab", false);
        config.put("show_bee_club_dialog", true);
        config.put(Membership.ConfigKeys.SHOW_ASTRO_LOGIN.toString(), false);
        config.put(Membership.ConfigKeys.SHOW_SINGTEL_LOGIN.toString(), true);
        config.put("LINE_CHANNEL_ID", "YOUR_LINE_CHANNEL_ID");
        config.put("api_host", "https://id-api.example/");
        config.put("FACEBOOK_ID", "YOUR_FACEBOOK_APP_ID");
        return config;
    }

    public static <T> List<T> getItemsWithAdV2(List<T> list, int ratio, AdDelegate<T> delegate, int firstAttr) {
        if (firstAttr == 0) {
            if (list.size() == 0) return list;

            if (list.size() < ratio / 2 + 1) {
                list.add(delegate.create());
                return list;
            }

            List<T> firstList = list.subList(0,ratio / 2);
            firstList.add(delegate.create());
            List<T> items = getItemsWithAd(list.subList(ratio / 2 + 1, list.size()), ratio, delegate, firstAttr);

            if (items != null ){
                // Adds a trailing ad when the leftover tail after the last full group is more than
                // half a group but not a full one. With ratio 6, a remainder of 4 or 5 qualifies.
                if ((items.size() % (ratio+1)) > ratio/2 && (items.size() % (ratio+1)) < ratio){
                    items.add(delegate.create());
                }
                firstList.addAll(items);
            }

            return firstList;
        } else {
            int startIndex = ratio / 2;
            List<T> items = getItemsWithAd(list, ratio, delegate, firstAttr, startIndex);
            // Applies the same trailing rule, measured on size + firstAttr - ratio/2. With size
            // 10, firstAttr 5 and ratio 6, that is 12 % 6 = 0, so no ad is added.
            if ( ((list.size() + firstAttr - startIndex) % ratio) > ratio/2 && ((list.size() + firstAttr - startIndex) % ratio) < ratio ) {
                items.add(delegate.create());
            }

            return items;
        }
    }

    /**
     * Copies the list, so the caller's list is left untouched; a null list gives null. Ads go at
     * index, then every ratio+1 positions, so each gap holds ratio original items. The <= test
     * lets an ad land at the very end. With firstAttr 5, startIndex 3 and ratio 6, the first index
     * is 6 - 2 = 4. Ten items then get ads after the 4th and the 10th. ratio must be positive; at
     * 0 the loop never ends.
     */
    public static <T> List<T> getItemsWithAd(List<T> list, int ratio, AdDelegate<T> delegate, int firstAttr, int startIndex) {


        int index;
        int total;

        if (firstAttr == 0) {
            index = ratio;
            total = ratio + 1;
        } else {
            index = ratio - (firstAttr - startIndex) % ratio;
            if (index == 0) {
                index = ratio;
            }
            total = ratio + 1;
        }

        List<T> result = null;
        if (list != null) {
            result = new ArrayList<>(list);
            while (index  <= result.size()) {
                result.add(index, delegate.create());
                index += total;
            }
        }
        return result;
    }

    /**
     * startIndex 0 means a non-zero firstAttr places the first ad at ratio - firstAttr % ratio.
     */
    public static <T> List<T> getItemsWithAd(List<T> list, int ratio, AdDelegate<T> delegate, int firstAttr) {
        return getItemsWithAd(list, ratio, delegate, firstAttr, 0);
    }
    /**
     * Returns a new list holding a single delegate-created item.
     */
    public static <T> List<T> addItemWithAd(AdDelegate<T> delegate){
        List<T> result = new ArrayList<>();
        result.add(0,delegate.create());
        return result;
    }

    /**
     * Returns 12 when PreferencesController reports a tablet and 6 otherwise.
     */
    public static int getAdMultiplicity() {
        return PreferencesController.getInstance().isTablet() ? 12 : 6;
    }

    public static int getItemsCount(Context context, int num, int screenHeight) {
        return num;
    }

    public static boolean isHuaweiDevice() {
        return false;
    }

    /**
     * Delegates to getSelectedMessage.
     */
    public static String getIneligibleCountryMsg(Context context, MessageType type) {
        return getSelectedMessage(context, type);
    }

    /**
     * APP and VIDEO pick their own region-block string. Any other type falls back to the app
     * string. The stored user country fills the placeholder.
     */
    private static String getSelectedMessage(Context context, MessageType type) {
        switch (type) {
            case APP:
                return String.format(context.getString(R.string.app_region_block),
                        PreferencesController.getInstance().getUserCountry());
            case VIDEO:
                return String.format(context.getString(R.string.video_region_block),
                        PreferencesController.getInstance().getUserCountry());
            default:
                break;
        }
        return String.format(context.getString(R.string.app_region_block),
                PreferencesController.getInstance().getUserCountry());
    }

    /**
     * The response object is cast to Geo, so any other object type throws ClassCastException. A
     * missing Geo or an empty country only logs and leaves the stored values unchanged. Otherwise
     * the country and the eligibility flag are saved for later readers such as
     * getLoginScreenConfig.
     */
    public static void processGeoCountry(ObjectResponse response) {
        Log.d(TAG, "[processGeoCountry] start");

        Geo geo = (Geo) response.getObject();
        if (geo == null || TextUtils.isEmpty(geo.getCountry())) {
            Log.e(TAG, "[processGeoCountry] missing GEO Country");
        } else {
            String userCountry = geo.getCountry();
            PreferencesController.getInstance().setUserCountry(userCountry);
            PreferencesController.getInstance().setIsEligibleCountry(geo.isAllowInThisCountry());

            Log.d(TAG, "[processGeoCountry] userCountry: " + userCountry
                    + " isAllowInThisCountry: " + geo.isAllowInThisCountry());

        }
        Log.d(TAG, "[processGeoCountry] end");
    }

    /**
     * A null view counts as not visible, and INVISIBLE and GONE both give false.
     */
    public static boolean IsVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }


    /**
     * Does nothing unless a home toolbar has been registered in SingleStore.
     */
    public static void showHomeToolBar() {
        Toolbar toolbar = SingleStore.getInstance().getHomeToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE also removes the toolbar's space from layout, unlike INVISIBLE.
     */
    public static void hideHomeToolBar() {
        Toolbar toolbar = SingleStore.getInstance().getHomeToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Initialises the mobile ads SDK with the app id from a string resource.
     */
    public static void initAdMod(Activity activity) {
        //initialize admob
        MobileAds.initialize(activity, activity.getString(R.string.inapp_id));
    }

    /**
     * Builds the interstitial through AdBuilder.createInApp; loading is done separately by
     * loadSplashAd.
     */
    public static PublisherInterstitialAd getSlashAd(Activity activity) {
        //splash
        return new AdBuilder().createInApp(activity);
    }

    /**
     * runOnUiThread runs the load at once when already on the UI thread and posts it otherwise.
     * The request is built with the Splash type and the given page.
     */
    public static void loadSplashAd(Activity activity, AdPage adPage, PublisherInterstitialAd publisherInterstitialAd) {
        activity.runOnUiThread((() -> publisherInterstitialAd.loadAd(new AdRequestBuilder().setAdType(AdType.Splash)
                .setPageName(adPage).create())));
    }

    /**
     * Same as the other overload, with the ed value added to the request.
     */
    public static void loadSplashAd(Activity activity, AdPage adPage, String ed, PublisherInterstitialAd publisherInterstitialAd) {
        activity.runOnUiThread((() -> publisherInterstitialAd.loadAd(new AdRequestBuilder().setAdType(AdType.Splash)
                .setPageName(adPage).setEd(ed).create())));
    }

    /**
     * Stretches the view by 15% horizontally around its pivot without changing its layout width.
     */
    public static View scaleBannerAd(PublisherAdView view) {
        view.setScaleX(1.15f);
        return view;
    }

    public static PublisherAdView updateAdSize(Context context, PublisherAdView view) {
        return view;
    }

    /**
     * The category must be non-null; the search starts at its children.
     */
    public static String getCategoryLibType(Category category) {
        return  getCategoryLibType(category.getCategories());
    }

    /**
     * Follows only the first child at each level and returns the first non-empty libType found.
     * For example, a first child with no libType whose own first child has "x" gives "x". Later
     * siblings are never checked, and the result is null when the chain ends.
     */
    public static String getCategoryLibType(List<Category> cats) {

        if (cats != null && cats.size() > 0){
            String libType = cats.get(0).getLibType();
            if (libType != null && !TextUtils.isEmpty(libType))
                return libType;
            else{
                return getCategoryLibType(cats.get(0).getCategories());
            }
        }
        return  null;
    }

    /**
     * Sets the allowed ad sizes in dp for each page type, with one set for tablets and another for
     * phones. Page types not listed leave the sizes unchanged. The same view is returned so the
     * call can be chained.
     */
    public static PublisherAdView setAdSize(PublisherAdView adView, AdBuilder.Type adPage) {


        switch (adPage) {
            case MAIN:
                if (PreferencesController.getInstance().isTablet()) {
                    adView.setAdSizes(new AdSize(728, 90));
                } else {
                    adView.setAdSizes(new AdSize(320, 50),
                            new AdSize(320, 100),
                            new AdSize(320, 250),
                            new AdSize(250, 250),
                            new AdSize(300, 250));
                }
                break;
            case PROG:
                if (PreferencesController.getInstance().isTablet()) {
                    adView.setAdSizes(new AdSize(320, 100), new AdSize(300, 250)
                            , new AdSize(250, 250));
                } else {
                    adView.setAdSizes(new AdSize(320, 50),
                            new AdSize(320, 100),
                            new AdSize(320, 250),
                            new AdSize(250, 250),
                            new AdSize(300, 250));
                }
                break;

            case PROG_INFO:
                if (PreferencesController.getInstance().isTablet()) {
                    adView.setAdSizes(new AdSize(728, 90), new AdSize(728,180));
                } else {
                    adView.setAdSizes(new AdSize(320, 50),
                            new AdSize(320, 100),
                            new AdSize(320, 250),
                            new AdSize(250, 250),
                            new AdSize(300, 250));
                }
                break;
            case LIVE:
                if (PreferencesController.getInstance().isTablet()) {
                    adView.setAdSizes(new AdSize(320,100), new AdSize(300, 250)
                            , new AdSize(250, 250));
                } else {
                    adView.setAdSizes(new AdSize(320, 50),
                            new AdSize(320, 100)
                    );
                }
                break;
            case EPG:
                if (PreferencesController.getInstance().isTablet()) {
                    adView.setAdSizes(new AdSize(728, 90), new AdSize(728, 180));
                } else {
                    adView.setAdSizes(new AdSize(320, 50),
                            new AdSize(320, 100)
                    );
                }
                break;
        }
        return adView;
    }

    /**
     * Treats null and zero-size lists alike.
     */
    public static <T> boolean  isEmpty(List<T> list){
        return  list == null || list.size() == 0;
    }

    /**
     * Starts from the minimum height of 1 px and uses acceleration.
     */
    public static void expandVertically(View view) {
        expandVertically(view, 0);
    }

    public static void expandVertically(View view, int minHeight) {
        expandVertically(view, minHeight, true);
    }

    /**
     * Measures the view at its parent's exact width with unspecified height to get its natural
     * height, scaled by scaleY. The height then animates from minHeight, or 1 px when minHeight is
     * 0, up to that target. The duration in ms equals the target height in dp: 300 px at density 2
     * takes 150 ms. The view needs a parent and layout params.
     */
    public static void expandVertically(final View view, int minHeight, boolean withAccel) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int targetHeight = (int) (view.getMeasuredHeight() * view.getScaleY());
        // The height is shrunk before the view becomes visible, so it does not show at full height
        // before the first animation frame.
        view.getLayoutParams().height = minHeight == 0 ? 1 : minHeight;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(minHeight == 0 ? 1 : minHeight, targetHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(final com.nineoldandroids.animation.Animator animator) {
                // The exact target height is set once more when the animation ends.
                view.getLayoutParams().height = targetHeight;
            }

            @Override
            public void onAnimationCancel(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animator) {

            }
        });

        animator.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        animator.setInterpolator(withAccel?new AccelerateInterpolator():new LinearInterpolator());
        animator.start();
    }

    public static void expandHorizontally(View view) {
        expandHorizontally(view, 0);
    }

    /**
     * Works like expandVertically on widths, starting from minWidth or 1 px. It always uses
     * acceleration.
     */
    public static void expandHorizontally(final View view, int minWidth) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY));

        final int targetWidth = (int) (view.getMeasuredWidth() * view.getScaleX());
        view.getLayoutParams().width = minWidth == 0 ? 1 : minWidth;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(minWidth == 0 ? 1 : minWidth, targetWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().width = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(final com.nineoldandroids.animation.Animator animator) {
                view.getLayoutParams().width = targetWidth;
            }

            @Override
            public void onAnimationCancel(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animator) {

            }
        });
        animator.setDuration((int) (targetWidth / view.getContext().getResources().getDisplayMetrics().density));
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();
    }

    /**
     * Animates the height from the current measured height down to 0, taking twice the height in
     * dp as ms. Only a normal end sets the view to GONE and calls the callback; a cancel does
     * neither. The layout height stays 0 afterwards, and a later expandVertically re-measures from
     * scratch.
     */
    public static void collapseVertically(final View view, final CollapseCallback callback) {
        final int initialHeight = view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(final com.nineoldandroids.animation.Animator animator) {
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationCancel(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animator) {

            }
        });
        // The cast runs before doubling: 301 px at density 2 is 150.5, cut to 150, then doubled to
        // 300 ms.
        animator.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Works like collapseVertically, but on the width.
     */
    public static void collapseHorizontally(final View view, final CollapseCallback callback) {
        final int initialWidth = view.getMeasuredWidth();
        ValueAnimator animator = ValueAnimator.ofInt(initialWidth, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().width = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(final com.nineoldandroids.animation.Animator animator) {
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationCancel(final com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(final com.nineoldandroids.animation.Animator animator) {

            }
        });
        animator.setDuration((int) (initialWidth / view.getContext().getResources().getDisplayMetrics().density) * 2);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Returns true only if a MediaDrm can be created for the fixed scheme UUID below. Before
     * KitKat, or when the scheme is unsupported, it returns false. The properties are read only
     * for logging.
     */
    public static boolean isDeviceWidevineDRMProvisioned() {
        Log.d(TAG, "[isDeviceWidevineDRMProvisioned] start");

        boolean isDrmAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                MediaDrm widevineDrm = new MediaDrm(WIDEVINE_UUID);
                String vendor = widevineDrm.getPropertyString(MediaDrm.PROPERTY_VENDOR);
                String version = widevineDrm.getPropertyString(MediaDrm.PROPERTY_VERSION);
                String description = widevineDrm.getPropertyString(MediaDrm.PROPERTY_DESCRIPTION);
                String algorithms = widevineDrm.getPropertyString(MediaDrm.PROPERTY_ALGORITHMS);
                String securityLevel = widevineDrm.getPropertyString("securityLevel");

                Log.d(TAG, String.format("[isDeviceWidevineDRMProvisioned] vendor: %s, version: %s, description: %s, algorithms: %s, securityLevel: %s",
                        vendor, version, description, algorithms, securityLevel));

                // Releases the DRM object's native resources before the method returns.
                widevineDrm.release();
                isDrmAvailable = true;
            } catch (UnsupportedSchemeException e) {
                Log.d(TAG, "[isDeviceWidevineDRMProvisioned] the device does not have Media DRM; error message: " + e.getMessage());
            }
        }

        Log.d(TAG, "[isDeviceWidevineDRMProvisioned] end; isDrmAvailable: " + isDrmAvailable);
        return isDrmAvailable;
    }

    /**
     * Keeps subscriptions whose status is "active", ignoring case, or null. A null input gives an
     * empty list, and the input list is not changed.
     */
    public static ArrayList<Subscription> getActiveSubscriptions(ArrayList<Subscription> subscriptions) {
        ArrayList<Subscription> activeSubscriptions = new ArrayList<>();
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if ("active".equalsIgnoreCase(subscription.getStatus()) || subscription.getStatus() == null) {
                    activeSubscriptions.add(subscription);
                }
            }
        }
        return activeSubscriptions;
    }

    /**
     * Removes duplicated campaigns in place from the caller's list and returns the same list. A
     * null input is returned as null, and the list must support removal.
     */
    public static List<Campaign> getSubscribableCampaign(List<Campaign> campaigns) {
        if (campaigns != null) {
            ListIterator<Campaign> iter = campaigns.listIterator();
            while (iter.hasNext()) {
                if (iter.next().isDuplicatedCampaign()) {
                    iter.remove();
                }
            }
        }
        return campaigns;
    }

    /**
     * Returns the path segment right after "/paramName/", so "/programme/123/episode" gives "123"
     * for "programme". paramName goes into the regex unescaped, and only the first match is used.
     */
    public static String getStringParamFromUri(Uri uri, String paramName) {
        String url = uri.toString();
        Pattern p = Pattern.compile("/" + paramName + "/([^/]+)/?");
        Matcher m = p.matcher(url);

        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Returns the integer after "/paramName/". It returns -2 when "/paramName" appears with no
     * value segment, as in a path ending "/programme/". It returns -1 when nothing matches, or
     * when the value is not a number, since the NumberFormatException is caught.
     */
    public static int getIntParamFromUri(Uri uri, String paramName) {
        String url = uri.toString();
        Pattern p = Pattern.compile("/" + paramName + "/([^/]+)/?");
        Matcher m = p.matcher(url);
        try {
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
            if (url.contains("/" + paramName)) {
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the top-level category that has a direct child with id libId. The top-level ids and
     * deeper levels are not compared.
     */
    public static Category getCategoryFrom(List<Category> categories, int libId) {
        Log.d(TAG, "ccat libId: " + libId);
        if (categories != null) {
            for (Category category : categories) {
                Log.d(TAG, "ccat mainCat type: " + category.getCategoryType() + " " + category.getId());
                if (category.getCategories() != null && !category.getCategories().isEmpty()) {
                    for (Category sub : category.getCategories()) {
                        Log.d(TAG, "ccat libCat type: " + sub.getCategoryType() + " " + sub.getId());
                        if (sub.getId() == libId) {
                            return category;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins the cookies of the first video path as "name=value;" pairs; cookies a=1 and b=2 give
     * "a=1;b=2;". A null video or null path list gives an empty map. The path list must be
     * non-empty, and its first entry's cookie list non-null.
     */
    public static HashMap<String, String> getCookie(Video video) {
        HashMap<String, String> cookieMap = new HashMap<>();
        if (video != null && video.getVideoPaths() != null) {
            String cookie = "";
            List<Cookie> cookies = video.getVideoPaths().get(0).getCookie();
            for (Cookie c : cookies) {
                cookie = cookie + c.getName() + "=" + c.getValue() + ";";
            }
            cookieMap.put("cookie", cookie);
        }
        return cookieMap;
    }

    /**
     * Counts a network as available while it is still connecting, unlike getNetworkType, which
     * needs a finished connection.
     */
    public static boolean hasNetworkAccess(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Draws the drawable onto a new ARGB_8888 bitmap of its intrinsic size, stretched to the whole
     * canvas. Before Lollipop the drawable is wrapped and mutated through DrawableCompat first. A
     * drawable without an intrinsic size makes createBitmap throw.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns a literal version string, not one read from BuildConfig or the installed package
     * info.
     */
    public static String getAppVersion() {
        return "2.11.1.343";
    }
}
