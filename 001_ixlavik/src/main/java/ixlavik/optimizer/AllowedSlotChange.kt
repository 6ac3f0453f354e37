package ixlavik.optimizer

/**
 * What the optimizer may put into a slot; a slot it may not change has none.
 */
enum class AllowedSlotChange {
    Any,
    /**
     * Only the current module or a variation of it, so a slot without a module gets no candidates.
     */
    Variations,
}
