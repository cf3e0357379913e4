/*
 * Scales pixel sizes from a design resolution (1280x720 by default) to the device screen. Screen
 * size, density, per-axis factors and the combined scale are computed lazily on first use and
 * cached in static fields. So setLandscape, setDesignWidth and setDesignHeight affect only factors
 * not yet computed. The view helpers honour an AutoFittable view's opt-out flag. The int scalers
 * use the smaller axis factor unless the two factors are within 0.15 of each other.
 * scaleLayoutParams applies these rules to margins and fixed sizes.
 */
package com.common.dev.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.common.dev.AppResources;

import java.math.BigDecimal;

/**
 * 屏幕自适应
 */
public final class ScreenAdapter {

	/**
	 * Zero means not yet measured. getScreenDimension fills both dimensions together.
	 */
	private static int screenWidth, screenHeight, densityDpi;
	private static float designWidth = 1280, designHeight = 720;
	/**
	 * Zero marks an uncomputed factor. Once set, these are never recomputed, even if landscape or
	 * the design size changes later.
	 */
	private static float widthScale = 0, heightScale = 0;
	private static float scale;
	private static boolean landscape = false;
	private static Typeface typeface;

	/** 是否开启自适应排版 */
	public static boolean autoFit = false;

	/** 设置横竖屏 */
	public static void setLandscape(boolean isLandscape) {
		landscape = isLandscape;
	}

	public static int getScreenHeight(Context context) {
		if (screenHeight == 0) {
			synchronized (ScreenAdapter.class) {
				if (screenHeight == 0) {
					// Returns the freshly measured value directly. The field is set inside
					// getScreenDimension, so later calls take the fast path.
					return getScreenDimension(context, true);
				}
			}
		}
		return screenHeight;
	}

	public static int getScreenWidth(Context context) {
		if (screenWidth == 0) {
			synchronized (ScreenAdapter.class) {
				if (screenWidth == 0) {
					return getScreenDimension(context, false);
				}
			}
		}
		return screenWidth;
	}

	/**
	 * 按比例缩放
	 * 
	 * @param context
	 * @return
	 */
	public static float getScale(Context context) {
		if (scale == 0) {
			synchronized (ScreenAdapter.class) {
				if (scale == 0) {
					// Example: a 1920x1080 screen in the default orientation gives 1920/1280 = 1.5
					// and 1080/720 = 1.5, so the scale is 1.5. On 1920x1200 it is min(1.5, 1.667)
					// = 1.5.
					scale = Math.min(getWidthScale(context),
							getHeightScale(context));
				}
			}
		}
		return scale;
	}

	/**
	 * 支持横竖屏的宽度缩放比例
	 * 
	 * @param context
	 * @return
	 */
	public static float getWidthScale(Context context) {
		if (widthScale == 0) {
			synchronized (ScreenAdapter.class) {
				if (widthScale == 0) {
					// Landscape maps the shorter side to designHeight; otherwise the longer side
					// maps to designWidth. Using min and max makes the result independent of the
					// current rotation.
					if (landscape)
						widthScale = Math.min(getScreenWidth(context),
								getScreenHeight(context))
								/ designHeight;
					else
						widthScale = Math.max(getScreenWidth(context),
								getScreenHeight(context))
								/ designWidth;
				}
			}
		}
		return widthScale;
	}

	/**
	 * 支持横竖屏的高度缩放比例
	 * 
	 * @param context
	 * @return
	 */
	public static float getHeightScale(Context context) {
		if (heightScale == 0) {
			synchronized (ScreenAdapter.class) {
				if (heightScale == 0) {
					// The mirror of getWidthScale: landscape maps the longer side to designWidth,
					// and otherwise the shorter side maps to designHeight.
					if (landscape)
						heightScale = Math.max(getScreenWidth(context),
								getScreenHeight(context))
								/ designWidth;
					else
						heightScale = Math.min(getScreenWidth(context),
								getScreenHeight(context))
								/ designHeight;
				}
			}
		}
		return heightScale;
	}

