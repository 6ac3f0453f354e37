/*
 * Maps every item to a null content type.
 */
package ixlavik.ui.settings

internal object NullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
