/*
 * Casts both items to SubscriptionCode and compares their times with the arguments swapped, so
 * newer times sort first.
 */
package com.raltalor.purple.android.ui.web.store

import com.raltalor.purple.android.kiosk.purchases.SubscriptionCode
import java.util.Comparator

/** Orders subscription codes by descending time. */
class SubscriptionCodeComparator<T> : Comparator<T> {
    override fun compare(object1: T, object2: T): Int {
        return compareValues((object2 as SubscriptionCode).time, (object1 as SubscriptionCode).time)
    }
}