	/**
	 * Takes effect only if called before the first factor is computed, because cached factors are
	 * not reset.
	 */
	public static float setDesignWidth(float designWidth) {
		ScreenAdapter.designWidth = designWidth;
		return ScreenAdapter.designWidth;
	}

	public static float setDesignHeight(float designHeight) {
		ScreenAdapter.designHeight = designHeight;
		return ScreenAdapter.designHeight;
	}

	/**
	 * 屏幕dpi
	 * 
	 * @param context
	 * @return
	 */
	public static int getDensityDpi(Context context) {
		if (densityDpi == 0) {
			synchronized (ScreenAdapter.class) {
				if (densityDpi == 0) {
					DisplayMetrics dm = new DisplayMetrics();
					((WindowManager) context.getApplicationContext()
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getMetrics(dm);
					// Read from the application context's display, unlike getScreenDimension,
					// which uses the given context.
					densityDpi = dm.densityDpi;
				}
			}
		}
		return densityDpi;
	}

	/**
	 * 缩放View
	 * 
	 * @param view
	 * @param value
	 * @return
	 */
	public static int scaleViewInt(View view, int value) {
		boolean enabledAutoFit = true;
		// A view that is not AutoFittable is always scaled.
		if (view instanceof AutoFittable) {
			enabledAutoFit = ((AutoFittable) view).getEnabledAutoFit();
		}

		return ScreenAdapter.scaleIntOptional(view.getContext(), value, enabledAutoFit);
	}

	public static float scaleViewFloat(View view, float value) {
		boolean enabledAutoFit = true;
		if (view instanceof AutoFittable) {
			enabledAutoFit = ((AutoFittable) view).getEnabledAutoFit();
		}
		return ScreenAdapter.scaleFloatOptional(view.getContext(), value, enabledAutoFit);
	}

	/**
	 * 一定缩放
	 * 
	 * @param context
	 * @param value
	 * @return
	 */
	public static int scaleInt(Context context, int value) {
		return ScreenAdapter.scaleIntOptional(context, value, true);
	}

	public static int scaleIntOptional(Context context, int value, boolean enabled) {
		if (enabled) {
			float realScale = getScale(context);
			// 宽高比例接近时按宽度比例缩放
			if (Math.abs(getWidthScale(context) - getHeightScale(context)) < 0.15) {
				// Example: width 1.6 and height 1.5 differ by 0.1, so 1.6 is used here instead of
				// the minimum 1.5.
				realScale = getWidthScale(context);
			}
			// Rounds half up, so 1.5 * 15 = 22.5 becomes 23.
			return new BigDecimal(realScale * value).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
		} else {
			return value;
		}
    }
    
    public static int scaleIntAuto(Context context, int value) {
        return scaleIntOptional(context, value, true);
    }

    
    public static int scaleIntWithFlag(Context context, int value, boolean enabled) {
        return scaleIntOptional(context, value, enabled);
    }

    public static int scaleViewIntAuto(View view, int value) {
        return scaleViewInt(view, value);
    }

	public static float scaleFloatOptional(Context context, float value, boolean enabled) {
		if (enabled) {
			// Uses the width factor alone and rounds to a whole number, so the float has no
			// fraction. For example, 1.5 * 10.3 = 15.45 gives 15.0.
			return new BigDecimal(getWidthScale(context) * value)
					.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		} else {
			return value;
		}
	}

	public static int scaleIntHeight(Context context, int value) {
		return ScreenAdapter.scaleIntHeightOptional(context, value, true);
	}

	public static int scaleViewIntHeight(View view, int value) {
		boolean enabledAutoFit = true;
		if (view instanceof AutoFittable) {
			enabledAutoFit = ((AutoFittable) view).getEnabledAutoFit();
		}

		return ScreenAdapter.scaleIntHeightOptional(view.getContext(), value, enabledAutoFit);
	}

	public static int scaleIntHeightOptional(Context context, int value, boolean enabled) {
		if (enabled) {
			float realScale = getScale(context);
			// 宽高比例接近时按高度比例缩放
			if (Math.abs(getWidthScale(context) - getHeightScale(context)) < 0.15) {
				// With factors 1.6 and 1.5, heights use 1.5 here while scaleIntOptional uses 1.6
				// for widths.
				realScale = getHeightScale(context);
			}
			return new BigDecimal(realScale * value).setScale(0,
					BigDecimal.ROUND_HALF_UP).intValue();
		} else {
			return value;
		}
    }
    
    /**
     * 根据开关，缩放布局参数
     * @param view
     * @param params
     * @return
     */
    public static ViewGroup.LayoutParams scaleLayoutParams(View view, ViewGroup.LayoutParams params) {
        boolean enabledAutoFit = true;
		if (view instanceof AutoFittable) {
			enabledAutoFit = ((AutoFittable) view).getEnabledAutoFit();
		}

		if (enabledAutoFit) {
			// Horizontal margins follow the width rule and vertical margins the height rule.
			if (params instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) params).leftMargin = scaleViewIntAuto(view,
						((ViewGroup.MarginLayoutParams) params).leftMargin);
				((ViewGroup.MarginLayoutParams) params).rightMargin = scaleViewIntAuto(view,
						((ViewGroup.MarginLayoutParams) params).rightMargin);
				((ViewGroup.MarginLayoutParams) params).topMargin = scaleViewIntHeight(view,
						((ViewGroup.MarginLayoutParams) params).topMargin);
				((ViewGroup.MarginLayoutParams) params).bottomMargin = scaleViewIntHeight(view,
						((ViewGroup.MarginLayoutParams) params).bottomMargin);
			}

			boolean square = false;

			// WRAP_CONTENT and MATCH_PARENT are negative sentinels and must stay unscaled, or they
			// would turn into other values.
			if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT
					&& params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
				// Squareness is checked before width is rewritten. A square keeps both sides on
				// the width rule, so 100x100 with factors 1.6 and 1.5 gives 160x160 instead of
				// 160x150.
				if (params.width == params.height) {
					square = true;
				}
				params.width = scaleViewIntAuto(view, params.width);
			}

