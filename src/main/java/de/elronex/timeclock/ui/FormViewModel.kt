/*
 * Gives form view models one pattern: the state lives in a MutableStateFlow exposed read-only, and
 * every server action runs through call, which flags loading, runs the block under apiCall, then
 * shows the success text or the error.
 */
package de.elronex.timeclock.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.elronex.timeclock.data.api.apiCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * The view model of an area whose UiState has loading, message and error: [withStatus] copies
 * the state with those three set.
 */
abstract class FormViewModel<S>(initial: S, private val withStatus: S.(Boolean, String?, String?) -> S) : ViewModel() {
    protected val state = MutableStateFlow(initial)
    val uiState: StateFlow<S> = state.asStateFlow()

    /** Runs [block] against the server; on success shows [success], else the error. */
    protected fun call(success: String? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            // Clears the last message and error when the call starts, so an old result never stays
            // next to the spinner.
            state.update { it.withStatus(true, null, null) }
            val error = apiCall { block() }.second
            // success is shown only when error is null. Plain loads pass no success text, so a
            // load just clears the message.
            state.update { it.withStatus(false, success.takeIf { error == null }, error) }
        }
    }

    /** Fetches one value from the server and puts it into the state with [put]. */
    protected suspend fun <T> load(fetch: suspend () -> T, put: S.(T) -> S) {
        // Exceptions from fetch are not caught here; they reach the apiCall of the enclosing call.
        val value = fetch()
        state.update { it.put(value) }
    }

    /** Shows a German error for input that is not sent. */
    protected fun fail(error: String) = state.update { it.withStatus(false, null, error) }
}

/** An ISO date such as 2024-03-05, or null when the text is no date. */
fun String.toIsoDate(): LocalDate? = runCatching { LocalDate.parse(trim()) }.getOrNull()
