/*
 * Checks the app's generated resources under Robolectric by walking R's nested classes with
 * reflection, so newly added resources are checked without editing the tests. Every constant must
 * resolve to its own name, strings and colors must follow rules read off their names, drawables
 * and layouts must load, and each view id must sit in some layout as the widget its name implies.
 * Themes, a dialog, two custom attributes and the manifest are checked against fixed expectations.
 * All tests share only the application context and its Resources, which JUnit builds anew for each
 * test instance.
 */
package com.wellavia.qy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyConstantNamesItsResource() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            // R.styleable holds int arrays and index constants rather than resource ids, so it is
            // skipped here and checked by hand below.
            if (type == R.styleable.class) continue;
            for (Field f : type.getFields()) {
                // Resources.getResourceName returns "package:type/entry", so a constant pointing
                // at the wrong entry fails with the expected name as its message.
                String name = "com.wellavia.qy:" + type.getSimpleName() + "/" + f.getName();
                assertEquals(name, res.getResourceName(f.getInt(null)));
            }
        }
        // Each styleable index must pick out its own attr from the array, e.g.
        // ETWithDelete[ETWithDelete_delSrc] must equal R.attr.delSrc.
        assertEquals(R.attr.delSrc, R.styleable.ETWithDelete[R.styleable.ETWithDelete_delSrc]);
        assertEquals(R.attr.dotColor, R.styleable.DottedLine[R.styleable.DottedLine_dotColor]);
    }

    @Test
    public void stringsAreChineseAndTakeTheirArguments() throws Exception {
        List<String> seconds = List.of("qs_get_code_second", "qs_auto_login_countdown");
        List<String> texts = List.of("qs_auto_login_account", "qs_welcome_back", "qs_child_current_account", "qs_list_time");
        for (Field f : R.string.class.getFields()) {
            String name = f.getName();
            int id = f.getInt(null);
            String text = res.getString(id);
            // Every string must be at most 24 characters and contain at least one Han character.
            assertTrue(name, text.length() <= 24 && text.matches(".*\\p{IsHan}.*"));
            if (seconds.contains(name)) {
                // Formatting must only replace the placeholder, e.g. a text containing "%d"
                // formatted with 60 must equal the same text with "60" in its place; strings
                // outside both lists may hold no "%" at all.
                assertEquals(text.replace("%d", "60"), res.getString(id, 60));
            } else if (texts.contains(name)) {
                assertEquals(text.replace("%s", "qy01"), res.getString(id, "qy01"));
            } else {
                assertFalse(name, text.contains("%"));
            }
        }
    }

    @Test
    public void colorsHoldTheValuesTheirNamesState() throws Exception {
        Map<String, Integer> stated = Map.of("qs_black", 0xFF000000, "qs_white", 0xFFFFFFFF,
                "qs_gray_6", 0xFF666666, "qs_gray_9", 0xFF999999, "qs_gray_d2", 0xFFD2D2D2,
                "qs_gray_f3", 0xFFF3F3F3, "qs_transparent", 0);
        for (Field f : R.color.class.getFields()) {
            String name = f.getName();
            int c = res.getColor(f.getInt(null), null);
            // Named colors must match exactly; "qs_transparent" is 0, which is fully transparent
            // black.
            if (stated.containsKey(name)) assertEquals(name, (int) stated.get(name), c);
            // Blue names need a blue channel above both others; gray names need equal red, green
            // and blue, which also holds for black and white.
            if (name.contains("blue")) assertTrue(name, Color.blue(c) > Math.max(Color.red(c), Color.green(c)));
            if (name.contains("gray")) assertTrue(name, Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        }
    }

    @Test
    public void everyDrawableLoads() throws Exception {
        // Drawable XML is inflated here too, so a broken reference inside a shape or selector
        // fails under the drawable's name.
        for (Field f : R.drawable.class.getFields()) assertNotNull(f.getName(), res.getDrawable(f.getInt(null), null));
        assertNotNull(res.getDrawable(R.mipmap.ic_launcher, null));
    }

    @Test
    public void everyIdStandsInAScreenAsItsKind() throws Exception {
        Map<Integer, View> found = new HashMap<>();
        for (Field f : R.layout.class.getFields()) {
            int layout = f.getInt(null);
            // Views from all layouts go into one map keyed by id, so an id used in several layouts
            // keeps the view inflated last.
            collect(LayoutInflater.from(context).inflate(layout, null), found);
            XmlResourceParser xml = res.getLayout(layout);
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                // Only start tags carry attributes; any attribute outside the four allowed names
                // fails with the layout's name.
                for (int i = 0; e == XmlPullParser.START_TAG && i < xml.getAttributeCount(); i++) {
                    assertTrue(f.getName(), xml.getAttributeName(i).matches("id|layout_width|layout_height|orientation"));
                }
            }
        }
        for (Field f : R.id.class.getFields()) {
            View view = found.get(f.getInt(null));
            // kind never returns null, so this also fails for any id that no layout uses.
            assertEquals(f.getName(), kind(f.getName()), view == null ? null : view.getClass());
        }
    }

    private static void collect(View view, Map<Integer, View> found) {
        found.put(view.getId(), view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The kind shared/screens.md reads off a name; "account" and the other whole words decide only where no part does. */
    private static Class<?> kind(String name) {
        // These two names are plain View elements and would otherwise be typed by their "line" or
        // "top" parts.
        if (name.equals("qs_line") || name.equals("qs_top_view")) return View.class;
        Object[] kinds = {"et", EditText.class, "bt|btn|copy|cancel", Button.class,
                "tv|title|msg|content|nickname|username|lasttime|smrz", TextView.class,
                "iv|logo|line|eye|arrow|close", ImageView.class, "rl", RelativeLayout.class,
                "ll", LinearLayout.class, "lv|userlist", ListView.class, "wv|webview", WebView.class};
        // Digits are stripped and parts are scanned left to right; the first part that fully
        // matches a pattern decides, trying patterns in listed order. For
        // "qs_forgot_pwd_by_code_et_phone" the parts qs to code match nothing, then "et" gives
        // EditText.
        for (String part : name.replaceAll("\\d", "").split("_")) {
            for (int i = 0; i < kinds.length; i += 2) {
                if (part.matches((String) kinds[i])) return (Class<?>) kinds[i + 1];
            }
        }
        // With no matching part, names ending in one of these words are TextViews and every other
        // name is an ImageView.
        return name.matches(".*(account|user_name|add_child|progress_text)") ? TextView.class : ImageView.class;
    }

    @Test
    public void themesAreFullScreenOrFloatingWithoutTitle() {
        int[] attrs = {android.R.attr.windowNoTitle, android.R.attr.windowIsFloating,
                android.R.attr.windowIsTranslucent, android.R.attr.windowFullscreen};
        // Each row gives a style followed by the expected flags for the four attrs in order; 1
        // means true.
        int[][] styles = {
                {R.style.QSGame_Theme_FullScreen, 1, 0, 0, 1},
                {R.style.QSGame_Theme_Translucent_FullScreen, 1, 0, 1, 1},
                {R.style.QSGame_Dialog, 1, 1, 0, 0},
                {R.style.QSGame_AgeTips_Dialog, 1, 1, 0, 0}};
        for (int[] style : styles) {
            Resources.Theme theme = res.newTheme();
            theme.applyStyle(style[0], true);
            TypedArray a = theme.obtainStyledAttributes(attrs);
            for (int i = 0; i < attrs.length; i++) {
                // Defaulting to false lets an attribute the theme leaves unset count as false.
                assertEquals(res.getResourceName(style[0]) + " " + i, style[i + 1] == 1, a.getBoolean(i, false));
            }
        }
    }

    @Test
    public void dialogShowsAScreenWithItsTheme() {
        // setup() takes the activity through create, start and resume so that the dialog has a
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity, R.style.QSGame_Dialog);
        dialog.setContentView(R.layout.qs_forgot_pwd_view);
        dialog.show();
        // The window must float, which comes from the QSGame_Dialog style rather than from the
        // layout.
        assertTrue(dialog.isShowing() && dialog.getWindow().isFloating());
        assertNotNull(dialog.<EditText>findViewById(R.id.qs_forgot_pwd_by_code_et_phone));
    }

    @Test
    public void customAttributesReadTheirValues() {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.delSrc, "@drawable/qs_delete")
                .addAttribute(R.attr.dotColor, "#FF0000")
                .build();
        // One attribute set carries both attrs; each styleable reads only its own entry.
        TypedArray field = context.obtainStyledAttributes(set, R.styleable.ETWithDelete);
        assertEquals(R.drawable.qs_delete, field.getResourceId(R.styleable.ETWithDelete_delSrc, 0));
        assertNotNull(field.getDrawable(R.styleable.ETWithDelete_delSrc));
        TypedArray line = context.obtainStyledAttributes(set, R.styleable.DottedLine);
        // The color string "#FF0000" must come back as opaque red.
        assertEquals(Color.RED, line.getColor(R.styleable.DottedLine_dotColor, 0));
    }

    @Test
    public void manifestNamesTheApplication() throws Exception {
        ApplicationInfo app = context.getApplicationInfo();
        assertEquals("com.wellavia.qy", context.getPackageName());
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.mipmap.ic_launcher, app.icon);
        // GET_ACTIVITIES returns no activity list, so the test requires a manifest that declares
        // no activities.
        assertEquals(null, context.getPackageManager()
                .getPackageInfo("com.wellavia.qy", PackageManager.GET_ACTIVITIES).activities);
    }
}
