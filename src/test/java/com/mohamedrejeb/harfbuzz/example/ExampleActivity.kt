/*
 * Shows shaped text in Compose: the activity sets Example as its content, and Example loads a font
 * file and builds a font stack from it. It then draws a centered box with a fill colour, stroke
 * and shadow, and draws a second string along an arc. The arc text is measured in a coroutine and
 * drawn only once that measurement is stored in state. ExampleActivityTest looks for the box's
 * amber and the arc's teal on screen.
 */
package com.mohamedrejeb.harfbuzz.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.harfbuzz.compose.MeasuredText
import com.mohamedrejeb.harfbuzz.compose.ShapedTextBox
import com.mohamedrejeb.harfbuzz.compose.ShapedTextStroke
import com.mohamedrejeb.harfbuzz.compose.ShapedTextStyle
import com.mohamedrejeb.harfbuzz.compose.TextOnPathAlignment
import com.mohamedrejeb.harfbuzz.compose.drawTextAlongPath
import com.mohamedrejeb.harfbuzz.compose.measureShapedText
import com.mohamedrejeb.harfbuzz.compose.rememberHbFont
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import java.io.File

/** The README's example: DejaVu Sans in a ShapedTextBox with a stroke and a shadow, and along an arc. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Example() }
    }
}

@Composable
fun Example() {
    // The file is read from a fixed system path, so the font only loads where DejaVu Sans is
    // installed there.
    val font = rememberHbFont("DejaVuSans") { File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").readBytes() }
    Column(Modifier.fillMaxSize().drawBehind { drawRect(Color.White) }.padding(16.dp)) {
        // Until the font is available the column draws only its white background.
        if (font == null) return@Column
        // Keyed on the font, so the stack is rebuilt only when a different font arrives.
        val stack = remember(font) { HbFontStack(font) }
        ShapedTextBox(
            text = "HarfBuzz shapes this text and Compose draws it",
            style = ShapedTextStyle(
                stack, fontSize = 32f, color = Color(0xFFFFC107), alignment = TextAlign.Center,
                shadow = Shadow(Color(0x88000000), Offset(3f, 3f), blurRadius = 4f),
            ),
            stroke = ShapedTextStroke(width = 2.dp, color = Color(0xFF1A237E)),
        )
        // Stays null until measurement finishes, and the draw block skips the arc text while it is
        // null.
        var arcText by remember { mutableStateOf<MeasuredText?>(null) }
        // Setting the state after measuring triggers a redraw, and keying on the stack measures
        // again if the stack changes.
        LaunchedEffect(stack) { arcText = measureShapedText(stack, "Text along an arc", 28f) }
        Spacer(
            Modifier.fillMaxWidth().height(180.dp).drawBehind {
                // The oval runs from y = 40 down to twice the height, so its top half arcs upward,
                // from left to right, inside the spacer. For a height of 300 px, the centre is at
                // y = 320 and the arc peaks at y = 40.
                val arc = Path().apply { arcTo(Rect(20f, 40f, size.width - 20f, 2 * size.height), 180f, 180f, true) }
                arcText?.let { drawTextAlongPath(it, arc, color = Color(0xFF00695C), alignment = TextOnPathAlignment.Center) }
            },
        )
    }
}
