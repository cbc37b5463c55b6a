package com.draveren.app.data

/**
 * Used when the stored base URL is missing or blank. It has no trailing slash.
 */
const val DEFAULT_BASE_URL = "https://backend.example/draveren/api/v1"
