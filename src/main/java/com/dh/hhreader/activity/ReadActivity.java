/*
 * Runs the book reading screen. A book bean arrives through the Intent or through saved state, and
 * initData reads it together with the stored reading settings. initView then builds the PageLoader
 * from the PageView, applies the font, size and colour theme, wires the menus, seek bars and
 * catalogue drawer, and asks the presenter for the chapter list. The presenter answers through the
 * ReadContract.View callbacks further down, which put the chapters into the loader's book and size
 * the chapter seek bar. The lifecycle methods pair up: the brightness observer is registered in
 * onStart and removed in onStop, and the wake lock is acquired in onResume and released in
 * onPause. fontSize, pageStyle, isCollected and isNavBarHidden are shared by the click handlers,
 * the listeners and these callbacks.
 */
package com.dh.hhreader.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dh.commonlibrary.base.mvp.BasePresenter;
import com.dh.commonlibrary.utils.LoadingDialogUtil;
import com.dh.commonutilslib.DisplayUtil;
import com.dh.commonutilslib.ImageLoader;
import com.dh.commonutilslib.LogUtil;
import com.dh.commonutilslib.NetworkUtil;
import com.dh.commonutilslib.SpUtil;
import com.dh.commonutilslib.ToastUtil;
import com.dh.commonutilslib.ViewUtil;
import com.dh.hhreader.adapter.ReadCatalogAdapter;
import com.dh.hhreader.bean.BookChapterBean;
import com.dh.hhreader.bean.CollBookBean;
import com.dh.hhreader.bean.event.AddBookShelfEvent;
import com.dh.hhreader.dialog.FontChooseDialog;
import com.dh.hhreader.manager.FontFiles;
import com.dh.hhreader.manager.ReadSettings;
import com.dh.hhreader.presenter.ReadContract;
import com.dh.hhreader.presenter.ReadPresenter;
import com.dh.hhreader.repository.BookRepository;
import com.dh.hhreader.utils.BrightnessUtils;
import com.dh.hhreader.utils.DateUtils;
import com.dh.hhreader.utils.DialogUtils;
import com.dh.hhreader.utils.SystemUiUtils;
import com.dh.hhreader.utils.UrlUtils;
import com.dh.hhreader.view.page.PageLoader;
import com.dh.hhreader.view.page.PageMode;
import com.dh.hhreader.view.page.PageStyle;
import com.dh.hhreader.view.page.PageView;
import com.dh.hhreader.view.page.TextPage;
import com.dh.mysharelib.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import xyz.tongxiao.txsc.R;

/**
 * 阅读界面
 */

public class ReadActivity extends BaseMVPActivity implements ReadContract.View {

    /**
     * The page surface that draws the text. Its PageLoader, created in initView, does all paging,
     * chapter jumps and styling for this screen.
     */
    @BindView(R.id.read_pv_page)
    PageView mPvPage;
    @BindView(R.id.tv_book_name)
    TextView mTvName;

    /**
     * Bottom half of the reading menu. It is shown and hidden together with mAblTopMenu in
     * toggleMenu, and it is the view that applyNavBarMargin lifts off the screen edge.
     */
    @BindView(R.id.read_ll_bottom_menu)
    LinearLayout mLlBottomMenu;

    // 设置参数
    @BindView(R.id.read_setting_sb_brightness)
    SeekBar mSbBrightness;
    @BindView(R.id.read_setting_cb_brightness_auto)
    CheckBox mCbBrightnessAuto;
    /**
     * Font size slider. Steps of 10 from 0 to 100 map one to one onto the eleven sizes 13, 15, 18,
     * 19, 20, 21, 22, 23, 24, 26 and 30 dp.
     */
    @BindView(R.id.read_setting_sb_font)
    SeekBar mSbFont;
    @BindView(R.id.tv_choose_font)
    TextView mTvFont;
    @BindView(R.id.read_setting_rg_page_mode)
    RadioGroup mRgPageMode;
    @BindView(R.id.read_setting_rb_simulation)
    RadioButton mRbSimulation;
    @BindView(R.id.read_setting_rb_slide)
    RadioButton mRbSlide;
    @BindView(R.id.read_tv_page_tip)
    TextView mTvPageTip;

    @BindView(R.id.view_bg_white)
    View mViewBgWhite;
    @BindView(R.id.view_bg_yellow)
    View mViewBgYellow;
    @BindView(R.id.view_bg_green)
    View mViewBgGreen;
    @BindView(R.id.view_bg_night)
    View mViewBgNight;
    /**
     * Catalogue list inside the start drawer. Item positions are used directly as chapter indexes
     * when jumping.
     */
    @BindView(R.id.read_iv_category)
    ListView mLvCategory;
    /**
     * Start drawer holding the catalogue. It is locked closed in initView, so only the catalogue
     * button opens it, by code.
     */
    @BindView(R.id.read_dl_slide)
    DrawerLayout mDlSlide;
    @BindView(R.id.read_abl_top_menu)
    AppBarLayout mAblTopMenu;
    @BindView(R.id.tv_current_chapter)
    TextView mTvCurrentChapter;
    /**
     * Chapter jump slider. Its max is set to the chapter count minus one when the chapter list
     * arrives, so progress equals a chapter index.
     */
    @BindView(R.id.read_setting_chapter_skip)
    SeekBar mSbChapterSkip;
    @BindView(R.id.tv_book_author)
    TextView mTvAuthor;
    @BindView(R.id.tv_book_status)
    TextView mTvStatus;

    @BindView(R.id.layout_skip_chapter)
    View mLayoutSkipChapter;
    @BindView(R.id.layout_font)
    View mLayoutFont;
    @BindView(R.id.layout_light)
    View mLayoutLight;
    @BindView(R.id.iv_skip_chapter)
    ImageView mIvSkipChapter;
    @BindView(R.id.iv_light)
    ImageView mIvLight;
    @BindView(R.id.iv_font)
    ImageView mIvFont;
    @BindView(R.id.iv_cover)
    ImageView mIvCover;
    @BindView(R.id.iv_read_daoxu)
    ImageView mIvDaoxu;

    @BindView(R.id.layout_swipe_header)
    View mViewLayoutSwipeHeader;
    @BindView(R.id.layout_swipe_list)
    View mViewLayoutSwipeList;
    @BindView(R.id.view_line_header)
    View mViewLineHeader;
    /**
     * Built from mPvPage in initView and set back to null in onDestroy. onDestroy uses that null
     * to know whether setup ever ran.
     */
    private PageLoader pageLoader;
    /**
     * The four menu slide animations are loaded lazily by loadAnimations on the first toggleMenu
     * call.
     */
    private Animation slideTopInAnim;
    private Animation slideTopOutAnim;
    private Animation slideBottomInAnim;
    private Animation slideBottomOutAnim;

    /**
     * Singleton holding the persisted reading preferences. They are read once in initData into the
     * fields below.
     */
    private ReadSettings readSettings;
    // 目录列表
    private ReadCatalogAdapter catalogAdapter;

