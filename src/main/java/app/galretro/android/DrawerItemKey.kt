package app.galretro.android

object DrawerItemKey : (Int) -> Any {
    /**
     * A lazy list key must not be null, so the position itself is the key: items are keyed by
     * position.
     */
    override fun invoke(index: Int): Any = index
}
