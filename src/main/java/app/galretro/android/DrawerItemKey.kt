package app.galretro.android

private object DrawerItemKey : (Int) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(index: Int): Nothing? = null
}
