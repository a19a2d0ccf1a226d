package com.lanmeto.app

/**
 * Builds and validates the catalogue from all packages. If that fails, packages are added one
 * at a time and each one that breaks the build or validation is rejected. If none is accepted,
 * the validated catalogue built from no packages is returned.
 */
fun <P, C> validatedCatalogue(
    packages: List<P>,
    build: (List<P>) -> C,
    validate: (C) -> Unit,
    onRejected: (P) -> Unit
): C {
    try {
        return build(packages).also(validate)
    } catch (error: Exception) {
        // With no packages there is nothing to reject, so the original failure propagates.
        if (packages.isEmpty()) throw error
    }
    val accepted = mutableListOf<P>()
    var catalogue: C? = null
    for (pack in packages) {
        try {
            // Each package is tried on top of those already accepted, so earlier packages win any
            // conflict.
            val next = build(accepted + pack).also(validate)
            accepted += pack
            catalogue = next
        } catch (_: Exception) {
            onRejected(pack)
        }
    }
    // If even the empty build fails validation, that exception reaches the caller.
    return catalogue ?: build(emptyList()).also(validate)
}
