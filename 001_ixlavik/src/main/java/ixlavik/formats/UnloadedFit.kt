package ixlavik.formats

/**
 * A fit that could not be read.
 */
class UnloadedFit(val name: String, val shipTypeName: String)