			if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT
					&& params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
				if (square) {
					params.height = scaleViewIntAuto(view, params.height);
				} else {
					params.height = scaleViewIntHeight(view, params.height);
				}
			}
		}
		return params;
	}

	public static boolean readAutoFitAttr(Context context, AttributeSet attrs) {
		// obtainStyledAttributes returns a pooled TypedArray, so it is recycled once the value is
		// read.
		TypedArray array = context.obtainStyledAttributes(attrs,
				AppResources.Styleable.AUTO_FIT);
		// Counts as enabled when the attribute is absent.
		boolean enabled = array.getBoolean(AppResources.Styleable.AUTO_FIT_enabled_auto_fit, true);
		array.recycle();
		return enabled;
	}

	public static Typeface getTypeface(final Context context) {
		// The font is loaded once from assets. If loading throws, typeface stays null, null is
		// returned, and the next call tries again.
		if (typeface == null) {
			synchronized (ScreenAdapter.class) {
				if (typeface == null) {
					try {
						typeface = Typeface.createFromAsset(
								context.getAssets(), "fonts/flfbls.ttf");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return typeface;
	}

	/**
	 * 获取屏幕尺寸
	 * 
	 * @return width : <b>false</> ; height : <b>true</>
	 */
	public static int getScreenDimension(Context context,
			boolean isReturnHeight) {
		// Measures when either dimension is still 0 and sets both at once from the default
		// display's metrics.
		if (screenWidth * screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		return isReturnHeight ? screenHeight : screenWidth;
	}
}
