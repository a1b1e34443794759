/*
 * Another empty EntryActivity subclass, so all of its behaviour comes unchanged from
 * EntryActivity.
 */
package com.lanvaria.wqblbApp127978.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
