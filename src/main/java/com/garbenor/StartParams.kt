package com.garbenor

/**
 * What the launcher hands to the engine: full screen or not, and the light server's address and
 * port (an empty address means no lights).
 */
class StartParams(val fullscreen: Boolean, val networkAddress: String, val networkPort: Int)
