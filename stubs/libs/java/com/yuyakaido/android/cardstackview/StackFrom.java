// Stand-in for the CardStackView library (not served by the registry here): where the cards behind
// the top one peek out; only None, the one the app sets (they are only scaled down).
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None
}
