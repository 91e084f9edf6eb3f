/*
 * Mutable data class pairing an emoji with a count and a reacted flag.
 */
package app.galretro.core

/**
 * Reaction info
 */
data class ReactionInfo (
    var emoji: String, 
    var count: Int, 
    var reacted: Boolean
) {
    companion object
}