    /**
     * Selected typeface key, one of "system", "fontSYST" or "fontSYHT". An empty stored value is
     * replaced by "system".
     */
    private String fontKey;
    /**
     * Text size in pixels. It is always compared against DisplayUtil.dp2px results, so it only
     * matches a ladder step when it was produced by that same conversion.
     */
    private int fontSize;
    // 书籍id
    private String bookId;
    /**
     * Book being read. It comes from the Intent, or from saved state when the activity is
     * recreated.
     */
    private CollBookBean collBook;
    private boolean brightnessAuto;
    private PageMode pageMode;
    private PageStyle pageStyle;
    /**
     * Dim screen wake lock, created in initView. It keeps the screen on only between onResume and
     * onPause.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Settings URIs that the brightness observer listens to; onChange tells the three cases apart
     * by comparing the incoming URI with these fields.
     */
    private final Uri brightnessModeUri =
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
    private final Uri brightnessUri =
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
    private final Uri autoBrightnessUri =
            Settings.System.getUriFor("screen_auto_brightness_adj");

    /**
     * Created on the main thread during construction, so both messages run on the UI thread.
     * Message 1 scrolls the catalogue to the loader's current chapter, and message 2 reopens the
     * current chapter. onDestroy removes both, so neither runs after the loader is closed.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mLvCategory.setSelection(pageLoader.getChapterIndex());
                    break;
                case 2:
                    // The false argument is passed through to PageLoader.openChapter unchanged;
                    // its meaning lives in PageLoader.
                    pageLoader.openChapter(false);
                    break;
            }
        }
    };

    // 注册广播监听电池和时间信息
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery change broadcasts are sticky, so one arrives right after registration and
            // the page footer gets a level at once. EXTRA_LEVEL falls back to 0 when it is absent.
            // TIME_TICK arrives each minute to refresh the clock.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                pageLoader.updateBattery(level);
            } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                pageLoader.updateTime();
            }
        }
    };

    /**
     * Runs on a main-thread Handler. It reacts only to changes made by other apps or the system,
     * and applies them to this window according to the current brightness mode.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Older platforms call only this one-argument form. It is forwarded with a null URI,
            // which matches none of the three fields and lands in the final log branch.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // When a change is not caused by this observer, a brightness value changed in manual
            // mode is copied into the window, while an auto adjustment changed in auto mode
            // reapplies automatic brightness. A change of mode alone is only logged.
            if (!selfChange) {
                if (brightnessModeUri.equals(uri)) {
                    Log.d("ReadActivity", "亮度模式改变");
                } else if (brightnessUri.equals(uri)
                        && !BrightnessUtils.isAutoBrightness(ReadActivity.this)) {
                    Log.d("ReadActivity", "亮度模式为手动模式 值改变");
                    BrightnessUtils.setBrightness(ReadActivity.this,
                            BrightnessUtils.getScreenBrightness(ReadActivity.this));
                } else if (autoBrightnessUri.equals(uri)
                        && BrightnessUtils.isAutoBrightness(ReadActivity.this)) {
                    Log.d("ReadActivity", "亮度模式为自动模式 值改变");
                    BrightnessUtils.applyAutoBrightness(ReadActivity.this);
                } else {
                    Log.d("ReadActivity", "亮度调整 其他");
                }
            }
        }
    };

    /**
     * True once the book is on the shelf. It decides the catalogue source, whether chapters are
     * stored in the database, whether reading progress is saved in onPause and whether leaving
     * asks to add the book.
     */
    private boolean isCollected = false;
    private boolean isFullscreen = false;
    private boolean isNavBarHidden = false;
    /**
     * Guards the observer so that onStart and onStop each register or unregister it only once.
     */
    private boolean isObserverRegistered = false;
    /**
     * Flipped by the reverse button. It only chooses which end of the catalogue to scroll to; the
     * list order itself is not changed.
     */
    private boolean isChapterOrderReversed = false;
    /**
     * Chapter to open once the list arrives. It is read only from the Intent extra "position", and
     * -1 means none. It is not reset, so each later list load jumps there again.
     */
    private int startPosition = -1;

    @Override
    protected BasePresenter createPresenter() {
        return newPresenter();
    }

    /**
     * Launches the reader for a book. The chapter list is cleared first, on the caller's own bean,
     * so the serialized Intent extra carries the book without chapters. The chapters are then
     * fetched again by the presenter.
     */
    public static void startReadActivity(Context context, CollBookBean collBook
            , boolean isCollected) {
        if (collBook.getBookChapters() != null) {
            collBook.getBookChapters().clear();
        }
        context.startActivity(new Intent(context, ReadActivity.class)
                .putExtra("extra_is_collected", isCollected)
                .putExtra("extra_coll_book", collBook));
    }

    /**
     * Same launch as startReadActivity, plus the "position" extra, which becomes startPosition.
     * That extra makes initView use loadCategoryAtPosition and makes the list callbacks jump to
     * that chapter.
     */
    public static void startReadActivityAtPosition(Context context, CollBookBean
            collBook, boolean isCollected, int position) {
        if (collBook.getBookChapters() != null) {
            collBook.getBookChapters().clear();
        }
        context.startActivity(new Intent(context, ReadActivity.class)
                .putExtra("extra_is_collected", isCollected)
                .putExtra("extra_coll_book", collBook)
                .putExtra("position", position));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_read;
    }

