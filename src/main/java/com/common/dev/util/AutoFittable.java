/*
 * Lets a View report, through one boolean, whether it wants automatic scaling.
 */
package com.common.dev.util;

/**
 * 可自适应的View：ScreenAdapter按此开关决定是否缩放
 */
public interface AutoFittable {

    boolean getEnabledAutoFit();
}
