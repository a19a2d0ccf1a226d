/*
 * Picks the next registration mode from a failure, checking the cases in order. Specific error
 * codes come first, then status 429 or 401 combined with the current mode. Any other failure keeps
 * the current mode.
 */
package com.lanmeto.app

internal fun registrationRetryMode(current: String, failure: Exception): String = when {
    failure is LearnerAuthFailure && failure.code == "email_not_confirmed" -> "confirm"
    failure is LearnerAuthFailure && failure.code in listOf(
        "existing_account",
        "user_already_exists",
        "email_exists",
    ) -> "login"
    failure is LearnerAuthFailure && failure.status == 429 && current == "signup" ->
        "confirm"

    failure is LearnerAuthFailure && failure.status == 429 && current == "recover" ->
        "recovery-code"

    failure is LearnerAuthFailure && failure.status == 401 && current == "finish" -> "login"
    else -> current
}
