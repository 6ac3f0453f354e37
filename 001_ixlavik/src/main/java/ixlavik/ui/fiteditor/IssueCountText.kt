/*
 * Shows a shared mutable issue count as a single right-aligned line. Because the state is read
 * during composition, the text recomposes whenever any holder of the same state writes a new
 * number.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

class IssueCountText(private val displayedIssuesCount: MutableState<Int>) {

    @Composable
    fun Content() {
        val text = displayedIssuesCount.value.toString()
        // Text that does not fit on one line ends in an ellipsis. The style comes from the
        // surrounding LocalTextStyle.
        Text(
            text = text,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            style = LocalTextStyle.current
        )
    }

}
