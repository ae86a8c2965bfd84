/*
 * Key function that ignores its item and always returns null.
 */
package com.galrovik.analysis.ui.dashboard

private class DashboardItemsNullKey : Function1<Any, Void?> {
    override fun invoke(item: Any): Void? = null
}
