/*
 * Turns a per-item key function into one looked up by index into items.
 */
package com.galrovik.analysis.ui.dashboard

private class DashboardItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
