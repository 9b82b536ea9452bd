/*
 * Exercises ReadActivity end to end against a three-chapter book served over HTTP. Each test opens
 * the book through the same start methods other screens use. It then waits on the page engine's
 * rendered text rather than on timers, and asserts on views, ReadSettings, BookRepository, toasts
 * and dialogs. Failure cases switch the app's server address to a dead port partway through a
 * test. Settings and shelf state written by a first opening are read back by a second opening in
 * the same test. For one test, the class registers itself on EventBus to capture the shelf event.
 */
package com.dh.hhreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dh.commonutilslib.DisplayUtil;
import com.dh.hhreader.activity.ReadActivity;
import com.dh.hhreader.bean.event.AddBookShelfEvent;
import com.dh.hhreader.manager.FontFiles;
import com.dh.hhreader.manager.ReadSettings;
import com.dh.hhreader.repository.BookRepository;
import com.dh.hhreader.view.page.PageLoader;
import com.dh.hhreader.view.page.PageMode;
import com.dh.hhreader.view.page.PageStyle;
import com.dh.hhreader.view.page.PageView;
import com.dh.hhreader.view.page.TextPage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import xyz.tongxiao.txsc.R;

/**
 * The reading screen: the book from the server, the page engine, the settings and the shelf.
 */
public class ReadActivityTest extends ReaderTestBase {

    @Test
    public void opensBookFromServer() {
        ReadActivity activity = open(false, -1).get();
        assertEquals("山间小镇", text(activity, R.id.tv_book_name));
        assertEquals("林白", text(activity, R.id.tv_book_author));
        assertEquals("连载中", text(activity, R.id.tv_book_status));
        // The first page shows the chapter title, its first line and the page counter; 1/3 means
        // page 1 of the chapter's 3 pages at the default text size.
        waitForPage(activity, "第一章 雾里的镇子", "清晨，山间起了大雾。", "1/3");
        assertEquals(3, ((ListView) activity.findViewById(R.id.read_iv_category)).getCount());
        // The screen holds a wake lock while it is open.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void catalogIsTraditionalInTraditionalChinese() {
        // Under zh-rTW, the catalog titles show in traditional characters, while the other tests
        // see the simplified titles the server sends.
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        ListView catalog = activity.findViewById(R.id.read_iv_category);
        assertEquals("第三章 沒有點亮的燈",
                ((TextPage) catalog.getAdapter().getItem(2)).getTitle());
    }

