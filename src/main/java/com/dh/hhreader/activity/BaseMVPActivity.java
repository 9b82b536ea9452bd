/*
 * Base activity that fixes the order of setup: set the layout, bind views with ButterKnife, create
 * and attach the presenter, then call initData, set up the toolbar and call initView. Subclasses
 * supply the layout id, the presenter and both init hooks. The presenter is detached in onDestroy,
 * so its later callbacks can find a null view and stop.
 */
package com.dh.hhreader.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.dh.commonlibrary.base.mvp.BasePresenter;

import xyz.tongxiao.txsc.R;

/**
 * 界面基类：加载布局、绑定控件、创建 Presenter，依次调用 initData、setupToolbar、initView
 */
public abstract class BaseMVPActivity extends AppCompatActivity {

    protected Context mContext;
    protected BasePresenter mPresenter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding must come after setContentView, because the annotated views are looked up in the
        // layout that was just set.
        ButterKnife.bind(this);
        mContext = this;
        mPresenter = createPresenter();
        // Attached before initData, so presenter calls made there already have a view to report
        // to.
        mPresenter.attachView(this);
        initData(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a view whose id is toolbar skips toolbar setup.
        if (toolbar != null) {
            setupToolbar(toolbar);
        }
        // initData 可能已关闭界面
        if (!isFinishing()) {
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the view here lets presenter callbacks that finish after the screen has closed
        // return early.
        mPresenter.detachView();
        super.onDestroy();
    }

    protected abstract BasePresenter createPresenter();

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initView();

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setStatusBarVisible(boolean visible) {
        if (visible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
