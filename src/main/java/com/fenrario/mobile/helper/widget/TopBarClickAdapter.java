/*
 * Implements each top-bar click callback as an empty method, so a subclass overrides only what it
 * needs.
 */
package com.fenrario.mobile.helper.widget;

/**
 * 顶部组件点击监听转换类
 */
public class TopBarClickAdapter implements UnitTopBar.TopBarClickListener {
    @Override
    public void onLeftIconClick() {

    }

    @Override
    public void onRightIconClick() {

    }

    @Override
    public void onRightTextClick() {

    }
}
