/*
 * Gathers static overloads of m, each doing one platform call that creates an object, reads a
 * dialog's back dispatcher or sets a single field. The overloads share no state and need no call
 * order. Kotlin chooses the overload by argument types, and @JvmStatic lets Java call them as
 * plain static methods.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.media.session.MediaSession
import android.os.Bundle
import android.os.LocaleList
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.view.inputmethod.EditorInfo
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(str: String): RenderNode {
        return RenderNode(str)
    }

    @JvmStatic
    fun m(context: Context, str: String, bundle: Bundle?): MediaSession {
        return MediaSession(context, str, bundle)
    }

    @JvmStatic
    fun m(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun m(layoutParams: WindowManager.LayoutParams, mode: Int) {
        // Changes the caller's params object in place and returns nothing.
        layoutParams.layoutInDisplayCutoutMode = mode
    }

    @JvmStatic
    fun m(editorInfo: EditorInfo, localeList: LocaleList?) {
        // A null list is assigned as is.
        editorInfo.hintLocales = localeList
    }
}
