/*
 * Declares a subclass that adds nothing, so it behaves exactly like EntryActivity under its own
 * class name.
 */
package com.lanvaria.wqblbApp127978.wxapi;

public class WXEntryActivity extends EntryActivity {

}
