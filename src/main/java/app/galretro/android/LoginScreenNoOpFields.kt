package app.galretro.android

object LoginScreenNoOpFields : (String, String, String, String) -> Unit {
    /**
     * Takes four text values and discards them, so nothing is stored.
     */
    override fun invoke(_a: String, _b: String, _c: String, _d: String) {}
}
