package com.fenrario.mobile.helper.home.model;

import com.fenrario.mobile.helper.greendao.VodRecord;

public class VodRecordItem extends VodRecord {

	public boolean checked;
	public boolean checkBoxVisible;

	/**
	 * Copies the playback fields from vr. With a null vr every field keeps its default, and checked
	 * and checkBoxVisible start false.
	 */
	public VodRecordItem(VodRecord vr) {
		if (vr != null) {
			this.setTitle(vr.title);
			this.setIndex(vr.index);
			this.setTotal(vr.total);
			this.setUuid(vr.uuid);
			this.setUrl(vr.url);
			this.setDuration(vr.duration);
			this.setProgress(vr.progress);
		}
	}
}
