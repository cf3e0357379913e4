/*
 * Mutable state for one sector of DpadView: its weight, colour, computed start angle and sweep,
 * the icon index that picks its bitmaps, and a selected flag that the view sets on a press and
 * clears after the next draw.
 */
package com.fenrario.mobile.helper.remote.control.view;

public class DpadItem {
    private int id;
    private float weight;//权重,一份儿占比重，比如1块，2块什么的
    private int color;
    private float angle;//角度，按照权重算出各自的角度
    private float startAngle;//起始角度。
    private int iconIndex;//对应的下标
    /**
     * rawWeight and percent are written by DpadView.setupItems from the unfloored weight, while
     * weight may have been raised to the minimum share.
     */
    private float rawWeight;
    private int percent;

    public DpadItem(int id, float weight, int color) {
        this.setId(id);
        this.setWeight(weight);
        this.setColor(color);
    }
    /**
     * This public flag has no accessors. DpadView draws the highlight while it is true and resets
     * it to false in the same onDraw pass.
     */
    public boolean selected = false;


    @Override
    public String toString() {
        return "DpadItem{" +
                "id=" + getId() +
                ", angle=" + getAngle() +
                ", startAngle=" + getStartAngle() +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setRawWeight(float rawWeight) {
        this.rawWeight = rawWeight;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }
}
