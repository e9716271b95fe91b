/*
 * Adds nothing: Weixin callbacks are handled entirely by inherited WXCallbackActivity.
 */
package com.tellatra.fitness.coach.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
