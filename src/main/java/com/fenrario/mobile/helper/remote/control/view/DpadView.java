/*
 * Custom image view that draws a round four-way direction pad with a central OK disc and turns
 * presses into item callbacks. setupItems builds the sectors from weights, and computeAngles
 * converts those weights into start angles and sweeps. onDraw lazily derives the geometry, then
 * paints each ring sector, its arrow bitmap and the OK label. onTouchEvent maps a press to the
 * centre area or to a sector by its polar angle, flags it for one highlighted frame and notifies
 * the DpadClickListener. The geometry fields stay null until the first draw, so presses before
 * then are ignored.
 */
package com.fenrario.mobile.helper.remote.control.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.common.dev.autofitviews.ImageView;
import com.common.dev.util.ScreenAdapter;
import com.fenrario.mobile.helper.R;

import java.util.ArrayList;
import java.util.List;

public class DpadView extends ImageView {

    /**
     * Indexed by DpadItem iconIndex. The order down, left, up, right matches the angles that
     * computeAngles gives items 0 to 3.
     */
    private static int[] normalIcons = new int[]{
            R.mipmap.ic_yaokongqi_anjian_down_nor,
            R.mipmap.ic_yaokongqi_anjian_left_nor,
            R.mipmap.ic_yaokongqi_anjian_up_nor,
            R.mipmap.ic_yaokongqi_anjian_right_nor};//down left up right
    /**
     * Pressed-state bitmaps, in the same order as normalIcons.
     */
    private static int[] selectedIcons = new int[]{
            R.mipmap.ic_yaokongqi_anjian_down_sel,
            R.mipmap.ic_yaokongqi_anjian_left_sel,
            R.mipmap.ic_yaokongqi_anjian_up_sel,
            R.mipmap.ic_yaokongqi_anjian_right_sel
    };
    /**
     * These three sizes are design units that initView converts once through scale().
     */
    private int itemWidth = 14;//方向图标的宽度
    private int itemHeight = 12;//方向图标的高度
    private int itemMargin = 34;//方向图标距边缘的距离
    private DpadClickListener clickListener;
    private Paint paint;
    private RectF mainRect;//外圆
    private RectF centerRect;//内圆
    private List<DpadItem> items;
    /**
     * -1 means not yet computed; updateGeometry sets it to half the view width on the first draw.
     */
    private double radius = -1;//外圆半径
    private PointF center;//圆心
    private PointF startPoint;//右侧开始绘制的点
    private int ringWidth = 3;//两色间隔线的宽度
    private int innerRadius = 0;//内圆半径
    /**
     * Pseudo-item with id 4 and iconIndex 4, reported for presses inside centerRect. It is not in
     * items, so no sector or arrow is drawn for it.
     */
    private DpadItem centerItem;
    private boolean centerPressed = false;
    /**
     * Static, so the 200 ms press guard is shared by every DpadView instance.
     */
    private static long lastClickTime;

    public DpadView(Context context) {
        super(context);
        this.initView(context, null);
    }

    public DpadView(Context context, AttributeSet atts) {
        super(context, atts);
        this.initView(context, atts);
    }

