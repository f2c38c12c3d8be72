/*
 * Declares the server's REST endpoints as Retrofit suspend functions and builds the one client
 * behind them. apiCall wraps each call so that failures come back as German text instead of
 * exceptions. An OkHttp interceptor reads ApiClient's token on every request, so setting it after
 * login affects all later calls without rebuilding the client.
 */
package de.elronex.timeclock.data.api

import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

typealias Json = Map<String, @JvmSuppressWildcards Any?>

/** The time-clock server. Every call but login sends the bearer token of [ApiClient]. */
interface TimeClockApi {
    @POST("auth/login") suspend fun login(@Body body: Json): LoginResponse
    @GET("me") suspend fun me(): UserDto

    @GET("clock/status") suspend fun clockStatus(): ClockStatusDto
    @POST("clock/{action}") suspend fun clock(@Path("action") action: String)
    @GET("week") suspend fun week(@Query("offset") offset: Int): WeekOverviewDto
    @GET("entries") suspend fun entries(): List<EntryDto>
    @DELETE("entries/{id}") suspend fun deleteEntry(@Path("id") id: String)
    @GET("stats") suspend fun stats(): StatsDto

    // date goes into the query as given, as in timefix?date=2024-03-05; BookingViewModel passes
    // only dates already normalized by toIsoDate.
    @GET("timefix") suspend fun timefix(@Query("date") date: String): List<EntryDto>
    @POST("timefix") suspend fun createTimefix(@Body body: Json)
    @DELETE("timefix/{id}") suspend fun deleteTimefix(@Path("id") id: String)
    @GET("vacations") suspend fun vacations(): List<AbsenceDto>
    @POST("vacations") suspend fun createVacation(@Body body: Json)
    @DELETE("vacations/{id}") suspend fun deleteVacation(@Path("id") id: String)
    @GET("sick") suspend fun sick(): List<AbsenceDto>
    @POST("sick") suspend fun createSick(@Body body: Json)
    @DELETE("sick/{id}") suspend fun deleteSick(@Path("id") id: String)
    @GET("workdays") suspend fun workdays(@Query("year") year: Int): WorkdaysDto
    @GET("calendar") suspend fun calendar(@Query("year") year: Int, @Query("month") month: Int): List<CalendarDayDto>

    @GET("profile") suspend fun profile(): ProfileDto
    @PUT("profile") suspend fun updateProfile(@Body body: Json)
    @GET("states") suspend fun states(): List<StateDto>
    @POST("password") suspend fun changePassword(@Body body: Json)
    @GET("timewishes") suspend fun timewishes(): List<TimewishDto>
    @POST("timewishes") suspend fun createTimewish(@Body body: Json)
    @DELETE("timewishes/{id}") suspend fun deleteTimewish(@Path("id") id: String)
    @GET("watchers") suspend fun watchers(): List<WatcherDto>
    @POST("watchers") suspend fun addWatcher(@Body body: Json)
    @DELETE("watchers/{id}") suspend fun deleteWatcher(@Path("id") id: String)
    @GET("invites") suspend fun invites(): List<InvitationDto>
    @POST("invites") suspend fun sendInvite(@Body body: Json)

    @GET("admin/holidays") suspend fun holidays(): List<HolidayDto>
    @POST("admin/holidays") suspend fun createHoliday(@Body body: Json)
    @DELETE("admin/holidays/{id}") suspend fun deleteHoliday(@Path("id") id: String)
    @GET("admin/users") suspend fun users(): List<UserDto>
    @PUT("admin/users/{id}/role") suspend fun updateUserRole(@Path("id") id: String, @Body body: Json)
}

/** The HTTP client for [baseUrl]; [token] is set at sign-in and sent with every later call. */
class ApiClient(baseUrl: String) {
    @Volatile var token: String? = null

    val api: TimeClockApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The token is read for each request, so a request built after logout goes out without
            // the header.
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TimeClockApi::class.java)
}

/** Runs one server call: its result, or the German text to show when it fails (the server's message if it sent one). */
suspend fun <T> apiCall(block: suspend () -> T): Pair<T?, String?> = try {
    block() to null
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation keeps propagating instead of being reported as an
    // unreachable server by the catch-all below.
    throw e
} catch (e: HttpException) {
    // A non-2xx reply shows its raw error body as it is, JSON included. An empty or blank body
    // gives a text such as "Serverfehler (404)".
    null to (e.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "Serverfehler (${e.code()})")
} catch (e: Exception) {
    // Any other exception ends here, such as a failed connection or a reply Gson cannot read. The
    // text uses the exception's message, or its class name when the message is null.
    null to "Server nicht erreichbar: ${e.message ?: e.javaClass.simpleName}"
}
