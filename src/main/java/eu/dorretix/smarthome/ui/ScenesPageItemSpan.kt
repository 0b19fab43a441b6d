/*
 * Converts an item-based span function into an index-based one by reading the item at that index
 * from the captured list.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Item span lambda holder for `ScenesPage`. */
class ScenesPageItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The scope passes through unchanged; only the index becomes an item, and an out-of-range
        // index throws.
        return span(scope, items[index])
    }
}
