/*
 * Callback that DpadView invokes with the sector or centre item a press landed on.
 */
package com.fenrario.mobile.helper.remote.control.view;

public interface DpadClickListener {
    void onItemClicked(DpadItem dpadItem);
}