    @Test
    public void catalogFailureLeavesEmptyCatalog() {
        // The server is down before opening, so the catalog request itself fails: the page shows
        // the no-chapter text and a toast reports the failure.
        serverDown();
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "暂无章节");
        assertEquals("目录加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWithoutBook() {
        // Without the book extra, onCreate finishes the activity at once.
        ActivityController<ReadActivity> controller =
                Robolectric.buildActivity(ReadActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void opensAtChapter() {
        // Position 2 counts from 0, so the book opens at the third chapter, whose text contains
        // this line.
        waitForPage(open(false, 2).get(), "放学的时候，雾已经散了。");
    }

    @Test
    public void turnsPagesAcrossChapters() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        PageView page = activity.findViewById(R.id.read_pv_page);
        // Taps 5 pixels in from the right edge turn forward and taps 5 pixels in from the left
        // edge turn back; touch places them at mid-height.
        float right = page.getWidth() - 5;
        // A backward tap on the book's first page has nowhere to go.
        touch(page, 5, 5);
        assertTrue("the book's first page stays", loader(activity).getPageText().contains("1/3"));
        touch(page, right, right);
        waitForPage(activity, "2/3");
        // A drag from the right edge to the left also turns forward, here to 3/3.
        touch(page, right, 5);
        waitForPage(activity, "3/3");
        // Volume down from the chapter's last page enters chapter 2 at its first page, and the
        // chapter label follows.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        waitForPage(activity, "外婆坐在窗前择菜。", "1/3");
        assertEquals("第二章 外婆的信", text(activity, R.id.tv_current_chapter));
        // Volume up from chapter 2's first page goes back to the last page of chapter 1, not to
        // its first page.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null);
        waitForPage(activity, "第一章", "3/3");
    }

    @Test
    public void centreTapTogglesMenu() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        PageView page = activity.findViewById(R.id.read_pv_page);
        View menu = activity.findViewById(R.id.read_abl_top_menu);
        // A tap at the horizontal centre opens the menu instead of turning a page.
        touch(page, page.getWidth() / 2f, page.getWidth() / 2f);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // While the menu is open, an edge tap only closes it.
        touch(page, page.getWidth() - 5, page.getWidth() - 5);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue("closing the menu turns no page", loader(activity).getPageText().contains("1/3"));
        touch(page, page.getWidth() / 2f, page.getWidth() / 2f);
        // Back with the menu open closes the menu and does not leave the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void catalogDrawerJumpsToChapter() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        DrawerLayout drawer = activity.findViewById(R.id.read_dl_slide);
        // The catalog button opens the drawer from the start side.
        click(activity, R.id.layout_catalog);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView catalog = activity.findViewById(R.id.read_iv_category);
        // The row of the current chapter gets its own highlight text colour.
        assertEquals(0xFFE85C41, ((TextView) catalog.getAdapter().getView(0, null, catalog))
                .getCurrentTextColor());
        // Choosing row 2 jumps to the third chapter; settle lets the drawer's closing animation
        // run to the end.
        catalog.performItemClick(null, 2, 2);
        settle(activity);
        waitForPage(activity, "第三章 没有点亮的灯");
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void chapterBarAndButtonsJump() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        SeekBar bar = activity.findViewById(R.id.read_setting_chapter_skip);
        // Moving the bar only previews the chapter name. The jump happens on release, which the
        // listener call below imitates.
        bar.setProgress(2);
        assertEquals("第三章 没有点亮的灯", text(activity, R.id.tv_current_chapter));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitForPage(activity, "放学的时候");
        // The chapter buttons step one chapter at a time and move the bar with them, from 2 to 1
        // and back to 2.
        click(activity, R.id.iv_pre_chapter);
        assertEquals(1, bar.getProgress());
        waitForPage(activity, "外婆坐在窗前择菜。");
        click(activity, R.id.iv_next_chapter);
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void batteryBroadcastReachesPage() {
        ReadActivity activity = open(false, -1).get();
        // The page reads the level extra of the battery broadcast and draws it in its status text.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        waitForPage(activity, "电量 42%");
    }

    @Test
    public void failedChapterShowsErrorUntilRefreshed() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        // From now on, chapters that are not yet loaded fail to download.
        serverDown();
        activity.findViewById(R.id.iv_next_chapter).performClick();
        // Right after the click the request is still pending, so the loader reports loading before
        // it reports the error.
        assertEquals(PageLoader.STATUS_LOADING, loader(activity).getPageStatus());
        waitForPage(activity, "加载失败");
        // A refresh while the server is still down shows a progress dialog, which closes when the
        // retry fails and leaves the error status.
        activity.findViewById(R.id.iv_refresh).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PageLoader.STATUS_ERROR, loader(activity).getPageStatus());
        // Restores the live address (this is the same method JUnit runs before each test), so the
        // next refresh loads chapter 2.
        serverUp();
        click(activity, R.id.iv_refresh);
        waitForPage(activity, "外婆坐在窗前择菜。");
    }

    // Reading settings

    @Test
    public void brightnessSliderAutoBoxAndSystemChanges() {
        ReadActivity activity = open(false, -1).get();
        // System brightness uses Android's 0–255 range: 204/255 = 0.8 as window brightness once
        // auto is on.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        CheckBox auto = activity.findViewById(R.id.read_setting_cb_brightness_auto);
        // Auto is on by default, so the first opening follows the system setting.
        assertTrue("the first reading follows the system", auto.isChecked());
        ((SeekBar) activity.findViewById(R.id.read_setting_sb_brightness)).setProgress(51);
        // Moving the slider turns auto off and sets window brightness to progress/255, so 51 gives
        // 0.2.
        assertFalse(ReadSettings.getInstance().isBrightnessAuto());
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        // Checking auto again takes the system value: 204 gives 0.8.
        auto.setChecked(true);
        assertTrue(ReadSettings.getInstance().isBrightnessAuto());
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        // The activity observes the system brightness setting; after notifyChange and settle, 102
        // reaches the window as 0.4.
        activity.getContentResolver().notifyChange(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        settle(activity);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void fontSliderSnapsAndButtonsStopAtTableEnds() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        SeekBar bar = activity.findViewById(R.id.read_setting_sb_font);
        // On release the slider snaps to steps of 10, so 37 becomes 40, which the size table maps
        // to 20dp.
        release(bar, 37);
        assertEquals(40, bar.getProgress());
        assertEquals(DisplayUtil.dp2px(activity, 20), ReadSettings.getInstance().getTextSize());
        release(bar, 100);
        // 100 is the top of the table, so plus changes nothing.
        click(activity, R.id.tv_font_plus);
        assertEquals(100, bar.getProgress());
        // At the largest size, the first chapter no longer fits in three pages.
        assertFalse("larger text takes more pages", loader(activity).getPageText().contains("/3"));
        release(bar, 0);
        // 0 is the bottom of the table, so reduce changes nothing and one plus reaches 10, which
        // is 15dp.
        click(activity, R.id.tv_font_reduce);
        click(activity, R.id.tv_font_plus);
        assertEquals(10, bar.getProgress());
        assertEquals(DisplayUtil.dp2px(activity, 15), ReadSettings.getInstance().getTextSize());
    }

    private static void release(SeekBar bar, int progress) {
        // setProgress does not fire onStopTrackingTouch, where these sliders act on their value,
        // so the listener is called directly.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void fontFileIsDownloadedBeforeItIsUsed() {
        ReadActivity activity = open(false, -1).get();
        // Choosing a font downloads its file first; the label and the setting change only after
        // the download succeeds.
        chooseFont(activity, 1);
        waitFor(() -> "思源宋体>".equals(text(activity, R.id.tv_choose_font)));
        // The downloaded file is stored under the txsc prefix followed by the font type.
        assertTrue(FontFiles.exists("txscfontSYST"));
        assertEquals("fontSYST", ReadSettings.getInstance().getFontType());
        serverDown();
        // With the server down, item 2 fails: a toast appears, the previous font stays selected
        // and no file is left behind.
        chooseFont(activity, 2);
        waitFor(() -> "字体下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("思源宋体>", text(activity, R.id.tv_choose_font));
        assertFalse(FontFiles.exists("txscfontSYHT"));
    }

    private static void chooseFont(ReadActivity activity, int item) {
        click(activity, R.id.tv_choose_font);
        // Items are clicked through their view holders in the dialog's RecyclerView.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    @Test
    public void nightThemeRecoloursMenusAndCatalog() {
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        click(activity, R.id.layout_bg_night);
        assertEquals(PageStyle.NIGHT, ReadSettings.getInstance().getPageStyle());
        // The night style recolours the top menu background and draws the catalog text in the
        // style's font colour.
        assertEquals(Color.parseColor("#1B1C20"), menuColor(activity));
        ListView catalog = activity.findViewById(R.id.read_iv_category);
        assertEquals(PageStyle.NIGHT.getFontColor(), ((TextView) catalog.getAdapter()
                .getView(1, null, catalog)).getCurrentTextColor());
    }

    private static int menuColor(ReadActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.read_abl_top_menu).getBackground())
                .getColor();
    }

    @Test
    public void panelButtonsSwitchPanelsAndIcons() {
        ReadActivity activity = open(false, -1).get();
        // The light button shows its panel, hides the chapter-skip panel and switches its icon to
        // the selected image.
        click(activity, R.id.layout_light_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_light).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_skip_chapter).getVisibility());
        assertEquals(R.mipmap.read_light_select, shadowOf(((ImageView) activity
                .findViewById(R.id.iv_light)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextOpeningStartsWithStoredSettings() {
        // Slide mode is chosen through its radio button, while the other settings go straight into
        // ReadSettings; the second opening must show all of them in its controls.
        click(open(false, -1).get(), R.id.read_setting_rb_slide);
        ReadSettings.getInstance().setTextSize(DisplayUtil.dp2px(
                org.robolectric.RuntimeEnvironment.getApplication(), 24));
        ReadSettings.getInstance().setFontType("fontSYHT");
        ReadSettings.getInstance().setPageStyle(PageStyle.GREEN);
        ReadActivity activity = open(false, -1).get();
        assertEquals(PageMode.SLIDE, ReadSettings.getInstance().getPageMode());
        assertTrue(((CompoundButton) activity.findViewById(R.id.read_setting_rb_slide)).isChecked());
        // 24dp text maps to slider position 80.
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.read_setting_sb_font)).getProgress());
        // fontSYHT is shown by its display name.
        assertEquals("思源黑体>", text(activity, R.id.tv_choose_font));
        // The menu background of the GREEN style.
        assertEquals(Color.parseColor("#C7ECCD"), menuColor(activity));
    }

    // Shelf and reading position

    private AddBookShelfEvent mEvent;

    @Subscribe
    public void onAddBookShelf(AddBookShelfEvent event) {
        mEvent = event;
    }

    @Test
    public void leavingOffersTheShelf() {
        // Declining keeps the book off the shelf, and the result Intent reports isCollected as
        // false.
        ReadActivity activity = leave(DialogAction.NEGATIVE);
        assertFalse(BookRepository.getInstance().isCollected("1"));
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isCollected", true));
        // Registered only around the accepting case, so mEvent holds the event posted for it.
        EventBus.getDefault().register(this);
        activity = leave(DialogAction.POSITIVE);
        EventBus.getDefault().unregister(this);
        assertTrue(BookRepository.getInstance().isCollected("1"));
        assertEquals("1", mEvent.getBookId());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isCollected", false));
    }

    private static ReadActivity leave(DialogAction button) {
        // Opens a fresh, uncollected book, presses back to get the shelf prompt and answers it
        // with the given button; either answer finishes the activity.
        ReadActivity activity = open(false, -1).get();
        waitForPage(activity, "1/3");
        activity.onBackPressed();
        assertEquals("加入书架", dialog().getTitleView().getText().toString());
        dialog().getActionButton(button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void shelfBookKeepsPositionAndCatalog() {
        ActivityController<ReadActivity> controller = open(true, -1);
        waitForPage(controller.get(), "1/3");
        PageView page = controller.get().findViewById(R.id.read_pv_page);
        // One forward tap reaches page 2 of chapter 1, and destroying the activity keeps that
        // position.
        touch(page, page.getWidth() - 5, page.getWidth() - 5);
        controller.pause().stop().destroy();
        // The second opening gets nothing from the server, so both its catalog and its page must
        // come from what the first opening stored.
        serverDown();
        waitForPage(open(true, -1).get(), "第一章", "2/3");
    }

    @Test
    public void recreationTakesBookAndShelfStateFromSavedState() {
        ActivityController<ReadActivity> controller = open(false, -1);
        waitForPage(controller.get(), "1/3");
        // Records the book as collected; recreate then rebuilds the activity from its saved
        // instance state, not from the Intent.
        controller.get().onBookCollected(true, null);
        ReadActivity activity = controller.recreate().get();
        assertEquals("山间小镇", text(activity, R.id.tv_book_name));
        activity.onBackPressed();
        // Because the shelf state survived recreation, back finishes the activity without the
        // shelf prompt.
        assertTrue("on the shelf: no prompt", activity.isFinishing());
    }
}
