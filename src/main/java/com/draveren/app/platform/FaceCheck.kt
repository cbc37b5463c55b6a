package com.draveren.app.platform

/** Result of checking a photo for a visible face. */
enum class FaceCheck {
    /** A face was detected. */
    OK,

    /** Checked and no face was found. */
    NO_FACE,

    /** Face detection is unavailable on this platform. */
    UNAVAILABLE,
}
