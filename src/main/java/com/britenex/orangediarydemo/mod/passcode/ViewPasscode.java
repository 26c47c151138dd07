/*
 * Sets the shared passcode screen's icon, its title (the app name) and its mainClass (ListTop)
 * before calling the base configure.
 */
package com.britenex.orangediarydemo.mod.passcode;

import com.britenex.orangediarydemo.ListTop;
import com.britenex.orangediarydemo.R;
import com.britenex.share.mod.passcode.PasscodeBase;

public class ViewPasscode extends PasscodeBase {

    @Override
    public void configure() {

        iconResId = R.drawable.orangediaryproa_icon_main;
        title = this.getString(R.string.app_name);
        mainClass = ListTop.class;

        super.configure();

    }
}