    /**
     * Presenter factory called by createPresenter. The callbacks cast mPresenter to ReadPresenter,
     * so an override must return a ReadPresenter or a subclass of it.
     */
    protected ReadPresenter newPresenter() {
        return new ReadPresenter();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Values saved in onSaveInstanceState win over the Intent, so a recreated screen keeps the
        // collected flag set while reading instead of the value it was launched with.
        collBook = (CollBookBean) getIntent().getSerializableExtra("extra_coll_book");
        isCollected = getIntent().getBooleanExtra("extra_is_collected", false);
        if (savedInstanceState != null) {
            collBook = (CollBookBean) savedInstanceState.getSerializable("extra_coll_book");
            isCollected = savedInstanceState.getBoolean("extra_is_collected");
        }
        // 解析完成仍为null，关闭页面
        if (collBook == null) {
            finish();
        } else {
            // The settings are only read here; changes made later through the sliders and checkbox
            // are written to ReadSettings by their listeners.
            readSettings = ReadSettings.getInstance();
            isFullscreen = readSettings.isFullscreen();
            isNavBarHidden = readSettings.isNavBarHidden();
            startPosition = getIntent().getIntExtra("position", -1);
            brightnessAuto = readSettings.isBrightnessAuto();
            fontSize = readSettings.getTextSize();
            fontKey = readSettings.getFontType();
            if (TextUtils.isEmpty(fontKey)) {
                fontKey = "system";
            }
            pageMode = readSettings.getPageMode();
            pageStyle = readSettings.getPageStyle();

            // Matches the stored pixel size to a ladder step to place the font slider. An
            // unmatched size falls back to step 20 and 18 dp. For example, a stored size equal to
            // dp2px(22) sets progress 60.
            if (fontSize == DisplayUtil.dp2px(mContext, 13)) {
                mSbFont.setProgress(0);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 15)) {
                mSbFont.setProgress(10);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 18)) {
                mSbFont.setProgress(20);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 19)) {
                mSbFont.setProgress(30);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 20)) {
                mSbFont.setProgress(40);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 21)) {
                mSbFont.setProgress(50);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 22)) {
                mSbFont.setProgress(60);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 23)) {
                mSbFont.setProgress(70);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 24)) {
                mSbFont.setProgress(80);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 26)) {
                mSbFont.setProgress(90);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 30)) {
                mSbFont.setProgress(100);
            } else {
                mSbFont.setProgress(20);
                fontSize = DisplayUtil.dp2px(mContext, 18);
            }

            setStatusBarVisible(false);

            // 首次阅读时默认使用系统亮度
            if (readSettings.isFirstRead()) {
                // On first launch the window brightness is set from the current system brightness,
                // automatic mode is stored as on, and the first-read flag is cleared, so this
                // branch runs once per install's settings.
                mCbBrightnessAuto.setChecked(true);
                BrightnessUtils.setBrightness(this, BrightnessUtils.getScreenBrightness(this));

                ReadSettings.getInstance().setBrightnessAuto(true);
                ReadSettings.getInstance().setFirstRead(false);
            } else {
                mCbBrightnessAuto.setChecked(brightnessAuto);
            }

            // Only SIMULATION and SLIDE have radio buttons; any other stored mode leaves both
            // unchecked.
            updatePageModeRadio();
            bookId = collBook.get_id();
        }
    }

    private void updatePageModeRadio() {
        switch (pageMode) {
            case SIMULATION:
                mRbSimulation.setChecked(true);
                break;
            case SLIDE:
                mRbSlide.setChecked(true);
                break;
        }
    }

    /**
     * The toolbar's navigation arrow goes through handleBackNavigation rather than onBackPressed.
     */
    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);
        // 设置点击返回按钮事件处理
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackNavigation();
            }
        });
    }

    /**
     * 处理图标返回的事件处理
     */
    public void handleBackNavigation() {
        // Unlike onBackPressed, this closes the menu or drawer and then carries on to the shelf
        // prompt or finish in the same call. When the nav bar setting is hidden, a visible menu is
        // left as it is.
        if (mAblTopMenu.getVisibility() == View.VISIBLE) {
            if (!ReadSettings.getInstance().isNavBarHidden()) {
                toggleMenu(true);
            }
        } else if (mDlSlide.isDrawerOpen(Gravity.START)) {
            mDlSlide.closeDrawer(Gravity.START);
        }

        // The shelf prompt is shown only for a book that is not collected and has at least one
        // loaded chapter. Here getBookChapters is called without a null check, so it must be
        // non-null at this point.
        if (!isCollected && !(collBook.getBookChapters().isEmpty())) {
            showAddToShelfDialog();
        } else {
            finishWithResult();
        }
    }

    /**
     * 显示询问加入书架提示对话框
     */
    private void showAddToShelfDialog() {
        // Left button: leave without saving. Right button: stamp the read time, save the book,
        // post AddBookShelfEvent with its id on EventBus, then leave. In both cases the activity
        // finishes through finishWithResult.
        DialogUtils.showDialog(this, "加入书架", "喜欢本书就加入书架吧",
                "取消", "确定",
                // 手动关闭不加入书架
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finishWithResult();
                    }
                },
                // 加入书架
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Set before finishWithResult so that the returned Intent reports the book
                        // as collected.
                        isCollected = true;
                        // Read time uses the pattern yyyy-MM-dd'T'HH:mm:ss, for example
                        // 2020-01-02T03:04:05 style text in local time from DateUtils.formatTime.
                        collBook.setReadTime(DateUtils.formatTime(
                                System.currentTimeMillis(),
                                "yyyy-MM-dd'T'HH:mm:ss"));

                        BookRepository.getInstance().saveCollBook(collBook);
                        // 发送加入书架的事件
                        AddBookShelfEvent event = new AddBookShelfEvent();
                        event.setBookId(collBook.get_id());
                        EventBus.getDefault().post(event);
                        finishWithResult();
                    }
                });
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void initView() {
        // Header texts and the rounded cover (3 dp corners, default_mask while loading) come
        // straight from the book bean.
        mTvCurrentChapter.setText(collBook.getCurrentChapterName());
        mTvName.setText(collBook.getTitle());
        mTvAuthor.setText(collBook.getAuthor());
        mTvStatus.setText(collBook.getBookStatus());
        ImageLoader.loadRoundImage(mContext, UrlUtils.getImageUrl(collBook.getCover()), mIvCover,
                DisplayUtil.dp2px(mContext, 3), R.mipmap.default_mask);

        // API 11 到 17 使用软件层绘制
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPvPage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Everything below uses this loader, so it must be created before the font, style,
        // listeners and catalogue request.
        pageLoader = mPvPage.getPageLoader(collBook);

        // Locked closed so a swipe on the page turns pages instead of pulling out the catalogue.
        mDlSlide.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDlSlide.setFocusableInTouchMode(false);

        // The stored key picks the typeface. When a downloaded font file is missing, the default
        // typeface is used but the label still names the chosen font. An unknown key sets no
        // typeface and leaves the label as it is.
        if ("system".equals(fontKey)) {
            pageLoader.setTypeface(Typeface.DEFAULT);
            mTvFont.setText("系统字体>");
        } else if ("fontSYST".equals(fontKey)) {
            if (FontFiles.exists("txscfontSYST")) {
                Typeface typeface = Typeface.createFromFile(FontFiles.getPath("txscfontSYST"));
                pageLoader.setTypeface(typeface);
            } else {
                pageLoader.setTypeface(Typeface.DEFAULT);
            }
            mTvFont.setText("思源宋体>");
        } else if ("fontSYHT".equals(fontKey)) {
            if (FontFiles.exists("txscfontSYHT")) {
                Typeface typeface = Typeface.createFromFile(FontFiles.getPath("txscfontSYHT"));
                pageLoader.setTypeface(typeface);
            } else {
                pageLoader.setTypeface(Typeface.DEFAULT);
            }
            mTvFont.setText("思源黑体>");
        }
        // Size and style are pushed to the loader before the catalogue and listeners exist; the
        // matching apply*Theme call recolours the menus to suit the page style.
        pageLoader.setTextSize(fontSize);
        pageLoader.setPageStyle(pageStyle);
        if (pageStyle == PageStyle.WHITE) {
            applyWhiteTheme();
        } else if (pageStyle == PageStyle.YELLOW) {
            applyYellowTheme();
        } else if (pageStyle == PageStyle.GREEN) {
            applyGreenTheme();
        } else if (pageStyle == PageStyle.NIGHT) {
            applyNightTheme();
        }
        // 初始化目录
        setupCatalog();

        // 注册广播
        IntentFilter batteryFilter = new IntentFilter();
        // One receiver handles both battery level and minute ticks; it is unregistered in
        // onDestroy.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(batteryReceiver, batteryFilter);

        // 初始化PowerManager
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but not held yet; onResume acquires it and onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "keep bright");

        applyStatusBarPadding();// 修改顶部菜单的 padding ，避免状态栏和菜单重叠
        applyNavBarMargin();// 修改底部菜单的 margin ，使其在底部导航栏之上

        // Listener callbacks from the loader keep the catalogue highlight, the chapter label and
        // the presenter's chapter loading in step with paging.
        pageLoader.setPageMode(pageMode);
        pageLoader.setPageListener(new PageLoader.PageListener() {
            // Highlights the chapter in the catalogue and shows its name. The name is set only
            // when the index is inside the book's chapter list, so an index past the end leaves
            // the old name showing.
            @Override
            public void onChapterChange(int chapterIndex) {
                catalogAdapter.setSelectedChapter(chapterIndex);
                // 设置当前章节
                if (collBook.getBookChapters() != null && collBook.getBookChapters().size() - 1 >= chapterIndex) {
                    mTvCurrentChapter.setText(collBook.getBookChapters().get(chapterIndex).getName());
                }
            }

            @Override
            public void onPageCountChanged(int pageCount) {
            }

            // Called when the loader needs chapter text. The presenter loads it for these pages
            // and answers through onChaptersLoaded or onChaptersLoadFailed. Message 1 then scrolls
            // the catalogue to the current chapter on a later main-loop pass.
            @Override
            public void onRequestChapters(List<TextPage> pages) {
                ((ReadPresenter) mPresenter).loadChapters(bookId, pages);
                // 定位目录到当前章节
                messageHandler.sendEmptyMessage(1);
                mTvPageTip.setVisibility(View.GONE);
            }

            @Override
            public void onCatalogLoaded(List<TextPage> pages) {
                // Each title is passed through DateUtils.convertText before the catalogue adapter
                // receives the list.
                for (TextPage page : pages) {
                    page.setTitle(DateUtils.convertText(page.getTitle(), mPvPage.getContext()));
                }
                // 设置目录
                catalogAdapter.setChapters(pages);
            }

            @Override
            public void onPageIndexChanged(int pageIndex) {
            }
        });

        // Touches on the page go through this listener before any paging happens.
        mPvPage.setTouchListener(new PageView.TouchListener() {
            @Override
            public boolean allowTouch() {
                // When the menu was open, the tap only closes it and no page is turned. System
                // bars are hidden on every touch either way.
                return !hideMenuIfVisible();
            }

            @Override
            public void onCenterClick() {
                // A tap in the middle of the page shows or hides the reading menu.
                toggleMenu(true);
            }

            @Override
            public void onPrePage() {
            }

            @Override
            public void onNextPage() {
            }

            @Override
            public void onCancel() {
            }
        });

        // Position is used as the chapter index, then the jump slider is moved to match, which
        // also updates the chapter label through the slider's listener.
        mLvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDlSlide.closeDrawer(Gravity.START);
                pageLoader.skipToChapter(position);
                mSbChapterSkip.setProgress(position);
            }
        });

        // While dragging, only the label follows the thumb. The actual jump happens when the
        // finger is released, so dragging across 300 chapters triggers a single load.
        mSbChapterSkip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 设置当前章节
                if (collBook.getBookChapters() != null && collBook.getBookChapters().size() - 1 >= progress) {
                    mTvCurrentChapter.setText(collBook.getBookChapters().get(progress).getName());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Highlights and jumps to the released position; the pageLoader null check keeps a
                // late release after onDestroy from failing.
                catalogAdapter.setSelectedChapter(seekBar.getProgress());
                if (pageLoader != null) {
                    pageLoader.skipToChapter(seekBar.getProgress());
                }
            }
        });

        // Any progress change turns automatic brightness off, then applies and stores the slider
        // value. This includes changes set by code, not only drags.
        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mCbBrightnessAuto.isChecked()) {
                    mCbBrightnessAuto.setChecked(false);
                }
                BrightnessUtils.setBrightness(ReadActivity.this, progress);
                ReadSettings.getInstance().setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Checking applies the current system brightness to the window. Unchecking applies the
        // slider value instead. The new state is stored in ReadSettings either way.
        mCbBrightnessAuto
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            BrightnessUtils.setBrightness(ReadActivity.this,
                                    BrightnessUtils.getScreenBrightness(ReadActivity.this));
                        } else {
                            BrightnessUtils.setBrightness(ReadActivity.this,
                                    mSbBrightness.getProgress());
                        }
                        ReadSettings.getInstance().setBrightnessAuto(isChecked);
                    }
                });

        // Only the release of the font slider counts. The progress is snapped to the nearest step
        // of ten and the matching size is applied; for example, a release at 37 falls in the
        // below-45 branch, giving 20 dp and progress 40.
        mSbFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // A negative progress and a progress under 5 both give the smallest size, 13 dp at
                // step 0. A progress of 105 or more matches no branch and changes nothing.
                if (progress < 0) {
                    fontSize = DisplayUtil.dp2px(mContext, 13);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(0);
                } else if (progress < 5) {
                    fontSize = DisplayUtil.dp2px(mContext, 13);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(0);
                } else if (progress < 15) {
                    fontSize = DisplayUtil.dp2px(mContext, 15);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(10);
                } else if (progress < 25) {
                    fontSize = DisplayUtil.dp2px(mContext, 18);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(20);
                } else if (progress < 35) {
                    fontSize = DisplayUtil.dp2px(mContext, 19);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(30);
                } else if (progress < 45) {
                    fontSize = DisplayUtil.dp2px(mContext, 20);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(40);
                } else if (progress < 55) {
                    fontSize = DisplayUtil.dp2px(mContext, 21);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(50);
                } else if (progress < 65) {
                    fontSize = DisplayUtil.dp2px(mContext, 22);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(60);
                } else if (progress < 75) {
                    fontSize = DisplayUtil.dp2px(mContext, 23);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(70);
                } else if (progress < 85) {
                    fontSize = DisplayUtil.dp2px(mContext, 24);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(80);
                } else if (progress < 95) {
                    fontSize = DisplayUtil.dp2px(mContext, 26);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(90);
                } else if (progress < 105) {
                    fontSize = DisplayUtil.dp2px(mContext, 30);
                    pageLoader.setTextSize(fontSize);
                    seekBar.setProgress(100);
                }
            }
        });

        // The selected radio button sets the page-turn mode on the loader right away.
        mRgPageMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This local shadows the pageMode field, so the field keeps the mode read in
                // initData.
                PageMode pageMode;
                switch (checkedId) {
                    case R.id.read_setting_rb_simulation:
                        pageMode = PageMode.SIMULATION;
                        break;
                    case R.id.read_setting_rb_slide:
                        pageMode = PageMode.SLIDE;
                        break;
                    // Any id other than the two buttons falls back to SLIDE.
                    default:
                        pageMode = PageMode.SLIDE;
                }
                pageLoader.setPageMode(pageMode);
            }
        });

        // The catalogue source is chosen in this order: a collected book uses
        // loadCollectedCategory, a launch with a position uses loadCategoryAtPosition, and
        // anything else uses loadCategory. The answer arrives through the list callbacks below.
        if (isCollected) {
            ((ReadPresenter) mPresenter).loadCollectedCategory(bookId);
        } else if (startPosition != -1) {
            ((ReadPresenter) mPresenter).loadCategoryAtPosition(bookId);
        } else {
            ((ReadPresenter) mPresenter).loadCategory(bookId);
        }
    }

    /**
     * From KitKat on, the top menu is padded by the status bar height so its contents sit below
     * the bar.
     */
    private void applyStatusBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAblTopMenu.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
        }
    }

    /**
     * 底部菜单增加 margin ，使它显示在导航栏之上
     */
    private void applyNavBarMargin() {
        // When the nav bar setting is hidden, the bottom margin equals the navigation bar height;
        // otherwise it is 0. It is reapplied from onActivityResult when that setting changes.
        if (ReadSettings.getInstance().isNavBarHidden()) {
            ViewGroup.MarginLayoutParams p =
                    (ViewGroup.MarginLayoutParams) mLlBottomMenu.getLayoutParams();
            p.bottomMargin = DisplayUtil.getNavigationBarHeight(this);
            mLlBottomMenu.setLayoutParams(p);
        } else {
            ViewGroup.MarginLayoutParams p =
                    (ViewGroup.MarginLayoutParams) mLlBottomMenu.getLayoutParams();
            p.bottomMargin = 0;
            mLlBottomMenu.setLayoutParams(p);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("ReadActivity", "onWindowFocusChanged: " + mAblTopMenu.getMeasuredHeight());
    }

    /**
     * The adapter gets the current page style so its colours match the page; the theme buttons
     * update it again on each change.
     */
    private void setupCatalog() {
        catalogAdapter = new ReadCatalogAdapter(mContext);
        mLvCategory.setAdapter(catalogAdapter);
        catalogAdapter.setPageStyle(pageStyle);
        mLvCategory.setFastScrollEnabled(true);
    }

    /**
     * Called from onStart. The isObserverRegistered flag makes repeated calls do nothing.
     */
    private void registerBrightnessObserver() {
        try {
            if (brightnessObserver != null) {
                if (!isObserverRegistered) {
                    final ContentResolver cr = getContentResolver();
                    // Any earlier registration is removed before the three URIs are registered
                    // without descendants, so the observer never receives each change twice.
                    cr.unregisterContentObserver(brightnessObserver);
                    cr.registerContentObserver(brightnessModeUri, false,
                            brightnessObserver);
                    cr.registerContentObserver(brightnessUri, false,
                            brightnessObserver);
                    cr.registerContentObserver(autoBrightnessUri, false,
                            brightnessObserver);
                    isObserverRegistered = true;
                }
            }
        } catch (Throwable e) {
            // Any Throwable during registration is logged and swallowed; the flag then stays
            // false.
            LogUtil.e("ReadActivity", "register mBrightObserver error! " + e);
        }
    }

    /**
     * Called from onStop, and only acts when the flag shows the observer is registered.
     */
    private void unregisterBrightnessObserver() {
        try {
            if (brightnessObserver != null) {
                if (isObserverRegistered) {
                    getContentResolver().unregisterContentObserver(brightnessObserver);
                    isObserverRegistered = false;
                }
            }
        } catch (Throwable e) {
            LogUtil.e("ReadActivity", "unregister BrightnessObserver error! " + e);
        }
    }

    /**
     * One ButterKnife handler serves every button of the reading menu; it branches on the view id.
     */
    @OnClick({
            R.id.iv_download, // 下载缓存
            R.id.iv_comment, // 评论
            R.id.layout_catalog, // 目录
            R.id.layout_bg_white, // 背景白色主题
            R.id.layout_bg_yellow, // 背景黄色主题
            R.id.layout_bg_green, // 背景绿色主题
            R.id.layout_bg_night, // 背景夜晚色主题
            R.id.iv_read_daoxu, // 目录倒序
            R.id.layout_skip_chapter_btn, // 跳章
            R.id.layout_light_btn, // 亮度
            R.id.layout_font_btn, // 字体
            R.id.iv_pre_chapter, // 上一章
            R.id.iv_next_chapter, // 下一章
            R.id.tv_choose_font, // 选择字体
            R.id.tv_font_plus, // 字体加大
            R.id.tv_font_reduce, // 字体缩小
            R.id.iv_refresh // 刷新页面
    })
    public void onClick(View view) {
        // Download checks run in order: with no network a toast is shown. On a non-WIFI network a
        // confirm dialog appears while the "download_setting" pref is still 0. Otherwise the
        // download starts at once.
        if (view.getId() == R.id.iv_download) {
            String networkType = NetworkUtil.getNetworkType(mContext);
            if (TextUtils.isEmpty(networkType)) {
                ToastUtil.show(mContext, "当前网络未连接");
            } else if (!"WIFI".equals(networkType)
                    && SpUtil.getInstance().getInt("download_setting") == 0) {
                DialogUtils.showConfirmDialog(
                        mContext,
                        "提示",
                        mContext.getString(R.string.s_cache_confirm_hint),
                        "取消", "缓存", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(
                                    MaterialDialog dialog,
                                    DialogAction which) {
                                dialog.dismiss();
                                // Confirming stores 1, so later downloads over mobile data start
                                // without asking.
                                SpUtil.getInstance().putInt(
                                        "download_setting", 1);
                                downloadBook();
                            }
                        });
            } else {
                downloadBook();
            }
        } else if (view.getId() == R.id.iv_comment) {
            if (collBook != null) {
                Intent intent = new Intent(ReadActivity.this, CommentActivity.class);
                // Integer.valueOf requires the book id to be a decimal integer string; otherwise
                // it throws NumberFormatException.
                intent.putExtra("bookId", Integer.valueOf(collBook.get_id()));
                intent.putExtra("bookName", collBook.getTitle());
                intent.putExtra("cover", collBook.getCover());
                intent.putExtra("author", collBook.getAuthor());
                ReadActivity.this.startActivity(intent);
            }
        } else if (view.getId() == R.id.layout_catalog) {
            // The catalogue is scrolled to the current chapter only when it has entries; then the
            // menu is hidden before the drawer opens.
            if (catalogAdapter.getCount() > 0) {
                mLvCategory.setSelection(pageLoader.getChapterIndex());
            }
            toggleMenu(true);
            mDlSlide.openDrawer(Gravity.START);
        } else if (view.getId() == R.id.layout_bg_white) {
            // Each theme button recolours the menus, then stores the style in pageStyle and pushes
            // it to both the loader and the catalogue adapter.
            applyWhiteTheme();
            pageStyle = PageStyle.WHITE;
            pageLoader.setPageStyle(pageStyle);
            catalogAdapter.setPageStyle(pageStyle);
        } else if (view.getId() == R.id.layout_bg_yellow) {
            applyYellowTheme();
            pageStyle = PageStyle.YELLOW;
            pageLoader.setPageStyle(pageStyle);
            catalogAdapter.setPageStyle(pageStyle);
        } else if (view.getId() == R.id.layout_bg_green) {
            applyGreenTheme();
            pageStyle = PageStyle.GREEN;
            pageLoader.setPageStyle(pageStyle);
            catalogAdapter.setPageStyle(pageStyle);
        } else if (view.getId() == R.id.layout_bg_night) {
            applyNightTheme();
            pageStyle = PageStyle.NIGHT;
            pageLoader.setPageStyle(pageStyle);
            catalogAdapter.setPageStyle(pageStyle);
        } else if (view.getId() == R.id.iv_read_daoxu) {
            // Flips the reverse flag. When it becomes set, the catalogue scrolls to the far end;
            // when cleared, it goes back to the first entry.
            isChapterOrderReversed = !isChapterOrderReversed;
            if (isChapterOrderReversed) {
                mLvCategory.setSelection(collBook.getBookChapters().size());
            } else {
                mLvCategory.setSelection(0);
            }
        } else if (view.getId() == R.id.layout_skip_chapter_btn) {
            // The three setting panels are mutually exclusive: one is shown, the other two are
            // hidden, and the icons switch to match.
            ViewUtil.show(mLayoutSkipChapter);
            ViewUtil.hide(mLayoutFont, mLayoutLight);

            // 改图标
            mIvSkipChapter.setImageResource(R.mipmap.read_chapter_skip_select);
            mIvLight.setImageResource(R.mipmap.read_light_normal);
            mIvFont.setImageResource(R.mipmap.read_font_normal);
        } else if (view.getId() == R.id.layout_light_btn) {
            ViewUtil.show(mLayoutLight);
            ViewUtil.hide(mLayoutFont, mLayoutSkipChapter);

            // 改图标
            mIvSkipChapter.setImageResource(R.mipmap.read_chapter_skip_normal);
            mIvLight.setImageResource(R.mipmap.read_light_select);
            mIvFont.setImageResource(R.mipmap.read_font_normal);
        } else if (view.getId() == R.id.layout_font_btn) {
            ViewUtil.show(mLayoutFont);
            ViewUtil.hide(mLayoutSkipChapter, mLayoutLight);

            // 改图标
            mIvSkipChapter.setImageResource(R.mipmap.read_chapter_skip_normal);
            mIvLight.setImageResource(R.mipmap.read_light_normal);
            mIvFont.setImageResource(R.mipmap.read_font_select);
        } else if (view.getId() == R.id.iv_pre_chapter) {
            // After stepping a chapter, the jump slider is set to the loader's new index so both
            // controls agree.
            if (pageLoader != null) {
                pageLoader.skipPreChapter();
                mSbChapterSkip.setProgress(pageLoader.getChapterIndex());
            }
        } else if (view.getId() == R.id.iv_next_chapter) {
            if (pageLoader != null) {
                pageLoader.skipNextChapter();
                mSbChapterSkip.setProgress(pageLoader.getChapterIndex());
            }
        } else if (view.getId() == R.id.tv_choose_font) {
            // The dialog reports a font key. The matching typeface is built from its file and
            // given to changeTypeface together with that key. A key other than the three known
            // ones changes nothing.
            FontChooseDialog dialog = new FontChooseDialog(mContext);
            dialog.setCallback(new Callback<String>() {
                @Override
                public void onResult(String key) {
                    if ("system".equals(key)) {
                        pageLoader.changeTypeface(Typeface.DEFAULT, "system");
                        mTvFont.setText("系统字体>");
                    } else if ("fontSYST".equals(key)) {
                        Typeface typeface = Typeface.
                                createFromFile(FontFiles.getPath("txscfontSYST"));
                        pageLoader.changeTypeface(typeface, "fontSYST");
                        mTvFont.setText("思源宋体>");
                    } else if ("fontSYHT".equals(key)) {
                        Typeface typeface = Typeface.
                                createFromFile(FontFiles.getPath("txscfontSYHT"));
                        pageLoader.changeTypeface(typeface, "fontSYHT");
                        mTvFont.setText("思源黑体>");
                    }
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.tv_font_plus) {
            // Moves up one step of the size ladder and the slider. For example, 20 dp becomes 21
            // dp with progress 50. At 30 dp it returns early, and a size not on the ladder is
            // reapplied unchanged.
            if (fontSize == DisplayUtil.dp2px(mContext, 13)) {
                fontSize = DisplayUtil.dp2px(mContext, 15);
                mSbFont.setProgress(10);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 15)) {
                fontSize = DisplayUtil.dp2px(mContext, 18);
                mSbFont.setProgress(20);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 18)) {
                fontSize = DisplayUtil.dp2px(mContext, 19);
                mSbFont.setProgress(30);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 19)) {
                fontSize = DisplayUtil.dp2px(mContext, 20);
                mSbFont.setProgress(40);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 20)) {
                fontSize = DisplayUtil.dp2px(mContext, 21);
                mSbFont.setProgress(50);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 21)) {
                fontSize = DisplayUtil.dp2px(mContext, 22);
                mSbFont.setProgress(60);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 22)) {
                fontSize = DisplayUtil.dp2px(mContext, 23);
                mSbFont.setProgress(70);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 23)) {
                fontSize = DisplayUtil.dp2px(mContext, 24);
                mSbFont.setProgress(80);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 24)) {
                fontSize = DisplayUtil.dp2px(mContext, 26);
                mSbFont.setProgress(90);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 26)) {
                fontSize = DisplayUtil.dp2px(mContext, 30);
                mSbFont.setProgress(100);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 30)) {
                return;
            }
            pageLoader.setTextSize(fontSize);
        } else if (view.getId() == R.id.tv_font_reduce) {
            // Moves down one step of the ladder; at 13 dp it returns without touching the loader.
            // For example, 26 dp becomes 24 dp with progress 80.
            if (fontSize == DisplayUtil.dp2px(mContext, 13)) {
                return;
            } else if (fontSize == DisplayUtil.dp2px(mContext, 15)) {
                fontSize = DisplayUtil.dp2px(mContext, 13);
                mSbFont.setProgress(0);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 18)) {
                fontSize = DisplayUtil.dp2px(mContext, 15);
                mSbFont.setProgress(10);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 19)) {
                fontSize = DisplayUtil.dp2px(mContext, 18);
                mSbFont.setProgress(20);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 20)) {
                fontSize = DisplayUtil.dp2px(mContext, 19);
                mSbFont.setProgress(30);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 21)) {
                fontSize = DisplayUtil.dp2px(mContext, 20);
                mSbFont.setProgress(40);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 22)) {
                fontSize = DisplayUtil.dp2px(mContext, 21);
                mSbFont.setProgress(50);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 23)) {
                fontSize = DisplayUtil.dp2px(mContext, 22);
                mSbFont.setProgress(60);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 24)) {
                fontSize = DisplayUtil.dp2px(mContext, 23);
                mSbFont.setProgress(70);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 26)) {
                fontSize = DisplayUtil.dp2px(mContext, 24);
                mSbFont.setProgress(80);
            } else if (fontSize == DisplayUtil.dp2px(mContext, 30)) {
                fontSize = DisplayUtil.dp2px(mContext, 26);
                mSbFont.setProgress(90);
            }
            pageLoader.setTextSize(fontSize);
        } else if (view.getId() == R.id.iv_refresh) {
            // Refresh acts only when the loader has a current page. It reloads that chapter by its
            // link and title through the presenter.
            final TextPage page = pageLoader.getCurrentTextPage();
            if (page != null) {
                // The loading dialog shown here is closed by onChapterRefreshed or by
                // onChapterRefreshFailed.
                LoadingDialogUtil.show(mContext);
                ((ReadPresenter) mPresenter).refreshChapter(bookId, page.getLink(), page.getTitle());
            }
        }
    }

    /**
     * Night colours: dark menu backgrounds, night variants of the three light swatches with the
     * night swatch marked selected, and night drawables for all three sliders.
     */
    private void applyNightTheme() {
        mAblTopMenu.setBackgroundColor(Color.parseColor("#1B1C20"));
        mLlBottomMenu.setBackgroundColor(Color.parseColor("#181818"));

        mViewBgWhite.setBackgroundResource(R.drawable.sp_read_bg_white_in_night);
        mViewBgYellow.setBackgroundResource(R.drawable.sp_read_bg_yellow_in_night);
        mViewBgGreen.setBackgroundResource(R.drawable.sp_read_bg_green_in_night);
        mViewBgNight.setBackgroundResource(R.mipmap.read_bg_night_select);

        mSbBrightness.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_night));
        mSbBrightness.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_night));

        mSbChapterSkip.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_night));
        mSbChapterSkip.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_night));

        mTvName.setTextColor(Color.parseColor("#6F7174"));
        mTvAuthor.setTextColor(Color.parseColor("#5F6163"));
        mTvStatus.setTextColor(Color.parseColor("#5F6163"));

        mIvDaoxu.setImageResource(R.mipmap.read_daoxu_night);

        mViewLayoutSwipeHeader.setBackgroundColor(Color.parseColor("#181818"));
        mViewLayoutSwipeList.setBackgroundColor(Color.parseColor("#1B1C20"));
        mViewLineHeader.setBackgroundColor(Color.parseColor("#2B2E2D"));

        mSbFont.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_font_night));
        mSbFont.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_night));
    }

    /**
     * Each light theme marks its own swatch as selected, resets the others, and restores the
     * default slider drawables left behind by night mode.
     */
    private void applyGreenTheme() {
        mAblTopMenu.setBackgroundColor(Color.parseColor("#C7ECCD"));
        mLlBottomMenu.setBackgroundColor(Color.parseColor("#C9EECF"));

        mViewBgWhite.setBackgroundResource(R.drawable.sp_read_bg_white);
        mViewBgYellow.setBackgroundResource(R.drawable.sp_read_bg_yellow);
        mViewBgGreen.setBackgroundResource(R.drawable.sp_read_bg_green_select);
        mViewBgNight.setBackgroundResource(R.mipmap.read_bg_night);

        applyDefaultSeekBarStyle();

        mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.nb_text_default));
        mTvAuthor.setTextColor(Color.parseColor("#95B499"));
        mTvStatus.setTextColor(Color.parseColor("#95B499"));

        mIvDaoxu.setImageResource(R.mipmap.read_daoxu_green);

        mViewLayoutSwipeHeader.setBackgroundColor(Color.parseColor("#C0ECC6"));
        mViewLayoutSwipeList.setBackgroundColor(Color.parseColor("#C7ECCD"));
        mViewLineHeader.setBackgroundColor(Color.parseColor("#B7DFBC"));
    }

    /**
     * Restores the non-night progress and thumb drawables on all three sliders.
     */
    private void applyDefaultSeekBarStyle() {
        mSbBrightness.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg1));
        mSbBrightness.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));

        mSbChapterSkip.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg1));
        mSbChapterSkip.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));

        mSbFont.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_font));
        mSbFont.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
    }

    private void applyYellowTheme() {
        mAblTopMenu.setBackgroundColor(Color.parseColor("#F8EFDD"));
        mLlBottomMenu.setBackgroundColor(Color.parseColor("#F9F5E4"));

        mViewBgWhite.setBackgroundResource(R.drawable.sp_read_bg_white);
        mViewBgYellow.setBackgroundResource(R.drawable.sp_read_bg_yellow_select);
        mViewBgGreen.setBackgroundResource(R.drawable.sp_read_bg_green);
        mViewBgNight.setBackgroundResource(R.mipmap.read_bg_night);

        applyDefaultSeekBarStyle();

        mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.nb_text_default));
        mTvAuthor.setTextColor(Color.parseColor("#A69E8D"));
        mTvStatus.setTextColor(Color.parseColor("#A69E8D"));

        mIvDaoxu.setImageResource(R.mipmap.read_daoxu_yellow);

        mViewLayoutSwipeHeader.setBackgroundColor(Color.parseColor("#F7EEDC"));
        mViewLayoutSwipeList.setBackgroundColor(Color.parseColor("#F8EFDD"));
        mViewLineHeader.setBackgroundColor(Color.parseColor("#E5E5E5"));
    }

    /**
     * The white theme uses near-white menus, grey author and status text, and the plain reverse
     * icon.
     */
    private void applyWhiteTheme() {
        mAblTopMenu.setBackgroundColor(Color.parseColor("#fbfbfb"));
        mLlBottomMenu.setBackgroundColor(Color.parseColor("#fcfcfe"));

        mViewBgWhite.setBackgroundResource(R.drawable.sp_read_bg_white_select);
        mViewBgYellow.setBackgroundResource(R.drawable.sp_read_bg_yellow);
        mViewBgGreen.setBackgroundResource(R.drawable.sp_read_bg_green);
        mViewBgNight.setBackgroundResource(R.mipmap.read_bg_night);

        applyDefaultSeekBarStyle();

        mTvName.setTextColor(ContextCompat.getColor(mContext, R.color.nb_text_default));
        mTvAuthor.setTextColor(Color.parseColor("#BBBBBB"));
        mTvStatus.setTextColor(Color.parseColor("#BBBBBB"));

        mIvDaoxu.setImageResource(R.mipmap.read_daoxu);

        mViewLayoutSwipeHeader.setBackgroundColor(Color.parseColor("#FBFBFB"));
        mViewLayoutSwipeList.setBackgroundColor(Color.parseColor("#F8F8FA"));
        mViewLineHeader.setBackgroundColor(Color.parseColor("#E5E5E5"));
    }

    /**
     * Called directly or after the mobile data confirm in onClick.
     */
    private void downloadBook() {
        // A book not yet on the shelf is added before downloading. isCollected becomes true only
        // later, in onBookCollected, once the book is saved.
        if (!isCollected) {
            ((ReadPresenter) mPresenter).addToBookShelf(collBook);
        }
        // The download screen opens at once, without waiting for the shelf save to finish.
        DownloadActivity.start(mContext, collBook);
    }

    /**
     * Returns true when the menu was open and has just been closed; allowTouch uses this to
     * swallow that tap.
     */
    private boolean hideMenuIfVisible() {
        hideSystemBars();
        if (mAblTopMenu.getVisibility() == View.VISIBLE) {
            toggleMenu(true);
            return true;
        }
        return false;
    }

    /**
     * The status bar is always hidden; the navigation bar is hidden only when the cached
     * isNavBarHidden setting is on.
     */
    private void hideSystemBars() {
        SystemUiUtils.hideStatusBar(this);
        if (isNavBarHidden) {
            SystemUiUtils.hideNavBar(this);
        }
    }

    /**
     * The hideStatusBar argument is not read. Visibility of mAblTopMenu alone decides the
     * direction. The window is made fullscreen while the menu is hidden, and forced out of
     * fullscreen while it is shown.
     */
    private void toggleMenu(boolean hideStatusBar) {
        loadAnimations();

        if (mAblTopMenu.getVisibility() == View.VISIBLE) {
            mAblTopMenu.startAnimation(slideTopOutAnim);
            mLlBottomMenu.startAnimation(slideBottomOutAnim);

            // The slide-out animation is started before the views become GONE, and runs on them as
            // they leave.
            mAblTopMenu.setVisibility(View.GONE);
            mLlBottomMenu.setVisibility(View.GONE);

            mTvPageTip.setVisibility(View.GONE);
            setFullscreenFlag(true);
            setForceNotFullscreenFlag(false);
        } else {
            // For the slide-in, views are made VISIBLE before the animation starts so they are
            // drawn while sliding.
            mAblTopMenu.setVisibility(View.VISIBLE);
            mLlBottomMenu.setVisibility(View.VISIBLE);

            mAblTopMenu.startAnimation(slideTopInAnim);
            mLlBottomMenu.startAnimation(slideBottomInAnim);

            setFullscreenFlag(false);
            setForceNotFullscreenFlag(true);
        }
    }

    /**
     * Reads, changes and writes back the window attributes, adding or removing
     * FLAG_FORCE_NOT_FULLSCREEN, then clears FLAG_LAYOUT_NO_LIMITS.
     */
    private void setForceNotFullscreenFlag(boolean on) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (on) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        } else {
            layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        }
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Same read-modify-write pattern for FLAG_FULLSCREEN; toggleMenu always sets it opposite to
     * the force-not-fullscreen flag.
     */
    private void setFullscreenFlag(boolean on) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (on) {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Loaded once; the null check on the first animation stands for all four.
     */
    private void loadAnimations() {
        if (slideTopInAnim == null) {
            slideTopInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
            slideTopOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_top_out);

            slideBottomInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
            slideBottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);

            // Only the two slide-out animations are set to 200 ms; the slide-ins keep their
            // resource duration.
            slideTopOutAnim.setDuration(200L);
            slideBottomOutAnim.setDuration(200L);
        }
    }

    @Override
    public void onTextUpdate(String title, String content) {
    }

    /**
     * Stores the fresh list on the loader's book and refreshes the loader. The jump slider is then
     * sized so its max is the last index; for example, 120 chapters give a max of 119.
     */
    @Override
    public void onChapterListLoaded(List<BookChapterBean> chapters) {
        pageLoader.getCollBook().setBookChapters(chapters);
        pageLoader.getCollBook().setChaptersCount(chapters.size());
        pageLoader.refreshChapterList();
        // For an empty list this gives a max of -1, which is the case onChapterListLoadError
        // passes in.
        mSbChapterSkip.setMax(chapters.size() - 1);
        mSbChapterSkip.setProgress(pageLoader.getChapterIndex());
        // Only a collected book has its chapters written to the database.
        if (isCollected) {
            // 存储章节到数据库
            BookRepository.getInstance().saveBookChapters(chapters);
        }

        // The slider progress is set before this jump, so it shows the previous index until
        // onChapterChange updates the catalogue.
        if (startPosition != -1) {
            pageLoader.skipToChapter(startPosition);
        }
    }

    @Override
    public void onChapterListLoadError(int statusCode, String statusText) {
        ToastUtil.show(mContext, statusText);
        // After the toast, the error is handled as an empty chapter list, so the loader and slider
        // are reset to no chapters.
        onChapterListLoaded(new ArrayList<BookChapterBean>());
    }

    @Override
    public void onChaptersLoaded() {
        // Only while the chapter is loading is it reopened. This goes through message 2, so
        // it runs on a later pass of the main loop rather than inside this callback.
        if (pageLoader.getPageStatus() == PageLoader.STATUS_LOADING) {
            messageHandler.sendEmptyMessage(2);
        }
        // The catalogue is redrawn whether or not the chapter is reopened, so entries for newly
        // loaded chapters update.
        catalogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChaptersLoadFailed() {
        // A loading chapter is turned into the chapter error state. Any other status leaves the
        // page as it is.
        if (pageLoader.getPageStatus() == PageLoader.STATUS_LOADING) {
            pageLoader.chapterError();
        }
    }

    /**
     * Same steps as onChapterListLoaded for a cached list, except nothing is saved. The slider max
     * is guarded: 0 chapters give max 0, 50 give 49.
     */
    @Override
    public void onChapterListLoadedFromCache(List<BookChapterBean> chapterList) {
        pageLoader.getCollBook().setBookChapters(chapterList);
        pageLoader.getCollBook().
                setChaptersCount(chapterList.size());
        pageLoader.refreshChapterList();

        mSbChapterSkip.setMax(collBook.getChaptersCount() > 0 ? collBook.getChaptersCount() - 1 : 0);
        // Here the jump comes before setting the slider, so the progress already reflects
        // startPosition.
        if (startPosition != -1) {
            pageLoader.skipToChapter(startPosition);
        }
        mSbChapterSkip.setProgress(pageLoader.getChapterIndex());
    }

    @Override
    public void onBookCollected(boolean isSuccess, CollBookBean collBook) {
        // A saved book is marked as on the shelf, so leaving the screen no longer prompts.
        isCollected = isSuccess;
    }

    /**
     * A successful refresh reopens the current chapter, which redraws it with the reloaded text.
     */
    @Override
    public void onChapterRefreshed() {
        LoadingDialogUtil.dismiss();
        // The loading dialog opened by the refresh button is dismissed here on success and in
        // onChapterRefreshFailed on failure.
        pageLoader.openChapter(false);
    }

    @Override
    public void onChapterRefreshFailed(int statusCode, String statusText) {
        LoadingDialogUtil.dismiss();
        // A failed refresh is handled like a failed chapter load: a chapter still loading is put
        // into its error state.
        onChaptersLoadFailed();
    }

    /**
     * Chapters handed over by the presenter this way follow the same path as a freshly loaded
     * list.
     */
    @Override
    public void onChaptersReceived(List<BookChapterBean> chapterList) {
        onChapterListLoaded(chapterList);
    }

    @Override
    public void onBackPressed() {
        // With the nav bar setting shown, the first back press only hides the menu. With it
        // hidden, a visible menu is left open and the press goes on to the shelf check. An open
        // drawer is closed and nothing else happens.
        if (mAblTopMenu.getVisibility() == View.VISIBLE) {
            if (!ReadSettings.getInstance().isNavBarHidden()) {
                toggleMenu(true);
                return;
            }
        } else if (mDlSlide.isDrawerOpen(Gravity.START)) {
            mDlSlide.closeDrawer(Gravity.START);
            return;
        }

        // This path null-checks the chapter list before asking to add an uncollected book.
        if (!isCollected && collBook.getBookChapters() != null
                && !(collBook.getBookChapters().isEmpty())) {
            // 提示加入书架
            showAddToShelfDialog();
        } else {
            finishWithResult();
        }
    }

    /**
     * 返回该书是否已加入书架
     */
    private void finishWithResult() {
        // Reports the shelf state to the caller under the "isCollected" extra.
        Intent intent = new Intent();
        intent.putExtra("isCollected", isCollected);
        setResult(RESULT_OK, intent);
        // Calls the superclass back handling directly, so the overridden onBackPressed and its
        // shelf prompt are skipped and the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so brightness changes are followed only while
        // the screen is visible.
        registerBrightnessObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wakeLock != null) {
            // Acquired with no timeout; onPause releases it, so each resume and pause stay paired
            // one to one.
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Reading progress is saved only for books on the shelf.
        if (isCollected) {
            pageLoader.saveRecord();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBrightnessObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Started without a book, initView never ran: no receiver is registered and no loader set.
        if (pageLoader == null) {
            return;
        }
        // The receiver is unregistered only when initView ran, which is also when it was
        // registered.
        unregisterReceiver(batteryReceiver);
        // 移除handle的消息
        messageHandler.removeMessages(1);
        messageHandler.removeMessages(2);
        // The pending messages are removed first, so neither can call the loader after closeBook
        // and the null assignment.
        pageLoader.closeBook();
        pageLoader = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 拦截音量键翻页
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down turns forward and volume up turns back. Both are consumed, so the system
            // volume does not change.
            pageLoader.skipToNextPage();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            pageLoader.skipToPrePage();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The matching key-down events are consumed too; otherwise the system would change the
        // volume before onKeyUp runs.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever activity returns, the status bar is hidden again.
        SystemUiUtils.hideStatusBar(this);
        // For request code 1 the nav bar setting is read again. The bottom margin is recomputed
        // only when the setting changed, and the bar is then hidden or shown to match.
        if (requestCode == 1) {
            boolean navBarHiddenBefore = isNavBarHidden;
            isNavBarHidden = ReadSettings.getInstance().isNavBarHidden();
            if (navBarHiddenBefore != isNavBarHidden) {
                applyNavBarMargin();
            }
            if (isNavBarHidden) {
                SystemUiUtils.hideNavBar(this);
            } else {
                SystemUiUtils.showNavBar(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones initData reads first, so a recreated screen restores the same
        // book and shelf state.
        outState.putSerializable("extra_coll_book", collBook);
        outState.putBoolean("extra_is_collected", isCollected);
    }
}
