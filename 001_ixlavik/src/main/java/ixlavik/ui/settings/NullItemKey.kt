package ixlavik.ui.settings

/**
 * Returns null for every item, whatever is passed in.
 */
internal object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
