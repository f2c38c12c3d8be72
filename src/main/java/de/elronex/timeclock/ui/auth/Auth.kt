/*
 * Handles sign-in in two steps. login posts the credentials, stores the returned token in the
 * shared ApiClient and marks the state authenticated; bootstrap then fetches the current user with
 * that token. A state that is authenticated but has no user means the second step failed, and
 * LoginScreen then offers a retry that reruns only bootstrap. Logout clears the token and resets
 * the whole state.
 */
package de.elronex.timeclock.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.elronex.timeclock.data.api.ApiClient
import de.elronex.timeclock.data.api.UserDto
import de.elronex.timeclock.data.api.apiCall
import de.elronex.timeclock.ui.SectionTitle
import de.elronex.timeclock.ui.components.TcButton
import de.elronex.timeclock.ui.components.TcCard
import de.elronex.timeclock.ui.components.TcError
import de.elronex.timeclock.ui.components.TcLoading
import de.elronex.timeclock.ui.components.TcTextField
import de.elronex.timeclock.ui.model.ButtonVariant
import de.elronex.timeclock.ui.theme.TcColors
import de.elronex.timeclock.ui.theme.TcSpacing
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class AuthUiState(
    val isAuthenticated: Boolean = false,
    val user: UserDto? = null,
    val loading: Boolean = false,
    val error: String? = null
)

class AuthViewModel(private val client: ApiClient) : ViewModel() {
    private val state = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = state.asStateFlow()

    fun login(email: String, password: String) {
        // Blank input is refused locally, and a password of only spaces counts as blank. A
        // non-blank password is sent untrimmed, while the email is trimmed.
        if (email.isBlank() || password.isBlank()) {
            state.update { it.copy(error = "Bitte E-Mail und Passwort eingeben.") }
            return
        }
        viewModelScope.launch {
            state.update { it.copy(loading = true, error = null) }
            val (login, error) = apiCall { client.api.login(mapOf("email" to email.trim(), "password" to password)) }
            // A failed login sets the token to null, so no token from an earlier session stays on
            // the client.
            client.token = login?.token
            // isAuthenticated is true whenever the login call returned a reply.
            state.update { it.copy(loading = false, error = error, isAuthenticated = login != null) }
            // This runs only after the token is stored, because me() relies on the interceptor
            // adding it.
            if (login != null) bootstrap()
        }
    }

    /** Loads the signed-in user again after the bootstrap failed. */
    fun retryBootstrap() {
        viewModelScope.launch { bootstrap() }
    }

    private suspend fun bootstrap() {
        state.update { it.copy(loading = true, error = null) }
        val (user, error) = apiCall { client.api.me() }
        // On failure, user becomes null and error holds the text, which is exactly the case the
        // retry button checks for.
        state.update { it.copy(loading = false, user = user, error = error) }
    }

    fun logout() {
        client.token = null
        state.value = AuthUiState()
    }
}

@Composable
fun LoginScreen(state: AuthUiState, onLogin: (String, String) -> Unit, onRetry: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Fills the window with the background color and centers a card that is at most 420 dp wide.
    Box(Modifier.fillMaxSize().background(TcColors.background).padding(TcSpacing.lg), contentAlignment = Alignment.Center) {
        TcCard(Modifier.widthIn(max = 420.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(TcSpacing.md)) {
                SectionTitle("TimeClock – Anmelden")
                TcTextField("E-Mail", email, { email = it }, placeholder = "name@example.com")
                TcTextField("Passwort", password, { password = it }, secure = true)
                state.error?.let { TcError(it) }
                if (state.loading) TcLoading("Anmeldung läuft...")
                // Signed in, but the user could not be loaded: offer to load it again.
                if (state.isAuthenticated && state.user == null && !state.loading) {
                    TcButton("Erneut versuchen", variant = ButtonVariant.Secondary, onClick = onRetry)
                }
                TcButton("Anmelden", variant = ButtonVariant.Primary) { onLogin(email, password) }
            }
        }
    }
}
