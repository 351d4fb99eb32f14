/*
 * Static overloads of m build a LocaleList, read a compose view's autofill id and start a
 * translation request builder. Suppressing INVISIBLE_REFERENCE lets this package use
 * AndroidComposeView.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package androidx.compose.material3.internal

import android.os.LocaleList
import android.view.autofill.AutofillId
import android.view.translation.ViewTranslationRequest
import androidx.compose.ui.platform.AndroidComposeView
import java.util.Locale

object `Listener$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(localeArr: Array<Locale>): LocaleList {
        // Spreading the array keeps the locale order, and an empty array gives an empty list.
        return LocaleList(*localeArr)
    }

    @JvmStatic
    fun m(androidComposeView: AndroidComposeView): AutofillId? {
        // The id can be null, so check it before passing it to the builder below.
        return androidComposeView.autofillId
    }

    @JvmStatic
    fun m(autofillId: AutofillId, virtualChildId: Long): ViewTranslationRequest.Builder {
        return ViewTranslationRequest.Builder(autofillId, virtualChildId)
    }

    @JvmStatic
    fun m() {
    }
}
