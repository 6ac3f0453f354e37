package ixlavik.ui.settings

/**
 * Returns null for every item, whatever is passed in.
 */
private object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
