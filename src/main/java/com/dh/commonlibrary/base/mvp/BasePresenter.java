/*
 * Keeps the current view from attachView until detachView sets it back to null.
 */
package com.dh.commonlibrary.base.mvp;

/**
 * Presenter 基类，持有当前界面
 */
public class BasePresenter<V> {

    protected V mView;

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }
}
