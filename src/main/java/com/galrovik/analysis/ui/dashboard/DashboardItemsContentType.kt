/*
 * Adapts a per-item content-type function into a lookup by index into a fixed items list.
 */
package com.galrovik.analysis.ui.dashboard

private class DashboardItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
