/*
 * Defines a fixed set of outline navigation icons as Compose ImageVectors, each built once when
 * the object is first accessed. Every icon goes through the private line builder, which parses SVG
 * path-data strings onto a 24-unit canvas and strokes them in black. Icons differ only in their
 * paths, content name and stroke width.
 */
package com.ixviria.messenger

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object NavigationIcons {
    /**
     * The two path strings become separate paths, stroked independently, so where they cross they
     * overlap rather than merge.
     */
    val chats: ImageVector =
        line(
            "Chats",
            arrayOf(
                "M10 8.5h8a3 3 0 0 1 3 3V16a3 3 0 0 1-3 3h-.5v2l-3-2H10a3 3 0 0 1-3-3v-4.5a3 3 0 0 1 3-3Z",
                "M17 8.5V7a3 3 0 0 0-3-3H6a3 3 0 0 0-3 3v4.5a3 3 0 0 0 2.5 3V17L7 16"
            )
        )

    val compose: ImageVector =
        line(
            "Compose",
            arrayOf(
                "M11 5H6a2 2 0 0 0-2 2v11a2 2 0 0 0 2 2h11a2 2 0 0 0 2-2v-5",
                "M9 15l.6-3.3 8.3-8.3a1.5 1.5 0 0 1 2.1 0l.6.6a1.5 1.5 0 0 1 0 2.1l-8.3 8.3Z"
            )
        )

    val folders: ImageVector =
        line("Folders", arrayOf("M3 6.5h18M6 12h12m-9 5.5h6"))

    /**
     * Passes an explicit stroke width above the 1.65 default; back, forward, plus and send each
     * set their own.
     */
    val back: ImageVector =
        line("Back", arrayOf("m14.5 5-7 7 7 7"), 1.9f)

    val forward: ImageVector =
        line("Next", arrayOf("m9 5 7 7-7 7"), 1.8f)

    val plus: ImageVector =
        line("Add", arrayOf("M12 5v14M5 12h14"), 1.9f)

    /**
     * One string holds several subpaths joined by move commands, so it becomes a single stroked
     * path.
     */
    val microphone: ImageVector =
        line(
            "Microphone",
            arrayOf("M9 5.5a3 3 0 0 1 6 0V12a3 3 0 0 1-6 0ZM6 10.5V12a6 6 0 0 0 12 0v-1.5M12 18v3m-3 0h6")
        )

    val search: ImageVector =
        line("Search", arrayOf("M16 10.8a5.6 5.6 0 1 1-11.2 0 5.6 5.6 0 0 1 11.2 0Zm-1 4.2 4.6 4.6"))

    val send: ImageVector =
        line("Send", arrayOf("M12 19V5m-5.5 5.5L12 5l5.5 5.5"), 2f)

    // Builds a 24x24 outline icon: each path is stroked in black with round caps and joins.
    private fun line(name: String, paths: Array<out String>, stroke: Float = 1.65f) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            // Strings are added in array order, so each later path is drawn over the earlier ones.
            paths.forEach { value ->
                addPath(
                    PathParser().parsePathString(value).toNodes(),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = stroke,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round
                )
            }
        }.build()
}