    public DpadView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        this.initView(context, atts);
    }

    private void initView(Context context, AttributeSet attrs) {
        ringWidth = scale(ringWidth);
        itemWidth = scale(itemWidth);
        itemHeight = scale(itemHeight);
        itemMargin = scale(itemMargin);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(0);//初始为0
        paint.setTextAlign(Paint.Align.CENTER);
        double[] weights = new double[]{90, 90, 90, 90};
        // These colours have a zero alpha byte, so unselected sectors paint fully transparent and
        // only the bitmaps and the pressed colour show.
        int[] colors = new int[]{0xffffff, 0xffffff, 0xffffff, 0xffffff};
        // Four equal weights give four 90-degree sectors. The 0.08 floor would only lift a weight
        // below 8% of the total, and the inner radius is 100 scaled units.
        setupItems(weights, colors, 0.08, scale(100));
    }

    /**
     * Angles are recomputed here and each iconIndex is reset to its list position, so the list
     * must hold at most four items for onDraw to index the icon arrays.
     */
    public void setItems(List<DpadItem> datas) {
        this.items = datas;
        computeAngles(this.items);
    }

    public List<DpadItem> getItems() {
        return items;
    }

    public RectF getMainRect() {
        return mainRect;
    }

    /**
     * 设置饼子的内容，有多少份儿，每份多大，占比等。
     *
     * @param weights    按个项目的权重
     * @param colors     每份儿的颜色
     * @param atLeastPct 每份儿占的最小比例，使的太小的扇面能够看到显示出来。不到此值按照此值处理占比。
     * @param innerR     内圆的半径
     */
    private void setupItems(double[] weights, int[] colors, double atLeastPct, int innerR) {
        // Returns with no change when weights is null or has more entries than colors, leaving the
        // previous items in place.
        if (weights == null || weights.length > colors.length) return;
        float total = 0;
        for (double w : weights) {
            total += w;
        }
        // Example: weights {90, 90, 90, 5} total 275, so the floor is 22. The last weight becomes
        // 22, while its percent, taken from the raw weight, stays 1.
        double atLeastWeight = total * atLeastPct;
        List<DpadItem> ds = new ArrayList<>();
        for (int i = 0; i < weights.length; i++) {
            double w = weights[i];
            if (w < atLeastWeight) {
                w = atLeastWeight;//每份占比的最小值
            }
            // The double is converted to a float through its string form.
            DpadItem d = new DpadItem(i, Float.parseFloat(w + ""), colors[i]);
            d.setRawWeight((float) weights[i]);
            d.setPercent((int) (100 * weights[i] / total));
            ds.add(d);
        }
        this.innerRadius = innerR;
        centerItem = new DpadItem(4, 0, 0);
        centerItem.setIconIndex(4);
        this.setItems(ds);
        this.postInvalidate();
    }

    /**
     * Angles follow Android's arc convention, in degrees clockwise from the positive x axis. The
     * first item is centred on 90 degrees (straight down), and later items follow clockwise in
     * list order.
     */
    private void computeAngles(List<DpadItem> ds) {
        if (ds != null) {
            float sumWeight = 0;
            for (int i = 0; i < ds.size(); i++) {
                DpadItem d = ds.get(i);
                sumWeight += d.getWeight();
            }

            // -1 marks that the first item has not been placed yet.
            float startAngle = -1;
            for (int i = 0; i < ds.size(); i++) {
                DpadItem d = ds.get(i);
                d.setIconIndex(i);
                float angle = d.getWeight() / sumWeight * 360;
                d.setAngle(angle);
                if (-1 == startAngle) {
                    // With four 90-degree items, item 0 starts at 45 (down), item 1 at 135 (left),
                    // item 2 at 225 (up) and item 3 at 315 (right). Item 3 ends at 405, and
                    // onTouchEvent handles that wrap.
                    startAngle = 90 - angle / 2f;
                }
                // Only the stored start is folded into 0..360. The running sum passed to the next
                // item can exceed 360.
                if (startAngle < 0) {
                    startAngle += 360;
                } else if (startAngle > 360) {
                    startAngle -= 360;
                }
                d.setStartAngle(startAngle);
                startAngle += angle;
            }
        }
    }

    /**
     * Runs on every draw but builds each value only once, so the geometry reflects the view size
     * at the first draw and is not updated afterwards.
     */
    private void updateGeometry() {
        if (this.mainRect == null) {
            // Both sides come from the width. centerRect is a square of side 2 * innerRadius
            // centred on the view's own centre.
            this.mainRect = new RectF(0, 0, getWidth(), getWidth());
            int insetX = getWidth() / 2 - innerRadius;
            int insetY = getHeight() / 2 - innerRadius;
            centerRect = new RectF(insetX, insetY, getWidth() - insetX, getHeight() - insetY);
        }
        if (this.center == null) {
            this.center = new PointF(mainRect.centerX(), mainRect.centerY());
        }
        if (this.startPoint == null) {
            // startPoint is the rightmost point of the outer circle on the horizontal through its
            // centre, and it serves as the zero-degree reference for touch angles.
            this.startPoint = new PointF(mainRect.width(), mainRect.height() / 2f);
        }
        if (this.radius == -1) {
            // Example: for a view 600 wide, center is (300, 300), startPoint is (600, 300) and
            // radius is 300.
            this.radius = distance(startPoint, center);//半径
        }
    }

    private void drawOkLabel(Canvas canvas, RectF rectF) {
        Rect textBounds = new Rect();
        paint.getTextBounds("OK", 0, "OK".length(), textBounds);
        paint.setTextSize(scale(44));
        paint.setColor(0xff3bd77c);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centres the text vertically. With rect top 0, bottom 400 and font metrics top -40,
        // bottom 10, the baseline is (400 + 40 - 10) / 2 = 215, so the glyph box spans 175 to 225
        // around 200.
        int baseline = (int) (rectF.bottom + rectF.top - fontMetrics.bottom - fontMetrics.top) / 2;
        canvas.drawText("OK", rectF.centerX(), baseline, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items != null) {
            updateGeometry();
            for (int i = 0; i < items.size(); i++) {
                DpadItem d = items.get(i);
                // A selected item paints near-white; any other item uses its own colour. The
                // sector's outer radius is reduced by ringWidth inside mainRect.
                paint.setColor(d.selected ? 0xfff8f8f8 : d.getColor());
                //画扇形
                Path p = makePath(d.getStartAngle(), d.getAngle(), innerRadius, (mainRect.width() / 2f - ringWidth),
                        new Point((int) mainRect.centerX(), (int) mainRect.centerY()));
                canvas.drawPath(p, paint);
                //画方向按钮
                int iconRes = d.selected ? selectedIcons[d.getIconIndex()] : normalIcons[d.getIconIndex()];
                // The bitmap is decoded from resources for every item on every draw.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), iconRes);
                // Placement follows the item id, not its angle, so the arrows stay at fixed edges
                // whatever the weights.
                Rect rect = createItemRect(d.getId());
                canvas.drawBitmap(icon, null, rect, null);
                // Clearing the flag here makes a press highlight last one frame. onTouchEvent
                // schedules the follow-up redraw that shows the normal state.
                d.selected = false;
            }

            //画中间按钮
            paint.setColor(centerPressed ? 0xfff8f8f8 : Color.TRANSPARENT);
            // The OK disc is filled only while pressed, with its radius reduced by ringWidth, and
            // the flag is cleared in the same pass.
            if (centerPressed) {
                canvas.drawCircle(centerRect.centerX(), centerRect.centerY(), innerRadius - ringWidth, paint);
                centerPressed = false;
            }
            // The label is centred in mainRect, which shares the disc's centre only when the view
            // is square.
            drawOkLabel(canvas, this.mainRect);
        }

    }

    /**
     * Ids 0 to 3 place the arrow at the bottom, left, top or right edge, inset by itemMargin. Any
     * other id yields an itemWidth by itemHeight rect at the top-left corner.
     */
    private Rect createItemRect(int itemId) {
        int left = 0, top = 0;
        switch (itemId) {
            case 0:
                //下
                left = (getWidth() - itemWidth) / 2;
                top = getHeight() - itemHeight - itemMargin;
                break;
            case 1:
                //左
                left = itemMargin;
                top = (getHeight() - itemHeight) / 2;
                break;
            case 2:
                //上
                left = (getWidth() - itemWidth) / 2;
                top = itemMargin;
                break;
            case 3:
                //右
                left = getWidth() - itemWidth - itemMargin;
                top = (getHeight() - itemHeight) / 2;
                break;
        }
        return new Rect(left, top, left + itemWidth, top + itemHeight);
    }

    /**
     * Converts a design size through ScreenAdapter.scaleInt using this view's context.
     */
    private int scale(int dp) {
        return ScreenAdapter.scaleInt(getContext(), dp);
    }

    /**
     * 生成圆弧的path。
     *
     * @param startAngle 弧开始的角度，注意！是圆的0度方法开始算，不是屏幕0的方向。
     * @param sweepAngle 扫过的角度
     * @param innerR     内径
     * @param outerR     外径
     * @param center     圆心
     */
    private Path makePath(float startAngle, float sweepAngle, float innerR, float outerR, Point center) {
        Log.d("makePath", "start, end = " + startAngle + ", " + startAngle + " inner = " + innerR + " outer = " + outerR + " center = " + center);
        Path p = new Path();
        RectF innerCircleRect = new RectF(center.x - innerR, center.y - innerR, center.x + innerR, center.y + innerR);
        RectF outerCircleRect = new RectF(center.x - outerR, center.y - outerR, center.x + outerR, center.y + outerR);

        // forceMoveTo true starts a fresh contour at the inner arc's start instead of joining it
        // to a previous point.
        p.arcTo(innerCircleRect, startAngle, sweepAngle, true);

        // The outer arc is traced backwards from the far end. arcTo first adds a line out to it,
        // and close() then joins back to the inner start, giving a closed ring sector.
        p.arcTo(outerCircleRect, startAngle + sweepAngle, -sweepAngle, false);

        p.close();
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Only the press itself is handled; moves and releases go straight to the superclass.
            case MotionEvent.ACTION_DOWN:
                Log.d("DpadView", "*******ACTION_UP*******");
                // Geometry is set on the first draw, so a press before that is ignored.
                if (center == null || items == null) {
                    break;
                }
                // A press within 200 ms of the recorded time is ignored. The time is recorded only
                // when a press inside the outer circle hits no item.
                if (System.currentTimeMillis() - lastClickTime <= 200) {
                    break;
                }
                PointF touch = new PointF(event.getX(), event.getY());
                double touchCurrentlyRadius = distance(touch, center);
                // Presses beyond the outer radius are ignored. So is a press at the exact centre,
                // where the cosine formula below would divide by zero.
                if (touchCurrentlyRadius > radius || touchCurrentlyRadius <= 0) {
                    break;
                    //out of range
                }

                //after past the include case, should get the clicked area.
                DpadItem clickItem = null;
                // The square centerRect is tested before any sector, so a press anywhere in that
                // square reports centerItem, including its corners outside the inner circle.
                if (centerRect.contains(event.getX(), event.getY())) {
                    clickItem = centerItem;
                    centerPressed = true;
                } else {
                    double c = distance(touch, startPoint);
                    // The law of cosines in the triangle formed by the centre, the touch and
                    // startPoint gives the angle at the centre between the touch and the
                    // zero-degree ray, from 0 to 180.
                    double cosA = (touchCurrentlyRadius * touchCurrentlyRadius + radius * radius - c * c) / (2 * touchCurrentlyRadius * radius);
                    double a = Math.toDegrees(Math.acos(cosA));
                    // Screen y grows downward, so a press above the horizontal is mirrored into
                    // 180..360 to match the clockwise angles from computeAngles. Example: a press
                    // straight above the centre gives 90, which becomes 270 and falls in item 2
                    // (225..315, up).
                    if (touch.y < startPoint.y) {
                        //上侧
                        a = 360 - a;
                    }
                    Log.d("DpadView", "点击的angle:" + a);
                    for (int i = 0; i < items.size(); i++) {
                        DpadItem d = items.get(i);
                        double startAngle = d.getStartAngle();
                        double endAngle = d.getStartAngle() + d.getAngle();
                        boolean isInside = false;
                        // An item whose end passes 360 is tested as two ranges, so item 3 (315 to
                        // 405) matches 315..360 or 0..45.
                        if (endAngle <= 360) {
                            isInside = a >= startAngle && a <= endAngle;
                        } else {
                            double realEndAngle = endAngle - 360;//扣除溢出部分
                            if (a >= startAngle && a <= 360) {
                                isInside = true;
                            }
                            if (a >= 0 && a <= realEndAngle) {
                                isInside = true;
                            }
                        }
                        // Ranges are inclusive, so a press exactly on a boundary flags both
                        // neighbours as selected, and the later item in the list is the one
                        // reported.
                        if (isInside) {
                            clickItem = d;
                            d.selected = true;
                        }
                    }
                }
                if (clickItem != null) {
                    // The first redraw shows the highlight and clears it; the redraw 200 ms later
                    // paints the normal state.
                    invalidate();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    }, 200);

                    if (clickListener != null) {
                        // The listener runs synchronously inside the touch event. The item's id
                        // gives the direction, or 4 for the centre.
                        clickListener.onItemClicked(clickItem);
                    }
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                break;
        }
        // Whether the event counts as consumed is left to the superclass result.
        return super.onTouchEvent(event);
    }

    public void setOnDpadClick(DpadClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private double distance(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

}
