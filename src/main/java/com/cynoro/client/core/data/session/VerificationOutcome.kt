package com.cynoro.client.core.data.session

/** The terminal result of consuming a verification link. */
enum class VerificationOutcome {
    /** Token accepted. */
    VERIFIED,

    /** Token was rejected. */
    LINK_INVALID,
}
