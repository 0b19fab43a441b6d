/*
 * Adapts a per-item span function to an index-based one by looking up the item at the index and
 * passing it with the span scope.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemsSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
