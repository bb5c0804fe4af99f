package com.baidu.idl.face.main.activity;

import com.evteza.hellokid.ui.base.PermissionActivity;

/**
 * Base of the app's screens: permission requests with their explanation bar.
 */
public abstract class BaseActivity extends PermissionActivity {
}
