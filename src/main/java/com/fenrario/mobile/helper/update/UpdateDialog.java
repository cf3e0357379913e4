/*
 * Full-screen activity that shows an available update's description and version name, both read
 * from the launching intent's extras. When the update button is pressed, it passes an already
 * downloaded apk to the system installer, but only if the file exists, its MD5 matches the "md5"
 * extra ignoring case, and its signing certificates equal those of the installed package. Every
 * button click finishes the activity first. Without extras, the activity finishes at once.
 */
package com.fenrario.mobile.helper.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.common.dev.base.AppContext;
import com.common.dev.util.AppUtils;
import com.common.dev.util.FileMd5;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.base.BaseActivity;

import java.io.File;
import java.util.Arrays;

public class UpdateDialog extends BaseActivity implements View.OnClickListener {

    private TextView infoText;
    private TextView versionText;
    private TextView updateButton;
    private View cancelButton;
    /**
     * Extras of the launching intent, carrying "desc", "vername" and "md5". They are read again at
     * click time for the digest check.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_update);
        initViews();
        initWindow();
    }

    private void initViews() {
        infoText = (TextView) findViewById(R.id.tv_update_info);
        versionText = (TextView) findViewById(R.id.tv_vertion);
        updateButton = (TextView) findViewById(R.id.tv_update);
        cancelButton = findViewById(R.id.tv_cancle);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        extras = this.getIntent().getExtras();
        // With no extras, finish() is called but onCreate still goes on to initWindow. The text
        // views simply stay unfilled.
        if (extras != null) {
            infoText.setText(extras.getString("desc"));
            versionText.setText(extras.getString("vername"));
        } else {
            finish();
        }
    }

    /**
     * 使dialog充满全屏
     */
    private void initWindow() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // finish() runs before the switch, so both buttons close the dialog. The installer is
        // started from the application context, so it still launches after this activity is gone.
        this.finish();
        try {
            switch (v.getId()) {
                case R.id.tv_cancle:
                    break;
                case R.id.tv_update:

                    // The path must match the receiver's download target: "dev.apk" in
                    // AppUtils.getApkDir.
                    File destFile = new File(AppUtils.getApkDir(getApplicationContext()), "dev.apk");
                    // The checks short-circuit in order: existence, then extras, then the
                    // case-insensitive digest, then the signature. A missing file is therefore
                    // never hashed or parsed. If any check fails, the click only closes the
                    // dialog.
                    if (destFile.exists() && extras != null && FileMd5.md5(destFile).equalsIgnoreCase(extras.getString("md5"))
                            && isSignedBySameKey(getApplicationContext(), destFile)) {
                        installApk(destFile);

                    }

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File permissions are set first so the installer can read the file. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a non-activity context.
     */
    private void installApk(File file) {
        AppUtils.setFilePermissions(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        AppContext.get().startActivity(intent);
    }

    /**
     * Returns true only when the archive parses, carries signatures, declares this app's package
     * name, and its signature array equals the installed one element by element in the same order.
     * For example, an archive declaring another package returns false before the installed package
     * is even queried. NameNotFoundException also yields false.
     */
    private static boolean isSignedBySameKey(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
