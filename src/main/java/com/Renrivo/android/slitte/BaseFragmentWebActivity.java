package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.PermissionManager;

/**
 * An activity showing one web page in a NewURLFragment (WebActivity, TobitLoginActivity), with the
 * wait cursor of base_activity. Its action bar, when it has one, leads back with the home arrow.
 */
public class BaseFragmentWebActivity extends AppCompatActivity {

    protected NewURLFragment m_urlFragment;
    protected View rlWaitCursor;
    protected ProgressBar pbSlitteActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The answers to the permissions a page asked for go to PermissionManager, which answers the page. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
