/*
 * Shows short toasts through one shared Toast, created from the application context on first use;
 * later calls only change its text and show it again.
 */
package com.fenrario.mobile.helper.home.widget;

import android.widget.Toast;

import com.common.dev.base.AppContext;

public class ToastUtils {
    private static Toast toast = null;

    public static void show(String s){
        if(toast == null){
            toast = Toast.makeText(AppContext.get(), s, Toast.LENGTH_SHORT);
        }else{
            toast.setText(s);
        }
        toast.show();
    }

}
