/*
 * Failure carrying a short code, a user message and the HTTP status, 0 when none.
 */
package mn.sportplus.app

class ApiError(val code: String, override val message: String, val status: Int = 0) : Exception(message)
