package com.example.game.wxapi;

import com.z.core.third.GxShareActivity;

/** The share screen and WeChat's answer entry, which the SDK requires of its host. */
public class WXEntryActivity extends GxShareActivity {
}
