/*
 * Wraps streams in Java's data streams for reading and writing binary primitives.
 */
package ixlavik.utils

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

fun InputStream.data() = DataInputStream(this)

fun OutputStream.data() = DataOutputStream(this)
