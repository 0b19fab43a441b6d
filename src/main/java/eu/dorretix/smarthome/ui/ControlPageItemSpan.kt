/*
 * Adapts a span function that takes an item into the per-index form a lazy grid asks for, by
 * looking the index up in the captured list.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Item span lambda holder for `ControlPage`. */
class ControlPageItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // For index 2 this returns span(scope, items[2]); an index outside items throws.
        return span(scope, items[index])
    }
}
